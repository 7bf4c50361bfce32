/*
 * Passes each switch change on to where it takes effect. Anti-capture goes to the overlay service
 * and is applied even when there is no overlay view; the other five go to setters on the overlay
 * view.
 */
package app.aim;

import android.widget.CompoundButton;

import com.quatelin.aimtools.service.OverlayService;

/**
 * The panel's switches. option: 0 multi-step, 1 smart power, 2 cue path, 3 marching ants,
 * 4 table shape, 5 anti-capture.
 */
public final class OptionSwitchListener implements CompoundButton.OnCheckedChangeListener {
    private final FloatingControlView view;
    private final int option;

    public OptionSwitchListener(FloatingControlView view, int option) {
        this.view = view;
        this.option = option;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // The panel's listener must be the OverlayService, or this cast fails.
        OverlayService service = (OverlayService) view.listener;
        if (option == 5) {
            service.setAntiCapture(checked);
            return;
        }
        AimOverlayView overlay = service.getOverlayView();
        // With no overlay view, these five options are not applied anywhere.
        if (overlay == null) {
            return;
        }
        switch (option) {
            case 0:
                overlay.setMultiStepEnabled(checked);
                break;
            case 1:
                overlay.setSmartPowerEnabled(checked);
                break;
            case 2:
                overlay.setCuePathEnabled(checked);
                break;
            case 3:
                overlay.setMarchingAntsEnabled(checked);
                break;
            case 4:
                overlay.setDrawTableShapeEnabled(checked);
                break;
            default:
                break;
        }
    }
}
