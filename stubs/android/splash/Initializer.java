// SKELETON
package splash;
public final class Initializer extends compat.DockHolder {
    public Initializer(android.app.Activity activity) { super(0, activity); }
}
