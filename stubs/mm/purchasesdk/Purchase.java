/*
 * Stand-in for the MM billing SDK's Purchase, which bills through China Mobile and can't be had
 * here. It keeps the app info and the last order, and answers on the main thread: init with
 * INIT_OK, an order unpaid (ORDER_FAILED). Only a test sets paid, to answer ORDER_OK.
 */
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Purchase {
	public static final int INIT_OK = 100;
	public static final int ORDER_OK = 102;
	public static final int ORDER_FAILED = 401;

	public static boolean paid = false;

	private static Purchase instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	public String appId;
	public String appKey;
	public String orderedPaycode;

	public static Purchase getInstance() {
		if (instance == null) {
			instance = new Purchase();
		}
		return instance;
	}

	public static String getReason(int code) {
		switch (code) {
		case INIT_OK:
			return "初始化成功";
		case ORDER_OK:
			return "订购成功";
		default:
			return "订购失败";
		}
	}

	public void setAppInfo(String appId, String appKey) {
		this.appId = appId;
		this.appKey = appKey;
	}

	public void init(Context context, final OnPurchaseListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onInitFinish(INIT_OK);
			}
		});
	}

	public void order(Context context, final String paycode, int quantity, String productName,
			final OnPurchaseListener listener) {
		orderedPaycode = paycode;
		handler.post(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> result = new HashMap<String, String>();
				result.put("Paycode", paycode);
				listener.onBillingFinish(paid ? ORDER_OK : ORDER_FAILED, result);
			}
		});
	}
}
