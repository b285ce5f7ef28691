/*
 * Runs GiftingActivity against a local GameServer that holds one gift code, "2024", worth "12,34",
 * typing codes and clicking as a user would. Each redeem waits for a new toast, then for the
 * activity's threads to end, so the asserts after it see the server's requests and Unity's
 * messages settled. A server is made before each test and stopped after it.
 */
package com.nordanix.plugins.glucn.AGlucnTools.Gifting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.nordanix.contractkiller2.zh.R;
import com.nordanix.testing.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import gameserver.GameServer;

/** GiftingActivity started as Unity starts it, typed into and clicked as a person would. */
@RunWith(RobolectricTestRunner.class)
public class GiftingActivityTest {
	private GameServer server;

	@Before
	public void startServer() throws Exception {
		UnityHost.startGame();
		server = new GameServer(Collections.singletonMap("2024", "12,34"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Starts the activity with the server base URL and the device id, which the server later sees
	 * in each request.
	 */
	private static Activity start(String baseUrl) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GiftingActivity.class);
		intent.putExtra("GiftingServerBaseUrl", baseUrl);
		intent.putExtra("DeviceId", "dev-1");
		return Robolectric.buildActivity(GiftingActivity.class, intent).setup().get();
	}

	/** Types the code, clicks OK and returns the toast that the attempt shows. */
	private static String redeem(Activity gifting, String code) throws InterruptedException {
		((EditText) gifting.findViewById(R.id.glucn_ui_gift_edit)).setText(code);
		// The count is taken before the click, so the wait below needs a new toast and not an
		// earlier one.
		final int toasts = ShadowToast.shownToastCount();
		gifting.findViewById(R.id.glucn_ui_gift_ok).performClick();
		UnityHost.idleUntil("a toast", () -> ShadowToast.shownToastCount() > toasts);
		// The toast can appear before the request thread ends, and this wait keeps the asserts
		// that follow from racing that thread.
		UnityHost.awaitThreadsOf(GiftingActivity.class);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void aHeldCodeIsRedeemedOnceAndTheScreenCloses() throws Exception {
		Activity gifting = start(server.url("/gift"));
		assertEquals("连接成功", redeem(gifting, "2024"));
		// The code's value "12,34" reaches Unity as "0;12;34", and the server saw the typed code
		// and the device id.
		assertEquals("AGlucnTools.OnGiftRequestResult(0;12;34)", UnityHost.awaitReceived("AGlucnTools.OnGiftRequestResult"));
		assertEquals("2024", server.requests.get(0).get("code"));
		assertEquals("dev-1", server.requests.get(0).get("id"));

		// Redeeming the same code again still shows the connected toast but reports -1, so a held
		// code pays out once.
		assertEquals("连接成功", redeem(start(server.url("/gift")), "2024"));
		assertEquals("AGlucnTools.OnGiftRequestResult(-1)", UnityHost.awaitReceived("AGlucnTools.OnGiftRequestResult(-"));

		assertFalse(gifting.isFinishing());
		// The first screen closes only after 2 s of main-looper time; idleFor advances that clock
		// instead of waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(gifting.isFinishing());
	}

	@Test
	public void emptyCodesAndUnansweredRequestsOnlyShowTheirMessage() throws Exception {
		Activity gifting = start(server.url("/gift"));
		// An empty code is refused before any request is sent.
		assertEquals("请填入兑换码", redeem(gifting, ""));
		server.stop();
		// With the server stopped the request gets no answer, so the unknown-error toast shows,
		// and neither the server's log nor Unity gets anything.
		assertEquals("未知错误", redeem(gifting, "2024"));
		assertTrue(server.requests.isEmpty());
		assertTrue(UnityHost.received().isEmpty());

		// Cancel finishes the activity at once, without the delay that follows a redeemed code.
		gifting.findViewById(R.id.glucn_ui_gift_cancel).performClick();
		assertTrue(gifting.isFinishing());
	}
}
