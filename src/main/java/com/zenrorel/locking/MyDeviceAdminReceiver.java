package com.zenrorel.locking;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device admin; while it is active the app can't be removed without the unlock flow.
 */
public class MyDeviceAdminReceiver extends DeviceAdminReceiver {
}
