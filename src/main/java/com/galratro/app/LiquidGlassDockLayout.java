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
        // Flag 1 is anti-aliasing, used by every paint here.
        Paint paint = new Paint(1);
        Paint.Style style = Paint.Style.FILL;
        paint.setStyle(style);
        paint.setColor(Color.parseColor("#380B1224"));
        // Blur 7dp and 3dp downward offset, e.g. at density 3 a 21px blur shifted 9px.
        paint.setShadowLayer(7.0f * this.density, 0.0f, 3.0f * this.density, Color.parseColor("#4D000000"));
        this.shadowPaint = paint;
        Paint paint2 = new Paint(1);
        paint2.setStyle(style);
        this.glowPaint = paint2;
        Paint paint3 = new Paint(1);
        paint3.setStyle(style);
        this.gradientPaint = paint3;
        Paint paint4 = new Paint(1);
        Paint.Style style2 = Paint.Style.STROKE;
        paint4.setStyle(style2);
        paint4.setStrokeWidth(1.1f * this.density);
        paint4.setColor(Color.parseColor("#9EFFFFFF"));
        this.strokePaint = paint4;
        Paint paint5 = new Paint(1);
        paint5.setStyle(style);
        paint5.setColor(Color.parseColor("#44101B33"));
        paint5.setShadowLayer(8.0f * this.density, 0.0f, 3.0f * this.density, Color.parseColor("#5C000000"));
        this.orbShadowPaint = paint5;
        Paint paint6 = new Paint(1);
        paint6.setStyle(style);
        this.ringPaint = paint6;
        Paint paint7 = new Paint(1);
        paint7.setStyle(style);
        this.shinePaint = paint7;
        // Its width and colour are set on each draw from liveActive.
        Paint paint8 = new Paint(1);
        paint8.setStyle(style2);
        this.ringStrokePaint = paint8;
        this.orbPath = new Path();
        // A FrameLayout skips onDraw unless this is cleared, so the orb would never be painted.
        setWillNotDraw(false);
        setClipChildren(false);
        setClipToPadding(false);
        // Type 1 is a software layer, needed for the shadow layers on circles and rounded rects to
        // render.
        setLayerType(1, null);
    }

    public final float getOrbPulseScale() {
        return this.orbPulseScale;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        // onDraw runs before the children are drawn, so everything painted here sits behind them.
        View findViewById = findViewById(R.id.orb_aiguru);
        if (findViewById == null) {
            return;
        }
        View findViewById2 = findViewById(R.id.orb_aiguru_live_glow);
        // Centre in this layout's coordinates, e.g. left 100 and width 60 give 130.
        float width = (findViewById.getWidth() / 2.0f) + findViewById.getLeft();
        float height = (findViewById.getHeight() / 2.0f) + findViewById.getTop();
        float min = Math.min(findViewById.getWidth(), findViewById.getHeight()) / 2.0f;
        float density = this.density;
        // Half the smaller side less 1dp, times the pulse: 60px wide at density 2 with pulse 1.05
        // gives (30 − 2) × 1.05 = 29.4.
        float radius = (min - (1.0f * density)) * this.orbPulseScale;
        // Visibility 0 is View.VISIBLE; a glow faded to almost nothing is skipped.
        if (findViewById2 != null && findViewById2.getVisibility() == 0 && findViewById2.getAlpha() > 0.01f) {
            float left = findViewById2.getLeft();
            float right = findViewById2.getRight();
            // Adding translationY makes the panel follow the glow child while it slides.
            float translationY = findViewById2.getTranslationY() + findViewById2.getBottom();
            // The panel starts 12dp above the orb centre, so its top is hidden behind the orb.
            float glowTop = height - (12.0f * density);
            // Half the width makes both ends of the rounded rect fully round.
            float cornerRadius = (right - left) / 2.0f;
            float orbBottom = height + radius;
            // The glow is only drawn when it reaches below the orb
            if (translationY > (4.0f * density) + orbBottom) {
                RectF rectF = this.glowBounds;
                rectF.set(left, glowTop, right, translationY);
                Path path = this.orbPath;
                path.reset();
                // A circle 0.6dp wider than the orb is clipped out, so no glow shows through the
                // orb's edge.
                path.addCircle(width, height, radius + (0.6f * density), Path.Direction.CW);
                // Maps the child's alpha 0–1 to 0–255, e.g. 0.5 gives 127.
                int alpha = RangesKt.coerceIn((int) (findViewById2.getAlpha() * 255.0f), 0, 255);
                canvas.save();
                // From API 26 clipOutPath is used; older levels clip with
                // Region.Op.DIFFERENCE directly.
                if (Build.VERSION.SDK_INT >= 26) {
                    canvas.clipOutPath(path);
                } else {
                    canvas.clipPath(path, Region.Op.DIFFERENCE);
                }
                Paint paint = this.shadowPaint;
                // The shadow takes 65% of the glow alpha, e.g. 127 gives 82.
                paint.setAlpha((int) (alpha * 0.65f));
                canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
                Paint paint2 = this.glowPaint;
                paint2.setShader(new LinearGradient(left, glowTop, left, translationY, Color.parseColor("#541A2942"), Color.parseColor("#660F172A"), Shader.TileMode.CLAMP));
                paint2.setAlpha(alpha);
                canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint2);
                Paint paint3 = this.gradientPaint;
                paint3.setShader(new LinearGradient(left, glowTop, right, translationY, new int[]{Color.parseColor("#52FFFFFF"), Color.parseColor("#24E2E8F0"), Color.parseColor("#42FFFFFF")}, new float[]{0.0f, 0.48f, 1.0f}, Shader.TileMode.CLAMP));
                paint3.setAlpha(alpha);
                canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint3);
                Paint paint4 = this.strokePaint;
                paint4.setAlpha((int) (alpha * 0.68f));
                canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint4);
                // Restoring drops the orb-shaped clip before the orb itself is drawn.
                canvas.restore();
            }
        }
        RectF rectF2 = this.orbBounds;
        rectF2.set(width - radius, height - radius, width + radius, height + radius);
        // Layers go shadow, ring fill, shine, then outline, each painted over the last.
        canvas.drawCircle(width, height, radius, this.orbShadowPaint);
        if (this.liveActive) {
            // With null positions the three colours are spread evenly along the diagonal.
            this.ringPaint.setShader(new LinearGradient(rectF2.left, rectF2.top, rectF2.right, rectF2.bottom, new int[]{Color.parseColor("#8A1D4ED8"), Color.parseColor("#7A3B82F6"), Color.parseColor("#8A7C3AED")}, (float[]) null, Shader.TileMode.CLAMP));
            this.ringStrokePaint.setStrokeWidth(1.8f * this.density);
            this.ringStrokePaint.setColor(Color.parseColor("#FF67E8F9"));
        } else {
            this.ringPaint.setShader(new LinearGradient(rectF2.left, rectF2.top, rectF2.right, rectF2.bottom, Color.parseColor("#5E223556"), Color.parseColor("#520F172A"), Shader.TileMode.CLAMP));
            this.ringStrokePaint.setStrokeWidth(1.3f * this.density);
            this.ringStrokePaint.setColor(Color.parseColor("#C2FFFFFF"));
        }
        canvas.drawCircle(width, height, radius, this.ringPaint);
        this.shinePaint.setShader(new LinearGradient(rectF2.left, rectF2.top, rectF2.right, rectF2.bottom, new int[]{Color.parseColor("#73FFFFFF"), Color.parseColor("#29E2E8F0"), Color.parseColor("#40FFFFFF")}, new float[]{0.0f, 0.5f, 1.0f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(width, height, radius, this.shinePaint);
        // Inset by half the stroke keeps the outline inside the radius; 1.8dp at density 2 pulls
        // it in 1.8px.
        canvas.drawCircle(width, height, radius - (this.ringStrokePaint.getStrokeWidth() / 2.0f), this.ringStrokePaint);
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
