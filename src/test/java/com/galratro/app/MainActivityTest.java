/* MainActivity's jobs under Robolectric, through the activity's own views and clients. */
package com.galratro.app;

import static android.Manifest.permission.*;
import static android.content.Intent.*;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.*;
import android.net.*;
import android.os.*;
import android.provider.*;
import android.util.Base64;
import android.view.*;
import android.webkit.*;

import common.IoUtils;

import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs MainActivity under Robolectric and checks each of its jobs through its own views, WebView
 * clients, JavaScript bridge and share intake. The helpers build the activity from an intent,
 * reach the shadow WebView's clients, and fake the request, error, chooser and permission objects
 * the framework would pass. Work the activity runs on its executor is waited for either by polling
 * with waitFor or by queuing an empty task behind it and then idling the main looper. Tests that
 * let a page finish loading first mark the auto-updater as started, so no update check runs.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page the activity loads by default; only https links on its host replace it.
     */
    static final String START = "https://assistant.example/";
    final Application app = RuntimeEnvironment.getApplication();

    static ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static MainActivity launch(String data) {
        // A null data string still gives an ACTION_VIEW intent, just one with no Uri.
        return start(new Intent(ACTION_VIEW, data == null ? null : Uri.parse(data))).get();
    }

    static ShadowWebView web(MainActivity a) { return shadowOf(a.webView); }

    static WebViewClient client(MainActivity a) { return web(a).getWebViewClient(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart, idling the main looper after each try, so about 10 s
        // in all before the final assert fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++, idle()) Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    /** Answers the last permission request as the system does. */
    static void answer(MainActivity a, int... results) {
        ShadowActivity.PermissionsRequest p = shadowOf(a).getLastRequestedPermission();
        // Sends the answer through the result path that Activity.requestPermissions uses, with -1
        // as the result code and the names and results packed as the system packs them.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", p.requestCode, -1, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, p.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    static WebResourceRequest req(String url, boolean mainFrame) {
        // A WebResourceRequest carrying only a Uri and the main-frame flag; it is never a redirect
        // and always has a gesture.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return null; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * -2 is WebViewClient.ERROR_HOST_LOOKUP.
     */
    static final WebResourceError ERROR = new WebResourceError() {
        public int getErrorCode() { return -2; }
        public CharSequence getDescription() { return "offline"; }
    };

    @Test
    public void startPageFollowsTheAssistantLinkOnly() {
        assertEquals(START, web(launch(null)).getLastLoadedUrl());
        assertEquals(START + "chat/42", web(launch(START + "chat/42")).getLastLoadedUrl());
        // The same path over http is not followed, and neither is another host: both fall back to
        // START.
        assertEquals(START, web(launch("http://assistant.example/chat/42")).getLastLoadedUrl());
        MainActivity a = launch("https://x.example/x");
        assertEquals(START, web(a).getLastLoadedUrl());
        a.onNewIntent(new Intent(ACTION_VIEW, Uri.parse(START + "chat/7")));
        assertEquals(START + "chat/7", web(a).getLastLoadedUrl());
        a.onNewIntent(new Intent(ACTION_VIEW, Uri.parse("http://assistant.example/chat/8")));
        // onNewIntent follows the same rule, so the http link leaves chat/7 loaded.
        assertEquals(START + "chat/7", web(a).getLastLoadedUrl());
    }

    @Test
    public void pageEventsHideSplashShowOfflineAndRouteLinks() {
        MainActivity a = launch(null);
        WebViewClient c = client(a);
        c.onPageCommitVisible(a.webView, START);
        assertEquals(VISIBLE, a.splashOverlay.getVisibility());
        // The splash stays up when the page commits and hides only once 300 ms have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(GONE, a.splashOverlay.getVisibility());
        // Errors on sub-resources are ignored; only a main-frame error shows the offline overlay.
        c.onReceivedError(a.webView, req(START + "logo.png", false), ERROR);
        assertEquals(GONE, a.errorOverlay.getVisibility());
        c.onReceivedError(a.webView, req(START, true), ERROR);
        assertEquals(VISIBLE, a.errorOverlay.getVisibility());
        a.webView.loadUrl(START + "chat/1");
        a.retryButton.performClick();
        assertEquals(GONE, a.errorOverlay.getVisibility());
        // Retry reloads START, not the chat/1 page loaded just before it.
        assertEquals(START, web(a).getLastLoadedUrl());
        c.onReceivedError(a.webView, req(START, true), ERROR);
        a.autoUpdater.checkStarted.set(true); // no update prompt arriving in a later test
        c.onPageCommitVisible(a.webView, START);
        c.onPageFinished(a.webView, START);
        // After an error, the first onPageFinished keeps the overlay, and only the next one hides
        // it.
        assertEquals(VISIBLE, a.errorOverlay.getVisibility());
        c.onPageFinished(a.webView, START);
        assertEquals(GONE, a.errorOverlay.getVisibility());

        // webapp.example links stay in the WebView, while the loop shows that other hosts, mailto
        // and tel links go to an outside activity carrying the same data.
        assertFalse(c.shouldOverrideUrlLoading(a.webView, req("https://webapp.example/c", true)));
        for (String link : new String[]{"https://x.example/a", "mailto:a@b", "tel:123"}) {
            assertTrue(c.shouldOverrideUrlLoading(a.webView, req(link, true)));
            assertEquals(link, shadowOf(app).getNextStartedActivity().getDataString());
        }
        // With checkActivities on, starting an intent that no activity matches fails, and the
        // activity shows a toast instead.
        shadowOf(app).checkActivities(true);
        assertTrue(c.shouldOverrideUrlLoading(a.webView, req("tel:123", true)));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void backLeavesFullscreenThenGoesBackThenExitsOnSecondPress() {
        MainActivity a = launch(null);
        web(a).getWebChromeClient().onShowCustomView(new View(a), () -> { });
        // The first back press only leaves the fullscreen custom view.
        a.onBackPressed();
        assertNull(a.customView);
        web(a).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, web(a).getGoBackInvocations());
        web(a).setCanGoBack(false);
        // With no history, one back press only shows a toast, and a second press finishes the
        // activity.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    static WebChromeClient.FileChooserParams chooser(boolean capture, int mode) {
        // Minimal chooser params: mode 1 is MODE_OPEN_MULTIPLE, 0 is MODE_OPEN, and createIntent
        // gives a plain GET_CONTENT intent.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return null; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(ACTION_GET_CONTENT); }
        };
    }

    /**
     * Records what the activity grants or denies; it always asks for both audio and video capture.
     */
    static class Request extends PermissionRequest {
        String[] granted;
        boolean denied;
        public Uri getOrigin() { return Uri.parse(START); }
        public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE}; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    @Test
    public void chromeClientChoosesFilesAsksPermissionsShowsVideoAndOpensWindows() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        MainActivity a = launch(null);
        ShadowActivity sa = shadowOf(a);
        WebChromeClient c = web(a).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        Uri one = Uri.parse("content://f/1"), two = Uri.parse("content://f/2");
        Intent several = new Intent();
        several.setClipData(ClipData.newRawUri("", one));
        several.getClipData().addItem(new ClipData.Item(two));
        // Each case holds the result intent, the result code and the Uris the page should get: one
        // from data, two from clip data, and null for a cancel with result 0.
        Object[][] cases = {{new Intent().setData(one), -1, new Uri[]{one}}, {several, -1, new Uri[]{one, two}}, {null, 0, null}};
        for (Object[] k : cases) {
            c.onShowFileChooser(a.webView, got::add, chooser(false, 1));
            sa.receiveResult(sa.getNextStartedActivityForResult().intent, (int) k[1], (Intent) k[0]);
            assertArrayEquals((Uri[]) k[2], got.get(got.size() - 1));
        }
        // With capture on, the camera output Uri is chosen before the chooser starts, and a
        // successful result with no data hands the page that Uri.
        c.onShowFileChooser(a.webView, got::add, chooser(true, 0));
        Uri capture = a.cameraImageUri;
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, -1, null);
        assertArrayEquals(new Uri[]{capture}, got.get(3));
        // Three chooser cases plus the camera one make 4, so each chooser reports exactly once.
        assertEquals(4, got.size());

        String[] perms = {RECORD_AUDIO, CAMERA};
        // Audio is denied both times, while camera is granted the first time and denied the
        // second. A partial grant passes on only video capture; a full denial denies the request
        // and shows the first toast.
        for (int[] answer : new int[][]{{-1, 0}, {-1, -1}}) {
            Request r = new Request();
            c.onPermissionRequest(r);
            idle();
            assertArrayEquals(perms, sa.getLastRequestedPermission().requestedPermissions);
            answer(a, answer);
            assertArrayEquals(answer[1] == 0 ? new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE} : null, r.granted);
            assertEquals(answer[1] != 0, r.denied && ShadowToast.shownToastCount() == 1);
        }
        // When both permissions are already held, the request is granted in full without asking.
        shadowOf(app).grantPermissions(perms);
        Request held = new Request();
        c.onPermissionRequest(held);
        idle();
        assertArrayEquals(held.getResources(), held.granted);

        View player = new View(a);
        boolean[] hidden = {false};
        c.onShowCustomView(player, () -> hidden[0] = true);
        assertSame(player, a.fullscreenContainer.getChildAt(0));
        // The custom view takes the WebView's place on screen. Hiding it empties the container,
        // shows the WebView again and calls the page's callback.
        assertTrue(a.fullscreenContainer.getVisibility() == VISIBLE && a.webView.getVisibility() == GONE);
        c.onHideCustomView();
        assertEquals(0, a.fullscreenContainer.getChildCount());
        assertTrue(hidden[0] && a.webView.getVisibility() == VISIBLE);

        shadowOf(app).clearNextStartedActivities();
        for (String link : new String[]{"https://webapp.example/p", "https://x.example/p"}) {
            WebView.WebViewTransport t = a.webView.new WebViewTransport();
            // The new window's WebView comes back through the transport in the message. Its client
            // routes the first link it would load and then destroys the popup.
            c.onCreateWindow(a.webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, t));
            WebView w = t.getWebView();
            assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, req(link, true)));
            assertTrue(shadowOf(w).wasDestroyCalled());
        }
        // The webapp link ends up in the main WebView, and the other host goes to an outside
        // activity.
        assertEquals("https://webapp.example/p", web(a).getLastLoadedUrl());
        assertEquals("https://x.example/p", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void bridgeDoesEachJobAsThePageCallsIt() throws Exception {
        StubServer.reset();
        MainActivity a = launch(null);
        ArtinAndroidBridge b = (ArtinAndroidBridge) web(a).getJavascriptInterface("ArtinAndroid");
        // Stores the token and session where IoUtils reads them.
        b.setAuthToken("tok-1", "s-1");
        assertEquals("tok-1 s-1", IoUtils.readAuthToken(a) + " " + IoUtils.readSession(a));
        CookieManager.getInstance().setCookie("https://webapp.example", "sid=abc");
        // Robolectric's MediaStore numbers the rows 1, 2; these streams take their bytes.
        ShadowContentResolver resolver = shadowOf(a.getContentResolver());
        ByteArrayOutputStream file = new ByteArrayOutputStream(), note = new ByteArrayOutputStream();
        // MediaStore rows are numbered from 1 in insert order, so row 1 is the first saved
        // download and row 2 the base64 note.
        resolver.registerOutputStream(Uri.parse("content://media/external/downloads/1"), file);
        resolver.registerOutputStream(Uri.parse("content://media/external/downloads/2"), note);
        DownloadListener downloads = web(a).getDownloadListener();
        // The blob download inserts no MediaStore row; only the https one is fetched and saved, to
        // row 1.
        downloads.onDownloadStart("blob:https://webapp.example/1", "", "", "text/plain", 4);
        downloads.onDownloadStart("https://webapp.example/files/report.pdf", "", "", "", 9);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        // The saved bytes name the file and carry the stored token as a Bearer authorization and
        // the WebView's cookie for that host, so the download request sent both.
        assertEquals("file report.pdf\nauthorization: Bearer tok-1\ncookie: sid=abc\n", file.toString("UTF-8"));
        ContentValues saved = resolver.getInsertStatements().get(0).getContentValues();
        // The file keeps the name from its URL and is stored under Download.
        assertEquals("report.pdf Download", saved.get("_display_name") + " " + saved.get("relative_path"));

        client(a).onPageCommitVisible(a.webView, START);
        // The bridge script is injected each time a page commits.
        assertEquals(a.bridgeScript, web(a).getLastEvaluatedJavascript());
        assertTrue(a.bridgeScript.contains("ArtinAndroid.saveBase64File("));
        // The page hands blob contents over as base64, and the decoded bytes go to the next row.
        b.saveBase64File(Base64.encodeToString("hello".getBytes(), 0), "note.txt", "text/plain");
        waitFor(() -> "hello".equals(note.toString()));

        b.showToast("hi");
        b.copyToClipboard("copied");
        b.shareText("Read this", "Title");
        b.setKeepScreenOn(true);
        // These calls are posted to the main thread, so their effects only show after idling.
        idle();
        assertTrue(ShadowToast.showedToast("hi"));
        assertEquals("copied", a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals("Title", share.getStringExtra(EXTRA_TITLE));
        assertEquals("Read this", share.<Intent>getParcelableExtra(EXTRA_INTENT).getStringExtra(EXTRA_TEXT));
        // 128 is FLAG_KEEP_SCREEN_ON, set and then cleared on the activity's window.
        assertEquals(128, a.getWindow().getAttributes().flags & 128);
        b.setKeepScreenOn(false);
        idle();
        assertEquals(0, a.getWindow().getAttributes().flags & 128);
        assertTrue(b.isOnline());
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // isOnline follows the active network, so with none it returns false.
        assertFalse(b.isOnline());
    }

    /** Shared files: the Uri's query gives the MIME type and the display name (none: nameless). */
    public static class SharedFiles extends ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return uri.getQueryParameter("mime"); }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_display_name"});
            c.addRow(new Object[]{uri.getQueryParameter("name")});
            return c;
        }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    Uri shared(String name, String mime, int size) {
        // The path holds the size so that each Uri is distinct, and the registered stream has that
        // many bytes.
        Uri uri = Uri.parse("content://shared.test/" + size + "?mime=" + mime + (name == null ? "" : "&name=" + name));
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[size]));
        return uri;
    }

    static Intent send(String subject, String text) {
        return new Intent(ACTION_SEND).putExtra(EXTRA_SUBJECT, subject).putExtra(EXTRA_TEXT, text);
    }

    static JSONObject delivered(MainActivity a) throws Exception {
        String js = web(a).getLastEvaluatedJavascript();
        // Cuts the JSON argument out of the last __artinReceiveShare( call: 20 is the length of
        // that prefix, and the argument ends at the last "); }".
        return new JSONObject(js.substring(js.lastIndexOf("__artinReceiveShare(") + 20, js.lastIndexOf("); }")));
    }

    @Test
    public void sharesReachThePageOnceAfterItFinishedLoading() throws Exception {
        ActivityController<MainActivity> c = start(send("Title", "Read this"));
        MainActivity a = c.get();
        // The share is read in the background and held until a page finishes loading.
        waitFor(() -> a.pendingShare != null);
        assertNull(web(a).getLastEvaluatedJavascript());
        a.autoUpdater.checkStarted.set(true);
        client(a).onReceivedError(a.webView, req(START, true), ERROR);
        client(a).onPageFinished(a.webView, START);
        // A finish that follows a main-frame error does not deliver the share.
        assertNotNull(a.pendingShare);
        client(a).onPageFinished(a.webView, START);
        // Subject and text are joined with a newline.
        assertEquals("Title\nRead this", delivered(a).getString("text"));
        client(a).onPageFinished(a.webView, START);
        // A later finish only reinjects the bridge script, so the share is not sent twice.
        assertEquals(a.bridgeScript, web(a).getLastEvaluatedJavascript());

        c.newIntent(send("Title", "Read this Title"));
        waitFor(() -> !a.bridgeScript.equals(web(a).getLastEvaluatedJavascript()));
        // When the text already contains the subject, the text is sent alone.
        assertEquals("Read this Title", delivered(a).getString("text"));

        c.newIntent(send(null, null));
        // Waiting on an empty executor task and then idling gives the empty share time to be
        // handled; the page still holds the previous text, so nothing was sent.
        a.executor.submit(() -> { }).get();
        idle();
        assertEquals("Read this Title", delivered(a).getString("text"));

        Robolectric.setupContentProvider(SharedFiles.class, "shared.test");
        // Eight files: a named text file, a nameless png, an empty one, a 13 MiB one (13 << 20
        // bytes) and four small ones.
        ArrayList<Uri> uris = new ArrayList<>(List.of(shared("a.txt", "text/plain", 5), shared(null, "image/png", 4),
            shared("empty", "", 0), shared("big", "", 13 << 20), shared("b.pdf", "", 3), shared("c.txt", "", 2),
            shared("g", "", 6), shared("h", "", 7)));
        c.newIntent(new Intent(ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(EXTRA_STREAM, uris));
        waitFor(() -> web(a).getLastEvaluatedJavascript().contains("b.pdf"));
        JSONArray files = delivered(a).getJSONArray("files");
        String names = "";
        for (int i = 0; i < files.length(); i++) names += files.getJSONObject(i).getString("name") + " ";
        // Only four files reach the page. The empty and 13 MiB files are skipped, the nameless png
        // gets a generated shared-number name, and g and h, past those four, are dropped.
        assertTrue(names, names.matches("a\\.txt shared-\\d+\\.png b\\.pdf c\\.txt "));
        JSONObject first = files.getJSONObject(0);
        // The MIME type comes from the provider, and the content is the five bytes of a.txt in
        // base64.
        assertEquals("text/plain AAAAAAA=", first.getString("mime") + " " + first.getString("base64"));
        // The 13 MiB stream still has bytes left, so it was not read through.
        assertTrue(app.getContentResolver().openInputStream(uris.get(3)).available() > 0);

        // A recreated activity does not pick up the share that was already delivered.
        MainActivity b = c.recreate().get();
        b.executor.submit(() -> { }).get();
        idle();
        assertNull(b.pendingShare);
    }

    @Test
    public void floatingIconPromptFollowsNotificationGrantAndOverlayGrant() {
        MainActivity a = launch(null);
        // The first launch asks for notifications and waits for the answer before showing any
        // floating-icon prompt.
        assertEquals(POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Even a denial leads on to the prompt.
        answer(a, -1);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        ((ViewGroup) ((ViewGroup) shadowOf(prompt).getView()).getChildAt(2)).getChildAt(1).performClick();
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("package:com.galratro.app", settings.getDataString());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(a).receiveResult(settings, -1, null);
        // Returning with overlays allowed turns the floating icon on, starts the service and shows
        // one toast.
        assertTrue(IoUtils.getPrefs(a).getBoolean("floating_enabled", false));
        assertEquals(ArtinFloatingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, ShadowToast.shownToastCount());

        ShadowAlertDialog.reset();
        shadowOf(app).clearStartedServices();
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        // With notifications granted and overlays allowed, a plain launch starts the service and
        // shows no prompt.
        launch(null);
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ShadowSettings.setCanDrawOverlays(false);
        // Once overlays are revoked, a plain launch shows no prompt; only the
        // ACTION_ENABLE_FLOATING intent brings it back.
        launch(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        start(new Intent("com.galratro.app.ACTION_ENABLE_FLOATING"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
