// Live voice through the stand-in server: the session, its threads and its tool calls.
package R;

import static org.junit.Assert.*;

import android.os.Looper;
import app.voice.VoiceTask;
import com.galratro.app.ArtinFloatingService;
import common.IoUtils;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LiveVoiceSessionTest {
    static final String NO_RETRY = "SEARCH_DONE_NO_RETRY: Answer the user right now directly from your own knowledge without retrying web_search.";
    ArtinFloatingService service;

    @Before
    public void setUp() {
        StubServer.reset();
        service = Robolectric.buildService(ArtinFloatingService.class).get();
        IoUtils.getPrefs(service).edit().putString("auth_token", "tok").putString("session_id", "s1").commit();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** A session whose stream is open, without sender and playback threads. */
    LiveVoiceSession openSession() throws Exception {
        LiveVoiceSession s = new LiveVoiceSession(service);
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
        // the server's own tool call after its first turn, answered before the test's calls
        s.send("{\"clientContent\":{\"turns\":[{\"role\":\"user\",\"parts\":[{\"text\":\"\"}]}],\"turnComplete\":true}}");
        await(() -> StubServer.lastRequest("/live/toolResponse") != null);
        return s;
    }

    static JSONArray toolResponses(LiveVoiceSession s, JSONObject... calls) throws Exception {
        new VoiceTask(new JSONArray(java.util.Arrays.asList(calls)), 2, s).run();
        return StubServer.lastRequest("/live/toolResponse").getJSONObject("json").getJSONObject("toolResponse").getJSONArray("functionResponses");
    }

    static JSONObject call(String id, String name, String query) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("args", new JSONObject().put("query", query));
    }

    static String search(LiveVoiceSession s, String query) throws Exception {
        JSONObject r = toolResponses(s, call(query, "web_search", query)).getJSONObject(0);
        assertEquals(query, r.getString("id"));
        return r.getJSONObject("response").getString("result");
    }

    @Test
    public void webSearchToolCallIsAnsweredFromTheFirstSourceThatKnowsTheQuery() throws Exception {
        LiveVoiceSession s = openSession();
        assertEquals("1. Tehran weather today — Sunny, 31 C, a light north-west wind, humidity 12 percent.\n"
                + "2. Tehran weekly forecast — Dry and warm days, cooler nights, no rain expected.", search(s, "weather tehran"));
        assertEquals(NO_RETRY, search(s, "Weather Tehran")); // the same query within 12 s
        String moon = search(s, "moon landing");
        assertTrue(moon, moon.startsWith("Query: moon landing\n1. Apollo 11 — The first crewed landing on the Moon, on 20 July 1969."));
        assertTrue(moon, moon.contains("\n2. Artemis program — ")); // only Bing knows it
        assertEquals("Query: green tea\n1. Green tea — Tea made from the unoxidised leaves of Camellia sinensis.", search(s, "green tea"));
        assertNull("DuckDuckGo answered", StubServer.lastRequest("/w/api.php"));
        assertEquals("Query: alan turing\n1. Alan Turing — English mathematician, a founder of theoretical computer science.",
                search(s, "alan turing"));
        assertEquals(NO_RETRY, search(s, "unknown words"));
        assertEquals(NO_RETRY, search(s, " "));
        s.stop(false);
    }

    @Test
    public void cancelledCallsGetNoResponseUnknownToolsAnErrorAndAFailedPostIsQueued() throws Exception {
        LiveVoiceSession s = openSession();
        s.cancelledToolIds.add("c1");
        JSONArray r = toolResponses(s, call("c1", "web_search", "green tea"), call("u1", "open_door", ""));
        assertEquals(1, r.length());
        assertEquals("u1", r.getJSONObject(0).getString("id"));
        assertEquals("Unsupported tool", r.getJSONObject(0).getJSONObject("response").getString("error"));
        assertTrue(s.cancelledToolIds.isEmpty());

        IoUtils.getPrefs(service).edit().putString("auth_token", "bad\ntoken").commit(); // the post throws
        new VoiceTask(new JSONArray().put(call("u2", "open_door", "")), 2, s).run();
        assertTrue(new JSONObject(s.outgoing.poll()).toString().contains("\"id\":\"u2\""));
        IoUtils.getPrefs(service).edit().putString("auth_token", "tok").commit();
        s.stop(false);
    }
}
