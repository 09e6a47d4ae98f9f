package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.graphics.Color;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void formatsElapsedTimeInItsLargestUnit() {
        assertEquals("3 weeks", DeviceUtils.formatElapsed(context, 21L * 24 * 3600 * 1000));
        assertEquals("2 days", DeviceUtils.formatElapsed(context, 2L * 24 * 3600 * 1000));
        assertEquals("10 days", DeviceUtils.formatElapsed(context, 10L * 24 * 3600 * 1000));
        assertEquals("29 hours", DeviceUtils.formatElapsed(context, 29L * 3600 * 1000));
        assertEquals("5 hours", DeviceUtils.formatElapsed(context, 5L * 3600 * 1000));
        assertEquals("60 minutes", DeviceUtils.formatElapsed(context, 3600L * 1000));
        assertEquals("2 minutes", DeviceUtils.formatElapsed(context, 90_000));
        assertEquals("1 minute", DeviceUtils.formatElapsed(context, 60_000));
        assertEquals("20 seconds", DeviceUtils.formatElapsed(context, 20_000));
        assertEquals("1 second", DeviceUtils.formatElapsed(context, 1_000));
        assertEquals("0 seconds", DeviceUtils.formatElapsed(context, 999));
    }

    @Test
    public void formatsDatesAndAppNameFromStrings() {
        assertEquals("Jan 2, 1970", DeviceUtils.formatDateMillis(context, 36L * 3600 * 1000));
        assertEquals("ZenroRel", DeviceUtils.getAppName(context));
        assertEquals("<b>x</b>", DeviceUtils.toSpanned("&lt;b&gt;x&lt;/b&gt;").toString());
    }

    @Test
    public void blendsColorsByWeight() {
        assertEquals(Color.rgb(175, 0, 0), DeviceUtils.blendColors(Color.rgb(200, 0, 0), Color.rgb(100, 0, 0), 0.25f));
        assertEquals(Color.BLUE, DeviceUtils.blendColors(Color.RED, Color.BLUE, 1f));
    }

    @Test
    public void assertsThrowAndReportsOnlyThrowInDebugMode() {
        List<Throwable> reported = new ArrayList<>();
        DiagnosticsConfig.setErrorReporter(reported::add);
        try {
            DeviceUtils.reportError("quiet");
            DeviceUtils.debugAssert(false);
            assertEquals(1, reported.size());
            assertThrows(() -> DeviceUtils.assertTrue(false));
            DiagnosticsConfig.setDebugMode(true);
            assertThrows(() -> DeviceUtils.reportError("loud"));
            assertEquals(2, reported.size());
            DiagnosticsConfig.setErrorReporter(null);
            assertThrows(() -> DiagnosticsConfig.reportError(new Error("no reporter")));
        } finally {
            DiagnosticsConfig.setDebugMode(false);
            DiagnosticsConfig.setErrorReporter(null);
        }
    }

    private static void assertThrows(Runnable runnable) {
        try {
            runnable.run();
        } catch (Error expected) {
            return;
        }
        throw new AssertionError("nothing thrown");
    }

    @Test
    public void namesTheDeviceWithoutRepeatingTheMaker() {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G960");
        assertEquals("Samsung SM-G960", DeviceNames.getDeviceName());
        ShadowBuild.setModel("samsung galaxy");
        assertEquals("Samsung galaxy", DeviceNames.getDeviceName());
    }

    @Test
    public void listsExitHistory() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Shadows.shadowOf(activityManager).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setPid(42).setReason(ApplicationExitInfo.REASON_CRASH).build());
        String history = ExitInfoLogger.getExitHistory(context, 5);
        assertTrue(history.startsWith("ApplicationExitInfo History:\n "));
        assertTrue(history.contains("pid=42"));
    }

    @Test
    public void showsToastsAndTagsIntentsInDebugMode() {
        UserMessages.showToast(context, "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        assertNull(new DebugIntent("action").getStringExtra("CREATION_STACK_TRACE"));
        DiagnosticsConfig.setDebugMode(true);
        try {
            assertTrue(new DebugIntent(context, DeviceUtilsTest.class).getStringExtra("CREATION_STACK_TRACE")
                    .contains("DeviceUtilsTest"));
        } finally {
            DiagnosticsConfig.setDebugMode(false);
        }
    }

    @Test
    public void runsOnMainThreadLater() {
        boolean[] ran = {false};
        DeviceUtils.runOnMainThread(() -> ran[0] = true);
        assertFalse(ran[0]);
        ShadowLooper.idleMainLooper();
        assertTrue(ran[0]);
    }
}
