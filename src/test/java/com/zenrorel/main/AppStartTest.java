package com.zenrorel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.zenrorel.accessibility.MyAccessibilityServiceAdvanced;
import com.zenrorel.locking.MyDeviceAdminReceiver;
import com.zenrorel.service.BackgroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private String shown(Intent intent) {
        ZenroRelActivity activity = Robolectric.buildActivity(ZenroRelActivity.class, intent).setup().get();
        return ((TextView) activity.findViewById(R.id.block_message)).getText().toString();
    }

    @Test
    public void manifestDeclaresWhatTheAppStarts() throws Exception {
        PackageManager packageManager = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.zenrorel");
        assertEquals(ZenroRelActivity.class.getName(), packageManager.resolveActivity(launcher, 0).activityInfo.name);
        assertNotNull(packageManager.getActivityInfo(new ComponentName(context, PermissionActivity.class), 0));
        assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE", packageManager.getServiceInfo(
                new ComponentName(context, MyAccessibilityServiceAdvanced.class), 0).permission);
        assertNotNull(packageManager.getServiceInfo(new ComponentName(context, BackgroundService.class), 0));
        assertNotNull(packageManager.getReceiverInfo(new ComponentName(context, MyDeviceAdminReceiver.class), 0));
        assertEquals("", shown(new Intent(Intent.ACTION_MAIN)));
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void showsEachBlock() {
        assertEquals("com.example.game is on your blocked list.", shown(new Intent()
                .putExtra("block_app", true).putExtra("block_app_package_name", "com.example.game")));
        assertEquals("Blocked: too often", shown(new Intent()
                .putExtra("block_action", true).putExtra("block_action_message_to_ap", "too often")));
        assertEquals(context.getString(R.string.block_vpn_message), shown(new Intent().putExtra("block_action_vpn_extra", true)));
        assertEquals(context.getString(R.string.block_samsung_browser_message),
                shown(new Intent().putExtra("block_samsung_browser_usage", true)));
        assertEquals("Video playback in com.video interferes with monitoring.", shown(new Intent()
                .putExtra("video_playback_interference_detected_extra", true)
                .putExtra("video_playback_interference_detected_app_package", "com.video")));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
