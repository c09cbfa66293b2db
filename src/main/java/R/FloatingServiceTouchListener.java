/*
 * Handles touches that land outside a floating window, with the mode choosing what closes: mode 0
 * hides the dock panel, and any other mode removes the overlay view.
 */
package R;

public final class FloatingServiceTouchListener implements android.view.View.OnTouchListener {
    public final int mode;
    public final com.galratro.app.ArtinFloatingService service;

    public FloatingServiceTouchListener(com.galratro.app.ArtinFloatingService service, int i) {
        this.mode = i;
        this.service = service;
    }

    @Override
    public final boolean onTouch(android.view.View it, android.view.MotionEvent event) {
        switch (this.mode) {
            case 0:
                com.galratro.app.ArtinFloatingService this$0 = this.service;
                int i = com.galratro.app.ArtinFloatingService.NO_FLAGS;
                // a touch outside the dock closes it
                if (event.getAction() != 4 || !this$0.dockVisible) {
                    // Returning false leaves other touches unconsumed, and also outside touches
                    // that arrive while the dock is already hidden.
                    return false;
                }
                this$0.hideDockPanel();
                return true;
            default:
                com.galratro.app.ArtinFloatingService this$02 = this.service;
                int i2 = com.galratro.app.ArtinFloatingService.NO_FLAGS;
                // Action 4 is MotionEvent.ACTION_OUTSIDE; this mode removes the overlay on every
                // outside touch, with no visibility check.
                if (event.getAction() != 4) {
                    return false;
                }
                this$02.removeOverlayView();
                return true;
        }
    }
}
