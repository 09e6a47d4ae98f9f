package app.credentials.binder;

import android.util.Base64;

import java.security.SecureRandom;

public abstract class TokenGenerator {

    private static final SecureRandom random = new SecureRandom();

    /**
     * Returns 16 random bytes as URL-safe Base64 with no padding and no line wraps.
     */
    public static String generateToken() {
        byte[] tokenBytes = new byte[16];
        random.nextBytes(tokenBytes);
        return Base64.encodeToString(tokenBytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }
}
