package com.quatelin.aimtools.service

import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import android.widget.Toast
import com.quatelin.aimtools.R
import com.quatelin.aimtools.data.model.AimResult
import com.quatelin.aimtools.data.model.AssistMode
import app.aim.AimOverlayView
import app.aim.CutoutHelper
import app.aim.FloatingControlListener
import app.aim.FloatingControlView
import app.aim.HostContext
import app.aim.LicenseManager
import app.aim.LicenseStatus
import app.aim.SpaceTransformer
import app.aim.runLicenseCheck
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 悬浮窗服务
 * 使用 WindowManager 将绘制视图显示在所有应用之上。
 * 同时管理屏幕捕获服务的生命周期。
 */
class OverlayService : Service(), FloatingControlListener {

    companion object {
        var instance: OverlayService? = null
            private set

        fun stopWithMessage(service: OverlayService, message: String) {
            Toast.makeText(service, message, Toast.LENGTH_LONG).show()
            try {
                service.stopService(Intent(service, ScreenCaptureService::class.java))
            } catch (ignored: Exception) {
            }
            service.stopSelf()
        }
    }

    private lateinit var windowManager: WindowManager
    var overlayView: AimOverlayView? = null
    lateinit var licenseRepository: LicenseManager
    private var controlPanel: FloatingControlView? = null
    private var overlayParams: WindowManager.LayoutParams? = null

    // 空间坐标变换器
    val transformer = SpaceTransformer()

    // 当前状态
    @JvmField var maxBanks = 2
    @JvmField var assistMode = AssistMode.BANK_SHOT
    private var overlayEnabled = true // 默认开启自瞄效果
    private var panelEnabled = true // 默认开启悬浮按钮

    // 协程作用域
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * 更新悬浮窗中的瞄准结果。
     */
    fun updateOverlay(result: AimResult?) {
        overlayView?.apply {
            aimResult = result
            setSpaceTransformer(transformer)
            postInvalidate()
        }
    }

    /**
     * Anti-capture: FLAG_SECURE keeps the overlay window out of screenshots and screen recordings.
     */
    fun setAntiCapture(enabled: Boolean) {
        val view = overlayView ?: return
        val params = overlayParams ?: return
        params.flags = if (enabled) params.flags or WindowManager.LayoutParams.FLAG_SECURE
        else params.flags and WindowManager.LayoutParams.FLAG_SECURE.inv()
        windowManager.updateViewLayout(view, params)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        
        licenseRepository = LicenseManager(this)

        // 预先计算整个设备的默认映射。
        try {
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getRealMetrics(metrics)
            val sw = metrics.widthPixels
            val sh = metrics.heightPixels
            
            // 强制上下文是横向的以进行默认计算
            val landscapeW = Math.max(sw, sh).toFloat()
            val landscapeH = Math.min(sw, sh).toFloat()
            
            val ratio = 0.677f
            val tableH = landscapeH * ratio
            val tableW = tableH * 2f
            
            val offsetX = (landscapeW - tableW) / 2f
            val offsetY = (landscapeH * 0.574f) - (tableH / 2f)
            
            transformer.calibrate(offsetX, offsetY, offsetX + tableW, offsetY + tableH)
        } catch (e: Exception) {
            Log.w("OverlayService", "Could not pre-calibrate display metrics", e)
        }

        try {
            // 创建覆盖视图并设为不可触摸，使触摸穿透到下层应用。
            val flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                       WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                       WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                       WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS

            val layoutParams = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                flags,
                PixelFormat.TRANSLUCENT
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                CutoutHelper.applyCutoutMode(layoutParams)
            }
            this.overlayParams = layoutParams

            val overlay = AimOverlayView(this)
            overlay.setSpaceTransformer(transformer)
            windowManager.addView(overlay, layoutParams)
            overlayView = overlay

            // UI 菜单面板（悬浮控制面板）。
            val panelParams = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            ).apply {
                gravity = Gravity.TOP or Gravity.START
                x = 24
                y = 60
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                CutoutHelper.applyCutoutMode(panelParams)
            }

            val ctx = HostContext(this, R.style.Theme_YdzAimTools)
            val panel = FloatingControlView(ctx, windowManager, panelParams, this)
            windowManager.addView(panel, panelParams)
            controlPanel = panel
        } catch (e: Exception) {
            Log.e("OverlayService", "Error setting up overlay views", e)
        }

        // 在协程中检查许可证
        scope.launch {
            runLicenseCheck()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        instance = null
        scope.cancel() // 防止协程泄漏
        try {
            licenseRepository.checkLicenseAsync( false , LicenseStatus.NONE, null, null)
        } catch (ignored: Exception) {}
        
        overlayView?.let {
            try { windowManager.removeView(it) } catch (e: Exception) { e.printStackTrace() }
        }
        controlPanel?.let {
            try { windowManager.removeView(it) } catch (e: Exception) { e.printStackTrace() }
        }
    }
}
