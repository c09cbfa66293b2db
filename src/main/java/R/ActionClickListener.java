// SKELETON
package R;
public final class ActionClickListener implements android.view.View.OnClickListener {
    public ActionClickListener(com.galratro.app.ProcessTextActivity activity, int kind) { }
    public void onClick(android.view.View v) { throw new UnsupportedOperationException("SKELETON"); }
}
