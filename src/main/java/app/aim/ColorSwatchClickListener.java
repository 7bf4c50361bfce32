/*
 * Wires one colour swatch to the overlay. A click marks this swatch as selected among all of them
 * and, when an overlay view exists, makes its colour the primary line colour.
 */
package app.aim;

import android.view.View;

import com.quatelin.aimtools.service.OverlayService;

import java.util.LinkedHashMap;

/** A colour swatch: highlights it and makes its colour the overlay's line colour. */
public final class ColorSwatchClickListener implements View.OnClickListener {
    private final int color;
    private final FloatingControlView view;
    private final LinkedHashMap<View, Integer> swatches;

    public ColorSwatchClickListener(int color, FloatingControlView view, LinkedHashMap<View, Integer> swatches) {
        this.color = color;
        this.view = view;
        this.swatches = swatches;
    }

    @Override
    public void onClick(View swatch) {
        FloatingControlView.highlightSelectedColor(swatches, color);
        // The panel's listener must be the OverlayService, or this cast fails.
        AimOverlayView overlay = ((OverlayService) view.listener).getOverlayView();
        // With no overlay view, the highlight still moves but no colour is applied.
        if (overlay != null) {
            overlay.setPrimaryColor(color);
        }
    }
}
