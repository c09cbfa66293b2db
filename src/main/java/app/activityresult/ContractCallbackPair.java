/*
 * The contract that parses a key's results and the callback that receives them, kept together
 * in the registry while the key's owner is started.
 */
package app.activityresult;

public final class ContractCallbackPair {
    public final A.b_2 contract;
    public final ActivityResultHandler callback;

    public ContractCallbackPair(A.b_2 contract, ActivityResultHandler callback) {
        this.contract = contract;
        this.callback = callback;
    }
}
