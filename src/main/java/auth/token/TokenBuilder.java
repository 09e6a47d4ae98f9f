package auth.token;

/**
 * Builds an AuthToken; the expiration timestamp is required.
 */
public abstract class TokenBuilder {

  public abstract TokenBuilder setToken(String token);

  public abstract TokenBuilder setTokenExpirationTimestamp(long tokenExpirationTimestamp);

  public abstract TokenBuilder setResponseCode(ResponseCode responseCode);

  public abstract AuthToken build();
}
