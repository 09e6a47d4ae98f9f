package com.zenrorel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.diagnostics.DebugIntent;

/**
 * The app's long-running service; an "update" tells the server about a change of the app's state.
 */
public class BackgroundService extends Service {

    public static void update(Context context) {
        context.startService(new DebugIntent(context, BackgroundService.class).setAction("update"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "update".equals(intent.getAction())) {
            ServerCommunicator.getInstance(this).refreshDevice();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
