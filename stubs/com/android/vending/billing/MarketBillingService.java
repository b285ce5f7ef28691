/*
 * Stand-in for the Google Play Market's billing service, which can't be had here. It keeps every
 * request it was sent. CHECK_BILLING_SUPPORTED answers RESULT_OK; REQUEST_PURCHASE answers unpaid,
 * RESULT_ERROR with no purchase intent, unless a test sets purchaseIntent, which it then answers
 * with a new request id; the other requests answer RESULT_OK with a new request id. Tests
 * register it for the bind intent, as the device would.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MarketBillingService extends IMarketBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_ERROR = 6;

	public final List<Bundle> requests = new CopyOnWriteArrayList<Bundle>();
	public PendingIntent purchaseIntent;
	public long lastRequestId = 0;

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request) {
		requests.add(request);
		String method = request.getString("BILLING_REQUEST");
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		if ("REQUEST_PURCHASE".equals(method)) {
			if (purchaseIntent == null) {
				response.putInt("RESPONSE_CODE", RESULT_ERROR);
				return response;
			}
			response.putParcelable("PURCHASE_INTENT", purchaseIntent);
		}
		if (!"CHECK_BILLING_SUPPORTED".equals(method)) {
			response.putLong("REQUEST_ID", ++lastRequestId);
		}
		return response;
	}

	/** The last request of that method, or null. */
	public Bundle lastRequest(String method) {
		Bundle last = null;
		for (Bundle request : requests) {
			if (method.equals(request.getString("BILLING_REQUEST"))) {
				last = request;
			}
		}
		return last;
	}
}
