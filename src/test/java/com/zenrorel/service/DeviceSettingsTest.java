package com.zenrorel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.monitor.DeviceInterruptionHandler;

import com.zenrorel.apps.monitoredapps.AppStateModel;
import com.zenrorel.apps.monitoredapps.MonitoredAppsCache;

import common.AppPrefs;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;
import testing.Servers;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = Servers.start("com.zenrorel.apps.monitoredapps.MonitoredAppsCache",
                "com.zenrorel.service.ServerCommunicator", "app.monitor.DeviceInterruptionHandler");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private boolean update() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        boolean[] succeeded = {false};
        ServerCommunicator.getInstance(context).updateDeviceNow(() -> {
            succeeded[0] = true;
            done.countDown();
        }, done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return succeeded[0];
    }

    @Test
    public void deviceUpdateBringsTheServersSettings() throws Exception {
        assertTrue(update());
        assertTrue(AppPrefs.isRegistered(context));
        String deviceId = AppPrefs.getPrefs(context).getString("device_id", null);
        server.setDeviceSettings(deviceId, new JSONObject()
                .put("blocked_packages", new JSONArray().put("com.example.game"))
                .put("unfiltered_packages", new JSONArray().put("com.android.chrome")));
        MonitoredAppsCache.getInstance(context).fetchDetails("com.example.game");
        MonitoredAppsCache.getInstance(context).fetchDetails("com.android.chrome");
        assertFalse(AppStateModel.forPackage(context, "com.example.game").isBlocked());

        assertTrue(update());
        assertEquals(deviceId, AppPrefs.getPrefs(context).getString("device_id", null));
        assertTrue(AppStateModel.forPackage(context, "com.example.game").isBlocked());
        assertFalse(AppStateModel.forPackage(context, "com.android.chrome").isBlocked());
        assertTrue(AppStateModel.getUnfilteredPackages(context).contains("com.android.chrome"));
    }

    @Test
    public void failedUpdateRunsTheFailureCallback() throws Exception {
        Servers.pointAt(Servers.answering(500, "{}"));
        assertFalse(update());
        assertFalse(AppPrefs.isConfigured(context));
    }

    @Test(expected = MonitoredAppsCache.AppDetailsNotReadyException.class)
    public void stateNeedsCachedDetails() throws Exception {
        AppStateModel.forPackage(context, "com.example.game");
    }

    @Test
    public void incidentsAndBeginEndPairsReachTheServer() throws Exception {
        DeviceInterruptionHandler handler = DeviceInterruptionHandler.getInstance(context);
        handler.sendEndEventIfNeeded("locking_enabled", 1L);
        handler.createIncident("BLOCK_APP", "blocked", 0, 2L);
        handler.sendBeginEvent("LOCKING_DISABLED", "locking_enabled", "off", 3, 3L, 0L, false, null);
        handler.sendEndEventIfNeeded("locking_enabled", 4L);
        handler.sendEndEventIfNeeded("locking_enabled", 5L);
        Servers.await(() -> server.events().size() >= 3);
        Thread.sleep(200);

        assertEquals(3, server.events().size());
        assertEquals("incident BLOCK_APP blocked", describe(server.events().get(0)));
        assertEquals("begin LOCKING_DISABLED off", describe(server.events().get(1)));
        assertEquals("end LOCKING_DISABLED null", describe(server.events().get(2)));
        assertEquals(4L, server.events().get(2).getLong("time"));
    }

    private static String describe(JSONObject event) {
        return event.optString("kind") + " " + event.optString("type") + " " + event.optString("message", "null");
    }
}
