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
public class f_2 implements i_2, j_2 {

  private final Provider a;
  private final Executor e;
  private final Set d;
  private final Context b;
  private final Provider c;

  private f_2(
      Context context,
      String appId,
      Set heartbeatProviders,
      Provider timeSourceProvider,
      Executor executor) {
    // The storage provider builds a q_2 from the context and appId whenever it is asked.
    this(() -> j(context, appId), heartbeatProviders, executor, timeSourceProvider,
        context);
  }

  public static Component g() {
    // h fetches the executor with this same key, so the two must match.
    Qualified executorKey = Qualified.qualified(Background.class, Executor.class);
    Class[] interfaces = {i_2.class, j_2.class};
    return Component.builder(f_2.class, interfaces)
        .add(Dependency.required(Context.class))
        .add(Dependency.required(FirebaseApp.class))
        .add(Dependency.setOf(g_2.class))
        .add(Dependency.requiredProvider(UserAgentPublisher.class))
        .add(Dependency.required(executorKey))
        .factory(container -> h(executorKey, container))
        .build();
  }

  private static f_2 h(
      Qualified executorKey, ComponentContainer container) {
    return new f_2((Context) container.get(Context.class), ((FirebaseApp) container.get(FirebaseApp.class)).getPersistenceKey(),
        container.setOf(g_2.class), container.getProvider(UserAgentPublisher.class),
        (Executor) container.get(executorKey));
  }

  private static q_2 j(Context context, String appId) {
    return new q_2(context, appId);
  }

  @Override
  public synchronized j_2.a_2 b(String fireBaseAppID) {
    long currentTime = System.currentTimeMillis();
    q_2 storage = (q_2) a.get();
    // g runs and GLOBAL is returned only when i reports true for this time. Otherwise storage is
    // untouched and NONE is returned.
    if (storage.i(currentTime)) {
      storage.g();
      return j_2.a_2.GLOBAL;
    } else {
      return j_2.a_2.NONE;
    }
  }

    @Override
    public Task a() {
        if (!UserManagerCompat.isUserUnlocked(b)) {
            // Returns an already completed task with an empty header and leaves storage alone.
            return Tasks.forResult("");
        }
        return Tasks.call(e, () -> {
            // Same lock as k and b, so no other storage call runs between reading the heartbeats
            // and calling b.
            synchronized (this) {
                q_2 storage = (q_2) a.get();
                List storedHeartbeats = storage.c();
                storage.b();
                JSONArray heartbeatsJson = new JSONArray();
                for (int i = 0; i < storedHeartbeats.size(); i++) {
                    r_2 hbResult = (r_2) storedHeartbeats.get(i);
                    JSONObject hbJson = new JSONObject();
                    hbJson.put("agent", hbResult.c());
                    hbJson.put("dates", new JSONArray(hbResult.b()));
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
                return new String(bStream.toString("UTF-8"));
            }
        });
    }

  private Void k() {
    synchronized (this) {
      q_2 storage = (q_2) a.get();
      long currentTimestamp = System.currentTimeMillis();
      storage.k(currentTimestamp, ((UserAgentPublisher) c.get()).getUserAgent());
      return null;
    }
  }

  public Task l() {
    // With no heartbeat providers registered, nothing is recorded and the task completes with null
    // at once.
    if (d.size() <= 0) {
      return Tasks.forResult(null);
    }
    if (!UserManagerCompat.isUserUnlocked(b)) {
      return Tasks.forResult(null);
    }
    return Tasks.call(e, this::k);
  }

  f_2(
      Provider storageProvider,
      Set heartbeatProviders,
      Executor executor,
      Provider timeSourceProvider,
      Context context) {
    this.a = storageProvider;
    this.d = heartbeatProviders;
    this.e = executor;
    this.c = timeSourceProvider;
    this.b = context;
  }
}
