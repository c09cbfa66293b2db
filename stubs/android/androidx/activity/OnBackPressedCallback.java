/*
 * Stands in for AndroidX OnBackPressedCallback: a back handler the OnBackPressedDispatcher calls while
 * it is enabled.
 */
package androidx.activity;

public abstract class OnBackPressedCallback {
    public boolean enabled = true;

    public abstract void handleOnBackPressed();
}
