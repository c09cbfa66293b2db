/*
 * The update check BridgeCallTask runs off the UI thread: fetchUpdateJson GETs the site's
 * android_version.json with the saved token and the site cookie, and parseUpdateInfo turns its
 * reply into an UpdateInfo when it names an APK newer than this build.
 */
package R;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateChecker {
    /** This build's android:versionCode (the manifest's; a Gradle build's BuildConfig.VERSION_CODE). */
    public static final int VERSION_CODE = 1;

    /** The reply body on a 2xx status, else null; a network failure throws. */
    public static String fetchUpdateJson(String url, String token, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", System.getProperty("http.agent", "Android"));
            if (token != null && !StringsKt.isBlank(token)) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                return null;
            }
            return TextStreamsKt.readText(new InputStreamReader(connection.getInputStream(), Charsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /** An UpdateInfo when the JSON names an APK with a version code above VERSION_CODE, else null. */
    public static UpdateInfo parseUpdateInfo(String json) {
        try {
            JSONObject o = new JSONObject(json);
            int versionCode = o.optInt("version_code", 0);
            String apkUrl = o.optString("apk_url", "").trim();
            if (versionCode <= VERSION_CODE || apkUrl.isEmpty()) {
                return null;
            }
            List<String> changelog = new ArrayList<>();
            JSONArray lines = o.optJSONArray("changelog");
            for (int i = 0; lines != null && i < lines.length(); i++) {
                changelog.add(lines.optString(i));
            }
            return new UpdateInfo(apkUrl, versionCode, o.optString("sha256", ""), o.optLong("size_bytes", 0L), changelog, o.optBoolean("force_update", false));
        } catch (JSONException e) {
            return null;
        }
    }
}
