package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PreferenceLiveDataTest {
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("live", Context.MODE_PRIVATE);
    private final PreferenceLiveData holder = new PreferenceLiveData(preferences) {};

    @Test
    public void booleanPersistsAndNotifies() {
        PreferenceLiveData.BooleanPreferenceLiveData live = holder.new BooleanPreferenceLiveData(preferences, "flag", false);
        List<Object> seen = new ArrayList<>();
        live.observeForever(seen::add);
        assertFalse(live.getValue());

        live.setValue(true);
        assertTrue(preferences.getBoolean("flag", false));
        assertTrue(live.getValue());
        assertEquals(Boolean.TRUE, seen.get(seen.size() - 1));
    }

    @Test
    public void longReadsStoredValueAndPostsFromOtherThreads() throws Exception {
        preferences.edit().putLong("count", 7L).commit();
        PreferenceLiveData.LongPreferenceLiveData live = holder.new LongPreferenceLiveData(preferences, "count", 0L);
        assertEquals(Long.valueOf(7L), live.getValue());

        List<Object> seen = new ArrayList<>();
        live.observeForever(seen::add);
        Thread writer = new Thread(() -> live.setValue(9L));
        writer.start();
        writer.join();
        assertEquals(9L, preferences.getLong("count", 0L));
        ShadowLooper.idleMainLooper();
        assertEquals(Long.valueOf(9L), seen.get(seen.size() - 1));
    }
}
