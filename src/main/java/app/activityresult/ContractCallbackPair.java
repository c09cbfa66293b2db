// SKELETON
package app.activityresult;
public final class ContractCallbackPair {
    public ContractCallbackPair(A.b_2 contract, ActivityResultHandler callback) { }
}
