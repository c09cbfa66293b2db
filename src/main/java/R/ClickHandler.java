/*
 * One click listener with two uses, picked by kind. Kind 0 dismisses the AlertDialog held in
 * target. Any other value treats target as MainActivity: it hides the error overlay and reloads
 * the start page that the activity's intent resolves to.
 */
package R;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import com.galratro.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                ((AlertDialog) target).dismiss();
                break;
            }
            default: {
                MainActivity activity = (MainActivity) target;
                View overlay = activity.errorOverlay;
                if (overlay == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("errorOverlay");
                    throw null;
                }
                // The overlay takes no layout space while the page reloads.
                overlay.setVisibility(View.GONE);
                WebView webView = activity.webView;
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                // A retry loads the URL derived from the current intent, not the page that failed.
                webView.loadUrl(MainActivity.resolveStartUrl(activity.getIntent()));
                break;
            }
        }
    }
}
