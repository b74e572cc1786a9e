/*
 * Bridges a Unity game to the Google Play in-app billing service: Init binds the billing service,
 * and once it connects a background check records whether one-time products and subscriptions are
 * supported. Product lookups, purchase listing and consumption run on AsyncTask background threads
 * through helper query classes. A purchase instead launches the Play buy flow, whose result
 * returns through OnActivityResult. Each outcome is forwarded to Unity through the
 * AndroidStoreInterface created in Init, or only logged when that interface is null. Init must run
 * first, and Purchase and QueryPurchases depend on the support flags that the connection callback
 * sets.
 */
package com.galvarex;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

public class AndroidStore implements ActivityResultListener
{
	private static final String TAG = "AndroidStore";
	/**
	 * Request code given to startIntentSenderForResult in Purchase; OnActivityResult ignores
	 * results with any other code, so both places must use this same value.
	 */
	private static final int REQUEST_CODE_IAP = 1001;
	
	// Whether android debug logging should be enabled
	private boolean logEnabled = false;
	// Whether in app purchases is supported
	private boolean iapSupported = false;
	// Whether subscriptions are supported
	private boolean subsSupported = false;
	
	// Interface between Unity and Android
	private AndroidStoreInterface storeInterface = null;
	// Connection to the google play service    
	private ServiceConnection serviceConn;
	// The interface to the google play service
	private IInAppBillingService service;
	// The current unity activity
	private GalvaRexUnityActivity unityActivity;
	
	/**
	 * Leaves the store with no Unity interface and no service binding; Init must be called before
	 * anything else.
	 */
	AndroidStore() 
	{
		// Construct the default values
		storeInterface = null;
		logEnabled = false;
		iapSupported = false;
		subsSupported = false;
	}

	// Initialise the store interface
	public void Init(boolean enableLog, String gameObjectName)
	{
		// Created before binding so that callbacks fired once the service connects find a non-null
		// interface.
		storeInterface = new AndroidStoreInterface(gameObjectName, this);
		
		logEnabled = enableLog;
		
		// The cast throws ClassCastException unless the current Unity activity is a
		// GalvaRexUnityActivity.
		unityActivity = (GalvaRexUnityActivity)UnityPlayer.currentActivity;
		// Registering here is what routes the Play buy flow result back to OnActivityResult.
		unityActivity.AddActivityResultListener(this);
	
		// Create the connection to the service
		serviceConn = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Clearing the reference makes Purchase, QueryPurchases and Consume report a
				// missing service instead of calling the old binder, and makes Cleanup skip
				// unbinding.
				service = null;
				Log("Billing service disconnected");
			}
	
			@Override
			public void onServiceConnected(ComponentName name, IBinder inService )
			{
				// Wraps the raw binder in the AIDL proxy; this callback runs on the main thread,
				// so the support check it starts is pushed to a background task.
				service = IInAppBillingService.Stub.asInterface(inService);
				Log("Billing service connected");
				// Runs on every connection, including a reconnection after a disconnect, so the
				// support flags are refreshed each time.
				queryBillingSupported();
			}
		};
	
		// create the intent for the service based on the packagename for the google billing service
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Restricting the intent to the Play Store package makes it explicit; bindService rejects
		// implicit service intents on newer Android versions.
		serviceIntent.setPackage("com.android.vending");
		// Binding is asynchronous: service stays null until onServiceConnected runs, so calls made
		// right after Init see no service.
		unityActivity.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
	
		Log("Initialising store");
	}
	
	public AndroidStoreInterface GetInterface()
	{
		return this.storeInterface;
	}
	
	public void RequestProductInfo(final String[] inappIds, final String[] subsIds)
	{
		Log("Requesting Iap info");
		final AndroidStore store = this;
		
		// Construct the info queries
		final ProductInformationQuery iapQuery = new ProductInformationQuery("inapp", service, inappIds, logEnabled);
		final ProductInformationQuery subsQuery = new ProductInformationQuery("subs", service, subsIds, logEnabled);
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... args)
			{
				String[] iapsInfo = new String[0];
				String[] subsInfo = new String[0];
				
				// The two lookups run one after the other on the background thread; a failed
				// lookup leaves its array empty rather than aborting the other.
				boolean gotIap = iapQuery.RequestProductInfo();
				boolean gotSubs = subsQuery.RequestProductInfo();
				
				if(gotIap) 
				{
					iapsInfo = iapQuery.GetProductInfoArray();
				}
				
				if(gotSubs)
				{
					subsInfo = subsQuery.GetProductInfoArray();
				}
				
				// Success needs only one type: for example, if the inapp lookup fails and subs
				// returns three entries, Unity receives an empty inapp array and the three
				// subscription entries.
				if((gotIap || gotSubs)) 
				{
					store.ProductInfoReceived(iapsInfo, subsInfo);
				}
				else
				{
					store.ProductInfoFailed("Failed Iap");
				}
				
				return null;
			}
		};
		
		task.execute();
	}
	
	// Determine if the service is supported & log
	public void queryBillingSupported()
	{
		// store object for the AsyncTask
		final AndroidStore store = this;
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
			@Override
			protected Void doInBackground( Void ... params )
			{
				// Check for IAP and subscription support
				try
				{
					// Passes billing API version 3; a result of 0 is treated as supported and any
					// other value as unsupported.
					int inappSupported = service.isBillingSupported(3, unityActivity.getPackageName(), "inapp");
					int subsSupported = service.isBillingSupported(3, unityActivity.getPackageName(), "subs");
					
					store.OnIAPSupported(inappSupported == 0);
					store.OnSubsSupported(subsSupported == 0);
					
					Log("IAP support error code: " + inappSupported);
					Log("Subs support error code : " + subsSupported);
					return null;
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
				catch (NullPointerException e)
				{
					// A null service, for example after a disconnect, ends up here, and both types
					// are then reported to Unity as unsupported.
					e.printStackTrace();
				}
				
				store.OnIAPSupported(false);
				store.OnSubsSupported(false);
				Log("No Iap or subs support");
				
				return null;
			}
        };
            
        task.execute();
	}
	
	/**
	 * Called from the background task; stores the flag that Purchase and QueryPurchases check, and
	 * the flag is set even when there is no interface to notify.
	 */
	private void OnIAPSupported(boolean supported)
	{
		// Set the support on or off
		iapSupported = supported;
		
		// Send the result to unity
		if(storeInterface == null)
		{
			Log("Null store interface");
		}
		else
		{
			if(supported == true)
			{
				storeInterface.OnIAPSupported();
			}
			else
			{
				storeInterface.OnIAPNotSupported();
			}
		}
	}
	
	/**
	 * Subscription counterpart of OnIAPSupported with the same order: flag first, then the Unity
	 * callback.
	 */
	private void OnSubsSupported(boolean supported)
	{
		// Set the support on or off
		subsSupported = supported;
		
		// Send the result to unity
		if(storeInterface == null)
		{
			Log("Null store interface");
		}
		else
		{
			if(supported == true)
			{
				storeInterface.OnSubsSupported();
			}
			else
			{
				storeInterface.OnSubsNotSupported();
			}
		}
	}
	
	// Handle the result give by google play
	@Override
	public void OnActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results with other request codes belong to other listeners and are left alone.
		if (requestCode ==  REQUEST_CODE_IAP)
		{
			// Only RESULT_OK with data counts as success; a cancelled flow reaches the else branch
			// with result code 0, as does an OK result without data.
			if (resultCode == Activity.RESULT_OK && data != null)
            {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                
                // The purchase JSON and its signature are passed to Unity as received; Verify can
                // check them against a public key separately.
                PurchaseSuccess(purchaseData, dataSignature);
            }
            else
            {
            	PurchaseFailed("Activity result code is " + resultCode + ". " + (data == null ? "Data Does not Exist" : "Data Exists"));
            }
		}
	}
		
	public void Cleanup()
	{
		// A null service means the connection never came up or was lost, and unbinding is skipped.
		if (service != null)
		{
			Log("Unbinding service");
			unityActivity.unbindService(serviceConn);
		}
	}
	
	// Send the product info to unity
	private void ProductInfoReceived(String[] iap, String[] subs)
	{
		if(storeInterface == null)
		{
			Log("Null store interface");
		}
		else
		{
			Log("Sending product info to Unity");
			storeInterface.ProductInfoReceived(new ArrayHolder(iap), new ArrayHolder(subs));
		}
	}
	
	// Send the message to unity in the case the product info request failed
	private void ProductInfoFailed(String message)
	{
		if(storeInterface == null)
		{
			Log("Null store interface");
		}
		else
		{
			Log("Product info failed: " + message);
			storeInterface.ProductInfoFailed(message);
		}
	}
	
	private void PurchaseFailed(String message)
	{
		if(storeInterface == null)
		{
			Log("Purchase failed, null store interface");
		}
		else
		{
			Log("Purchase failed: " + message);
			storeInterface.PurchaseFailed(message);
		}
	}
	
	private void PurchaseSuccess(String purchaseData, String dataSignature)
	{
		if(storeInterface == null)
		{
			Log("Null store interface");
		}
		else
		{
			Log("Purchase success");
			storeInterface.PurchaseSuccess(purchaseData, dataSignature);
		}
	}
	
	private void PurchaseInfoFailed(String message)
	{
		if(storeInterface == null)
		{
			Log("Null store interface");
		}
		else
		{
			Log("Purchase info failed" + message);
			storeInterface.PurchaseInfoFailed(message);
		}
	}
	
	private void PurchaseInfoReceived(String[] purchaseItemList, String[] purchaseDataList, String[] purchaseSignatureList)
	{
		if(storeInterface == null)
		{
			Log("Null store interface");
		}
		else
		{
			storeInterface.PurchaseInfoReceived(new ArrayHolder(purchaseItemList), 
												new ArrayHolder(purchaseDataList), 
												new ArrayHolder(purchaseSignatureList));
		}
	}
	 
	private void ConsumeFailed(String message)
	{
		if(storeInterface == null)
		{
			Log("Null store interface");
		}
		else
		{
			// Unlike the other senders, this one prefixes the message and does not log it.
			storeInterface.ConsumeFailed("Consume failed " + message);
		}
	}
	
	void ConsumeSuccess(String purchaseToken, String productId, String transactionId)
	{
		if(storeInterface == null)
		{
			Log("Null store interface");
		}
		else
		{
			storeInterface.ConsumeSuccess(purchaseToken,productId,transactionId);
		}
	}

	// Log message to the android console
	public void Log(String message)
	{
		// Stays silent until Init sets the flag from its argument.
		if (logEnabled)
		{
			Log.d(TAG, message);
		}
	}
	
	// Purchase an item from the google play store
	public void Purchase(String id, boolean subscription)
	{
		// Runs on the calling thread, unlike the other service calls, and fails at once without a
		// connected service.
		if (service == null)
		{
			PurchaseFailed("No billing service");
		}
		else
		{
			// The support flags are false until the connection callback's check completes, so a
			// purchase requested before then fails with this message.
			if ((iapSupported == false && subscription == false) ||
				(subsSupported== false && subscription) )
			{
				PurchaseFailed("Iap type not supported");
			}
			else
			{
				try
	            {
	                // Uses API version 3 and an empty developer payload; the flag picks the "subs"
	                // or "inapp" type.
	                Bundle buyIntentBundle = service.getBuyIntent(3,
	                										unityActivity.getPackageName(), 
	                										id,
	                										subscription ? "subs" : "inapp", 
	                										"");
	                
	                if (buyIntentBundle == null)
	                {
	                	PurchaseFailed("Null buy intent bundle");
	                }
	                else
	                {
	                	// Response code
	                	int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
	                	// Error occurred
	                	if (responseCode != 0)
	                	{
	                		// Any non-zero RESPONSE_CODE is reported to Unity with its numeric
	                		// value.
	                		PurchaseFailed("Error code " + responseCode);
	                	}
	                	else
	                	{
	                		// Launches the Play purchase screen under REQUEST_CODE_IAP; the
	                		// outcome arrives later in OnActivityResult, not here.
	                		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
	                        unityActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
	                                REQUEST_CODE_IAP, new Intent(), 0, 0, 0);
	                	}	                
		            }
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
					PurchaseFailed("Remote exception: " + e.toString());
				}
				catch (IntentSender.SendIntentException e)
				{
					e.printStackTrace();
					PurchaseFailed("Send Intent exception: " + e.toString());
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// The catch-all also covers a bundle without BUY_INTENT, where pendingIntent
					// is null and the call above throws.
					PurchaseFailed("Other exception: " + e.toString());
				}
			}
		}		
	}
	
	public void QueryPurchases()
	{
		// When the service is null at call time this only logs, and Unity receives no callback at
		// all.
		if(service == null)
		{
			Log("No billing service");
		}
		else
		{
			final AndroidStore store = this;
			
			AsyncTask task = new AsyncTask() 
			{
				@Override
				protected Object doInBackground(Object[] params) 
				{
					// Checked again because the service can disconnect between scheduling and
					// running the task.
					if (service == null)
					{
						store.PurchaseInfoFailed("Could not get any purchase information");
					}
					else
					{
						// Query for purchases
						PurchaseQuery query = new PurchaseQuery(service, iapSupported, 
																subsSupported, logEnabled);
						// PurchaseQuery skips any type whose support flag is false, so before the
						// support check finishes both results stay false and Unity gets
						// PurchaseInfoFailed.
						query.BeginQuery();
						
						boolean gotIap = query.GotIap();
						boolean gotSubs = query.GotSubs();
						
						if(gotIap == false && gotSubs == false)
						{
							store.PurchaseInfoFailed("Could not get any purchase information");
						}
						else
						{
							ArrayList<String> purchasedItems = query.GetPurchasedItems();
							ArrayList<String> purchasedData = query.GetPurchasedData();
							ArrayList<String> purchasedSignature = query.GetPurchasedSignatures();			
							
							// The three lists are parallel: index i of each describes the same
							// purchase, and the arrays keep that order.
							store.PurchaseInfoReceived(purchasedItems.toArray(new String[purchasedItems.size()]), 
																purchasedData.toArray(new String[purchasedData.size()]), 
																purchasedSignature.toArray(new String[purchasedSignature.size()]));
						}
					}
					
					return null;
				}
			};
			
			task.execute();
		}
	}
	
	void Consume(final String purchaseToken, 
				 final String productId, 
				 final String transactionId)
	{
		final AndroidStore store = this;
		// Run the connection on a new thread
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
	    {
	        @Override
	        protected Void doInBackground(Void ... params)
	        {
	            try
	            {
	                // An empty token is rejected before the service is touched.
	                if ("".equals(purchaseToken))
	                {
	                	store.ConsumeFailed("No purchase token");
	                }
	                else if (service == null)
	                {
	                	store.ConsumeFailed("Null service");
	                }
	                else
	                {
	                    // Uses API version 3; response 0 counts as success, and the product and
	                    // transaction ids given by the caller are echoed back to Unity with the
	                    // token.
	                    int response = service.consumePurchase(3, unityActivity.getPackageName(), purchaseToken);
	                    
	                    if (response == 0)
	                    {
	                    	store.ConsumeSuccess(purchaseToken, productId, transactionId);
	                    }
	                    else
	                    {
	                    	store.ConsumeFailed("Error code " + response);
	                    }
	                }
	            }
	            catch (RemoteException e)
	            {
	            	store.ConsumeFailed("Remote exception: " + e.toString());
	            }
	            
	            return null;
	        }
	    };
	        
	    task.execute();
	}
	
	// Verify the purchase data is valid
	public boolean Verify(String purchaseData, String signatureData, String encodedKey)
	{
		boolean result = false;
		// The signed bytes come from getBytes with the platform default charset, while the
		// signature text is Base64-decoded.
		byte[] purchaseDataBytes = purchaseData.getBytes();
		byte[] signatureDataBytes = Base64.decode(signatureData.getBytes(), Base64.DEFAULT);
		
		try 
		{
			PublicKey publicKey = GetPublicKey(encodedKey);
			// A key that fails to parse yields null, which leaves the result false.
			if(publicKey != null)
			{
				// Checks an SHA1withRSA signature over the raw purchase data; any of the caught
				// exceptions also leaves the result false.
				Signature signature = Signature.getInstance("SHA1withRSA");
				signature.initVerify(publicKey);
				signature.update(purchaseDataBytes);
				
				result = signature.verify(signatureDataBytes);
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (InvalidKeyException e)
		{
			e.printStackTrace();
		}
		catch (SignatureException e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	// Get the public key from the encoded public key
	public PublicKey GetPublicKey(String encodedKey)
	{
		// The key text is Base64 of an X.509 SubjectPublicKeyInfo structure, the format
		// X509EncodedKeySpec expects.
		byte[] keyBytes = Base64.decode(encodedKey, Base64.DEFAULT);
		X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(keyBytes);
		PublicKey publicKey = null;
		try
		{
			KeyFactory kf = KeyFactory.getInstance("RSA");
			publicKey = kf.generatePublic(publicKeySpec);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (InvalidKeySpecException e)
		{
			e.printStackTrace();
		}
		
		// Null when the RSA algorithm is unavailable or the decoded bytes are not a valid public
		// key.
		return publicKey;
	}
}
