/*
 * Connects the screen capture to the aim engine. ImageListener turns each captured image into a
 * bitmap, swaps it into the service's front slot and runs the display task. ServiceRunnable
 * performs a resize, runs the engine on the front frame, or runs the display task again.
 * ProjectionCallback ends capture when the projection stops. All three share the service's
 * capturing flag and its scratch, back and front bitmaps, which only ImageListener rotates.
 */
package app.aim

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.SystemClock
import com.quatelin.aimtools.service.OverlayService
import com.quatelin.aimtools.service.ScreenCaptureService

/**
 * Work posted to the capture service's worker thread. kind 0: a configuration change resizes the
 * capture; kind 1 (displayTask): the last frame goes through the engine with the panel's settings;
 * kind 2 (postDisplayUpdate): the same again after a setting changed, so the overlay redraws
 * without waiting for a new frame.
 */
class ServiceRunnable(private val service: ScreenCaptureService, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> service.resizeVirtualDisplay()
            1 -> {
                // If no frame has been captured yet there is nothing to process, and the run is
                // dropped.
                val frame = service.frontBitmap ?: return
                // Mode and bounce count are kept on the overlay service, the switches on its view.
                val overlay = OverlayService.instance ?: return
                val view = overlay.overlayView
                // Without an overlay view, the multi-step and smart-power switches count as off.
                service.engine.processFrame(
                    frame,
                    overlay.maxBanks,
                    overlay.assistMode,
                    view?.multiStepEnabled ?: false,
                    view?.smartPowerEnabled ?: false
                )
            }
            else -> service.displayTask.run()
        }
    }
}

/**
 * Each captured frame: the latest image is copied into the back bitmap, which then becomes the
 * front (last) frame, the image is closed and the frame goes to the engine.
 */
class ImageListener(private val service: ScreenCaptureService) : ImageReader.OnImageAvailableListener {
    override fun onImageAvailable(reader: ImageReader) {
        // acquireLatestImage discards older queued images, so a slow engine drops frames instead
        // of falling behind.
        val image = reader.acquireLatestImage() ?: return
        try {
            // This return is still inside the try, so the image is closed even when capture has
            // stopped.
            if (!service.capturing) return
            val plane = image.planes[0]
            // Rows can be padded past width * pixelStride, so the buffer is copied into a bitmap
            // as wide as a padded row and the frame is cut out of it.
            val rowPixels = plane.rowStride / plane.pixelStride
            var scratch = service.scratchBitmap
            // The scratch bitmap is reused across frames and rebuilt only when the padded row
            // width or the height changes, for instance after a rotation.
            if (scratch == null || scratch.width != rowPixels || scratch.height != image.height) {
                scratch = Bitmap.createBitmap(rowPixels, image.height, Bitmap.Config.ARGB_8888)
                service.scratchBitmap = scratch
            }
            scratch.copyPixelsFromBuffer(plane.buffer)

            var back = service.backBitmap
            // The back bitmap holds the frame before last. It is reused unless its size no longer
            // matches the image.
            if (back == null || back.width != image.width || back.height != image.height) {
                back = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
            }
            val canvas = service.canvas ?: Canvas().also { service.canvas = it }
            canvas.setBitmap(back)
            // Drawing at 0,0 onto a bitmap of the image's own width cuts off the padding on the
            // right of each row.
            canvas.drawBitmap(scratch, 0f, 0f, null)
            // The swap publishes the new frame only after it is fully drawn. The old front frame
            // becomes the bitmap drawn into next time.
            service.backBitmap = service.frontBitmap
            service.frontBitmap = back
            service.lastFrameTime = SystemClock.uptimeMillis()
        } finally {
            // Closing frees the reader's slot. Without it the reader stops delivering images once
            // all its buffers are held.
            image.close()
        }
        // This call sits outside the try, so the early return for stopped capture also skips the
        // display task.
        service.displayTask.run()
    }
}

/** The projection was stopped (by the user or the system): the capture ends with the service. */
class ProjectionCallback(private val service: ScreenCaptureService) : MediaProjection.Callback() {
    override fun onStop() {
        // The flag is cleared before stopping, so an image that arrives during shutdown is ignored
        // by ImageListener.
        service.capturing = false
        service.stopSelf()
    }
}
