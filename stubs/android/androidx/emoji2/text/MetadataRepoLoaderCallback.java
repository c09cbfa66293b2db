/*
 * Stand-in for AndroidX emoji2's font-loader callback and its provider lookup. The callback hears
 * the outcome of a load (a failure is logged); loadEmojiProvider finds an installed system emoji
 * font provider (action androidx.content.action.LOAD_EMOJI_FONT) and returns a loader for it, or
 * null when the device has none.
 */
package androidx.emoji2.text;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.provider.FontRequest;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class MetadataRepoLoaderCallback {

    public abstract void onLoaded(Typeface typeface);

    public void onError(Throwable throwable) {
        Log.w("EmojiCompat", "Emoji font not loaded", throwable);
    }

    public static FontRequestEmojiCompatConfig loadEmojiProvider(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        for (ResolveInfo resolved : pm.queryIntentContentProviders(new Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)) {
            ProviderInfo provider = resolved.providerInfo;
            if (provider == null || provider.applicationInfo == null
                    || (provider.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                continue;
            }
            List<byte[]> certificates = new ArrayList<>();
            for (Signature signature : pm.getPackageInfo(provider.packageName, PackageManager.GET_SIGNATURES).signatures) {
                certificates.add(signature.toByteArray());
            }
            FontRequest request = new FontRequest(provider.authority, provider.packageName, "emojicompat-emoji-font",
                    Collections.singletonList(certificates));
            return new FontRequestEmojiCompatConfig(new FontRequestMetadataLoader(context, request));
        }
        return null;
    }
}
