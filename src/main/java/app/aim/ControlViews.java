/*
 * Holds a reference to every view of the floating control panel, handed in once through the
 * constructor. Listeners then reach the views through final fields instead of repeated lookups.
 * The class has no behaviour; ControlClickListener, OptionSwitchListener, PillTouchListener and
 * the colour swatch listener read the views they need from it.
 */
package app.aim;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;

/** The views of the floating control panel (view_floating_control), looked up once. */
public final class ControlViews {
    /**
     * The buttons that step the bounce count down and up.
     */
    public final MaterialButton bounceMinusButton;
    public final MaterialButton bouncePlusButton;
    public final MaterialButton closeButton;
    /**
     * minimizeButton is a plain ImageView, unlike the other buttons, so it has no MaterialButton
     * styling.
     */
    public final ImageView minimizeButton;
    /**
     * The three mode buttons, for bank, multi-line and single mode.
     */
    public final MaterialButton bankModeButton;
    public final MaterialButton multiModeButton;
    public final MaterialButton singleModeButton;
    public final MaterialButton widthMinusButton;
    public final MaterialButton widthPlusButton;
    /**
     * The eight colour swatches are plain views, each paired with a colour in the map that
     * ColorSwatchClickListener uses for highlighting.
     */
    public final View colorBlue;
    public final View colorCyan;
    public final View colorGreen;
    public final View colorMagenta;
    public final View colorOrange;
    public final View colorRed;
    public final View colorWhite;
    public final View colorYellow;
    /**
     * The bar that DragTouchListener's kind 1 refers to.
     */
    public final LinearLayout dragHandleBar;
    /**
     * Only one of layoutPanel and layoutPill is visible at a time. ControlClickListener's minimize
     * hides the panel and shows the pill, and a tap in PillTouchListener reverses that.
     */
    public final MaterialCardView layoutPanel;
    public final FrameLayout layoutPill;
    /**
     * The six option switches are listed alphabetically here, not in OptionSwitchListener's option
     * order.
     */
    public final MaterialSwitch antiCaptureSwitch;
    public final MaterialSwitch cuePathSwitch;
    public final MaterialSwitch drawTableShapeSwitch;
    public final MaterialSwitch marchingAntsSwitch;
    public final MaterialSwitch multiStepSwitch;
    public final MaterialSwitch smartPowerSwitch;
    /**
     * These texts show the current bounce count and line width. ControlClickListener calls the
     * panel's refreshText after each step so they keep up with the values.
     */
    public final TextView bounceValueText;
    public final TextView widthValueText;

    /**
     * Parameters follow the field order. Because many share a type, a swapped argument would still
     * compile and wire the wrong view.
     */
    public ControlViews(
            MaterialButton bounceMinusButton, MaterialButton bouncePlusButton,
            MaterialButton closeButton, ImageView minimizeButton,
            MaterialButton bankModeButton, MaterialButton multiModeButton,
            MaterialButton singleModeButton, MaterialButton widthMinusButton,
            MaterialButton widthPlusButton,
            View colorBlue, View colorCyan, View colorGreen, View colorMagenta,
            View colorOrange, View colorRed, View colorWhite, View colorYellow,
            LinearLayout dragHandleBar, MaterialCardView layoutPanel, FrameLayout layoutPill,
            MaterialSwitch antiCaptureSwitch, MaterialSwitch cuePathSwitch,
            MaterialSwitch drawTableShapeSwitch, MaterialSwitch marchingAntsSwitch,
            MaterialSwitch multiStepSwitch, MaterialSwitch smartPowerSwitch,
            TextView bounceValueText, TextView widthValueText
    ) {
        this.bounceMinusButton = bounceMinusButton;
        this.bouncePlusButton = bouncePlusButton;
        this.closeButton = closeButton;
        this.minimizeButton = minimizeButton;
        this.bankModeButton = bankModeButton;
        this.multiModeButton = multiModeButton;
        this.singleModeButton = singleModeButton;
        this.widthMinusButton = widthMinusButton;
        this.widthPlusButton = widthPlusButton;
        this.colorBlue = colorBlue;
        this.colorCyan = colorCyan;
        this.colorGreen = colorGreen;
        this.colorMagenta = colorMagenta;
        this.colorOrange = colorOrange;
        this.colorRed = colorRed;
        this.colorWhite = colorWhite;
        this.colorYellow = colorYellow;
        this.dragHandleBar = dragHandleBar;
        this.layoutPanel = layoutPanel;
        this.layoutPill = layoutPill;
        this.antiCaptureSwitch = antiCaptureSwitch;
        this.cuePathSwitch = cuePathSwitch;
        this.drawTableShapeSwitch = drawTableShapeSwitch;
        this.marchingAntsSwitch = marchingAntsSwitch;
        this.multiStepSwitch = multiStepSwitch;
        this.smartPowerSwitch = smartPowerSwitch;
        this.bounceValueText = bounceValueText;
        this.widthValueText = widthValueText;
    }
}
