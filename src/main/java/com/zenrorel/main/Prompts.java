package com.zenrorel.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import app.diagnostics.DeviceUtils;

/**
 * The app's one open dialog at a time. Every call is posted to the main thread, so calls from any
 * thread keep their order.
 */
public abstract class Prompts {
    private static Dialog dialog;

    public static void dismissDialog() {
        DeviceUtils.runOnMainThread(() -> {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        });
    }

    public static void showLockingDisableFailed(Activity activity) {
        show(activity, new AlertDialog.Builder(activity)
                .setMessage(R.string.locking_disable_failed)
                .setPositiveButton(android.R.string.ok, null));
    }

    private static void show(Activity activity, AlertDialog.Builder builder) {
        DeviceUtils.runOnMainThread(() -> {
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = activity.isFinishing() ? null : builder.show();
        });
    }
}
