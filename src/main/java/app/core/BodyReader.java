package app.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;

/**
 * withFallback block for update metadata: GETs the URL and returns the body of a 2xx answer as text.
 * The connection is always disconnected; any other status throws, so the next network or origin is tried.
 */
public final class BodyReader implements Function1<HttpURLConnection, String> {

    @Override
    public String invoke(HttpURLConnection connection) {
        try {
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                return TextStreamsKt.readText(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            connection.disconnect();
        }
    }
}
