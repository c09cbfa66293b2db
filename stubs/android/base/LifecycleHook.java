// SKELETON
package base;
import android.app.Activity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import app.activityresult.ActivityResultHandler;
import app.activityresult.ContractActivityResultLauncher;
public class LifecycleHook extends Activity implements LifecycleOwner {
    public final kotlin.Lazy r = null;
    public Lifecycle getLifecycle() { throw new UnsupportedOperationException("SKELETON"); }
    public final ContractActivityResultLauncher registerForResult(A.b_2 contract, ActivityResultHandler callback) { throw new UnsupportedOperationException("SKELETON"); }
}
