/*
 * Fetches Google Play product details for one product type string and a list of ids.
 * RequestProductInfo splits the ids into batches of at most 20, sends each batch through
 * getSkuDetails and keeps only replies whose response code is 0. GetProductInfoArray then merges
 * the detail strings from all kept replies, so it must be called after RequestProductInfo, and
 * returns an empty array otherwise.
 */
package com.galvarex;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class ProductInformationQuery
{
	/**
	 * Limit per getSkuDetails call; RequestProductInfo sends a batch whenever this many ids have
	 * gathered.
	 */
	private static final int MAX_ITEMS_PER_REQUEST = 20;
	
	private static final String TAG = "ProductInformationQuery";
	public static final String RESPONSE_CODE_KEY = "RESPONSE_CODE";
	public static final String DETAILS_LIST_KEY = "DETAILS_LIST";
	
	private boolean logEnabled = false;
	private String productType = "";
	
	IInAppBillingService service = null;
	private Activity unityActivity = null;
	private String[] productIds = null;
	/**
	 * Holds one reply bundle per successful batch, filled by RequestProductInfo and read by
	 * GetProductInfoArray.
	 */
	private ArrayList<Bundle> skuInfoList;

	ProductInformationQuery(String type, 
							IInAppBillingService inService, 
							String[] productIdsList,
							boolean logging)
	{
		logEnabled = logging;
		productType = type;
		service = inService;
	
		// The activity supplies the package name sent with every getSkuDetails call.
		unityActivity = UnityPlayer.currentActivity;
		
		productIds = productIdsList;
		
		skuInfoList = new ArrayList<Bundle>();
	}
	
	public boolean RequestProductInfo()
	{
		boolean result = false;
		
		// A null or empty id list returns false without clearing results from an earlier call.
		if (this.productIds != null && this.productIds.length >= 1)
		{
			Log("Requesting " + productType + " info for " + productIds.length + " items");
			
			// Clear the previous info if received
			this.skuInfoList.clear();
			
			// Max of 20 items per request for product info, create multiple product info queries
			ArrayList<String> currentList = new ArrayList<String>();
			for (int i = 0; i < productIds.length; ++i)
			{
				// Example: 45 ids send a batch of 20 at i=19, another 20 at i=39, then the
				// remaining 5 at the last index, 44.
				currentList.add(productIds[i]);
				
				// Construct the query when we have 20 items or we are at the last item
				if (currentList.size() >= MAX_ITEMS_PER_REQUEST || 
					i >= productIds.length - 1)
				{
					if(currentList.size() > 0)
					{
						Bundle skuQuery = MakeSKUBundle(StringListToArray(currentList));
						Bundle skuInfo = Query(productType, skuQuery);
						// A failed batch is dropped while the other batches still count.
						if(skuInfo != null)
						{
							this.skuInfoList.add(skuInfo);
						}
						currentList.clear();
					}
				}
			}
			
			Log("Request split into " + this.skuInfoList.size() + " requests");
			
			// True when at least one batch succeeded, even if others failed.
			result = this.skuInfoList.size() >= 1;
		}
		
		return result;
	}
	
	private String[] StringListToArray(ArrayList<String> list)
	{
		String[] strings = new String[list.size()];
		for(int i = 0; i < list.size(); ++i)
		{
			strings[i] = list.get(i);
		}
		
		return strings;
	}
	
	public String[] GetProductInfoArray()
	{
		String[] strings;
		
		if(skuInfoList==null || skuInfoList.size() == 0)
		{
			strings = new String[0];
		}
		else
		{
			ArrayList<String> list = new ArrayList<String>();
			for(int i = 0; i < skuInfoList.size(); ++i)
			{
				// Details are appended batch by batch, so the output follows the order in which
				// the batches were sent.
				list.addAll(skuInfoList.get(i).getStringArrayList(DETAILS_LIST_KEY));
			}
			
			if(list.size() <= 0)
			{
				strings = new String[0];
			}
			else
			{
				strings = new String[list.size()];
				for(int i = 0; i < list.size(); ++i)
				{
					strings[i] = list.get(i);
				}
			}
		}
		
		return strings;
	}
	
	private Bundle Query(String iapType, Bundle query)
	{
		if(query != null)
		{
			try
			{
				// A null service throws NullPointerException here; it is caught below, so the
				// batch just returns null.
				Bundle skuDetails = service.getSkuDetails(3, unityActivity.getPackageName(), 
														  iapType, query);
				boolean validIap = CheckProductInfoValid(skuDetails);
				
				if(validIap)
				{
					return skuDetails;
				}
			}
			catch (NullPointerException e)
			{
				Log("Query products of type " + iapType + " failed " + e.toString());
			}
			catch (RemoteException e)
			{
				Log("Query products of type " + iapType + " failed " + e.toString());
			}
		}
		return null;
	}
	
	private Bundle MakeSKUBundle(String[] ids)
	{
		// Create the bundle
		ArrayList<String> idList = new ArrayList<String>();
		Bundle result = null;
		if (ids != null)
		{
			for (String s : ids)
			{
				Log("Item: " + s);
				idList.add(s);
			}
			result = new Bundle();
			// getSkuDetails reads the ids to look up from the ITEM_ID_LIST key.
			result.putStringArrayList("ITEM_ID_LIST", idList);
		}
		return result;
	}
	
	private void LogSKUBundle(Bundle bundle)
	{
		if (logEnabled)
		{
			Log("Bundle contents: ");
			if (bundle == null)
			{
				Log("Null bundle");
			}
			else
			{
				// Log each element of the bundle
				for (String key : bundle.keySet())
				{
				    Log(key + " => " + bundle.get(key));
				}
			}
		}
	}
	
	/**
	 * A reply is valid only if it contains RESPONSE_CODE and that code is 0; a bundle without the
	 * key counts as invalid.
	 */
	private boolean CheckProductInfoValid(Bundle info)
	{
		boolean result = false;
		
		LogSKUBundle(info);
		
		// Check for null product info
		if (info == null)
		{
			Log("Null product info bundle");
		}
		else if (!info.containsKey(RESPONSE_CODE_KEY))
		{
			Log("No response code in bundle");
		}
		else
		{
			int response = info.getInt(RESPONSE_CODE_KEY);
			if (response != 0)
			{
				Log("Product info request response returned code " + response);
			}
			else
			{
				result = true;
			}
		}
		return result;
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
