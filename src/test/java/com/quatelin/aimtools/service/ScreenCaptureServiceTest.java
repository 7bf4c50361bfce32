/*
 * Runs ScreenCaptureService end to end on a 1280 x 720 mdpi display, with FrameSource supplying
 * the consent and the frames. Each test first gets a freshly created OverlayService, whose overlay
 * view receives the results and whose panel sends mode changes. start() creates the service and
 * passes it an intent through onStartCommand. deliver() posts a frame and idles the capture
 * thread, and the overlay or engine state is checked after that.
 */
package com.quatelin.aimtools.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ImageReader;
import android.view.View;

import app.aim.FloatingControlView;

import com.quatelin.aimtools.FrameSource;
import com.quatelin.aimtools.R;
import com.quatelin.aimtools.data.model.AimResult;
import com.quatelin.aimtools.data.model.AssistMode;
import com.quatelin.aimtools.ui.activation.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-mdpi", shadows = FrameSource.class)
public class ScreenCaptureServiceTest {
    private Application app;
    private OverlayService overlay;

    @Before
    public void startOverlay() {
        app = RuntimeEnvironment.getApplication();
        overlay = Robolectric.buildService(OverlayService.class).create().get();
    }

    /**
     * Works like OverlayServiceTest.panel, but returns a View so that findViewById can be called
     * on it.
     */
    private View panel() {
        for (View view : OverlayServiceTest.windows(overlay)) {
            if (view instanceof FloatingControlView) return view;
        }
        return null;
    }

    private Intent consent() {
        return FrameSource.consent(app);
    }

    private ScreenCaptureService start(Intent intent) {
        return Robolectric.buildService(ScreenCaptureService.class, intent).create().startCommand(0, 1).get();
    }

    /** Draws the frame into the capture surface, as the virtual display would, and waits for it. */
    private void deliver(ScreenCaptureService service, Bitmap frame) {
        FrameSource.deliver(service.imageReader, frame);
        shadowOf(service.handlerThread.getLooper()).idle();
    }

    @Test
    public void consentStartsCaptureAndAFrameReachesTheOverlay() {
        ScreenCaptureService service = start(consent());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("ydz_overlay_channel", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNotNull(service.virtualDisplay);
        assertEquals(1280, service.imageReader.getWidth());

        deliver(service, FrameSource.gameFrame());
        AimResult result = overlay.getOverlayView().aimResult;
        assertNotNull(result);
        // Top-Center matches gameFrame's object ball, which sits on the cloth's centre column with
        // its line running up to the top side.
        assertEquals("Top-Center", result.getTargetPocket().getName());

        // A mode change on the panel runs the last frame again.
        overlay.getOverlayView().aimResult = null;
        // Clearing the result first shows that the result after the click comes from re-running
        // the stored frame, since no new frame is delivered.
        panel().findViewById(R.id.btnModeMulti).performClick();
        shadowOf(service.handlerThread.getLooper()).idle();
        assertEquals(AssistMode.MULTI_LINE, overlay.getOverlayView().aimResult.getAssistMode());
    }

    @Test
    public void startWithoutAValidTokenStops() {
        // Without the projection-data extra, the service stops itself before creating a virtual
        // display or an image reader.
        ScreenCaptureService service = start(new Intent(app, ScreenCaptureService.class)
                .putExtra("extra_result_code", Activity.RESULT_OK));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(service.virtualDisplay);
        assertNull(service.imageReader);
    }

    @Test
    public void configurationChangeToANewSizeRebuildsTheReaderAndResetsTheEngine() {
        ScreenCaptureService service = start(consent());
        ImageReader first = service.imageReader;
        deliver(service, FrameSource.gameFrame());
        assertEquals(1, service.engine.getFrameCount());

        // The test switches to portrait qualifiers and passes the new configuration to
        // onConfigurationChanged itself; the rebuild is checked after the capture thread is idled.
        RuntimeEnvironment.setQualifiers("w720dp-h1280dp");
        service.onConfigurationChanged(app.getResources().getConfiguration());
        shadowOf(service.handlerThread.getLooper()).idle();

        assertNotSame(first, service.imageReader);
        assertEquals(720, service.imageReader.getWidth());
        assertEquals(1280, service.imageReader.getHeight());
        // The reset shows in three ways: no frames counted, no last candidate and no table bounds,
        // so no state from the landscape frame carries over.
        assertEquals(0, service.engine.getFrameCount());
        assertNull(service.engine.getLastCandidate());
        assertNull(service.engine.getTableBounds());
    }

    @Test
    public void projectionStopEndsTheCapture() throws Exception {
        ScreenCaptureService service = start(consent());
        // projectionSide holds the callback the service's projection registered through the
        // proxy's start; calling onStop on it imitates the system ending the projection.
        FrameSource.projectionSide.onStop();
        shadowOf(service.handlerThread.getLooper()).idle();
        assertFalse(service.capturing);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
