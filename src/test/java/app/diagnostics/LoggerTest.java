package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    private final Logger logger = Logger.getInstance();

    @Before
    public void enable() {
        logger.trimBefore(Long.MAX_VALUE);
        logger.setEnabled(true);
    }

    @After
    public void disable() {
        logger.setEnabled(false);
        logger.trimBefore(Long.MAX_VALUE);
    }

    private Logger.LogEntry entry(int index) {
        return (Logger.LogEntry) logger.getEntries().get(index);
    }

    @Test
    public void keepsInfoAndAboveAsTextAndJson() throws Exception {
        Logger.logDebug("tag", "dropped");
        Logger.logInfo("tag", "info");
        Logger.logWarnWithCause("tag", "warn", new IllegalStateException("cause"));
        Logger.logError("tag", "error");

        assertEquals(3, logger.getEntries().size());
        assertTrue(entry(0).toString().endsWith(" info tag info"));
        assertTrue(entry(1).message.contains("IllegalStateException: cause"));
        JSONArray json = entry(2).toJson();
        assertEquals("error", json.getString(1));
        assertEquals("tag", json.getString(2));
        assertEquals("error", json.getString(3));
    }

    @Test
    public void disabledKeepsNothing() {
        logger.setEnabled(false);
        Logger.logError("tag", "error");
        assertEquals(0, logger.getEntries().size());
    }

    @Test
    public void dropsTheTenOldestPastThreeHundred() {
        for (int i = 0; i < 302; i++) {
            Logger.logInfo("tag", "m" + i);
        }
        assertEquals(292, logger.getEntries().size());
        assertEquals("m10", entry(0).message);
    }

    @Test
    public void truncatesLongMessagesButNotPlainOnes() {
        String longText = new String(new char[1600]).replace('\0', 'x');
        Logger.logInfo("tag", longText);
        Logger.logPlain("tag", longText);
        assertEquals(1500 + "...(cut off)".length(), entry(0).message.length());
        assertEquals(1600, entry(1).message.length());
    }

    @Test
    public void trimsEntriesAtOrBeforeTheTime() {
        Logger.logInfo("tag", "old");
        long old = entry(0).timestamp;
        Logger.logInfo("tag", "new");
        entry(1).timestamp = old + 1;
        logger.trimBefore(old);
        assertEquals(1, logger.getEntries().size());
        assertEquals("new", entry(0).message);
        logger.trimBefore(0);
        assertEquals(1, logger.getEntries().size());
    }

    @Test(expected = Error.class)
    public void assertThrowsInDebugMode() {
        DiagnosticsConfig.setDebugMode(true);
        try {
            Logger.logAssert("tag", "broken", null);
        } finally {
            DiagnosticsConfig.setDebugMode(false);
        }
    }
}
