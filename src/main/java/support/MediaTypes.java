package support;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import kotlin.Pair;
import okhttp3.MediaType;

public abstract class MediaTypes {

    /**
     * The charset to encode text with, and the content type to send: UTF-8 unless the type names a
     * charset that this runtime has; a type without a usable charset gets "; charset=utf-8"
     * added, and no type at all becomes text/plain.
     */
    public static Pair<Charset, MediaType> chooseCharset(MediaType contentType) {
        Charset charset = contentType == null ? null : contentType.charset(null);
        if (charset != null) {
            return new Pair<>(charset, contentType);
        }
        String type = contentType == null ? "text/plain" : contentType.toString();
        return new Pair<>(StandardCharsets.UTF_8, MediaType.parse(type + "; charset=utf-8"));
    }
}
