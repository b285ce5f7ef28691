/*
 * Initialises with autodetect and a SIM that the utils test maps to "cu", so the carriers' SMS SDK
 * runs instead of the named mm. It then buys with each SmsBilling answer. SmsBilling's static
 * fields record what the SDK was given and set what it answers.
 */
package com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.SMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordanix.plugins.glucn.AGlucnTools.AGTIap;
import com.nordanix.testing.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import cn.smsbilling.SmsBilling;

/** The carriers' SMS SDK through AGTIap, as Unity calls it. */
@RunWith(RobolectricTestRunner.class)
public class GlucnIap_SMSTest {
	/**
	 * Buys once, idles, and returns the last message Unity received.
	 */
	private static String buy(String params) {
		AGTIap.BuyProduct("p3", "Ammo", params);
		UnityHost.idle();
		return UnityHost.lastReceived();
	}

	@Test
	public void theSimsCarrierBillsBySms() throws Exception {
		UnityHost.startGame();
		UnityHost.setSim("460011234567890");
		assertTrue(AGTIap.Init("autodetect", "mm", null));
		AGTIap.SetExtraIapData(UnityHost.extraData("CompanyName", "Nordanix", "ContactTel", "400-000-0000", "GameTitle", "Game"));
		UnityHost.idle();
		// Autodetect reports the carrier code, "cu", as the SDK name in both the extra-data
		// request and the initialised message.
		assertEquals(Arrays.asList("AGlucnTools.OnAquireExtraIapData(cu)", "AGlucnTools.OnIapInitialized(cu)"), UnityHost.received());
		assertEquals(Arrays.asList("Nordanix", "400-000-0000", "Game"),
				Arrays.asList(SmsBilling.companyName, SmsBilling.contactTel, SmsBilling.gameTitle));

		assertEquals("AGlucnTools.OnBuyComplete(-2;p3)", buy("900001;6"));
		assertEquals(Arrays.asList("cu", "900001", "6"), Arrays.asList(SmsBilling.carrier, SmsBilling.paycode, SmsBilling.price));
		SmsBilling.answer = SmsBilling.PAID;
		assertEquals("AGlucnTools.OnBuyComplete(0;p3)", buy("900001;6"));
		SmsBilling.answer = SmsBilling.CANCELLED;
		assertEquals("AGlucnTools.OnBuyComplete(-1;p3)", buy("900001;6"));
		// "900001" has a paycode but no price and must fail before billing: paycode is cleared
		// first, so null afterwards shows SmsBilling was never given it.
		SmsBilling.paycode = null;
		assertEquals("AGlucnTools.OnBuyComplete(-2;p3)", buy("900001"));
		assertEquals(null, SmsBilling.paycode);
	}
}
