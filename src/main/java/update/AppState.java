// SKELETON
package update;
import android.app.AlertDialog;
import com.galratro.app.MainActivity;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
public final class AppState {
    public final MainActivity activity;
    public final ExecutorService executor = null;
    public final AtomicBoolean cancelled = new AtomicBoolean(), checkStarted = new AtomicBoolean(), promptShown = new AtomicBoolean();
    public AlertDialog promptDialog;
    public File apkFile;
    public AppState(MainActivity activity, kotlin.jvm.functions.Function1 launchIntent) { this.activity = activity; }
    public void install(File apk) { throw new UnsupportedOperationException("SKELETON"); }
}
