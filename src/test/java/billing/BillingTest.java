package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.diagnostics.Logger;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProxyBillingActivity;
import com.zenrorel.main.R;
import com.zenrorel.main.ZenroRelActivity;

import common.AppPrefs;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import playstore.PlayBillingService;
import server.AppServer;
import status.StatusNotifier;
import testing.Servers;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AppServer server;
    private PlayBillingService play;
    private ZenroRelActivity activity;
    private GoogleBillingManager manager;

    @Before
    public void setUp() throws Exception {
        server = Servers.start("billing.GoogleBillingManager");
        play = Servers.registerBilling();
        AppPrefs.getPrefs(context).edit().putString("device_id", "device-1").commit();
        activity = Robolectric.buildActivity(ZenroRelActivity.class).setup().get();
        ShadowDialog.reset();
        manager = GoogleBillingManager.getInstance(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Button plan(View plans, int id, String text) throws Exception {
        Button button = plans.findViewById(id);
        assertEquals(text, button.getText().toString());
        button.performClick();
        Servers.await(() -> shadowOf(activity).getNextStartedActivity() != null);
        return button;
    }

    @Test
    public void paywallShowsEachPlanOnItsOwnButton() throws Exception {
        manager.showPaywall(activity);
        Servers.await(() -> ShadowDialog.getLatestDialog() != null);
        View plans = ShadowDialog.getLatestDialog().findViewById(R.id.billing_title).getRootView();
        assertTrue(((TextView) plans.findViewById(R.id.billing_title)).getText().toString().startsWith("Try it free until "));

        plan(plans, R.id.button_monthly, "Monthly: $9.99 a month after the trial");
        assertEquals("{\"interval\":\"monthly\",\"amount\":9.99,\"formatted_amount\":\"$9.99\",\"currency_code\":\"USD\"}",
                manager.purchaseData.toString());
        plan(plans, R.id.button_yearly, "Yearly: $99.99 a year after the trial");
        assertEquals("yearly 99.99", manager.purchaseData.getString("interval") + " " + manager.purchaseData.getDouble("amount"));
        assertTrue(manager.isSubscriptionSupported());
    }

    @Test
    public void ownedPurchaseIsSentToTheServerAndAcknowledged() throws Exception {
        play.own("membership", "GPA.1", "token-1");
        manager.purchaseData = new JSONObject().put("interval", "monthly");
        manager.setActivity(activity);
        manager.refreshPurchases();
        Servers.await(() -> server.purchaseTokens().size() == 1 && play.isAcknowledged("token-1"));
        JSONObject sent = server.purchaseTokens().get(0);
        assertEquals("monthly", sent.getString("interval"));
        assertEquals("token-1", new JSONObject(sent.getString("device_purchase_token")).getString("purchaseToken"));
        assertEquals("device-1", sent.getString("device_id"));
        Servers.await(() -> ((TextView) activity.findViewById(R.id.block_message)).getText().toString()
                .equals(context.getString(R.string.subscribe_success)));
        assertNull(AppPrefs.getPrefs(context).getString("device_purchase_token", null));
    }

    @Test
    public void failedUpdatesAreReported() {
        manager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build(), null);
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        manager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.ERROR).build(), null);
        assertEquals(context.getString(R.string.billing_response_error),
                shadowOf(activity.getApplication()).getNextStartedActivity().getStringExtra("error_message"));
        manager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.ITEM_UNAVAILABLE)
                .setDebugMessage("gone").build(), Collections.emptyList());
        assertEquals("Error code: 4 gone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subscriptionStatusComesFromTheServer() {
        int[] notified = {0};
        StatusNotifier.addListener(() -> notified[0]++);
        BillingUtils.verifySubscriptionWithServer(context);
        assertFalse(BillingUtils.isSubscriptionGood(context));
        assertFalse(BillingUtils.hasEverBeenSubscribed(context));
        server.setSubscribed("device-1", true);
        BillingUtils.verifySubscriptionWithServer(context);
        assertTrue(BillingUtils.isSubscriptionGood(context));
        server.setSubscribed("device-1", false);
        BillingUtils.verifySubscriptionWithServer(context);
        assertFalse(BillingUtils.isSubscriptionGood(context));
        assertTrue(BillingUtils.hasEverBeenSubscribed(context));
        assertEquals(3, notified[0]);

        Logger.getInstance().setEnabled(true);
        BillingUtils.requestPurchase(activity);
        Logger.getInstance().setEnabled(false);
        Logger.LogEntry last = (Logger.LogEntry) Logger.getInstance().getEntries().get(Logger.getInstance().getEntries().size() - 1);
        assertEquals("Amazon purchasing is not available in this build", last.message);
    }
}
