/*
 * Buys through "alipay_sms_uni", where BuyProduct opens PayMethodChooseActivity so the user can
 * pick SMS or Alipay, with a SIM that the utils test maps to "ct". BuyProduct's params are the
 * availability flags and title, then ARGS; the chosen method and the SIM's carrier pick one price
 * and paycode from ARGS. The set-up passes a company, phone, title and the GameServer's order URL.
 * Each test builds the chooser from the game activity's next started intent and clicks one of its
 * buttons.
 */
package com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.ALIPAY_SMS_UNI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.android.app.SecurePayService;
import com.nordanix.contractkiller2.zh.R;
import com.nordanix.plugins.glucn.AGlucnTools.AGTIap;
import com.nordanix.testing.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import cn.smsbilling.SmsBilling;
import gameserver.GameServer;

/** The "alipay_sms_uni" SDK through AGTIap, as Unity calls it, with a China Telecom SIM. */
@RunWith(RobolectricTestRunner.class)
public class GlucnIap_ALIPAY_SMS_UNITest {
	/**
	 * Joined after the availability part with ';', and each ';' group is split by "##" into a name
	 * or paycode and a price: alipay costs 8, and the ct SIM here picks 900001 at 5.
	 */
	private static final String ARGS = "alipay##8;300008##6;900001##5;700001##4";

	private Activity game;
	private GameServer server;

	@Before
	public void initAlipaySmsUni() throws Exception {
		game = UnityHost.startGame();
		UnityHost.resetIap();
		UnityHost.setSim("460031234567890");
		server = new GameServer(Collections.<String, String> emptyMap());
		assertTrue(AGTIap.Init("specified", "alipay_sms_uni", null));
		AGTIap.SetExtraIapData(UnityHost.extraData("CompanyName", "Nordanix", "ContactTel", "400-000-0000",
				"GameTitle", "Game", "AlipayServerUrl", server.url("/order")));
		UnityHost.idle();
		assertEquals("AGlucnTools.OnIapInitialized(alipay_sms_uni)", UnityHost.lastReceived());
		// SmsBilling's static fields hold what the SMS SDK was given, so the company name shows
		// the extra data reached it.
		assertEquals("Nordanix", SmsBilling.companyName);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * BuyProduct pays nothing by itself: it starts the chooser from the game activity, and that
	 * intent is built into an activity here.
	 */
	private Activity choose(String availability) throws Exception {
		AGTIap.BuyProduct("p4", "Pack", availability + ";" + ARGS);
		UnityHost.idle();
		return Robolectric.buildActivity(PayMethodChooseActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
	}

	/**
	 * Every button must finish the chooser; idling then lets the choice's work reach Unity.
	 */
	private static void click(Activity chooser, int id) {
		chooser.findViewById(id).performClick();
		assertTrue(chooser.isFinishing());
		UnityHost.idle();
	}

	@Test
	public void smsPaysWithTheCarriersArgs() throws Exception {
		Activity chooser = choose("true##true##Pack");
		// With SMS available the bottom text shows ct's SMS price, 5, and the logo is the ct one.
		assertEquals("Pack 5元", ((TextView) chooser.findViewById(R.id.glucn_ui_bottom_context)).getText().toString());
		ImageView logo = (ImageView) chooser.findViewById(R.id.glucn_ui_logo);
		assertEquals(R.drawable.glucn_ui_ct, shadowOf(logo.getDrawable()).getCreatedFromResId());

		click(chooser, R.id.glucn_ui_sms);
		// SmsBilling.answer is not set to paid here, so the result is -2, and the SDK got ct's
		// paycode and price.
		assertEquals("AGlucnTools.OnBuyComplete(-2;p4)", UnityHost.lastReceived());
		assertEquals(Arrays.asList("ct", "900001", "5"), Arrays.asList(SmsBilling.carrier, SmsBilling.paycode, SmsBilling.price));
	}

	@Test
	public void alipayPaysWithTheAlipayArgs() throws Exception {
		UnityHost.installSecurePay(new SecurePayService());
		click(choose("true##true##Pack"), R.id.glucn_ui_alipay);
		assertEquals("AGlucnTools.OnBuyComplete(-2;p4)", UnityHost.awaitReceived("AGlucnTools.OnBuyComplete"));
		// Alipay orders through the server, which sees the product and "ALIPAY" as the running
		// SDK; the pay service is unpaid, so the result is -2.
		assertEquals("p4", server.requests.get(0).get("productID"));
		assertEquals("ALIPAY", server.requests.get(0).get("runningSDK"));
	}

	@Test
	public void cancelPaysNothingAndTheNextPurchaseChoosesAgain() throws Exception {
		int received = UnityHost.received().size();
		click(choose("true##true##Pack"), R.id.glucn_ui_cancel);
		// Cancel must send nothing to Unity.
		assertEquals(received, UnityHost.received().size());

		// A later purchase opens the chooser again; with the SMS flag false the SMS button is
		// absent and the bottom text shows the Alipay price, 8.
		Activity chooser = choose("false##true##Pack");
		assertNull(chooser.findViewById(R.id.glucn_ui_sms));
		assertEquals("Pack 8元", ((TextView) chooser.findViewById(R.id.glucn_ui_bottom_context)).getText().toString());
		assertTrue(chooser.findViewById(R.id.glucn_ui_alipay).isShown());
	}
}
