/*
 * Picks one carrier billing SDK, sets it up, and bridges purchases and SDK events between Unity
 * and the Android main thread. Init chooses the SDK name either directly or by matching the
 * detected SIM SP type against a SIM-to-SDK map, gets an instance from GlucnIapManager, and
 * registers a listener that turns purchase results and exit confirmations into Unity messages. If
 * the SDK needs extra data, initialization waits until Unity answers through SetExtraIapData.
 * Otherwise InitializeIAP runs at once. All state is static. Init must succeed before BuyProduct
 * and the Sdk* calls, because they use the shared iap instance without checking it.
 */
package com.nordanix.plugins.glucn.AGlucnTools;

import android.app.Activity;
import android.os.Handler;

import com.nordanix.plugins.glucn.AGlucnTools.IAP.GlucnIapBase;
import com.nordanix.plugins.glucn.AGlucnTools.IAP.GlucnIapManager;
import com.nordanix.plugins.glucn.AGlucnTools.IAP.IGlucnIapListener;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.Constants;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.Debug;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.SIM;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.StringUtils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class AGTIap {
	private static final String IAP_STRATEGY_AUTODETECT = "autodetect";
	private static final String IAP_STRATEGY_SPECIFIED = "specified";
	
	private static final String IAP_SDK_CM = "cm";
	private static final String IAP_SDK_CT = "ct";
	private static final String IAP_SDK_CU = "cu";
	
	/**
	 * Built when the class loads, from the current Unity activity's main looper, so this class
	 * must not load before that activity exists. Every SDK call and Unity message is posted
	 * through it, so they run on the main thread in the order they were posted.
	 */
	private static final Handler handler = new Handler(GetGameActivity().getMainLooper());
	
	/**
	 * Set on the first Init call whatever the outcome, so a failed Init is never retried. Later
	 * calls only log and return true.
	 */
	private static boolean initCalled = false;
	/**
	 * The name the created instance reports about itself, which can differ from the decided
	 * string. It stays null until Init gets that far.
	 */
	private static String runtimeIapSdk;
	/**
	 * Null until Init creates it. BuyProduct, SdkExitGame, SdkIsExitSupported, SdkIsSoundEnabled
	 * and SdkViewMoreGame use it unchecked.
	 */
	private static GlucnIapBase iap;
	private static HashMap<String, String> simSdkMap;
	
	/**
	 * Looks up the detected SP type in the map and falls back to the default when there is no
	 * entry. For example, with the default map a detected "ct" gives "ct", while an unlisted type,
	 * or a null type with no null key, gives defaultIapSdk.
	 */
	private static String AutoDetectIapSdk(String defaultIapSdk, HashMap<String, String> argSimSdkMap) {
		Debug.d("AGTIap.AutoDetectIapSdk: Auto detecting SIM SP...");
		String detectedSimSdk = SIM.GetSPType(GetGameActivity());
		Debug.d("AGTIap.AutoDetectIapSdk: Detected SIM SP: '" + detectedSimSdk + "'.");
		
		String decidedIapSdk = argSimSdkMap.get(detectedSimSdk);
		if(decidedIapSdk == null) {
			Debug.d("AGTIap.AutoDetectIapSdk: SIM SP not found in SIM-SDK map, defaulting to SDK: '" + defaultIapSdk + "'.");
			decidedIapSdk = defaultIapSdk;
		}
		
		Debug.d("AGTIap.AutoDetectIapSdk: Decided SDK: '" + decidedIapSdk + "'.");
		
		return decidedIapSdk;
	}
	
	/**
	 * The purchase is sent only when the parameter string unpacks on ";". If it does not, the
	 * request is dropped with just a warning. The result arrives later, asynchronously, through
	 * the listener registered in Init.
	 */
	public static void BuyProduct(final String productId, final String productName, String buyParamsStr) {
		final String[] unpackedParams = StringUtils.UnpackParamsString(buyParamsStr, ";", false);
		if(unpackedParams == null) {
			Debug.w("AGTIap.BuyProduct: unpackedParams is null.");
		} else {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					iap.BuyProduct(GetGameActivity(), productId, productName, unpackedParams);
				}
			});
		}
	}
	
	/**
	 * Maps each SDK key to itself, so a detected SP type equal to one of the three keys picks the
	 * SDK of the same name.
	 */
	private static HashMap<String, String> CreateDefaultSimSdkMap() {
		HashMap<String, String> safeMap = new HashMap<String, String>();
		safeMap.put(IAP_SDK_CM, IAP_SDK_CM);
		safeMap.put(IAP_SDK_CT, IAP_SDK_CT);
		safeMap.put(IAP_SDK_CU, IAP_SDK_CU);
		
		return safeMap;
	}
	
	/**
	 * Parses "sim-sdk" pairs separated by ";". For example, "a-cm;b-cu" gives {a=cm, b=cu}. Any
	 * pair that does not split on "-" into exactly two parts makes the whole result null. For a
	 * duplicate SIM type the put still runs, so the last pair is the one kept.
	 */
	private static HashMap<String, String> CreateSimSdkMap(String simSdkMapStr) {
		String[] simSdkPairs = StringUtils.UnpackParamsString(simSdkMapStr, ";", false);
		if(simSdkPairs == null || simSdkPairs.length == 0) {
			return null;
		}
		
		HashMap<String, String> simSdkMap = new HashMap<String, String>();
		for (String simSdkPair : simSdkPairs) {
			String[] simAndSdk = simSdkPair.split("-");
			if(simAndSdk.length != 2) {
				return null;
			} else {
				String simStr = simAndSdk[0];
				String sdkStr = simAndSdk[1];
				
				if(simSdkMap.get(simStr) != null) {
					Debug.d("AGTIap.CreateSimSdkMap: Duplicate sim type found, skipping.");
				}
				
				simSdkMap.put(simStr, sdkStr);
			}
		}
		
		return simSdkMap;
	}
	
	private static Activity GetGameActivity() {
		return UnityPlayer.currentActivity;
	}
	
	/**
	 * Returns null until Init has created an instance and read its name.
	 */
	public static String GetRuntimeIapSdk() {
		return runtimeIapSdk;
	}
	
	/**
	 * Order of steps: choose the SDK name, require an activity, create the instance, read its
	 * name, register the listener, then either start initialization or ask Unity for extra data.
	 * Returning true means only that these steps passed. Completion is signalled later by
	 * OnIapInitialized, or by OnAquireExtraIapData, after which Unity must call SetExtraIapData. A
	 * strategy other than the two known values throws.
	 */
	public static boolean Init(String iapStrategy, String argDefaultIapSdk, String argSimSdkMapStr) {
		boolean isSuccessful = true;
		
		if(initCalled) {
			Debug.d("AGTIap.Init: Already inited, skipping.");
		} else {
			initCalled = true;
			
			if(iapStrategy == null || argDefaultIapSdk == null) {
				Debug.e("AGTIap.Init: Argument null.");
				isSuccessful = false;
			} else {
				String decidedIapSdk;
				if(iapStrategy.equals(IAP_STRATEGY_SPECIFIED)) {
					decidedIapSdk = argDefaultIapSdk;
				} else if(iapStrategy.equals(IAP_STRATEGY_AUTODETECT)) {
					// A null or empty map string falls back to the built-in identity map.
					if(argSimSdkMapStr == null || argSimSdkMapStr.length() == 0) {
						simSdkMap = CreateDefaultSimSdkMap();
					} else {
						simSdkMap = CreateSimSdkMap(argSimSdkMapStr);
					}
					
					decidedIapSdk = AutoDetectIapSdk(argDefaultIapSdk, simSdkMap);
				} else {
					throw new RuntimeException("AGTIap.Init: Unrecognized IAP strategy. This should never get hit.");
				}
				
				// Can be hit under the "specified" strategy when argDefaultIapSdk is empty, since
				// the earlier check only rejects null.
				if(StringUtils.IsNullOrEmpty(decidedIapSdk)) {
					throw new RuntimeException("AGTIap.Init: Decided IAP SDK is null. This should never get hit.");
				}
				
				if(GetGameActivity() == null) {
					Debug.e("AGTIap.Init: Game activity is null.");
					isSuccessful = false;
				} else {
					iap = GlucnIapManager.CreateInstance(decidedIapSdk);
					if(iap == null) {
						Debug.e("AGTIap.Init: Failed instantiating IAP instance. Decided sdk = '" + decidedIapSdk + "'.");
						isSuccessful = false;
					} else {
						runtimeIapSdk = iap.GetSdkName();
						if(StringUtils.IsNullOrEmpty(runtimeIapSdk)) {
							Debug.e("AGTIap.Init: Failed to get runtime IAP SDK's name.");
							isSuccessful = false;
						} else {
							GlucnIapManager.RegisterIapListener(new IGlucnIapListener() {
								@Override
								public void OnPurchaseResult(int result, String orderNumber) {
									// A null order number becomes empty, so the packed callback
									// always gets two non-null fields.
									if(orderNumber == null) {
										orderNumber = "";
									}
									
									UnityOnBuyCompleteCallback(result, orderNumber);
								}
	
								@Override
								public void OnSdkExitConfirmed() {
									UnityOnSdkExitConfirmedCallback();
								}
							});
							
							// When the SDK needs extra data, initialization is deferred and the
							// decided name is sent to Unity so it knows which data to supply.
							if(!iap.IsSdkRequiresExtraData()) {
								InitializeIAP();
							} else {
								UnityOnAquireExtraIapDataCallback(decidedIapSdk);
							}
						}
					}
				}
			}
		}
		
		return isSuccessful;
	}
	
	/**
	 * Runs the SDK's Init on the main thread. OnIapInitialized is sent only when that returns
	 * normally. An exception is logged and Unity receives no callback.
	 */
	private static void InitializeIAP() {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					iap.Init(GetGameActivity());
					
					UnityOnIapInitializedCallback(runtimeIapSdk);
				} catch (Exception e) {
					Debug.e("AGTIap.Init: Exception caught.");
					Debug.e("AGTIap.Init: Detail: " + e.toString());
					e.printStackTrace();
				}
			}
		});
	}
	
	public static void SdkExitGame() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				iap.SdkExitGame(GetGameActivity());
			}
		});
	}
	
	/**
	 * Called directly on the caller's thread, not posted to the handler.
	 */
	public static boolean SdkIsExitSupported() {
		return iap.SdkIsExitSupported();
	}
		
	public static boolean SdkIsSoundEnabled() {
		return iap.SdkIsSoundEnabled();
	}
	
	public static void SdkViewMoreGame() {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				iap.SdkViewMoreGame(GetGameActivity());
			}
		});
	}
	
	/**
	 * Applies key/value pairs to the instance and then starts initialization. Each outer element
	 * must unpack into exactly two parts. A malformed element stops processing before
	 * InitializeIAP, but SetExtra has already run for the elements before it.
	 */
	public static void SetExtraIapData(String packedParamsStr) {
		if(StringUtils.IsNullOrEmpty(packedParamsStr)) {
			Debug.w("AGTIap.SetExtraIapData: Incoming packedParams is null or empty.");
			Debug.w("AGTIap.SetExtraIapData: Do nothing and return.");
			return;
		}
		
		if(iap == null) {
			Debug.w("AGTIap.SetExtraIapData: iap is null, this may due to that AGTIap.Init was not successful or has not been called.");
			Debug.w("AGTIap.SetExtraIapData: Do nothing and return.");
			return;
		}
		
		String[] packedParams = StringUtils.UnpackParamsString(packedParamsStr, ";", true);
		if(packedParams == null || packedParams.length == 0) {
			Debug.w("AGTIap.SetExtraIapData: Could not resolve packed params string '" + packedParamsStr + "'.");
			Debug.w("AGTIap.SetExtraIapData: Do nothing and return.");
			return;
		}
		
		for (String packedParam : packedParams) {
			String[] unpackedParam = StringUtils.UnpackParamsString(packedParam, ";", false);
			if(unpackedParam == null || unpackedParam.length != 2) {
				Debug.w("AGTIap.SetExtraIapData: Could not resolve param string '" + unpackedParam + "'.");
				Debug.w("AGTIap.SetExtraIapData: iap will not be initialized.");
				return;
			} else {
				String key = unpackedParam[0];
				String val = unpackedParam[1];
				iap.SetExtra(key, val);
			}
		}
		
		InitializeIAP();
	}
	
	private static void UnityOnAquireExtraIapDataCallback(final String sdk) {
		if(StringUtils.IsNullOrEmpty(sdk)) {
			Debug.e("AGTIap.UnityOnAquireExtraIapDataCallback: sdk is null or empty.");
			return;
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				Debug.d("AGTIap.UnityOnAquireExtraIapDataCallback: Calling Unity OnAquireExtraIapData callback.");
				UnityPlayer.UnitySendMessage(
						Constants.UnityCallbackGameObjectName, 
						"OnAquireExtraIapData", 
						sdk
						);
			}
		});
	}

	/**
	 * Packs the result code and order number with ";" and sends them to Unity's OnBuyComplete. If
	 * packing yields null, the result is logged and never delivered.
	 */
	private static void UnityOnBuyCompleteCallback(final int result, final String orderNumber) {
		String[] params = new String[] {
				String.valueOf(result),
				orderNumber
		};
		final String packedParamsString = StringUtils.PackParamsString(params, ";", false);
		if(packedParamsString == null) {
			Debug.e("AGTIap.UnityOnBuyCompleteCallback: packedParamsString is null.");
			return;
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				Debug.d("AGTIap.UnityOnBuyCompleteCallback: Calling Unity OnBuyComplete callback.");
				UnityPlayer.UnitySendMessage(
						Constants.UnityCallbackGameObjectName, 
						"OnBuyComplete", 
						packedParamsString
						);
			}
		});
	}
	
	private static void UnityOnIapInitializedCallback(final String sdk) {
		if(StringUtils.IsNullOrEmpty(sdk)) {
			Debug.e("AGTIap.UnityOnIapInitializedCallback: sdk is null or empty.");
			return;
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				Debug.d("AGTIap.UnityOnIapInitializedCallback: Calling Unity OnIapInitialized callback.");
				UnityPlayer.UnitySendMessage(
						Constants.UnityCallbackGameObjectName, 
						"OnIapInitialized", 
						sdk
						);
			}
		});
	}
	
	/**
	 * Sends OnSdkExitConfirmed with a null message argument, because the event carries no data.
	 */
	private static void UnityOnSdkExitConfirmedCallback() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Debug.d("AGTIap.UnityOnBuyCompleteCallback: Calling Unity OnSdkExitConfirmed callback.");
				UnityPlayer.UnitySendMessage(
						Constants.UnityCallbackGameObjectName, 
						"OnSdkExitConfirmed", 
						null
						);
			}
		});
	}
}
