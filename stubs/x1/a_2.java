package x1;

import com.google.android.gms.signin.internal.SignInClientImpl;

/**
 * Stand-in for the sign-in client's public static int, which the served class marks synthetic so
 * that Java source can't name it: read once by reflection.
 */
public final class a_2 {
    public static final int M;

    static {
        try {
            M = SignInClientImpl.class.getField("zaa").getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private a_2() {
    }
}
