package app.aim;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Passes touches that land outside the dialog's content to the dialog.
 */
public final class DialogOutsideTouchListener implements View.OnTouchListener {
    public final Dialog dialog;
    public final int left;
    public final int top;
    public final int touchSlop;

    public DialogOutsideTouchListener(Dialog dialog, Rect rect) {
        this.dialog = dialog;
        this.left = rect.left;
        this.top = rect.top;
        this.touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        View content = v.findViewById(android.R.id.content);

        int left = this.left + content.getLeft();
        int top = this.top + content.getTop();

        RectF hitRect = new RectF(
                left,
                top,
                left + content.getWidth(),
                top + content.getHeight()
        );

        // Touches inside the content return false, so normal view handling goes on.
        if (hitRect.contains(e.getX(), e.getY())) {
            return false;
        }

        // The copy is changed; the original event is left as it was.
        MotionEvent copy = MotionEvent.obtain(e);

        if (e.getAction() == MotionEvent.ACTION_UP) {
            copy.setAction(MotionEvent.ACTION_OUTSIDE);
        }

        // Below API 28 the copy becomes a DOWN just past the slop above and left of the origin.
        // With a slop of 16 it sits at (-17, -17), outside the dialog's bounds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            copy.setAction(MotionEvent.ACTION_DOWN);
            copy.setLocation(-touchSlop - 1, -touchSlop - 1);
        }

        v.performClick();

        return this.dialog.onTouchEvent(copy);
    }
}
