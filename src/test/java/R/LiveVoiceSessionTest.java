// Live voice through the stand-in server: starting, states, mute, tool calls and the ways a session ends.
package R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import app.voice.VoiceTask;
import com.galratro.app.ArtinFloatingService;
import com.galratro.app.MainActivity;
import common.IoUtils;
import java.net.URLEncoder;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import stubserver.StubServer;

/**
 * Each test drives the service's own voice engine against replies set with StubServer.configure
 * and checks the requests StubServer recorded. Robolectric shadows supply the microphone and count
 * the played audio. The main looper only advances inside await and endOfThreads, so UI updates
 * posted by the session's threads take effect only there.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveVoiceSessionTest {
    /**
     * The bubble text shown while listening; start() returns in this state, and the screen-share
     * check expects it with a suffix.
     */
    static final String LISTENING = "در حال گوش دادن...";
    ArtinFloatingService service;
    LiveVoiceSession session;
    /**
     * await records every voice state, bubble text and pulse it passes through. A transient state
     * such as SPEAKING can therefore be asserted after it has already gone, and a timeout prints
     * the whole set.
     */
    final Set<String> seen = new HashSet<>(); // states, bubbles, "pulse" seen in await
    final AtomicInteger played = new AtomicInteger();
    /**
     * Read by the recorder's thread, hence volatile; when false, each read reports 0 bytes while
     * still consuming 50 ms.
     */
    volatile boolean mic = true;

    @Before
    public void setUp() {
        // Stores a login so the token request is made with auth_token "tok" and session "s1";
        // tests that need a refusal overwrite auth_token afterwards.
        StubServer.reset();
        service = Robolectric.buildService(ArtinFloatingService.class).create().get();
        session = service.voiceEngine;
        IoUtils.getPrefs(service).edit().putString("auth_token", "tok").putString("session_id", "s1").commit();
        // the microphone: 50 ms of a tone a read, the first byte counting reads
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int reads;

            @Override
            public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
                LockSupport.parkNanos(50_000_000);
                // Only the high byte of each 16-bit little-endian sample is written: i%8 below 4
                // covers two samples at +16 and the next two at -16, a square wave of period 4
                // samples.
                for (int i = 0; i < size; i += 2) b[offset + i + 1] = (byte) (i % 8 < 4 ? 16 : -16);
                // Overwriting the first byte with a read counter makes consecutive frames differ,
                // so comparing lastAudioFrame values detects whether a new frame went out; the
                // counter wraps after 255 reads.
                b[offset] = (byte) ++reads;
                return mic ? size : 0;
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
    }

    @After
    public void tearDown() throws Exception {
        // Stopping and joining every session thread keeps one test's threads from posting into the
        // next test.
        session.stop(false);
        endOfThreads();
    }

    /**
     * Polls for up to 20 s of wall time. Each pass runs one main-looper task, or sleeps 10 ms when
     * the looper is idle, then records what is shown.
     */
    void await(BooleanSupplier done) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); ) {
            assertTrue("timed out; seen " + seen, System.currentTimeMillis() < end);
            if (looper.isIdle()) Thread.sleep(10); else looper.runOneTask();
            seen.add(String.valueOf(service.voiceState));
            seen.add(bubble());
            if (service.dockLayout.getOrbPulseScale() > 1f) seen.add("pulse");
        }
    }

    TextView bubbleView() {
        // The first TextView among the views added to the service's window manager is taken as the
        // bubble; null means no bubble is shown.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews()) if (v instanceof TextView) return (TextView) v;
        return null;
    }

    String bubble() {
        return bubbleView() == null ? null : bubbleView().getText().toString();
    }

    /** Waits for the session's threads to end and runs what they posted. */
    void endOfThreads() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Joins each thread whose name starts with ArtinLiveVoice for up to 20 s, then fails
            // if it is still alive.
            if (t.getName().startsWith("ArtinLiveVoice")) t.join(20000);
            assertFalse(t.getName(), t.isAlive() && t.getName().startsWith("ArtinLiveVoice"));
        }
        // Runs what the ending threads posted, so state and bubble assertions see their final
        // values.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts live voice, lets it end by itself and gives the bubble's text. */
    String startAndEnd() throws Exception {
        service.startLiveVoice();
        // Active turning false means the session ended by itself, for example after an error
        // reply; the bubble left behind is the message under test.
        await(() -> !session.active.get());
        endOfThreads();
        assertEquals(LiveState.IDLE, service.voiceState);
        return bubble();
    }

    void start() throws Exception {
        service.startLiveVoice();
        // Waits for both LISTENING and at least one recorded realtimeInput frame, so audio is
        // known to be flowing before the test continues.
        await(() -> service.voiceState == LiveState.LISTENING && lastAudioFrame() != null);
    }

    String lastAudioFrame() {
        JSONObject frame = StubServer.lastRequest("/live/realtimeInput");
        return frame == null ? null : frame.optString("body");
    }

    @Test
    public void startingAsksForATokenAndOpensTheStreamWithItsSetup() throws Exception {
        IoUtils.getPrefs(service).edit().putString("live_voice", "Puck").commit();
        StubServer.configure("{\"live_token\":\"quota_switch\",\"live_remaining_sec\":300}");
        start();
        // Only await's record can show this bubble text, because it is replaced by the listening
        // text before start() returns.
        assertTrue(seen.contains("Free live time is used up: switched to 2.5"));
        String setup = StubServer.lastRequest("/live/setup").getString("body").replace("\\/", "/");
        assertTrue(setup, setup.contains("\"model\":\"models/gemini-live-2.5-flash-preview\"") && setup.contains("\"voiceName\":\"Puck\"")
                && setup.contains("\"responseModalities\":[\"AUDIO\"]") && setup.contains("\"name\":\"web_search\""));
        assertEquals("gemini-live-2.5-flash-preview", session.modelName);
        // The reply granted 300 s. The lower bound of 290 allows up to 10 s of countdown between
        // the reply and this check.
        assertTrue(session.remainingSeconds > 290 && session.remainingSeconds <= 300);
    }

    @Test
    public void refusedOrInvalidTokenRepliesShowAMessageAndStop() throws Exception {
        StubServer.configure("{\"live_token\":\"refuse\"}");
        assertEquals("No live voice for gemini-live-2.5-flash-preview", startAndEnd());
        StubServer.configure("{\"live_token\":\"missing_token\"}");
        assertEquals("پاسخ سرور برای ویس چت معتبر نبود", startAndEnd());
        IoUtils.getPrefs(service).edit().putString("auth_token", "").commit();
        // With an empty auth_token the request comes back as HTTP 401, and clicking that bubble
        // opens MainActivity.
        assertEquals("Sign in to the app first (HTTP 401)", startAndEnd());
        bubbleView().performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void microphoneAudioGoesOutAndTheAnswerIsPlayedWhileSpeaking() throws Exception {
        start();
        assertEquals(LISTENING, bubble());
        assertTrue(lastAudioFrame().contains("\"mimeType\":\"audio\\/pcm;rate=16000\""));
        await(() -> played.get() > 0 && seen.contains("SPEAKING") && seen.contains("pulse"));
        assertTrue(seen.contains("در حال صحبت..."));
        // With screen sharing flagged, setState appends a suffix to the listening text.
        service.screenShareActive = true;
        session.setState(LiveState.LISTENING, LISTENING);
        await(() -> (LISTENING + " · صفحه فعال").equals(bubble()));
    }

    @Test
    public void muteStopsTheFramesAndNeverOverwritesSpeaking() throws Exception {
        start();
        // Kind 0 toggles mute: the first click mutes, the second unmutes.
        FloatingServiceClickListener mute = new FloatingServiceClickListener(service, 0);
        mute.onClick(null);
        await(() -> service.voiceState == LiveState.MUTED && "میکروفن قطع است".equals(bubble()));
        // The first 300 ms lets a frame already in flight land. After that, no new frame may
        // arrive during 500 ms, which is about ten reads.
        Thread.sleep(300);
        String last = lastAudioFrame();
        Thread.sleep(500);
        assertEquals(last, lastAudioFrame());
        mute.onClick(null);
        await(() -> service.voiceState == LiveState.LISTENING && !last.equals(lastAudioFrame()));
        mic = false;
        Thread.sleep(500);
        // With speaking set, a mute click must leave the state at LISTENING rather than switch it
        // to MUTED.
        session.speaking.set(true);
        mute.onClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LiveState.LISTENING, service.voiceState);
    }

    @Test
    public void stoppingEndsTheThreadsAndTheStreamAndOnlyAnErrorLeavesAMessage() throws Exception {
        long started = System.currentTimeMillis();
        start();
        // Stopping after a few seconds makes stop itself report the talk time. The reported
        // seconds must be at least 2 and no more than the wall time since start. The heartbeat
        // must also come before ws_proxy_close in StubServer's request order n.
        await(() -> session.unreportedSeconds.get() >= 2); // a few seconds of talk, no 30 s heartbeat yet
        String sid = session.sessionId;
        // Kind 6 stops the session. A manual stop leaves no bubble and resets the orb pulse to 1.
        new FloatingServiceClickListener(service, 6).onClick(null);
        endOfThreads();
        JSONObject heartbeat = StubServer.lastRequest("/api/android", "live_voice_heartbeat");
        long seconds = heartbeat.getJSONObject("json").getLong("seconds");
        assertEquals(sid, heartbeat.getJSONObject("json").getString("sid"));
        assertTrue(seconds + " s", seconds >= 2 && seconds * 1000 <= System.currentTimeMillis() - started);
        assertTrue(heartbeat.getLong("n") < StubServer.lastRequest("/api/android", "ws_proxy_close").getLong("n"));
        assertEquals(LiveState.IDLE, service.voiceState);
        assertNull(bubble());
        assertEquals(1f, service.dockLayout.getOrbPulseScale(), 0f);
        // A session that ends after one turn leaves no message. One remaining second ends it with
        // TIME_UP_TEXT, and a token containing a newline makes the request throw, giving the
        // connection-error prefix.
        StubServer.configure("{\"live_end_after_turns\":1}");
        assertNull(startAndEnd());
        StubServer.configure("{\"live_end_after_turns\":0,\"live_remaining_sec\":1}");
        assertEquals(VoiceSessionRunnable.TIME_UP_TEXT, startAndEnd());
        IoUtils.getPrefs(service).edit().putString("auth_token", "bad\ntoken").commit();
        assertTrue(startAndEnd().startsWith("خطای اتصال: "));
    }

    /** The session's stream open, without sender and playback threads. */
    LiveVoiceSession openSession() throws Exception {
        LiveVoiceSession s = session;
        // Opens the stream by hand, without the sender and playback threads. active is set first,
        // and openStream runs on its own thread while this thread waits in await for
        // setupComplete.
        s.active.set(true);
        JSONObject t = s.postJson(new JSONObject().put("action", "gemini_live_token").put("model", "m"), 5000, 5000);
        String url = t.getString("websocket_url") + "?access_token=" + URLEncoder.encode(t.getString("token"), "UTF-8");
        new Thread(() -> {
            try {
                s.openStream(url, s.buildSetupMessage("m", "Kore", null, true));
            } catch (Exception ignored) {
            }
        }).start();
        await(s.setupComplete::get);
        // the server's own tool call, after its first turn, answered first
        s.send("{\"clientContent\":{\"turns\":[{\"role\":\"user\",\"parts\":[{\"text\":\"\"}]}],\"turnComplete\":true}}");
        await(() -> StubServer.lastRequest("/live/toolResponse") != null);
        return s;
    }

    static JSONArray toolResponses(LiveVoiceSession s, JSONObject... calls) throws Exception {
        // Runs the tool task on the test thread, then reads back the functionResponses of the
        // latest toolResponse post.
        new VoiceTask(new JSONArray(Arrays.asList(calls)), 2, s).run();
        return StubServer.lastRequest("/live/toolResponse").getJSONObject("json").getJSONObject("toolResponse").getJSONArray("functionResponses");
    }

    static JSONObject call(String id, String name, String query) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("args", new JSONObject().put("query", query));
    }

    static String search(LiveVoiceSession s, String query) throws Exception {
        // The query doubles as the call id, so the echoed id proves the response belongs to this
        // call.
        JSONObject r = toolResponses(s, call(query, "web_search", query)).getJSONObject(0);
        assertEquals(query, r.getString("id"));
        return r.getJSONObject("response").getString("result");
    }

    @Test
    public void webSearchToolCallIsAnsweredFromTheFirstSourceThatKnowsTheQuery() throws Exception {
        LiveVoiceSession s = openSession();
        assertTrue(search(s, "weather tehran").startsWith("1. Tehran weather today — Sunny"));
        // The query differs only in letter case from the previous one, yet it still counts as the
        // same query.
        assertTrue(search(s, "Weather Tehran").startsWith("SEARCH_DONE_NO_RETRY")); // the same query within 12 s
        String moon = search(s, "moon landing");
        assertTrue(moon, moon.startsWith("Query: moon landing\n1. Apollo 11 — The first") && moon.contains("\n2. Artemis program — "));
        assertEquals("Query: green tea\n1. Green tea — Tea made from the unoxidised leaves of Camellia sinensis.", search(s, "green tea"));
        assertNull(StubServer.lastRequest("/w/api.php")); // DuckDuckGo answered
        assertTrue(search(s, "alan turing").startsWith("Query: alan turing\n1. Alan Turing — English mathematician"));
        // Queries that match nothing, and blank ones, get the no-retry marker instead of an error.
        assertTrue(search(s, "unknown words").startsWith("SEARCH_DONE_NO_RETRY"));
        assertTrue(search(s, " ").startsWith("SEARCH_DONE_NO_RETRY"));
    }

    @Test
    public void cancelledCallsGetNoResponseUnknownToolsAnErrorAndAFailedPostIsQueued() throws Exception {
        LiveVoiceSession s = openSession();
        // A call id in cancelledToolIds gets no response and is removed from the set. An unknown
        // tool name gets an "Unsupported tool" error.
        s.cancelledToolIds.add("c1");
        JSONArray r = toolResponses(s, call("c1", "web_search", "green tea"), call("u1", "open_door", ""));
        assertEquals(1, r.length());
        assertEquals("u1", r.getJSONObject(0).getString("id"));
        assertEquals("Unsupported tool", r.getJSONObject(0).getJSONObject("response").getString("error"));
        assertTrue(s.cancelledToolIds.isEmpty());
        IoUtils.getPrefs(service).edit().putString("auth_token", "bad\ntoken").commit(); // the post throws
        new VoiceTask(new JSONArray().put(call("u2", "open_door", "")), 2, s).run();
        // When the post fails, the response stays queued in outgoing instead of being lost.
        assertTrue(s.outgoing.poll().contains("\"id\":\"u2\""));
        IoUtils.getPrefs(service).edit().putString("auth_token", "tok").commit();
    }
}
