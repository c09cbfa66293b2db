/*
 * Stands in for AndroidX's ActivityResultContracts by kind: 3 StartActivityForResult (Intent ->
 * ActivityResult), 1 RequestMultiplePermissions (String[] -> Map<String,Boolean>), 2
 * RequestPermission (String -> Boolean). Permissions already held give their result without asking.
 */
package androidx.activity.result.contract;

import android.content.Context;
import android.content.Intent;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ActivityResultContracts extends ActivityResultContract {
    public static final String ACTION_REQUEST_PERMISSIONS = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS";
    public static final String EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS";
    public static final String EXTRA_PERMISSION_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS";
    public final int kind;

    public ActivityResultContracts(int kind) {
        this.kind = kind;
    }

    private String[] permissions(Object input) {
        return kind == 1 ? (String[]) input : new String[] {(String) input};
    }

    @Override
    public Intent createIntent(Context context, Object input) {
        if (kind == 3) {
            return super.createIntent(context, input);
        }
        return new Intent(ACTION_REQUEST_PERMISSIONS).putExtra(EXTRA_PERMISSIONS, permissions(input));
    }

    @Override
    public Object getSynchronousResult(Context context, Object input) {
        if (kind == 3) {
            return null;
        }
        Map<String, Boolean> granted = new LinkedHashMap<>();
        for (String permission : permissions(input)) {
            if (context.checkSelfPermission(permission) != 0) {
                return null;
            }
            granted.put(permission, true);
        }
        return kind == 1 ? granted : Boolean.TRUE;
    }

    @Override
    public Object parseResult(Intent data, int resultCode) {
        if (kind == 3) {
            return super.parseResult(data, resultCode);
        }
        Map<String, Boolean> grants = new LinkedHashMap<>();
        String[] asked = data == null || resultCode != -1 ? null : data.getStringArrayExtra(EXTRA_PERMISSIONS);
        int[] results = data == null ? null : data.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS);
        if (asked != null && results != null) {
            for (int i = 0; i < Math.min(asked.length, results.length); i++) {
                grants.put(asked[i], results[i] == 0);
            }
        }
        // Kind 2 here needs the EXTRA_PERMISSIONS array as well as the grant results to answer
        // true, while AndroidX RequestPermission reads only the grant results.
        return kind == 1 ? grants : grants.containsValue(true);
    }
}
