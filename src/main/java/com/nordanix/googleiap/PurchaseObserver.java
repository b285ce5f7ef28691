package com.nordanix.googleiap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.nordanix.android.iap.GluDebug;
import com.nordanix.android.iap.GluGoogleIAP.RequestPurchase;
import com.nordanix.android.iap.GluGoogleIAP.RestoreTransactions;

/**
 * Receives the billing responses that ResponseHandler passes on. It starts the buy page from its
 * activity, and delivers a purchase state change through its handler, or at once where the
 * handler is null.
 */
public abstract class PurchaseObserver {
	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState,
			String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request,
			Consts.ResponseCode responseCode);

	// Starts the buy page that the purchase intent leads to.
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			GluDebug.DDD("Glu IAP", "error starting activity", e);
		}
	}

	void postPurchaseStateChange(final Consts.PurchaseState purchaseState,
			final String itemId, final int quantity, final long purchaseTime,
			final String developerPayload) {
		if (mHandler == null) {
			onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			return;
		}
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}
}
