/*
 * Handles touches that land outside a floating window, with the mode choosing what closes: mode 0
 * hides the dock panel, and any other mode removes the overlay view.
 */
package R;

import android.view.MotionEvent;
import android.view.View;

import com.galratro.app.ArtinFloatingService;

public final class FloatingServiceTouchListener implements View.OnTouchListener {
    public final int mode;
    public final ArtinFloatingService service;

    public FloatingServiceTouchListener(ArtinFloatingService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (this.mode) {
            case 0:
                // a touch outside the dock closes it
                if (event.getAction() != MotionEvent.ACTION_OUTSIDE || !service.dockVisible) {
                    // Returning false leaves other touches unconsumed, and also outside touches
                    // that arrive while the dock is already hidden.
                    return false;
                }
                service.hideDockPanel();
                return true;
            default:
                // This mode removes the overlay on every outside touch, with no visibility check.
                if (event.getAction() != MotionEvent.ACTION_OUTSIDE) {
                    return false;
                }
                service.removeOverlayView();
                return true;
        }
    }
}
