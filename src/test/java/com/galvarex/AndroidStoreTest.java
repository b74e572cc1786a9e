package com.galvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.InAppBillingService;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each job as Unity does: GalvaRexUnityActivity started, AndroidStore created and Init
 * called, the billing stand-in bound as the Play service, and results read from what the game
 * object received.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidStoreTest
{
	private InAppBillingService billing;
	private GalvaRexUnityActivity activity;
	private AndroidStore store;
	
	@Before
	public void SetUp()
	{
		billing = new InAppBillingService(RuntimeEnvironment.getApplication());
		billing.AddProduct("coins", "inapp", "Coins", "0.99");
		billing.AddProduct("gems", "inapp", "Gems", "1.99");
		billing.AddProduct("stars", "inapp", "Stars", "2.99");
		billing.AddProduct("vip", "subs", "VIP", "4.99");
		activity = StoreExample.StartActivity(billing);
		store = new AndroidStore();
		store.Init(false, StoreExample.GAME_OBJECT);
	}
	
	// The last message the game object received for method, or null
	private String Received(String method)
	{
		String message = null;
		for (String[] sent : UnityPlayer.messages)
		{
			assertEquals(StoreExample.GAME_OBJECT, sent[0]);
			// The whole list is scanned rather than stopping at the first match, so repeated
			// messages, such as the two PurchaseFailed in PurchaseFailures, give the newer one.
			message = sent[1].equals(method) ? sent[2] : message;
		}
		return message;
	}
	
	// Buys id with the purchase screen answering paid, and returns [data, signature]
	private JSONArray Buy(String id, boolean subscription) throws Exception
	{
		billing.SetPaid(true);
		store.Purchase(id, subscription);
		StoreExample.FinishPurchase(activity, billing);
		return new JSONArray(Received("PurchaseSuccess"));
	}
	
	private JSONArray QueryPurchases() throws Exception
	{
		store.QueryPurchases();
		return new JSONArray(Received("PurchaseInfoReceived"));
	}
	
	@Test
	public void InitReportsSupport()
	{
		StoreExample.Idle();
		assertEquals("", Received("OnIAPSupported"));
		assertEquals("", Received("OnSubsSupported"));
	}
	
	@Test
	public void RequestProductInfoSendsBothTypes() throws Exception
	{
		StoreExample.Idle();
		store.RequestProductInfo(new String[] { "coins", "unknown" }, new String[] { "vip" });
		JSONArray info = new JSONArray(Received("ProductInfoReceived"));
		assertEquals(1, info.getJSONArray(0).length());
		assertEquals("Coins", new JSONObject(info.getJSONArray(0).getString(0)).getString("title"));
		assertEquals("4.99", new JSONObject(info.getJSONArray(1).getString(0)).getString("price"));
	}
	
	@Test
	public void PurchaseSucceedsOnlyWhenPaid() throws Exception
	{
		StoreExample.Idle();
		store.Purchase("coins", false);
		StoreExample.FinishPurchase(activity, billing);
		// SetPaid was never called, so the purchase screen answers Activity.RESULT_CANCELED, which
		// is 0, and the store sends this text.
		assertEquals("Activity result code is 0. Data Exists", Received("PurchaseFailed"));
		
		// The cancelled attempt added nothing to the owned purchases, so buying coins is not
		// refused as already owned.
		JSONArray success = Buy("coins", false);
		assertEquals("coins", new JSONObject(success.getString(0)).getString("productId"));
		assertFalse(success.getString(1).isEmpty());
	}
	
	@Test
	public void VerifyChecksSignature() throws Exception
	{
		StoreExample.Idle();
		JSONArray success = Buy("coins", false);
		assertTrue(store.Verify(success.getString(0), success.getString(1), billing.GetPublicKey()));
		// Appending one space changes the signed bytes, so the same signature must no longer
		// verify.
		assertFalse(store.Verify(success.getString(0) + " ", success.getString(1), billing.GetPublicKey()));
	}
	
	@Test
	public void QueryPurchasesListsWhatWasBought() throws Exception
	{
		StoreExample.Idle();
		JSONArray coins = Buy("coins", false);
		JSONArray vip = Buy("vip", true);
		JSONArray info = QueryPurchases();
		// Both types end up in one list, coins then vip, and indexes 1 and 2 must pair each one
		// with its own data and signature in that order.
		assertEquals("[\"coins\",\"vip\"]", info.getJSONArray(0).toString());
		assertEquals(new JSONArray().put(coins.get(0)).put(vip.get(0)).toString(), info.getJSONArray(1).toString());
		assertEquals(new JSONArray().put(coins.get(1)).put(vip.get(1)).toString(), info.getJSONArray(2).toString());
	}
	
	@Test
	public void ConsumeRemovesThePurchase() throws Exception
	{
		StoreExample.Idle();
		String token = new JSONObject(Buy("coins", false).getString(0)).getString("purchaseToken");
		store.Consume(token, "coins", "order");
		assertEquals(new JSONArray().put(token).put("coins").put("order").toString(), Received("ConsumeSuccess"));
		assertEquals(0, QueryPurchases().getJSONArray(0).length());
	}
	
	@Test
	public void CleanupUnbindsService()
	{
		StoreExample.Idle();
		store.Cleanup();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
	
	@Test
	public void GetPurchaseDataForProductFindsBoughtProduct() throws Exception
	{
		StoreExample.Idle();
		String data = Buy("gems", false).getString(0);
		PurchaseQuery query = new PurchaseQuery(billing, true, true, false);
		query.BeginQuery();
		assertEquals(data, query.GetPurchaseDataForProduct("gems"));
		// A product that was not bought gives an empty string, not null.
		assertEquals("", query.GetPurchaseDataForProduct("coins"));
	}
	
	@Test
	public void MoreThanTwentyIdsAreBatched() throws Exception
	{
		String[] ids = new String[25];
		for (int i = 0; i < ids.length; ++i)
		{
			ids[i] = "item" + i;
			billing.AddProduct(ids[i], "inapp", "Item", "1.00");
		}
		StoreExample.Idle();
		store.RequestProductInfo(ids, new String[0]);
		assertEquals(25, new JSONArray(Received("ProductInfoReceived")).getJSONArray(0).length());
	}
	
	@Test
	public void PurchasesAcrossPagesAreAllGathered() throws Exception
	{
		StoreExample.Idle();
		Buy("coins", false);
		Buy("gems", false);
		Buy("stars", false);
		assertEquals("[\"coins\",\"gems\",\"stars\"]", QueryPurchases().getJSONArray(0).toString());
	}
	
	@Test
	public void ProductInfoFailsOnlyWhenBothTypesFail() throws Exception
	{
		StoreExample.Idle();
		// An empty in-app list still gives ProductInfoReceived, with an empty first array, when
		// subscription ids are given.
		store.RequestProductInfo(new String[0], new String[] { "vip" });
		assertEquals(0, new JSONArray(Received("ProductInfoReceived")).getJSONArray(0).length());
		store.RequestProductInfo(new String[0], new String[0]);
		assertEquals("Failed Iap", Received("ProductInfoFailed"));
	}
	
	@Test
	public void PurchaseFailures()
	{
		// Idle has not run yet, so the service connection has not arrived and the purchase fails
		// at once.
		store.Purchase("coins", false);
		assertEquals("No billing service", Received("PurchaseFailed"));
		StoreExample.Idle();
		store.Purchase("unknown", false);
		// unknown is not in the catalogue, so getBuyIntent answers RESULT_ITEM_UNAVAILABLE, which
		// is 4.
		assertEquals("Error code 4", Received("PurchaseFailed"));
	}
	
	@Test
	public void ConsumeNeedsToken()
	{
		StoreExample.Idle();
		store.Consume("", "coins", "order");
		assertEquals("Consume failed No purchase token", Received("ConsumeFailed"));
	}
}
