// SKELETON
package R;
import java.util.List;
public final class UpdateInfo {
    public String apkUrl; public int versionCode; public String sha256; public long sizeBytes; public List<String> changelog; public boolean forceUpdate;
}
