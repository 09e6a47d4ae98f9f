package w2;

import com.google.android.gms.tasks.Task;

/**
 * A provider of heartbeat header strings.
 *
 * <p>Provides encoded headers that combine all the existing cached heartbeats.
 */
public interface HeartBeatController {

  /**
   * Get an encoded header that collects all the cached heartbeats.
   *
   * @return a task returning a {@code String} with an encoded header.
   */
  Task<String> getHeartBeatsHeader();
}
