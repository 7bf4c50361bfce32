/*
 * Looks up a view by id in a root's subtree, skipping the root itself, and returns the first hit
 * in child order.
 */
package app.aim;

import android.view.View;
import android.view.ViewGroup;

/** Finds a view by id below a layout's root, e.g. for the floating panel's controls. */
public final class ViewFinder {
    private ViewFinder() {
    }

    /** Searches the root's children (not the root itself); null when none has the id. */
    public static View findChild(View root, int id) {
        if (!(root instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            // findViewById checks the child and its descendants, so when ids are duplicated the
            // earliest child holding one wins.
            View view = group.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
