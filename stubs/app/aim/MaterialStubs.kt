// Stand-ins for the material/cardview/transition internals that the copied library parts name:
// BadgeState's ShapeAppearanceModel builder and CornerSize, CardViewApi21Impl's delegate, drawable
// and inset maths, ShapePath's operations (ArcPathBuilder), and androidx.transition's
// Transition/TransitionSet/TransitionListenerAdapter (TransitionEndListener).
package app.aim

import android.content.Context
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.Rect
import android.graphics.drawable.Drawable

class CornerSize(size: Int)

class ShapeBuilder {
    fun build(): ShapeBuilder = this

    companion object {
        @JvmStatic
        fun builder(context: Context, shapeResId: Int, overlayResId: Int, cornerSize: CornerSize): ShapeBuilder = ShapeBuilder()
    }
}

interface PathSource

class CardHolder {
    @JvmField
    var background: Any? = null

    @JvmField
    var card: Any? = null

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
    }
}

abstract class CardBackground : Drawable() {
    @JvmField
    var radius = 0.0f

    @JvmField
    var maxRadius = 0.0f

    @JvmField
    var compatPadding = false

    @JvmField
    var preventOverlap = false

    fun updatePadding(bounds: Rect?) {
    }
}

interface CardContainer {
    fun getUseCompatPadding(): Boolean

    fun getPreventCornerOverlap(): Boolean
}

/**
 * Both insets are always 0 in this stub, whereas CardView's padding maths gives the shadow size
 * (times 1.5 vertically), plus (1 - cos 45°) × radius when corner overlap is prevented.
 */
object CardMath {
    @JvmStatic
    fun horizontalInset(cornerRadius: Float, elevation: Float, preventOverlap: Boolean): Float = 0.0f

    @JvmStatic
    fun verticalInset(cornerRadius: Float, elevation: Float, preventOverlap: Boolean): Float = 0.0f
}

open class PathOperation {
    open fun apply(matrix: Matrix, path: Path) {
    }
}

class PathPoint : PathOperation() {
    @JvmField
    var x = 0.0f

    @JvmField
    var y = 0.0f
}

class ArcSegment(left: Float, top: Float, right: Float, bottom: Float) {
    @JvmField
    var startAngle = 0.0f

    @JvmField
    var sweepAngle = 0.0f
}

class ArcOperation(segment: ArcSegment)

class ShadowOperation(point: PathPoint, startX: Float, startY: Float) {
    fun getAngle(): Float = 0.0f
}

abstract class TransitionCallback {
    open fun onTransitionStart(transition: TransitionHost) {
    }

    open fun onTransitionEnd(transition: TransitionHost) {
    }
}

open class TransitionHost {
    fun runAnimators() {
    }

    fun removeListener(listener: TransitionCallback) {
    }
}

class ShootingTable : TransitionHost() {
    @JvmField
    var pendingCount = 0

    @JvmField
    var started = false

    fun start() {
    }

    fun end() {
    }
}
