package com.zenrorel.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import app.diagnostics.DeviceUtils;

/**
 * Base of the app's screens that follow its state; the state changes reach them as update
 * broadcasts within the app.
 */
public abstract class BaseUpdateActivity extends AppCompatActivity {
    public static final String UPDATE_ACTION = "com.zenrorel.UPDATE";

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onUpdate(intent.getStringExtra("update"));
        }
    };

    public static void sendUpdateBroadcast(Context context, String update) {
        context.sendBroadcast(new Intent(UPDATE_ACTION).setPackage(context.getPackageName()).putExtra("update", update));
    }

    /** Takes the "update" extra of each update broadcast that comes while the screen is shown. */
    protected abstract void onUpdate(String update);

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(UPDATE_ACTION);
        if (DeviceUtils.isApiAtLeast(Build.VERSION_CODES.TIRAMISU)) {
            registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updateReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        unregisterReceiver(updateReceiver);
        super.onStop();
    }
}
