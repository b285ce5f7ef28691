/*
 * Buys through the "alipay" SDK, with a local GameServer as the order server and a pay service
 * that UnityHost installs and binds as the secure-pay app. The set-up initialises the SDK with the
 * server's URL and "ct" as the running SMS SDK. A purchase goes from BuyProduct to a request to
 * the server, then to the pay service, then back to Unity as OnBuyComplete with a toast or a
 * dialog. That work ends on other threads, so the tests wait with awaitReceived and idleUntil
 * instead of a single idle.
 */
package com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.ALIPAY;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.alipay.android.app.IAlixPay;
import com.alipay.android.app.SecurePayService;
import com.nordanix.plugins.glucn.AGlucnTools.AGTIap;
import com.nordanix.testing.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

import gameserver.GameServer;

/** The "alipay" SDK through AGTIap, as Unity calls it. */
@RunWith(RobolectricTestRunner.class)
public class GlucnIap_ALIPAYTest {
	private GameServer server;

	@Before
	public void initAlipay() throws Exception {
		UnityHost.startGame();
		UnityHost.resetIap();
		// This static flag decides what the pay service answers, so every test starts unpaid.
		SecurePayService.paid = false;
		server = new GameServer(Collections.<String, String> emptyMap());
		assertTrue(AGTIap.Init("specified", "alipay", null));
		AGTIap.SetExtraIapData(UnityHost.extraData("AlipayServerUrl", server.url("/order"), "RunningSmsSdk", "ct"));
		UnityHost.idle();
		assertEquals("AGlucnTools.OnIapInitialized(alipay)", UnityHost.lastReceived());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void ordersFromTheServerAndPaysThroughTheSecurePayApp() throws Exception {
		SecurePayService payService = new SecurePayService();
		UnityHost.installSecurePay(payService);

		// With the params "sms" the request names the running SMS SDK, uppercased to "CT", while
		// "alipay" below names "ALIPAY".
		AGTIap.BuyProduct("p2", "Gems", "sms");
		assertEquals("AGlucnTools.OnBuyComplete(-2;p2)", UnityHost.awaitReceived("AGlucnTools.OnBuyComplete"));
		assertEquals("交易失败", ShadowToast.getTextOfLatestToast());
		Map<String, String> request = server.requests.get(0);
		assertEquals("p2", request.get("productID"));
		assertEquals("glucn", request.get("channel"));
		assertEquals("CT", request.get("runningSDK"));
		// The pay service must get this order info followed by a 40-hex-digit signature and RSA as
		// the sign type; Pattern.quote keeps the quotes and the & characters literal.
		String orderInfo = "out_trade_no=\"1\"&subject=\"p2\"&body=\"glucn/CT\"";
		assertTrue(payService.orderInfo, payService.orderInfo.matches(java.util.regex.Pattern.quote(orderInfo)
				+ "&sign=\"[0-9a-f]{40}\"&sign_type=\"RSA\""));

		SecurePayService.paid = true;
		// Waits for the first purchase's threads to end, so their last steps don't mix with the
		// second purchase.
		UnityHost.awaitThreadsOf(GlucnIap_ALIPAY.class);
		AGTIap.BuyProduct("p2", "Gems", "alipay");
		// Four messages: the extra-data request and the initialised message from the set-up, then
		// one result per purchase.
		UnityHost.idleUntil("the second order", () -> UnityHost.received().size() == 4);
		assertEquals("AGlucnTools.OnBuyComplete(0;p2)", UnityHost.lastReceived());
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertEquals("ALIPAY", server.requests.get(1).get("runningSDK"));
	}

	@Test
	public void withoutTheSecurePayAppThePurchaseFails() throws Exception {
		AGTIap.BuyProduct("p2", "Gems", "alipay");
		assertEquals("AGlucnTools.OnBuyComplete(-2;p2)", UnityHost.awaitReceived("AGlucnTools.OnBuyComplete"));
		// Without the installed app the purchase fails before any order request reaches the
		// server.
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void aResultWithoutStatusIsShownInTheInfoDialog() throws Exception {
		// This pay service answers with plain text that holds no status, and the text must show in
		// an info dialog.
		UnityHost.installSecurePay(new IAlixPay.Stub() {
			public String Pay(String orderInfo) {
				return "系统繁忙";
			}
		});
		AGTIap.BuyProduct("p2", "Gems", "alipay");
		// The dialog appears only after the background work, so the test idles until it exists.
		UnityHost.idleUntil("the info dialog", () -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("提示", shadowOf(dialog).getTitle().toString());
		assertEquals("系统繁忙", shadowOf(dialog).getMessage().toString());
	}
}
