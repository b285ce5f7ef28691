/*
 * Stand-in for the pay service interface of the Alipay secure-pay app, as its AIDL compiler would
 * give it: the interface and its Stub. The stand-in finds only a local interface.
 */
package com.alipay.android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAlixPay extends IInterface {
	String Pay(String orderInfo) throws RemoteException;

	abstract class Stub extends Binder implements IAlixPay {
		private static final String DESCRIPTOR = "com.alipay.android.app.IAlixPay";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IAlixPay asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			return (IAlixPay) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
