// Stand-in for the Play billing service's binder interface (in-app billing API version 3), which no
// registry serves as a jar. It holds only the calls that the plug-in makes, and a Stub that finds a
// service living in this process; a service in another process is not reached through it.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface
{
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;
	
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;
	
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
	
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;
	
	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
	
	abstract class Stub extends Binder implements IInAppBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		
		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}
		
		// Null when the binder is null or is not a service of this process.
		public static IInAppBillingService asInterface(IBinder binder)
		{
			IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IInAppBillingService ? (IInAppBillingService)local : null;
		}
		
		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
