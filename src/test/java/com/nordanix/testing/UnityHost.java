package com.nordanix.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.nordanix.plugins.glucn.AGlucnTools.AGTIap;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.StringUtils;

import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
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

	/** Forgets AGTIap's earlier Init, as a new start of the game would. */
	public static void resetIap() throws Exception {
		for (String name : new String[] { "initCalled", "iap", "runtimeIapSdk" }) {
			Field field = AGTIap.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("initCalled") ? Boolean.FALSE : null);
		}
	}

	/** AGTIap's extra IAP data: each key and value packed, then the pairs packed. */
	public static String extraData(String... keysAndValues) {
		String[] pairs = new String[keysAndValues.length / 2];
		for (int i = 0; i < pairs.length; i++) {
			pairs[i] = StringUtils.PackParamsString(new String[] { keysAndValues[2 * i], keysAndValues[2 * i + 1] }, ";", false);
		}
		return StringUtils.PackParamsString(pairs, ";", true);
	}

	public static void setSim(String subscriberId) {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSubscriberId(subscriberId);
	}

	/** The device's part for Alipay: the secure-pay app installed, its pay service bound by intent. */
	public static void installSecurePay(IBinder payService) {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = "com.alipay.android.app";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.alipay.android.app.IAlixPay").setPackage(info.packageName),
				new ComponentName(info.packageName, "SecurePayService"), payService);
	}

	public static String lastReceived() {
		List<String> received = received();
		return received.isEmpty() ? null : received.get(received.size() - 1);
	}

	/** Idles until Unity has received a message that starts with the prefix, and returns it. */
	public static String awaitReceived(final String prefix) throws InterruptedException {
		idleUntil(prefix, new Condition() {
			public boolean holds() {
				return lastReceived() != null && lastReceived().startsWith(prefix);
			}
		});
		return lastReceived();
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

	/** Waits for the threads that the class started to end, as their last steps follow what they post. */
	public static void awaitThreadsOf(final Class<?> owner) throws InterruptedException {
		idleUntil("the threads of " + owner.getSimpleName() + " to end", new Condition() {
			public boolean holds() {
				for (Thread thread : Thread.getAllStackTraces().keySet()) {
					if (thread.getClass().getName().startsWith(owner.getName() + "$")) {
						return false;
					}
				}
				return true;
			}
		});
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
