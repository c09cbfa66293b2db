// SKELETON
package compat;
public class DockHolder {
    public final Object context = null;
    public Object binding;
    public DockHolder(int kind, android.content.Context context) { }
    public void install() { throw new UnsupportedOperationException("SKELETON"); }
}
