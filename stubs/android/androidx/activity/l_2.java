// SKELETON
package androidx.activity;
import android.os.Bundle;
import java.util.*;
public abstract class l_2 {
    public final Map b_3 = new HashMap();
    public final ArrayList d = new ArrayList();
    public final Map e = new HashMap();
    public final LinkedHashMap f_3 = new LinkedHashMap();
    public final Bundle g = new Bundle();
    public abstract void b(int requestCode, A.b_2 contract, Object input);
    public final void e(String key) { throw new UnsupportedOperationException("SKELETON"); }
}
