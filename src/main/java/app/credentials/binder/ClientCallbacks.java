package app.credentials.binder;

/**
 * Marker implementation with no members of its own.
 */
public final class ClientCallbacks implements X0.a_2 {
}
