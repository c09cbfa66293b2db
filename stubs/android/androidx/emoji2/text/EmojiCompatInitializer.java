/*
 * Stand-in for AndroidX emoji2's EmojiCompatInitializer, the initializer the manifest names: it
 * starts the emoji font loader (BackgroundTask2's default branch) on a one-thread executor of its
 * own, which the loader shuts down once it has an outcome.
 */
package androidx.emoji2.text;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import R.BackgroundTask2;
import compat.DockHolder;

import androidx.startup.Initializer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class EmojiCompatInitializer implements Initializer {

    @Override
    public List dependencies() {
        return Collections.emptyList();
    }

    @Override
    public Object create(Context context) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, new LinkedBlockingDeque<>());
        MetadataRepoLoaderCallback callback = new MetadataRepoLoaderCallback() {
            @Override
            public void onLoaded(Typeface typeface) {
                Log.i("EmojiCompat", "Emoji font loaded: " + typeface);
            }
        };
        executor.execute(new BackgroundTask2(new DockHolder(1, context), callback, executor, 6));
        return Boolean.TRUE;
    }
}
