package w2;

/**
 * Marks a component that consumes heartbeats; the controller records them only while at least
 * one is registered.
 */
public interface g_2 {
}
