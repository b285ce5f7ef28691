/*
 * Lets the player pay either through an SMS SDK chosen from the SIM or through Alipay. Init reads
 * a SIM-to-SDK map from manifest metadata, or uses the cm/ct/cu default. It then picks the SMS SDK
 * for the current SIM, creates and initializes that SDK and an Alipay instance, and registers
 * itself with PayMethodHelper. BuyProduct unpacks availability and price from the payload and
 * opens PayMethodChooseActivity. The user's choice returns through OnPayMethodSelected, which
 * posts the purchase to the chosen SDK on the main thread. isShowingActivity keeps a second
 * chooser from opening until a choice is reported.
 */
package com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.ALIPAY_SMS_UNI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.nordanix.plugins.glucn.AGlucnTools.IAP.GlucnIapBase;
import com.nordanix.plugins.glucn.AGlucnTools.IAP.GlucnIapManager;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.Debug;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.MetaData;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.SIM;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.StringUtils;

import java.util.HashMap;

/**
 * 中国移动,中国电信和中国联通(SMS)三网合一和支付宝支付SDK
 * 
 */
public class GlucnIap_ALIPAY_SMS_UNI extends GlucnIapBase {
	/**
	 * SDK名称
	 */
	private static final String SDK_NAME = "alipay_sms_uni";

	/**
	 * 公司名称键名
	 */
	public static final String KEY_COMPANY_NAME = "CompanyName";

	/**
	 * 联系电话键名
	 */
	public static final String KEY_CONTACT_TEL = "ContactTel";

	/**
	 * 游戏标题键名
	 */
	public static final String KEY_GAME_TITLE = "GameTitle";

	/**
	 * 支付宝支付回调URL键名
	 */
	public static final String KEY_ALIPAY_SERVER_URL = "AlipayServerUrl";

	/**
	 * 中国移动、中国电信、中国联通三网合一SDK用于获取当前运行的SMS SDK的键名
	 */
	public static final String KEY_RUNNING_SMS_SDK = "RunningSmsSdk";

	/**
	 * SMS SDK标识:中国移动
	 */
	private static final String IAP_SDK_CM = "cm";

	/**
	 * SMS SDK标识:中国电信
	 */
	private static final String IAP_SDK_CT = "ct";

	/**
	 * SMS SDK标识:中国联通
	 */
	private static final String IAP_SDK_CU = "cu";

	/**
	 * Alipay SDK标识:支付宝
	 */
	private static final String IAP_SDK_ALIPAY = "alipay";

	/**
	 * IAP名称Bundle键名
	 */
	private static final String BUNDLE_KEY_IAP_NAME = "IapName";

	/**
	 * IAP价格Bundle键名
	 */
	private static final String BUNDLE_KEY_IAP_PRICE = "IapPrice";

	/**
	 * 商品ID Bundle键名
	 */
	private static final String BUNDLE_KEY_PRODUCT_ID = "ProductId";

	/**
	 * 商品名称Bundle键名
	 */
	private static final String BUNDLE_KEY_PRODUCT_NAME = "ProductName";

	/**
	 * Payload Bundle键名
	 */
	private static final String BUNDLE_KEY_PAYLOAD = "Payload";

	/**
	 * SMS可用标记Bundle键名
	 */
	private static final String BUNDLE_KEY_SMS_AVAILABLE = "SmsAvailable";

	/**
	 * 支付宝支付可用标记Bundle键名
	 */
	private static final String BUNDLE_KEY_ALIPAY_AVAILABLE = "AlipayAvailable";

	/**
	 * 短信SDK名称Bundle键名
	 */
	private static final String BUNDLE_KEY_SMS_SDK = "SmsSdk";

	/**
	 * Payload联合体结构:支付宝Payload参数索引
	 */
	private static final int PAYLOAD_INDEX_ALIPAY_ARGS = 1;

	/**
	 * Payload联合体结构:中国移动Payload参数索引
	 */
	private static final int PAYLOAD_INDEX_CM_ARGS = 2;

	/**
	 * Payload联合体结构:中国电信Payload参数索引
	 */
	private static final int PAYLOAD_INDEX_CT_ARGS = 3;

	/**
	 * Payload联合体结构:中国联通Payload参数索引
	 */
	private static final int PAYLOAD_INDEX_CU_ARGS = 4;

	/**
	 * Payload联合体结构:三网合一Payload参数索引
	 */
	private static final int PAYLOAD_INDEX_UNIPAY_ARGS = 0;

	/**
	 * Payload联合体结构:三网合一参数列表:短信可用标记参数索引
	 */
	private static final int UNIPAY_ARGS_INDEX_SMS_AVAILABLE = 0;

	/**
	 * Payload联合体结构:三网合一参数列表:支付宝可用标记参数索引
	 */
	private static final int UNIPAY_ARGS_INDEX_ALIPAY_AVAILABLE = 1;

	/**
	 * Payload联合体结构:三网合一参数列表:通用名字参数索引
	 */
	private static final int UNIPAY_ARGS_INDEX_IAP_NAME = 2;

	/**
	 * Extras Bundle键名,用于存放需要传递给支付方式选择Activity的数据
	 */
	private static final String EXTRAS_KEY_DATA = "Data";

	/**
	 * 中国移动、中国电信、中国联通三网合一SDK的
	 * 
	 * 公司名称
	 */
	private String companyName;

	/**
	 * 中国移动、中国电信、中国联通三网合一SDK的
	 * 
	 * 游戏标题
	 */
	private String gameTitle;

	/**
	 * 中国移动、中国电信、中国联通三网合一SDK的
	 * 
	 * 联系电话
	 */
	private String contactTel;

	/**
	 * 短信支付SDK决策结果
	 */
	private String decidedSdk;

	/**
	 * 三网合一短信支付SDK
	 */
	private GlucnIapBase sms;

	/**
	 * 支付宝SDK
	 */
	private GlucnIapBase alipay;

	/**
	 * 全局上下文对象
	 */
	private Activity gameActivity;

	/**
	 * 主线程Handler
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * 指示正在显示支付方式选择Activity的标记变量
	 */
	private boolean isShowingActivity = false;

	/**
	 * SIM-SDK Map变量
	 */
	private HashMap<String, String> simSdkMap;

	/**
	 * SIM-SDK Map元数据键名
	 * 
	 * 这些是对AndroidManifest.xml中的元数据项的引用，因此，如果在此处更改了对应的Metadata
	 * Item的名称，那么，AndroidManifest.xml中相应的元素名称也需要改变。
	 */
	private static final String METADATA_KEY_SIM_SDK_MAP = "glucn_settings_sim_sdk_map";

	/**
	 * 创建默认的SIM-SDK映射表数据结构，描述不同的UIM卡跟对应的计费支付提供商之间的对应
	 * 
	 * @return SIM-SDK映射表结构的数据
	 */
	private static HashMap<String, String> CreateDefaultSimSdkMap() {
		// Identity mapping: SIM type cm uses SDK cm, and the same holds for ct and cu.
		HashMap<String, String> simSdkMap = new HashMap<String, String>();
		simSdkMap.put("cm", IAP_SDK_CM);
		simSdkMap.put("ct", IAP_SDK_CT);
		simSdkMap.put("cu", IAP_SDK_CU);
		return simSdkMap;
	}

	/**
	 * 通过解析字符串创建SIM-SDK映射表数据结构，字符串格式为"SIM-SDK;SIM-SDK..."
	 * 
	 * @param simSdkMapString
	 *            描述SIM-SDK映射表键值信息的字符串
	 * @return 映射表结构实例，格式错误时返回null
	 */
	private static HashMap<String, String> CreateSimSdkMap(
			String simSdkMapString) {
		// Getting map items
		String[] mapItems = StringUtils.UnpackParamsString(simSdkMapString,
				";", false);
		// Example: "cm-cm;ct-ct" maps cm to cm and ct to ct. An empty unpack result, or any item
		// without exactly one '-', makes the whole result null.
		if (mapItems == null || mapItems.length == 0) {
			return null;
		}

		// Getting map elements
		HashMap<String, String> simSdkMap = new HashMap<String, String>();
		for (String mapItem : mapItems) {
			String[] mapElems = mapItem.split("-");
			if (mapElems.length != 2) {
				return null;
			}

			String simType = mapElems[0];
			String sdkName = mapElems[1];

			// A repeated SIM type is only logged; the put below overwrites the earlier entry, so
			// the last pair wins.
			if (simSdkMap.get(simType) != null) {
				Debug.d("AGTIap.CreateSimSdkMap: Duplicate sim type found, skipping.");
			}

			simSdkMap.put(simType, sdkName);
		}

		return simSdkMap;
	}

	/**
	 * 自动为当前的SIM卡决策SDK名称
	 * 
	 * @param act
	 *            上下文对象
	 * @param defaultSdk
	 *            不能决策SDK时返回的默认SDK名称
	 * @param simSdkMap
	 *            SIM-SDK Map
	 * @return 基于SIM的SDK决策
	 */
	private static String AutoDetectIapSdk(Activity act, String defaultSdk,
			HashMap<String, String> simSdkMap) {
		Debug.d("GlucnIap_ALIPAY_CM_CT_CU_UNI.AutoDetectIapSdk: Auto detecting SIM SP...");
		// The SP type string is used as the map key; an SP with no entry falls back to defaultSdk.
		String simSP = SIM.GetSPType(act);
		Debug.d("GlucnIap_ALIPAY_CM_CT_CU_UNI.AutoDetectIapSdk: Detected SIM SP: '"
				+ simSP + "'.");

		// Getting SDK name
		String sdkName = simSdkMap.get(simSP);
		if (sdkName == null) {
			Debug.d("GlucnIap_ALIPAY_CM_CT_CU_UNI.AutoDetectIapSdk: SIM SP not found in SIM-SDK map, defaulting to SDK: '"
					+ defaultSdk + "'.");
			sdkName = defaultSdk;
		}

		// Returning
		Debug.d("GlucnIap_ALIPAY_CM_CT_CU_UNI.AutoDetectIapSdk: Decided SDK: '"
				+ sdkName + "'.");
		return sdkName;
	}

	@Override
	public boolean IsSdkRequiresExtraData() {
		return true;
	}

	@Override
	public void Init(Activity act) {
		// Initializing members
		gameActivity = act;

		// SIM-SDK map
		String simSdkMapString = MetaData
				.GetValue(act, METADATA_KEY_SIM_SDK_MAP);
		// Missing or empty metadata selects the built-in map; otherwise the map parsed from the
		// metadata string is used.
		if (simSdkMapString == null || simSdkMapString.length() == 0) {
			simSdkMap = CreateDefaultSimSdkMap();
		} else {
			simSdkMap = CreateSimSdkMap(simSdkMapString);
		}

		// Getting extra data
		companyName = bundle.getString(KEY_COMPANY_NAME);
		contactTel = bundle.getString(KEY_CONTACT_TEL);
		gameTitle = bundle.getString(KEY_GAME_TITLE);
		String alipayServerUrl = bundle.getString(KEY_ALIPAY_SERVER_URL);

		// Auto-detecting SDK
		decidedSdk = AutoDetectIapSdk(act, IAP_SDK_CM, simSdkMap);

		// Initializes CM, CT, CU UNIPAY SDK
		sms = GlucnIapManager.CreateInstance(decidedSdk);
		// When CreateInstance yields null for the decided name, Init stops with a
		// NullPointerException before Alipay is created.
		if (sms == null) {
			Debug.e("GlucnIap_ALIPAY_CM_CT_CU_UNI.Init: Could not instantiate CM/CT/CU SDK.");
			throw new NullPointerException();
		}
		// Company, phone and title are passed on only if the SMS SDK asks for extra data. Its Init
		// comes afterwards because SDKs read their extras there.
		if (sms.IsSdkRequiresExtraData()) {
			sms.SetExtra(KEY_COMPANY_NAME, companyName);
			sms.SetExtra(KEY_CONTACT_TEL, contactTel);
			sms.SetExtra(KEY_GAME_TITLE, gameTitle);
		}
		sms.Init(act);

		// Initializes Alipay SDK
		alipay = GlucnIapManager.CreateInstance(IAP_SDK_ALIPAY);
		// Alipay receives the decided SMS SDK so its server request can label sms payments CMCC,
		// CT or CU to match.
		if (alipay.IsSdkRequiresExtraData()) {
			alipay.SetExtra(KEY_ALIPAY_SERVER_URL, alipayServerUrl);
			alipay.SetExtra(KEY_RUNNING_SMS_SDK, decidedSdk);
		}
		alipay.Init(act);

		// Registering this instance is how the chooser activity's result gets back to
		// OnPayMethodSelected.
		PayMethodHelper.SetIapInstance(this);
	}

	@Override
	public boolean SdkIsExitSupported() {
		return false;
	}

	@Override
	public void SdkExitGame(Activity act) {
	}

	@Override
	public boolean SdkIsSoundEnabled() {
		return true;
	}

	@Override
	public void SdkViewMoreGame(Activity act) {
	}

	@Override
	public String GetSdkName() {
		return SDK_NAME;
	}

	@Override
	public void UnInit(Activity act) {
		// Each sub-SDK is shut down only if Init got far enough to create it.
		if (alipay != null) {
			alipay.UnInit(act);
		}
		if (sms != null) {
			sms.UnInit(act);
		}
	}

	@Override
	public void BuyProduct(Activity act, String productId, String productName,
			String[] payload) {
		if (isShowingActivity) {
			Debug.d("GlucnIap_ALIPAY_SMS_UNI.BuyProduct: Already showing payment method activity.");
			return;
		}

		// Set before any parsing, so a repeated call returns early. Only OnPayMethodSelected
		// clears it.
		isShowingActivity = true;

		// Getting iap availability info
		String[] unipayIapAvailabilityParams = StringUtils.UnpackParamsString(
				payload[PAYLOAD_INDEX_UNIPAY_ARGS], "##", false);
		// payload[0], unpacked at "##", holds SMS available, Alipay available and the IAP name, in
		// that order. Boolean.valueOf treats any text other than "true" (in any case) as false.
		boolean hasSms = Boolean
				.valueOf(unipayIapAvailabilityParams[UNIPAY_ARGS_INDEX_SMS_AVAILABLE]);
		boolean hasAlipay = Boolean
				.valueOf(unipayIapAvailabilityParams[UNIPAY_ARGS_INDEX_ALIPAY_AVAILABLE]);

		if (decidedSdk == null) {
			return;
		}

		// Getting Sms Payload args index
		int smsPayloadArgsIndex = 0;
		// decidedSdk selects the payload slot that holds the SMS args: cm uses index 2, ct 3 and
		// cu 4. Index 1 holds the Alipay args.
		if (decidedSdk.equals(IAP_SDK_CM)) {
			smsPayloadArgsIndex = PAYLOAD_INDEX_CM_ARGS;
		} else if (decidedSdk.equals(IAP_SDK_CT)) {
			smsPayloadArgsIndex = PAYLOAD_INDEX_CT_ARGS;
		} else if (decidedSdk.equals(IAP_SDK_CU)) {
			smsPayloadArgsIndex = PAYLOAD_INDEX_CU_ARGS;
		} else {
			return;
		}

		// Determining IAP price
		String iapPrice;
		// Example: payload[0] "true##false##Coins" with SDK ct and payload[3] "a##b##6" gives the
		// price 6, the last SMS arg. Without SMS, the last Alipay arg is used.
		if (hasSms) {
			String[] smsPayloadArgs = StringUtils.UnpackParamsString(
					payload[smsPayloadArgsIndex], "##", false);
			iapPrice = smsPayloadArgs[smsPayloadArgs.length - 1];
		} else {
			// The price is the last Alipay payload arg
			String[] alipayPayloadArgs = StringUtils.UnpackParamsString(
					payload[PAYLOAD_INDEX_ALIPAY_ARGS], "##", false);
			iapPrice = alipayPayloadArgs[alipayPayloadArgs.length - 1];
		}

		// Initializing data Bundle
		Bundle data = new Bundle();
		data.putBoolean(BUNDLE_KEY_SMS_AVAILABLE, hasSms);
		data.putBoolean(BUNDLE_KEY_ALIPAY_AVAILABLE, hasAlipay);
		data.putString(BUNDLE_KEY_SMS_SDK, decidedSdk);
		data.putString(BUNDLE_KEY_IAP_PRICE, iapPrice);
		data.putString(BUNDLE_KEY_IAP_NAME,
				unipayIapAvailabilityParams[UNIPAY_ARGS_INDEX_IAP_NAME]);
		data.putString(BUNDLE_KEY_PRODUCT_ID, productId);
		data.putString(BUNDLE_KEY_PRODUCT_NAME, productName);
		// The whole payload travels with the chooser so that OnPayMethodSelected can unpack the
		// chosen SDK's args from it.
		data.putStringArray(BUNDLE_KEY_PAYLOAD, payload);

		// Calling payment method choosing activity
		Intent intent = new Intent(act, PayMethodChooseActivity.class);
		intent.putExtra(EXTRAS_KEY_DATA, data);
		// startActivity returns at once; the purchase continues only when PayMethodHelper calls
		// back.
		act.startActivity(intent);
	}

	/**
	 * 当用户通过PayMethodChooseActivity选择支付方式后被PayMethodHelper
	 * 
	 * 类调用
	 * 
	 * @param selection
	 *            选择的支付方式的索引：-1取消，0短信，1支付宝
	 * @param data
	 *            需要传递给SMS SDK或Alipay SDK的数据
	 * 
	 * @see com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.ALIPAY_SMS_UNI.
	 *      PayMethodHelper
	 */
	void OnPayMethodSelected(int selection, Bundle data) {
		// Reset flag
		isShowingActivity = false;

		// Getting data
		final String productId = data.getString(BUNDLE_KEY_PRODUCT_ID);
		final String productName = data.getString(BUNDLE_KEY_PRODUCT_NAME);
		final String[] payload = data.getStringArray(BUNDLE_KEY_PAYLOAD);

		// Processing
		switch (selection) {
		// -1 means cancel, and neither SDK is called.
		case -1:
			// Cancelled, do nothing
			break;

		case 0:
			// Getting SMS payload args
			final String[] payload_sms;
			// The slot is chosen by the created SMS SDK's own name; any name other than cm, ct or
			// cu gets a null payload.
			if (sms.GetSdkName().equals(IAP_SDK_CM)) {
				payload_sms = StringUtils.UnpackParamsString(
						payload[PAYLOAD_INDEX_CM_ARGS], "##", false);
			} else if (sms.GetSdkName().equals(IAP_SDK_CT)) {
				payload_sms = StringUtils.UnpackParamsString(
						payload[PAYLOAD_INDEX_CT_ARGS], "##", false);
			} else if (sms.GetSdkName().equals(IAP_SDK_CU)) {
				payload_sms = StringUtils.UnpackParamsString(
						payload[PAYLOAD_INDEX_CU_ARGS], "##", false);
			} else {
				payload_sms = null;
			}

			// Calling CM/CT/CU SDK
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Posted to the main looper handler, so the SDK's purchase starts on the UI
					// thread.
					sms.BuyProduct(gameActivity, productId, productName,
							payload_sms);
				}
			});

			break;

		case 1:
			// Getting Alipay payload args
			final String[] payload_alipay = StringUtils.UnpackParamsString(
					payload[PAYLOAD_INDEX_ALIPAY_ARGS], "##", false);

			// Calling Alipay SDK
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The Alipay args come from payload slot 1, unpacked at "##". The Alipay SDK
					// reads element 0 of this array as its pay method, "alipay" or "sms".
					alipay.BuyProduct(gameActivity, productId, productName,
							payload_alipay);
				}
			});

			break;

		default:
			// Any other selection is only logged as a warning.
			Debug.w("GlucnIap_ALIPAY_CM_CT_CU_UNI.OnPayMethodSelected: Unrecognized payment method: '"
					+ selection + "'. Do nothing.");
			break;
		}
	}
}
