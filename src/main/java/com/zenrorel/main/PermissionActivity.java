package com.zenrorel.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import app.diagnostics.DebugIntent;

import common.AppPrefs;

/**
 * Asks the user for screen capture and keeps the answer for ScreenshotTaker.
 */
public class PermissionActivity extends Activity {

    public static void start(Context context) {
        context.startActivity(new DebugIntent(context, PermissionActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppPrefs.getPrefs(this).edit().putBoolean("screen_capture_granted", resultCode == RESULT_OK).apply();
        finish();
    }
}
