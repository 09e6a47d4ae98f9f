package w2;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.heartbeatinfo.HeartBeatResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Keeps one app key's heartbeats in SharedPreferences: the days (UTC) on which each user agent
 * was seen, and the day of the last global heartbeat.
 */
class HeartBeatInfoStorage {
  private static final String AGENT_PREFIX = "agent:";
  private static final String LAST_GLOBAL_DAY = "last_global_day";
  /** Most days kept in all; the oldest go first. */
  private static final int MAX_DAYS = 30;

  private final SharedPreferences preferences;

  HeartBeatInfoStorage(Context context, String appKey) {
    preferences = context.getSharedPreferences("heartbeats." + appKey, Context.MODE_PRIVATE);
  }

  private static String day(long millis) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }

  /** Records a heartbeat of the user agent on the day of millis. */
  synchronized void storeHeartBeat(long millis, String userAgent) {
    Set<String> days = new HashSet<>(preferences.getStringSet(AGENT_PREFIX + userAgent, new HashSet<>()));
    days.add(day(millis));
    preferences.edit().putStringSet(AGENT_PREFIX + userAgent, days).commit();
  }

  /** Each user agent with its days, oldest first. */
  synchronized List<HeartBeatResult> getAllHeartBeats() {
    List<HeartBeatResult> results = new ArrayList<>();
    for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
      if (entry.getKey().startsWith(AGENT_PREFIX)) {
        List<String> days = new ArrayList<>((Set<String>) entry.getValue());
        Collections.sort(days);
        results.add(HeartBeatResult.create(entry.getKey().substring(AGENT_PREFIX.length()), days));
      }
    }
    return results;
  }

  /** Deletes every stored heartbeat; the last global day stays. */
  synchronized void deleteAllHeartBeats() {
    SharedPreferences.Editor editor = preferences.edit();
    for (String key : preferences.getAll().keySet()) {
      if (key.startsWith(AGENT_PREFIX)) {
        editor.remove(key);
      }
    }
    editor.commit();
  }

  /** True once a day: the day of millis is then kept as the last global heartbeat. */
  synchronized boolean shouldSendGlobalHeartBeat(long millis) {
    String today = day(millis);
    if (today.equals(preferences.getString(LAST_GLOBAL_DAY, null))) {
      return false;
    }
    preferences.edit().putString(LAST_GLOBAL_DAY, today).commit();
    return true;
  }

  /** Drops the oldest days past MAX_DAYS. */
  synchronized void postHeartBeatCleanUp() {
    List<HeartBeatResult> heartBeats = getAllHeartBeats();
    List<String> allDays = new ArrayList<>();
    for (HeartBeatResult result : heartBeats) {
      allDays.addAll(result.getUsedDates());
    }
    if (allDays.size() <= MAX_DAYS) {
      return;
    }
    Collections.sort(allDays);
    String newestDropped = allDays.get(allDays.size() - MAX_DAYS - 1);
    SharedPreferences.Editor editor = preferences.edit();
    for (HeartBeatResult result : heartBeats) {
      Set<String> kept = new HashSet<>();
      for (String day : result.getUsedDates()) {
        if (day.compareTo(newestDropped) > 0) {
          kept.add(day);
        }
      }
      editor.putStringSet(AGENT_PREFIX + result.getUserAgent(), kept);
    }
    editor.commit();
  }
}
