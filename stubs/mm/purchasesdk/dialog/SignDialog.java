/*
 * Stand-in for the MM billing SDK's sign dialog: three buttons, with view ids 3 (sign), 4 (cancel
 * signing) and 5 (close), each handled by a ButtonClickListener, and a text that shows the sign
 * view. The opener gives the handler that message 5 goes to.
 */
package mm.purchasesdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ccit.mmwlan.vo.SignView;

public class SignDialog extends Dialog {
	/** What the dialog hands on with message 5. */
	public static class Callback {
		public int result;
		public Object data;

		public void setResult(int result) {
			this.result = result;
		}

		public void setData(Object data) {
			this.data = data;
		}
	}

	final Handler handler;
	final Callback callback = new Callback();
	final SignViewHandler signViewHandler;
	private final TextView signText;
	private boolean signing = false;

	public SignDialog(Context context, Handler handler) {
		super(context);
		this.handler = handler;
		this.signViewHandler = new SignViewHandler(this);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		signText = new TextView(context);
		layout.addView(signText);
		ButtonClickListener listener = new ButtonClickListener(this);
		String[] words = { "签名", "取消签名", "关闭" };
		for (int i = 0; i < words.length; i++) {
			Button button = new Button(context);
			button.setId(3 + i);
			button.setText(words[i]);
			button.setOnClickListener(listener);
			layout.addView(button);
		}
		setContentView(layout);
	}

	boolean isValid() {
		return isShowing() && !signing;
	}

	void startSigning() {
		signing = true;
	}

	void onSignClicked(View v) {
		v.setEnabled(false);
	}

	boolean canCancel() {
		return signing;
	}

	void cancelSigning() {
		signing = false;
		signText.setText("");
		findViewById(3).setEnabled(true);
	}

	void showSignView(SignView view) {
		if (signing) {
			signText.setText(view.text);
		}
	}

	public CharSequence getShownSignView() {
		return signText.getText();
	}

	public boolean isSigning() {
		return signing;
	}
}
