package com.zenrorel.service;

import android.content.Context;
import android.content.SharedPreferences;

import app.diagnostics.Logger;

import com.zenrorel.util.InternetUtil;

import common.AppPrefs;
import common.ServerUrls;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends this device's state to the server in the background; the server answers with the device's
 * id and settings, which are kept in AppPrefs.
 */
public class ServerCommunicator {
    private static ServerCommunicator instance;
    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private ServerCommunicator(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ServerCommunicator getInstance(Context context) {
        if (instance == null) {
            instance = new ServerCommunicator(context);
        }
        return instance;
    }

    /** The device's state changed: the server gets it in the background. */
    public void markDeviceUpdateNeeded() {
        refreshDevice();
    }

    public void refreshDevice() {
        executor.execute(this::updateDevice);
    }

    /** Runs onSuccess or onFailure, on the background thread, once the server has answered. */
    public void updateDeviceNow(Runnable onSuccess, Runnable onFailure) {
        executor.execute(() -> (updateDevice() ? onSuccess : onFailure).run());
    }

    private boolean updateDevice() {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        try {
            JSONObject state = new JSONObject()
                    .put("locked_status", prefs.getString("locked_status", "unset"))
                    .put("filtering_active", prefs.getBoolean("vpn_permission_granted", false))
                    .put("disable_filtering_until", prefs.getLong("disable_filtering_until", 0));
            InternetUtil.Response response = InternetUtil.getInstance()
                    .postJson(context, ServerUrls.deviceUpdateUrl(context), state);
            JSONObject answer = response.getJson();
            if (!response.isSuccessful() || answer == null) {
                Logger.logWarn("ServerCommunicator", "Device update failed: " + response);
                return false;
            }
            prefs.edit()
                    .putString("device_id", answer.getString("device_id"))
                    .putString("device_settings", answer.getJSONObject("settings").toString())
                    .apply();
            return true;
        } catch (JSONException e) {
            AppPrefs.logError("Bad device update answer", e);
            return false;
        }
    }
}
