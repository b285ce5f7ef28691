/*
 * Checks AGTUtils' static helpers on Robolectric's Android: the manifest's meta-data, the SIM's
 * carrier code and toasts.
 */
package com.nordanix.plugins.glucn.AGlucnTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import com.nordanix.testing.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AGTUtilsTest {
	@Before
	public void startGame() {
		UnityHost.startGame();
	}

	@Test
	public void metaDataValueIsTheManifestsValue() {
		assertEquals("glucn", AGTUtils.GetMetaDataValue("glucn_settings_channel"));
		// An absent key gives null rather than an exception.
		assertNull(AGTUtils.GetMetaDataValue("glucn_settings_missing"));
	}

	@Test
	public void simCardTypeComesFromTheSubscriberId() {
		TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		// Each pair is a subscriber id and the expected code; the mapped ids differ only in the
		// digits after 460, while another start or null gives the empty string.
		String[][] cases = { { "460001234567890", "cm" }, { "460021234567890", "cm" }, { "460031234567890", "ct" },
				{ "460011234567890", "cu" }, { "460091234567890", "" }, { "310260000000000", "" }, { null, "" } };
		for (String[] c : cases) {
			shadowOf(telephony).setSubscriberId(c[0]);
			// c[0] is the assert message, so a failing case names its id.
			assertEquals(c[0], c[1], AGTUtils.GetSimCardType());
		}
	}

	@Test
	public void toastMessageShows() {
		AGTUtils.ShowToastMessage("你好");
		// Idling first lets work posted to the main looper show the toast.
		UnityHost.idle();
		assertEquals("你好", ShadowToast.getTextOfLatestToast());
	}
}
