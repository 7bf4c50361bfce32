/*
 * Moves the panel's overlay window by the finger's raw screen offset. The start values are kept on
 * FloatingControlView itself, not in a DragState.
 */
package app.aim;

import android.view.MotionEvent;
import android.view.View;

/** Moves the floating panel's window while its drag handle is dragged. */
public final class DragTouchListener implements View.OnTouchListener {
    private final FloatingControlView view;

    /** kind 1 is the panel's drag handle bar, the only handle there is. */
    public DragTouchListener(int kind, FloatingControlView view) {
        this.view = view;
    }

    @Override
    public boolean onTouch(View handle, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are used because the handle moves with the window. View-relative
                // ones would shift under the finger during the drag.
                view.dragStartX = view.layoutParams.x;
                view.dragStartY = view.layoutParams.y;
                view.touchX = event.getRawX();
                view.touchY = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Example: the window starts at x 100 with the touch at raw 500; with the finger
                // now at 530, the new x is 130.
                view.layoutParams.x = view.dragStartX + (int) (event.getRawX() - view.touchX);
                view.layoutParams.y = view.dragStartY + (int) (event.getRawY() - view.touchY);
                view.windowManager.updateViewLayout(view, view.layoutParams);
                return true;
            // Up and other actions return false, so the drag simply ends and the last position
            // stays.
            default:
                return false;
        }
    }
}
