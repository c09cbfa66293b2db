/*
 * The self-update through MainActivity against the stand-in server: the check on the first
 * finished page, the prompt, the download with its refusals, and the install.
 */
package update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import app.voice.VoiceTask;
import com.galratro.app.MainActivity;
import common.IoUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/**
 * Every test starts over through check, which builds a new MainActivity, resets the server and
 * drives the first finished page, so all update state comes from that activity's autoUpdater.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    MainActivity activity;
    AppState state;

    /** A fresh activity whose first page finishes with the server on these settings. */
    AlertDialog check(String settings) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        state = activity.autoUpdater;
        // Discards every activity started for result during setup, so later reads return only the
        // install settings screen.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) { } // drops its permission asks
        // Install grant off by default; download(true) turns it on.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // Settings are applied after setup but before the page finishes, which is when the update
        // check runs.
        StubServer.reset();
        StubServer.configure(settings);
        // Stored padded to check the header carries it trimmed as "Bearer tok-1".
        IoUtils.getPrefs(activity).edit().putString("auth_token", " tok-1 ").commit();
        CookieManager.getInstance().setCookie("https://webapp.example/", "sid=abc");
        finishPage();
        // Null when no prompt was made, which noNewerVersionShowsNothing relies on.
        return state.promptDialog;
    }

    void finishPage() throws Exception {
        var web = activity.webView;
        // Calls the activity's WebViewClient directly to simulate the page finishing.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://webapp.example/");
        await();
    }

    void await() throws Exception {
        // Waits for an empty task queued behind earlier work; with tasks run in order this means
        // they have finished, then idle runs the UI updates they posted.
        state.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> List<T> views(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        // Only views themselves VISIBLE are collected, but hidden parents are still walked, so a
        // visible child under a GONE parent counts.
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) out.add(type.cast(v));
        for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount(); i++) out.addAll(views(g.getChildAt(i), type));
        return out;
    }

    static String texts(AlertDialog d) {
        // Each visible text is followed by "|", so checks can match whole texts between bars, as
        // in "|• A\n• B|".
        return views(shadowOf(d).getView(), TextView.class).stream().map(t -> t.getText() + "|").reduce("", String::concat);
    }

    static Button button(AlertDialog d, int fromEnd) {
        List<Button> b = views(shadowOf(d).getView(), Button.class);
        // fromEnd 0 is the last visible button, the update one; 1 is the one before it, "later".
        return b.get(b.size() - 1 - fromEnd);
    }

    /** The status text (0) or progress bar (1), above the button row. */
    static View slot(AlertDialog d, int i) {
        ViewGroup root = (ViewGroup) shadowOf(d).getView();
        // Relies on status text, progress bar and button row being the dialog root's last three
        // children: count-3 is the status, count-2 the bar.
        return root.getChildAt(root.getChildCount() - 3 + i);
    }

    static String statusText(AlertDialog d) {
        return ((TextView) slot(d, 0)).getText().toString();
    }

    @Test
    public void firstFinishedPageAsksOnceWithTokenAndCookie() throws Exception {
        // "{}" leaves the server defaults, under which a newer version is offered.
        assertNotNull(check("{}"));
        JSONObject asked = StubServer.lastRequest("/android_version.json");
        // The query holds only a numeric t parameter.
        assertTrue(asked.getString("query").matches("t=\\d+"));
        JSONObject headers = asked.getJSONObject("headers");
        assertEquals("Bearer tok-1", headers.getString("authorization"));
        assertTrue(headers.getString("cookie").contains("sid=abc"));
        // After clearing the server's record, another finished page must send no new check: the
        // check happens once per activity.
        StubServer.reset();
        finishPage();
        assertNull(StubServer.lastRequest("/android_version.json"));
    }

    @Test
    public void noNewerVersionShowsNothing() throws Exception {
        // An equal version, a malformed body and an error reply; each must have been requested yet
        // show no dialog.
        for (String setting : new String[] {"same", "malformed", "error"}) {
            assertNull(setting, check("{\"update\":\"" + setting + "\"}"));
            assertNotNull(setting, StubServer.lastRequest("/android_version.json"));
        }
    }

    @Test
    public void promptShowsChangelogAndForcedUpdateHidesLater() throws Exception {
        // A forced update hides "later" and makes the dialog non-cancelable; changelog entries
        // appear as bullet lines joined by newlines.
        AlertDialog first = check("{\"changelog\":[\"A\",\"B\"],\"force_update\":true}");
        assertTrue(first.isShowing());
        String shown = texts(first);
        assertTrue(shown.startsWith("نسخه جدید Artin AI آماده است|"));
        assertTrue(shown, shown.contains("|• A\n• B|"));
        assertEquals(1, views(shadowOf(first).getView(), Button.class).size()); // "later" is hidden
        assertFalse(shadowOf(first).isCancelable());

        var info = new R.UpdateInfo("u", 2, "", 0, List.of(), false);
        // Running a VoiceTask with new info on the UI thread must replace the prompt: the first
        // dialog closes and promptDialog holds a new, cancelable one.
        activity.runOnUiThread(new VoiceTask(state, 1, info));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog second = state.promptDialog;
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        assertTrue(shadowOf(second).isCancelable());
        // With an empty changelog the changelog heading is absent.
        assertFalse(texts(second).contains("تغییرات")); // no changelog box
        assertEquals("فعلاً نه", button(second, 1).getText().toString());
    }

    @Test
    public void updateDownloadsIntoCacheWithProgress() throws Exception {
        AlertDialog d = check("{}");
        // A leftover APK of an older version in the updates cache must be removed by the download.
        File dir = new File(activity.getCacheDir(), "updates");
        dir.mkdirs();
        File old = new File(dir, "artin-update-1.apk");
        assertTrue(old.createNewFile());
        Button update = button(d, 0);
        update.performClick();
        // Disabled at once so a second click cannot start another download.
        assertFalse(update.isEnabled());
        // The download has finished in the background; its progress posts still wait on the main
        // looper.
        state.executor.submit(() -> { }).get(30, TimeUnit.SECONDS); // the download is done, its UI posts wait
        while (!statusText(d).contains("%")) shadowOf(Looper.getMainLooper()).runOneTask();
        // Runs posted tasks one at a time so an intermediate status is caught; it shows a
        // percentage, then received and total MB with two decimals, the total between 0.10 and
        // 0.19.
        assertTrue(statusText(d).matches(".* \\d+% \\(0\\.\\d\\d / 0\\.1\\d MB\\)"));
        shadowOf(Looper.getMainLooper()).idle();
        // After all posts run, the bar is full and the status has moved on to installing.
        assertEquals(100, ((ProgressBar) slot(d, 1)).getProgress());
        assertFalse(old.exists());
        File apk = new File(dir, "artin-update-2.apk");
        // The new file is named after version 2 and is kept in apkFile for the install.
        assertEquals(apk, state.apkFile);
        assertTrue(apk.length() > 100_000);
        assertEquals("در حال نصب بروزرسانی...", statusText(d));
    }

    @Test
    public void refusalsShowTheirMessageAndLeaveRetryAndLaterCancels() throws Exception {
        // html's JSON names the good APK, so the retry after it succeeds
        String[][] refusals = {{"bad_sha", "SHA-256"}, {"small", "ناقص"}, {"not_zip", "APK"}, {"apk_error", "404"}, {"html", "HTML"}};
        // Each refusal pairs a server setting with a fragment its status text must contain;
        // afterwards the update button is enabled again with its first label, ready to retry.
        for (String[] r : refusals) {
            AlertDialog d = check("{\"update\":\"" + r[0] + "\"}");
            button(d, 0).performClick();
            await();
            assertTrue(r[0] + statusText(d), statusText(d).contains(r[1]));
            assertTrue(button(d, 0).isEnabled());
            assertEquals("بروزرسانی با یک کلیک", button(d, 0).getText().toString());
        }
        // The server now serves the good APK and the html case's dialog is retried in place.
        StubServer.configure("{\"update\":\"ok\"}");
        AlertDialog d = state.promptDialog;
        button(d, 0).performClick();
        await();
        assertNotNull(state.apkFile);

        d = check("{}");
        button(d, 0).performClick();
        // "later" right after update cancels the running download: the dialog closes, no cancelled
        // text appears and no install settings screen opens.
        button(d, 1).performClick();
        await();
        assertFalse(d.isShowing());
        assertFalse(statusText(d).contains("لغو")); // no "cancelled" shown
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** Downloads the good APK with or without the grant; returns the settings screen it opened. */
    ShadowActivity.IntentForResult download(boolean grant) throws Exception {
        AlertDialog d = check("{}");
        // Set after check but before the click, so the install step sees it.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(grant);
        button(d, 0).performClick();
        await();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void installAsksForTheGrantThenUsesPackageInstaller() throws Exception {
        // Without the grant the app opens the unknown-sources settings for its own package instead
        // of installing.
        ShadowActivity.IntentForResult asked = download(false);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.intent.getAction());
        assertEquals("package:com.galratro.app", asked.intent.getDataString());
        File apk = state.apkFile;
        // A cancelled result shows a toast and keeps the downloaded file, with no installer
        // session.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals(apk, state.apkFile);
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        assertTrue(installer.getAllSessions().isEmpty());

        asked = download(false);
        // Grant given before the OK result arrives; the install then opens a PackageInstaller
        // session and clears apkFile.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertNull(state.apkFile);
        assertEquals(1, installer.getAllSessions().size());
        // Install status arrives through a receiver registered on the application for this action.
        Intent status = new Intent("com.galratro.app.UPDATE_INSTALL_STATUS");
        var receivers = shadowOf(activity.getApplication()).getReceiversForIntent(status);
        Intent confirm = new Intent("confirm");
        // PENDING_USER_ACTION with a confirm intent; the receiver must start exactly that intent.
        receivers.get(0).onReceive(activity, status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm, shadowOf(activity).getNextStartedActivity()); // the system's confirmation
        shadowOf(Looper.getMainLooper()).idle();
        // Once the main looper has run, no receiver for this action remains registered.
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(status).isEmpty());

        // With the grant already present no settings screen opens and a second session starts
        // directly.
        assertNull(download(true));
        assertEquals(2, installer.getAllSessions().size());
    }
}
