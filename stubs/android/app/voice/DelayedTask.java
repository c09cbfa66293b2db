/*
 * Stand-in for AndroidX profileinstaller's delayed install task, which VoiceTask kind 0 posts.
 * No path of this app posts it and this build carries no baseline profile, so running it only
 * says so in the log.
 */
package app.voice;

import android.content.Context;
import android.util.Log;

public final class DelayedTask implements Runnable {
    public final Context context;
    public final int kind;

    public DelayedTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        Log.d("ProfileInstaller", "No baseline profile to install for " + context.getPackageName());
    }
}
