package app.aim;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Comparator;

/**
 * Orders buttons by their checked state, then by pressed state, then by their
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
        // Boolean.compareTo puts false before true, so unchecked buttons come first, then
        // unpressed ones.
        int r = Boolean.valueOf(b1.isChecked()).compareTo(b2.isChecked());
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
