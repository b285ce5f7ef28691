/*
 * Stand-in for the Alipay secure-pay app's pay service, which can't be had here. It keeps the
 * order info it was handed and answers unpaid (resultStatus 4000). Only a test sets paid, to
 * answer 9000. Tests register it for the bind intent, as the device would.
 */
package com.alipay.android.app;

public class SecurePayService extends IAlixPay.Stub {
	public static boolean paid = false;

	public volatile String orderInfo;

	@Override
	public String Pay(String orderInfo) {
		this.orderInfo = orderInfo;
		String status = paid ? "9000" : "4000";
		return "resultStatus={" + status + "};memo={" + (paid ? "" : "订单支付失败") + "};result={" + orderInfo + "}";
	}
}
