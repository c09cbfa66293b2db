// SKELETON
package util;
public abstract class IoUtils {
    public abstract void onError(Throwable throwable);
    public static androidx.emoji2.text.q_2 loadEmojiProvider(android.content.Context context) { throw new UnsupportedOperationException("SKELETON"); }
}
