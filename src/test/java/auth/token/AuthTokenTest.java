package auth.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class AuthTokenTest {

    @Test
    public void buildsThroughItsBuilder() {
        AuthToken token = AuthToken.builder().setToken("t").setTokenExpirationTimestamp(5L)
                .setResponseCode(ResponseCode.OK).build();
        assertEquals("TokenResult{token=t, tokenExpirationTimestamp=5, responseCode=OK}", token.toString());
        AuthToken same = AuthToken.builder().setToken("t").setTokenExpirationTimestamp(5L)
                .setResponseCode(ResponseCode.OK).build();
        assertEquals(token, same);
        assertEquals(token.hashCode(), same.hashCode());
        assertNotEquals(token, AuthToken.builder().setTokenExpirationTimestamp(5L).build());
    }

    @Test(expected = IllegalStateException.class)
    public void missingTimestampIsRefused() {
        AuthToken.builder().setToken("t").build();
    }
}
