/*
 * Supplies the capture path under Robolectric with a screen-capture consent and screen frames.
 * consent() builds ScreenCaptureService's start intent around a Binder whose local interface is a
 * proxy IMediaProjection. Calling start on the proxy stores its callback in projectionSide, so a
 * test can stop the projection as the system would. deliver() queues a bitmap and posts to the
 * reader's surface, which fires the reader's listener. That listener's acquireLatestImage runs
 * through this shadow and wraps the newest queued bitmap in a FrameImage. Both static fields are
 * shared, and nothing here clears them.
 */
package com.quatelin.aimtools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;

import com.quatelin.aimtools.service.ScreenCaptureService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeImageReader;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * The game's screen for the capture path: the screen-capture consent and the frames. The consent
 * carries a projection token the fake system side of which records the callback it is given, so
 * that a run can stop the projection as the system would.
 *
 * Frames:  Robolectric's ImageReader calls its listener when a frame is
 * drawn into its surface, but its images carry no pixels and acquireLatestImage never finds the
 * queue empty; this shadow hands out the queued frames instead, as RGBA_8888 images whose rows
 * are padded like a device's.
 */
@Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class FrameSource extends ShadowNativeImageReader {
    /**
     * Holds bitmaps that were delivered but not yet acquired; the next acquire keeps the newest
     * and drops the rest.
     */
    private static final ArrayDeque<Bitmap> frames = new ArrayDeque<>();
    /** The system side of the last projection started with a consent() token. */
    public static IMediaProjectionCallback projectionSide;

    /** What MainActivity's consent result hands ScreenCaptureService: result code and token. */
    public static Intent consent(Context context) {
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                FrameSource.class.getClassLoader(), new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return token;
                        // A later start overwrites this, so it holds the most recent projection's
                        // callback.
                        case "start": projectionSide = (IMediaProjectionCallback) args[0]; return null;
                        case "isValid": case "canProjectVideo": return true;
                        default:
                            // Every other call does nothing and answers false, zero or null
                            // according to its return type.
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? false : type == int.class ? 0 : null;
                    }
                });
        // Because the proxy is attached under this descriptor, IMediaProjection.Stub.asInterface
        // on the token returns the proxy itself, with no binder transaction.
        token.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
        Bundle extras = new Bundle();
        // MediaProjectionManager.getMediaProjection reads the projection binder from this extra of
        // the result data.
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        // These extra keys are the ones MainActivityTest checks on the intent MainActivity uses to
        // start ScreenCaptureService.
        return new Intent(context, ScreenCaptureService.class)
                .putExtra("extra_result_code", Activity.RESULT_OK)
                .putExtra("extra_projection_data", new Intent().putExtras(extras));
    }

    /** Queues the frame and draws into the reader's surface, which calls its listener. */
    public static void deliver(ImageReader reader, Bitmap frame) {
        frames.add(frame);
        // Only the post matters here: it makes the reader call its listener, while the pixels
        // handed out come from the queue.
        Canvas canvas = reader.getSurface().lockCanvas(null);
        canvas.drawColor(Color.BLACK);
        reader.getSurface().unlockCanvasAndPost(canvas);
    }

    @Implementation
    protected Image acquireLatestImage() {
        // After deliver(A) and deliver(B) with no acquire between them, this returns B and drops
        // A. An empty queue gives null, as a real reader with no new image does.
        Bitmap frame = null;
        while (!frames.isEmpty()) frame = frames.poll();
        return frame == null ? null : new FrameImage(frame);
    }

    /**
     * A 1280 x 720 game frame the engine reads (see AimAssistEngine's table scan and candidate
     * search): cushion band and cloth, the cue ball with its aim line to the ghost-ball ring, the
     * red object ball touching it with its line up to the top side pocket, and the tangent line.
     */
    public static Bitmap gameFrame() {
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        android.graphics.Paint paint = new android.graphics.Paint();
        canvas.drawColor(Color.rgb(18, 20, 26));
        paint.setColor(Color.rgb(15, 55, 65)); // cushion
        canvas.drawRect(80f, 110f, 1160f, 711f, paint);
        paint.setColor(Color.rgb(30, 100, 120)); // cloth
        canvas.drawRect(112f, 150f, 1120f, 671f, paint);
        paint.setColor(Color.rgb(235, 235, 235));
        paint.setStrokeWidth(2f);
        // The aim line runs from the cue ball's centre along (108, -187) and stops about 14
        // pixels, one ring radius, short of the ring's centre at (616, 334). The object ball's
        // line starts at the ball's top edge (312 - 11 = 301) on the cloth's centre column, (112 +
        // 1120) / 2 = 616, and runs up toward the top side.
        canvas.drawLine(501f, 533f, 609f, 346f, paint); // aim line
        canvas.drawLine(616f, 301f, 616f, 170f, paint); // object ball's line
        canvas.drawLine(631f, 334f, 715f, 334f, paint); // tangent line
        paint.setColor(Color.rgb(210, 40, 40));
        // The ring's centre sits 22 pixels below this centre, which is two 11-pixel radii, so the
        // ghost ball touches the object ball.
        canvas.drawCircle(616f, 312f, 11f, paint); // object ball
        paint.setColor(Color.rgb(235, 235, 235));
        canvas.drawCircle(501f, 533f, 11f, paint); // cue ball
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeWidth(2.4f);
        canvas.drawCircle(616f, 334f, 14f, paint); // ghost-ball ring
        return bitmap;
    }

    static final class FrameImage extends Image {
        private static final int ROW_PADDING = 16;
        private final int width;
        private final int height;
        private final ByteBuffer buffer;

        FrameImage(Bitmap frame) {
            width = frame.getWidth();
            height = frame.getHeight();
            // For a 1280-pixel frame each row takes (1280 + 16) * 4 = 5184 bytes rather than 5120,
            // so readers must step from row to row by getRowStride.
            Bitmap padded = Bitmap.createBitmap(width + ROW_PADDING, height, Bitmap.Config.ARGB_8888);
            new Canvas(padded).drawBitmap(frame, 0f, 0f, null);
            // ARGB_8888 pixels are copied in R, G, B, A byte order, which matches RGBA_8888, and
            // the copy leaves the buffer's position at its end, hence the rewind.
            buffer = ByteBuffer.allocate(padded.getByteCount());
            padded.copyPixelsToBuffer(buffer);
            buffer.rewind();
        }

        @Override public int getFormat() { return android.graphics.PixelFormat.RGBA_8888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public HardwareBuffer getHardwareBuffer() { return null; }
        @Override public void close() { }

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{new Plane() {
                @Override public int getRowStride() { return (width + ROW_PADDING) * 4; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            }};
        }
    }
}
