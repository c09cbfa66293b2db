/*
 * Drives the floating orb's gestures. A press shrinks the orb and schedules a long-press task, and
 * movement past the touch slop drags the orb window. A release either snaps the orb to the nearest
 * screen side or, for a plain tap, toggles the dock panel. The Ref fields are mutable holders
 * captured from the creating code, so the down event's coordinates and flags last across onTouch
 * calls within one gesture. Window positions are applied through the service's windowManager,
 * after which updateBubblePosition keeps the bubble aligned.
 */
package R;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.galratro.app.ArtinFloatingService;
import com.galratro.app.LiquidGlassDockLayout;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;

public final class DockDragTouchListener implements View.OnTouchListener {
    /**
     * Raw screen coordinates of the last ACTION_DOWN; movement deltas are measured from these
     * because view-local coordinates shift as the window itself moves.
     */
    public final Ref.FloatRef touchDownX;
    public final Ref.FloatRef touchDownY;
    /**
     * Window x and y at the last ACTION_DOWN; during a drag the new position is this start plus
     * the raw delta.
     */
    public final Ref.IntRef startX;
    public final WindowManager.LayoutParams layoutParams;
    public final Ref.IntRef startY;
    /**
     * Set once the slop is exceeded and kept until the next down; while set, the release does not
     * act as a tap.
     */
    public final Ref.BooleanRef dragged;
    /**
     * This listener only clears it on down and reads it on ACTION_UP; when it is true, the release
     * does not toggle the dock.
     */
    public final Ref.BooleanRef handled;
    public final LiquidGlassDockLayout dock;
    public final ArtinFloatingService service;
    /**
     * Posted 520 ms after down and removed when a drag starts and on up and cancel, so it can only
     * run for a press held still that long.
     */
    public final BackgroundTask2 longPressTask;
    public final int touchSlop;
    public final int orbWidth;

    public DockDragTouchListener(Ref.FloatRef touchDownX, Ref.FloatRef touchDownY, Ref.IntRef startX, WindowManager.LayoutParams layoutParams, Ref.IntRef startY, Ref.BooleanRef dragged, Ref.BooleanRef handled, LiquidGlassDockLayout dock, ArtinFloatingService service, BackgroundTask2 longPressTask, int touchSlop, int orbWidth) {
        this.touchDownX = touchDownX;
        this.touchDownY = touchDownY;
        this.startX = startX;
        this.layoutParams = layoutParams;
        this.startY = startY;
        this.dragged = dragged;
        this.handled = handled;
        this.dock = dock;
        this.service = service;
        this.longPressTask = longPressTask;
        this.touchSlop = touchSlop;
        this.orbWidth = orbWidth;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        boolean consumed = true;
        int actionMasked = event.getActionMasked();
        // Branches by masked action; up and cancel share the cleanup below, and any other action
        // returns false.
        if (actionMasked != MotionEvent.ACTION_DOWN) {
            if (actionMasked != MotionEvent.ACTION_UP) {
                if (actionMasked == MotionEvent.ACTION_MOVE) {
                    int dx = (int) (event.getRawX() - touchDownX.element);
                    int dy = (int) (event.getRawY() - touchDownY.element);
                    if (!dragged.element) {
                        // moving past the touch slop turns the gesture into a drag
                        if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                            dragged.element = true;
                            // The long-press task is cancelled as soon as a drag begins, and the
                            // dock and overlay are closed before the orb starts moving.
                            service.mainHandler.removeCallbacks(longPressTask);
                            if (service.dockVisible) {
                                service.hideDockPanel();
                            }
                            service.removeOverlayView();
                        }
                    }
                    if (dragged.element) {
                        DisplayMetrics displayMetrics = service.getResources().getDisplayMetrics();
                        // The orb may overhang each screen edge by 4 dp. With width 1080 px,
                        // orbWidth 160 px and 3 px per dp, x is clamped to -12..932. y is held
                        // between 44 dp from the top and 104 dp above the bottom.
                        int newX = startX.element + dx;
                        int minX = -service.dpToPx(4.0F);
                        int flushRightX = displayMetrics.widthPixels - orbWidth;
                        layoutParams.x = RangesKt.coerceIn(newX, minX, service.dpToPx(4.0F) + flushRightX);
                        layoutParams.y = RangesKt.coerceIn(startY.element + dy, service.dpToPx(44.0F), displayMetrics.heightPixels - service.dpToPx(104.0F));
                        // A failed layout update is swallowed and the event still counts as
                        // consumed, so one failure does not end the drag.
                        try {
                            ViewManager windowManager = service.windowManager;
                            if (windowManager == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("windowManager");
                                throw null;
                            }
                            windowManager.updateViewLayout(dock, layoutParams);
                            service.updateBubblePosition();
                            return consumed;
                        } catch (Exception e) {
                            return consumed;
                        }
                    }
                    return consumed;
                }
                if (actionMasked != MotionEvent.ACTION_CANCEL) {
                    return false;
                }
            }
            // Up and cancel both cancel the long press and bring the orb back to full size over
            // 110 ms, undoing the 0.92 press scale.
            service.mainHandler.removeCallbacks(longPressTask);
            dock.setOrbPulseScale(1.0F);
            View orbIcon = service.orbIcon;
            if (orbIcon != null) {
                ViewPropertyAnimator animator = orbIcon.animate();
                if (animator != null) {
                    ViewPropertyAnimator scaledX = animator.scaleX(1.0F);
                    if (scaledX != null) {
                        ViewPropertyAnimator scaledY = scaledX.scaleY(1.0F);
                        if (scaledY != null) {
                            ViewPropertyAnimator timed = scaledY.setDuration(110L);
                            if (timed != null) {
                                timed.start();
                            }
                        }
                    }
                }
            }
            if (dragged.element) {
                // snap the orb to the nearest side and remember its position
                DisplayMetrics displayMetrics = service.getResources().getDisplayMetrics();
                // The side is chosen by the orb's centre: with width 1080 and orbWidth 160, x 500
                // gives a centre of 580, which is at least 540, so the orb snaps right to 920 px
                // plus 2 dp; the left target is -2 dp.
                int x = layoutParams.x;
                int orbCenterX = orbWidth / 2 + x;
                int widthPixels = displayMetrics.widthPixels;
                boolean edgeRight;
                if (orbCenterX >= widthPixels / 2) {
                    edgeRight = true;
                } else {
                    edgeRight = false;
                }
                int targetX = edgeRight ? service.dpToPx(2.0F) + (widthPixels - orbWidth) : -service.dpToPx(2.0F);
                SharedPreferences prefs = service.getApplicationContext().getSharedPreferences("artin_ai_native_prefs", Context.MODE_PRIVATE);
                Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
                prefs.edit().putBoolean("orb_edge_right", edgeRight).apply();
                // y is saved as a fraction of screen height clamped to 0.08..0.85; for example, y
                // 1200 on height 2400 stores 0.5. Heights below 1 are treated as 1 so the division
                // never divides by zero.
                float y = layoutParams.y;
                int heightPixels = displayMetrics.heightPixels;
                float yRatio = y / (heightPixels < 1 ? 1 : heightPixels);
                prefs = service.getApplicationContext().getSharedPreferences("artin_ai_native_prefs", Context.MODE_PRIVATE);
                Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
                prefs.edit().putFloat("orb_y_ratio", RangesKt.coerceIn(yRatio, 0.08F, 0.85F)).apply();
                // The snap is animated from the current x to targetX over 220 ms, and
                // FloatingWindowPositionListener gets layoutParams, the service and the dock for each
                // frame.
                ValueAnimator animator = ValueAnimator.ofInt(layoutParams.x, targetX);
                animator.setDuration(220L);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.addUpdateListener(new FloatingWindowPositionListener(layoutParams, service, dock));
                animator.start();
            } else if (!handled.element && event.getActionMasked() == MotionEvent.ACTION_UP) {
                service.removeOverlayView();
                boolean dockVisible = service.dockVisible;
                // The tap toggles the dock: a visible dock is closed, and a hidden one opens only
                // when actionRow, dockParams and dockLayout are all present.
                if (dockVisible) {
                    service.hideDockPanel();
                } else {
                    View actionRow = service.actionRow;
                    if (actionRow != null) {
                        WindowManager.LayoutParams dockParams = service.dockParams;
                        if (dockParams != null) {
                            LiquidGlassDockLayout dockLayout = service.dockLayout;
                            if (dockLayout != null && !dockVisible) {
                                // keep the opened dock panel above the bottom of the screen
                                int maxY = service.getResources().getDisplayMetrics().heightPixels - service.dpToPx(276.0F);
                                int minY = service.dpToPx(52.0F);
                                if (maxY < minY) {
                                    maxY = minY;
                                }
                                if (dockParams.y > maxY) {
                                    dockParams.y = maxY;
                                    try {
                                        ViewManager windowManager = service.windowManager;
                                        if (windowManager == null) {
                                            Intrinsics.throwUninitializedPropertyAccessException("windowManager");
                                            throw null;
                                        }
                                        windowManager.updateViewLayout(dockLayout, dockParams);
                                        service.updateBubblePosition();
                                    } catch (Exception e) {
                                    }
                                }
                                // dockVisible is set before refreshControls, so the controls are
                                // refreshed for the open state.
                                service.dockVisible = true;
                                service.refreshControls();
                                actionRow.setVisibility(View.VISIBLE);
                                // The action row starts transparent and 8 dp higher, then fades in
                                // and slides down over 210 ms with a slight overshoot. It
                                // invalidates dockLayout on every frame and runs
                                // MultiTaskRunnable at the end.
                                actionRow.setAlpha(0.0F);
                                actionRow.setTranslationY(-(float) service.dpToPx(8.0F));
                                dockLayout.invalidate();
                                actionRow.animate().alpha(1.0F).translationY(0.0F).setDuration(210L)
                                        .setInterpolator(new OvershootInterpolator(1.05F))
                                        .setUpdateListener(new InvalidateUpdateListener(dockLayout, 1)).withEndAction(new MultiTaskRunnable(0, dockLayout)).start();
                            }
                        }
                    }
                }
            }
        } else {
            // Down records the gesture's starting point and clears both flags, so state from the
            // previous gesture never carries into this one.
            touchDownX.element = event.getRawX();
            touchDownY.element = event.getRawY();
            startX.element = layoutParams.x;
            startY.element = layoutParams.y;
            dragged.element = false;
            handled.element = false;
            // The pressed look is a 0.93 pulse on the dock and the orb shrinking to 0.92 over 80
            // ms.
            dock.setOrbPulseScale(0.93F);
            View orbIcon = service.orbIcon;
            if (orbIcon != null) {
                ViewPropertyAnimator animator = orbIcon.animate();
                if (animator != null) {
                    ViewPropertyAnimator scaledX = animator.scaleX(0.92F);
                    if (scaledX != null) {
                        ViewPropertyAnimator scaledY = scaledX.scaleY(0.92F);
                        if (scaledY != null) {
                            ViewPropertyAnimator timed = scaledY.setDuration(80L);
                            if (timed != null) {
                                timed.start();
                            }
                        }
                    }
                }
            }
            // The long-press task fires only if no drag, release or cancel removes it within 520
            // ms.
            service.mainHandler.postDelayed(longPressTask, 520L);
        }
        return consumed;
    }
}
