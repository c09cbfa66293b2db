/*
 * Passes WebView downloads to the app's native bridge with a guessed file name and the saved auth
 * token, and handles nothing but http and https URLs. The token is read from the same preferences
 * file that the activity callbacks write to.
 */
package R;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.galratro.app.ArtinAndroidBridge;
import com.galratro.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class DownloadHandler implements DownloadListener {
    public final MainActivity activity;

    public DownloadHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String dlUrl, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            Intrinsics.checkNotNull(dlUrl);
            // Other schemes, for example blob: or data:, are dropped without notice.
            if (!dlUrl.startsWith("http://") && !dlUrl.startsWith("https://")) {
                return;
            }
            // The file name is built from the URL, the Content-Disposition header and the MIME
            // type.
            String fileName = URLUtil.guessFileName(dlUrl, contentDisposition, mimeType);
            ArtinAndroidBridge bridge = this.activity.androidBridge;
            // If the bridge is not set, throwUninitializedPropertyAccessException ends the method, so no
            // download starts.
            if (bridge == null) {
                Intrinsics.throwUninitializedPropertyAccessException("androidBridge");
                throw null;
            }
            Intrinsics.checkNotNull(fileName);
            SharedPreferences prefs = this.activity.getApplicationContext().getSharedPreferences("artin_ai_native_prefs", Context.MODE_PRIVATE);
            Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
            // A missing token becomes an empty string, so the bridge always gets a non-null value.
            String token = prefs.getString("auth_token", "");
            if (token == null) {
                token = "";
            }
            bridge.downloadUrl(dlUrl, fileName, StringsKt.trim(token).toString());
    }
}
