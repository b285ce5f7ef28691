package com.nordanix.plugins.glucn.AGlucnTools.IAP;

import android.app.Activity;
import android.os.Bundle;

/*********************************************************************
 * <p>
 * 功能描述：IAP SDK 基类
 */
public abstract class GlucnIapBase {
	protected final Bundle bundle = new Bundle();

	/**
	 * 销毁
	 * 
	 * @param act
	 */
	public abstract void UnInit(Activity act);

	/**
	 * 初始化
	 * 
	 * @param act
	 */
	public abstract void Init(Activity act);

	/**
	 * 获取SDK名字
	 * 
	 * @return SDK名字
	 */
	public abstract String GetSdkName();

	/**
	 * 是否支持退出游戏对话框
	 * 
	 * @return 是否支持
	 */
	public abstract boolean SdkIsExitSupported();

	/**
	 * 退出游戏
	 * 
	 * @param activity
	 */
	public abstract void SdkExitGame(Activity activity);

	/**
	 * 是否支持声音
	 * 
	 * @return 是否支持
	 */
	public abstract boolean SdkIsSoundEnabled();

	/**
	 * 查看更多游戏
	 * 
	 * @param activity
	 */
	public abstract void SdkViewMoreGame(Activity activity);

	/**
	 * 是否需要设置扩展数据
	 * 
	 * @return 是否需要
	 */
	public abstract boolean IsSdkRequiresExtraData();

	/**
	 * 购买物品
	 * 
	 * @param act
	 * @param productId
	 *            物品ID
	 * @param productName
	 *            物品名称
	 * @param payload
	 *            扩展数据
	 */
	public abstract void BuyProduct(Activity act, String productId,
			String productName, String[] payload);

	/**
	 * 设置扩展数据
	 * 
	 * @param key
	 *            key
	 * @param value
	 *            值
	 */
	public void SetExtra(final String key, final String value) {
		bundle.putString(key, value);
	}

	/**
	 * 获取扩展数据
	 * 
	 * @return 扩展数据的副本
	 */
	public Bundle GetExtra() {
		return new Bundle(this.bundle);
	}

	/**
	 * 购买物品完成
	 * 
	 * @param responseCode
	 * @param product
	 */
	protected void BuyComplete(int responseCode, String product) {
		GlucnIapManager.OnPurchaseResult(responseCode, product);
	}
}
