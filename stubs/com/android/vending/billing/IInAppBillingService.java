package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Stand-in for Play's in-app billing v3 AIDL interface (not Google's file): the five calls that
 * Bill and ConsumePurchase make, and a Stub for a binder in the same process.
 */
public interface IInAppBillingService {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		// 仅支持同一进程内的 binder
		public static IInAppBillingService asInterface(IBinder service) {
			// Cross-process binders give null here; AIDL's asInterface returns a proxy.
			return service instanceof IInAppBillingService ? (IInAppBillingService) service : null;
		}
	}
}
