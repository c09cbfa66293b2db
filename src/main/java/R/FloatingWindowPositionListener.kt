/*
 * Slides a floating overlay window horizontally as a ValueAnimator runs. Each frame writes the
 * animated Int into layoutParams.x and, while the service has a dock layout, reapplies the params
 * and repositions the bubble.
 */
package R

import android.animation.ValueAnimator
import android.view.View
import android.view.WindowManager
import com.galratro.app.ArtinFloatingService

class FloatingWindowPositionListener(
    val layoutParams: WindowManager.LayoutParams,
    val service: ArtinFloatingService,
    val view: View
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(anim: ValueAnimator) {
        layoutParams.x = anim.animatedValue as Int
        try {
            with(service) {
                if (dockLayout != null) {
                    windowManager.updateViewLayout(view, layoutParams)
                    updateBubblePosition()
                }
            }
        } catch (ignored: Exception) {
            // Layout updates during the animation are best effort
        }
    }
}
