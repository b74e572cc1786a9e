/*
 * Turns each AndroidStore outcome into one UnitySendMessage call to the game object fixed at
 * construction. Each public callback picks the method name and builds the message string. The
 * private ToJSON packs several values into one JSON array. Send logs through the AndroidStore held
 * here, then hands the message to Unity. Both fields are set once in the constructor and never
 * change.
 */
package com.galvarex;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;

/**
 * Sends AndroidStore's results to the Unity game object named in Init. Each message goes to the
 * method of the callback's own name: "" for support, the text for a failure, and a JSON array of
 * the values in argument order otherwise.
 */
public class AndroidStoreInterface
{
	private String gameObjectName;
	private AndroidStore store;
	
	/**
	 * Package-private, so only classes in com.galvarex create it; inStore must not be null,
	 * because every Send logs through it.
	 */
	AndroidStoreInterface(String inGameObjectName, AndroidStore inStore)
	{
		gameObjectName = inGameObjectName;
		store = inStore;
	}
	
	public void OnIAPSupported()
	{
		Send("OnIAPSupported", "");
	}
	
	public void OnIAPNotSupported()
	{
		Send("OnIAPNotSupported", "");
	}
	
	public void OnSubsSupported()
	{
		Send("OnSubsSupported", "");
	}
	
	public void OnSubsNotSupported()
	{
		Send("OnSubsNotSupported", "");
	}
	
	public void ProductInfoReceived(ArrayHolder iap, ArrayHolder subs)
	{
		Send("ProductInfoReceived", ToJSON(iap, subs));
	}
	
	public void ProductInfoFailed(String message)
	{
		Send("ProductInfoFailed", message);
	}
	
	public void PurchaseFailed(String message)
	{
		Send("PurchaseFailed", message);
	}
	
	public void PurchaseSuccess(String purchaseData, String dataSignature)
	{
		Send("PurchaseSuccess", ToJSON(purchaseData, dataSignature));
	}
	
	public void PurchaseInfoFailed(String message)
	{
		Send("PurchaseInfoFailed", message);
	}
	
	public void PurchaseInfoReceived(ArrayHolder items, ArrayHolder data, ArrayHolder signatures)
	{
		Send("PurchaseInfoReceived", ToJSON(items, data, signatures));
	}
	
	public void ConsumeFailed(String message)
	{
		Send("ConsumeFailed", message);
	}
	
	public void ConsumeSuccess(String purchaseToken, String productId, String transactionId)
	{
		Send("ConsumeSuccess", ToJSON(purchaseToken, productId, transactionId));
	}
	
	// A JSON array of the values, each ArrayHolder as a nested array
	private String ToJSON(Object... values)
	{
		JSONArray array = new JSONArray();
		for (Object value : values)
		{
			// An ArrayHolder becomes a nested array and anything else a plain element, so
			// PurchaseInfoReceived(a, b, c) sends [[items],[data],[signatures]] with positions
			// kept.
			array.put(value instanceof ArrayHolder ? ((ArrayHolder)value).ToJSONArray() : value);
		}
		return array.toString();
	}
	
	private void Send(String method, String message)
	{
		store.Log("Sending " + method + " to " + gameObjectName + ": " + message);
		// UnitySendMessage takes only strings, which is why every payload is flattened to text
		// first.
		UnityPlayer.UnitySendMessage(gameObjectName, method, message);
	}
}
