package com.nordanix.plugins.glucn.AGlucnTools.Gifting;

import com.nordanix.plugins.glucn.AGlucnTools.Utils.Constants;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.Debug;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.StringUtils;
import com.unity3d.player.UnityPlayer;

/**
 * Hands the result of a gift code request to Unity's OnGiftRequestResult: the result code and the
 * gift ids, packed with ";".
 */
public class GiftManager {
	public static void OnGiftRequestResult(int resultCode, String[] giftIds) {
		String[] params = new String[(giftIds == null) ? 1 : giftIds.length + 1];
		params[0] = String.valueOf(resultCode);
		if (giftIds != null) {
			System.arraycopy(giftIds, 0, params, 1, giftIds.length);
		}

		String packedParams = StringUtils.PackParamsString(params, ";", false);
		if (packedParams == null) {
			Debug.e("GiftManager.OnGiftRequestResult: packedParams is null.");
			return;
		}

		UnityPlayer.UnitySendMessage(Constants.UnityCallbackGameObjectName, "OnGiftRequestResult", packedParams);
	}
}
