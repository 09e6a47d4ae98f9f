package androidx.appcompat.app;

/**
 * Stand-in for a minified library helper that no served package makes public: it refuses a null
 * value.
 */
public final class y_2 {
    private y_2() {
    }

    public static void a(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
