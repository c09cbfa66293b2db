/*
 * Hosts the web assistant in a full-screen WebView and connects it to native Android features.
 * onCreate sets up the splash, the system bars, the WebView settings and its clients, then loads
 * either the saved state or a start URL. Share intents are cut down to text plus at most six URIs
 * and passed to a single-thread executor. deliverPendingShare later hands the result to the page
 * once both pendingShare and shareReady are set. The floating-icon prompt, the fullscreen video
 * view and the auto-updater share activity state that onDestroy releases.
 */
package com.galratro.app;

import compat.EdgeToEdgeHelper;
import compat.DockHolder;
import compat.Api26InsetsController;
import compat.Api30InsetsController;
import compat.Api35InsetsController;
import compat.LegacyInsetsController;
import compat.SystemBarsInsetsListener;

import R.DownloadHandler;
import R.ClickHandler;
import R.MainActivityCallbacks;
import R.MainWebViewClient;
import R.MainChromeClient;
import R.BackPressCallback;
import R.DialogClickListener;
import R.MultiTaskRunnable;
import R.BackgroundTask2;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;

import kotlin.jvm.internal.Intrinsics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;

import app.activityresult.ContractActivityResultLauncher;

import base.LifecycleHook;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import update.AppState;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import splash.Api31SplashScreen;

import common.IoUtils;

public final class MainActivity extends LifecycleHook {
    /**
     * Assigned in onCreate; exitFullscreen throws if it is still null while a custom view is
     * showing.
     */
    public WebView webView;
    public FrameLayout rootContainer;
    public FrameLayout fullscreenContainer;
    public LinearLayout splashOverlay;
    public LinearLayout errorOverlay;
    public Button retryButton;

    /**
     * customView and customViewCallback are set and cleared together; exitFullscreen uses a
     * non-null customView as its sign that fullscreen is active.
     */
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Must be answered exactly once; onDestroy sends null so a chooser that is still open is
     * reported as cancelled.
     */
    public ValueCallback filePathCallback;
    public Uri cameraImageUri;

    /**
     * onDestroy denies it if it is still unanswered, so the page is not left waiting on it.
     */
    public PermissionRequest pendingPermissionRequest;
    public ArtinAndroidBridge androidBridge;
    public AppState autoUpdater;
    public long lastPressTime;
    /**
     * Per-instance guard that makes hideSplash run its fade at most once.
     */
    public boolean splashDismissed = false;
    /**
     * Stops the overlay prompt from being built twice in one activity instance, even for manual
     * requests; the persisted overlay_prompted flag only guards automatic prompts.
     */
    public boolean overlayPromptShown = false;
    /**
     * Delivered only when shareReady is also true; deliverPendingShare clears it so each share
     * reaches the page once.
     */
    public String pendingShare = null;
    public boolean shareReady = false;

    /**
     * One thread, so shared-content tasks run one at a time in arrival order; onDestroy interrupts
     * any that are still running.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Stays empty if the asset cannot be read, and injectBridgeScript skips blank scripts, so a
     * failed read means no bridge code is evaluated.
     */
    public String bridgeScript = "";

    /**
     * The launchers are field initializers, so they are all registered while the activity is
     * constructed, before onCreate runs. Each is told apart only by the integer given to
     * MainActivityCallbacks.
     */
    public final ContractActivityResultLauncher fileChooserLauncher = registerForResult(
        new ActivityResultContracts(3), new MainActivityCallbacks(this, 0)
    );

    public final ContractActivityResultLauncher mediaChooserLauncher = registerForResult(
        new ActivityResultContracts(1), new MainActivityCallbacks(this, 1)
    );

    public final ContractActivityResultLauncher notificationPermissionLauncher = registerForResult(
        new ActivityResultContracts(2), new MainActivityCallbacks(this, 2)
    );

    public final ContractActivityResultLauncher documentLauncher = registerForResult(
        new ActivityResultContracts(3), new MainActivityCallbacks(this, 3)
    );

    public final ContractActivityResultLauncher settingsLauncher = registerForResult(
        new ActivityResultContracts(3), new MainActivityCallbacks(this, 4)
    );

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Splash screen setup differs from API 31 on.
        (Build.VERSION.SDK_INT >= 31
            ? new Api31SplashScreen(this)
            : new DockHolder(22, this)).install();
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= 35) {
            EdgeToEdgeHelper.applyApi35(window);
        } else if (Build.VERSION.SDK_INT >= 30) {
            EdgeToEdgeHelper.applyApi30(window);
        } else {
            // Below API 30 the legacy flags (layout stable, hide navigation, fullscreen layout)
            // draw the content behind the status and navigation bars.
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(
                decorView.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            );
        }

        getWindow().setStatusBarColor(Color.parseColor("#0B1020"));
        getWindow().setNavigationBarColor(Color.parseColor("#0B1020"));
        Window barsWindow = getWindow();
        getWindow().getDecorView();
        // System bar controller matching the running API level.
        IoUtils insetsController;
        if (Build.VERSION.SDK_INT >= 35) {
            insetsController = new Api35InsetsController(barsWindow);
        } else if (Build.VERSION.SDK_INT >= 30) {
            insetsController = new Api30InsetsController(barsWindow);
        } else if (Build.VERSION.SDK_INT >= 26) {
            insetsController = new Api26InsetsController(barsWindow);
        } else {
            insetsController = new LegacyInsetsController(barsWindow);
        }
        // The concrete controller is chosen by API level above; both calls go through the shared
        // IoUtils type.
        insetsController.configureBars();
        insetsController.configureAppearance();

        // The view lookups below depend on this layout having been inflated first.
        setContentView(R.layout.activity_main);

        rootContainer = findViewById(R.id.rootContainer);
        webView = findViewById(R.id.webView);
        fullscreenContainer = findViewById(R.id.fullscreenContainer);
        splashOverlay = findViewById(R.id.splashOverlay);
        errorOverlay = findViewById(R.id.offlineLayout);
        retryButton = findViewById(R.id.retryButton);

        // Created before the script read and before addJavascriptInterface, which exposes this
        // object to page scripts under the name ArtinAndroid.
        androidBridge = new ArtinAndroidBridge(this);
        autoUpdater = new AppState(this, new MainActivityCallbacks(this, 5));

        try {
            InputStream is = getAssets().open("android-bridge.js");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charsets.UTF_8), 8192);
            try {
                // If the read throws, the reader is closed with that throwable attached and the
                // error is rethrown to the outer catch. That catch resets bridgeScript so that no
                // partial script is kept.
                bridgeScript = TextStreamsKt.readText(reader);
            } catch (Throwable th) {
                try {
                    throw th;
                } catch (Throwable th2) {
                    CloseableKt.closeFinally(reader, th);
                    throw th2;
                }
            }
            CloseableKt.closeFinally(reader, null);
        } catch (Exception e) {
            bridgeScript = "";
        }

        SystemBarsInsetsListener insetsListener = new SystemBarsInsetsListener(5);
        // Window insets for the whole screen are applied through the root container, not the
        // WebView.
        rootContainer.setOnApplyWindowInsetsListener(insetsListener);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.setBackgroundColor(Color.parseColor("#0B1020"));
        webView.addJavascriptInterface(androidBridge, "ArtinAndroid");

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Chosen once at creation: LOAD_DEFAULT when online, LOAD_CACHE_ELSE_NETWORK when offline,
        // so a later reconnect does not change the mode.
        settings.setCacheMode(androidBridge.isOnline() ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        String userAgentString = settings.getUserAgentString();
        Intrinsics.checkNotNullExpressionValue(userAgentString, "getUserAgentString(...)");
        // Removes the WebView marker from the default agent; for example "...Android 14; wv)
        // AppleWebKit..." becomes "...Android 14) AppleWebKit...".
        String userAgent = StringsKt.trim(
            StringsKt.replace(userAgentString, "; wv", "", false)
        ).toString();
        settings.setUserAgentString(userAgent);
        String trimmed = StringsKt.trim(userAgent).toString();
        // Only a non-blank agent is saved, so an earlier saved value is never overwritten with an
        // empty one.
        if (!StringsKt.isBlank(trimmed)) {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("artin_ai_native_prefs", Context.MODE_PRIVATE);
            Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
            prefs.edit().putString("web_user_agent", trimmed).apply();
        }

        webView.setWebViewClient(new MainWebViewClient(this, 0));
        webView.setWebChromeClient(new MainChromeClient(this));
        webView.setDownloadListener(new DownloadHandler(this));

        onBackPressedDispatcher.getValue().addCallback(this, new BackPressCallback(this));

        retryButton.setOnClickListener(new ClickHandler(1, this));

        // On recreation the saved WebView history is restored and the splash is hidden right away
        // instead of loading the start URL again.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
            hideSplash();
        } else {
            Intent launchIntent = getIntent();
            webView.loadUrl(resolveStartUrl(launchIntent));
        }

        // Only on a fresh start: a recreated activity's launch intent, such as a share, was
        // already handled by the instance before it.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }

        // On API 33 and later, a missing notification permission is requested first, and the
        // overlay prompt is not shown from here in that case.
        if (Build.VERSION.SDK_INT >= 33
            && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
        } else {
            showOverlayPrompt(false);
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // Updated so that later getIntent calls see this intent and not the one that launched the
        // activity.
        setIntent(intent);
        handleIntent(intent);
        String dataString = intent.getDataString();
        if (dataString != null
            && !StringsKt.isBlank(dataString)
            && StringsKt.equals(Uri.parse(dataString).getScheme(), "https", true)
            && StringsKt.equals(Uri.parse(dataString).getHost(), "assistant.example", true)) {
            webView.loadUrl(dataString);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        webView.onResume();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("artin_ai_native_prefs", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
        // Restarts the floating service on each resume when the preference allows it (default
        // true) and the overlay permission has since been granted.
        if (prefs.getBoolean("floating_enabled", true) && Settings.canDrawOverlays(this)) {
            IoUtils.startFloatingService(this);
        }
    }

    @Override
    public final void onPause() {
        // Cookies are written to storage before the WebView pauses, so a session survives if the
        // process is killed while in the background.
        CookieManager.getInstance().flush();
        webView.onPause();
        super.onPause();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        Intrinsics.checkNotNullParameter(outState, "outState");
        super.onSaveInstanceState(outState);
        // The WebView state saved here is restored in onCreate when savedInstanceState is not
        // null.
        webView.saveState(outState);
    }

    @Override
    public final void onDestroy() {
        if (pendingPermissionRequest != null) {
            pendingPermissionRequest.deny();
        }
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }

        executor.shutdownNow();

        // Throws if onCreate never assigned the updater. Otherwise it sets the updater's cancelled
        // flag, dismisses its dialog and interrupts its executor, so no update work outlives the
        // activity.
        AppState updater = autoUpdater;
        if (updater == null) {
            Intrinsics.throwUninitializedPropertyAccessException("autoUpdater");
            throw null;
        }
        updater.cancelled.set(true);
        AlertDialog dialog = updater.promptDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        updater.executor.shutdownNow();

        androidBridge.shutdown();
        // The bridge is shut down before the WebView is destroyed, and both happen before
        // super.onDestroy.
        webView.destroy();
        super.onDestroy();
    }

    public final void injectBridgeScript(WebView view) {
        if (view != null && !StringsKt.isBlank(bridgeScript)) {
            // Runs the asset script in the page's current document; it is called again before each
            // share delivery.
            view.evaluateJavascript(bridgeScript, null);
        }
    }

    public final void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action != null) {
            // The hash only picks a branch; each case still compares the full string. SEND and
            // SEND_MULTIPLE fall through to share handling, and every other action returns.
            switch (action.hashCode()) {
                case -58484670:
                    if (!action.equals("android.intent.action.SEND_MULTIPLE")) {
                        return;
                    }
                    break;
                case 1156870871:
                    if (action.equals("com.galratro.app.ACTION_ENABLE_FLOATING")) {
                        // Turns the floating preference on and clears the prompted flag, then asks
                        // with manual true so the persisted guard cannot suppress the dialog.
                        IoUtils.getPrefs(this).edit().putBoolean("floating_enabled", true).apply();
                        IoUtils.getPrefs(this).edit().putBoolean("overlay_prompted", false).apply();
                        showOverlayPrompt(true);
                        return;
                    }
                    return;
                case -1173264947:
                    if (!action.equals("android.intent.action.SEND")) {
                        return;
                    }
                    break;
                default:
                    return;
            }

            String subject = intent.getStringExtra("android.intent.extra.SUBJECT");
            if (subject == null) subject = "";
            subject = StringsKt.trim(subject).toString();

            String body = intent.getStringExtra("android.intent.extra.TEXT");
            if (body == null) body = "";
            body = StringsKt.trim(body).toString();

            String text;
            // Subject "Title" with body "Read this" gives "Title\nRead this". When the body
            // already contains the subject, only the body is kept. An empty body leaves just the
            // subject.
            if (subject.length() > 0 && body.length() > 0 && !StringsKt.contains(body, subject, false)) {
                text = subject + "\n" + body;
            } else if (body.length() > 0) {
                text = body;
            } else {
                text = subject;
            }

            List<Uri> uris = new ArrayList<>();
            if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.SEND")) {
                Uri stream = intent.getParcelableExtra("android.intent.extra.STREAM");
                if (stream != null) {
                    uris.add(stream);
                }
            } else if (Intrinsics.areEqual(intent.getAction(), "android.intent.action.SEND_MULTIPLE")) {
                List<Uri> streams = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
                if (streams != null) {
                    // Only the first six shared streams are passed on.
                    List clipped;
                    // Copies at most six items; for 10 shared streams only the first 6 are kept.
                    // Lists of six or fewer are converted whole.
                    if (6 < streams.size()) {
                        List<Uri> subList = new ArrayList<>(6);
                        int i = 0;
                        for (Uri item : streams) {
                            subList.add(item);
                            i++;
                            if (i == 6) break;
                        }
                        int size = subList.size();
                        clipped = size != 0
                            ? (size != 1
                                ? subList
                                : CollectionsKt.listOf(subList.get(0)))
                            : EmptyList.INSTANCE;
                    } else {
                        clipped = CollectionsKt.toList(streams);
                    }
                    uris.addAll(clipped);
                }
            }

            // A share with neither text nor streams is dropped without starting a task.
            if (text.length() != 0 || !uris.isEmpty()) {
                BackgroundTask2 task = new BackgroundTask2(uris, this, text, 4);
                executor.execute(task);
            }
        }
    }

    public final void deliverPendingShare() {
        // Both conditions must hold; whichever of them is set last has to call this again for
        // delivery to happen.
        if (pendingShare == null) return;
        if (!shareReady) return;
        String encoded = pendingShare;
        // Cleared before evaluation so a repeated call cannot deliver the same share twice.
        pendingShare = null;
        injectBridgeScript(webView);
        // The value is inserted unquoted as the call argument, so pendingShare must already hold a
        // complete JavaScript expression, such as a quoted JSON string.
        webView.evaluateJavascript("(function(){ if (window.__artinReceiveShare) { window.__artinReceiveShare(" + encoded + "); } })();", null);
    }

    public final void hideSplash() {
        if (splashDismissed) return;
        splashDismissed = true;
        // Fades the overlay out over 220 ms; the end action runs only after the animation
        // finishes.
        splashOverlay.animate().alpha(0.0f).setDuration(220L).withEndAction(new MultiTaskRunnable(1, this)).start();
    }

    public final void showOverlayPrompt(boolean manual) {
        // Automatic calls respect the floating preference; manual calls skip this check.
        if (!IoUtils.getPrefs(this).getBoolean("floating_enabled", true) && !manual) return;
        // If the overlay permission is already granted, the service starts and no dialog is built.
        if (Settings.canDrawOverlays(this)) {
            IoUtils.startFloatingService(this);
            return;
        }
        if (overlayPromptShown) return;
        if (!manual && IoUtils.getPrefs(this).getBoolean("overlay_prompted", false)) return;
        overlayPromptShown = true;
        // Marked both in memory and in preferences before the dialog is shown, so a quick second
        // call or a later launch does not prompt again.
        IoUtils.getPrefs(this).edit().putBoolean("overlay_prompted", true).apply();

        float density = getResources().getDisplayMetrics().density;
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        // Sizes are in dp scaled by density; at density 2.0, 22 becomes 44 px and 18 becomes 36
        // px, and the cast truncates fractions.
        int px22 = (int) (22 * density);
        int px18 = (int) (18 * density);
        int px20 = (int) (20 * density);
        card.setPadding(px22, px20, px22, px18);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.parseColor("#0F172A"));
        cardBg.setCornerRadius(22f * density);
        cardBg.setStroke((int) (1 * density), Color.parseColor("#3860A5FA"));
        card.setBackground(cardBg);

        TextView title = new TextView(this);
        title.setText("\u0641\u0639\u0627\u0644\u200c\u0633\u0627\u0632\u06cc \u0622\u06cc\u06a9\u0648\u0646 \u0633\u0631\u06cc\u0639 \u06a9\u0646\u0627\u0631 \u06af\u0648\u0634\u06cc");
        title.setTextColor(Color.parseColor("#F8FAFC"));
        title.setTextSize(17);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setTextDirection(View.TEXT_DIRECTION_RTL);

        TextView body = new TextView(this);
        body.setText("\u0628\u0627 \u062a\u0627\u06cc\u06cc\u062f \u062f\u0633\u062a\u0631\u0633\u06cc \u0646\u0645\u0627\u06cc\u0634 \u0631\u0648\u06cc \u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0647\u0627\u060c \u06cc\u06a9 \u0622\u06cc\u06a9\u0648\u0646 \u06a9\u0648\u0686\u06a9 \u0648 \u0634\u06cc\u0634\u0647\u200c\u0627\u06cc \u06a9\u0646\u0627\u0631 \u0635\u0641\u062d\u0647 \u06af\u0648\u0634\u06cc \u0627\u0636\u0627\u0641\u0647 \u0645\u06cc\u200c\u0634\u0648\u062f \u062a\u0627 \u0628\u062f\u0648\u0646 \u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u0627\u067e\u060c \u062f\u0631 \u0647\u0631 \u0635\u0641\u062d\u0647\u200c\u0627\u06cc \u0628\u0627 \u0645\u062f\u0644 Gemini 4 Live \u0635\u062d\u0628\u062a \u06a9\u0646\u06cc\u062f\u060c \u0635\u0641\u062d\u0647 \u0631\u0627 \u0628\u0647 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0628\u06af\u0630\u0627\u0631\u06cc\u062f \u06cc\u0627 \u0645\u06cc\u06a9\u0631\u0648\u0641\u0646 \u0631\u0627 \u0645\u06cc\u0648\u062a \u06a9\u0646\u06cc\u062f.\n(\u0628\u0627 \u0646\u06af\u0647 \u062f\u0627\u0634\u062a\u0646 \u062f\u0633\u062a \u0631\u0648\u06cc \u0622\u06cc\u06a9\u0648\u0646 \u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u06cc\u062f \u0647\u0631 \u0632\u0645\u0627\u0646 \u0622\u0646 \u0631\u0627 \u063a\u06cc\u0631\u0641\u0639\u0627\u0644 \u06a9\u0646\u06cc\u062f)");
        body.setTextColor(Color.parseColor("#CBD5E1"));
        body.setTextSize(13.5f);
        body.setLineSpacing(4 * density, 1.0f);
        body.setPadding(0, (int) (10 * density), 0, px18);
        body.setTextDirection(View.TEXT_DIRECTION_RTL);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        // The dialog is created before the buttons because both click listeners need a reference
        // to it.
        final AlertDialog dialog = new AlertDialog.Builder(this)
            .setView(card)
            .setCancelable(true)
            .create();
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window lets the card's rounded, stroked background show instead of the
            // default dialog frame.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        Button dismissBtn = new Button(this);
        dismissBtn.setText("\u0641\u0639\u0644\u0627\u064b \u0646\u0647");
        dismissBtn.setAllCaps(false);
        dismissBtn.setTextColor(Color.parseColor("#94A3B8"));
        dismissBtn.setBackgroundColor(Color.TRANSPARENT);
        dismissBtn.setOnClickListener(new ClickHandler(0, dialog));

        Button enableBtn = new Button(this);
        enableBtn.setText("\u0641\u0639\u0627\u0644\u200c\u0633\u0627\u0632\u06cc");
        enableBtn.setAllCaps(false);
        enableBtn.setTextColor(Color.WHITE);
        GradientDrawable btnBg = new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{Color.parseColor("#2563EB"), Color.parseColor("#7C3AED")}
        );
        btnBg.setCornerRadius(12f * density);
        enableBtn.setBackground(btnBg);
        int px8 = (int) (8 * density);
        enableBtn.setPadding(px18, px8, px18, px8);
        enableBtn.setOnClickListener(new DialogClickListener(dialog, this));

        buttons.addView(dismissBtn);
        buttons.addView(enableBtn);
        card.addView(title);
        card.addView(body);
        card.addView(buttons);
        // The card was set as the dialog view before its children were added; they still appear
        // because they are added before show.
        dialog.show();
    }

    /**
     * Reverses entering fullscreen: it removes the custom view, hides the container, shows the
     * WebView again and notifies the chrome callback. Both fields are then cleared, so a second
     * call does nothing.
     */
    public static final void exitFullscreen(MainActivity activity) {
        View customView = activity.customView;
        if (customView != null) {
            ViewGroup container = activity.fullscreenContainer;
            if (container != null) {
                container.removeView(customView);
                View containerView = activity.fullscreenContainer;
                if (containerView != null) {
                    containerView.setVisibility(View.GONE);
                    View webView = activity.webView;
                    if (webView != null) {
                        webView.setVisibility(View.VISIBLE);
                        WebChromeClient.CustomViewCallback callback = activity.customViewCallback;
                        if (callback != null) {
                            callback.onCustomViewHidden();
                        }
                        activity.customView = null;
                        activity.customViewCallback = null;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("fullscreenContainer");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("fullscreenContainer");
                throw null;
            }
        }
    }

    public static final void openExternalLink(MainActivity activity, Uri uri) {
        activity.getClass();
        try {
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            // The target app opens in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, "\u0627\u067e\u0644\u06cc\u06a9\u06cc\u0634\u0646\u06cc \u0628\u0631\u0627\u06cc \u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u0627\u06cc\u0646 \u0644\u06cc\u0646\u06a9 \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f.", Toast.LENGTH_SHORT).show();
        }
    }

    public static String resolveStartUrl(Intent intent) {
        String dataString;
        if (intent != null) {
            dataString = intent.getDataString();
        } else {
            dataString = null;
        }
        if (dataString != null && !StringsKt.isBlank(dataString) && StringsKt.equals(Uri.parse(dataString).getScheme(), "https", true) && StringsKt.equals(Uri.parse(dataString).getHost(), "assistant.example", true)) {
            return dataString;
        }
        return "https://assistant.example/";
    }
}
