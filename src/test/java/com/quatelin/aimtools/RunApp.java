/*
 * Drives the app once through the launcher and the capture path and writes what it shows to PNG
 * files. run() opens MainActivity from the launch intent, prints its visible texts and saves its
 * window. It then sizes the display to the frame, creates OverlayService, starts
 * ScreenCaptureService with FrameSource's consent and posts one frame. It runs the capture
 * thread's looper before reading the overlay's result. printTexts, draw and write are the helpers
 * that print and save.
 */
package com.quatelin.aimtools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.aim.AimOverlayView;

import com.quatelin.aimtools.data.model.AimResult;
import com.quatelin.aimtools.service.OverlayService;
import com.quatelin.aimtools.service.ScreenCaptureService;
import com.quatelin.aimtools.ui.activation.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app in Robolectric as Android would and shows what it does; not part of the test run.
 * mvn -o -B test -Dtest=RunApp [-Dframe=path/to/frame.png]
 * 1. The launcher intent opens MainActivity: its texts are printed, the screen goes to
 *    target/run-main.png.
 * 2. Behind the licence check (the services are started directly, as no licence is stored):
 *    OverlayService and ScreenCaptureService start, the frame (-Dframe, else a table drawn in
 *    code) goes through the capture path to the engine, and the overlay window, drawn over the
 *    frame, goes to target/run-overlay.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FrameSource.class)
public class RunApp {

    @Test
    public void run() throws IOException {
        File out = new File(System.getProperty("build.dir", "target"));
        out.mkdirs();
        Application app = RuntimeEnvironment.getApplication();

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume until its window is visible
        // and laid out, so the decor view has the size the screenshot uses.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + launcher.getComponent().getClassName() + " shows:");
        printTexts(screen);
        write(draw(screen, screen.getWidth(), screen.getHeight()), new File(out, "run-main.png"));

        String framePath = System.getProperty("frame");
        byte[] png = framePath == null ? null : Files.readAllBytes(Paths.get(framePath));
        // A -Dframe file is decoded from its bytes; data that decodeByteArray cannot decode gives
        // null, which ends the run with the path in the message.
        Bitmap frame = png == null ? FrameSource.gameFrame() : BitmapFactory.decodeByteArray(png, 0, png.length);
        if (frame == null) throw new IOException("Cannot read frame " + framePath);
        // The capture takes the display's size, so the display is given the frame's size.
        RuntimeEnvironment.setQualifiers("w" + frame.getWidth() + "dp-h" + frame.getHeight() + "dp-mdpi");
        // With mdpi one dp is one pixel, so a 1280 x 720 frame gives the qualifiers w1280dp-h720dp
        // and a 1280 x 720-pixel display.
        OverlayService overlayService = Robolectric.buildService(OverlayService.class).create().get();
        ScreenCaptureService capture = Robolectric.buildService(ScreenCaptureService.class, FrameSource.consent(app))
                .create().startCommand(0, 1).get();
        FrameSource.deliver(capture.imageReader, frame);
        // Idling the capture thread's looper runs the listener that the post fired, so the result
        // read next comes from this frame.
        shadowOf(capture.handlerThread.getLooper()).idle();

        AimOverlayView overlay = overlayService.getOverlayView();
        // A null result prints as nothing found, and a null target pocket prints as none.
        AimResult result = overlay.aimResult;
        System.out.println("== Overlay after a " + frame.getWidth() + "x" + frame.getHeight() + " frame: "
                + (result == null ? "nothing found" : "target pocket " + (result.getTargetPocket() == null
                ? "none" : result.getTargetPocket().getName()) + ", cut angle "
                + Math.round(result.getCutAngleDegrees()) + "°, " + result.getTargetPath().size()
                + " object-ball leg(s), mode " + result.getAssistMode()));
        // The overlay is measured exactly to the frame's size and laid out at the origin, so its
        // coordinates line up with the frame's pixels; drawing onto a copy leaves the frame
        // unchanged.
        Bitmap shot = frame.copy(Bitmap.Config.ARGB_8888, true);
        overlay.measure(View.MeasureSpec.makeMeasureSpec(frame.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(frame.getHeight(), View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, frame.getWidth(), frame.getHeight());
        overlay.draw(new Canvas(shot));
        write(shot, new File(out, "run-overlay.png"));
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped together with all its
     * children. Any TextView with text, buttons and fields included, prints one line.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    private static Bitmap draw(View view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void write(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored; the stream is closed even if
            // compressing throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== Wrote " + file.getAbsolutePath());
    }
}
