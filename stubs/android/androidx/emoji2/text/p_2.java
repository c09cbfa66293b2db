/*
 * Stand-in for AndroidX emoji2's font-request loader: k fetches the emoji font through the
 * framework's FontsContract on the executor f (set under the lock d) and reports to the callback.
 */
package androidx.emoji2.text;

import android.content.Context;
import android.graphics.Typeface;
import android.provider.FontRequest;
import android.provider.FontsContract;

import java.util.concurrent.ThreadPoolExecutor;

public final class p_2 {
    public final Object d = new Object();
    public ThreadPoolExecutor f;
    public final Context context;
    public final FontRequest request;

    public p_2(Context context, FontRequest request) {
        this.context = context;
        this.request = request;
    }

    public final void k(k_2 callback) {
        ThreadPoolExecutor executor;
        synchronized (d) {
            executor = f;
        }
        executor.execute(() -> {
            try {
                FontsContract.FontFamilyResult result = FontsContract.fetchFonts(context, null, request);
                if (result.getStatusCode() != FontsContract.FontFamilyResult.STATUS_OK || result.getFonts().length == 0) {
                    throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
                }
                Typeface typeface = FontsContract.buildTypeface(context, null, result.getFonts());
                if (typeface == null) {
                    throw new RuntimeException("Failed to create the emoji typeface");
                }
                callback.a(typeface);
            } catch (Throwable throwable) {
                callback.b(throwable);
            }
        });
    }
}
