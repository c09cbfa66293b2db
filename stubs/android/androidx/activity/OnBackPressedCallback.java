// SKELETON
package androidx.activity;
public abstract class OnBackPressedCallback {
    public abstract void handleOnBackPressed();
}
