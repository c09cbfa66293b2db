// SKELETON
package R;
public final class MessageDisplayer implements Runnable {
    public MessageDisplayer(LiveVoiceSession session, String message, boolean needsAppOpen) { }
    public void run() { throw new UnsupportedOperationException("SKELETON"); }
}
