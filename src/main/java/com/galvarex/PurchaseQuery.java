package com.galvarex;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gathers owned purchases of both types, following continuation tokens until each type is
 * exhausted. The calls block, so run this off the UI thread.
 */
public class PurchaseQuery
{
	private boolean gotIap = false;
	private boolean gotSubs = false;
	private boolean iapSupported = false;
	private boolean subsSupported = false;
	private boolean logEnabled = false;
	
	private IInAppBillingService service = null;
	
	ArrayList<String> purchasedItems = new ArrayList<String>();
	ArrayList<String> purchasedData = new ArrayList<String>();
	ArrayList<String> purchasedSignature = new ArrayList<String>();
	
	public PurchaseQuery(IInAppBillingService inService, 
						 boolean inIapSupported, 
						 boolean inSubsSupported, 
						 boolean inLogEnabled)
	{
		service = inService;
		gotIap = false;
		gotSubs = false;
		iapSupported = inIapSupported;
		subsSupported = inSubsSupported;
		logEnabled = inLogEnabled;
	}
	
	public void BeginQuery()
	{
		// Fresh lists, so a repeated BeginQuery does not duplicate earlier results.
		purchasedItems = new ArrayList<String>();
		purchasedData = new ArrayList<String>();
		purchasedSignature = new ArrayList<String>();
		
		PurchaseInformationQuery iapQuery = new PurchaseInformationQuery("inapp", service,
																		 logEnabled, null);
		
		PurchaseInformationQuery subsQuery = new PurchaseInformationQuery("subs", service, 
																 		   logEnabled, null);
		
		// Begin a query for purchases if IAPs are supported
		if (iapSupported)
		{
			// Unsupported types are never queried and leave their got flag false.
			gotIap = iapQuery.RequestPurchaseInfo();
		}
	
		// Begin a query for subscriptions if they are supported 
		if (subsSupported)
		{
			gotSubs = subsQuery.RequestPurchaseInfo();
		}
		
		String continuationToken;
		
		// If the iap returned any purchase data loop through all of continuation tokens to gather
		// the additional data
		if (gotIap == true)
		{
			// Each page is appended before its token is read, so the first page is kept even when
			// no token follows.
			do
			{
				// Items, data and signatures are appended together so that index i names one
				// purchase across all three lists.
				purchasedItems.addAll(iapQuery.GetPurchasedItemsArray());
				purchasedData.addAll(iapQuery.GetPurchasedDataArray());
				purchasedSignature.addAll(iapQuery.GetDataSignatureArray());
				
				// Get the continuation token
				continuationToken = iapQuery.GetReturnedContinuationToken();
				
				// A failed follow-up request ends paging but keeps the pages already gathered.
				// gotIap reflects only the first page.
				if (continuationToken != null)
				{
					// Create the next purchase information query
					iapQuery = new PurchaseInformationQuery("inapp", service, logEnabled, 
															continuationToken);
				}
			}
			// Until there is no more continuation token or the purchase info returns with a fail 
			// message
			while (continuationToken != null &&
				   iapQuery.RequestPurchaseInfo());
		}
		
		// If the subscription returned any purchase data loop through all of continuation tokens to
		// gather the additional data
		if (gotSubs == true)
		{
			do
			{
				purchasedItems.addAll(subsQuery.GetPurchasedItemsArray());
				purchasedData.addAll(subsQuery.GetPurchasedDataArray());
				purchasedSignature.addAll(subsQuery.GetDataSignatureArray());
				
				// Get the continuation token
				continuationToken = subsQuery.GetReturnedContinuationToken();
				
				if (continuationToken != null)
				{
					// Create the next purchase information query
					subsQuery = new PurchaseInformationQuery("subs", service, logEnabled, 
															  continuationToken);
				}
			}
			// Iterate through all continuation tokens
			while (continuationToken != null && 
				   subsQuery.RequestPurchaseInfo());
		}
	}
	
	public boolean GotIap()
	{
		return gotIap;
	}
	
	public boolean GotSubs()
	{
		return gotSubs;
	}
	
	public ArrayList<String> GetPurchasedItems()
	{
		return purchasedItems;
	}
	
	public ArrayList<String> GetPurchasedData()
	{
		return purchasedData;
	}
	
	public ArrayList<String> GetPurchasedSignatures()
	{
		return purchasedSignature;
	}
	
	/**
	 * Returns the first purchase JSON whose productId equals product, or "" if none does. A parse
	 * failure on any entry stops the search and returns "".
	 */
	public String GetPurchaseDataForProduct(String product)
	{
		for (String data : purchasedData)
		{
			JSONObject jsonData = null;
			try
			{
				jsonData = new JSONObject(data);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				return "";
			}
			
			
			String productId = jsonData.optString("productId", "");
			
			if(productId.equals(product)) return data;
		}
		return "";
	}
}
