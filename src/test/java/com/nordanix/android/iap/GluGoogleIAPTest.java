/*
 * Runs GluGoogleIAP under Robolectric against a MarketBillingService object registered for the
 * billing bind intent, and drives it the way the Market would. Broadcasts go through
 * BillingReceiver, and each started command is run on a newly built GluGoogleIAP service. Purchase
 * data is signed with a key pair whose public half the IAP checks. Each test gets a fresh game and
 * market from bindMarket, while the key pair is made once for the class. UnityHost.idle runs
 * queued work after each step, before anything is asserted.
 */
package com.nordanix.android.iap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.MarketBillingService;
import com.nordanix.testing.UnityHost;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

/** GluGoogleIAP as the game's activity creates it, with the Market's stand-in bound. */
@RunWith(RobolectricTestRunner.class)
public class GluGoogleIAPTest {
	/**
	 * The bind action GluGoogleIAP is expected to use; calling declareActionUnbindable on it makes
	 * later binds fail.
	 */
	private static final String BIND = "com.android.vending.billing.MarketBillingService.BIND";
	/**
	 * Shared by all tests: sign uses the private key and create gives the public key to
	 * GluGoogleIAP.
	 */
	private static KeyPair keys;

	private Application app;
	private Activity game;
	private MarketBillingService market;
	/**
	 * Gives each startCommand a new start id, counting from 1.
	 */
	private int startId = 0;

	@BeforeClass
	public static void makeKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
	}

	@Before
	public void bindMarket() {
		app = RuntimeEnvironment.getApplication();
		game = UnityHost.startGame();
		market = new MarketBillingService();
		// Binds with this action to the com.android.vending package connect to the market object.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), market);
	}

	private GluGoogleIAP create() {
		// The public key goes in as standard Base64 of its X.509 encoding, which Security.verify
		// decodes with Android's Base64.
		GluGoogleIAP iap = new GluGoogleIAP(game, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
		// Idling lets the bind and the billing support check finish before the test reads any
		// state.
		UnityHost.idle();
		return iap;
	}

	/** The Market's broadcast, through the manifest's receiver, to the service it starts. */
	private void deliver(Intent broadcast) {
		// The manifest's BillingReceiver turns this broadcast into a startService call, which the
		// shadow application records instead of running.
		app.sendBroadcast(broadcast);
		UnityHost.idle();
		Intent command;
		do { // binds are listed among the started services too
			command = shadowOf(app).getNextStartedService();
		} while (command.getComponent() == null);
		// BillingReceiver's setClass makes the command explicit, so its component names
		// GluGoogleIAP.
		assertEquals(GluGoogleIAP.class.getName(), command.getComponent().getClassName());
		// A new service instance handles each delivered command.
		Robolectric.buildService(GluGoogleIAP.class, command).create().startCommand(0, ++startId);
		UnityHost.idle();
	}

	private static String sign(String data) throws Exception {
		// Uses the same algorithm and UTF-8 bytes as Security.verify, so the signature verifies
		// only against exactly this data.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	/** Notifies a purchase state change as the Market does, and returns the purchase data it sends. */
	private String notifyPurchase(String notificationId, String productId, int state, long time, boolean signed) throws Exception {
		deliver(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", notificationId));
		Bundle request = market.lastRequest("GET_PURCHASE_INFORMATION");
		// The request must carry only the one notified id.
		assertArrayEquals(new String[] { notificationId }, request.getStringArray("NOTIFY_IDS"));
		// The nonce is copied from the request so that Security finds it in its known set; the
		// data holds one order with the given state and time.
		String data = "{\"nonce\":" + request.getLong("NONCE") + ",\"orders\":[{\"notificationId\":\"" + notificationId
				+ "\",\"orderId\":\"o-" + notificationId + "\",\"packageName\":\"" + app.getPackageName() + "\",\"productId\":\""
				+ productId + "\",\"purchaseTime\":" + time + ",\"purchaseState\":" + state + "}]}";
		deliver(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", data)
				.putExtra("inapp_signature", sign(signed ? data : data + " ")));
		return data;
	}

	private static void awaitState(final GluGoogleIAP iap, final int state) throws InterruptedException {
		// Keeps running the main looper until the status reaches the given value.
		UnityHost.idleUntil("transaction state " + state, () -> iap.getTransactionStatus() == state);
	}

	@Test
	public void supportIsCheckedWhenCreatedAndFailsWithoutTheMarket() {
		GluGoogleIAP iap = create();
		assertTrue(iap.isIAPSupported());
		Bundle check = market.lastRequest("CHECK_BILLING_SUPPORTED");
		// API version 1, the version Consts describes.
		assertEquals(1, check.getInt("API_VERSION"));
		assertEquals(app.getPackageName(), check.getString("PACKAGE_NAME"));

		// An instance created after this cannot bind, so it reports no support.
		shadowOf(app).declareActionUnbindable(BIND);
		assertFalse(create().isIAPSupported());
	}

	@Test
	public void purchaseRequestsFailAreCancelledOrOpenTheBuyPage() throws Exception {
		GluGoogleIAP iap = create();
		// With no purchaseIntent set on the market, no buy page opens and the status moves from 1
		// to 3.
		iap.buyProduct("Coins_100");
		assertEquals(1, iap.getTransactionStatus());
		awaitState(iap, 3);
		UnityHost.awaitThreadsOf(GluGoogleIAP.class); // the sent request is remembered last
		// The product id is sent in lower case.
		assertEquals("coins_100", market.lastRequest("REQUEST_PURCHASE").getString("ITEM_ID"));

		// Once the market returns a purchase intent, buyProduct starts it from the game activity
		// and the status stays at 1.
		market.purchaseIntent = PendingIntent.getActivity(game, 0, new Intent("buy page"), PendingIntent.FLAG_IMMUTABLE);
		iap.buyProduct("Coins_100");
		UnityHost.idleUntil("the buy page", () -> shadowOf(game).getLastIntentSenderRequest() != null);
		assertEquals(market.purchaseIntent.getIntentSender(), shadowOf(game).getLastIntentSenderRequest().intentSender);
		assertEquals(1, iap.getTransactionStatus());
		UnityHost.awaitThreadsOf(GluGoogleIAP.class); // the sent request is remembered last

		// Response code 1 is RESULT_USER_CANCELED by its index; answering the last request id with
		// it moves the status to 4.
		deliver(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", market.lastRequestId)
				.putExtra("response_code", 1));
		assertEquals(4, iap.getTransactionStatus());
	}

	@Test
	public void signedPurchasesAreLoggedConfirmedAndRetrievedOnce() throws Exception {
		GluGoogleIAP iap = create();
		// State 0 is PURCHASED, so a signed notification gives status 2 and a confirm for n1.
		String data = notifyPurchase("n1", "coins_100", 0, 1000, true);
		assertEquals(2, iap.getTransactionStatus());
		assertArrayEquals(new String[] { "n1" }, market.lastRequest("CONFIRM_NOTIFICATIONS").getStringArray("NOTIFY_IDS"));
		int requests = market.requests.size();
		// Replaying the same signed data fails the nonce check, since the nonce was removed on
		// first use, so no new request reaches the market.
		deliver(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", data)
				.putExtra("inapp_signature", sign(data)));
		assertEquals("a replayed nonce is refused", requests, market.requests.size());

		// A bad signature is dropped before any confirm, so the last confirm still lists only n1.
		notifyPurchase("n2", "coins_500", 0, 2000, false);
		assertArrayEquals(new String[] { "n1" }, market.lastRequest("CONFIRM_NOTIFICATIONS").getStringArray("NOTIFY_IDS"));

		// State 2 is REFUNDED; the refunded product is written to giapr.dat in the app's files
		// folder.
		notifyPurchase("n3", "coins_100", 2, 1000, true);
		File refunds = new File(game.getFilesDir(), "giapr.dat");
		assertTrue(new String(Files.readAllBytes(refunds.toPath()), StandardCharsets.UTF_8).contains("coins_100"));

		// A fresh instance reads the saved purchase: coins_100 comes back once, then null.
		iap = create();
		assertEquals("coins_100", iap.retrieveProduct());
		assertNull(iap.retrieveProduct());
	}

	@Test
	public void aChangedLogIsDropped() throws Exception {
		create();
		notifyPurchase("n1", "coins_100", 0, 1000, true);
		// Overwrites one byte of the saved log giapa.dat, after which a new instance must return
		// no product from it.
		RandomAccessFile log = new RandomAccessFile(new File(game.getFilesDir(), "giapa.dat"), "rw");
		log.seek(2);
		log.write('k');
		log.close();
		assertNull(create().retrieveProduct());
	}

	@Test
	public void afterDestroyServiceStartsAreIgnored() throws Exception {
		GluGoogleIAP iap = create();
		assertTrue(iap.isGoogleServiceConnected());
		assertEquals("~", iap.getAttribute(0, "en"));
		// After destroy, a delivered notification still starts the service but leads to no
		// GET_PURCHASE_INFORMATION request.
		iap.onIAPDestroy();
		deliver(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n1"));
		assertNull(market.lastRequest("GET_PURCHASE_INFORMATION"));
	}
}
