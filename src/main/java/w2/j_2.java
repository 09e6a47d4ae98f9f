package w2;

/**
 * Tells whether a heartbeat is due for an app.
 */
public interface j_2 {

  /** The kind of heartbeat that is due. */
  enum a_2 {
    NONE,
    GLOBAL
  }

  a_2 b(String appId);
}
