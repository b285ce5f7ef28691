package mm.purchasesdk.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nordanix.testing.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignDialogTest {
	@Test
	public void buttonsSignCancelAndClose() throws Exception {
		Activity activity = UnityHost.startGame();
		final List<Message> opener = new ArrayList<Message>();
		final SignDialog dialog = new SignDialog(activity, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				opener.add(Message.obtain(msg));
			}
		});

		dialog.findViewById(3).performClick();
		assertFalse("a dialog that is not shown is not valid", dialog.isSigning());

		dialog.show();
		dialog.findViewById(4).performClick();
		assertFalse(dialog.isSigning());

		dialog.findViewById(3).performClick();
		assertTrue(dialog.isSigning());
		assertFalse(dialog.findViewById(3).isEnabled());
		UnityHost.idleUntil("the sign view", new UnityHost.Condition() {
			public boolean holds() {
				return dialog.getShownSignView().toString().startsWith("signed ");
			}
		});

		dialog.findViewById(4).performClick();
		assertFalse(dialog.isSigning());

		SessionState.status = 1;
		dialog.findViewById(5).performClick();
		UnityHost.idle();
		assertEquals(0, SessionState.status);
		assertFalse(dialog.isShowing());
		assertEquals(1, opener.size());
		assertEquals(5, opener.get(0).what);
		SignDialog.Callback callback = (SignDialog.Callback) opener.get(0).obj;
		assertEquals(222, callback.result);
		assertNull(callback.data);
	}
}
