package app.aim

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.quatelin.aimtools.data.model.AimResult
import com.quatelin.aimtools.data.model.AssistMode
import com.quatelin.aimtools.data.model.SpinVector
import com.quatelin.aimtools.data.model.Vector2D
import com.quatelin.aimtools.service.OverlayService
import com.quatelin.aimtools.service.ScreenCaptureService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AimAssistEngineTest {

    private lateinit var overlay: OverlayService
    private val shown: AimResult? get() = overlay.overlayView!!.aimResult

    @Before
    fun startOverlay() {
        // Behind the licence check: the overlay is started directly.
        overlay = Robolectric.buildService(OverlayService::class.java).create().get()
    }

    /**
     * A 1280 x 720 game frame: cushion band and cloth whose inner edges the table scan places at
     * 129..1103 x 167..654 (3.835 px per unit, ball radius 10.96 px); the cue ball, its aim line to
     * the ghost ring at table (0, 20), the red object ball in contact above it with its line to
     * the top side pocket, and the cue ball's tangent line to the right. Cut angle 30 degrees.
     */
    private fun frame(withShot: Boolean = true): Bitmap {
        val bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint().apply { isAntiAlias = false }
        canvas.drawColor(Color.rgb(18, 20, 26))
        paint.color = Color.rgb(15, 55, 65)
        canvas.drawRect(80f, 110f, 1160f, 711f, paint)
        paint.color = Color.rgb(30, 100, 120)
        canvas.drawRect(112f, 150f, 1120f, 671f, paint)
        if (!withShot) return bitmap
        paint.color = Color.rgb(235, 235, 235)
        paint.strokeWidth = 2f
        canvas.drawLine(501f, 533f, 609f, 346f, paint)
        canvas.drawLine(616f, 289f, 616f, 170f, paint)
        canvas.drawLine(631f, 334f, 715f, 334f, paint)
        paint.color = Color.rgb(210, 40, 40)
        canvas.drawCircle(616f, 312f, 11f, paint)
        paint.color = Color.rgb(235, 235, 235)
        canvas.drawCircle(501f, 533f, 11f, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2.4f
        canvas.drawCircle(616f, 334f, 14f, paint)
        return bitmap
    }

    private fun assertNear(expected: Vector2D, actual: Vector2D?, tolerance: Double) {
        assertNotNull(actual)
        assertTrue("$actual is not near $expected", actual!!.distanceTo(expected) <= tolerance)
    }

    @Test
    fun capturedFrameReachesOverlayAsAimResult() {
        val capture = Robolectric.buildService(ScreenCaptureService::class.java).create().get()
        capture.frontBitmap = frame()
        overlay.assistMode = AssistMode.BEGINNER

        capture.displayTask.run()

        val result = shown!!
        // Cue path: one leg from the cue ball to the ghost ball at table (0, 20).
        assertEquals(1, result.cuePath.size)
        assertNear(Vector2D(0.0, 20.0), result.cuePath[0].end, 1.5)
        assertNear(Vector2D(0.0, 20.0), result.ghostBallPosition, 1.5)
        // The object ball runs straight up into the top side pocket.
        assertEquals("Top-Center", result.targetPocket!!.name)
        assertTrue(result.isPotPossible)
        assertNear(result.targetPocket!!.position, result.targetPath.last().end, 7.0)
        assertEquals(30.0, result.cutAngleDegrees, 3.0)
        // The cue ball leaves along the tangent line, to the right.
        assertTrue(result.cueBallDeflectionPath[0].end.x > 20.0)
        // The bounds the engine found from the frame are the ones the overlay draws with.
        assertEquals(129f, overlay.transformer.left, 1f)
        assertEquals(974f, overlay.transformer.width, 2f)
    }
}
