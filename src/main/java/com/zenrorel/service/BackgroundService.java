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
    private static volatile boolean running;

    /** Starts the service unless it runs; in the foreground when asked, as from the background. */
    public static void startServiceIfNotRunning(Context context, boolean foreground) {
        if (!running) {
            Intent intent = new DebugIntent(context, BackgroundService.class);
            if (foreground) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    public static void update(Context context) {
        context.startService(new DebugIntent(context, BackgroundService.class).setAction("update"));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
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
