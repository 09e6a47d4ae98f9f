package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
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
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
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
        manager = GoogleBillingManager.getInstance(context);
    }

    /** Starts the app's screen, which checks the subscription and refreshes the purchases. */
    private void start() {
        activity = Robolectric.buildActivity(ZenroRelActivity.class).setup().get();
        ShadowDialog.reset();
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
        start();
        Servers.bridge(activity).subscribe();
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
        // Play's answers wait until the screen is up; then its main-thread tasks run one at a time,
        // so the progress shows before the server's answer hides it.
        synchronized (play) {
            start();
        }
        View progress = activity.findViewById(R.id.loj_purchase_progress);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 5000; progress.getVisibility() != View.VISIBLE
                && System.currentTimeMillis() < end; ) {
            if (main.isIdle()) {
                Thread.sleep(10);
            } else {
                main.runOneTask();
            }
        }
        assertEquals(View.VISIBLE, progress.getVisibility());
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
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        manager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.ERROR).build(), null);
        assertEquals(context.getString(R.string.billing_response_error),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("error_message"));
        manager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.ITEM_UNAVAILABLE)
                .setDebugMessage("gone").build(), Collections.emptyList());
        assertEquals("Error code: 4 gone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subscriptionStatusComesFromTheServer() throws Exception {
        AtomicInteger notified = new AtomicInteger();
        StatusNotifier.addListener(notified::incrementAndGet);
        start();
        Servers.await(() -> notified.get() == 1);
        assertFalse(BillingUtils.isSubscriptionGood(context));
        assertFalse(BillingUtils.hasEverBeenSubscribed(context));
        server.setSubscribed("device-1", true);
        BillingUtils.verifySubscriptionWithServer(context);
        assertTrue(BillingUtils.isSubscriptionGood(context));
        server.setSubscribed("device-1", false);
        BillingUtils.verifySubscriptionWithServer(context);
        assertFalse(BillingUtils.isSubscriptionGood(context));
        assertTrue(BillingUtils.hasEverBeenSubscribed(context));
        assertEquals(3, notified.get());

        Logger.getInstance().setEnabled(true);
        BillingUtils.requestPurchase(activity);
        Logger.getInstance().setEnabled(false);
        Logger.LogEntry last = (Logger.LogEntry) Logger.getInstance().getEntries().get(Logger.getInstance().getEntries().size() - 1);
        assertEquals("Amazon purchasing is not available in this build", last.message);
    }
}
