package com.zenrorel.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.rating.RatingPrompt;

import com.zenrorel.ealibrary.util.EAWebView;

import common.ServerUrls;

/**
 * The app's start, and the screen that the watchers open when they block something: it says which
 * block it is, with the package or message it was given.
 */
public class ZenroRelActivity extends BaseUpdateActivity {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Opens this screen with the error message. */
    public static void openWithErrorMessage(Context context, String message) {
        open(context, new Intent().putExtra("error_message", message));
    }

    public static void notifyFilteringPermissionLost2(Context context) {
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
        String webApp = ServerUrls.getBaseUrl(this) + "/";
        ((EAWebView) findViewById(R.id.web_app)).setUrls(webApp, webApp, true);
        show(getIntent());
        RatingPrompt.showIfNeeded(this);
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
}
