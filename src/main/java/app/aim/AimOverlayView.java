/*
 * Renders an AimResult as an overlay of aim lines, pocket rings and a text HUD, mapping table
 * coordinates to screen pixels through a SpaceTransformer. onDraw shifts the canvas by the view's
 * own screen position, then drawAimGuides paints its layers in a fixed order: table outline and
 * pockets, stick line, multi-pocket paths, power previews, object ball path, cue ball path, target
 * pocket crosshair, then the HUD box. The setters store a flag and request a redraw; the color and
 * width setters first rebuild the shared Paint objects. An optional animator moves dashPhase, and
 * each draw turns it into a new dash effect on cuePaint.
 */
package app.aim;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.quatelin.aimtools.R;
import com.quatelin.aimtools.data.model.AimResult;
import com.quatelin.aimtools.data.model.PathSegment;
import com.quatelin.aimtools.data.model.Pocket;
import com.quatelin.aimtools.data.model.Vector2D;

import java.util.ArrayList;
import java.util.List;

/**
 * Hardware-layered overlay view that draws aim paths, multi-pocket trajectories
 * and a combined Smart-Power + Spin HUD.
 */
public final class AimOverlayView extends View {
    // Marching ants animation
    public boolean marchingAntsEnabled;
    public boolean drawTableShape;
    /**
     * Read once into a local on each draw; while null, only the table outline and pocket rings can
     * appear.
     */
    public AimResult aimResult;
    public SpaceTransformer spaceTransformer;
    /**
     * Phase handed to the cue dash effect, swept from 0 to 20 by the animator; 20 is one full 12 +
     * 8 dash period, so the loop wraps without a visible jump.
     */
    public float dashPhase;
    public ValueAnimator marchingAntsAnimator;
    /**
     * Drives the object ball path, the multi-pocket paths at alpha 115 and the choice of cue ball
     * path color.
     */
    public int primaryColor = Color.parseColor("#00E5FF"); // Primary line color
    /**
     * Converted to pixels in updatePaintWidths, which floors the result at 1.5 px.
     */
    public float lineWidthDp = 2.0F;
    public boolean smartPowerEnabled = true;
    public boolean cuePathEnabled = true;
    // Multi-step tracing, read by the capture service as the engine's calibrationEnabled
    public volatile boolean multiStepEnabled;
    /**
     * Volatile because its setter uses postInvalidate and may be called from a thread other than
     * the one that draws.
     */
    public volatile boolean tableDetectedOnScreen = true;
    /**
     * Reused buffer that onDraw refills on every frame instead of allocating a new array.
     */
    public final int[] locationOnScreen = new int[2];
    /**
     * Each paint is built once and then changed in place: drawAimGuides rewrites the color, alpha
     * and path effect of cuePaint and the colors of powerPaint, cueBallDeflectionPaint and
     * hudBorderPaint on every draw.
     */
    public final Paint tableShapePaint;
    public final Paint pocketCapturePaint;
    public final Paint cuePaint;
    public final Paint cueBallDeflectionPaint;
    public final Paint powerPaint;
    public final Paint multiPocketPaint;
    public final Paint pocketHighlightPaint;
    public final Paint pocketFillPaint;
    public final Paint hudBackgroundPaint;
    public final Paint hudBorderPaint;
    public final Paint hudTextPaint;

    public AimOverlayView(Context context) {
        super(context, null, 0);
        tableShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tableShapePaint.setStyle(Paint.Style.STROKE);
        tableShapePaint.setStrokeWidth(2.0F);
        tableShapePaint.setColor(Color.argb(180, 0, 229, 255)); // Cyan-glow border outline
        tableShapePaint.setPathEffect(new DashPathEffect(new float[]{10.0F, 6.0F}, 0.0F));

        pocketCapturePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pocketCapturePaint.setStyle(Paint.Style.STROKE);
        pocketCapturePaint.setStrokeWidth(2.5F);
        pocketCapturePaint.setColor(Color.argb(200, 57, 255, 20)); // Bright Neon Green pocket capture ring

        cuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cuePaint.setStyle(Paint.Style.STROKE);
        cuePaint.setStrokeCap(Paint.Cap.ROUND);
        cuePaint.setStrokeJoin(Paint.Join.ROUND);

        cueBallDeflectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cueBallDeflectionPaint.setStyle(Paint.Style.STROKE);
        cueBallDeflectionPaint.setStrokeCap(Paint.Cap.ROUND);
        cueBallDeflectionPaint.setStrokeJoin(Paint.Join.ROUND);
        cueBallDeflectionPaint.setPathEffect(new DashPathEffect(new float[]{14.0F, 7.0F}, 0.0F));

        powerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        powerPaint.setStyle(Paint.Style.STROKE);
        powerPaint.setStrokeCap(Paint.Cap.ROUND);
        powerPaint.setPathEffect(new DashPathEffect(new float[]{6.0F, 8.0F}, 0.0F));

        multiPocketPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        multiPocketPaint.setStyle(Paint.Style.STROKE);
        multiPocketPaint.setStrokeCap(Paint.Cap.ROUND);
        multiPocketPaint.setPathEffect(new DashPathEffect(new float[]{8.0F, 8.0F}, 0.0F));

        pocketHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pocketHighlightPaint.setStyle(Paint.Style.STROKE);
        pocketHighlightPaint.setStrokeWidth(3.5F);
        pocketHighlightPaint.setColor(Color.parseColor("#39FF14")); // Electric Green

        pocketFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pocketFillPaint.setStyle(Paint.Style.FILL);
        pocketFillPaint.setColor(Color.argb(55, 57, 255, 20));

        hudBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hudBackgroundPaint.setStyle(Paint.Style.FILL);
        hudBackgroundPaint.setColor(Color.argb(200, 13, 17, 23)); // Dark translucent backdrop

        hudBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hudBorderPaint.setStyle(Paint.Style.STROKE);
        hudBorderPaint.setStrokeWidth(1.5F);
        hudBorderPaint.setColor(Color.parseColor("#00E5FF"));

        hudTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hudTextPaint.setColor(Color.parseColor("#FFFFFF"));
        hudTextPaint.setTextSize(22.0F);
        hudTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // Draws the view into a hardware layer, so the overlay is composited from a GPU texture.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        // Both calls write into the paints, so they must run after every paint exists;
        // updatePaintWidths also replaces the 22 text size set above with 10 dp.
        updatePaintColors();
        updatePaintWidths();
        // marchingAntsEnabled has no initializer and nothing in this constructor sets it, so this
        // is false here; the animation starts through setMarchingAntsEnabled.
        if (marchingAntsEnabled) {
            startMarchingAnts();
        }
    }

    /** Draws a line, moving its start towards the end by up to 42% of its length. */
    public static void drawSegment(Canvas canvas, float sx, float sy, float ex, float ey, float ghostOffset, Paint paint) {
        float dx = ex - sx;
        float dy = ey - sy;
        float dist = (float) Math.hypot(dx, dy);
        // Segments of 4 px or less are skipped, which also avoids dividing by a zero length below.
        if (dist <= 4.0F) {
            return;
        }

        // Capping at 42% keeps some of every line visible. Example: dx 30, dy 40 gives dist 50, so
        // an offset of 25 is capped to 21 and the start moves by (12.6, 16.8). An offset of zero
        // or less leaves the start unchanged.
        float safeOffset = Math.min(ghostOffset, 0.42F * dist);
        float startX = safeOffset > 0.0F ? dx / dist * safeOffset + sx : sx;
        float startY = safeOffset > 0.0F ? dy / dist * safeOffset + sy : sy;

        canvas.drawLine(startX, startY, ex, ey, paint);
    }

    /**
     * Picks a cue ball line color that differs from primaryColor: a yellowish primary (high red
     * and green, low blue) gets cyan, and any other primary gets gold. The default primary has red
     * 0, so it gets gold.
     */
    private int getDistinctCueBallColor() {
        int r = Color.red(primaryColor);
        int g = Color.green(primaryColor);
        int b = Color.blue(primaryColor);
        if (r > 200 && g > 180 && b < 80) {
            return Color.parseColor("#00E5FF"); // Electric Cyan
        }
        return Color.parseColor("#FFD600"); // Safety Gold
    }

    public final float dpToPx(float dp) {
        // Example: at density 2.0, 12 dp becomes 24 px.
        return dp * getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Runs only with a transformer and with the table on screen. It reads aimResult once, so a
     * result swapped in mid-draw does not mix two results in one frame.
     */
    public final void drawAimGuides(Canvas canvas) {
        SpaceTransformer transformer = this.spaceTransformer;
        if (transformer == null) {
            return;
        }
        // With the table off screen, every guide and the HUD would be stale.
        if (!tableDetectedOnScreen) {
            return;
        }

        // 1. Table shape & pocket capture radii
        if (drawTableShape) {
            float left = transformer.left;
            float top = transformer.top;
            canvas.drawRect(left, top, left + transformer.width, top + transformer.height, tableShapePaint);

            // Draw every pocket's capture area using its projected capture radius
            for (Pocket pocket : PocketGeometry.pockets) {
                Vector2D screenPosition = transformer.mapPoint(pocket.getPosition());
                double captureRadius = pocket.getCaptureRadius();
                // width / TABLE_WIDTH gives pixels per table unit, so the capture radius, given in
                // table units, scales with the on-screen table size.
                float rPx = (float) (transformer.width / SpaceTransformer.TABLE_WIDTH * captureRadius);
                canvas.drawCircle(
                        (float) screenPosition.getX(),
                        (float) screenPosition.getY(),
                        rPx,
                        pocketCapturePaint
                );
            }
        }

        AimResult result = this.aimResult;
        if (result == null) {
            return;
        }

        // Ball radius in screen pixels (table length 254, ball radius 2.8575 in table units)
        float ballRadiusPx = (float) (transformer.width / SpaceTransformer.TABLE_WIDTH * 2.8575);
        // These offsets start each path's first segment past the ghost ball: 5.4 radii for the
        // object ball path and 4.4 for the cue ball path, about 61.7 px and 50.3 px at 11.43 px.
        // drawSegment still caps them at 42% of the segment. They are zero when only the
        // opponent's cue or the stick is shown.
        float ghostStartOffsetPx = result.isOpponentOrStickOnly() ? 0.0F : 5.4F * ballRadiusPx;
        float ghostStartOffsetCuePx = result.isOpponentOrStickOnly() ? 0.0F : 4.4F * ballRadiusPx;

        // Apply dynamic marching ants animation pathEffect phase to primary trajectories if active
        if (marchingAntsEnabled) {
            // DashPathEffect fixes its phase when it is built, so a new one is needed on every
            // frame for the dashes to move.
            cuePaint.setPathEffect(new DashPathEffect(new float[]{12.0F, 8.0F}, dashPhase));
        } else {
            cuePaint.setPathEffect(null);
        }

        // 2. Cue stick line when only the opponent's cue or the stick is shown
        if (smartPowerEnabled && result.isOpponentOrStickOnly() && !result.getCuePath().isEmpty()) {
            cuePaint.setColor(Color.argb(175, 0, 229, 255)); // Cyan stick line
            for (PathSegment seg : result.getCuePath()) {
                // Each segment is mapped from table to screen coordinates before drawing, and its
                // start is pulled back by 1.5 ball radii.
                PathSegment ts = transformer.mapSegment(seg);
                drawSegment(canvas, (float) ts.getStart().getX(), (float) ts.getStart().getY(),
                        (float) ts.getEnd().getX(), (float) ts.getEnd().getY(), ballRadiusPx * 1.5F, cuePaint);
            }
        }

        // 3. Multi-Pocket Overlay Layout
        if (!result.getMultiPocketPaths().isEmpty()) {
            for (PathSegment seg : result.getMultiPocketPaths()) {
                PathSegment ts = transformer.mapSegment(seg);
                drawSegment(canvas, (float) ts.getStart().getX(), (float) ts.getStart().getY(),
                        (float) ts.getEnd().getX(), (float) ts.getEnd().getY(), ballRadiusPx * 2.2F, multiPocketPaint);
            }
        }

        // 4. Translucent soft and hard Smart Power path previews
        if (smartPowerEnabled && result.getPowerSoftPath().size() >= 2 && result.getPowerHardPath().size() >= 2) {
            List<PathSegment> soft = result.getPowerSoftPath();
            List<PathSegment> hard = result.getPowerHardPath();

            powerPaint.setColor(Color.argb(105, 0, 229, 255)); // Translucent Cyan
            for (PathSegment seg : soft) {
                PathSegment ts = transformer.mapSegment(seg);
                canvas.drawLine((float) ts.getStart().getX(), (float) ts.getStart().getY(),
                        (float) ts.getEnd().getX(), (float) ts.getEnd().getY(), powerPaint);
            }

            // The same paint is recolored between the two loops, so the soft loop must finish
            // before this line.
            powerPaint.setColor(Color.argb(105, 255, 145, 0)); // Translucent Orange Amber
            for (PathSegment seg : hard) {
                PathSegment ts = transformer.mapSegment(seg);
                canvas.drawLine((float) ts.getStart().getX(), (float) ts.getStart().getY(),
                        (float) ts.getEnd().getX(), (float) ts.getEnd().getY(), powerPaint);
            }
        }

        // Object ball path: alpha fades per bounce, the first segment starts past the ghost ball
        cuePaint.setColor(primaryColor);
        for (PathSegment origSeg : result.getTargetPath()) {
            PathSegment seg = transformer.mapSegment(origSeg);
            // The bounce index comes from the unmapped segment, and each later bounce fades
            // further, down to a floor of 170.
            int bounceIndex = origSeg.getBounceIndex();
            int alpha;
            switch (bounceIndex) {
                case 0:
                    alpha = 255;
                    break;
                case 1:
                    alpha = 225;
                    break;
                case 2:
                    alpha = 195;
                    break;
                default:
                    alpha = 170;
                    break;
            }
            cuePaint.setAlpha(alpha);
            // Only the segment leaving the ghost ball, bounce 0, is shortened; rebound segments
            // start exactly at the cushion.
            float startOffSet = origSeg.getBounceIndex() == 0 ? ghostStartOffsetPx : 0.0F;
            drawSegment(canvas, (float) seg.getStart().getX(), (float) seg.getStart().getY(),
                    (float) seg.getEnd().getX(), (float) seg.getEnd().getY(), startOffSet, cuePaint);
        }

        // Recomputed on every draw, so the red scratch warning overrides the color set in
        // updatePaintColors for this frame only.
        int cueBallTsColor = result.isCueScratchRisk() ? Color.parseColor("#FF1744") : getDistinctCueBallColor();
        cueBallDeflectionPaint.setColor(cueBallTsColor);

        // Draw cue ball trajectory path
        if (cuePathEnabled && !result.getCueBallDeflectionPath().isEmpty()) {
            for (PathSegment seg : result.getCueBallDeflectionPath()) {
                PathSegment ts = transformer.mapSegment(seg);
                // Like the object ball path, only the first cue ball segment is offset.
                float startOffSet = seg.getBounceIndex() == 0 ? ghostStartOffsetCuePx : 0.0F;
                drawSegment(canvas, (float) ts.getStart().getX(), (float) ts.getStart().getY(),
                        (float) ts.getEnd().getX(), (float) ts.getEnd().getY(), startOffSet, cueBallDeflectionPaint);
            }
        }

        // Target pocket highlight with crosshair
        Pocket pocket = result.getTargetPocket();
        if (pocket != null) {
            Vector2D pos = transformer.mapPoint(pocket.getPosition());
            float cx = (float) pos.getX();
            float cy = (float) pos.getY();
            double captureRadius = pocket.getCaptureRadius();
            // Same pixels-per-unit scale as the capture rings drawn in step 1.
            float rPx = (float) (transformer.width / SpaceTransformer.TABLE_WIDTH * captureRadius);
            canvas.drawCircle(cx, cy, rPx, pocketFillPaint);
            canvas.drawCircle(cx, cy, rPx, pocketHighlightPaint);
            // The fill goes first so that both outline rings stay on top of it.
            canvas.drawCircle(cx, cy, rPx * 0.45F, pocketHighlightPaint);

            // The arms run from 0.7r to 1.25r, so each one crosses the outer ring and leaves the
            // center open. Example: r 20 gives arms from 14 to 25 px from the center.
            float crossHair = rPx * 1.25F;
            float gap = rPx * 0.7F;
            canvas.drawLine(cx - crossHair, cy, cx - gap, cy, pocketHighlightPaint);
            canvas.drawLine(cx + gap, cy, cx + crossHair, cy, pocketHighlightPaint);
            canvas.drawLine(cx, cy - crossHair, cx, cy - gap, pocketHighlightPaint);
            canvas.drawLine(cx, cy + gap, cx, cy + crossHair, pocketHighlightPaint);
        }

        // 5. High-contrast HUD Overlay for SMART POWER % & Spin vectors
        List<String> powerTexts = new ArrayList<>();
        if (smartPowerEnabled) {
            if (result.isOpponentOrStickOnly()) {
                powerTexts.add(getContext().getString(R.string.hud_cue_opponent));
            }
            // A live percentage shows both live and recommended values. Without one, the
            // recommended value appears only when it is positive and the shot has two or more
            // target segments or a cut over 15 degrees.
            Integer livePct = result.getLivePowerPercent();
            if (livePct != null) {
                powerTexts.add(getContext().getString(R.string.hud_pull, livePct, result.getRecommendedPowerPercent()));
            } else if (result.getRecommendedPowerPercent() > 0) {
                // Only shown for multi-segment shots or cuts over 15 degrees
                if (result.getTargetPath().size() >= 2 || result.getCutAngleDegrees() > 15.0) {
                    powerTexts.add(getContext().getString(R.string.hud_smart_power, result.getRecommendedPowerPercent()));
                }
            }
        }
        if (!result.getActiveSpin().isNeutral()) {
            double sideR = result.getActiveSpin().getSideSpin();
            double vertR = result.getActiveSpin().getVerticalSpin();
            // %+.1f always prints a sign, so 0.5 shows as +0.5 and -1.25 as -1.2 or -1.3 depending
            // on rounding.
            powerTexts.add(String.format("SPIN L/R:%+.1f T/B:%+.1f", sideR, vertR));
        }

        if (!powerTexts.isEmpty()) {
            String textStr = String.join("  |  ", powerTexts);
            // The box is centered over the table, with its baseline 12 dp above the table top but
            // never closer than 18 dp to the top edge. Example: at density 2 with top 20, 20 - 24
            // = -4, which is raised to 36.
            float tableCenterX = transformer.left + transformer.width * 0.5F;
            float topMargin = transformer.top - dpToPx(12.0F);
            float minTopMargin = dpToPx(18.0F);
            if (topMargin < minTopMargin) topMargin = minTopMargin;

            float textWidth = hudTextPaint.measureText(textStr);
            float pad = dpToPx(8.0F);
            float padV = dpToPx(4.0F);
            float halfTextWidth = textWidth / 2.0F;

            float textLeft = tableCenterX - halfTextWidth;
            float boxLeft = textLeft - pad;
            float boxRight = tableCenterX + halfTextWidth + pad;
            // The box spans from the baseline minus the text size and padV down to the baseline
            // plus padV. Example: a 20 px text size with 8 px padding gives top 36 - 20 - 8 = 8
            // and bottom 44.
            float boxTop = topMargin - hudTextPaint.getTextSize() - padV;
            float boxBottom = padV + topMargin;

            RectF rect = new RectF(boxLeft, boxTop, boxRight, boxBottom);
            // Border color: green for live power, orange for opponent/stick-only, cyan otherwise
            hudBorderPaint.setColor(result.getLivePowerPercent() != null ? Color.parseColor("#39FF14")
                    : result.isOpponentOrStickOnly() ? Color.parseColor("#FF9100") : Color.parseColor("#00E5FF"));

            canvas.drawRoundRect(rect, dpToPx(6.0F), dpToPx(6.0F), hudBackgroundPaint);
            canvas.drawRoundRect(rect, dpToPx(6.0F), dpToPx(6.0F), hudBorderPaint);
            // The text is drawn 1 dp above the computed baseline, inside the box.
            canvas.drawText(textStr, textLeft, topMargin - dpToPx(1.0F), hudTextPaint);
        }
    }

    /**
     * Any running animator is cancelled first, so two listeners never both update dashPhase. Each
     * update sets the phase and invalidates, which redraws about every frame for as long as the
     * animator runs.
     */
    public final void startMarchingAnts() {
        if (marchingAntsAnimator != null) {
            marchingAntsAnimator.cancel();
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 20.0F);
        animator.setDuration(800L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            dashPhase = (Float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
        this.marchingAntsAnimator = animator;
    }

    public final void updatePaintColors() {
        // drawAimGuides overwrites the cuePaint and cueBallDeflectionPaint colors on each draw
        // anyway; multiPocketPaint's color is set only here.
        cuePaint.setColor(primaryColor);
        cueBallDeflectionPaint.setColor(getDistinctCueBallColor());
        multiPocketPaint.setColor(Color.argb(
                115,
                Color.red(primaryColor),
                Color.green(primaryColor),
                Color.blue(primaryColor)
        ));
    }

    /**
     * Example: lineWidthDp 2 at density 2 gives 4 px, so the deflection line is 3.6, power 2.6 and
     * multi-pocket 3.0. At density 0.5 the 1.0 px is raised to 1.5, and the derived widths fall
     * back to their floors of 1.5, 1.2 and 1.2.
     */
    public final void updatePaintWidths() {
        float widthPx = dpToPx(lineWidthDp);
        if (widthPx < 1.5F) {
            widthPx = 1.5F;
        }
        cuePaint.setStrokeWidth(widthPx);
        float deflectionWidth = 0.9F * widthPx;
        cueBallDeflectionPaint.setStrokeWidth(!(deflectionWidth < 1.5F) ? deflectionWidth : 1.5F);
        float powerWidth = 0.65F * widthPx;
        powerPaint.setStrokeWidth(powerWidth < 1.2F ? 1.2F : powerWidth);
        float multiPocketWidth = widthPx * 0.75F;
        multiPocketPaint.setStrokeWidth(!(multiPocketWidth < 1.2F) ? multiPocketWidth : 1.2F);
        // The HUD text size is fixed at 10 dp and does not follow lineWidthDp.
        hudTextPaint.setTextSize(dpToPx(10.0F));
    }

    public final float getLineWidthDp() {
        return lineWidthDp;
    }

    public final int getPrimaryColor() {
        return primaryColor;
    }

    @Override
    public final void onDetachedFromWindow() {
        // This stops the animator so it no longer invalidates a detached view. marchingAntsEnabled
        // is left as it was, so later draws still apply a dash effect at the last dashPhase until
        // setMarchingAntsEnabled is called again.
        super.onDetachedFromWindow();
        if (marchingAntsAnimator != null) {
            marchingAntsAnimator.cancel();
        }
        this.marchingAntsAnimator = null;
        cuePaint.setPathEffect(null);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Subtract the view's screen location so screen coordinates line up with this view
        getLocationOnScreen(locationOnScreen);
        canvas.save();
        canvas.translate(-(float) locationOnScreen[0], -(float) locationOnScreen[1]);

        // The restore in finally keeps save and restore balanced even if drawing throws.
        try {
            drawAimGuides(canvas);
        } finally {
            canvas.restore();
        }
    }

    /**
     * invalidate is used, so this setter is meant for the UI thread; the setters using
     * postInvalidate only queue the redraw.
     */
    public final void setCuePathEnabled(boolean enabled) {
        this.cuePathEnabled = enabled;
        invalidate();
    }

    public final void setDrawTableShapeEnabled(boolean enabled) {
        this.drawTableShape = enabled;
        invalidate();
    }

    public final void setLineWidthDp(float widthDp) {
        this.lineWidthDp = widthDp;
        updatePaintWidths();
        postInvalidate();
    }

    public final void setMarchingAntsEnabled(boolean enabled) {
        this.marchingAntsEnabled = enabled;
        // startMarchingAnts cancels any running animator, so enabling the effect twice restarts
        // the loop rather than stacking animators.
        if (enabled) {
            startMarchingAnts();
        } else {
            if (marchingAntsAnimator != null) {
                marchingAntsAnimator.cancel();
            }
            this.marchingAntsAnimator = null;
            cuePaint.setPathEffect(null);
        }
        invalidate();
    }

    public final void setMultiStepEnabled(boolean enabled) {
        this.multiStepEnabled = enabled;
        postInvalidate();
    }

    public final void setPrimaryColor(int colorInt) {
        this.primaryColor = colorInt;
        updatePaintColors();
        postInvalidate();
    }

    public final void setSmartPowerEnabled(boolean enabled) {
        this.smartPowerEnabled = enabled;
        invalidate();
    }

    public final void setSpaceTransformer(SpaceTransformer transformer) {
        spaceTransformer = transformer;
        postInvalidate();
    }

    public final void setTableDetectedOnScreen(boolean detected) {
        // A redraw is queued only when the value actually changes, so repeated reports of the same
        // state cost nothing.
        if (tableDetectedOnScreen != detected) {
            tableDetectedOnScreen = detected;
            postInvalidate();
        }
    }
}
