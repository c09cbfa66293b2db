/*
 * Steers navigation and page events for MainActivity's WebViews: kind 0 serves the main view and
 * any other value serves secondary views. In the main view, http and https links to the app host
 * load in place and everything else goes to openExternalLink. Finishing or showing a page hides
 * the error overlay and splash and injects the bridge script again, while an error on the main
 * frame shows the overlay, which the rest of that failed load leaves up. The first page to finish
 * also starts a one-time update check on the updater's executor, passing the auth token and site
 * cookie. Secondary views never show a page: they hand each link to the main view or an external
 * handler and then destroy themselves.
 */
package R;

import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galratro.app.MainActivity;

import common.IoUtils;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import update.AppState;

import java.util.Locale;

/**
 * Handles page events of the main WebView ({@code kind} 0) and of secondary WebViews.
 */
public final class MainWebViewClient extends WebViewClient {
    public final int kind;
    public final MainActivity activity;
    /** Set by a main-frame error; the page of that load, shown or finished, keeps the overlay. */
    private boolean mainFrameFailed;

    /** {@code kind} selects which behaviour runs. */
    public MainWebViewClient(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        switch (kind) {
            case 0: {
            Intrinsics.checkNotNullParameter(v, "view");
            Intrinsics.checkNotNullParameter(req, "request");
            Uri uri = req.getUrl();
            // With no URL, false lets the WebView load normally.
            if (uri == null) {
                return false;
            }
            String scheme = uri.getScheme();
            String lowerScheme = scheme != null ? scheme.toLowerCase(Locale.ROOT) : null;
            if (lowerScheme == null) {
                lowerScheme = "";
            }
            String host = uri.getHost();
            String lowerHost = host != null ? host.toLowerCase(Locale.ROOT) : null;
            if (lowerHost == null) {
                lowerHost = "";
            }
            boolean isHttp = lowerScheme.equals("http");
            if (isHttp || lowerScheme.equals("https")) {
                String appHost = "webapp.example".toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(appHost, "toLowerCase(...)");
                if (lowerHost.equals(appHost)) {
                    return false;
                }
                MainActivity.openExternalLink(activity, uri);
                return true;
            }
            // Other schemes, such as mailto: or tel:, always go to openExternalLink and never load
            // in the WebView.
            MainActivity.openExternalLink(activity, uri);
            return true;
            }
            default: {
                Intrinsics.checkNotNullParameter(v, "v");
                Intrinsics.checkNotNullParameter(req, "req");
                Uri uri = req.getUrl();
                if (uri != null) {
                    // Links to the site open in the main WebView, others externally.
                    boolean isAppHost = StringsKt.equals(uri.getHost(), "webapp.example", false);
                    if (isAppHost) {
                        WebView webView = activity.webView;
                        if (webView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("webView");
                            throw null;
                        }
                        webView.loadUrl(uri.toString());
                    } else {
                        MainActivity.openExternalLink(activity, uri);
                    }
                    // The secondary view is destroyed after handling its first non-null URL,
                    // whichever branch ran; it always returns true, so it never loads anything
                    // itself.
                    v.destroy();
                }
                return true;
            }
        }
    }

    @Override // android.webkit.WebViewClient
    public void onPageFinished(WebView view, String url) {
        switch (kind) {
            case 0: {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onPageFinished(view, url);
        // shareReady is set and the bridge injected before deliverPendingShare runs at the end of
        // this block; the error page of a failed load takes no share, which waits for a page that
        // loads.
        activity.shareReady = !mainFrameFailed;
        activity.injectBridgeScript(view);
        View offlineView = activity.errorOverlay;
        if (offlineView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("errorOverlay");
            throw null;
        }
        if (!mainFrameFailed) {
            offlineView.setVisibility(View.GONE);
        }
        mainFrameFailed = false;
        activity.hideSplash();
        // Writes cookies to storage, so the session survives if the process is killed.
        CookieManager.getInstance().flush();
        activity.deliverPendingShare();
        // Starts the update check only once.
        AppState updater = activity.autoUpdater;
        if (updater == null) {
            Intrinsics.throwUninitializedPropertyAccessException("autoUpdater");
            throw null;
        }
        // compareAndSet from false to true lets only the first finished page start the check;
        // later loads skip it.
        if (updater.checkStarted.compareAndSet(false, true)) {
            // The timestamp makes each request URL unique, which avoids a cached reply.
            final String urlString = "https://webapp.example/android_version.json?t=" + System.currentTimeMillis();
            final String token = IoUtils.readAuthToken(updater.activity);
            String cookie = null;
            try {
                // The cookie is looked up with a trailing slash, then without; an exception leaves
                // it null and the check still runs.
                cookie = CookieManager.getInstance().getCookie("https://webapp.example/");
                if (cookie == null) {
                    cookie = CookieManager.getInstance().getCookie("https://webapp.example");
                }
            } catch (Exception unused) {
            }
            // The request runs on updater.executor, off the UI thread, in a BridgeCallTask given
            // the URL, token, cookie and updater.
            updater.executor.execute(new BridgeCallTask(urlString, token, cookie, updater));
        }
                return;
            }
            default:
                // Secondary views keep the default behaviour.
                super.onPageFinished(view, url);
                return;
        }
    }

    @Override // android.webkit.WebViewClient
    public void onPageCommitVisible(WebView view, String url) {
        switch (kind) {
            case 0: {
                Intrinsics.checkNotNullParameter(view, "view");
                super.onPageCommitVisible(view, url);
                // This fires before onPageFinished, so the splash goes as soon as content is
                // drawn; the bridge is injected here and again when the page finishes.
                CookieManager.getInstance().flush();
                activity.injectBridgeScript(view);
                View offlineView = activity.errorOverlay;
                if (offlineView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("errorOverlay");
                    throw null;
                }
                if (!mainFrameFailed) {
                    offlineView.setVisibility(View.GONE);
                }
                activity.hideSplash();
                return;
            }
            default:
                super.onPageCommitVisible(view, url);
                return;
        }
    }

    @Override // android.webkit.WebViewClient
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        switch (kind) {
            case 0: {
                Intrinsics.checkNotNullParameter(view, "view");
                Intrinsics.checkNotNullParameter(request, "request");
                Intrinsics.checkNotNullParameter(error, "error");
                super.onReceivedError(view, request, error);
                // Only main-frame failures show the overlay; errors on subresources such as images
                // are ignored.
                if (request.isForMainFrame()) {
                    activity.hideSplash();
                    View offlineView = activity.errorOverlay;
                    if (offlineView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("errorOverlay");
                        throw null;
                    }
                    // ClickHandler with a non-zero kind hides the overlay again and reloads.
                    offlineView.setVisibility(View.VISIBLE);
                    mainFrameFailed = true;
                }
                return;
            }
            default:
                super.onReceivedError(view, request, error);
                return;
        }
    }
}
