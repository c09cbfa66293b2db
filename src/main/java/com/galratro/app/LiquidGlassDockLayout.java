/*
 * Paints a glassy orb behind the child orb_aiguru and, when the child orb_aiguru_live_glow is
 * visible and reaches below the orb, a rounded glow panel with the orb cut out of it. onDraw finds
 * both children on every frame, takes the orb centre from the orb child's bounds and its radius
 * scaled by orbPulseScale, and draws with paints made once in the constructor whose shaders are
 * rebuilt on each draw. setLiveActive switches the ring colours and setOrbPulseScale changes the
 * size; both redraw only when the value changes.
 */
package com.galratro.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class LiquidGlassDockLayout extends FrameLayout {
    public final Paint gradientPaint;
    public final Paint glowPaint;
    public final Paint orbShadowPaint;
    public final Path orbPath;
    /**
     * Multiplies the orb radius; starts at 1, and setOrbPulseScale clamps new values to 0.92..1.09.
     */
    public float orbPulseScale;
    public final Paint ringPaint;
    public final Paint ringStrokePaint;
    public final Paint shadowPaint;
    public final Paint shinePaint;
    public final Paint strokePaint;
    /**
     * Pixels per dp; every size below is multiplied by it so the drawing keeps its proportions
     * across screens.
     */
    public final float density = getResources().getDisplayMetrics().density;
    /**
     * Reused by every draw so onDraw creates no RectF per frame.
     */
    public final RectF glowBounds = new RectF();
    public final RectF orbBounds = new RectF();
    /**
     * Picks the ring colours and stroke width in onDraw.
     */
    public boolean liveActive = false;

    public LiquidGlassDockLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        Intrinsics.checkNotNullParameter(context, "context");
        this.orbPulseScale = 1.0f;
        // Anti-aliasing is used by every paint here.
        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(Color.parseColor("#380B1224"));
        // Blur 7dp and 3dp downward offset, e.g. at density 3 a 21px blur shifted 9px.
        shadowPaint.setShadowLayer(7.0f * this.density, 0.0f, 3.0f * this.density, Color.parseColor("#4D000000"));
        this.shadowPaint = shadowPaint;
        Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowPaint.setStyle(Paint.Style.FILL);
        this.glowPaint = glowPaint;
        Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradientPaint.setStyle(Paint.Style.FILL);
        this.gradientPaint = gradientPaint;
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.1f * this.density);
        strokePaint.setColor(Color.parseColor("#9EFFFFFF"));
        this.strokePaint = strokePaint;
        Paint orbShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        orbShadowPaint.setStyle(Paint.Style.FILL);
        orbShadowPaint.setColor(Color.parseColor("#44101B33"));
        orbShadowPaint.setShadowLayer(8.0f * this.density, 0.0f, 3.0f * this.density, Color.parseColor("#5C000000"));
        this.orbShadowPaint = orbShadowPaint;
        Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.FILL);
        this.ringPaint = ringPaint;
        Paint shinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shinePaint.setStyle(Paint.Style.FILL);
        this.shinePaint = shinePaint;
        // Its width and colour are set on each draw from liveActive.
        Paint ringStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringStrokePaint.setStyle(Paint.Style.STROKE);
        this.ringStrokePaint = ringStrokePaint;
        this.orbPath = new Path();
        // A FrameLayout skips onDraw unless this is cleared, so the orb would never be painted.
        setWillNotDraw(false);
        setClipChildren(false);
        setClipToPadding(false);
        // A software layer is needed for the shadow layers on circles and rounded rects to render.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public final float getOrbPulseScale() {
        return this.orbPulseScale;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        // onDraw runs before the children are drawn, so everything painted here sits behind them.
        View orb = findViewById(R.id.orb_aiguru);
        if (orb == null) {
            return;
        }
        View glow = findViewById(R.id.orb_aiguru_live_glow);
        // Centre in this layout's coordinates, e.g. left 100 and width 60 give 130.
        float centerX = (orb.getWidth() / 2.0f) + orb.getLeft();
        float centerY = (orb.getHeight() / 2.0f) + orb.getTop();
        float halfSide = Math.min(orb.getWidth(), orb.getHeight()) / 2.0f;
        // Half the smaller side less 1dp, times the pulse: 60px wide at density 2 with pulse 1.05
        // gives (30 − 2) × 1.05 = 29.4.
        float radius = (halfSide - (1.0f * density)) * this.orbPulseScale;
        // A glow faded to almost nothing is skipped.
        if (glow != null && glow.getVisibility() == View.VISIBLE && glow.getAlpha() > 0.01f) {
            float left = glow.getLeft();
            float right = glow.getRight();
            // Adding translationY makes the panel follow the glow child while it slides.
            float glowBottom = glow.getTranslationY() + glow.getBottom();
            // The panel starts 12dp above the orb centre, so its top is hidden behind the orb.
            float glowTop = centerY - (12.0f * density);
            // Half the width makes both ends of the rounded rect fully round.
            float cornerRadius = (right - left) / 2.0f;
            float orbBottom = centerY + radius;
            // The glow is only drawn when it reaches below the orb
            if (glowBottom > (4.0f * density) + orbBottom) {
                this.glowBounds.set(left, glowTop, right, glowBottom);
                this.orbPath.reset();
                // A circle 0.6dp wider than the orb is clipped out, so no glow shows through the
                // orb's edge.
                this.orbPath.addCircle(centerX, centerY, radius + (0.6f * density), Path.Direction.CW);
                // Maps the child's alpha 0–1 to 0–255, e.g. 0.5 gives 127.
                int alpha = RangesKt.coerceIn((int) (glow.getAlpha() * 255.0f), 0, 255);
                canvas.save();
                // From API 26 clipOutPath is used; older levels clip with
                // Region.Op.DIFFERENCE directly.
                if (Build.VERSION.SDK_INT >= 26) {
                    canvas.clipOutPath(this.orbPath);
                } else {
                    canvas.clipPath(this.orbPath, Region.Op.DIFFERENCE);
                }
                // The shadow takes 65% of the glow alpha, e.g. 127 gives 82.
                this.shadowPaint.setAlpha((int) (alpha * 0.65f));
                canvas.drawRoundRect(this.glowBounds, cornerRadius, cornerRadius, this.shadowPaint);
                this.glowPaint.setShader(new LinearGradient(left, glowTop, left, glowBottom, Color.parseColor("#541A2942"), Color.parseColor("#660F172A"), Shader.TileMode.CLAMP));
                this.glowPaint.setAlpha(alpha);
                canvas.drawRoundRect(this.glowBounds, cornerRadius, cornerRadius, this.glowPaint);
                this.gradientPaint.setShader(new LinearGradient(left, glowTop, right, glowBottom, new int[]{Color.parseColor("#52FFFFFF"), Color.parseColor("#24E2E8F0"), Color.parseColor("#42FFFFFF")}, new float[]{0.0f, 0.48f, 1.0f}, Shader.TileMode.CLAMP));
                this.gradientPaint.setAlpha(alpha);
                canvas.drawRoundRect(this.glowBounds, cornerRadius, cornerRadius, this.gradientPaint);
                this.strokePaint.setAlpha((int) (alpha * 0.68f));
                canvas.drawRoundRect(this.glowBounds, cornerRadius, cornerRadius, this.strokePaint);
                // Restoring drops the orb-shaped clip before the orb itself is drawn.
                canvas.restore();
            }
        }
        this.orbBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        // Layers go shadow, ring fill, shine, then outline, each painted over the last.
        canvas.drawCircle(centerX, centerY, radius, this.orbShadowPaint);
        if (this.liveActive) {
            // With null positions the three colours are spread evenly along the diagonal.
            this.ringPaint.setShader(new LinearGradient(this.orbBounds.left, this.orbBounds.top, this.orbBounds.right, this.orbBounds.bottom, new int[]{Color.parseColor("#8A1D4ED8"), Color.parseColor("#7A3B82F6"), Color.parseColor("#8A7C3AED")}, (float[]) null, Shader.TileMode.CLAMP));
            this.ringStrokePaint.setStrokeWidth(1.8f * this.density);
            this.ringStrokePaint.setColor(Color.parseColor("#FF67E8F9"));
        } else {
            this.ringPaint.setShader(new LinearGradient(this.orbBounds.left, this.orbBounds.top, this.orbBounds.right, this.orbBounds.bottom, Color.parseColor("#5E223556"), Color.parseColor("#520F172A"), Shader.TileMode.CLAMP));
            this.ringStrokePaint.setStrokeWidth(1.3f * this.density);
            this.ringStrokePaint.setColor(Color.parseColor("#C2FFFFFF"));
        }
        canvas.drawCircle(centerX, centerY, radius, this.ringPaint);
        this.shinePaint.setShader(new LinearGradient(this.orbBounds.left, this.orbBounds.top, this.orbBounds.right, this.orbBounds.bottom, new int[]{Color.parseColor("#73FFFFFF"), Color.parseColor("#29E2E8F0"), Color.parseColor("#40FFFFFF")}, new float[]{0.0f, 0.5f, 1.0f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(centerX, centerY, radius, this.shinePaint);
        // Inset by half the stroke keeps the outline inside the radius; 1.8dp at density 2 pulls
        // it in 1.8px.
        canvas.drawCircle(centerX, centerY, radius - (this.ringStrokePaint.getStrokeWidth() / 2.0f), this.ringStrokePaint);
    }

    public final void setLiveActive(boolean active) {
        if (this.liveActive != active) {
            this.liveActive = active;
            invalidate();
        }
    }

    public final void setOrbPulseScale(float scale) {
        // Only a changed value triggers a redraw, so repeated pulses at the same size cost
        // nothing.
        float clamped = RangesKt.coerceIn(scale, 0.92f, 1.09f);
        if (this.orbPulseScale != clamped) {
            this.orbPulseScale = clamped;
            invalidate();
        }
    }
}
