/*
 * Stands in for AndroidX ActivityResultContract (and the launchers' base type): as a contract of its
 * own it is StartActivityForResult, input Intent -> ActivityResult.
 */
package androidx.activity.result.contract;

import android.content.Context;
import android.content.Intent;
import app.activityresult.ActivityResult;

public class ActivityResultContract {
    /** The intent a launch starts for input. */
    public Intent createIntent(Context context, Object input) {
        return (Intent) input;
    }

    /** The result known without launching anything, or null. */
    public Object getSynchronousResult(Context context, Object input) {
        return null;
    }

    /** Parses a returned result. */
    public Object parseResult(Intent data, int resultCode) {
        return new ActivityResult(data, resultCode);
    }
}
