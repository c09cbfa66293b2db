/*
 * Stand-in for the view binding InvalidateUpdateListener mode 2 redraws the parent of; no path of
 * this app builds that listener, so only the type is here.
 */
package support;

import android.view.View;

public final class DockBinding {
    public View container;
}
