/*
 * Stand-in for AndroidX emoji2's font-request loader: load fetches the emoji font through the
 * framework's FontsContract on the executor (set under the lock) and reports to the callback.
 */
package androidx.emoji2.text;

import android.content.Context;
import android.graphics.Typeface;
import android.provider.FontRequest;
import android.provider.FontsContract;

import java.util.concurrent.ThreadPoolExecutor;

public final class FontRequestMetadataLoader {
    public final Object lock = new Object();
    public ThreadPoolExecutor executor;
    public final Context context;
    public final FontRequest request;

    public FontRequestMetadataLoader(Context context, FontRequest request) {
        this.context = context;
        this.request = request;
    }

    public final void load(LoaderCallback callback) {
        ThreadPoolExecutor loadExecutor;
        synchronized (lock) {
            loadExecutor = executor;
        }
        // A null executor throws NullPointerException here, whereas AndroidX's loader makes its
        // own background executor when none was set.
        loadExecutor.execute(() -> {
            try {
                FontsContract.FontFamilyResult result = FontsContract.fetchFonts(context, null, request);
                if (result.getStatusCode() != FontsContract.FontFamilyResult.STATUS_OK || result.getFonts().length == 0) {
                    throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
                }
                Typeface typeface = FontsContract.buildTypeface(context, null, result.getFonts());
                if (typeface == null) {
                    throw new RuntimeException("Failed to create the emoji typeface");
                }
                callback.onLoaded(typeface);
            } catch (Throwable throwable) {
                callback.onFailed(throwable);
            }
        });
    }
}
