/*
 * Combines a static factory with a single static listener. CreateInstance maps an SDK name to a
 * new GlucnIapBase subclass. SDKs report purchases through OnPurchaseResult, which reaches
 * whichever listener was registered last.
 */
package com.nordanix.plugins.glucn.AGlucnTools.IAP;

import com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.ALIPAY.GlucnIap_ALIPAY;
import com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.ALIPAY_SMS_UNI.GlucnIap_ALIPAY_SMS_UNI;
import com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.MM.GlucnIap_MM;
import com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.SMS.GlucnIap_SMS;

/*********************************************************************
 * <p>
 * 功能描述：IAP SDK 管理，按名称创建SDK实例，并把购买结果交给监听器
 */
public class GlucnIapManager {
	private static IGlucnIapListener listener;

	/**
	 * 创建SDK实例
	 * 
	 * @param sdkName
	 *            SDK名字
	 * @return 新的SDK实例，未知名字返回null
	 */
	public static GlucnIapBase CreateInstance(String sdkName) {
		// Names are compared case-sensitively; the three carrier names share one class, which
		// keeps the name it was created with.
		if (GlucnIap_MM.SDK_NAME.equals(sdkName)) {
			return new GlucnIap_MM();
		} else if ("alipay".equals(sdkName)) {
			return new GlucnIap_ALIPAY();
		} else if ("alipay_sms_uni".equals(sdkName)) {
			return new GlucnIap_ALIPAY_SMS_UNI();
		} else if ("cm".equals(sdkName) || "ct".equals(sdkName) || "cu".equals(sdkName)) {
			return new GlucnIap_SMS(sdkName);
		}
		return null;
	}

	/**
	 * 注册监听器
	 * 
	 * @param iapListener
	 */
	public static void RegisterIapListener(IGlucnIapListener iapListener) {
		listener = iapListener;
	}

	/**
	 * 购买结果
	 * 
	 * @param result
	 * @param orderNumber
	 */
	public static void OnPurchaseResult(int result, String orderNumber) {
		// Results reported before a listener is registered are dropped.
		if (listener != null) {
			listener.OnPurchaseResult(result, orderNumber);
		}
	}
}
