/*
 * What the update JSON offers when it names a newer build (UpdateChecker.parseUpdateInfo makes it):
 * where the APK is, its version code, SHA-256 and size, the changelog lines and whether the update
 * is forced.
 */
package R;

import java.util.List;

public final class UpdateInfo {
    public final String apkUrl;
    public final int versionCode;
    public final String sha256;
    public final long sizeBytes;
    public final List<String> changelog;
    public final boolean forceUpdate;

    public UpdateInfo(String apkUrl, int versionCode, String sha256, long sizeBytes, List<String> changelog, boolean forceUpdate) {
        this.apkUrl = apkUrl;
        this.versionCode = versionCode;
        this.sha256 = sha256;
        this.sizeBytes = sizeBytes;
        this.changelog = changelog;
        this.forceUpdate = forceUpdate;
    }
}
