package com.zenrorel.apps.monitoredapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import common.AppPrefs;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import server.AppServer;
import testing.Servers;

@RunWith(RobolectricTestRunner.class)
public class MonitoredAppsCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AppServer server;
    private MonitoredAppsCache cache;

    @Before
    public void setUp() throws Exception {
        server = Servers.start("com.zenrorel.apps.monitoredapps.MonitoredAppsCache");
        cache = MonitoredAppsCache.getInstance(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private boolean notReady(String packageName) {
        try {
            cache.getDetails(packageName);
            return false;
        } catch (MonitoredAppsCache.AppDetailsNotReadyException e) {
            return true;
        }
    }

    @Test
    public void missFetchesDetailsFromTheServer() throws Exception {
        assertTrue(notReady("com.android.chrome"));
        Servers.await(() -> cache.isCached("com.android.chrome"));
        assertEquals("Chrome", cache.getAppName("com.android.chrome"));
        assertTrue(cache.isMonitored("com.android.chrome"));
        assertTrue(cache.isFilteredByDefault("com.android.chrome"));
        assertFalse(cache.isRequiresScreenshots("com.android.chrome"));

        cache.fetchIfMissing("com.example.game");
        assertTrue(cache.isUnfilterable("com.example.game"));
        cache.fetchDetails("com.unknown.app");
        assertEquals(null, cache.getAppName("com.unknown.app"));
        assertTrue(cache.getPackageNames().contains("com.zenrorel.android"));
    }

    @Test
    public void failedFetchHoldsFurtherFetchesForAMinute() throws Exception {
        Servers.pointAt(Servers.answering(500, "down"));
        assertTrue(notReady("com.android.chrome"));
        Thread.sleep(300);
        Servers.pointAt(server.url());
        cache.fetchIfMissing("com.android.chrome");
        assertFalse(cache.isCached("com.android.chrome"));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        cache.fetchIfMissing("com.android.chrome");
        assertTrue(cache.isCached("com.android.chrome"));
    }

    @Test
    public void badJsonAndDetailsWithoutKeysAreRefused() throws Exception {
        for (String body : new String[] {"not json", "{\"app_name\": \"x\"}"}) {
            Servers.pointAt(Servers.answering(200, body));
            try {
                cache.fetchDetails("com.android.chrome");
                fail(body);
            } catch (MonitoredAppsCache.CouldNotFetchPackagesException expected) {
            }
        }
        assertFalse(cache.isCached("com.android.chrome"));
    }

    @Test(expected = MonitoredAppsCache.AppDetailsNotReadyException.class)
    public void packageNamesNeedTheServer() throws Exception {
        Servers.pointAt(Servers.answering(503, "[]"));
        cache.getPackageNames();
    }

    @Test
    public void ownAppsAndWeeklyWork() {
        assertTrue(cache.isOwnApp("com.zenrorel.android"));
        assertFalse(cache.isOwnApp("com.zenrorel"));
        assertFalse(cache.isOwnApp(null));

        cache.doWeeklyWork();
        assertFalse(AppPrefs.getPrefs(context).contains("last_weekly_work_done"));
        AppPrefs.getPrefs(context).edit().putString("device_settings", "{}").commit();
        cache.doWeeklyWork();
        assertTrue(AppPrefs.getPrefs(context).contains("last_weekly_work_done"));
    }
}
