/*
 * Stand-in for AndroidX emoji2's loader callback: forwards the outcome to the app's callback and
 * shuts the loader's executor down, as nothing more runs on it.
 */
package androidx.emoji2.text;

import android.graphics.Typeface;

import java.util.concurrent.ThreadPoolExecutor;

public final class k_2 {
    public final util.IoUtils callback;
    public final ThreadPoolExecutor executor;

    public k_2(util.IoUtils callback, ThreadPoolExecutor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    public final void a(Typeface typeface) {
        try {
            callback.onLoaded(typeface);
        } finally {
            executor.shutdown();
        }
    }

    public final void b(Throwable throwable) {
        try {
            callback.onError(throwable);
        } finally {
            executor.shutdown();
        }
    }
}
