// Stand-in for the Play Store's billing service, which is not rebuilt here. It answers the plug-in's
// calls from its own state: a catalogue that its caller fills and the purchases owned. Its purchase
// screen answers unpaid; only a test's own call to SetPaid makes a purchase go through, signed with
// a key pair made when the stand-in is created.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService extends IInAppBillingService.Stub
{
	// The billing response codes of API version 3
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_DEVELOPER_ERROR = 5;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;
	
	private static final int MAX_SKUS_PER_REQUEST = 20;
	// Owned purchases are returned this many at a time
	private static final int PURCHASES_PER_PAGE = 2;
	
	private final Context context;
	private final KeyPair keyPair;
	// Catalogue: product type => (product id => details JSON)
	private final Map<String, Map<String, JSONObject>> catalogue = new HashMap<String, Map<String, JSONObject>>();
	// Owned purchases in the order bought, each { productId, type, data, signature, token }
	private final ArrayList<String[]> owned = new ArrayList<String[]>();
	// Continuation tokens given out => index of the next purchase to return
	private final Map<String, Integer> continuationTokens = new HashMap<String, Integer>();
	// The product behind the last buy intent, { productId, type, developerPayload }
	private String[] pendingPurchase;
	private boolean paid = false;
	
	public InAppBillingService(Context inContext)
	{
		context = inContext;
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keyPair = generator.generateKeyPair();
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
		catalogue.put("inapp", new LinkedHashMap<String, JSONObject>());
		catalogue.put("subs", new LinkedHashMap<String, JSONObject>());
	}
	
	// Sets up a product as a developer does in the store; type is "inapp" or "subs"
	public void AddProduct(String id, String type, String title, String price)
	{
		try
		{
			catalogue.get(type).put(id, new JSONObject().put("productId", id).put("type", type)
					.put("price", price).put("title", title).put("description", title));
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
	}
	
	// Only a test's own call makes the purchase screen answer paid
	public void SetPaid(boolean inPaid)
	{
		paid = inPaid;
	}
	
	// The public key, Base64 of its X.509 encoding, as the developer console gives it
	public String GetPublicKey()
	{
		return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
	}
	
	// What the purchase screen of the last buy intent hands back to the activity that started it
	public synchronized ActivityResult GetPurchaseResult() throws JSONException, GeneralSecurityException
	{
		Intent data = new Intent();
		if (!paid || pendingPurchase == null)
		{
			data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
			return new ActivityResult(Activity.RESULT_CANCELED, data);
		}
		String token = UUID.randomUUID().toString();
		String purchaseData = new JSONObject()
				.put("orderId", "order." + token)
				.put("packageName", context.getPackageName())
				.put("productId", pendingPurchase[0])
				.put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", 0)
				.put("developerPayload", pendingPurchase[2])
				.put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keyPair.getPrivate());
		signer.update(purchaseData.getBytes());
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		owned.add(new String[] { pendingPurchase[0], pendingPurchase[1], purchaseData, signature, token });
		pendingPurchase = null;
		
		data.putExtra("RESPONSE_CODE", RESULT_OK);
		data.putExtra("INAPP_PURCHASE_DATA", purchaseData);
		data.putExtra("INAPP_DATA_SIGNATURE", signature);
		return new ActivityResult(Activity.RESULT_OK, data);
	}
	
	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		// Only version 3 counts as supported here, while the Play Store also accepts later API
		// versions.
		return apiVersion == 3 && catalogue.containsKey(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}
	
	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		Bundle result = new Bundle();
		ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (ids == null || ids.size() > MAX_SKUS_PER_REQUEST || !catalogue.containsKey(type))
		{
			result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			return result;
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String id : ids)
		{
			JSONObject product = catalogue.get(type).get(id);
			if (product != null)
			{
				details.add(product.toString());
			}
		}
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}
	
	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle result = new Bundle();
		if (!catalogue.containsKey(type) || !catalogue.get(type).containsKey(sku))
		{
			result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			return result;
		}
		for (String[] purchase : owned)
		{
			if (purchase[0].equals(sku) && "inapp".equals(type))
			{
				result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
				return result;
			}
		}
		pendingPurchase = new String[] { sku, type, developerPayload };
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("sku", sku).putExtra("type", type);
		result.putInt("RESPONSE_CODE", RESULT_OK);
		// Nothing handles this intent's action; the tests stand in for the purchase screen with
		// FinishPurchase and GetPurchaseResult.
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}
	
	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle result = new Bundle();
		Integer start = continuationToken == null ? Integer.valueOf(0) : continuationTokens.get(continuationToken);
		if (start == null)
		{
			result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			return result;
		}
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		int index = 0;
		for (String[] purchase : owned)
		{
			if (purchase[1].equals(type) && index++ >= start)
			{
				if (items.size() == PURCHASES_PER_PAGE)
				{
					String token = UUID.randomUUID().toString();
					continuationTokens.put(token, index - 1);
					result.putString("INAPP_CONTINUATION_TOKEN", token);
					break;
				}
				items.add(purchase[0]);
				data.add(purchase[2]);
				signatures.add(purchase[3]);
			}
		}
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}
	
	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (String[] purchase : owned)
		{
			if (purchase[4].equals(purchaseToken) && "inapp".equals(purchase[1]))
			{
				owned.remove(purchase);
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}
