/*
 * Keeps subscription and purchase state in shared preferences and syncs it with the app's server.
 * A Google purchase enters through handlePurchase, which stores the merged transaction JSON under
 * "device_purchase_token", shows a progress view and, on a new thread, posts it via
 * sendPendingPurchaseToken; the result comes back to the UI through the activity's mainHandler.
 * verifySubscriptionWithServer asks the server for the current status, saves it when it changed
 * and then notifies StatusNotifier listeners. The stored flag "subscription_is_good" and the
 * first-success timestamp drive isSubscriptionGood and hasEverBeenSubscribed; Amazon builds start
 * purchases through PurchasingService instead.
 */
package billing;

import common.AppPrefs;
import common.BillingException;
import common.ServerUrls;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import app.diagnostics.Logger;

import com.amazon.device.iap.PurchasingService;
import com.android.billingclient.api.Purchase;
import com.zenrorel.main.ZenroRelActivity;
import com.zenrorel.main.Prompts;
import com.zenrorel.util.InternetUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import status.StatusNotifier;

public abstract class BillingUtils {
	
	/**
	 * Synchronized on the class, so two status checks never overlap. A JSON failure returns before
	 * listeners are notified; a NullPointerException is logged and listeners are still notified.
	 * The status is written only when the server's "status" differs from the stored value.
	 */
	public static synchronized void verifySubscriptionWithServer(final Context ctx) {
		JSONObject subscriptionData = new JSONObject();
		
		JSONObject payload = new JSONObject();
		try {
			
			payload.put("json", subscriptionData.toString(2));
			
		} catch (JSONException e) {
			Logger.logError("BILLING_UTILS","Could not process json! "+e);
			return;
		}
		try {	
			InternetUtil.Response response = InternetUtil.getInstance().postJson(ctx, ServerUrls.subscriptionStatusUrl(ctx), payload);
			JSONObject obj = response.getJson();
			if(obj != null) {
			boolean result = obj.getBoolean("status");
			
			if(result != isSubscriptionGood(ctx)) {
				saveSubscriptionStatus(ctx, result);
			}
			
			}
		} catch (JSONException e) {
			Logger.logError("BILLING_UTILS", "Could not process json! " + e);
			return;
		} catch(NullPointerException ex)
		{
			Logger.logInfo("BILLING_UTILS","BillingUtils: checkZenrorelServerForSubscriptionStatus: error"+ex.toString());
			ex.printStackTrace();
		}
		StatusNotifier.notifyListeners();
	}
	
	/**
	 * Must run on the UI thread; handlePurchase posts it through mainHandler.
	 */
	private static void showProgress(final ZenroRelActivity main) {
        /* Show something for the user while waiting. */
        main.findViewById(com.zenrorel.main.R.id.loj_purchase_progress).setVisibility(View.VISIBLE);
	}
	
	/**
	 * A non-null serverResponse is the error message from sendPurchaseToServer and is shown in an
	 * alert; null means success and shows the subscribe-success screen. The progress view is
	 * hidden in both cases.
	 */
	private static void onPurchaseSent(final ZenroRelActivity activity, final String serverResponse) {
		activity.findViewById(com.zenrorel.main.R.id.loj_purchase_progress).setVisibility(View.GONE);
		
		if(serverResponse != null) {
			Logger.logError("BILLING_UTILS", "_purchaseCompleteCallback() ERROR couldn't send purchaseToken to server!");
			Prompts.showBasicAlert(activity, null, serverResponse, null, true, null);
		} else {
			Log.v("BILLING_UTILS", "_purchaseCompleteCallback() sending webView to the main screen because now the subscription is active ");
			activity.showSubscribeSuccess();
		}
	}
	
	/**
	 * Runs on the background thread started by handlePurchase, because the network post blocks.
	 * The outcome is posted back only while the activity exists and is not finishing.
	 */
	private static void sendPurchaseToServer(final ZenroRelActivity activity) {
		String errorMessage = null;
		
		try {
			sendPendingPurchaseToken(activity);
		} catch (BillingException e) {
			Logger.logError("BILLING_UTILS", "Could not send purchase to server!:" + e);
			errorMessage = e.getMessage();
		}
		
		// Notify the user on the UI screen
		if(activity != null && !activity.isFinishing()) {
			final String finalErrorMessage = errorMessage;
			activity.mainHandler.post(() -> onPurchaseSent(activity, finalErrorMessage));
		}
	}
	
	/**
	 * The value under "device_purchase_token" is a JSON transaction, not a bare token. An earlier
	 * value only has its orderId compared and logged; it is then overwritten when the purchase is
	 * not yet acknowledged. An acknowledged purchase with nothing stored triggers no upload.
	 */
	public static void handlePurchase(final ZenroRelActivity activity, final Context ctx,
		final Purchase purchase) {
		Log.v("BILLING_UTILS", "purchaseCompleteCallback() called");

		String alreadyDone = AppPrefs.getPrefs(ctx).getString("device_purchase_token", null);
		if(alreadyDone != null) {
			// If we got here asking again, then it never went through.
			
			String orderId;
			try {
				orderId = new JSONObject(alreadyDone).getString("orderId");
			} catch (JSONException e) {
				AppPrefs.reportError("JsonError");
				return;
			}
			
			if(orderId.equals(purchase.getOrderId())) {
				Logger.logInfo("BILLING_UTILS", "Purchase already on file");
			} else {
				Logger.logError("BILLING_UTILS", "We got a purchase token back which didn't match the one on file! Try to recover by "
						+ "overwriting the existing one.");
			}
		}
		
		// The user bought the subscription. Let's take this token and tell
		// the server.
		if(!purchase.isAcknowledged()) {
			// Keys from purchaseData (interval, amount, formatted_amount, currency_code) are
			// copied over the Play JSON, so a key present in both takes the purchaseData value.
			JSONObject transaction;
			try {
				transaction = new JSONObject(purchase.getOriginalJson());

				// Merge the two
				if(GoogleBillingManager.getInstance(activity).purchaseData != null) {
					JSONObject purchaseData = GoogleBillingManager.getInstance(activity).purchaseData;
					Iterator<String> keys = purchaseData.keys();

					while (keys.hasNext()) {
						String key = keys.next();
						Object value = purchaseData.get(key);
						transaction.put(key, value);
					}
				}
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			SharedPreferences.Editor editor = AppPrefs.getPrefs(ctx).edit();
			editor.putString("device_purchase_token", transaction.toString());
			editor.apply();
		}
		
		// True both for a value just written above and for one left over from an earlier failed
		// upload, so either case starts a new upload.
		if(AppPrefs.getPrefs(ctx).getString("device_purchase_token", null) != null) {

			// activity may be null when GoogleBillingManager has no activity set; the upload still
			// runs, but sendPurchaseToServer then posts no result.
			if (activity != null) {
				Prompts.dismissDialog();
				activity.mainHandler.post(() -> showProgress(activity));
			}
			
			new Thread(() -> sendPurchaseToServer(activity)).start();
		}
	}
	
	public static void requestPurchase(ZenroRelActivity activity) {
		if(ServerUrls.isAmazonBuild()) {
			Logger.logInfo("BILLING_UTILS", "BillingUtils.requestPurchase()");
			PurchasingService.purchase("monthly_standard_c");
		} else {
			ServerUrls.onAmazonUnavailable();
		}
	}
	
	/**
	 * Does nothing until the device is registered or while no transaction is stored. The stored
	 * string is nested as a value under "device_purchase_token" inside purchaseData when that
	 * exists. That purchaseData object itself gains the key, not a copy.
	 */
	public static void sendPendingPurchaseToken(Context ctx) throws BillingException {
		if (!AppPrefs.isRegistered(ctx)) {
			return;
		}
		
		SharedPreferences prefs = AppPrefs.getPrefs(ctx);
		
		String purchaseToken = prefs.getString("device_purchase_token", null);
		
		if(purchaseToken == null)
			return;
		
		Logger.logInfo("BILLING_UTILS", 
			"sendDevicePurchaseTokenToServerIfNeeded()");

		JSONObject transaction;
		if(GoogleBillingManager.getInstance(ctx).purchaseData != null) {
			transaction = GoogleBillingManager.getInstance(ctx).purchaseData;
		} else {
			transaction = new JSONObject();
		}

		try {
			transaction.put("device_purchase_token", purchaseToken);
			// The request body is this four-space indented string placed under "json", not a
			// nested object.
			purchaseToken = transaction.toString(4);
		} catch (JSONException e1) {
			throw new Error("Could not convert json to string! Purchase token: "+purchaseToken);
		}
		
		JSONObject payload = new JSONObject();
		InternetUtil.Response response = null;
		
		try {
			payload.put("json", purchaseToken);
			response = InternetUtil.getInstance().postJson(ctx, ServerUrls.purchaseTokenUrl(ctx), payload);
			
		} catch (NullPointerException ex) {
			Logger.logInfo("BILLING_UTILS", "BillingUtils:sendDevicePurchaseTokenToServerIfNeeded(): Error: " + ex.toString());
			ex.printStackTrace();
		} catch (JSONException e) {
			Logger.logInfo("BILLING_UTILS", "BillingUtils:sendDevicePurchaseTokenToServerIfNeeded(): Error: " + e.toString());
			e.printStackTrace();
		}
		
		// The stored transaction is removed unless a response came back and reports a system
		// error; in that case it stays for a later call to retry.
		if(response == null || !response.isSystemError()) {
			// No system error reported by the server. Clear it.
			SharedPreferences.Editor editor = prefs.edit();

			editor.remove("device_purchase_token");

			editor.apply();
			Logger.logInfo("BILLING_UTILS", "purchase token successfully sent to server");
		} else {
			Logger.logError("BILLING_UTILS", "Could not send the purchase token to the server. " + response.toString());
		}
	}
	
	/**
	 * Writes only on a change. The first-change time is set once and never overwritten, so
	 * hasEverBeenSubscribed stays true after the flag turns false again.
	 */
	public static void saveSubscriptionStatus(Context ctx, boolean result) {
		if(AppPrefs.getPrefs(ctx).getBoolean("subscription_is_good", false) != result) {
			SharedPreferences.Editor editor = AppPrefs.getPrefs(ctx).edit();
			editor.putBoolean("subscription_is_good", result);
			if(AppPrefs.getPrefs(ctx).getLong("first_subscription_is_good_time", 0) == 0) {
				editor.putLong("first_subscription_is_good_time", System.currentTimeMillis());
			}
			editor.apply();
		}
	}
	
	public static boolean hasEverBeenSubscribed(Context ctx) {
		return AppPrefs.getPrefs(ctx).getLong("first_subscription_is_good_time", 0) > 0 || isSubscriptionGood(ctx);
	}
	
	/**
	 * Reads only the local flag; it never contacts the server.
	 */
	public static boolean isSubscriptionGood(Context context) {
		boolean result = 
				AppPrefs.getPrefs(context).getBoolean("subscription_is_good", false);

		if(result && AppPrefs.getPrefs(context).getLong("first_subscription_is_good_time", 0) == 0) {
			saveSubscriptionStatus(context, result);
		}
		
		return result;
	}
}
