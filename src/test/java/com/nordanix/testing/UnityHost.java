package com.nordanix.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Plays the hosts in tests: the game activity that Unity runs, and what Unity receives. */
public class UnityHost {
	public static Activity startGame() {
		return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	}

	/** Each message Unity received, as "GameObject.Method(message)". */
	public static List<String> received() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for work that other threads post. */
	public static void idleUntil(String what, Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.holds()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	public static Intent nextStartedActivity(final Activity activity) throws InterruptedException {
		final Intent[] started = new Intent[1];
		idleUntil("an activity to start", new Condition() {
			public boolean holds() {
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	public interface Condition {
		boolean holds();
	}
}
