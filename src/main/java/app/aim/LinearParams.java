package app.aim;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Each constructor only passes its arguments to the matching LinearLayout.LayoutParams
 * constructor.
 */
public class LinearParams extends LinearLayout.LayoutParams {
    public LinearParams(int width, int height) {
        super(width, height);
    }

    public LinearParams(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearParams(ViewGroup.LayoutParams source) {
        super(source);
    }

    public LinearParams(ViewGroup.MarginLayoutParams source) {
        super(source);
    }
}
