/* The text-selection answer card, job by job. */
package com.galratro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import common.IoUtils;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Each test builds its activity through launch, which writes the login prefs first, so the token
 * passed in decides whether the card sends anything; most tests reset the stub server first so
 * lastRequest sees only their own traffic.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessTextActivityTest {
    /**
     * Chip labels in on-screen order; index i lines up with the modes array in the prompt test,
     * and highlighted concatenates selected labels in this order.
     */
    static final String[] CHIPS = {"هوشمند", "ترجمه فارسی", "توضیح ساده", "خلاصه‌سازی"};

    /**
     * Static so a test can destroy the activity from its last launch; every launch overwrites it.
     */
    static ActivityController<ProcessTextActivity> controller;

    static ProcessTextActivity launch(String text, String token) {
        // Committed synchronously before the activity is built so onCreate already reads the token
        // and session id; the token is stored as given, blank or padded, so tests can check
        // trimming, e.g. " tok " sent as "Bearer tok".
        IoUtils.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("auth_token", token).putString("session_id", "sess-1").commit();
        // setup() drives the activity through create, start, resume and visible, so the views
        // exist and a request may already be running when launch returns.
        controller = Robolectric.buildActivity(ProcessTextActivity.class,
                new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, text)).setup();
        return controller.get();
    }

    /** Lets the request run and its posted UI work happen until done holds (at most 9 s). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 300 rounds of 30 ms give roughly 9 s; the sleep lets the background request advance in
        // real time, while idle() runs the UI work it posted to Robolectric's paused main looper.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop so a condition that never held fails the test instead
        // of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    static String shown(ProcessTextActivity a) {
        // What the card shows right now, which may be a partial answer, an error or a hint; tests
        // compare it with a.answer once the stream has ended.
        return a.answerTextView.getText().toString();
    }

    static View root(ProcessTextActivity a) {
        // First child of the content frame, the card's root; a click on it is the outside tap in
        // the close test.
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The view of the card whose text is exactly text, else null. */
    static TextView find(View v, String text) {
        // Depth-first, parent before children, first match wins; the whole text must match, so the
        // trimmed "Some text" is found but "  Some text " would not be.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static String highlighted(ProcessTextActivity a) {
        String on = "";
        for (String label : CHIPS) {
            // A chip counts as selected when its text colour is white; with one chip selected the
            // result is exactly its label, e.g. CHIPS[2]. A label missing from the tree makes find
            // return null and this line throw.
            if (find(root(a), label).getCurrentTextColor() == Color.WHITE) on += label;
        }
        return on;
    }

    @Test
    public void blankSelectionFinishesElseCardShowsSelectionChipsBarAndDisabledCopy() {
        // A whitespace-only selection finishes the activity during setup; the next launch shows
        // the padded text trimmed, with the first chip preselected, even with an empty token.
        assertTrue(launch(" \n ", "tok").isFinishing());
        ProcessTextActivity a = launch("  Some text ", "");
        assertFalse(a.isFinishing());
        assertNotNull(find(root(a), "Some text"));
        assertEquals(CHIPS[0], highlighted(a));
        find(root(a), CHIPS[2]).performClick();
        assertEquals(CHIPS[2], highlighted(a));
        // Copy stays disabled while there is no answer, here because the empty token means no
        // request is sent.
        assertFalse(find(root(a), "کپی پاسخ").isEnabled());
    }

    @Test
    public void withoutLoginShowsSignInHintHidesBarAndSendsNothing() throws Exception {
        StubServer.reset();
        // A token of only spaces is treated like no login at all.
        ProcessTextActivity a = launch("Hello world, how are you", "  ");
        // A fixed wait rather than await, since the point is that nothing happens: no chat request
        // reaches the server.
        Thread.sleep(300);
        assertTrue(shown(a).contains("وارد حساب"));
        assertEquals(View.GONE, a.loadingBar.getVisibility());
        assertFalse(a.copyButton.isEnabled());
        // lastRequest yields null when the server answers 404, i.e. it recorded no /api/chat
        // request since the reset.
        assertNull(StubServer.lastRequest("/api/chat"));
    }

    @Test
    public void outsideTapAndCloseFinishContinueOpensMainActivityWithTheText() {
        ProcessTextActivity a = launch("Some text", "");
        root(a).performClick();
        assertTrue(a.isFinishing());
        a = launch("Some text", "");
        ((ViewGroup) ((ViewGroup) ((ViewGroup) root(a)).getChildAt(0)).getChildAt(0)).getChildAt(2).performClick();
        // Reaches the close button as the third child of the card's first inner row, so any change
        // to the card's nesting breaks this walk.
        assertTrue(a.isFinishing());
        a = launch("Some text", "");
        // Continue hands the selection to MainActivity as an ACTION_SEND text/plain intent with
        // the text in EXTRA_TEXT, then finishes the card.
        find(root(a), "ادامه در چت اپ").performClick();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Some text", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), sent.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void eachChipSendsItsPromptCutTo4000WithTokenSessionAndCookie() throws Exception {
        StubServer.reset();
        CookieManager.getInstance().setCookie("https://chat-service.example/", "cs=1");
        // 25 characters of prefix plus 5000 'x' make 5025; the server reports 4000 characters
        // received, so the text is cut to 4000 before sending. The padded token checks trimming.
        ProcessTextActivity a = launch("Hello world, how are you " + "x".repeat(5000), " tok ");
        String[] modes = {"smart", "translate", "explain", "summarize"};
        // CHIPS[0] is selected at launch and needs no click; each later click starts a new
        // request, and copy becoming enabled marks its end.
        for (int i = 0; i < 4; i++) {
            if (i > 0) find(root(a), CHIPS[i]).performClick();
            await(a.copyButton::isEnabled);
            assertTrue(a.answer, a.answer.contains("mode " + modes[i] + ": the text has 4000 characters"));
        }
        // Only the last request's headers are checked, the one sent for the summarize chip.
        JSONObject h = StubServer.lastRequest("/api/chat").getJSONObject("headers");
        assertEquals("Bearer tok", h.getString("authorization"));
        assertEquals("sess-1", h.getString("x-session-id"));
        assertTrue(h.getString("cookie").contains("cs=1"));
    }

    @Test
    public void smartTranslatesOnlyMostlyLatinText() throws Exception {
        StubServer.reset();
        // Each case pairs a selection with the expected start of the smart-mode prompt: only the
        // plain English sentence gets the translating prompt, while Persian text, the short "Hi"
        // and the mixed Latin-Persian string all get the other one.
        String[][] cases = {{"Hello world, how are you", "متن انگلیسی"}, {"سلام دنیا، حالت چطور است", "به متن"},
                {"Hi", "به متن"}, {"abcdefghij abcdefghij سلامسلامسل", "به متن"}};
        for (String[] c : cases) {
            ProcessTextActivity a = launch(c[0], "tok");
            await(a.copyButton::isEnabled);
            String prompt = StubServer.lastRequest("/api/chat").getJSONObject("json").getString("prompt");
            assertTrue(prompt, prompt.startsWith(c[1]));
        }
    }

    @Test
    public void answerStreamsInThenBarHidesAndCopyPutsItOnTheClipboard() throws Exception {
        StubServer.reset();
        // The delay slows the server's stream so a partial answer can be seen before the end.
        StubServer.configure("{\"chat_delay_ms\":150}");
        ProcessTextActivity a = launch("Hello world, how are you", "tok");
        // Waits for the first chunk while the request is still running.
        await(() -> shown(a).startsWith("Stand-in"));
        String part = shown(a);
        // During streaming the bar stays visible and copy stays off.
        assertEquals(View.VISIBLE, a.loadingBar.getVisibility());
        assertFalse(a.copyButton.isEnabled());
        await(a.copyButton::isEnabled);
        assertEquals(View.GONE, a.loadingBar.getVisibility());
        // The final answer must extend the partial one seen earlier.
        assertTrue(a.answer.startsWith(part) && a.answer.length() > part.length());
        assertEquals(a.answer, shown(a));
        a.copyButton.performClick();
        ClipboardManager clipboard = a.getSystemService(ClipboardManager.class);
        assertEquals(a.answer, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void errorShowsItsMessageAndAPartialAnswerStaysCopyable() throws Exception {
        StubServer.reset();
        // The chat call fails outright; the card then shows the error text with the bar hidden and
        // copy off.
        StubServer.configure("{\"chat\":\"error\"}");
        ProcessTextActivity a = launch("Hello world, how are you", "tok");
        // Waits on the bar, not on copy, since copy never becomes enabled on this path.
        await(() -> a.loadingBar.getVisibility() == View.GONE);
        assertEquals("The chat service failed (chat=error)", shown(a));
        assertFalse(a.copyButton.isEnabled());
        // A failure after some content keeps the partial answer on screen and copyable instead of
        // replacing it with the error text.
        StubServer.configure("{\"chat\":\"fail_after\"}");
        find(root(a), CHIPS[1]).performClick();
        await(a.copyButton::isEnabled);
        assertEquals("Stand-in answer, mode tr", a.answer);
        assertEquals(a.answer, shown(a));
    }

    @Test
    public void switchingChipsAndClosingCancelTheRequestInFlight() throws Exception {
        StubServer.reset();
        // The long delay keeps the first request running so a chip switch lands mid-stream.
        StubServer.configure("{\"chat_delay_ms\":1000}");
        ProcessTextActivity a = launch("Hello world, how are you", "tok");
        await(() -> shown(a).startsWith("Stand-in"));
        StubServer.configure("{\"chat_delay_ms\":10}");
        // Switches to summarize while the smart answer still streams; the final and shown answer
        // must be summarize's alone, so the earlier stream must add nothing to it.
        find(root(a), CHIPS[3]).performClick();
        await(a.copyButton::isEnabled);
        assertTrue(a.answer, a.answer.contains("mode summarize"));
        assertEquals(a.answer, shown(a));
        StubServer.configure("{\"chat_delay_ms\":1000}");
        find(root(a), CHIPS[2]).performClick();
        await(() -> shown(a).startsWith("Stand-in"));
        // Destroyed while the explain request streams; the executor must then terminate within 2.5
        // s.
        controller.destroy();
        assertTrue(a.executor.awaitTermination(2500, TimeUnit.MILLISECONDS));
    }
}
