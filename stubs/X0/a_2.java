package X0;

/**
 * Stand-in for a library's marker interface, which no served package makes public; it has no
 * members.
 */
public interface a_2 {
}
