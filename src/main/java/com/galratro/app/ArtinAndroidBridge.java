// SKELETON
package com.galratro.app;
public final class ArtinAndroidBridge {
    public ArtinAndroidBridge(MainActivity activity) { }
    public void downloadUrl(String url, String fileName, String token) { throw new UnsupportedOperationException("SKELETON"); }
    public boolean isOnline() { throw new UnsupportedOperationException("SKELETON"); }
    public void shutdown() { throw new UnsupportedOperationException("SKELETON"); }
    public static void showToastStatic(ArtinAndroidBridge bridge, String text) { throw new UnsupportedOperationException("SKELETON"); }
    public static void copyToClipboardStatic(ArtinAndroidBridge bridge, String text) { throw new UnsupportedOperationException("SKELETON"); }
    public static void shareTextStatic(ArtinAndroidBridge bridge, String text, String title) { throw new UnsupportedOperationException("SKELETON"); }
    public static void setKeepScreenOnStatic(boolean on, ArtinAndroidBridge bridge) { throw new UnsupportedOperationException("SKELETON"); }
    public static void downloadUrlStatic(ArtinAndroidBridge bridge, String url, String fileName, String token) { throw new UnsupportedOperationException("SKELETON"); }
    public static void saveBase64FileStatic(ArtinAndroidBridge bridge, String a, String b, String c) { throw new UnsupportedOperationException("SKELETON"); }
}
