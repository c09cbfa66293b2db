/*
 * Starts a request for one key: it reads the key's request code from registry.keyToRc, adds the key
 * to registry.launchedKeys, and calls registry.onLaunch with that code, the contract and the input.
 * With no code stored for the key, launching ends in an IllegalStateException.
 */
package app.activityresult;

import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContract;

public final class ContractActivityResultLauncher extends ActivityResultContract {
    public final ActivityResultRegistry registry;
    public final String key;
    public final ActivityResultContract contract;

    public ContractActivityResultLauncher(ActivityResultRegistry registry, String key, ActivityResultContract contract) {
        this.registry = registry;
        this.key = key;
        this.contract = contract;
    }

    public final void launch(Object input) {
        Number code = (Number) registry.keyToRc.get(this.key);
        if (code != null) {
            int requestCode = code.intValue();
            // The key is added before registry.onLaunch runs and removed if it throws, so a failed launch
            // does not leave the key added.
            registry.launchedKeys.add(this.key);
            try {
                registry.onLaunch(requestCode, this.contract, input);
                return;
            } catch (Exception e) {
                registry.launchedKeys.remove(this.key);
                throw e;
            }
        }
        // The message names both the contract and the input to show which launch failed.
        StringBuilder sb = new StringBuilder("Attempting to launch an unregistered ActivityResultLauncher with contract ");
        sb.append(this.contract);
        sb.append(" and input ");
        sb.append(input);
        sb.append(". You must ensure the ActivityResultLauncher is registered before calling launch().");
        throw new IllegalStateException(sb.toString());
    }
}
