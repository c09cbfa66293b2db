/*
 * Carries one of three deferred operations, fixed by the constructor used and stored as an action
 * code with three strings and one untyped target. Actions 0 and 1 forward the strings to the
 * bridge's static download-URL and save-base64-file helpers. Action 2 fetches update JSON, parses
 * it, and when parsing yields an UpdateInfo posts a VoiceTask to the main activity's UI thread.
 */
package R;

import com.galratro.app.ArtinAndroidBridge;

import app.voice.VoiceTask;

import update.AppState;

public final class BridgeCallTask implements Runnable {
    public final int action;
    public final Object bridgeOrState;
    public final String firstArg;
    public final String secondArg;
    public final String thirdArg;

    /**
     * The overloads differ only in argument order, and that order alone sets the action code, so
     * callers must use the one matching the job.
     */
    public BridgeCallTask(ArtinAndroidBridge bridge, String url, String fileName, String token) {
        this.action = 0;
        this.bridgeOrState = bridge;
        this.firstArg = url;
        this.secondArg = fileName;
        this.thirdArg = token;
    }

    public BridgeCallTask(String base64, ArtinAndroidBridge bridge, String fileName, String mimeType) {
        this.action = 1;
        this.firstArg = base64;
        this.bridgeOrState = bridge;
        this.secondArg = fileName;
        this.thirdArg = mimeType;
    }

    public BridgeCallTask(String url, String token, String cookie, AppState appState) {
        this.action = 2;
        this.firstArg = url;
        this.secondArg = token;
        this.thirdArg = cookie;
        this.bridgeOrState = appState;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                ArtinAndroidBridge.downloadUrlStatic((ArtinAndroidBridge) this.bridgeOrState, this.firstArg, this.secondArg, this.thirdArg);
                return;
            case 1:
                ArtinAndroidBridge.saveBase64FileStatic((ArtinAndroidBridge) this.bridgeOrState, this.firstArg, this.secondArg, this.thirdArg);
                return;
            default:
                String url = this.firstArg;
                String token = this.secondArg;
                String cookie = this.thirdArg;
                AppState appState = (AppState) this.bridgeOrState;
                // Any exception from fetching or parsing is swallowed, and a null JSON or null
                // parse result also ends quietly, so a failed check shows nothing to the user.
                try {
                    String updateJson = UpdateChecker.fetchUpdateJson(url, token, cookie);
                    if (updateJson != null) {
                        UpdateInfo parsed = UpdateChecker.parseUpdateInfo(updateJson);
                        if (parsed != null) {
                            appState.activity.runOnUiThread(new VoiceTask(appState, 1, parsed));
                        }
                        return;
                    }
                    return;
                } catch (Exception ignored) {
                    return;
                }
        }
    }
}
