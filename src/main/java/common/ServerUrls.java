package common;

import android.content.Context;

import app.diagnostics.Logger;

import com.zenrorel.R;

/**
 * Addresses on the app's server. The base address is the setting "server_url", by default the
 * string resource server_url.
 */
public abstract class ServerUrls {
    /** This build is for Google Play, not the Amazon Appstore. */
    private static final boolean AMAZON_BUILD = false;

    public static String getBaseUrl(Context context) {
        return AppPrefs.getPrefs(context).getString("server_url", context.getString(R.string.server_url));
    }

    public static String getPackageNamesUrl(Context context) {
        return getBaseUrl(context) + "/api/package_names";
    }

    public static String getAppDetailsUrl(Context context) {
        return getBaseUrl(context) + "/api/app_details";
    }

    public static String deviceUpdateUrl(Context context) {
        return getBaseUrl(context) + "/api/device_update";
    }

    public static String interruptionEventsUrl(Context context) {
        return getBaseUrl(context) + "/api/interruption_events";
    }

    public static String subscriptionStatusUrl(Context context) {
        return getBaseUrl(context) + "/api/subscription_status";
    }

    public static String purchaseTokenUrl(Context context) {
        return getBaseUrl(context) + "/api/purchase_token";
    }

    public static boolean isAmazonBuild() {
        return AMAZON_BUILD;
    }

    public static void onAmazonUnavailable() {
        Logger.logWarn("ServerUrls", "Amazon purchasing is not available in this build");
    }
}
