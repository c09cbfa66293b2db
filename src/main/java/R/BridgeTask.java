/*
 * Replays one bridge call with a single text argument: action 0 shows the text through
 * ArtinAndroidBridge.showToastStatic, and every other action passes it to copyToClipboardStatic.
 */
package R;

import com.galratro.app.ArtinAndroidBridge;

public final class BridgeTask implements Runnable {
    public final int action;
    public final ArtinAndroidBridge bridge;
    public final String text;

    public BridgeTask(ArtinAndroidBridge bridge, String text, int action) {
        this.action = action;
        this.bridge = bridge;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                ArtinAndroidBridge.showToastStatic(this.bridge, this.text);
                return;
            default:
                ArtinAndroidBridge.copyToClipboardStatic(this.bridge, this.text);
                return;
        }
    }
}
