/*
 * Starts a request for one key: it reads the key's request code from activity.b_3, adds the key to
 * activity.d, and calls activity.b with that code, the contract and the input. With no code stored
 * for the key, launching ends in an IllegalStateException.
 */
package app.activityresult;

import androidx.activity.l_2;

import A.b_2;

public final class ContractActivityResultLauncher extends b_2 {
    public final l_2 activity;
    public final String key;
    public final b_2 contract;

    public ContractActivityResultLauncher(l_2 activity, String key, b_2 contract) {
        this.activity = activity;
        this.key = key;
        this.contract = contract;
    }

    public final void launch(Object obj) {
        l_2 activity = this.activity;
        Number num = (Number) activity.b_3.get(this.key);
        if (num != null) {
            int intValue = num.intValue();
            // The key is added before activity.b runs and removed if it throws, so a failed launch
            // does not leave the key added.
            activity.d.add(this.key);
            try {
                activity.b(intValue, this.contract, obj);
                return;
            } catch (Exception e) {
                activity.d.remove(this.key);
                throw e;
            }
        }
        // The message names both the contract and the input to show which launch failed.
        StringBuilder sb = new StringBuilder("Attempting to launch an unregistered ActivityResultLauncher with contract ");
        sb.append(this.contract);
        sb.append(" and input ");
        sb.append(obj);
        sb.append(". You must ensure the ActivityResultLauncher is registered before calling launch().");
        throw new IllegalStateException(sb.toString().toString());
    }
}
