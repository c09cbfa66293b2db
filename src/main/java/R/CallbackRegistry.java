// SKELETON
package R;
public final class CallbackRegistry extends androidx.activity.OnBackPressedCallback {
    public CallbackRegistry(com.galratro.app.MainActivity activity) { }
    public void handleOnBackPressed() { throw new UnsupportedOperationException("SKELETON"); }
}
