/*
 * Holds one static observer, set by register, and forwards each billing callback to it. Every
 * forwarding method checks for null first, so callbacks that arrive before register or after
 * unregister do nothing.
 */
package com.nordanix.googleiap;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.nordanix.android.iap.GluGoogleIAP.RequestPurchase;
import com.nordanix.android.iap.GluGoogleIAP.RestoreTransactions;

/**
 * Passes the billing service's responses to the registered PurchaseObserver. Without one they
 * are dropped.
 */
public class ResponseHandler {
	/**
	 * Shared by all callers; register replaces any earlier observer rather than keeping several.
	 */
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	// Clears the observer, whichever is given.
	public static synchronized void unregister(PurchaseObserver observer) {
		sPurchaseObserver = null;
	}

	public static void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onBillingSupported(supported);
		}
	}

	public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
		}
	}

	/**
	 * Each purchase is passed on with a quantity of 1; context and orderId go no further than this
	 * method.
	 */
	public static void purchaseResponse(Context context, Consts.PurchaseState purchaseState,
			String productId, String orderId, long purchaseTime, String developerPayload) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
		}
	}

	/**
	 * The two overloads are chosen by the static type of the request: purchase requests go to
	 * onRequestPurchaseResponse and restore requests to onRestoreTransactionsResponse.
	 */
	public static void responseCodeReceived(Context context, RequestPurchase request,
			Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
		}
	}

	public static void responseCodeReceived(Context context, RestoreTransactions request,
			Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
		}
	}
}
