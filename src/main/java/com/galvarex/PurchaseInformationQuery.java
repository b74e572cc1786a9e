/*
 * Wraps one getPurchases call to the billing service for a single product type and continuation
 * token. The constructor only stores its inputs and captures Unity's current activity for the
 * package name. RequestPurchaseInfo makes the call and keeps the returned Bundle, and the four
 * getters read the lists and the next token from that Bundle. The getters therefore need a prior
 * RequestPurchaseInfo, since the Bundle field is null before it.
 */
package com.galvarex;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

/**
 * Fetches one page of owned purchases of one product type ("inapp" or "subs"). The call blocks,
 * so run this off the UI thread; PurchaseQuery follows the continuation tokens.
 */
public class PurchaseInformationQuery
{
	private static final String TAG = "PurchaseInformationQuery";
	
	private boolean logEnabled = false;
	private String productType = "";
	private String continuationToken = null;
	
	private IInAppBillingService service = null;
	private Activity unityActivity = null;
	private Bundle purchaseInfo = null;
	
	PurchaseInformationQuery(String type, 
							 IInAppBillingService inService, 
							 boolean logging, 
							 String inContinuationToken)
	{
		logEnabled = logging;
		productType = type;
		service = inService;
		continuationToken = inContinuationToken;
		
		// Read once here, so the package name sent is that of the activity current at
		// construction.
		unityActivity = UnityPlayer.currentActivity;
	}
	
	// True only when the service answered with response code 0
	public boolean RequestPurchaseInfo()
	{
		try
		{
			// The first argument is the billing API version, 3; a null continuationToken asks for
			// the first page.
			purchaseInfo = service.getPurchases(3, unityActivity.getPackageName(), 
												productType, continuationToken);
			
			// A null Bundle, or one without a response code, maps to -1, which counts as failure
			// like any other non-zero code.
			int response = purchaseInfo == null ? -1 : purchaseInfo.getInt(ProductInformationQuery.RESPONSE_CODE_KEY, -1);
			Log("Purchases of type " + productType + " returned code " + response);
			return response == 0;
		}
		catch (NullPointerException e)
		{
			// Also reached when the query was built with a null service.
			Log("Query purchases of type " + productType + " failed " + e.toString());
		}
		catch (RemoteException e)
		{
			Log("Query purchases of type " + productType + " failed " + e.toString());
		}
		return false;
	}
	
	public ArrayList<String> GetPurchasedItemsArray()
	{
		return purchaseInfo.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	}
	
	public ArrayList<String> GetPurchasedDataArray()
	{
		return purchaseInfo.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	}
	
	public ArrayList<String> GetDataSignatureArray()
	{
		return purchaseInfo.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
	}
	
	// Null when no more pages remain
	public String GetReturnedContinuationToken()
	{
		return purchaseInfo.getString("INAPP_CONTINUATION_TOKEN");
	}
	
	// Log message to the android console
	private void Log(String message)
	{
		if (logEnabled)
		{
			Log.d(TAG, message);
		}
	}
}
