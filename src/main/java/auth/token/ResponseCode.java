package auth.token;

/**
 * How the server answered the token request.
 */
public enum ResponseCode {
  OK,
  BAD_CONFIG,
  AUTH_ERROR
}
