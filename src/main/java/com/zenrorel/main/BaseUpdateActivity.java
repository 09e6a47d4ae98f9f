package com.zenrorel.main;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens that follow its state; the state changes reach them as update
 * broadcasts within the app.
 */
public abstract class BaseUpdateActivity extends AppCompatActivity {
    public static final String UPDATE_ACTION = "com.zenrorel.UPDATE";

    public static void sendUpdateBroadcast(Context context, String update) {
        context.sendBroadcast(new Intent(UPDATE_ACTION).setPackage(context.getPackageName()).putExtra("update", update));
    }
}
