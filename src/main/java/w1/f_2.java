package w1;

/**
 * Marks the constructor of a_2 that its static block calls; it has no members and no instance.
 */
final class f_2 {
    private f_2() {
    }
}
