package com.zenrorel.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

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

    /** A plain message; the button, when given a text, runs onOk. */
    public static void showBasicAlert(Activity activity, String title, String message, String positiveText,
                                      boolean cancelable, Runnable onOk) {
        show(activity, new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(positiveText != null ? positiveText : activity.getString(android.R.string.ok),
                        (dialog, which) -> {
                            if (onOk != null) {
                                onOk.run();
                            }
                        }));
    }

    /** The membership plans, each button starting its purchase. */
    public static void showMembershipDialog(Activity activity, View plansView) {
        show(activity, new AlertDialog.Builder(activity).setView(plansView));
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
