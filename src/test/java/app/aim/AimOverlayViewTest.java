/*
 * Checks the overlay view's drawing pixel by pixel. An AimResult given to the overlay service is
 * drawn into an offscreen bitmap with the service's transformer at 2 px per table unit. The
 * colours at points on the object path, cue path, pocket ring and HUD box are then tested.
 * Finally, table detection is turned off and those same points must be fully transparent.
 */
package app.aim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;


import com.quatelin.aimtools.R;
import com.quatelin.aimtools.data.model.AimResult;
import com.quatelin.aimtools.data.model.AssistMode;
import com.quatelin.aimtools.data.model.Ball;
import com.quatelin.aimtools.data.model.PathSegment;
import com.quatelin.aimtools.data.model.Pocket;
import com.quatelin.aimtools.data.model.SpinVector;
import com.quatelin.aimtools.data.model.Vector2D;
import com.quatelin.aimtools.service.OverlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AimOverlayViewTest {

    @Test
    public void resultGivenToTheServiceIsDrawnWithPathsPocketAndHud() {
        OverlayService service = Robolectric.buildService(OverlayService.class).create().get();
        // 508 px over 254 units and 254 px over 127 units are both 2 px per unit, which puts the
        // table centre at screen (304, 207).
        service.getTransformer().calibrate(50f, 80f, 558f, 334f); // 2 px per table unit, as the engine sets it
        AimOverlayView view = service.getOverlayView();

        Pocket pocket = PocketGeometry.pockets.get(2); // top right, screen (562.2, 76.4)
        Vector2D ghost = new Vector2D(-60, 0); // screen (184, 207)
        // Arguments are positional. The second list is the object path, the third the gold
        // cue-ball path, and 65 is the smart-power value the HUD prints.
        service.updateOverlay(new AimResult(
                Collections.emptyList(),
                Collections.singletonList(new PathSegment(ghost, pocket.getPosition(), false, 0)),
                Collections.singletonList(new PathSegment(ghost, new Vector2D(-60, -60), false, 0)),
                ghost, (Ball) null, pocket, 30.0, true, false, Collections.emptyList(), SpinVector.Companion.getZERO(),
                false, AssistMode.BANK_SHOT, Collections.emptyList(), (Vector2D) null,
                Collections.emptyList(), Collections.emptyList(), 65, null, false));
        Bitmap bitmap = Bitmap.createBitmap(620, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        // Object-ball path in the primary colour (cyan), three quarters of the way to the pocket.
        int path = bitmap.getPixel(Math.round(184 + 0.75f * (562.2f - 184)), Math.round(207 + 0.75f * (76.4f - 207)));
        assertTrue(Color.alpha(path) > 100 && Color.blue(path) > 150 && Color.red(path) < 120);
        // Cue-ball path, straight down from the ghost ball, in gold.
        int cue = bitmap.getPixel(184, 207 + 100);
        assertTrue(Color.red(cue) > 200 && Color.green(cue) > 150 && Color.blue(cue) < 100);
        // Pocket ring (radius 15 px) and crosshair arm in green.
        int ring = bitmap.getPixel(562 + 15, 76);
        assertTrue(Color.green(ring) > 200 && Color.red(ring) < 120 && Color.blue(ring) < 120);
        // HUD: a dark box with the smart-power text above the table's centre (x 304).
        String hud = view.getContext().getString(R.string.hud_smart_power, 65);
        // The box is centred on x 304 and extends 8 dp beyond half the text width. The sample
        // point is 3 dp inside its left edge and 2 dp below its top, which sits 12 dp above the
        // table top at y 80.
        float boxLeft = 304 - view.hudTextPaint.measureText(hud) / 2 - view.dpToPx(8);
        int box = bitmap.getPixel(Math.round(boxLeft + view.dpToPx(3)), Math.round(80 - view.dpToPx(12) + view.dpToPx(2)));
        // Red within 20 of 13 and alpha over 150 mean a mostly opaque dark fill.
        assertEquals(13, Color.red(box), 20);
        assertTrue(Color.alpha(box) > 150);

        // Table detection reports the table gone: no stale guides or HUD are drawn.
        view.setTableDetectedOnScreen(false);
        Bitmap hidden = Bitmap.createBitmap(620, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(hidden));
        assertEquals(0, Color.alpha(hidden.getPixel(Math.round(184 + 0.75f * (562.2f - 184)), Math.round(207 + 0.75f * (76.4f - 207)))));
        assertEquals(0, Color.alpha(hidden.getPixel(Math.round(boxLeft + view.dpToPx(3)), Math.round(80 - view.dpToPx(12) + view.dpToPx(2)))));
    }
}
