/*
 * ProcessTextActivity's chat request (kind 1, the only one): posts the prompt to the chat service,
 * shows the streamed answer as it grows and ends by posting BackgroundTask2 case 5 with the answer
 * or the failure. It stops when the activity's cancelled flag or its own localCancel is set; a
 * newer request sets the previous one's localCancel when it is built (on the UI thread, in
 * startProcessing), so a switched-away request never writes to the card again.
 */
package R;

import com.galratro.app.ProcessTextActivity;

import common.IoUtils;

import kotlin.ResultKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Ref;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    /** The localCancel of the newest request; only touched on the UI thread. */
    private static AtomicBoolean current;

    public final String token;
    public final String sessionId;
    public final String cookie;
    public final String prompt;
    public final ProcessTextActivity activity;
    public final AtomicBoolean localCancel;

    public BackgroundTask(String token, String sessionId, String cookie, String prompt, ProcessTextActivity activity, AtomicBoolean localCancel, int kind) {
        this.token = token;
        this.sessionId = sessionId;
        this.cookie = cookie;
        this.prompt = prompt;
        this.activity = activity;
        this.localCancel = localCancel;
        if (current != null) {
            current.set(true);
        }
        current = localCancel;
    }

    private boolean stopped() {
        return activity.cancelled.get() || localCancel.get();
    }

    /** Runs ui on the UI thread unless this request has been cancelled by then. */
    private void post(Runnable ui) {
        activity.runOnUiThread(() -> {
            if (!stopped()) {
                ui.run();
            }
        });
    }

    @Override
    public final void run() {
        StringBuilder builder = new StringBuilder();
        Ref.ObjectRef<Object> result = new Ref.ObjectRef<>();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://chat-service.example/api/chat").openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "text/event-stream");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("X-Session-Id", sessionId);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            connection.setRequestProperty("User-Agent", IoUtils.getUserAgent(activity));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject().put("prompt", prompt).put("session_id", sessionId).toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                String body = TextStreamsKt.readText(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8));
                throw new IOException(new JSONObject(body).optString("error", "HTTP " + status));
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // Each event is one "data: ..." line; the stream ends with [DONE].
                while (!stopped() && (line = reader.readLine()) != null) {
                    if (!line.startsWith("data:")) {
                        continue;
                    }
                    String data = line.substring(5).trim();
                    if (data.equals("[DONE]")) {
                        break;
                    }
                    JSONObject event = new JSONObject(data);
                    if (event.has("error")) {
                        throw new IOException(event.getString("error"));
                    }
                    builder.append(event.optString("delta"));
                    String text = builder.toString();
                    post(() -> activity.answerTextView.setText(text));
                }
            }
            connection.disconnect();
            result.element = builder.toString();
        } catch (Exception e) {
            result.element = ResultKt.createFailure(e);
        }
        if (!stopped()) {
            post(new BackgroundTask2(activity, result, builder, 5));
        }
    }
}
