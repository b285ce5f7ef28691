package com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.ALIPAY;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * 对话框工具
 */
public class BaseHelper {
	/**
	 * 显示带标题、内容、图标和确定按钮的对话框
	 * 
	 * @param context
	 * @param strTitle
	 * @param strText
	 * @param icon
	 *            图标资源ID
	 */
	public static void showDialog(Activity context, String strTitle,
			String strText, int icon) {
		new AlertDialog.Builder(context).setIcon(icon).setTitle(strTitle)
				.setMessage(strText).setPositiveButton("确定", null).show();
	}
}
