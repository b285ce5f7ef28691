/*
 * Adapts the "mm" purchase SDK to GlucnIapBase. Init keeps the activity as the dialog context,
 * registers APPID and APPKEY from the base class bundle, starts SDK initialization and shows the
 * shared progress dialog, which the init callback later dismisses. BuyProduct takes payInfo as
 * price then paycode and asks the user to confirm. On confirm it shows the same dialog and calls
 * order, and the billing callback dismisses it. Every outcome is reported through BuyComplete: 0
 * for success, -1 when the user cancels, -2 for bad input or a failed order.
 */
package com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.MM;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.nordanix.plugins.glucn.AGlucnTools.IAP.GlucnIapBase;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.Debug;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class GlucnIap_MM extends GlucnIapBase {

	/** The sdk name. */
	public static final String SDK_NAME = "mm";

	/** AppID. */
	private static final String KEY_APPID = "APPID";

	/** AppKey. */
	private static final String KEY_APPKEY = "APPKEY";

	/** billing class. */
	private Purchase purchase;
	/**
	 * One progress dialog serves both initialization and purchases; it is built on first use and
	 * then reused.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Stored by Init and used only to build the progress dialog.
	 */
	private Context context;

	@Override
	public void BuyProduct(final Activity gameActivity, String productId,
			final String productName, final String[] payInfo) {
		// At least two entries are required: payInfo[0] is the price shown to the user and
		// payInfo[1] is the paycode passed to order; extra entries are ignored.
		if ((payInfo == null) || (payInfo.length < 2)) {
			Debug.w("GlucnIap_MM.BuyProduct: Invalid payload data.");
			BuyComplete(-2, productId);
		} else {
			final String price = payInfo[0];
			final String paycode = payInfo[1];
			// For example, productName "Gems" and price "2" give "Gems,你将发送一条2元短信,不含通讯费" as the
			// confirmation text.
			String message = String.format("%s,你将发送一条%s元短信,不含通讯费", productName, price);
			AlertDialog.Builder builder = new AlertDialog.Builder(gameActivity);
			builder.setTitle("购买确认");
			builder.setMessage(message);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								showProgressDialog();
								// Orders a quantity of 1; of this listener's callbacks, only
								// billing and unsubscribe act.
								purchase.order(gameActivity, paycode, 1,
										productName, new OnPurchaseListener() {
											@Override
											public void onInitFinish(int code) {

											}

											@Override
											public void onBillingFinish(int code, HashMap arg1) {
												Log.d("GlucnIap_MM",	"billing finish, status code = " + code);
												String result = "订购结果：订购成功";
												// Only codes 102 and 104 count as success; each
												// optional field from the result map is appended
												// only when present and not blank after trimming.
												if ((code == 102) || (code == 104)) {
													if (arg1 != null) {
														String leftday = (String) arg1
																.get("LeftDay");
														if ((leftday != null)
																&& (leftday
																		.trim()
																		.length() != 0)) {
															result = result + ",剩余时间 ： " + leftday;
														}

														String orderID = (String) arg1
																.get("OrderId");
														if ((orderID != null)
																&& (orderID
																		.trim()
																		.length() != 0)) {
															result = result + ",OrderID ： " + orderID;
														}
														String paycode = (String) arg1
																.get("Paycode");
														if ((paycode != null)
																&& (paycode
																		.trim()
																		.length() != 0)) {
															result = result + ",Paycode:" + paycode;
														}
														String tradeID = (String) arg1
																.get("TradeID");
														if ((tradeID != null)
																&& (tradeID
																		.trim()
																		.length() != 0)) {
															result = result + ",tradeID:" + tradeID;
														}
														String orderType = (String) arg1
																.get("OrderType");
														if ((orderType != null)
																&& (orderType
																		.trim()
																		.length() != 0)) {
															result = result + ",ORDERTYPE:" + orderType;
														}
													}
												} else {
													// Any other code takes its reason text from
													// Purchase.getReason and is reported as a failure.
													result = "订购结果：" + Purchase.getReason(code);
												}
												dismissProgressDialog();
												System.out.println(result);
												// The built result text is only printed; the caller
												// learns just the status code and productId.
												if((code == 102) || (code == 104)){
													BuyComplete(0, productId);
												}else{
													BuyComplete(-2, productId);
												}
											}

											@Override
											public void onQueryFinish(int code, HashMap arg1) {

											}

											@Override
											public void onUnsubscribeFinish(int code) {
												String result = "退订结果：" + Purchase.getReason(code);
												System.out.println(result);
												dismissProgressDialog();
											}

											@Override
											public void onBeforeApply() {

											}

											@Override
											public void onAfterApply() {

											}

											@Override
											public void onBeforeDownload() {
											}

											@Override
											public void onAfterDownload() {
											}
										});
							} catch (Exception e) {
								// If order throws, the progress dialog goes and the purchase fails.
								e.printStackTrace();
								dismissProgressDialog();
								BuyComplete(-2, productId);
							}
						}
					});
			// Cancel reports -1, which keeps a user's choice apart from the -2 used for failures.
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							BuyComplete(-1, productId);
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Back or a tap outside the dialog cancels the purchase too.
					BuyComplete(-1, productId);
				}
			});
			builder.create();
			builder.show();
		}
	}

	@Override
	public String GetSdkName() {
		return SDK_NAME;
	}

	@Override
	public void Init(Activity context) {
		this.context = context;
		// setAppInfo must come before init; a failure while reading the keys is only printed, so
		// init still runs.
		purchase = Purchase.getInstance();
		try {
			String appId = bundle.getString(KEY_APPID);
			String appKey = bundle.getString(KEY_APPKEY);
			purchase.setAppInfo(appId, appKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			purchase.init(context, new OnPurchaseListener() {
				@Override
				public void onInitFinish(int code) {
					Log.d("GlucnIap_MM", "Init finish, status code = " + code);
					String result = "初始化结果：" + Purchase.getReason(code);
					Log.d("GLucnIap_MM", result);
					// Dismisses the dialog shown at the end of Init whatever the status code, so a
					// failed init does not block the screen.
					dismissProgressDialog();
				}

				@Override
				public void onBillingFinish(int code, HashMap arg1) {

				}

				@Override
				public void onQueryFinish(int code, HashMap arg1) {

				}

				@Override
				public void onUnsubscribeFinish(int code) {

				}

				@Override
				public void onBeforeApply() {

				}

				@Override
				public void onAfterApply() {

				}

				@Override
				public void onBeforeDownload() {
				}

				@Override
				public void onAfterDownload() {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		showProgressDialog();
	}

	@Override
	public boolean IsSdkRequiresExtraData() {
		// True because BuyProduct cannot proceed without the price and paycode in payInfo.
		return true;
	}

	@Override
	public void SdkExitGame(Activity activity) {
	}

	@Override
	public boolean SdkIsExitSupported() {
		// Exit is reported as unsupported, matching the empty SdkExitGame.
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

	private void showProgressDialog() {
		// The dialog is created once and reused; the isShowing check keeps a second call from
		// showing it twice.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage("请稍候.....");
		}
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	public void dismissProgressDialog() {
		// The null check lets this run before any dialog exists, for example when order throws
		// before showProgressDialog has ever built one.
		if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
			mProgressDialog.dismiss();
		}
	}

}
