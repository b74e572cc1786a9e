package com.galvarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: plays the host's part around the plug-in. Robolectric stands for Android, the
 * InAppBillingService stand-in for the Play Store, and this class for Unity's game script, which
 * calls each job; the UnityPlayer stand-in prints, in order, what the game object received. Run by
 * the README's start command; it asserts nothing and is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreExample
{
	static final String GAME_OBJECT = "StoreListener";
	
	// Starts the game's activity with billing bound as the Play Store's service. AsyncTasks run
	// as soon as they are executed, so each job's messages have arrived when its call returns.
	static GalvaRexUnityActivity StartActivity(InAppBillingService billing)
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		UnityPlayer.messages.clear();
		// Any bindService with this action and package now connects to billing in the same
		// process, which is why the Stub's asInterface can return it.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), billing);
		// setup() takes the activity through create, start and resume.
		return Robolectric.buildActivity(GalvaRexUnityActivity.class).setup().get();
	}
	
	// Runs what is posted to the main thread, such as the service connection
	static void Idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	// The Play Store's purchase screen: hands its answer to the activity that started it
	static void FinishPurchase(GalvaRexUnityActivity activity, InAppBillingService billing) throws Exception
	{
		ActivityResult result = billing.GetPurchaseResult();
		ShadowActivity shadowActivity = shadowOf(activity);
		// The request code is the one from the store's last startIntentSenderForResult call, so
		// the store can recognise its own result.
		shadowActivity.callOnActivityResult(shadowActivity.getLastIntentSenderRequest().requestCode, 
											result.getResultCode(), result.getResultData());
	}
	
	@Test
	public void Run() throws Exception
	{
		InAppBillingService billing = new InAppBillingService(RuntimeEnvironment.getApplication());
		billing.AddProduct("coins_100", "inapp", "100 Coins", "0.99");
		billing.AddProduct("no_ads", "inapp", "No Ads", "1.99");
		billing.AddProduct("vip_monthly", "subs", "VIP Monthly", "4.99");
		GalvaRexUnityActivity activity = StartActivity(billing);
		
		AndroidStore store = new AndroidStore();
		store.Init(true, GAME_OBJECT);
		Idle();
		// gems_500 is not in the catalogue, so it is left out of the product info.
		store.RequestProductInfo(new String[] { "coins_100", "no_ads", "gems_500" }, new String[] { "vip_monthly" });
		store.Purchase("coins_100", false);
		FinishPurchase(activity, billing);
		store.QueryPurchases();
		// An empty token shows the ConsumeFailed path.
		store.Consume("", "coins_100", "");
		store.Cleanup();
		Idle();
	}
}
