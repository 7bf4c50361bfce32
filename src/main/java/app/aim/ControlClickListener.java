/*
 * Handles every button of the floating panel in one listener, with the action number fixed when it
 * is attached. Mode buttons go through the panel's setMode. Bounce and width steps change the
 * panel's own field, clamp it, pass the value on to the service or the overlay view, and refresh
 * the shown text. Minimize swaps the panel for the pill, and PillTouchListener swaps it back.
 */
package app.aim;

import android.content.Intent;
import android.view.View;

import com.quatelin.aimtools.data.model.AssistMode;
import com.quatelin.aimtools.service.OverlayService;
import com.quatelin.aimtools.service.ScreenCaptureService;

/**
 * The floating panel's buttons. action: 0 bank mode, 1 multi mode, 2/3 bounce count -/+,
 * 4/5 line width -/+, 6 minimize to the pill, 7 close the assistant, 8 single mode.
 */
public final class ControlClickListener implements View.OnClickListener {
    // The engine traces bounce + 1 cushion bounces in bank mode and clamps that to 2..4.
    static final int MIN_BOUNCE = 1;
    static final int MAX_BOUNCE = 3;
    static final float MIN_WIDTH = 1f;
    static final float MAX_WIDTH = 6f;
    /**
     * Steps of 0.5 between 1 and 6 allow eleven widths.
     */
    static final float WIDTH_STEP = 0.5f;

    private final FloatingControlView view;
    private final int action;

    public ControlClickListener(FloatingControlView view, int action) {
        this.view = view;
        this.action = action;
    }

    @Override
    public void onClick(View clicked) {
        // The cast is made once for all actions, so the panel's listener must be the
        // OverlayService.
        OverlayService service = (OverlayService) view.listener;
        switch (action) {
            case 0:
                view.setMode(AssistMode.BANK_SHOT);
                break;
            case 1:
                view.setMode(AssistMode.MULTI_LINE);
                break;
            case 8:
                view.setMode(AssistMode.BEGINNER);
                break;
            case 2:
            case 3:
                // Example: bounce 3 plus one is 4, clamped back to 3; bounce 1 minus one is 0,
                // clamped to 1.
                int bounce = view.bounce + (action == 3 ? 1 : -1);
                view.bounce = Math.max(MIN_BOUNCE, Math.min(MAX_BOUNCE, bounce));
                // ServiceRunnable passes the service's copy to the engine, so the new count
                // applies from the next processed frame.
                service.maxBanks = view.bounce;
                view.refreshText();
                break;
            case 4:
            case 5:
                // Example: width 5.5 plus 0.5 gives 6.0, and a further plus stays at 6.0.
                float width = view.width + (action == 5 ? WIDTH_STEP : -WIDTH_STEP);
                view.width = Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, width));
                AimOverlayView overlay = service.getOverlayView();
                if (overlay != null) {
                    // With no overlay view, only the panel's value and text change.
                    overlay.setLineWidthDp(view.width);
                }
                view.refreshText();
                break;
            case 6:
                view.v.layoutPanel.setVisibility(View.GONE);
                view.v.layoutPill.setVisibility(View.VISIBLE);
                break;
            case 7:
                // The capture service is stopped first, so capture does not continue after the
                // overlay service is gone.
                service.stopService(new Intent(service, ScreenCaptureService.class));
                service.stopSelf();
                break;
            default:
                break;
        }
    }
}
