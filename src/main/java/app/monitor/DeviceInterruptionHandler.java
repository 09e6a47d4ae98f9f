package app.monitor;

import android.content.Context;
import android.content.SharedPreferences;

import app.diagnostics.Logger;

import com.zenrorel.util.InternetUtil;

import common.AppPrefs;
import common.ServerUrls;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports interruptions of monitoring to the server in the background: incidents, and begin
 * events that stay open until an end event with their end key.
 */
public class DeviceInterruptionHandler {
    private static final String OPEN_EVENT_PREFIX = "open_interruption_";
    private static DeviceInterruptionHandler instance;
    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private DeviceInterruptionHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceInterruptionHandler getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInterruptionHandler(context);
        }
        return instance;
    }

    public void createIncident(String type, String message, int severity, long time) {
        send("incident", type, message, severity, time, null);
    }

    /**
     * Reports that an interruption began; it stays open under endKey until sendEndEventIfNeeded.
     * The extra fields, when given, go to the server with it.
     */
    public void sendBeginEvent(String type, String endKey, String message, int severity, long time,
                               long delayMillis, boolean endsOnReturn, JSONObject extra) {
        AppPrefs.getPrefs(context).edit().putString(OPEN_EVENT_PREFIX + endKey, type).apply();
        try {
            JSONObject fields = new JSONObject(extra == null ? "{}" : extra.toString())
                    .put("end_key", endKey)
                    .put("delay_ms", delayMillis)
                    .put("ends_on_return", endsOnReturn);
            send("begin", type, message, severity, time, fields);
        } catch (JSONException e) {
            AppPrefs.logError("Could not build begin event", e);
        }
    }

    /** Ends the open begin event with this end key; does nothing when none is open. */
    public void sendEndEventIfNeeded(String endKey, long time) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        String type = prefs.getString(OPEN_EVENT_PREFIX + endKey, null);
        if (type == null) {
            return;
        }
        prefs.edit().remove(OPEN_EVENT_PREFIX + endKey).apply();
        try {
            send("end", type, null, 0, time, new JSONObject().put("end_key", endKey));
        } catch (JSONException e) {
            AppPrefs.logError("Could not build end event", e);
        }
    }

    /** fields, when given, is the caller's own new object and becomes the event. */
    private void send(String kind, String type, String message, int severity, long time, JSONObject fields) {
        executor.execute(() -> {
            try {
                JSONObject event = (fields == null ? new JSONObject() : fields)
                        .put("kind", kind).put("type", type).putOpt("message", message)
                        .put("severity", severity).put("time", time);
                InternetUtil.Response response = InternetUtil.getInstance()
                        .postJson(context, ServerUrls.interruptionEventsUrl(context), event);
                if (!response.isSuccessful()) {
                    Logger.logWarn("DeviceInterruptionHandler", "Event not sent: " + response);
                }
            } catch (JSONException e) {
                AppPrefs.logError("Could not build event", e);
            }
        });
    }
}
