/*
 * Lazily builds and shows a popup anchored to a view, and picks the implementation from the screen
 * size. getPopup creates a DialogPopup when the display's smaller real dimension reaches a
 * resource threshold, and a MenuPopup otherwise. It copies the host, dismiss handler, anchor,
 * touch interceptor, overlap flag and gravity into the popup only at that moment. showAt reuses
 * the cached popup, can place it around a touch point, and shows it. dismiss drops the cache, so
 * the next show builds a new popup from the current field values.
 */
package app.aim;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.quatelin.aimtools.R;

public class AnchoredPopup {
    public final Context context;
    public final AnchorHost anchorHost;
    public View anchorView;
    public final boolean overlapAnchor;
    public final int horizontalOffset;
    public final int verticalOffset;
    /**
     * 8388611 is the value of Gravity.START, so popups align to the start edge unless gravity is
     * changed before the popup is built.
     */
    public int gravity = 8388611;
    public final DismissHandler dismissHandler;
    public PopupWindow.OnDismissListener dismissListener;
    public PopupImpl popupImpl;
    public TouchInterceptor touchInterceptor;
    public boolean overlapAllowed;

    public AnchoredPopup(int horizontalOffset, int verticalOffset, Context context, View anchorView, AnchorHost anchorHost, boolean overlapAnchor) {
        // One handler, bound to this object, is handed to every popup built here.
        this.dismissHandler = new DismissHandler(this);
        this.context = context;
        this.anchorHost = anchorHost;
        this.anchorView = anchorView;
        this.overlapAnchor = overlapAnchor;
        this.horizontalOffset = horizontalOffset;
        this.verticalOffset = verticalOffset;
    }

    public final PopupImpl getPopup() {
        if (this.popupImpl == null) {
            Context context = this.context;
            Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size);
            PopupImpl popup;
            // Using the smaller side makes the choice the same in either orientation.
            if (Math.min(size.x, size.y) >= context.getResources().getDimensionPixelSize(R.dimen.abc_cascading_menus_min_smallest_width)) {
                popup = new DialogPopup(this.context, this.anchorView, this.horizontalOffset, this.verticalOffset, this.overlapAnchor);
            } else {
                popup = new MenuPopup(this.horizontalOffset, this.verticalOffset, this.context, this.anchorView, this.anchorHost, this.overlapAnchor);
            }

            popup.setAnchorHost(this.anchorHost);
            popup.setDismissHandler(this.dismissHandler);
            popup.setAnchorView(this.anchorView);
            popup.setTouchInterceptor(this.touchInterceptor);
            popup.setOverlapAllowed(this.overlapAllowed);
            popup.setGravity(this.gravity);
            this.popupImpl = popup;
        }

        return this.popupImpl;
    }

    public final boolean isShowing() {
        ShowablePopup popup = this.popupImpl;
        boolean showing = true;
        if (popup == null || !popup.isShowing()) {
            showing = false;
        }

        return showing;
    }

    public void dismiss() {
        // The cache is cleared before the listener runs, so a listener that shows the popup again
        // gets a new one.
        this.popupImpl = null;
        PopupWindow.OnDismissListener listener = this.dismissListener;
        if (listener != null) {
            listener.onDismiss();
        }

    }

    public final void showAt(int x, int y, boolean useOffsets, boolean showTitle) {
        PopupImpl popup = this.getPopup();
        popup.setShowTitle(showTitle);
        if (useOffsets) {
            int gravity = this.gravity;
            int layoutDirection = this.anchorView.getLayoutDirection();
            int absoluteGravity = Gravity.getAbsoluteGravity(gravity, layoutDirection);
            // Masking with 7 keeps the horizontal gravity, and 5 is Gravity.RIGHT. Once start and
            // end are resolved against the layout direction, a right-aligned popup shifts left by
            // the anchor's width.
            if ((absoluteGravity & 7) == 5) {
                x -= this.anchorView.getWidth();
            }

            popup.setHorizontalOffset(x);
            popup.setVerticalOffset(y);
            // This is half of 48 density-independent pixels. At density 2.0 it is 48 px, giving a
            // 96 px square touch area centred on x, y.
            int halfSize = (int)(this.context.getResources().getDisplayMetrics().density * 48.0F / 2.0F);
            popup.touchArea = new Rect(x - halfSize, y - halfSize, x + halfSize, y + halfSize);
        }

        popup.show();
    }
}
