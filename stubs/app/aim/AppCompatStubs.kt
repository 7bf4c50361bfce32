// Stand-ins for the appcompat/core internals behind AnchoredPopup (MenuPopupHelper's popups and
// presenter callback), DrawableTintManager (ResourceManagerInternal, TintInfo, its filter hooks),
// UnhandledKeyDispatcher (ViewCompat's unhandled-key listener call) and NodeInfoProvider
// (AccessibilityNodeProviderCompat's node source).
package app.aim

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

interface AnchorHost

interface TouchInterceptor {
    fun onStateChanged(host: AnchorHost, allMenusAreClosing: Boolean)

    fun shouldHandle(host: AnchorHost): Boolean
}

class DismissHandler(popup: AnchoredPopup)

interface ShowablePopup {
    fun isShowing(): Boolean
}

abstract class PopupImpl : ShowablePopup {
    @JvmField
    var touchArea: Rect? = null

    /**
     * isShowing always gives false, and show and the setters do nothing, so no popup ever appears,
     * unlike appcompat's menu popups, which display their list when shown.
     */
    override fun isShowing(): Boolean = false

    fun setAnchorHost(host: AnchorHost) {
    }

    fun setDismissHandler(handler: DismissHandler) {
    }

    fun setAnchorView(view: View) {
    }

    fun setTouchInterceptor(interceptor: TouchInterceptor?) {
    }

    fun setOverlapAllowed(allowed: Boolean) {
    }

    fun setGravity(gravity: Int) {
    }

    fun setShowTitle(showTitle: Boolean) {
    }

    fun setHorizontalOffset(x: Int) {
    }

    fun setVerticalOffset(y: Int) {
    }

    fun show() {
    }
}

class DialogPopup(context: Context, anchor: View, horizontalOffset: Int, verticalOffset: Int, overlapAnchor: Boolean) : PopupImpl()

class MenuPopup(
    horizontalOffset: Int,
    verticalOffset: Int,
    context: Context,
    anchor: View,
    host: AnchorHost,
    overlapAnchor: Boolean
) : PopupImpl()

class TintFilterFactory

class TintInfo {
    @JvmField
    var hasTintList = false

    @JvmField
    var hasTintMode = false

    @JvmField
    var tintList: ColorStateList? = null

    @JvmField
    var tintMode: PorterDuff.Mode? = null
}

class DrawableManager {
    @JvmField
    var filterFactory: TintFilterFactory? = null

    fun getDrawable(context: Context, resId: Int): Drawable? = context.getDrawable(resId)

    companion object {
        @JvmField
        val DEFAULT_MODE: PorterDuff.Mode = PorterDuff.Mode.SRC_IN

        @JvmStatic
        fun getInstance(): DrawableManager = DrawableManager()

        @JvmStatic
        fun createColorFilter(color: Int, mode: PorterDuff.Mode): PorterDuffColorFilter = PorterDuffColorFilter(color, mode)
    }
}

object KeyEventHandler {
    @JvmStatic
    fun throwUnsupported(listener: Any?) {
    }
}

open class AccessibilityHost {
    open fun createNode(virtualViewId: Int): AccessibilityNode? = null

    open fun findFocusedNode(focus: Int): AccessibilityNode? = null

    open fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean = false
}

class AccessibilityNode(@JvmField val info: AccessibilityNodeInfo?)
