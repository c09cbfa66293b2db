// SKELETON
package support;
public final class DockBinding { public android.view.View container; }
