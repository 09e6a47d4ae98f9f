package com.zenrorel.apps.monitoredapps;

import android.content.Context;

import common.AppPrefs;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app's state on this device (blocked, unfiltered), from the device settings that the server
 * last sent.
 */
public class AppStateModel {
    private final String packageName;
    private final Context context;

    private AppStateModel(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    /** Throws while the package's details are not cached; a fetch is then started. */
    public static AppStateModel forPackage(Context context, String packageName)
            throws MonitoredAppsCache.AppDetailsNotReadyException {
        MonitoredAppsCache.getInstance(context).getDetails(packageName);
        return new AppStateModel(context.getApplicationContext(), packageName);
    }

    public boolean isBlocked() {
        return settingsList(context, "blocked_packages").contains(packageName);
    }

    public static Set<String> getUnfilteredPackages(Context context) {
        return settingsList(context, "unfiltered_packages");
    }

    private static Set<String> settingsList(Context context, String key) {
        Set<String> packages = new HashSet<>();
        try {
            JSONArray array = new JSONObject(AppPrefs.getPrefs(context).getString("device_settings", "{}"))
                    .optJSONArray(key);
            for (int i = 0; array != null && i < array.length(); i++) {
                packages.add(array.getString(i));
            }
        } catch (JSONException e) {
            AppPrefs.reportException("Bad device settings", e);
        }
        return packages;
    }
}
