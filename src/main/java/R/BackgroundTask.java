// SKELETON
package R;
public final class BackgroundTask implements Runnable {
    public BackgroundTask(String token, String sessionId, String cookie, String prompt, com.galratro.app.ProcessTextActivity activity, java.util.concurrent.atomic.AtomicBoolean localCancel, int kind) { }
    public void run() { throw new UnsupportedOperationException("SKELETON"); }
}
