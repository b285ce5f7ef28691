/*
 * Turns three Market broadcast actions into commands for the GluGoogleIAP service. A notification
 * becomes a GET_PURCHASE_INFORMATION command that carries only its notification_id. Response codes
 * and purchase state changes keep their action and all of their extras.
 */
package com.nordanix.googleiap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nordanix.android.iap.GluGoogleIAP;

/**
 * Receives the Market's broadcasts and starts the GluGoogleIAP service with the command that
 * its handleCommand reads.
 */
public class BillingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Intent command;
		if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
			command = new Intent("com.nordanix.googleiap.GET_PURCHASE_INFORMATION");
			command.putExtra("notification_id", intent.getStringExtra("notification_id"));
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)
				|| "com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			command = new Intent(action);
			command.putExtras(intent);
		} else {
			return;
		}
		// setClass makes the command explicit, so it reaches GluGoogleIAP whatever its action
		// string is.
		command.setClass(context, GluGoogleIAP.class);
		context.startService(command);
	}
}
