package vpn.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import com.zenrorel.accessibility.MyAccessibilityServiceAdvanced;
import com.zenrorel.main.ZenroRelActivity;
import com.zenrorel.vpn.VpnDnsService;

import common.AppPrefs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

import server.AppServer;
import testing.Servers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnControllerTest.ShadowVpnBuilder.class)
public class VpnControllerTest {
    /** The device's side of the VPN builder: keeps the apps left out, and gives an interface. */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        static final List<String> leftOut = new ArrayList<>();
        @RealObject
        private VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            leftOut.add(packageName);
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppPrefs.getPrefs(context);
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = Servers.start("com.zenrorel.apps.monitoredapps.MonitoredAppsCache", "com.zenrorel.service.ServerCommunicator",
                "app.monitor.DeviceInterruptionHandler");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The services started since the last call, as action or class name. */
    private List<String> startedServices() {
        List<String> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            started.add(intent.getAction() != null ? intent.getAction() : intent.getComponent().getShortClassName());
        }
        return started;
    }

    private void awaitStarted(String service) throws InterruptedException {
        List<String> started = new ArrayList<>();
        Servers.await(() -> {
            started.addAll(startedServices());
            return started.contains(service);
        });
    }

    @Test
    public void refreshStartsTheVpnWithoutTheUnfilterableApps() throws Exception {
        ZenroRelActivity screen = Robolectric.buildActivity(ZenroRelActivity.class).setup().get();
        Servers.bridge(screen).enableFiltering();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(VpnController.isVpnPermissionGranted(context));
        awaitStarted("activate_vpn");
        TextView message = screen.findViewById(com.zenrorel.R.id.block_message);
        Servers.await(() -> message.getText().toString().equals(context.getString(com.zenrorel.R.string.vpn_activated_message)));
        assertTrue(AppPrefs.isConfigured(context));

        prefs.edit().putString("device_settings", "{\"unfiltered_packages\": [\"com.unfiltered\"]}").commit();
        assertTrue(VpnController.getUnfilterableApps(context).contains("com.unfiltered"));
        assertTrue(VpnController.getUnfilterableApps(context).contains("com.android.chrome"));
        VpnDnsService service = Robolectric.buildService(VpnDnsService.class, new Intent("activate_vpn")).create().startCommand(0, 1).get();
        assertTrue(VpnController.isVpnRunning());
        assertTrue(ShadowVpnBuilder.leftOut.containsAll(VpnController.getUnfilterableApps(context)));
        service.onStartCommand(new Intent("deactivate_vpn"), 0, 2);
        assertFalse(VpnController.isVpnRunning());
    }

    @Test
    public void backgroundActivationNeedsThePreparedVpn() throws Exception {
        prefs.edit().putBoolean("vpn_permission_granted", true).commit();
        ShadowVpnService.setPrepareResult(null);
        VpnController.activateFromBackground(context);
        awaitStarted("activate_vpn");

        ShadowVpnService.setPrepareResult(new Intent("confirm"));
        VpnController.activateFromBackground(context);
        assertFalse(VpnController.isVpnPermissionGranted(context));
        assertEquals("deactivate_vpn", startedServices().get(0));
        Intent screen = shadowOf(context).getNextStartedActivity();
        assertEquals(context.getString(com.zenrorel.R.string.filtering_permission_lost), screen.getStringExtra("error_message"));
    }

    @Test
    public void timedDisableComesBackOnlyOnceDueAndMonitored() throws Exception {
        prefs.edit().putBoolean("vpn_permission_granted", true).commit();
        long until = System.currentTimeMillis() + 3_600_000;
        Servers.bridge(Robolectric.buildActivity(ZenroRelActivity.class).setup().get()).disableFiltering(until, "1 hour", "a break");
        assertEquals("deactivate_vpn", startedServices().get(0));
        assertEquals(until, prefs.getLong("disable_filtering_until", 0));
        Servers.await(() -> server.events().size() == 1);
        assertEquals("Filtering was turned off for 1 hour. Reason: a break", server.events().get(0).getString("message"));

        VpnController.reenableFilteringIfDue(context);
        assertFalse(VpnController.isVpnPermissionGranted(context));
        prefs.edit().putLong("disable_filtering_until", System.currentTimeMillis() - 1).commit();
        VpnController.reenableFilteringIfDue(context);
        assertFalse(VpnController.isVpnPermissionGranted(context));
        Robolectric.setupService(MyAccessibilityServiceAdvanced.class);
        VpnController.reenableFilteringIfDue(context);
        assertTrue(VpnController.isVpnPermissionGranted(context));
        awaitStarted("activate_vpn");
        Servers.await(() -> server.events().size() == 2);
        assertEquals("end FILTERING_DISABLED", server.events().get(1).getString("kind") + " " + server.events().get(1).getString("type"));
    }

    @Test
    public void asyncActivationRestartsTheVpn() throws Exception {
        prefs.edit().putBoolean("vpn_permission_granted", true).commit();
        VpnController.activateVpnAsync(context);
        awaitStarted("activate_vpn");
        VpnController.showMainActivity(context);
        assertTrue(shadowOf(context).getNextStartedActivity().getBooleanExtra("vpn_activated", false));
    }

    @Test
    public void missingAppListOpensTheErrorScreen() throws Exception {
        Servers.pointAt(Servers.answering(500, ""));
        VpnController.refreshVpn(context);
        Servers.await(() -> {
            Intent screen = shadowOf(context).getNextStartedActivity();
            return screen != null && screen.getComponent().getClassName().equals(ZenroRelActivity.class.getName())
                    && context.getString(com.zenrorel.R.string.vpn_could_not_be_enabled_app_list).equals(screen.getStringExtra("error_message"));
        });
        assertFalse(startedServices().contains("activate_vpn"));
    }
}
