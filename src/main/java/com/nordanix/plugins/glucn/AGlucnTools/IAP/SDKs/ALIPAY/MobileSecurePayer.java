/*
 * Binds to the IAlixPay service and runs its blocking Pay call on a new thread. The result string
 * is sent to the caller's Handler as a message with the given what, and the service is unbound on
 * the Handler's thread.
 */
package com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.ALIPAY;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.alipay.android.app.IAlixPay;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.Debug;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.ResUtils;

/**
 * 调用支付宝安全支付服务进行支付
 */
public class MobileSecurePayer {
	/**
	 * 绑定安全支付服务，把订单信息交给它，并把它返回的结果作为消息what发送给callback，之后解除绑定
	 * 
	 * @param strOrderInfo
	 *            订单信息
	 * @param callback
	 *            接收结果的Handler
	 * @param what
	 *            结果消息的what
	 * @param activity
	 *            上下文对象
	 * @return 是否绑定成功
	 */
	public boolean pay(final String strOrderInfo, final Handler callback,
			final int what, final Activity activity) {
		Intent intent = new Intent(IAlixPay.class.getName());
		// setPackage limits the bind to the package that MobileSecurePayHelper checks for.
		intent.setPackage(MobileSecurePayHelper.SECURE_PAY_PACKAGE);
		// Returns bindService's result at once; a payment result arrives later through the
		// handler, and only once the connection is made.
		return activity.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				final IAlixPay alixPay = IAlixPay.Stub.asInterface(service);
				// Kept so that the worker thread can unbind this same connection.
				final ServiceConnection connection = this;
				// 支付过程会阻塞，放到子线程中
				new Thread() {
					@Override
					public void run() {
						String result;
						try {
							result = alixPay.Pay(strOrderInfo);
						} catch (Exception e) {
							// Even on failure the caller still gets a message, with the text of
							// the remote_call_failed string resource as its result.
							Debug.e("MobileSecurePayer.pay: " + e);
							result = activity.getString(ResUtils.getResID(
									activity, "remote_call_failed", "string"));
						}
						// The unbind is posted to the handler's thread rather than run here; since
						// the result message is queued after it, the unbind runs first.
						callback.post(new Runnable() {
							@Override
							public void run() {
								activity.unbindService(connection);
							}
						});
						callback.sendMessage(callback.obtainMessage(what, result));
					}
				}.start();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
	}
}
