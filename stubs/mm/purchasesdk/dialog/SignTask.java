/*
 * Stand-in for the MM billing SDK's signing task: it makes the sign view off the main thread and
 * sends it to the dialog's SignViewHandler as message 100.
 */
package mm.purchasesdk.dialog;

import com.ccit.mmwlan.vo.SignView;

class SignTask extends Thread {
	private final SignDialog dialog;

	SignTask(ButtonClickListener listener) {
		this.dialog = listener.dialog;
	}

	@Override
	public void run() {
		SignView view = new SignView("signed " + System.currentTimeMillis());
		dialog.signViewHandler.obtainMessage(100, view).sendToTarget();
	}
}
