package com.zenrorel.main;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import app.devicelock.DeviceLockManager;
import app.rating.RatingPrompt;
import app.watchers.SamsungBrowserWatcher;

import billing.BillingUtils;
import billing.GoogleBillingManager;

import com.zenrorel.ealibrary.util.EAWebView;

import common.ServerUrls;

import vpn.control.VpnController;

/**
 * The app's start, and the screen that the watchers open when they block something: it says which
 * block it is, with the package or message it was given. Its web app reaches the app's actions
 * through the bridge "Android".
 */
public class ZenroRelActivity extends BaseUpdateActivity {
    private static final int VPN_CONSENT_REQUEST = 1;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    private EAWebView webApp;

    /** Opens this screen with the error message. */
    public static void openWithErrorMessage(Context context, String message) {
        open(context, new Intent().putExtra("error_message", message));
    }

    public static void notifyFilteringPermissionLost(Context context) {
        openWithErrorMessage(context, context.getString(R.string.filtering_permission_lost));
    }

    public static void notifyVpnActivated(Context context) {
        open(context, new Intent().putExtra("vpn_activated", true));
    }

    private static void open(Context context, Intent intent) {
        context.startActivity(intent.setClass(context, ZenroRelActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        String home = ServerUrls.getBaseUrl(this) + "/";
        webApp = findViewById(R.id.web_app);
        webApp.setUrls(home, home, true);
        webApp.addJavascriptBridge(new WebAppBridge(), "Android");
        show(getIntent());
        // The check waits on the network, so it runs off the main thread.
        new Thread(() -> BillingUtils.verifySubscriptionWithServer(getApplicationContext())).start();
        if (blockMessage(getIntent()) == null) {
            RatingPrompt.showIfNeeded(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleBillingManager billing = GoogleBillingManager.getInstance(this);
        billing.setActivity(this);
        billing.refreshPurchases();
    }

    @Override
    protected void onStop() {
        GoogleBillingManager.getInstance(this).clearActivity();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VPN_CONSENT_REQUEST && resultCode == RESULT_OK) {
            VpnController.refreshVpn(this);
        }
    }

    @Override
    public void onBackPressed() {
        webApp.goBack();
    }

    @Override
    protected void onUpdate(String update) {
        if ("reload_webview".equals(update)) {
            webApp.reload();
        } else if ("vpn_activated".equals(update)) {
            showMessage(getString(R.string.vpn_activated_message));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        show(intent);
    }

    /** Tells the user that the subscription is active. */
    public void showSubscribeSuccess() {
        showMessage(getString(R.string.subscribe_success));
    }

    private void show(Intent intent) {
        showMessage(blockMessage(intent));
    }

    private void showMessage(String message) {
        TextView view = findViewById(R.id.block_message);
        view.setText(message);
        view.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    private String blockMessage(Intent intent) {
        if (intent.getBooleanExtra("block_app", false)) {
            return getString(R.string.block_app_message, intent.getStringExtra("block_app_package_name"));
        } else if (intent.getBooleanExtra("block_action", false)) {
            return getString(R.string.block_action_message, intent.getStringExtra("block_action_message_to_ap"));
        } else if (intent.getBooleanExtra("block_action_vpn_extra", false)) {
            return getString(R.string.block_vpn_message);
        } else if (intent.getBooleanExtra("block_samsung_browser_usage", false)) {
            return getString(R.string.block_samsung_browser_message);
        } else if (intent.getBooleanExtra("video_playback_interference_detected_extra", false)) {
            return getString(R.string.video_interference_message,
                    intent.getStringExtra("video_playback_interference_detected_app_package"));
        } else if (intent.getBooleanExtra("vpn_activated", false)) {
            return getString(R.string.vpn_activated_message);
        }
        return intent.getStringExtra("error_message");
    }

    /** The web app's calls; they come on the WebView's thread and run on the main thread. */
    public class WebAppBridge {
        private final ZenroRelActivity screen = ZenroRelActivity.this;

        @JavascriptInterface
        public void subscribe() {
            runOnUiThread(() -> GoogleBillingManager.getInstance(screen).showPaywall(screen));
        }

        /** Turns filtering on, first asking for the VPN consent where the system needs it. */
        @JavascriptInterface
        public void enableFiltering() {
            runOnUiThread(() -> {
                Intent consent = VpnService.prepare(screen);
                if (consent == null) {
                    VpnController.refreshVpn(screen);
                } else {
                    startActivityForResult(consent, VPN_CONSENT_REQUEST);
                }
            });
        }

        /** Turns filtering off until the given time (0: until turned on again). */
        @JavascriptInterface
        public void disableFiltering(long until, String readableInterval, String reason) {
            runOnUiThread(() -> VpnController.disableFiltering(screen, until, readableInterval, reason));
        }

        @JavascriptInterface
        public void enableLocking() {
            runOnUiThread(() -> DeviceLockManager.getInstance(screen).requestDeviceAdmin(screen));
        }

        @JavascriptInterface
        public void disableLocking() {
            runOnUiThread(() -> DeviceLockManager.getInstance(screen).startUnlockFlow(screen));
        }

        @JavascriptInterface
        public void allowSamsungBrowserWithoutMonitoring() {
            runOnUiThread(() -> SamsungBrowserWatcher.allowSamsungBrowserWithoutMonitoring(screen));
        }
    }
}
