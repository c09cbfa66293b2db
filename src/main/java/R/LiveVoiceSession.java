// SKELETON
package R;
import android.os.Handler;
import com.galratro.app.ArtinFloatingService;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONObject;
public final class LiveVoiceSession {
    public ArtinFloatingService service;
    public Handler mainHandler;
    public LiveVoiceSession(ArtinFloatingService service) { this.service = service; this.mainHandler = service.mainHandler; }
    public final AtomicBoolean active = new AtomicBoolean(), muted = new AtomicBoolean(), setupComplete = new AtomicBoolean(), speaking = new AtomicBoolean();
    public String modelName;
    public boolean heartbeatEnabled;
    public Long remainingSeconds;
    public Thread workerThread, sseThread;
    public final Set<String> cancelledToolIds = null;
    public String pendingText;
    public final AtomicLong pendingCount = new AtomicLong();
    public String sessionId;
    public void setState(LiveState state, String detail) { throw new UnsupportedOperationException("SKELETON"); }
    public JSONObject postJson(JSONObject json, int connectMs, int readMs) throws Exception { throw new UnsupportedOperationException("SKELETON"); }
    public String buildSetupMessage(String model, String voice, JSONObject thinking, boolean webSearch) { throw new UnsupportedOperationException("SKELETON"); }
    public void openStream(String endpoint, String setup) throws Exception { throw new UnsupportedOperationException("SKELETON"); }
    public void enqueueMessage(String message) { throw new UnsupportedOperationException("SKELETON"); }
    public void stop(boolean flag) { throw new UnsupportedOperationException("SKELETON"); }
    public static void showMessage(LiveVoiceSession session, String text) { throw new UnsupportedOperationException("SKELETON"); }
    public static String stripHtml(String html) { throw new UnsupportedOperationException("SKELETON"); }
}
