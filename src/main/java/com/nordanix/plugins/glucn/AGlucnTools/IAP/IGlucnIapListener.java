package com.nordanix.plugins.glucn.AGlucnTools.IAP;

/*********************************************************************
 * <p>
 * 功能描述：IAP SDK 事件监听器
 */
public interface IGlucnIapListener {
	/**
	 * 购买结果
	 * 
	 * @param result
	 *            0成功，-1取消，-2失败
	 * @param orderNumber
	 *            物品ID
	 */
	void OnPurchaseResult(int result, String orderNumber);

	/**
	 * 用户确认退出游戏
	 */
	void OnSdkExitConfirmed();
}
