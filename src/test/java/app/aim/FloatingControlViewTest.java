package app.aim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;


import com.quatelin.aimtools.R;
import com.quatelin.aimtools.data.model.AssistMode;
import com.quatelin.aimtools.service.OverlayService;
import com.quatelin.aimtools.service.ScreenCaptureService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingControlViewTest {
    private OverlayService service;
    private FloatingControlView panel;
    private AimOverlayView overlay;

    @Before
    public void startOverlayService() {
        // Creating the service adds its views to the window manager, where Robolectric's shadow
        // records them.
        service = Robolectric.buildService(OverlayService.class).create().get();
        overlay = service.getOverlayView();
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // If several panels were added, the last one wins. If none was, panel stays null and every
        // test fails with NullPointerException.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof FloatingControlView) panel = (FloatingControlView) view;
        }
    }

    private void click(int id) {
        // performClick runs the listener synchronously, so its effects can be checked right after.
        panel.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) panel.findViewById(id)).getText().toString();
    }

    @Test
    public void controlsChangeTheEngineSettingsAndTheOverlayDrawing() {
        // Starting values: two bounces and a line width of 2.0 dp.
        assertEquals("2", text(R.id.tvBounceValue));
        assertEquals("2.0", text(R.id.tvWidthValue));

        click(R.id.btnModeMulti);
        assertEquals(AssistMode.MULTI_LINE, service.assistMode);
        // The chosen mode's button takes the highlight tint, and an unchosen one the dark tint.
        assertEquals(Color.parseColor("#00E5FF"), panel.v.multiModeButton.getBackgroundTintList().getDefaultColor());
        assertEquals(Color.parseColor("#21262D"), panel.v.bankModeButton.getBackgroundTintList().getDefaultColor());
        click(R.id.btnModeSingle);
        assertEquals(AssistMode.BEGINNER, service.assistMode);
        click(R.id.btnModeBank);
        assertEquals(AssistMode.BANK_SHOT, service.assistMode);

        click(R.id.btnBouncePlus);
        assertEquals("3", text(R.id.tvBounceValue));
        assertEquals(3, service.maxBanks);
        // Pressing plus at 3 leaves the count at 3, so the minus brings it back to 2.
        click(R.id.btnBouncePlus); // the engine's range ends at 3
        click(R.id.btnBounceMinus);
        assertEquals(2, service.maxBanks);

        click(R.id.btnWidthPlus);
        assertEquals("2.5", text(R.id.tvWidthValue));
        assertEquals(2.5f, overlay.getLineWidthDp(), 0f);
        // The stroke width is the dp value times the display density.
        assertEquals(2.5f * overlay.getResources().getDisplayMetrics().density, overlay.cuePaint.getStrokeWidth(), 0.01f);

        click(R.id.colorRed);
        assertEquals(Color.parseColor("#FF073A"), overlay.getPrimaryColor());
        // The chosen swatch is scaled to 1.28, and an unchosen one fades to 0.55 alpha.
        assertEquals(1.28f, panel.v.colorRed.getScaleX(), 0f);
        assertEquals(0.55f, panel.v.colorCyan.getAlpha(), 0f);

        // Smart power and cue path start on, as the overlay draws them; the rest start off.
        click(R.id.switchMultiStep);
        click(R.id.switchSmartPower);
        click(R.id.switchCuePath);
        click(R.id.switchMarchingAnts);
        click(R.id.switchDrawTableShape);
        click(R.id.switchAntiCapture);
        assertTrue(overlay.multiStepEnabled);
        assertFalse(overlay.smartPowerEnabled);
        assertFalse(overlay.cuePathEnabled);
        assertTrue(overlay.marchingAntsEnabled);
        assertTrue(overlay.drawTableShape);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        // Anti-capture appears as FLAG_SECURE on the overlay's window, which keeps its content out
        // of screenshots and non-secure displays.
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        click(R.id.btnCloseAssistant);
        // Closing stops the overlay service itself and also sends a stop to the capture service.
        assertTrue(shadowOf(service).isStoppedBySelf());
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(ScreenCaptureService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private boolean touch(View target, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event with no meta state, at view-local coordinates, dispatched
        // straight to the view.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        return target.dispatchTouchEvent(event);
    }

    @Test
    public void minimizeShowsThePillATapRestoresAndDraggingMovesTheWindow() {
        click(R.id.btnMinimize);
        assertEquals(View.GONE, panel.v.layoutPanel.getVisibility());
        assertEquals(View.VISIBLE, panel.v.layoutPill.getVisibility());

        // A drag of the pill moves the window and does not restore the panel.
        int x = panel.layoutParams.x;
        int y = panel.layoutParams.y;
        // Down at (10, 10) and a move to (110, 60) is a drag of (100, 50).
        touch(panel.v.layoutPill, MotionEvent.ACTION_DOWN, 10, 10);
        touch(panel.v.layoutPill, MotionEvent.ACTION_MOVE, 110, 60);
        touch(panel.v.layoutPill, MotionEvent.ACTION_UP, 110, 60);
        assertEquals(x + 100, panel.layoutParams.x);
        assertEquals(y + 50, panel.layoutParams.y);
        assertEquals(View.VISIBLE, panel.v.layoutPill.getVisibility());

        // Down and up at the same point is a tap, which swaps back to the full panel.
        touch(panel.v.layoutPill, MotionEvent.ACTION_DOWN, 10, 10);
        touch(panel.v.layoutPill, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(View.VISIBLE, panel.v.layoutPanel.getVisibility());
        assertEquals(View.GONE, panel.v.layoutPill.getVisibility());

        touch(panel.v.dragHandleBar, MotionEvent.ACTION_DOWN, 0, 0);
        // The handle's drag of (-30, 40) adds to the earlier (100, 50), giving x + 70 and y + 90;
        // the move applies before any UP.
        touch(panel.v.dragHandleBar, MotionEvent.ACTION_MOVE, -30, 40);
        assertEquals(x + 70, panel.layoutParams.x);
        assertEquals(y + 90, panel.layoutParams.y);
    }
}
