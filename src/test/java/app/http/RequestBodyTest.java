package app.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import org.junit.Test;

public class RequestBodyTest {

    private static byte[] written(RequestBody body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        body.writeTo(out::write);
        return out.toByteArray();
    }

    @Test
    public void textBodyIsEncodedWithItsCharset() {
        RequestBody body = RequestBody.companion.toRequestBody("héllo", null);
        assertEquals("text/plain; charset=utf-8", body.contentType().toString());
        assertEquals(6, body.contentLength());
        assertArrayEquals("héllo".getBytes(StandardCharsets.UTF_8), written(body));
        assertFalse(body.isOneShot() || body.isDuplex());

        RequestBody latin = RequestBody.Companion.toRequestBody$default(RequestBody.companion, "é",
                MediaType.get("text/plain; charset=iso-8859-1"), 0, null);
        assertEquals(1, latin.contentLength());
        RequestBody json = RequestBody.companion.toRequestBody("{}", MediaType.get("application/json"));
        assertEquals("application/json; charset=utf-8", json.contentType().toString());
    }

    @Test
    public void byteBodyWritesItsRange() {
        MediaType type = MediaType.get("application/octet-stream");
        RequestBody whole = RequestBody.create(type, new byte[] {1, 2, 3});
        assertEquals(3, whole.contentLength());
        assertEquals(type, whole.contentType());
        RequestBody part = RequestBody.companion.create(type, new byte[] {1, 2, 3, 4}, 1, 2);
        assertArrayEquals(new byte[] {2, 3}, written(part));
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void badRangeIsRefused() {
        RequestBody.companion.create(null, new byte[] {1, 2}, 1, 2);
    }
}
