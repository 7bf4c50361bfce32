/*
 * Runs a foreground service that mirrors the default display into an ImageReader through a
 * MediaProjection virtual display, with frames handled by imageListener on a private worker
 * thread. onCreate posts the ongoing notification, starts the HandlerThread and publishes the
 * service in the companion instance. onStartCommand checks the projection grant carried by the
 * intent, tears down any earlier projection, display and reader, and builds new ones sized to the
 * real screen metrics. Configuration changes post work to the same handler, and
 * resizeVirtualDisplay swaps in a reader of the new size and resets sharedPixels and the engine's
 * tracking state, while onDestroy releases everything and stops the worker thread.
 */
package com.quatelin.aimtools.service

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import androidx.collection.ArraySet
import androidx.core.content.IntentCompat
import com.quatelin.aimtools.R
import com.quatelin.aimtools.ui.activation.MainActivity
import app.aim.AimAssistEngine
import app.aim.ForegroundServiceHelper
import app.aim.ImageListener
import app.aim.ItemCheck
import app.aim.NotificationApi29Helper
import app.aim.NotificationBuilderHelper
import app.aim.NotificationDetailsHelper
import app.aim.NotificationExtrasHelper
import app.aim.NotificationGroupHelper
import app.aim.NotificationIconHelper
import app.aim.ProjectionCallback
import app.aim.ServiceRunnable
import app.aim.sharedPixels

class ScreenCaptureService : Service() {

    /**
     * Projection obtained in onStartCommand; stopped and replaced on every new start and stopped
     * again in onDestroy.
     */
    @JvmField
    var mediaProjection: MediaProjection? = null
    /**
     * Display that mirrors the screen into imageReader's surface; null until capture has started.
     */
    @JvmField
    var virtualDisplay: VirtualDisplay? = null
    /**
     * RGBA_8888 reader holding at most two images; recreated at each start and each resize, always
     * with imageListener attached.
     */
    @JvmField
    var imageReader: ImageReader? = null
    /**
     * Worker thread created in onCreate; the projection callback, virtual display callbacks, image
     * listener and posted ServiceRunnables all run on its looper, one after another.
     */
    @JvmField
    var handlerThread: HandlerThread? = null
    @JvmField
    var handler: Handler? = null

    /**
     * Set only after the virtual display exists; resizeVirtualDisplay returns at once while it is
     * false, and onDestroy clears it.
     */
    @JvmField
    var capturing = false
    @JvmField
    var lastFrameTime = 0L

    @JvmField
    var frontBitmap: Bitmap? = null
    @JvmField
    var backBitmap: Bitmap? = null
    @JvmField
    var canvas: Canvas? = null
    @JvmField
    var scratchBitmap: Bitmap? = null

    /**
     * Size and density last read from the real display metrics; resizeVirtualDisplay compares
     * against width and height to skip unchanged sizes.
     */
    @JvmField
    var screenWidth = 0
    @JvmField
    var screenHeight = 0
    @JvmField
    var screenDensity = 0

    /**
     * Shared engine whose tableBounds, lastCandidate, frameCount and missCount are reset when the
     * capture size changes.
     */
    @JvmField
    val engine = AimAssistEngine()

    companion object {
        // Set in onCreate and cleared in onDestroy, so it is non-null only while the service is
        // alive.
        @JvmField
        var instance: ScreenCaptureService? = null
    }

    /**
     * Returns null, so the service can only be started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Called on the main thread; the work is posted to the worker thread so it is serialised with
     * frame handling instead of running alongside it.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        handler?.post(ServiceRunnable(this, 0))
    }

    /**
     * Re-reads the real display size and, when it changed, moves capture to a reader of the new
     * size. For example a rotation from 1080x2400 to 2400x1080 passes both checks and builds a
     * 2400x1080 reader, while a change of density alone with the same size returns early without
     * updating screenDensity.
     */
    fun resizeVirtualDisplay() {
        if (!capturing || virtualDisplay == null) return
        try {
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dm = DisplayMetrics()
            wm.defaultDisplay.getRealMetrics(dm)

            val newWidth = dm.widthPixels
            val newHeight = dm.heightPixels
            val newDensity = dm.densityDpi

            // ImageReader.newInstance rejects sizes below one pixel, so zero metrics are skipped.
            if (newWidth <= 0 || newHeight <= 0) return
            if (newWidth == screenWidth && newHeight == screenHeight) return

            screenWidth = newWidth
            screenHeight = newHeight
            screenDensity = newDensity

            // Create and configure the new reader completely before running any cleanup
            val oldReader = imageReader
            // The new reader must exist before the display is pointed at its surface, otherwise
            // frames would have nowhere to go between the two steps.
            val newReader = ImageReader.newInstance(newWidth, newHeight, PixelFormat.RGBA_8888, 2)
            newReader.setOnImageAvailableListener(imageListener, handler)
            imageReader = newReader

            // Resize and rehook the virtual display's surface
            virtualDisplay?.resize(newWidth, newHeight, newDensity)
            // From here on the old reader receives no new frames from the display.
            virtualDisplay?.surface = newReader.surface

            // Detach the old reader's listener, then close it
            try {
                // The listener is cleared before closing; any error while closing is swallowed so
                // the state reset below still runs.
                oldReader?.setOnImageAvailableListener(null, null)
                oldReader?.close()
            } catch (e: Exception) {
            }

            // The pixel buffer and the engine's tracking values were built from frames at the old
            // size, so they are emptied here.
            sharedPixels = IntArray(0)
            engine.tableBounds = null
            engine.lastCandidate = null
            engine.frameCount = 0
            engine.missCount = 0
        } catch (e: Exception) {
            // Failures are only logged; fields assigned before the exception, such as screenWidth,
            // keep their new values.
            Log.e("ScreenCaptureService", "Failed to resize virtual display", e)
        }
    }

    @JvmField
    val displayTask = ServiceRunnable(this, 1)

    /**
     * Posts a new ServiceRunnable to the worker thread on each call; nothing is posted while
     * handler is null.
     */
    fun postDisplayUpdate() {
        handler?.post(ServiceRunnable(this, 2))
    }

    /**
     * One listener shared by every reader this service creates.
     */
    @JvmField
    val imageListener = ImageListener(this)

    override fun onCreate() {
        super.onCreate()
        // A service started as a foreground service must call startForeground soon after starting,
        // so the notification comes before anything else.
        startForegroundNotification()

        val thread = HandlerThread("ScreenCaptureWorker")
        thread.start()
        handlerThread = thread
        handler = Handler(thread.looper)
        // Published only after the handler exists, so code reaching the instance finds a worker
        // thread.
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundNotification()

        // A missing extra falls back to 0, which equals Activity.RESULT_CANCELED, so the check
        // below stops the service.
        val resultCode = intent?.getIntExtra("extra_result_code", 0) ?: 0
        // From Android 13 on, the typed getParcelableExtra is used; older versions use the
        // deprecated untyped form.
        val data: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent?.let { IntentCompat.getParcelableExtra(it, "extra_projection_data", Intent::class.java) }
        } else {
            @Suppress("DEPRECATION")
            intent?.getParcelableExtra<Intent>("extra_projection_data")
        }

        if (resultCode != Activity.RESULT_OK || data == null) {
            Log.e("ScreenCaptureService", "Invalid MediaProjection token or result code. Stopping service.")
            stopSelf()
            return START_NOT_STICKY
        }

        // Clears any earlier session so a repeated start does not leave a second projection
        // running; the display is released before its reader is closed, and errors are ignored.
        try {
            virtualDisplay?.release()
            virtualDisplay = null
            imageReader?.setOnImageAvailableListener(null, null)
            imageReader?.close()
            imageReader = null
            mediaProjection?.stop()
            mediaProjection = null
        } catch (e: Exception) {
        }

        try {
            val projectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // getMediaProjection can return null for an unusable grant, which is handled as a
            // failure.
            mediaProjection = projectionManager.getMediaProjection(resultCode, data)
            if (mediaProjection == null) {
                Log.e("ScreenCaptureService", "MediaProjection instance is null")
                stopSelf()
                return START_NOT_STICKY
            }

            mediaProjection?.registerCallback(ProjectionCallback(this), handler)

            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dm = DisplayMetrics()
            wm.defaultDisplay.getRealMetrics(dm)
            screenWidth = dm.widthPixels
            screenHeight = dm.heightPixels
            screenDensity = dm.densityDpi

            // Reader and virtual display use the same width and height, so each image matches the
            // screen size in pixels.
            imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2)
            virtualDisplay = mediaProjection?.createVirtualDisplay(
                "YdzAimCapture",
                screenWidth,
                screenHeight,
                screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader?.surface,
                null,
                handler
            )

            // Capture is marked active before the listener is attached, so resizeVirtualDisplay
            // can act once frames start arriving.
            capturing = true
            imageReader?.setOnImageAvailableListener(imageListener, handler)
        } catch (e: Exception) {
            Log.e("ScreenCaptureService", "Failed to start screen capture", e)
            stopSelf()
        }

        // START_NOT_STICKY keeps the system from recreating the service without a fresh projection
        // grant.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        instance = null
        // Cleared first so resizeVirtualDisplay returns at once from here on.
        capturing = false
        try {
            virtualDisplay?.release()
            virtualDisplay = null
            imageReader?.close()
            imageReader = null
            mediaProjection?.stop()
            mediaProjection = null
            // quitSafely lets messages already due on the worker thread finish before the looper
            // stops.
            handlerThread?.quitSafely()
            handlerThread = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Suppress("DEPRECATION")
    fun startForegroundNotification() {
        val channelId = "ydz_overlay_channel"

        val serviceChannel = NotificationChannel(
            channelId,
            "Screen Capture Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            setShowBadge(false)
        }
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(serviceChannel)

        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on; FLAG_UPDATE_CURRENT
        // reuses the intent across repeated calls.
        val pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

        val appIntent = Intent(this, MainActivity::class.java)
        val pendingAppIntent = PendingIntent.getActivity(this, 0, appIntent, pendingIntentFlags)

        // These lists are never filled, so the branches walking them do not run
        val actions = ArrayList<Any?>()
        val persons = ArrayList<Any?>()
        val invisibleActions = ArrayList<Any?>()
        var people = ArrayList<Any?>()

        // Template holding the values copied into the builder below
        val template = Notification()
        template.`when` = System.currentTimeMillis()
        template.audioStreamType = Notification.STREAM_DEFAULT

        val titleText = "YDZ Aim Tools Active"
        // Text longer than 5120 characters would be cut, but both fixed strings are far shorter
        // and pass through unchanged.
        val title: CharSequence = if (titleText.length > 5120) titleText.subSequence(0, 5120) else titleText
        val contentText = "Screen capture assistant is running."
        val content: CharSequence =
            if (contentText.length > 5120) contentText.subSequence(0, 5120) else contentText
        template.icon = R.drawable.ic_launcher_foreground
        // With only FLAG_ONGOING_EVENT set, setOngoing below receives true, while the
        // only-alert-once, auto-cancel and high-priority tests all evaluate false.
        template.flags = template.flags or Notification.FLAG_ONGOING_EVENT
        val extras = Bundle()

        val builder = NotificationBuilderHelper.createBuilder(this, channelId)
        builder.setWhen(template.`when`)
            .setSmallIcon(template.icon, template.iconLevel)
            .setContent(template.contentView)
            .setTicker(template.tickerText, null)
            .setVibrate(template.vibrate)
            .setLights(template.ledARGB, template.ledOnMS, template.ledOffMS)
            .setOngoing((template.flags and Notification.FLAG_ONGOING_EVENT) != 0)
            .setOnlyAlertOnce((template.flags and Notification.FLAG_ONLY_ALERT_ONCE) != 0)
            .setAutoCancel((template.flags and Notification.FLAG_AUTO_CANCEL) != 0)
            .setDefaults(template.defaults)
            .setContentTitle(title)
            .setContentText(content)
            .setContentInfo(null)
            .setContentIntent(pendingAppIntent)
            .setDeleteIntent(template.deleteIntent)
            .setFullScreenIntent(null, (template.flags and Notification.FLAG_HIGH_PRIORITY) != 0)
            .setNumber(0)
            .setProgress(0, 0, false)
        NotificationIconHelper.setLargeIcon(builder, null)
        builder.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_DEFAULT)
        val actionIterator = actions.iterator()
        if (actionIterator.hasNext()) {
            ItemCheck.check(actionIterator.next())
            throw NullPointerException()
        }
        builder.setShowWhen(true)
        NotificationGroupHelper.setLocalOnly(builder, false)
        NotificationGroupHelper.setGroup(builder, null)
        NotificationGroupHelper.setSortKey(builder, null)
        NotificationGroupHelper.setGroupSummary(builder, false)
        NotificationDetailsHelper.setCategory(builder, null)
        NotificationDetailsHelper.setColor(builder, Notification.COLOR_DEFAULT)
        NotificationDetailsHelper.setVisibility(builder, Notification.VISIBILITY_PRIVATE)
        NotificationDetailsHelper.setPublicVersion(builder, null)
        NotificationDetailsHelper.setSound(builder, template.sound, template.audioAttributes)
        // Merging two empty lists leaves people empty, so no addPerson call follows on any
        // version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            val personEntries = ArrayList<Any?>(persons.size)
            val personIterator = persons.iterator()
            if (personIterator.hasNext()) {
                ItemCheck.check(personIterator.next())
                throw NullPointerException()
            }
            val merged = ArraySet<Any?>(people.size + personEntries.size)
            merged.addAll(personEntries)
            merged.addAll(people)
            people = ArrayList(merged)
        }
        if (people.isNotEmpty()) {
            for (person in people) {
                NotificationDetailsHelper.addPerson(builder, person as String)
            }
        }
        // invisibleActions is empty, so carExtras ends up null and setExtras receives null.
        val carExtras: Bundle?
        if (invisibleActions.size > 0) {
            carExtras = Bundle()
            val carExtensions = carExtras.getBundle("android.car.EXTENSIONS") ?: Bundle()
            val carExtensionsCopy = Bundle(carExtensions)
            val invisibleBundle = Bundle()
            if (invisibleActions.size > 0) {
                ItemCheck.check(invisibleActions[0])
                throw NullPointerException()
            }
            carExtensions.putBundle("invisible_actions", invisibleBundle)
            carExtensionsCopy.putBundle("invisible_actions", invisibleBundle)
            carExtras.putBundle("android.car.EXTENSIONS", carExtensions)
            extras.putBundle("android.car.EXTENSIONS", carExtensionsCopy)
        } else {
            carExtras = null
        }
        builder.setExtras(carExtras)
        NotificationExtrasHelper.setRemoteInputHistory(builder, null)
        NotificationBuilderHelper.setBadgeIconType(builder, Notification.BADGE_ICON_NONE)
        NotificationBuilderHelper.setSettingsText(builder, null)
        NotificationBuilderHelper.setShortcutId(builder, null)
        NotificationBuilderHelper.setTimeoutAfter(builder, 0L)
        NotificationBuilderHelper.setGroupAlertBehavior(builder, Notification.GROUP_ALERT_ALL)
        // channelId is a fixed non-empty string, so sound, defaults, lights and vibration are
        // always cleared here and left to the channel's settings.
        if (!TextUtils.isEmpty(channelId)) {
            builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val personIterator = persons.iterator()
            if (personIterator.hasNext()) {
                ItemCheck.check(personIterator.next())
                throw NullPointerException()
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NotificationApi29Helper.setAllowSystemGeneratedContextualActions(builder, true)
            NotificationApi29Helper.setBubbleMetadata(builder, null)
        }
        val notification = builder.build()

        // From Android 10 on the helper starts the foreground state; older versions call
        // startForeground directly with notification id 1001.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundServiceHelper.startForegroundCompat(
                this,
                notification
            )
        } else {
            startForeground(1001, notification)
        }
    }
}
