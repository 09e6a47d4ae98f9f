/*
 * Wraps a single Play BillingClient behind a lazily created singleton that connects on demand.
 * showPaywall connects, queries the "membership" subscription, builds the plan dialog and binds
 * each known offer to a button. A button click stores the price details in the shared purchaseData
 * field and launches the billing flow; the result comes back through onPurchasesUpdated. That path
 * and refreshPurchases both go through handlePurchases, which hands each purchase to
 * BillingUtils.handlePurchase (which reads purchaseData) and then acknowledges it. The activity
 * passed to BillingUtils is whatever setActivity last stored, or null after clearActivity.
 */
package billing;

import common.AppPrefs;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.diagnostics.DeviceUtils;
import app.diagnostics.Logger;
import app.diagnostics.UserMessages;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zenrorel.main.ZenroRelActivity;
import com.zenrorel.main.Prompts;
import com.zenrorel.main.R;

import com.google.common.collect.ImmutableList;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillingManager implements PurchasesUpdatedListener {
	private final BillingClient billingClient;
	private final Context appContext;
	/**
	 * Set only by the connection listener: true after a setup that reports code 0, false after a
	 * disconnect.
	 */
	private boolean connected;

	private final HashMap cache = new HashMap();
	private ZenroRelActivity activity;
	/**
	 * Price details of the plan last clicked; replaced on every click and read by BillingUtils
	 * when storing and sending a purchase.
	 */
	public JSONObject purchaseData;

	private static GoogleBillingManager instance = null;

	/**
	 * Keeps the application context, not the given one, so the singleton holds no activity.
	 */
	private GoogleBillingManager(Context context) {
		Logger.logInfo("GoogleBillingManager4", "Creating Billing client.");
		appContext = context.getApplicationContext();
		billingClient = BillingClient.newBuilder(appContext).setListener(this).enablePendingPurchases().build();
	}

	/**
	 * The callback runs only after a setup reporting code 0; on any other code it is dropped and
	 * no retry is made.
	 */
	private void connectBillingClient(final Runnable callback) {
		billingClient.startConnection(
				new BillingClientStateListener() {
					@Override
					public void onBillingServiceDisconnected() {
						connected = false;
					}

					@Override
					public void onBillingSetupFinished(BillingResult billingResult) {
						Logger.logInfo("GoogleBillingManager4",
								"Setup finished. Response code: " + billingResult.getDebugMessage());
						if (billingResult.getResponseCode() == 0) {
							connected = true;
							if (callback != null) {
								callback.run();
							}
						}
					}
				});
	}

	public static void onMonthlyButtonClicked(GoogleBillingManager manager, long priceMicros, String formattedPrice, String currencyCode, Activity activity, BillingFlowParams billingFlowParams, View view) {
		manager.launchMonthlyPurchase(priceMicros, formattedPrice, currencyCode, activity, billingFlowParams, view);
	}

	/**
	 * When not connected the callback is deferred until setup succeeds, so callers must not rely
	 * on it running at once or at all.
	 */
	private void runWhenConnected(Runnable callback) {
		if (connected) {
			callback.run();
		} else {
			connectBillingClient(callback);
		}
	}

	/**
	 * Turns a response code into a name for logs and error messages; any unlisted code is also
	 * reported through AppPrefs.reportError.
	 */
	private String billingCodeName(int responseCode) {
		switch (responseCode) {
			// BillingResponseCode.NETWORK_ERROR, which billing 5.1.0 does not name yet
			case 12:
				return "NETWORK_ERROR";
			case BillingResponseCode.FEATURE_NOT_SUPPORTED:
				return "FEATURE_NOT_SUPPORTED";
			case BillingResponseCode.SERVICE_DISCONNECTED:
				return "SERVICE_DISCONNECTED";
			case BillingResponseCode.OK:
				return "OK";
			case BillingResponseCode.USER_CANCELED:
				return "USER_CANCELED";
			case BillingResponseCode.SERVICE_UNAVAILABLE:
				return "SERVICE_UNAVAILABLE";
			case BillingResponseCode.BILLING_UNAVAILABLE:
				return "BILLING_UNAVAILABLE";
			case BillingResponseCode.ITEM_UNAVAILABLE:
				return "ITEM_UNAVAILABLE";
			case BillingResponseCode.DEVELOPER_ERROR:
				return "DEVELOPER_ERROR";
			case BillingResponseCode.ERROR:
				return "ERROR";
			case BillingResponseCode.ITEM_ALREADY_OWNED:
				return "ITEM_ALREADY_OWNED";
			case BillingResponseCode.ITEM_NOT_OWNED:
				return "ITEM_NOT_OWNED";
			default:
				AppPrefs.reportError("Unknown billingCode: " + responseCode);
				return "Unknown billingCode: " + responseCode;
		}
	}

	/**
	 * Only the context of the first call is used; later calls return the existing instance
	 * whatever context they pass.
	 */
	public static GoogleBillingManager getInstance(Context c) {
		if (instance == null) {
			instance = new GoogleBillingManager(c);
		}
		
		return instance;
	}

	/**
	 * Handles the purchases and acknowledges those not yet acknowledged.
	 * @param purchases Current List of purchases.
	 */
	private void handlePurchases(List purchases) {
		// Only purchases in state 1 are handled; others are skipped. BillingUtils.handlePurchase
		// runs before the acknowledge call, so it still sees the purchase as unacknowledged and
		// stores its transaction.
		for (Purchase purchase : (List<Purchase>) purchases) {
			if (purchase.getPurchaseState() == 1) {
				BillingUtils.handlePurchase(activity, appContext, purchase);
				
				if(!purchase.isAcknowledged()) {
					AcknowledgePurchaseParams acknowledgePurchaseParams =
						AcknowledgePurchaseParams.newBuilder()
							.setPurchaseToken(purchase.getPurchaseToken())
							.build();
					
					// Acknowledgement is asynchronous; its result is only logged.
					billingClient.acknowledgePurchase(acknowledgePurchaseParams, GoogleBillingManager::onAcknowledgeResponse);
				}
			}
		}
	}

	private static void onAcknowledgeResponse(BillingResult billingResult) {
		if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			Logger.logInfo("GoogleBillingManager4", "Purchase acknowledged");
		} else {
			Logger.logError("GoogleBillingManager4", "Purchase not acknowledged");
		}
	}

	/**
	 * On a failed query nothing is handed on and only a warning is logged.
	 */
	private void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
		if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			// The current list of active purchases is always present in the successful
			// result.
			handlePurchases(purchases);
		} else {
			// Handle any error response codes.
			Logger.logWarn("GoogleBillingManager4", "queryPurchasesQuick() billingResult: " + this.billingCodeName(billingResult.getResponseCode()) + " debug message: " + billingResult.getDebugMessage());
		}
	}

	/**
	 * Skipped entirely until the device is registered.
	 */
	private void queryActiveSubscriptions() {
		if (!AppPrefs.isRegistered(appContext)) {
			return;
		}
		
		/*
		 * Purchase updates arrive through a separate pathway, and are
		 * processed by the onPurchasesUpdated method.
		 */
		
		billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(),
			this::onQueryPurchasesResponse);
	}

	/**
	 * Stores the plan details with the "monthly" interval and starts the purchase.
	 * 
	 * @param activity the activity that is launching the purchase
	 * @param billingFlowParams the flow parameters of the buy intent
	 * @param view the clicked button
	 */
	private void launchMonthlyPurchase(long priceMicros, String formattedPrice, String currencyCode, Activity activity, BillingFlowParams billingFlowParams, View view) {
		// A fresh object replaces any earlier data. The amount is converted from micros, e.g.
		// 9990000 becomes 9.99.
		purchaseData = new JSONObject();
		try {
			purchaseData.put("interval", "monthly");

			purchaseData.put("amount", priceMicros/1000.0/1000.0);
			purchaseData.put("formatted_amount", formattedPrice);
			purchaseData.put("currency_code", currencyCode);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}



		launchBillingFlow(activity, billingFlowParams);
	}

	/**
	 * Same as the monthly path except for the "yearly" interval.
	 */
	private void launchYearlyPurchase(long priceMicros, String formattedPrice, String currencyCode, Activity activity, BillingFlowParams billingFlowParams, View view) {
		purchaseData = new JSONObject();
		try {
			purchaseData.put("interval", "yearly");

			purchaseData.put("amount", priceMicros/1000.0/1000.0);
			purchaseData.put("formatted_amount", formattedPrice);
			purchaseData.put("currency_code", currencyCode);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		launchBillingFlow(activity, billingFlowParams);
	}

	/**
	 * Despite the name, this shows the membership dialog built from dialogView.
	 */
	private static void dismissDialog(Activity activity, View dialogView) {
		Prompts.showMembershipDialog(activity, dialogView);
	}

	/**
	 * Builds the plan dialog from the query result. Offers are matched by exact offer id; any
	 * other offer, or one with a null id, binds no button.
	 */
	private void onProductDetailsResponse(Activity activity, BillingResult billingResult, List productDetailsList) {
		Logger.logDebug("GoogleBillingManager4", "queryProductDetailsAsync billingResult: " + billingCodeName(billingResult.getResponseCode()));
		Logger.logDebug("GoogleBillingManager4", "queryProductDetailsAsync skuDetailsList length: " + productDetailsList.size());

		// Process the result.
		if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			// Execution continues after opening the error screen, so the dialog is still inflated
			// and shown with no button listener set.
			if(productDetailsList.size() == 0) {
				ZenroRelActivity.openWithErrorMessage(this.appContext, "Error fetching product detail. No products returned.");
			}
			View dialogView = activity.getLayoutInflater().inflate(R.layout.member_plans, null);
			TextView billingTitleText = dialogView.findViewById(R.id.billing_title);
			Button btnMonthly = dialogView.findViewById(R.id.button_monthly);
			Button btnYearly = dialogView.findViewById(R.id.button_yearly);

			// The trial text shows the date 15 days from now.
			Calendar trialEnd = Calendar.getInstance();
			// Example: queried on the 1st of a month, the text shows the 16th in long date format.
			trialEnd.add(Calendar.DAY_OF_YEAR, 15);
			billingTitleText.setText(activity.getString(R.string.free_trial_text,
				DateFormat.getDateInstance(DateFormat.LONG).format(trialEnd.getTime())));

			for (ProductDetails productDetails : (List<ProductDetails>) productDetailsList) {
				for(ProductDetails.SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails()) {
					if(offer != null && offer.getOfferId() != null) {
						String formattedPrice = "UNINITIALIZED";
						long originalPriceMicros = 1;

						String recurrenceMode = "UNINITIALIZED";
						// The last phase sets formattedPrice to its currency code; the last phase
						// with recurrence mode 1 sets recurrenceMode to its formatted price and
						// originalPriceMicros to its micros. With phases A then B where only B has
						// mode 1, all three come from B; with no mode-1 phase, originalPriceMicros
						// stays 1.
						for(ProductDetails.PricingPhase phase : offer.getPricingPhases().getPricingPhaseList()) {
							formattedPrice = phase.getPriceCurrencyCode();

							recurrenceMode = phase.getRecurrenceMode() == 1 ? phase.getFormattedPrice() : recurrenceMode;
							originalPriceMicros = phase.getRecurrenceMode() == 1 ? phase.getPriceAmountMicros() : originalPriceMicros;
						}

						// Each offer gets its own flow parameters carrying that offer's token, so
						// each button buys its own offer.
						ImmutableList productDetailsParamsList = ImmutableList.of(
							BillingFlowParams.ProductDetailsParams.newBuilder()
								.setProductDetails(productDetails)
								.setOfferToken(offer.getOfferToken())
								.build()
						);

						// Set the parameters for the billing flow.
						BillingFlowParams billingFlowParams =
							BillingFlowParams.newBuilder()
								.setProductDetailsParamsList(productDetailsParamsList)
								.setIsOfferPersonalized(false)
								.build();

						// The monthly offer is bound to the monthly button, and the yearly one below
						// to the yearly button.
						if(offer.getOfferId().equals("14-day-free-trial-monthly-developer-determined")) {
							btnMonthly.setText(activity.getString(R.string.monthly_membership_title_free,
								recurrenceMode));

							// The listener's formattedPrice parameter gets recurrenceMode and
							// currencyCode gets formattedPrice, so purchaseData ends up with the
							// formatted price and the currency code.
							btnMonthly.setOnClickListener(new PurchaseClickListener(this, originalPriceMicros, recurrenceMode, formattedPrice, activity, billingFlowParams));

						} else if(offer.getOfferId().equals("14-day-free-trial-yearly-developer-determined")) {
							btnYearly.setText(activity.getString(R.string.yearly_membership_title_free,
								recurrenceMode));

							// Copies into final locals so the lambda can capture values that the
							// loop reassigns; the arguments keep the same order as the monthly
							// listener.
							final long clickPriceMicros = originalPriceMicros;
							final String clickRecurrenceMode = recurrenceMode;
							final String clickFormattedPrice = formattedPrice;
							btnYearly.setOnClickListener(view ->
								launchYearlyPurchase(clickPriceMicros, clickRecurrenceMode, clickFormattedPrice, activity, billingFlowParams, view));
						}
					}
				}
			}

			// The dialog is shown through runOnMainThread so the UI work happens on the main
			// thread.
			DeviceUtils.runOnMainThread(() -> dismissDialog(activity, dialogView));
		} else {
			ZenroRelActivity.openWithErrorMessage(this.appContext, "Error fetching product details: " + this.billingCodeName(billingResult.getResponseCode()) + ", debug message: " + billingResult.getDebugMessage());
		}
	}

	private void queryProductDetails(final Activity activity) {
		// Reached only through runWhenConnected, so the client should already be ready here.
		DeviceUtils.assertTrue(this.billingClient != null);
		DeviceUtils.assertTrue(this.billingClient.isReady());
		// queryProductDetailsAsync is an asynchronous call that will trigger a result
		// to be processed by onProductDetailsResponse.

		ImmutableList productList = ImmutableList.of(
			QueryProductDetailsParams.Product.newBuilder()
				.setProductId("membership")
				.setProductType("subs")
				.build()
		);

		QueryProductDetailsParams queryProductDetailsParams =
			QueryProductDetailsParams.newBuilder()
				.setProductList(productList)
				.build();

		billingClient.queryProductDetailsAsync(queryProductDetailsParams,
			(billingResult, productDetailsList) ->
				onProductDetailsResponse(activity, billingResult, productDetailsList));
	}

	public void setActivity(ZenroRelActivity activity) {
		this.activity = activity;
	}

	/**
	 * Entry point for the plan dialog; connects first when needed.
	 */
	public void showPaywall(final Activity activity) {
		runWhenConnected(() -> queryProductDetails(activity));
	}

	/**
	 * A cancel is only logged; the error code opens the error screen; any other failure shows a
	 * toast with the code and debug message.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		Logger.logDebug("GoogleBillingManager4", "onPurchasesUpdated, getDebugMessage: " + result.getDebugMessage());
		if (result.getResponseCode() == BillingResponseCode.OK) {

			if (purchases == null) {
				AppPrefs.reportError("onPurchasesUpdated purchases list was null!");
			} else {
				handlePurchases(purchases);
			}

		} else if (result.getResponseCode() == BillingResponseCode.USER_CANCELED) {
			Logger.logDebug("GoogleBillingManager4", "BillingClient.BillingResponseCode.USER_CANCELED");
		} else if(result.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
			ZenroRelActivity.openWithErrorMessage(appContext, appContext.getString(R.string.billing_response_error));
		} else {
			String error = appContext.getString(R.string.error_code_) + result.getResponseCode() + " " + result.getDebugMessage();
			UserMessages.showToast(appContext, error);
		}
	}

	public boolean isSubscriptionSupported() {
		// Any response code other than -2 counts as supported.
		return billingClient.isFeatureSupported("subscriptions").getResponseCode() != -2;
	}

	public void clearActivity() {
		this.activity = null;
	}

	/**
	 * Called after purchaseData has been set by the click handlers, so a later purchase can merge
	 * those details.
	 */
	public void launchBillingFlow(Activity activity, BillingFlowParams billingFlowParams) {
		if (!this.isSubscriptionSupported()) {
			Logger.logInfo("GoogleBillingManager4", "Subscriptions are not supported!!!");
			ZenroRelActivity.openWithErrorMessage(activity, activity.getString(R.string.subscriptions_not_supported));
		} else {
			BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
			if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				Logger.logDebug("GoogleBillingManager4", "Billing response ok");
			} else {
				ZenroRelActivity.openWithErrorMessage(activity, "Billing response not ok! Look up the code in BillingResponseCode: " + this.billingCodeName(result.getResponseCode()) + "\ndebug message: " + result.getDebugMessage());
			}
		}
	}

	/**
	 * Re-reads owned subscriptions, which also resends and acknowledges any still unacknowledged
	 * purchase.
	 */
	public void refreshPurchases() {
		runWhenConnected(this::queryActiveSubscriptions);
	}
}
