package app.http;

import java.nio.charset.Charset;

import kotlin.Pair;
import okhttp3.MediaType;
import okhttp3.internal.Util;
import stream.ByteSink;
import support.MediaTypes;

/** Supplies the content of an HTTP request, and describes that content. */
public abstract class RequestBody {
  public static final Companion companion = new Companion();

  /** Returns a new request body that transmits this byte array. */
  public static final RequestBody create(MediaType contentType, byte[] content) {
    return companion.create(contentType, content);
  }

  /** Returns the Content-Type header for this body. */
  public abstract MediaType contentType();

  /**
   * Returns the number of bytes that will be written to {@code sink} in a call to {@link #writeTo}.
   */
  public abstract long contentLength();

  /** Writes the content of this request to {@code sink}. */
  public abstract void writeTo(ByteSink sink);

  public boolean isOneShot() {
    return false;
  }

  public boolean isDuplex() {
    return false;
  }

  public static final class Companion {
    private Companion() {}

    // Applies the default arguments selected by the mask bits
    public static RequestBody toRequestBody$default(Companion companion, String text, MediaType contentType, int mask, Object marker) {
      if ((mask & 1) != 0) {
         contentType = null;
      }

      return companion.toRequestBody(text, contentType);
   }

    /** Returns a new request body that transmits this string. */
    public final RequestBody toRequestBody(String text, MediaType contentType) {
      // Yields the charset used for encoding and the content type actually sent. The type sent may
      // differ from the argument.
      Pair charsetAndType = MediaTypes.chooseCharset(contentType);
      Charset charset = (Charset) charsetAndType.component1();
      MediaType finalContentType = (MediaType) charsetAndType.component2();
      byte[] bytes = text.getBytes(charset);
      // The length comes from the encoded bytes, not the string length, so multibyte characters
      // are counted correctly.
      return create(bytes, finalContentType, 0, bytes.length);
    }

    // Applies the default arguments selected by the mask bits
    public static RequestBody create$default(Companion companion, MediaType contentType, byte[] content, int offset, int byteCount, int mask, Object marker) {
      if ((mask & 4) != 0) {
         offset = 0;
      }

      if ((mask & 8) != 0) {
         byteCount = content.length;
      }

      return companion.create(contentType, content, offset, byteCount);
   }

   /** Returns a new request body that transmits this byte array. */
    public final RequestBody create(MediaType contentType, byte[] content) {
      // Mask 12 sets both bits 4 and 8, so the 0, 0 passed here are ignored: offset becomes 0 and
      // byteCount becomes content.length.
      return create$default(this, contentType, content, 0, 0, 12, null);
    }

    /** Returns a new request body that transmits {@code content}. */
    public final RequestBody create(MediaType contentType, byte[] content, int offset, int byteCount) {
      return create(content, contentType, offset, byteCount);
    }

    // Applies the default arguments selected by the mask bits
    public static RequestBody create$default(Companion companion, byte[] content, MediaType contentType, int offset, int byteCount, int mask, Object marker) {
      if ((mask & 1) != 0) {
         contentType = null;
      }

      if ((mask & 2) != 0) {
         offset = 0;
      }

      if ((mask & 4) != 0) {
         byteCount = content.length;
      }

      return companion.create(content, contentType, offset, byteCount);
   }

   /** Returns a new request body that transmits this byte array. */
   public final RequestBody create(byte[] content, MediaType contentType, int offset, int byteCount) {
      // The range is checked here, so a bad offset or count fails when the body is created, not
      // when it is written.
      Util.checkOffsetAndCount(content.length, offset, byteCount);
      // The array is captured by reference. Later changes to content change what writeTo sends.
      return (RequestBody)(new RequestBody() {
         @Override
         public long contentLength() {
            return byteCount;
         }

         @Override
         public MediaType contentType() {
            return contentType;
         }

         @Override
         public void writeTo(ByteSink sink) {
            sink.write(content, offset, byteCount);
         }
      });
   }
  }
}
