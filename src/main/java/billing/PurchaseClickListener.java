/*
 * Holds the values captured when the plan dialog was built and, on a click, forwards them with the
 * clicked view to GoogleBillingManager.onMonthlyButtonClicked. That call stores the monthly
 * purchase details and launches the billing flow.
 */
package billing;

import android.app.Activity;
import android.view.View;

import com.android.billingclient.api.BillingFlowParams;

public final class PurchaseClickListener implements View.OnClickListener {
  public final GoogleBillingManager manager;
  public final long priceMicros;
  public final String formattedPrice;
  public final String currencyCode;
  public final Activity activity;
  public final BillingFlowParams flowParams;

  public PurchaseClickListener(
      GoogleBillingManager manager,
      long priceMicros,
      String formattedPrice,
      String currencyCode,
      Activity activity,
      BillingFlowParams flowParams) {
    this.manager = manager;
    this.priceMicros = priceMicros;
    this.formattedPrice = formattedPrice;
    this.currencyCode = currencyCode;
    this.activity = activity;
    this.flowParams = flowParams;
  }

  /**
   * Every click launches a flow again with the same captured parameters.
   */
  @Override
  public final void onClick(View view) {
    GoogleBillingManager.onMonthlyButtonClicked(
        manager, priceMicros, formattedPrice, currencyCode, activity, flowParams, view);
  }
}
