/*
 * Drives AGTIap the way Unity would, through its static Init, SetExtraIapData and BuyProduct
 * calls. Each test checks the messages Unity receives and the fields left in the static Purchase
 * class. The set-up starts the game activity and clears AGTIap's static Init state and Purchase's
 * fields, so no test sees another's SDK choice or payment. A purchase needs a fixed order: Init,
 * then the extra data, then BuyProduct, whose confirm dialog must be clicked before the result is
 * read. OnBuyComplete carries 0 when paid, -1 when cancelled and -2 on failure, as the tests below
 * assert.
 */
package com.nordanix.plugins.glucn.AGlucnTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.nordanix.testing.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import mm.purchasesdk.Purchase;

/** AGTIap as Unity calls it, with the "mm" SDK. */
@RunWith(RobolectricTestRunner.class)
public class AGTIapTest {
	@Before
	public void startGame() throws Exception {
		UnityHost.startGame();
		UnityHost.resetIap();
		// Purchase.paid decides how an order ends, and setAppInfo(null, null) clears the appId and
		// appKey that the extra-data test expects to be null until valid data arrives.
		Purchase.paid = false;
		Purchase.getInstance().setAppInfo(null, null);
	}

	/**
	 * Runs the whole mm set-up: Init, then the APPID and APPKEY pairs packed as
	 * UnityHost.extraData packs them, then idling so the posted work reaches Unity.
	 */
	private static void initMm() {
		assertTrue(AGTIap.Init("specified", "mm", null));
		AGTIap.SetExtraIapData(UnityHost.extraData("APPID", "300002900001", "APPKEY", "0A1B2C3D4E5F"));
		UnityHost.idle();
	}

	@Test
	public void initChoosesTheSpecifiedSdkOrTheSimsAndAsksForExtraData() throws Exception {
		assertTrue(AGTIap.Init("specified", "mm", null));
		UnityHost.idle();
		assertEquals("mm", AGTIap.GetRuntimeIapSdk());
		// After Init, the only message asks Unity for the extra data of the chosen SDK, named in
		// the parentheses.
		assertEquals(Arrays.asList("AGlucnTools.OnAquireExtraIapData(mm)"), UnityHost.received());

		UnityHost.resetIap();
		// With autodetect the SIM decides: the utils test maps this subscriber id to "cm", and the
		// "cm-mm" entry of the third argument turns that into mm, although the second argument
		// names alipay.
		UnityHost.setSim("460001234567890");
		assertTrue(AGTIap.Init("autodetect", "alipay", "cu-alipay;cm-mm"));
		assertEquals("mm", AGTIap.GetRuntimeIapSdk());

		UnityHost.resetIap();
		// An unknown SDK name or a null one makes Init return false and leaves no runtime SDK.
		assertFalse(AGTIap.Init("specified", "paypal", null));
		UnityHost.resetIap();
		assertFalse(AGTIap.Init("specified", null, null));
		assertNull(AGTIap.GetRuntimeIapSdk());
	}

	@Test
	public void extraDataReachesTheSdkWhichThenInitialises() throws Exception {
		assertTrue(AGTIap.Init("specified", "mm", null));
		// The key "NotAPair;x" holds the separator, so packing that pair without escaping gives
		// null, as StringUtilsTest shows, and the outer pack with a null element is null too;
		// SetExtraIapData gets null and the SDK stays uninitialised.
		AGTIap.SetExtraIapData(UnityHost.extraData("APPID", "300002900001", "NotAPair;x", "y"));
		UnityHost.idle();
		assertNull(Purchase.getInstance().appId);
		assertFalse(UnityHost.received().contains("AGlucnTools.OnIapInitialized(mm)"));

		AGTIap.SetExtraIapData(UnityHost.extraData("APPID", "300002900001", "APPKEY", "0A1B2C3D4E5F"));
		UnityHost.idle();
		assertEquals("300002900001", Purchase.getInstance().appId);
		assertEquals("0A1B2C3D4E5F", Purchase.getInstance().appKey);
		assertTrue(UnityHost.received().contains("AGlucnTools.OnIapInitialized(mm)"));
		// mm reports no exit support and sound on; SdkExitGame and SdkViewMoreGame are only run to
		// show that they don't throw.
		assertFalse(AGTIap.SdkIsExitSupported());
		assertTrue(AGTIap.SdkIsSoundEnabled());
		AGTIap.SdkExitGame();
		AGTIap.SdkViewMoreGame();
		UnityHost.idle();
	}

	/**
	 * In "6;300008" the 6 is the price shown in the confirm message and 300008 the paycode that
	 * gets ordered; the given dialog button is clicked, then the looper idled so the result
	 * reaches Unity.
	 */
	private static void buyGold(int button) {
		AGTIap.BuyProduct("p1", "Gold", "6;300008");
		UnityHost.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Gold,你将发送一条6元短信,不含通讯费", shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		UnityHost.idle();
	}

	@Test
	public void buyProductConfirmsThenOrdersThePaycode() {
		initMm();
		buyGold(DialogInterface.BUTTON_POSITIVE);
		assertEquals("300008", Purchase.getInstance().orderedPaycode);
		// Purchase.paid is still false from the set-up, so the confirmed order ends as -2.
		assertEquals("AGlucnTools.OnBuyComplete(-2;p1)", UnityHost.lastReceived());

		Purchase.paid = true;
		buyGold(DialogInterface.BUTTON_POSITIVE);
		assertEquals("AGlucnTools.OnBuyComplete(0;p1)", UnityHost.lastReceived());

		// The negative button reports -1 even though paid is still true.
		buyGold(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("AGlucnTools.OnBuyComplete(-1;p1)", UnityHost.lastReceived());

		// Params without a paycode fail with -2 and show no dialog; the reset clears the earlier
		// dialogs, so the null check covers only this purchase.
		ShadowDialog.reset();
		AGTIap.BuyProduct("p1", "Gold", "6");
		UnityHost.idle();
		assertEquals("AGlucnTools.OnBuyComplete(-2;p1)", UnityHost.lastReceived());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void backOrTheCancelButtonReportsCancelOnce() {
		initMm();
		AGTIap.BuyProduct("p1", "Gold", "6;300008");
		UnityHost.idle();
		// cancel() is what the back key does to the dialog, and it must report -1 just as the
		// cancel button does.
		ShadowDialog.getLatestDialog().cancel();
		UnityHost.idle();
		buyGold(DialogInterface.BUTTON_NEGATIVE);
		// The first two messages come from initMm, the extra-data request and the initialised
		// message, so from index 2 exactly one -1 must follow per dismissal.
		assertEquals(Arrays.asList("AGlucnTools.OnBuyComplete(-1;p1)", "AGlucnTools.OnBuyComplete(-1;p1)"),
				UnityHost.received().subList(2, UnityHost.received().size()));
	}

	@Test
	public void anOrderThatThrowsReportsAFailure() throws Exception {
		// Without SetExtraIapData the SDK has no app info, so the order throws, and AGTIap must
		// turn that into -2.
		assertTrue(AGTIap.Init("specified", "mm", null));
		UnityHost.idle();
		buyGold(DialogInterface.BUTTON_POSITIVE);
		assertEquals("AGlucnTools.OnBuyComplete(-2;p1)", UnityHost.lastReceived());
	}
}
