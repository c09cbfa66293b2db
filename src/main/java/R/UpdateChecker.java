// SKELETON
package R;
public final class UpdateChecker {
    public static String fetchUpdateJson(String url, String token, String cookie) throws Exception { throw new UnsupportedOperationException("SKELETON"); }
    public static UpdateInfo parseUpdateInfo(String json) { throw new UnsupportedOperationException("SKELETON"); }
}
