/*
 * Stand-in for AndroidX emoji2's font-request config: holds the loader for the provider found.
 */
package androidx.emoji2.text;

public final class FontRequestEmojiCompatConfig {
    public final FontRequestMetadataLoader metadataLoader;

    public FontRequestEmojiCompatConfig(FontRequestMetadataLoader loader) {
        this.metadataLoader = loader;
    }
}
