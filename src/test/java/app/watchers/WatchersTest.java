package app.watchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.zenrorel.accessibility.MyAccessibilityServiceAdvanced;
import com.zenrorel.apps.monitoredapps.MonitoredAppsCache;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import server.AppServer;
import testing.Servers;

@RunWith(RobolectricTestRunner.class)
public class WatchersTest {
    private static final String GAME = "com.example.game";
    private static final String BROWSER = "com.sec.android.app.sbrowser";
    private final Application context = RuntimeEnvironment.getApplication();
    private AppServer server;
    private MyAccessibilityServiceAdvanced service;

    @Before
    public void setUp() throws Exception {
        server = Servers.start("com.zenrorel.apps.monitoredapps.MonitoredAppsCache", "com.zenrorel.service.ServerCommunicator",
                "app.monitor.DeviceInterruptionHandler", "app.watchers.WatcherActions", "com.zenrorel.screenshots.taker.ScreenshotTaker");
        AppPrefs.getPrefs(context).edit().putString("device_settings",
                "{\"blocked_packages\": [\"" + GAME + "\"]}").commit();
        MonitoredAppsCache.getInstance(context).fetchDetails(GAME);
        service = Robolectric.setupService(MyAccessibilityServiceAdvanced.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void send(int type, String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(packageName);
        service.onAccessibilityEvent(event);
    }

    private Intent started() {
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        return shadowOf(context).getNextStartedActivity();
    }

    @Test
    public void blockedAppGoesHomeThenToTheBlockScreen() throws Exception {
        send(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, GAME);
        assertEquals(AccessibilityService.GLOBAL_ACTION_HOME, (int) shadowOf(service).getGlobalActionsPerformed().get(0));
        assertEquals(GAME, started().getStringExtra("block_app_package_name"));
        Servers.await(() -> server.events().size() == 1);
        assertEquals("BLOCK_APP", server.events().get(0).getString("type"));

        send(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, GAME);
        assertNull(started());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        send(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.not.ready");
        assertNull(started());
    }

    @Test
    public void samsungBrowserNeedsCapturePermissionOrAllowance() {
        send(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, BROWSER);
        assertTrue(started().getBooleanExtra("block_samsung_browser_usage", false));

        Servers.bridge(Robolectric.buildActivity(ZenroRelActivity.class).setup().get()).allowSamsungBrowserWithoutMonitoring();
        send(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, BROWSER);
        assertNull(started());
        SamsungBrowserWatcher.clearSamsungBrowserAllowance(context);
        AppPrefs.getPrefs(context).edit().putBoolean("screen_capture_granted", true).commit();
        send(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, BROWSER);
        assertNull(started());
        assertFalse(AppPrefs.getPrefs(context).contains("use_samsung_browser_without_monitoring"));
    }

    @Test
    public void thirdBlockAfterAMinuteLeadsToTheBlockAction() throws Exception {
        MonitoredAppsCache.getInstance(context).fetchDetails(BROWSER);
        AppPrefs.getPrefs(context).edit().putString("device_settings",
                "{\"blocked_packages\": [\"" + BROWSER + "\"]}").commit();
        for (int seconds : new int[] {20, 50, 0}) {
            send(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, BROWSER);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        }
        Intent intent;
        while ((intent = started()) != null && !intent.hasExtra("block_action")) {
            assertTrue(intent.hasExtra("block_app"));
        }
        assertEquals(context.getString(com.zenrorel.R.string.repeat_offender_blocked_samsungbrowser_usage),
                intent.getStringExtra("block_action_message_to_ap"));
    }

    @Test
    public void otherActionsOpenTheirScreensOrSendTheirEvents() throws Exception {
        WatcherActions actions = WatcherActions.getInstance();
        actions.blockVpnAction(context);
        assertTrue(started().getBooleanExtra("block_action_vpn_extra", false));
        actions.postVideoProblemsNotification(context, GAME);
        assertEquals(AccessibilityService.GLOBAL_ACTION_BACK, (int) shadowOf(service).getGlobalActionsPerformed().get(0));
        assertEquals(GAME, started().getStringExtra("video_playback_interference_detected_app_package"));
        actions.postAirplaneModeNotification(context);
        actions.postSwitchUserNotification(context, "Guest");
        Servers.await(() -> server.events().size() == 3);
        assertEquals("BLOCK_ACTION ACTIVATE_AIRPLANE_MODE SWITCH_USER_ACCOUNT", server.events().get(0).getString("type")
                + " " + server.events().get(1).getString("type") + " " + server.events().get(2).getString("type"));
        assertTrue(server.events().get(2).getString("message").endsWith(" Guest"));
    }
}
