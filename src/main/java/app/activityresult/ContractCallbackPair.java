/*
 * The contract that parses a key's results and the callback that receives them, kept together
 * in the registry while the key's owner is started.
 */
package app.activityresult;

import androidx.activity.result.contract.ActivityResultContract;

public final class ContractCallbackPair {
    public final ActivityResultContract contract;
    public final ActivityResultHandler callback;

    public ContractCallbackPair(ActivityResultContract contract, ActivityResultHandler callback) {
        this.contract = contract;
        this.callback = callback;
    }
}
