/*
 * Runs an Alipay purchase. BuyProduct claims m_strProduct, checks for the secure pay component,
 * maps the payload's pay method to a channel label and starts a worker thread. The worker fetches
 * signed order info from the server given in the extras and hands it to MobileSecurePayer together
 * with the handler. The handler parses the returned status and reports it through BuyComplete,
 * which shows a toast and forwards the result to the manager. SetExtra must be called before Init,
 * because Init reads the server address and the running SMS SDK from the extras bundle.
 */
package com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.ALIPAY;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.nordanix.plugins.glucn.AGlucnTools.IAP.GlucnIapBase;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.Debug;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.MetaData;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.ResUtils;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.SIM;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressLint("HandlerLeak")
public class GlucnIap_ALIPAY extends GlucnIapBase {
	/**
	 * 支付宝支付回调服务器网址键名
	 */
	public static final String KEY_ALIPAY_SERVER_URL = "AlipayServerUrl";

	/**
	 * 中国移动、电信、联通三网合一SDK用于获取当前运行的SMS SDK的键名
	 */
	public static final String KEY_RUNNING_SMS_SDK = "RunningSmsSdk";

	/**
	 * SDK名称
	 */
	private final static String SDK_NAME = "alipay";

	/**
	 * 全局上下文对象
	 */
	private Activity gameActivity;

	/**
	 * 支付宝交易服务器地址
	 */
	private String baseAddress;

	/**
	 * 构建类型，作为debug参数传给服务器
	 */
	private final String buildType = "0";

	/**
	 * 用于获取当前运行的SMS SDK
	 * 
	 * 这个变量的含义用于保存当前正在运行的短信支付通道，三网合一SDK指定为"cm"\"ct"\"cu"
	 */
	private String runningSmsSdk;

	/**
	 * 当前正在购买的物品ID
	 */
	private String m_strProduct;

	@Override
	public boolean IsSdkRequiresExtraData() {
		return true;
	}

	@Override
	public void Init(Activity gameActivity) {
		// Initializing members
		this.gameActivity = gameActivity;

		// Getting extra data
		baseAddress = bundle.getString(KEY_ALIPAY_SERVER_URL);
		// Null when the extra was never set; BuyProduct then labels an sms payment as CMCC.
		runningSmsSdk = bundle.getString(KEY_RUNNING_SMS_SDK);

		// Register receiver used to get package installation event
		IntentFilter intentFilter = new IntentFilter(
				"android.intent.action.PACKAGE_ADDED");
		// PACKAGE_ADDED broadcasts carry a package: URI, so the filter needs this scheme to match
		// them.
		intentFilter.addDataScheme("package");
		// Registered on the Init activity; UnInit has to unregister it on that same context.
		gameActivity.registerReceiver(packageInstallationListener,
				intentFilter);
	}

	public String GetVersionName() {
		// Falls back to "0" when the package manager cannot find this app's own package.
		String versionName = "0";
		try {
			versionName = gameActivity.getPackageManager().getPackageInfo(
					gameActivity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

	/*
	 * 描述：获取订单及支付相关信息
	 */
	private String getPayInfo(String baseAddress, String strProductId,
			String strChannel, String runningSdk, String strDebug) {
		String strUrl = baseAddress;
		HttpURLConnection conn = null;
		String strOrderInfo = "";
		String strSign = "";
		try {
			// Example: base B, product p1, channel c, sdk CT and debug 0 give
			// B?productID=p1&channel=c&runningSDK=CT&version=<app
			// version>&debug=0&deviceid=<device id>, with each value inserted as given.
			strUrl = String
					.format("%s?productID=%s&channel=%s&runningSDK=%s&version=%s&debug=%s&deviceid=%s"
							, strUrl, strProductId, strChannel, runningSdk, GetVersionName(), strDebug, SIM.GetDeviceId(gameActivity));
			Debug.d("GlucnIap_ALIPAY: " + strUrl);
			URL url = new URL(strUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(60000);
			conn.setDoOutput(true);
			conn.setDoInput(true);

			conn.setUseCaches(false);
			conn.connect();

			// 第一行为订单信息，第二行为签名
			InputStream is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader bufReader = new BufferedReader(isr);
			strOrderInfo = bufReader.readLine();
			strSign = bufReader.readLine();
			Debug.d("GlucnIap_ALIPAY : orderInfo=" + strOrderInfo);
			Debug.d("GlucnIap_ALIPAY : sign = " + strSign);

			// The server sends two lines, order info then signature. Example: lines A and B
			// produce A&sign="B"&sign_type="RSA".
			String strSignedOrderInfo = strOrderInfo + "&sign=\"" + strSign
					+ "\"" + "&" + GetSignatureType();
			return strSignedOrderInfo;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception, such as a bad URL or an unreachable server, yields the empty string, and
		// the worker still passes it to the payer.
		return "";
	}

	/*
	 * 描述：返回服务器进行的签名类型 注意默认为RSA签名,如需DSA,在这里修改即可
	 */
	private String GetSignatureType() {
		return "sign_type=\"RSA\"";
	}

	@Override
	public void BuyProduct(final Activity activity, final String productId,
			String productName, String[] payload) {
		// A non-null product means a purchase is in progress, so this call returns without any
		// callback.
		if (null != m_strProduct) {
			// 交易正在进行、、、
			return;
		}
		m_strProduct = productId;
		// Verifies that the device supports mobile_sp
		MobileSecurePayHelper mobileSecurePayHelper = new MobileSecurePayHelper(
				activity);
		// 先判定是否安装安全支付控件
		if (!mobileSecurePayHelper.detectMobile_sp()) {
			// Without the secure pay component the purchase fails at once with -2 and the product
			// lock is released.
			BuyComplete(-2, productId);
			m_strProduct = null;
			return;
		}
		// A worker that is still running also makes the new request fail with -2.
		if (null != threadConnect) {
			BuyComplete(-2, productId);
			m_strProduct = null;
			return;
		}
		// 支付方式
		String payMethod = payload[0];
		// 充值的通道
		final String channelName = MetaData.GetValue(activity,
				"glucn_settings_channel");
		// payload[0] picks the label: "alipay" gives ALIPAY, and "sms" maps the running SMS SDK
		// cm/ct/cu to CMCC/CT/CU. Any other value, or a null SDK, gives CMCC.
		String payMethodName = "CMCC";
		if (payMethod.equals("alipay")) {
			payMethodName = "ALIPAY";
		} else if (payMethod.equals("sms")) {
			// 根据当前运行的短信支付通道确定传给服务器的标识
			if (null != runningSmsSdk) {
				if (runningSmsSdk.equals("cm")) {
					payMethodName = "CMCC";
				} else if (runningSmsSdk.equals("ct")) {
					payMethodName = "CT";
				} else if (runningSmsSdk.equals("cu")) {
					payMethodName = "CU";
				} else {
					payMethodName = "CMCC";
				}
			} else {
				payMethodName = "CMCC";
			}
		} else {
			payMethodName = "CMCC";
		}
		final String runningSdk = payMethodName;

		// 获取orderinfo(订单信息)是需要通过网络，
		// 故须放到子线程中，建立单独的交易线程,开始调用支付宝支持
		threadConnect = new Thread() {
			@Override
			public void run() {
				// Whatever the outcome, threadConnect is cleared at the end so that a later
				// BuyProduct can start a new worker. m_strProduct is cleared only by the handler
				// or by the early failure paths.
				try {
					String strOrderInfo = getPayInfo(baseAddress, productId,
							channelName, runningSdk, buildType);
					// The 1 passed here is the message what value that the handler's switch
					// handles.
					new MobileSecurePayer().pay(strOrderInfo, handler, 1,
							activity);
				} catch (Exception e) {
					Toast.makeText(
							activity,
							ResUtils.getResID(activity, "remote_call_failed",
									"string"), Toast.LENGTH_SHORT).show();
				}
				// 防止交易过程中，再多次开启交易线程执行交易操作。
				threadConnect = null;
				super.run();
			}

		};
		threadConnect.start();
	}

	private Thread threadConnect = null;

	/**
	 * Built with the no-argument constructor, so it binds to the looper of the thread that
	 * constructs this object, and pay results are handled there.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			try {
				String ret = (String) msg.obj;
				// 这里确认交易是否成功
				Debug.d("GlucnIap_ALIPAY : result =" + ret);

				switch (msg.what) {
				case 1: // 后续对返回的result可以进行判断来做相应操作
					try {
						// Example: ret resultStatus={9000};memo={...} is cut between
						// "resultStatus={" and "};memo=", giving 9000. Only that value counts as
						// success; any other status reports -2.
						String absString = ret.substring(
								ret.indexOf("resultStatus=")
										+ "resultStatus={".length(),
								ret.indexOf("};memo="));

						if (absString.equals("9000")) {
							// 支付成功
							BuyComplete(0, m_strProduct);
							m_strProduct = null;
							Debug.d("GlucnIap_ALIPAY: Purchase successful");
						} else {
							// 支付失败
							BuyComplete(-2, m_strProduct);
							m_strProduct = null;
							Debug.d("GlucnIap_ALIPAY: Purchase failed");
						}
					} catch (Exception e) {
						e.printStackTrace();
						// When ret lacks those markers the substring throws, and the raw result is
						// shown in a dialog instead of being reported.
						BaseHelper
								.showDialog(
										gameActivity,
										"提示",
										ret,
										ResUtils.getResID(gameActivity, "infoicon",
												"drawable"));
					}
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	static class AlixOnCancelListener implements DialogInterface.OnCancelListener {
		Activity mcontext;

		AlixOnCancelListener(Activity context) {
			mcontext = context;
		}

		/**
		 * Turns a cancelled dialog into a Back key press on the activity, passing a null event.
		 */
		public void onCancel(DialogInterface dialogInterface) {
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
	}

	/**
	 * Toasts only for 0 and -2. Every code, including others, still goes on to the manager through
	 * the base class.
	 */
	@Override
	protected void BuyComplete(int responseCode, String product) {
		// 支付状态提示
		switch (responseCode) {
		case 0:
			// 支付成功
			Toast.makeText(gameActivity, "支付成功", Toast.LENGTH_LONG).show();
			break;
		case -2:
			// 支付失败
			Toast.makeText(gameActivity, "交易失败", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
		super.BuyComplete(responseCode, product);
	}

	@Override
	public String GetSdkName() {
		return SDK_NAME;
	}

	@Override
	public boolean SdkIsExitSupported() {
		return false;
	}

	@Override
	public void SdkExitGame(Activity activity) {

	}

	@Override
	public void UnInit(Activity activity) {
		// Unregistering a receiver that was never registered on this context throws
		// IllegalArgumentException.
		activity.unregisterReceiver(packageInstallationListener);
	}

	@Override
	public void SdkViewMoreGame(Activity activity) {

	}

	@Override
	public boolean SdkIsSoundEnabled() {
		return true;
	}

	private BroadcastReceiver packageInstallationListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String strAlipayControlPathName = "com.alipay.android.app";
			String data = intent.getDataString();

			if (TextUtils.equals(data, "package:" + strAlipayControlPathName)) {
			}
		}
	};
}
