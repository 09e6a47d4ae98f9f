package w2;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.annotations.concurrent.Background;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Qualified;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.heartbeatinfo.HeartBeatResult;
import com.google.firebase.inject.Provider;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Records heartbeats and builds the encoded heartbeat header from them.
 */
public class DefaultHeartBeatController implements HeartBeatController, HeartBeatInfo {

  private final Provider<HeartBeatInfoStorage> storageProvider;
  private final Executor backgroundExecutor;
  private final Set<HeartBeatConsumer> consumers;
  private final Context applicationContext;
  private final Provider<UserAgentPublisher> userAgentProvider;

  private DefaultHeartBeatController(
      Context context,
      String appId,
      Set<HeartBeatConsumer> consumers,
      Provider<UserAgentPublisher> userAgentProvider,
      Executor executor) {
    // The storage provider builds a HeartBeatInfoStorage from the context and appId whenever it
    // is asked.
    this(() -> newStorage(context, appId), consumers, executor, userAgentProvider,
        context);
  }

  public static Component component() {
    // fromContainer fetches the executor with this same key, so the two must match.
    Qualified<Executor> executorKey = Qualified.qualified(Background.class, Executor.class);
    Class[] interfaces = {HeartBeatController.class, HeartBeatInfo.class};
    return Component.builder(DefaultHeartBeatController.class, interfaces)
        .add(Dependency.required(Context.class))
        .add(Dependency.required(FirebaseApp.class))
        .add(Dependency.setOf(HeartBeatConsumer.class))
        .add(Dependency.requiredProvider(UserAgentPublisher.class))
        .add(Dependency.required(executorKey))
        .factory(container -> fromContainer(executorKey, container))
        .build();
  }

  private static DefaultHeartBeatController fromContainer(
      Qualified<Executor> executorKey, ComponentContainer container) {
    return new DefaultHeartBeatController(container.get(Context.class), container.get(FirebaseApp.class).getPersistenceKey(),
        container.setOf(HeartBeatConsumer.class), container.getProvider(UserAgentPublisher.class),
        container.get(executorKey));
  }

  private static HeartBeatInfoStorage newStorage(Context context, String appId) {
    return new HeartBeatInfoStorage(context, appId);
  }

  @Override
  public synchronized HeartBeatInfo.HeartBeat getHeartBeatCode(String fireBaseAppID) {
    long currentTime = System.currentTimeMillis();
    HeartBeatInfoStorage storage = storageProvider.get();
    // postHeartBeatCleanUp runs and GLOBAL is returned only when shouldSendGlobalHeartBeat
    // reports true for this time. Otherwise storage is untouched and NONE is returned.
    if (storage.shouldSendGlobalHeartBeat(currentTime)) {
      storage.postHeartBeatCleanUp();
      return HeartBeatInfo.HeartBeat.GLOBAL;
    } else {
      return HeartBeatInfo.HeartBeat.NONE;
    }
  }

    @Override
    public Task<String> getHeartBeatsHeader() {
        if (!UserManagerCompat.isUserUnlocked(applicationContext)) {
            // Returns an already completed task with an empty header and leaves storage alone.
            return Tasks.forResult("");
        }
        return Tasks.call(backgroundExecutor, () -> {
            // Same lock as recordHeartBeat and getHeartBeatCode, so no other storage call runs
            // between reading the heartbeats and deleting them.
            synchronized (this) {
                HeartBeatInfoStorage storage = storageProvider.get();
                List<HeartBeatResult> storedHeartbeats = storage.getAllHeartBeats();
                storage.deleteAllHeartBeats();
                JSONArray heartbeatsJson = new JSONArray();
                for (int i = 0; i < storedHeartbeats.size(); i++) {
                    HeartBeatResult hbResult = storedHeartbeats.get(i);
                    JSONObject hbJson = new JSONObject();
                    hbJson.put("agent", hbResult.getUserAgent());
                    hbJson.put("dates", new JSONArray(hbResult.getUsedDates()));
                    heartbeatsJson.put(hbJson);
                }
                JSONObject headerJson = new JSONObject();
                headerJson.put("heartbeats", heartbeatsJson);
                // With nothing stored, the JSON is {"heartbeats":[],"version":"2"} before gzip and
                // base64.
                headerJson.put("version", "2");
                ByteArrayOutputStream bStream = new ByteArrayOutputStream();
                // Resources close in reverse order. Gzip writes its trailer into the base64 stream
                // first, and that stream then flushes its last characters. Reading bStream earlier
                // would cut the header short.
                try (Base64OutputStream base64Stream =
                        new Base64OutputStream(
                                bStream, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
                        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(base64Stream)) {
                    gzipOutputStream.write(headerJson.toString().getBytes("UTF-8"));
                }
                // The stream is URL-safe, unpadded and unwrapped, so it holds one line of ASCII.
                return bStream.toString("UTF-8");
            }
        });
    }

  private Void recordHeartBeat() {
    synchronized (this) {
      HeartBeatInfoStorage storage = storageProvider.get();
      long currentTimestamp = System.currentTimeMillis();
      storage.storeHeartBeat(currentTimestamp, userAgentProvider.get().getUserAgent());
      return null;
    }
  }

  public Task<Void> registerHeartBeat() {
    // With no heartbeat consumers registered, nothing is recorded and the task completes with null
    // at once.
    if (consumers.size() <= 0) {
      return Tasks.forResult(null);
    }
    if (!UserManagerCompat.isUserUnlocked(applicationContext)) {
      return Tasks.forResult(null);
    }
    return Tasks.call(backgroundExecutor, this::recordHeartBeat);
  }

  DefaultHeartBeatController(
      Provider<HeartBeatInfoStorage> storageProvider,
      Set<HeartBeatConsumer> consumers,
      Executor executor,
      Provider<UserAgentPublisher> userAgentProvider,
      Context context) {
    this.storageProvider = storageProvider;
    this.consumers = consumers;
    this.backgroundExecutor = executor;
    this.userAgentProvider = userAgentProvider;
    this.applicationContext = context;
  }
}
