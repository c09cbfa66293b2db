/*
 * The floating service's live voice session. Everything goes through the assistant API: the
 * token request, a server-sent event stream (ws_proxy_open) that carries the live model's frames,
 * and ws_proxy_send posts that carry the app's frames (setup, microphone audio, tool responses).
 * VoiceTask kind 3 connects it, VoiceSessionRunnable runs its sender (6), playback (7) and stop (4).
 */
package R;

import android.os.Handler;
import android.text.Html;
import android.util.Base64;
import android.webkit.CookieManager;

import com.galratro.app.ArtinFloatingService;

import app.voice.VoiceTask;
import common.IoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.io.TextStreamsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LiveVoiceSession {
    static final String LISTENING_TEXT = "در حال گوش دادن...";
    static final String MUTED_TEXT = "میکروفن قطع است";

    public final ArtinFloatingService service;
    public final Handler mainHandler;
    public final AtomicBoolean active = new AtomicBoolean(), muted = new AtomicBoolean(), setupComplete = new AtomicBoolean(), speaking = new AtomicBoolean();
    public volatile String modelName;
    public volatile boolean heartbeatEnabled;
    /** Seconds of talk left; null means no limit. */
    public volatile Long remainingSeconds;
    public volatile Thread senderThread, playbackThread;
    public final Set<String> cancelledToolIds = ConcurrentHashMap.newKeySet();
    /** The last query searched and when (see VoiceTask kind 2). */
    public volatile String lastSearchQuery;
    public final AtomicLong lastSearchTime = new AtomicLong();
    public volatile String sessionId;
    /** Seconds of talk counted since the last usage heartbeat. */
    final AtomicLong unreportedSeconds = new AtomicLong();
    /** Client frames waiting for the sender, and model audio waiting for playback. */
    final LinkedBlockingQueue<String> outgoing = new LinkedBlockingQueue<>();
    final LinkedBlockingQueue<byte[]> playback = new LinkedBlockingQueue<>();
    volatile boolean bubbleShowsMessage;
    private volatile HttpURLConnection stream;

    public LiveVoiceSession(ArtinFloatingService service) {
        this.service = service;
        this.mainHandler = service.mainHandler;
    }

    public void setState(LiveState state, String detail) {
        if (state != LiveState.IDLE && !active.get()) {
            return; // a frame read just before the session stopped
        }
        bubbleShowsMessage = false;
        mainHandler.post(new BackgroundTask2(this, detail, state, 3));
    }

    private void setListening() {
        setState(muted.get() ? LiveState.MUTED : LiveState.LISTENING, muted.get() ? MUTED_TEXT : LISTENING_TEXT);
    }

    private HttpURLConnection request(JSONObject json, int connectMs, int readMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://webapp.example/api/android").openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(connectMs);
        connection.setReadTimeout(readMs);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Authorization", "Bearer " + IoUtils.readAuthToken(service));
        connection.setRequestProperty("X-Session-Id", IoUtils.readSession(service));
        connection.setRequestProperty("User-Agent", IoUtils.getUserAgent(service));
        try {
            String cookie = CookieManager.getInstance().getCookie("https://webapp.example");
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
        } catch (Exception ignored) {
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    /** Posts to the assistant API; an error status with a JSON body still gives that JSON. */
    public JSONObject postJson(JSONObject json, int connectMs, int readMs) throws Exception {
        HttpURLConnection connection = request(json, connectMs, readMs);
        try {
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : TextStreamsKt.readText(new InputStreamReader(in, StandardCharsets.UTF_8));
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                throw new IOException("HTTP " + code);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Sends one client frame of this session through ws_proxy_send. */
    JSONObject send(String frame) throws Exception {
        JSONArray frames = new JSONArray().put(new JSONObject().put("o", 1).put("d", frame));
        return postJson(new JSONObject().put("action", "ws_proxy_send").put("sid", sessionId).put("frames", frames), 6000, 8000);
    }

    /** Reports seconds of metered talk of session sid; the reply may give the seconds left. */
    JSONObject heartbeat(String sid, long seconds) throws Exception {
        return postJson(new JSONObject().put("action", "live_voice_heartbeat").put("sid", sid).put("seconds", seconds), 6000, 8000);
    }

    public String buildSetupMessage(String model, String voice, JSONObject thinking, boolean webSearch) {
        try {
            JSONObject generation = new JSONObject()
                    .put("responseModalities", new JSONArray().put("AUDIO"))
                    .put("speechConfig", new JSONObject().put("voiceConfig",
                            new JSONObject().put("prebuiltVoiceConfig", new JSONObject().put("voiceName", voice))));
            if (thinking != null) {
                generation.put("thinkingConfig", thinking);
            }
            JSONObject setup = new JSONObject()
                    .put("model", model.startsWith("models/") ? model : "models/" + model)
                    .put("generationConfig", generation);
            if (webSearch) {
                JSONObject query = new JSONObject().put("type", "STRING").put("description", "What to search the web for");
                JSONObject search = new JSONObject().put("name", "web_search")
                        .put("description", "Searches the web for current information and returns the top results")
                        .put("parameters", new JSONObject().put("type", "OBJECT")
                                .put("properties", new JSONObject().put("query", query))
                                .put("required", new JSONArray().put("query")));
                setup.put("tools", new JSONArray().put(new JSONObject().put("functionDeclarations", new JSONArray().put(search))));
            }
            return new JSONObject().put("setup", setup).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the session's incoming side: the event stream of the live model's frames, until it ends. */
    public void openStream(String endpoint, String setup) throws Exception {
        HttpURLConnection connection = request(new JSONObject().put("action", "ws_proxy_open").put("url", endpoint), 15000, 0);
        stream = connection;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while (active.get() && (line = reader.readLine()) != null) {
                if (!line.startsWith("data:")) {
                    continue;
                }
                JSONObject event = new JSONObject(line.substring(5).trim());
                if (event.has("sid")) {
                    sessionId = event.getString("sid");
                    send(setup);
                } else if (event.optInt("o") == 8) {
                    return;
                } else if (event.optInt("o") == 1) {
                    onFrame(new JSONObject(event.getString("d")));
                }
            }
        } finally {
            stream = null;
            connection.disconnect();
        }
    }

    private void onFrame(JSONObject frame) {
        JSONObject content = frame.optJSONObject("serverContent");
        JSONObject toolCall = frame.optJSONObject("toolCall");
        JSONObject cancellation = frame.optJSONObject("toolCallCancellation");
        if (frame.has("setupComplete")) {
            setupComplete.set(true);
            setListening();
        } else if (content != null) {
            JSONObject turn = content.optJSONObject("modelTurn");
            JSONArray parts = turn == null ? null : turn.optJSONArray("parts");
            for (int i = 0; parts != null && i < parts.length(); i++) {
                JSONObject data = parts.optJSONObject(i) == null ? null : parts.optJSONObject(i).optJSONObject("inlineData");
                if (data != null && data.optString("mimeType").startsWith("audio/")) {
                    playback.offer(Base64.decode(data.optString("data"), Base64.DEFAULT));
                    if (!speaking.getAndSet(true)) {
                        setState(LiveState.SPEAKING, "در حال صحبت...");
                    }
                }
            }
            if (content.optBoolean("turnComplete") && speaking.getAndSet(false)) {
                setListening();
            }
        } else if (toolCall != null) {
            new Thread(new VoiceTask(toolCall.optJSONArray("functionCalls"), 2, this), "ArtinLiveVoiceTool").start();
        } else if (cancellation != null) {
            JSONArray ids = cancellation.optJSONArray("ids");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                cancelledToolIds.add(ids.optString(i));
            }
        }
    }

    public void enqueueMessage(String message) {
        outgoing.offer(message);
    }

    /**
     * Ends the session, reporting a metered session's talk since the last heartbeat before the
     * close; a second call only posts the service's teardown again.
     */
    public void stop(boolean tearDownService) {
        boolean wasActive = active.getAndSet(false);
        setupComplete.set(false);
        speaking.set(false);
        String sid = sessionId;
        sessionId = null;
        long unreported = unreportedSeconds.getAndSet(0);
        if (sid != null) {
            try {
                if (heartbeatEnabled && unreported > 0) {
                    heartbeat(sid, unreported);
                }
            } catch (Exception ignored) {
            }
            try {
                postJson(new JSONObject().put("action", "ws_proxy_close").put("sid", sid), 5000, 5000);
            } catch (Exception ignored) {
            }
        }
        HttpURLConnection open = stream;
        if (open != null) {
            open.disconnect();
        }
        for (Thread thread : new Thread[]{senderThread, playbackThread}) {
            if (thread != null && thread != Thread.currentThread()) {
                thread.interrupt();
            }
        }
        outgoing.clear();
        playback.clear();
        if (wasActive && !bubbleShowsMessage) {
            setState(LiveState.IDLE, "");
        } else if (wasActive) {
            // a message is up: reset the state without taking the bubble down
            mainHandler.post(() -> service.voiceState = LiveState.IDLE);
        }
        mainHandler.post(new DockHideTask(this, tearDownService));
    }

    public static void showMessage(LiveVoiceSession session, String text) {
        session.mainHandler.post(new MessageDisplayer(session, text, false));
    }

    /** Plain text of an HTML fragment: tags dropped, entities decoded, whitespace collapsed. */
    public static String stripHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().replaceAll("[\\s\\u00A0]+", " ").trim();
    }
}
