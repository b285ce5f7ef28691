/*
 * Finds out by package name whether the Alipay secure pay service is installed; MobileSecurePayer
 * binds to that same package.
 */
package com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.ALIPAY;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * 检测支付宝安全支付服务是否已安装
 */
public class MobileSecurePayHelper {
	/**
	 * 支付宝安全支付服务的包名
	 */
	static final String SECURE_PAY_PACKAGE = "com.alipay.android.app";

	private final Activity mContext;

	public MobileSecurePayHelper(Activity context) {
		this.mContext = context;
	}

	/**
	 * 是否已安装安全支付服务
	 * 
	 * @return 已安装返回true
	 */
	public boolean detectMobile_sp() {
		// getPackageInfo throws NameNotFoundException when the package is absent, and that is read
		// as not installed.
		try {
			mContext.getPackageManager().getPackageInfo(SECURE_PAY_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
