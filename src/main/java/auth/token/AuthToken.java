package auth.token;

/**
 * An auth token with its expiry and the server's response code.
 */
public abstract class AuthToken {

  public abstract String getToken();

  public abstract long getTokenExpirationTimestamp();

  public abstract ResponseCode getResponseCode();

  public static TokenBuilder builder() {
    return new AutoValue_AuthToken.Builder();
  }
}
