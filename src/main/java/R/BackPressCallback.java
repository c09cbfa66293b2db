/*
 * MainActivity's back handling: leaves fullscreen video first, then walks the WebView's history,
 * and otherwise closes the activity only on a second back within two seconds of the first.
 */
package R;

import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.galratro.app.MainActivity;

public final class BackPressCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public BackPressCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        if (activity.customView != null) {
            MainActivity.exitFullscreen(activity);
        } else if (activity.webView.canGoBack()) {
            activity.webView.goBack();
        } else if (System.currentTimeMillis() - activity.lastPressTime < 2000) {
            activity.finish();
        } else {
            activity.lastPressTime = System.currentTimeMillis();
            Toast.makeText(activity, "برای خروج، دوباره بازگشت را بزنید", Toast.LENGTH_SHORT).show();
        }
    }
}
