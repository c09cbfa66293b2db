/*
 * Ties a launcher to one registry and one result key, both fixed once constructed.
 */
package app.activityresult;

import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContract;

public final class UnregisteringActivityResultLauncher extends ActivityResultContract {
    public final ActivityResultRegistry registry;
    public final String key;

    public UnregisteringActivityResultLauncher(ActivityResultRegistry registry, String key, ActivityResultContract contract) {
        this.registry = registry;
        this.key = key;
    }
}
