/*
 * A static relay from PayMethodChooseActivity to the GlucnIap_ALIPAY_SMS_UNI instance set by
 * SetIapInstance. The activity is started by an intent and holds no reference to that instance.
 */
package com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.ALIPAY_SMS_UNI;

import android.os.Bundle;

/**
 * 把PayMethodChooseActivity中用户选择的支付方式交给三网合一和支付宝支付SDK
 */
public class PayMethodHelper {
	/**
	 * 当前的SDK实例
	 */
	private static GlucnIap_ALIPAY_SMS_UNI iapInstance;

	/**
	 * 设置SDK实例，由GlucnIap_ALIPAY_SMS_UNI.Init调用
	 * 
	 * @param iap
	 */
	public static void SetIapInstance(GlucnIap_ALIPAY_SMS_UNI iap) {
		iapInstance = iap;
	}

	/**
	 * 用户选择了支付方式
	 * 
	 * @param selection
	 *            -1取消，0短信，1支付宝
	 * @param data
	 *            购买数据
	 */
	public static void OnPayMethodSelected(int selection, Bundle data) {
		// SetIapInstance must have run first; otherwise iapInstance is null and this call throws.
		iapInstance.OnPayMethodSelected(selection, data);
	}
}
