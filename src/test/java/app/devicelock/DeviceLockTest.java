package app.devicelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenrorel.locking.MyDeviceAdminReceiver;
import com.zenrorel.main.PermissionActivity;
import com.zenrorel.main.ZenroRelActivity;

import common.AppPrefs;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowSystemClock;

import server.AppServer;
import testing.Servers;

@RunWith(RobolectricTestRunner.class)
public class DeviceLockTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppPrefs.getPrefs(context);
    private final ComponentName admin = new ComponentName(context, MyDeviceAdminReceiver.class);
    private ShadowDevicePolicyManager policies;
    private AppServer server;
    private DeviceLockManager manager;

    @Before
    public void setUp() throws Exception {
        server = Servers.start("app.devicelock.DeviceLockManager", "com.zenrorel.service.ServerCommunicator",
                "app.monitor.DeviceInterruptionHandler");
        manager = DeviceLockManager.getInstance(context);
        policies = shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Activity screen() {
        return Robolectric.buildActivity(ZenroRelActivity.class).setup().get();
    }

    @Test
    public void activatesOnceAndEndsTheOpenDisableEvent() throws Exception {
        manager.activateLocking();
        assertEquals("active", prefs.getString("locked_status", null));
        assertEquals(PermissionActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        Servers.await(() -> AppPrefs.isConfigured(context));

        manager.disableLocking();
        assertEquals("inactive", prefs.getString("locked_status", null));
        manager.activateLocking();
        manager.activateLocking();
        Servers.await(() -> server.events().size() == 2);
        Thread.sleep(200);
        assertEquals(2, server.events().size());
        assertEquals("end", server.events().get(1).getString("kind"));
        assertEquals("LOCKING_DISABLED", server.events().get(1).getString("type"));
    }

    @Test
    public void liveAdminRestoresActiveOncePerMinute() {
        assertFalse(manager.isLocked(context));
        policies.setActiveAdmin(admin);
        assertFalse(manager.isLocked(context));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        assertTrue(manager.isLocked(context));
        assertEquals("active", prefs.getString("locked_status", null));
    }

    @Test
    public void locksOnlyWithinTwoMinutesOfTheAdminRequest() {
        manager.lockIfWithinGracePeriod();
        assertNull(prefs.getString("locked_status", null));
        Activity activity = screen();
        Servers.bridge(activity).enableLocking();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertTrue(manager.isWithinGracePeriod());
        manager.lockIfWithinGracePeriod();
        assertEquals("active", prefs.getString("locked_status", null));
    }

    @Test
    public void unlockFlowRemovesTheAdminAndOpensTheUninstallScreen() throws Exception {
        policies.setActiveAdmin(admin);
        prefs.edit().putString("locked_status", "active").commit();
        Servers.bridge(screen()).disableLocking();
        assertFalse(manager.isDeviceAdminActive());
        assertEquals("inactive", prefs.getString("locked_status", null));
        assertTrue(prefs.getLong("screenshots_disabled_until", 0) > 0);
        Servers.await(() -> {
            Intent started = shadowOf(context).getNextStartedActivity();
            return started != null && Intent.ACTION_DELETE.equals(started.getAction());
        });
        Servers.await(() -> server.events().size() == 1);
    }

    @Test
    public void unlockFlowPromptsWhenTheAdminStays() throws Exception {
        Servers.bridge(screen()).disableLocking();
        policies.setActiveAdmin(admin);
        Servers.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }
}
