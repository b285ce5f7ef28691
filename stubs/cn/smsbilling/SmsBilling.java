/*
 * Stand-in for the carriers' SMS billing (China Mobile, China Telecom, China Unicom), which sends
 * premium SMS and can't be had here. It keeps what it was given and answers each payment on the
 * main thread: FAILED, unpaid. Only a test sets answer to PAID or CANCELLED.
 */
package cn.smsbilling;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SmsBilling {
	public static final int PAID = 0;
	public static final int CANCELLED = 1;
	public static final int FAILED = 2;

	public interface Callback {
		void onResult(int status);
	}

	public static int answer = FAILED;

	public static String companyName;
	public static String contactTel;
	public static String gameTitle;
	public static String carrier;
	public static String paycode;
	public static String price;

	public static void init(Context context, String companyName, String contactTel, String gameTitle) {
		SmsBilling.companyName = companyName;
		SmsBilling.contactTel = contactTel;
		SmsBilling.gameTitle = gameTitle;
	}

	public static void pay(Context context, String carrier, String paycode, String price, String productName,
			final Callback callback) {
		SmsBilling.carrier = carrier;
		SmsBilling.paycode = paycode;
		SmsBilling.price = price;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(answer);
			}
		});
	}
}
