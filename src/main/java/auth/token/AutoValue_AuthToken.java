/*
 * Immutable value holding a token string, an expiration timestamp and a response code, with
 * equality and hashing over all three fields. Instances come only from the nested Builder, whose
 * build() requires the timestamp to have been set before it calls the private constructor.
 */
package auth.token;

final class AutoValue_AuthToken extends AuthToken {

  private final String token;
  private final long tokenExpirationTimestamp;
  private final ResponseCode responseCode;

  @Override
  public String getToken() {
    return token;
  }

  @Override
  public long getTokenExpirationTimestamp() {
    return tokenExpirationTimestamp;
  }

  @Override
  public ResponseCode getResponseCode() {
    return responseCode;
  }

  @Override
  public String toString() {
    return "TokenResult{"
        + "token=" + token + ", "
        + "tokenExpirationTimestamp=" + tokenExpirationTimestamp + ", "
        + "responseCode=" + responseCode
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AuthToken) {
      AuthToken that = (AuthToken) o;
      // Each object field is compared null-safely, so a null token or response code matches only
      // another null. The other side is read through getters, so any AuthToken implementation can
      // compare equal.
      return ((this.token == null) ? (that.getToken() == null) : this.token.equals(that.getToken()))
          && (this.tokenExpirationTimestamp == that.getTokenExpirationTimestamp())
          && ((this.responseCode == null) ? (that.getResponseCode() == null) : this.responseCode.equals(that.getResponseCode()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in after a multiply by 1000003. The long timestamp is reduced to an int
    // by xoring its high and low halves, so 0x100000001 contributes 1 ^ 1 = 0.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (token == null) ? 0 : this.token.hashCode();
    h$ *= 1000003;
    h$ ^= (int) ((tokenExpirationTimestamp >>> 32) ^ tokenExpirationTimestamp);
    h$ *= 1000003;
    h$ ^= (responseCode == null) ? 0 : this.responseCode.hashCode();
    return h$;
  }

  private AutoValue_AuthToken(
      String token,
      long tokenExpirationTimestamp,
      ResponseCode responseCode) {
    this.token = token;
    this.tokenExpirationTimestamp = tokenExpirationTimestamp;
    this.responseCode = responseCode;
  }

  static final class Builder extends TokenBuilder {
    private String token;
    /**
     * Boxed so that null can mean "never set"; token and responseCode may legitimately stay null.
     */
    private Long tokenExpirationTimestamp;
    private ResponseCode responseCode;
    Builder() {
    }
    @Override
    public TokenBuilder setToken(String token) {
      this.token = token;
      return this;
    }
    @Override
    public TokenBuilder setTokenExpirationTimestamp(long tokenExpirationTimestamp) {
      this.tokenExpirationTimestamp = tokenExpirationTimestamp;
      return this;
    }
    @Override
    public TokenBuilder setResponseCode(ResponseCode responseCode) {
      this.responseCode = responseCode;
      return this;
    }
    @Override
    public AuthToken build() {
      // Only the timestamp is checked; each missing name is appended, giving "Missing required
      // properties: tokenExpirationTimestamp".
      String missing = "";
      if (this.tokenExpirationTimestamp == null) {
        missing += " tokenExpirationTimestamp";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_AuthToken(
          this.token,
          this.tokenExpirationTimestamp,
          this.responseCode);
    }
  }

}
