/*
 * The app's shared helpers: its preferences file, the floating service start, the saved login
 * (auth_token and session_id, which the page sets through the bridge) and the user agent that the
 * WebView last reported. MainActivity also uses the type for the system-bar controller it picks by
 * API level, whose two calls the subclasses in compat implement.
 */
package common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.WebSettings;

import com.galratro.app.ArtinFloatingService;

import kotlin.text.StringsKt;

public abstract class IoUtils {

    public abstract void configureBars();

    public abstract void configureAppearance();

    public static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("artin_ai_native_prefs", Context.MODE_PRIVATE);
    }

    public static void startFloatingService(Context context) {
        Intent intent = new Intent(context, ArtinFloatingService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static String readAuthToken(Context context) {
        String token = getPrefs(context).getString("auth_token", "");
        return StringsKt.trim(token == null ? "" : token).toString();
    }

    public static String readSession(Context context) {
        String session = getPrefs(context).getString("session_id", "");
        return session == null ? "" : session;
    }

    /** The agent MainActivity saved from its WebView, else the framework's default one. */
    public static String getUserAgent(Context context) {
        String saved = getPrefs(context).getString("web_user_agent", "");
        if (saved != null && !StringsKt.isBlank(saved)) {
            return saved;
        }
        return WebSettings.getDefaultUserAgent(context);
    }
}
