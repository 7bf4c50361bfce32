package app.aim;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.quatelin.aimtools.R;
import com.quatelin.aimtools.data.model.AssistMode;
import com.quatelin.aimtools.service.OverlayService;
import com.quatelin.aimtools.service.ScreenCaptureService;

import kotlin.collections.MapsKt;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Floating overlay panel with the assistant's controls. It keeps its own copy of mode, bounce
 * count and line width, and passes mode changes on to the overlay service.
 */
public final class FloatingControlView extends FrameLayout {

    public final WindowManager windowManager;
    public final WindowManager.LayoutParams layoutParams;
    public final FloatingControlListener listener;

    public final ControlViews v;

    /**
     * Starting values. refreshText shows bounce as an integer and width with one decimal, so 2f
     * displays as "2.0".
     */
    public AssistMode mode = AssistMode.BANK_SHOT;
    public int bounce = 2;
    public float width = 2f;

    public int dragStartX, dragStartY;
    public float touchX, touchY;

    public FloatingControlView(
            HostContext context,
            WindowManager windowManager,
            WindowManager.LayoutParams layoutParams,
            FloatingControlListener listener
    ) {
        super(context);

        this.windowManager = windowManager;
        this.layoutParams = layoutParams;
        this.listener = listener;

        // Inflated with attachToRoot false and then added explicitly, so the inflated root becomes
        // this FrameLayout's only child.
        View view = LayoutInflater.from(context).inflate(R.layout.view_floating_control, this, false);
        addView(view);

        // Every lookup goes through requireView, so a layout missing any of these ids fails here,
        // naming the resource, instead of failing later on a null.
        MaterialButton bounceMinus = (MaterialButton) requireView(view, R.id.btnBounceMinus);
        MaterialButton bouncePlus = (MaterialButton) requireView(view, R.id.btnBouncePlus);
        MaterialButton closeButton = (MaterialButton) requireView(view, R.id.btnCloseAssistant);
        ImageView minimizeButton = (ImageView) requireView(view, R.id.btnMinimize);
        MaterialButton modeBank = (MaterialButton) requireView(view, R.id.btnModeBank);
        MaterialButton modeMulti = (MaterialButton) requireView(view, R.id.btnModeMulti);
        MaterialButton modeSingle = (MaterialButton) requireView(view, R.id.btnModeSingle);
        MaterialButton widthMinus = (MaterialButton) requireView(view, R.id.btnWidthMinus);
        MaterialButton widthPlus = (MaterialButton) requireView(view, R.id.btnWidthPlus);
        View colorBlue = requireView(view, R.id.colorBlue);
        View colorCyan = requireView(view, R.id.colorCyan);
        View colorGreen = requireView(view, R.id.colorGreen);
        View colorMagenta = requireView(view, R.id.colorMagenta);
        View colorOrange = requireView(view, R.id.colorOrange);
        // Looked up only to check that it exists; the result is discarded.
        requireView(view, R.id.colorPaletteRow);
        View colorRed = requireView(view, R.id.colorRed);
        View colorWhite = requireView(view, R.id.colorWhite);
        View colorYellow = requireView(view, R.id.colorYellow);
        LinearLayout dragHandleBar = (LinearLayout) requireView(view, R.id.dragHandleBar);
        MaterialCardView layoutPanel = (MaterialCardView) requireView(view, R.id.layoutPanel);
        FrameLayout layoutPill = (FrameLayout) requireView(view, R.id.layoutPill);
        requireView(view, R.id.scrollContent);
        MaterialSwitch antiCaptureSwitch = (MaterialSwitch) requireView(view, R.id.switchAntiCapture);
        MaterialSwitch cuePathSwitch = (MaterialSwitch) requireView(view, R.id.switchCuePath);
        MaterialSwitch drawTableShapeSwitch = (MaterialSwitch) requireView(view, R.id.switchDrawTableShape);
        MaterialSwitch marchingAntsSwitch = (MaterialSwitch) requireView(view, R.id.switchMarchingAnts);
        MaterialSwitch multiStepSwitch = (MaterialSwitch) requireView(view, R.id.switchMultiStep);
        MaterialSwitch smartPowerSwitch = (MaterialSwitch) requireView(view, R.id.switchSmartPower);
        TextView bounceValueText = (TextView) requireView(view, R.id.tvBounceValue);
        TextView widthValueText = (TextView) requireView(view, R.id.tvWidthValue);

        v = new ControlViews(
                bounceMinus,
                bouncePlus,
                closeButton,
                minimizeButton,
                modeBank,
                modeMulti,
                modeSingle,
                widthMinus,
                widthPlus,
                colorBlue,
                colorCyan,
                colorGreen,
                colorMagenta,
                colorOrange,
                colorRed,
                colorWhite,
                colorYellow,
                dragHandleBar,
                layoutPanel,
                layoutPill,
                antiCaptureSwitch,
                cuePathSwitch,
                drawTableShapeSwitch,
                marchingAntsSwitch,
                multiStepSwitch,
                smartPowerSwitch,
                bounceValueText,
                widthValueText
        );

        // The drag handle and the pill each get their own touch listener. The pill's listener gets
        // a fresh DragState.
        dragHandleBar.setOnTouchListener(new DragTouchListener(1, this));
        DragState pillState = new DragState();
        layoutPill.setOnTouchListener(new PillTouchListener(pillState, this));

        // The integer selects the action in ControlClickListener, so each button must keep its own
        // code. Close uses 7 and is wired further down.
        minimizeButton.setOnClickListener(new ControlClickListener(this, 6));
        modeSingle.setOnClickListener(new ControlClickListener(this, 8));
        modeBank.setOnClickListener(new ControlClickListener(this, 0));
        modeMulti.setOnClickListener(new ControlClickListener(this, 1));
        bounceMinus.setOnClickListener(new ControlClickListener(this, 2));
        bouncePlus.setOnClickListener(new ControlClickListener(this, 3));
        widthMinus.setOnClickListener(new ControlClickListener(this, 4));
        widthPlus.setOnClickListener(new ControlClickListener(this, 5));

        // Insertion order is kept, so highlighting visits the swatches in the order they are put
        // here. Capacity is sized for the eight entries.
        LinkedHashMap<View, Integer> swatches = new LinkedHashMap<>(MapsKt.mapCapacity(8));

        swatches.put(colorCyan, Color.parseColor("#00E5FF"));
        swatches.put(colorGreen, Color.parseColor("#39FF14"));
        swatches.put(colorRed, Color.parseColor("#FF073A"));
        swatches.put(colorYellow, Color.parseColor("#FFE600"));
        swatches.put(colorMagenta, Color.parseColor("#FF007F"));
        swatches.put(colorOrange, Color.parseColor("#FF6600"));
        swatches.put(colorBlue, Color.parseColor("#0066FF"));
        swatches.put(colorWhite, Color.parseColor("#FFFFFF"));

        // Cyan starts highlighted. The value must equal one in the map, or no swatch is
        // highlighted.
        highlightSelectedColor(swatches, Color.parseColor("#00E5FF"));

        for (Map.Entry<View, Integer> entry : swatches.entrySet()) {
            View swatch = entry.getKey();
            int color = entry.getValue();

            // Every listener shares the same map so that a pick can re-highlight all swatches.
            swatch.setOnClickListener(new ColorSwatchClickListener(color, this, swatches));
        }

        // The integer selects which option OptionSwitchListener toggles for this switch.
        v.multiStepSwitch.setOnCheckedChangeListener(new OptionSwitchListener(this, 0));
        v.smartPowerSwitch.setOnCheckedChangeListener(new OptionSwitchListener(this, 1));
        v.cuePathSwitch.setOnCheckedChangeListener(new OptionSwitchListener(this, 2));
        v.marchingAntsSwitch.setOnCheckedChangeListener(new OptionSwitchListener(this, 3));
        v.drawTableShapeSwitch.setOnCheckedChangeListener(new OptionSwitchListener(this, 4));
        v.antiCaptureSwitch.setOnCheckedChangeListener(new OptionSwitchListener(this, 5));

        v.closeButton.setOnClickListener(new ControlClickListener(this, 7));

        // Without this first paint the value texts and mode buttons keep their layout defaults
        // until the first change.
        refreshText();
    }

    /**
     * Throws with the resource name, e.g. "Missing required view with ID:
     * <package>:id/btnMinimize".
     */
    private static View requireView(View root, int id) {
        View child = ViewFinder.findChild(root, id);
        if (child == null) {
            String resourceName = root.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }
        return child;
    }

    /**
     * The selected swatch is scaled to 1.28x and fully opaque; all others go back to 1x at 55%
     * opacity. Matching is by color value, so two swatches with the same color would both be
     * highlighted.
     */
    public static void highlightSelectedColor(
            LinkedHashMap<View, Integer> swatches,
            int selectedColor
    ) {
        for (Map.Entry<View, Integer> entry : swatches.entrySet()) {
            View view = entry.getKey();
            boolean selected = entry.getValue() == selectedColor;

            view.setScaleX(selected ? 1.28f : 1f);
            view.setScaleY(selected ? 1.28f : 1f);
            view.setAlpha(selected ? 1f : 0.55f);
        }
    }

    /**
     * Local state and the buttons are updated first, then the service. The cast needs the listener
     * to be an OverlayService, or it throws ClassCastException.
     */
    public void setMode(AssistMode mode) {
        this.mode = mode;
        refreshModeButtons();

        OverlayService service = (OverlayService) listener;
        service.assistMode = mode;

        // Null when the capture service is not running; the redraw is then skipped.
        ScreenCaptureService instance = ScreenCaptureService.instance;
        if (instance != null) {
            instance.postDisplayUpdate();
        }
    }

    /**
     * Only the button for the current mode gets the cyan fill with dark text; the other two get
     * the dark fill with light text.
     */
    public void refreshModeButtons() {
        int active = Color.parseColor("#00E5FF");
        int inactive = Color.parseColor("#21262D");
        int activeText = Color.parseColor("#0D1117");
        int inactiveText = Color.parseColor("#C9D1D9");

        Pair[] pairs = {
                new Pair(v.singleModeButton, AssistMode.BEGINNER),
                new Pair(v.bankModeButton, AssistMode.BANK_SHOT),
                new Pair(v.multiModeButton, AssistMode.MULTI_LINE)};

        for (Pair pair : pairs) {

            MaterialButton button = (MaterialButton) pair.first;
            boolean selected = pair.second == mode;
            button.setBackgroundTintList(ColorStateList.valueOf(selected ? active : inactive));
            button.setTextColor(selected ? activeText : inactiveText);
        }
    }

    void refreshText() {
        v.bounceValueText.setText(String.valueOf(bounce));
        // Locale.US fixes the separator as a period, so width prints as "2.0" and never "2,0".
        v.widthValueText.setText(String.format(Locale.US, "%.1f", width));
        refreshModeButtons();
    }
}
