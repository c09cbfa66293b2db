// Test helper for the stand-in server (stubs/server): changes its settings, reads the requests it recorded.
package stubserver;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

public final class StubServer {
    /** Merges the JSON object of settings into the server's current ones. */
    public static void configure(String json) {
        call("config", json);
    }

    /** Restores the default settings and forgets the recorded requests. */
    public static void reset() {
        call("config", "{\"reset\":true}");
    }

    /** The last recorded request whose path starts with pathPrefix, or null when there is none. */
    public static JSONObject lastRequest(String pathPrefix) {
        return lastRequest(pathPrefix, "");
    }

    /** The same for an assistant API action; "n" in a recorded request numbers it in order. */
    public static JSONObject lastRequest(String pathPrefix, String action) {
        return call("last?path=" + URLEncoder.encode(pathPrefix, StandardCharsets.UTF_8) + "&action=" + action, null);
    }

    private static JSONObject call(String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://webapp.example/__stub/" + path).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (c.getResponseCode() == 404) return null;
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server: " + e, e);
        }
    }
}
