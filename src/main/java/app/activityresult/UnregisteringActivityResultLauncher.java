/*
 * Ties a launcher to one activity and one result key, both fixed once constructed.
 */
package app.activityresult;

import androidx.activity.l_2;

import A.b_2;

public final class UnregisteringActivityResultLauncher extends b_2 {
    public final l_2 activity;
    public final String key;

    public UnregisteringActivityResultLauncher(l_2 activity, String key, b_2 contract) {
        this.activity = activity;
        this.key = key;
    }
}
