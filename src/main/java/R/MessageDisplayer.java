/*
 * Shows a live voice message in the floating service's bubble for a few seconds; when
 * needsAppOpen is set, a tap on the bubble opens the app (e.g. to sign in again).
 */
package R;

public final class MessageDisplayer implements Runnable {
    public final LiveVoiceSession session;
    public final String message;
    public final boolean needsAppOpen;

    public MessageDisplayer(LiveVoiceSession session, String message, boolean needsAppOpen) {
        this.session = session;
        this.message = message;
        this.needsAppOpen = needsAppOpen;
        // the bubble now tells a message, which the session's stop leaves up
        session.bubbleShowsMessage = true;
    }

    @Override
    public void run() {
        session.service.showBubble(message, needsAppOpen, 5000L);
    }
}
