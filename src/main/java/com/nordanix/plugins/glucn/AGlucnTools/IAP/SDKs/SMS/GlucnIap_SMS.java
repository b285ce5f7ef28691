/*
 * Carrier SMS billing through SmsBilling. Init passes the company, contact and title strings from
 * the inherited bundle. BuyProduct maps the SDK's callback status to the result codes 0, -1 and -2
 * and hands them to BuyComplete. The carrier name given to the constructor goes with every payment
 * and is returned by GetSdkName.
 */
package com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.SMS;

import android.app.Activity;

import com.nordanix.plugins.glucn.AGlucnTools.IAP.GlucnIapBase;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.Debug;

import cn.smsbilling.SmsBilling;

/**
 * 中国移动、中国电信、中国联通短信支付SDK，SDK名称即运营商："cm"、"ct"、"cu"
 */
public class GlucnIap_SMS extends GlucnIapBase {
	/**
	 * 公司名称键名
	 */
	private static final String KEY_COMPANY_NAME = "CompanyName";

	/**
	 * 联系电话键名
	 */
	private static final String KEY_CONTACT_TEL = "ContactTel";

	/**
	 * 游戏标题键名
	 */
	private static final String KEY_GAME_TITLE = "GameTitle";

	/**
	 * SDK名称，即运营商
	 */
	private final String sdkName;

	public GlucnIap_SMS(String sdkName) {
		this.sdkName = sdkName;
	}

	@Override
	public void Init(Activity act) {
		// The three strings come from the inherited bundle; a missing key passes null to
		// SmsBilling.
		SmsBilling.init(act, bundle.getString(KEY_COMPANY_NAME),
				bundle.getString(KEY_CONTACT_TEL), bundle.getString(KEY_GAME_TITLE));
	}

	/**
	 * payInfo：计费代码在前，价格在最后
	 */
	@Override
	public void BuyProduct(Activity act, final String productId,
			String productName, String[] payInfo) {
		// At least two entries are needed: payInfo[0] is the billing code and the last entry is
		// the price. For example, {"001", "x", "6"} pays code 001 at price 6, and the middle entry
		// is ignored.
		if ((payInfo == null) || (payInfo.length < 2)) {
			Debug.w("GlucnIap_SMS.BuyProduct: Invalid payload data.");
			BuyComplete(-2, productId);
			return;
		}

		SmsBilling.pay(act, sdkName, payInfo[0], payInfo[payInfo.length - 1],
				productName, new SmsBilling.Callback() {
					@Override
					public void onResult(int status) {
						// 0成功，-1取消，-2失败
						if (status == SmsBilling.PAID) {
							BuyComplete(0, productId);
						} else if (status == SmsBilling.CANCELLED) {
							BuyComplete(-1, productId);
						} else {
							BuyComplete(-2, productId);
						}
					}
				});
	}

	@Override
	public String GetSdkName() {
		return sdkName;
	}

	@Override
	public boolean IsSdkRequiresExtraData() {
		return true;
	}

	@Override
	public void SdkExitGame(Activity activity) {
	}

	@Override
	public boolean SdkIsExitSupported() {
		return false;
	}

	@Override
	public boolean SdkIsSoundEnabled() {
		return true;
	}

	@Override
	public void SdkViewMoreGame(Activity activity) {
	}

	@Override
	public void UnInit(Activity activity) {
	}
}
