/*
 * Tells a tap from a drag on the minimized pill using DragState. Down records the window and
 * finger positions. Move starts dragging once the finger passes the system touch slop. Up restores
 * the panel only if no drag happened.
 */
package app.aim;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The minimized pill: dragging it moves the window, a tap (no move past the touch slop) brings the
 * panel back.
 */
public final class PillTouchListener implements View.OnTouchListener {
    private final DragState state;
    private final FloatingControlView view;

    public PillTouchListener(DragState state, FloatingControlView view) {
        this.state = state;
        this.view = view;
    }

    @Override
    public boolean onTouch(View pill, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                state.startX = view.layoutParams.x;
                state.startY = view.layoutParams.y;
                state.touchX = event.getRawX();
                state.touchY = event.getRawY();
                state.moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - state.touchX;
                float dy = event.getRawY() - state.touchY;
                // The slop is scaled to the screen density. Example: with a slop of 24, a 10-pixel
                // wobble is still a tap, while a 30-pixel move starts a drag.
                int slop = ViewConfiguration.get(pill.getContext()).getScaledTouchSlop();
                // moved stays set until the next down, so moving back near the start still ends as
                // a drag.
                if (Math.abs(dx) > slop || Math.abs(dy) > slop) {
                    state.moved = true;
                }
                if (state.moved) {
                    // dx is measured from the down point, not from where the slop was crossed, so
                    // the pill catches up with the finger instead of trailing it by the slop.
                    view.layoutParams.x = state.startX + (int) dx;
                    view.layoutParams.y = state.startY + (int) dy;
                    view.windowManager.updateViewLayout(view, view.layoutParams);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!state.moved) {
                    // This reverses ControlClickListener's minimize action.
                    view.v.layoutPill.setVisibility(View.GONE);
                    view.v.layoutPanel.setVisibility(View.VISIBLE);
                }
                return true;
            default:
                // A cancel lands here and returns false, so the panel is not restored.
                return false;
        }
    }
}
