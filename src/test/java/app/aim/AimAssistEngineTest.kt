/*
 * Drives the aim engine end to end under Robolectric with native graphics. A synthetic game frame
 * goes through the capture service's display task or the engine, and the result is read back from
 * the overlay service's view. Direct calls to traceBouncePath and findNearestPocket pin the
 * tracer's pocket, cushion and bounce-limit rules. resultFor feeds one fixed candidate to
 * updateAimResult to check how each mode sizes the paths.
 */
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
    /**
     * Whatever the overlay view currently draws, or null once cleared; the !! throws if the
     * service has no view.
     */
    private val shown: AimResult? get() = overlay.overlayView!!.aimResult

    /**
     * Runs before every test, because the engine's results and bounds are checked on this running
     * service.
     */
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
        // Dark background outside the table, so a frame without the drawing below has no table for
        // the scan.
        canvas.drawColor(Color.rgb(18, 20, 26))
        paint.color = Color.rgb(15, 55, 65)
        canvas.drawRect(80f, 110f, 1160f, 711f, paint)
        paint.color = Color.rgb(30, 100, 120)
        canvas.drawRect(112f, 150f, 1120f, 671f, paint)
        // With withShot false only the empty table is drawn, a frame in which no shot is found.
        if (!withShot) return bitmap
        paint.color = Color.rgb(235, 235, 235)
        paint.strokeWidth = 2f
        // Aim line from the cue ball centre (501, 533) to just short of the ghost ring. Its slope,
        // atan(115 / 199), is about 30 degrees off the vertical, which gives the 30 degree cut.
        canvas.drawLine(501f, 533f, 609f, 346f, paint)
        // Object-ball line from just above the red ball straight up to the top cushion.
        canvas.drawLine(616f, 301f, 616f, 170f, paint)
        // Tangent line leaving the ghost ring to the right, up to x 715.
        canvas.drawLine(631f, 334f, 715f, 334f, paint)
        paint.color = Color.rgb(210, 40, 40)
        canvas.drawCircle(616f, 312f, 11f, paint)
        paint.color = Color.rgb(235, 235, 235)
        canvas.drawCircle(501f, 533f, 11f, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2.4f
        // The ghost ring at (616, 334) lies 22 px below the red ball at (616, 312), two radii
        // apart. In table units it is (616 - 129) / 974 * 254 - 127 = 0 and 63.5 - (334 - 167) /
        // 487 * 127 ≈ 19.95.
        canvas.drawCircle(616f, 334f, 14f, paint)
        return bitmap
    }

    private fun assertNear(expected: Vector2D, actual: Vector2D?, tolerance: Double) {
        assertNotNull(actual)
        // The message shows both points when the distance exceeds tolerance.
        assertTrue("$actual is not near $expected", actual!!.distanceTo(expected) <= tolerance)
    }

    @Test
    fun capturedFrameReachesOverlayAsAimResult() {
        val capture = Robolectric.buildService(ScreenCaptureService::class.java).create().get()
        // Set directly in place of a real capture; displayTask then runs on the calling thread.
        capture.frontBitmap = frame()
        // Set on the overlay service, whose mode the display task passes on.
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
        // Inner edges 129 and 1103 give a width of 974, and 974 / 254 ≈ 3.835 px per unit.
        assertEquals(974f, overlay.transformer.width, 2f)
    }

    @Test
    fun pathIntoPocketEndsThereWhilePathIntoCushionBounces() {
        val start = Vector2D(0.0, 20.0)
        // Straight up from (0, 20) runs into the top side pocket, so the path is one non-bounce
        // leg even though two bounces are allowed.
        val intoPocket = CalendarItemStyle.traceBouncePath(start, Vector2D(0.0, 1.0), 2, 3.65, 0.0, 0.65)
        assertEquals(1, intoPocket.size)
        assertFalse(intoPocket[0].isCushionBounce)
        assertEquals("Top-Center", CalendarItemStyle.findNearestPocket(intoPocket, 14.0)!!.name)

        val intoCushion = CalendarItemStyle.traceBouncePath(start, Vector2D(1.0, 0.0), 2, 3.65, 0.0, 0.65)
        assertEquals(2, intoCushion.size)
        assertTrue(intoCushion[0].isCushionBounce)
        // It meets the right cushion one ball radius short of 127 and comes back.
        assertEquals(123.35, intoCushion[0].end.x, 1e-9)
        assertTrue(intoCushion[1].end.x < intoCushion[1].start.x)
        // No leg ends within 14 of a pocket, so no pocket is returned.
        assertNull(CalendarItemStyle.findNearestPocket(intoCushion, 14.0))
    }

    @Test
    fun traceStopsAtBounceLimit() {
        // A limit of 0 gives an empty path, not one straight leg.
        assertTrue(CalendarItemStyle.traceBouncePath(Vector2D.ZERO, Vector2D(1.0, 0.2), 0, 3.65, 0.0, 0.65).isEmpty())
        // Direction (1, 0.2) finds no pocket within four legs, so the leg count equals the limit
        // and every leg ends on a cushion.
        for (limit in 1..4) {
            val path = CalendarItemStyle.traceBouncePath(Vector2D.ZERO, Vector2D(1.0, 0.2), limit, 3.65, 0.0, 0.65)
            assertEquals(limit, path.size)
            assertTrue(path.all { it.isCushionBounce })
        }
    }

    /** Ghost ball at table (0, 20), object ball sent along +x into the cushions, 30 degree cut. */
    private fun resultFor(mode: AssistMode, calibration: Int, calibrationEnabled: Boolean): AimResult {
        val engine = AimAssistEngine()
        // With one pixel per unit, screen (x, y) is table (x - 127, 63.5 - y). The candidate's
        // points (92.36, 63.5) and (127, 43.5) become table (-34.64, 0) and the ghost (0, 20),
        // which differ by (34.64, 20), a 30 degree slope.
        engine.transformer.calibrate(0f, 0f, 254f, 127f) // one pixel per unit
        val candidate = AimCandidate(
            Vector2D(92.36, 63.5), null, -Math.PI / 6, Vector2D(127.0, 43.5), listOf(0.0, Math.PI / 2)
        )
        engine.updateAimResult(candidate, SpinVector.ZERO, StrikePower(0.65, false), calibration, mode, calibrationEnabled, false)
        return shown!!
    }

    @Test
    fun modesSetBounceCountAndPocketLines() {
        val single = resultFor(AssistMode.BEGINNER, 3, true)
        assertEquals(1, single.targetPath.size)
        assertTrue(single.multiPocketPaths.isEmpty())
        // Bank mode traces the panel's count plus one, two to four bounces; two when it is off.
        assertEquals(3, resultFor(AssistMode.BANK_SHOT, 2, true).targetPath.size)
        assertEquals(4, resultFor(AssistMode.BANK_SHOT, 5, true).targetPath.size)
        assertEquals(2, resultFor(AssistMode.BANK_SHOT, 5, false).targetPath.size)
        val multi = resultFor(AssistMode.MULTI_LINE, 3, true)
        assertEquals(1, multi.targetPath.size)
        // Multi mode ends one extra path at each pocket, in the order PocketGeometry lists them.
        assertEquals(PocketGeometry.pockets.map { it.position }, multi.multiPocketPaths.map { it.end })
    }

    @Test
    fun frameWithoutTableFallsBackToDefaultBounds() {
        val blank = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
        // No table colours anywhere, so the scan finds nothing.
        blank.eraseColor(Color.rgb(18, 20, 26))
        val engine = AimAssistEngine()
        engine.processFrame(blank, 2, AssistMode.BEGINNER, false, false)
        // The fallback depends only on the frame size, and the engine also passes it on to the
        // overlay.
        val expected = MathUtil.defaultTableBounds(1280, 720)
        assertEquals(expected.left, engine.transformer.left, 0.01f)
        assertEquals(expected.top, engine.transformer.top, 0.01f)
        assertEquals(expected.width(), engine.transformer.width, 0.01f)
        assertEquals(expected.left, overlay.transformer.left, 0.01f)
    }

    @Test
    fun overlayClearsAfterMoreThanThreeMisses() {
        val engine = AimAssistEngine()
        // A full frame first, so there is a shot to remember.
        engine.processFrame(frame(), 2, AssistMode.BEGINNER, false, false)
        assertNotNull(shown)
        val empty = frame(withShot = false)
        repeat(3) {
            // Clearing the view before each miss shows that the engine itself redraws the last
            // shot, not a leftover in the view.
            overlay.updateOverlay(null)
            engine.processFrame(empty, 2, AssistMode.BEGINNER, false, false)
            // The last shot is drawn again.
            assertEquals("Top-Center", shown!!.targetPocket!!.name)
        }
        // The fourth miss in a row clears the overlay.
        engine.processFrame(empty, 2, AssistMode.BEGINNER, false, false)
        assertNull(shown)
    }
}
