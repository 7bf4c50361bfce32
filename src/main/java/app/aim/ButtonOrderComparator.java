package app.aim;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Comparator;

/**
 * Orders buttons by their o_3 flag, then by pressed state, then by their
 * position in the group.
 */
public final class ButtonOrderComparator implements Comparator {

    public final MaterialButtonToggleGroup group;

    public ButtonOrderComparator(MaterialButtonToggleGroup materialButtonToggleGroup) {
        this.group = materialButtonToggleGroup;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        MaterialButton b1 = (MaterialButton) o1;
        MaterialButton b2 = (MaterialButton) o2;
        // Boolean.compareTo puts false before true, so buttons with o_3 false come first, then
        // unpressed ones.
        int r = Boolean.valueOf(b1.o_3).compareTo(b2.o_3);
        if (r == 0) {
            r = Boolean.valueOf(b1.isPressed()).compareTo(b2.isPressed());
            if (r == 0) {
                // This is the final tiebreak. It is unique among children of the group.
                r = Integer.valueOf(this.group.indexOfChild(b1)).compareTo(this.group.indexOfChild(b2));
            }
        }
        return r;
    }
}
