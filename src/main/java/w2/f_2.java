package w2;

import X1.e_2;

import a2.E_2;
import a2.c_2;
import a2.d_2;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import y2.b_2;

/**
 * Records heartbeats and builds the encoded heartbeat header from them.
 */
public class f_2 implements i_2, j_2 {

  private final b_2 a;
  private final Executor e;
  private final Set d;
  private final Context b;
  private final b_2 c;

  private f_2(
      Context context,
      String appId,
      Set heartbeatProviders,
      b_2 timeSourceProvider,
      Executor executor) {
    // The storage provider builds a q_2 from the context and appId whenever it is asked.
    this(() -> j(context, appId), heartbeatProviders, executor, timeSourceProvider,
        context);
  }

  public static c_2 g() {
    // h fetches the executor with this same key, so the two must match.
    E_2 executorKey = E_2.a(Z1.a_2.class, Executor.class);
    Class[] interfaces = {i_2.class, j_2.class};
    return c_2.f(f_2.class, interfaces)
        .b(a2.q_2.k(Context.class))
        .b(a2.q_2.k(e_2.class))
        .b(a2.q_2.n(g_2.class))
        .b(a2.q_2.m(G2.i_2.class))
        .b(a2.q_2.j(executorKey))
        .f(container -> h(executorKey, container))
        .d();
  }

  private static f_2 h(
      E_2 executorKey, d_2 container) {
    return new f_2((Context) container.a(Context.class), ((e_2) container.a(e_2.class)).o(),
        container.d(g_2.class), container.b(G2.i_2.class),
        (Executor) container.f(executorKey));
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
    public z1.j_2 a() {
        if (!androidx.core.os.i_2.a(b)) {
            // Returns an already completed task with an empty header and leaves storage alone.
            return z1.m_2.e("");
        }
        return z1.m_2.c(e, () -> {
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
      storage.k(currentTimestamp, ((G2.i_2) c.get()).a());
      return null;
    }
  }

  public z1.j_2 l() {
    // With no heartbeat providers registered, nothing is recorded and the task completes with null
    // at once.
    if (d.size() <= 0) {
      return z1.m_2.e(null);
    }
    if (!androidx.core.os.i_2.a(b)) {
      return z1.m_2.e(null);
    }
    return z1.m_2.c(e, this::k);
  }

  f_2(
      b_2 storageProvider,
      Set heartbeatProviders,
      Executor executor,
      b_2 timeSourceProvider,
      Context context) {
    this.a = storageProvider;
    this.d = heartbeatProviders;
    this.e = executor;
    this.c = timeSourceProvider;
    this.b = context;
  }
}
