package w1;

/**
 * Marks the constructor of SignInOptions that its static block calls; it has no members and no
 * instance.
 */
final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
