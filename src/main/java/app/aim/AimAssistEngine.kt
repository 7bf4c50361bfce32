/*
 * Turns each captured screen frame into a pool aiming overlay. processFrame first finds the table
 * rectangle and copies its bounds into this engine's transformer and into the overlay service's
 * shared one. It then reads spin from a red dot on a white cue-ball graphic and, in power mode, a
 * strike-power marker from a thin vertical strip. Next it finds a fresh aim candidate or reuses
 * the cached one. updateAimResult then converts that candidate to table space, traces bounce paths
 * and sends an AimResult to OverlayService, or sends null to clear it. The candidate cache, miss
 * counter and frame counter carry over between calls, so results depend on the order in which
 * frames arrive.
 */
package app.aim

import android.graphics.Bitmap
import android.graphics.Color
import com.quatelin.aimtools.data.model.AimResult
import com.quatelin.aimtools.data.model.AssistMode
import com.quatelin.aimtools.data.model.Ball
import com.quatelin.aimtools.data.model.BallType
import com.quatelin.aimtools.data.model.PathSegment
import com.quatelin.aimtools.data.model.Pocket
import com.quatelin.aimtools.data.model.SpinVector
import com.quatelin.aimtools.data.model.Vector2D
import com.quatelin.aimtools.service.OverlayService
// The bounce tracer and its pocket test live in CalendarItemStyle.
import app.aim.CalendarItemStyle as BouncePathTracer
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

// ═══════════════════════════════════════════════════════════════
// 主引擎 — 分析画面并显示瞄准结果
// ═══════════════════════════════════════════════════════════════

class AimAssistEngine {

    /**
     * Last detected table rectangle in screen pixels. It is reused on frames where no re-detection
     * is due.
     */
    var tableBounds: ColorBounds? = null
    /**
     * Most recent complete candidate, meaning both cue and angle were found. It is reused while
     * spin or power is recognised, and while no more than three frames in a row miss.
     */
    var lastCandidate: AimCandidate? = null
    /**
     * Written together with lastCandidate whenever a complete candidate is found. Unlike
     * lastCandidate, it is not cleared after repeated misses.
     */
    private var lastShot: AimCandidate? = null
    /**
     * Counts frames in a row without a complete candidate. It is reset to 0 on success or when a
     * cached candidate is reused. The fourth miss clears the cache and the overlay.
     */
    var missCount = 0
    /**
     * Frame size recorded at the last table detection. A frame of a different size forces
     * re-detection.
     */
    private var lastWidth = 0
    private var lastHeight = 0
    /**
     * Incremented once per processFrame call. Values 1 to 5 and every multiple of 60 trigger table
     * re-detection.
     */
    var frameCount = 0

    /**
     * Maps screen points to table space from the detected bounds. Its fields are refreshed every
     * frame before any candidate is converted.
     */
    val transformer = SpaceTransformer()

    // 暴露给外部的状态
    var spin: SpinVector = SpinVector.ZERO
        private set
    /**
     * 0.65 inactive is also the value every power path returns when no marker is read.
     */
    var strikePower: StrikePower = StrikePower(0.65, false)
        private set

    // ── 主处理流 ────────────────────────────────────
    fun processFrame(bitmap: Bitmap, calibration: Int, mode: AssistMode, calibrationEnabled: Boolean, isPowerModeOn: Boolean) {
        // Incremented before the re-detect test, so the first call sees 1 and re-detects even
        // apart from the null tableBounds.
        frameCount++

        // 1. 台球桌检测（首次、尺寸变化、前5帧及每60帧重新检测）
        val needRedetect = tableBounds == null || 
            bitmap.width != lastWidth || bitmap.height != lastHeight ||
            frameCount <= 5 || (frameCount % 60 == 0)

        // Size is recorded only when detection runs, so the comparison is against the frame used
        // for the last detection, not the previous frame.
        val bounds = if (needRedetect) {
            val detected = detectTable(bitmap)
            tableBounds = detected
            lastWidth = bitmap.width
            lastHeight = bitmap.height
            detected
        } else {
            tableBounds!!  // 检测成功一次后一定有 tableBounds，不会为 null
        }

        // Height is bottom minus top; width comes from ColorBounds.width().
        transformer.left = bounds.left
        transformer.top = bounds.top
        transformer.width = bounds.width()
        transformer.height = bounds.bottom - bounds.top

        // 2. 更新空间变换（同步更新 OverlayService 共享实例，供 OverlayView 使用）
        OverlayService.instance?.let { service ->
            val shared = service.transformer
            // Both transformers get identical values, so overlay drawing and the table-space
            // conversion in updateAimResult agree. This block is skipped when no service instance
            // exists.
            shared.left = bounds.left
            shared.top = bounds.top
            shared.width = bounds.width()
            shared.height = bounds.bottom - bounds.top
            // 同时更新 OverlayView 的 transformer 引用
            service.overlayView?.setSpaceTransformer(shared)
        }

        // 3. 检测旋转
        val spinResult = estimateSpin(bitmap)
        // Spin is stored whether or not the reading is confident. Only the confident flag affects
        // candidate reuse below.
        this.spin = spinResult.spin

        // 4. 检测击球力度（仅力度模式开启时）
        val power = if (isPowerModeOn) {
            estimateStrikePower(bitmap)
        } else {
            StrikePower(0.65, false)
        }
        this.strikePower = power

        // 5. 球检测：识别到打点或力度且已有缓存候选时直接沿用
        val cached = lastCandidate
        // With a confident spin reading or an active power marker, and a cached candidate present,
        // detection is skipped for this frame. The cached candidate is used and the miss counter
        // is reset.
        val candidate = if ((spinResult.confident || power.active) && cached != null) {
            missCount = 0
            cached
        } else {
            val fresh = detectCandidate(bitmap, bounds, isPowerModeOn)
            // 只有识别到完整结构（cue + angle）时才更新缓存；否则连续丢失超过3帧后清空显示
            if (fresh.cue != null && fresh.angle != null) {
                missCount = 0
                lastCandidate = fresh
                lastShot = fresh
                fresh
            } else {
                val previous = lastCandidate
                // Pre-increment: after misses 1, 2 and 3 the previous candidate is still shown.
                // The fourth miss in a row, or having no previous candidate, clears the cache,
                // blanks the overlay and returns before any result is built.
                if (++missCount > 3 || previous == null) {
                    lastCandidate = null
                    OverlayService.instance?.updateOverlay(null)
                    return
                }
                previous
            }
        }

        // 6. 构建分析结果并显示到独立悬浮窗
        updateAimResult(candidate, spinResult.spin, power, calibration, mode, calibrationEnabled, isPowerModeOn)
    }

    /**
     * Finds the cloth rectangle by looking for a cushion-then-cloth colour change along fixed scan
     * lines. Five columns between 56% and 75% of the width are scanned down through 16–30% of the
     * height and up from 98% to 85%. Five rows are scanned leftward from 88% to 72% of the width.
     * Each hit is moved inward by margin. Small bitmaps, implausible heights and any exception all
     * give MathUtil.defaultTableBounds.
     */
    private fun detectTable(bitmap: Bitmap): ColorBounds {
        try {
            if (bitmap.isRecycled || bitmap.width < 100 || bitmap.height < 100) {
                return MathUtil.defaultTableBounds(bitmap.width, bitmap.height)
            }
            val width = bitmap.width
            val height = bitmap.height
            val hsv = FloatArray(3)
            val heightF = height.toFloat()
            // Inset of 2.4% of the height. For example, 1080 px gives 25.92, rounded to 26 px,
            // applied inward at each detected edge.
            val margin = (0.024f * heightF).roundToInt()

            // 沿若干竖线扫描上下边缘
            val columnRatios = doubleArrayOf(0.56, 0.61, 0.66, 0.71, 0.75)
            val tops = ArrayList<Int>()
            val bottoms = ArrayList<Int>()
            for (ratio in columnRatios) {
                val x = MathUtil.clampInt((width * ratio).toInt(), 0, width - 1)
                val maxY = height - 1
                val topStart = MathUtil.clampInt((0.16f * heightF).toInt(), 0, maxY)
                val topEnd = MathUtil.clampInt((heightF * 0.3f).toInt(), 0, maxY)
                // A cloth pixel counts only after at least one cushion pixel on the same line. A
                // line without that change adds no sample.
                var seenCushion = false
                for (y in topStart..topEnd) {
                    Color.colorToHSV(bitmap.getPixel(x, y), hsv)
                    if (MathUtil.isCushionColor(hsv)) {
                        seenCushion = true
                    } else if (seenCushion && MathUtil.isClothColor(hsv)) {
                        tops.add(y + margin)
                        break
                    }
                }
                val bottomStart = MathUtil.clampInt((0.98f * heightF).toInt(), 0, maxY)
                val bottomEnd = MathUtil.clampInt((0.85f * heightF).toInt(), 0, maxY)
                seenCushion = false
                // Scans upward, so the first change found is the one nearest the bottom of the
                // screen.
                for (y in bottomStart downTo bottomEnd) {
                    Color.colorToHSV(bitmap.getPixel(x, y), hsv)
                    if (MathUtil.isCushionColor(hsv)) {
                        seenCushion = true
                    } else if (seenCushion && MathUtil.isClothColor(hsv)) {
                        bottoms.add(y - margin)
                        break
                    }
                }
            }

            // 沿若干横线扫描右边缘
            val rowRatios = doubleArrayOf(0.4, 0.48, 0.57, 0.66, 0.74)
            val rights = ArrayList<Int>()
            for (ratio in rowRatios) {
                val y = MathUtil.clampInt((height * ratio).toInt(), 0, height - 1)
                val widthF = width.toFloat()
                val maxX = width - 1
                val xStart = MathUtil.clampInt((widthF * 0.88f).toInt(), 0, maxX)
                val xEnd = MathUtil.clampInt((widthF * 0.72f).toInt(), 0, maxX)
                var seenCushion = false
                // Scans leftward from the right side, so the right edge is the first
                // cushion-to-cloth change met from that side.
                for (x in xStart downTo xEnd) {
                    Color.colorToHSV(bitmap.getPixel(x, y), hsv)
                    if (MathUtil.isCushionColor(hsv)) {
                        seenCushion = true
                    } else if (seenCushion && MathUtil.isClothColor(hsv)) {
                        rights.add(x - margin)
                        break
                    }
                }
            }

            // Takes the median of each sorted list, using the upper middle for even sizes. With
            // five samples that is index 2, so up to two stray values on either side are ignored.
            if (tops.isNotEmpty() && bottoms.isNotEmpty()) {
                tops.sort()
                bottoms.sort()
                val top = tops[tops.size / 2].toFloat()
                val bottom = bottoms[bottoms.size / 2].toFloat()
                val tableHeight = bottom - top
                // The height is accepted only strictly between 65.5% and 69.2% of the frame
                // height. For 1080 px that is 707.4 to 747.36 px. Anything else uses the defaults
                // even when edges were found.
                if (tableHeight > 0.655f * heightF && tableHeight < heightF * 0.692f) {
                    // 球桌宽高比为 2:1
                    val tableWidth = tableHeight * 2.0f
                    val left: Float
                    val right: Float
                    // With a right edge, the left edge is derived from it at twice the height.
                    // Without one, the table is centred horizontally in the frame.
                    if (rights.isNotEmpty()) {
                        rights.sort()
                        right = rights[rights.size / 2].toFloat()
                        left = right - tableWidth
                    } else {
                        left = (width - tableWidth) / 2.0f
                        right = left + tableWidth
                    }
                    return ColorBounds(left, top, right, bottom)
                }
            }
            return MathUtil.defaultTableBounds(width, height)
        } catch (e: Exception) {
            return MathUtil.defaultTableBounds(bitmap.width, bitmap.height)
        }
    }

    /**
     * Reads cue-ball spin from a red dot on a white ball. It tries a large central region first
     * (38–62% of the width, 26–84% of the height), then a small icon near the top-right corner.
     * Only a result from the large region is marked confident. The red centroid's offset from the
     * white centroid is divided by a radius and clamped to −1..1. Y is inverted, so a dot above
     * centre gives a positive vertical value.
     */
    private fun estimateSpin(bitmap: Bitmap): SpinDetection {
        try {
            if (bitmap.isRecycled || bitmap.width < 100 || bitmap.height < 100) {
                return SpinDetection(SpinVector.ZERO, false)
            }
            val width = bitmap.width
            val height = bitmap.height
            val widthF = width.toFloat()
            val maxX = width - 1
            val heightF = height.toFloat()
            val maxY = height - 1

            // 大母球区域：白色球面上的红色打点
            val left = MathUtil.clampInt((0.38f * widthF).toInt(), 0, maxX)
            val right = MathUtil.clampInt((0.62f * widthF).toInt(), 0, maxX)
            val top = MathUtil.clampInt((heightF * 0.26f).toInt(), 0, maxY)
            val bottom = MathUtil.clampInt((0.84f * heightF).toInt(), 0, maxY)
            val regionW = right - left + 1
            val regionH = bottom - top + 1
            // Regions of 20 px or less on a side skip straight to the icon check.
            if (regionW > 20 && regionH > 20) {
                val pixels = IntArray(regionW * regionH)
                bitmap.getPixels(pixels, 0, regionW, left, top, regionW, regionH)
                var sumX = 0.0
                var sumY = 0.0
                var count = 0
                // Samples every second row and column, a quarter of the pixels. The red pass below
                // uses the same grid.
                for (y in 0 until regionH step 2) {
                    val rowOffset = y * regionW
                    val py = top + y
                    for (x in 0 until regionW step 2) {
                        val p = pixels[rowOffset + x]
                        val r = p shr 16 and 0xff
                        val g = p shr 8 and 0xff
                        val b = p and 0xff
                        val max = maxOf(r, maxOf(g, b))
                        val min = minOf(r, minOf(g, b))
                        // Near-white test: the brightest channel is above 185 and the channel
                        // spread is below 28.
                        if (max > 185 && max - min < 28) {
                            sumX += (left + x).toDouble()
                            sumY += py.toDouble()
                            count++
                        }
                    }
                }
                val halfW = regionW / 2
                val halfH = regionH / 2
                val countD = count.toDouble()
                // White must exceed 0.32 of halfW·halfH, which is about 32% of the sampled grid.
                // For example, a 400×300 region samples 200×150 = 30000 points and needs more than
                // 9600 white ones.
                if (countD > halfW * halfH * 0.32) {
                    val cx = sumX / countD
                    val cy = sumY / countD
                    // Radius is 24% of the frame height with a 36 px minimum. For example, 1080 px
                    // gives 259.2.
                    var radius = height * 0.24
                    if (radius < 36.0) {
                        radius = 36.0
                    }
                    var redX = 0.0
                    var redY = 0.0
                    var redCount = 0
                    for (y in 0 until regionH step 2) {
                        val rowOffset = y * regionW
                        val py = top + y
                        for (x in 0 until regionW step 2) {
                            val px = (left + x).toDouble()
                            val dx = px - cx
                            val pyD = py.toDouble()
                            val dy = pyD - cy
                            // Only points within √0.9 ≈ 0.95 of the radius from the white centroid
                            // are tested for red.
                            if (dy * dy + dx * dx <= radius * radius * 0.9) {
                                val p = pixels[rowOffset + x]
                                val r = p shr 16 and 0xff
                                val g = p shr 8 and 0xff
                                val b = p and 0xff
                                // Strong red: red above 175, green and blue below 85, and red
                                // exceeding both by more than 95.
                                if (r > 175 && g < 85 && b < 85 && r - maxOf(g, b) > 95) {
                                    redX += px
                                    redY += pyD
                                    redCount++
                                }
                            }
                        }
                    }
                    // Fewer than 12 red samples falls through to the icon check instead of
                    // returning.
                    if (redCount >= 12) {
                        val n = redCount.toDouble()
                        // Example: a red centroid 52 px right and 26 px above centre with radius
                        // 259.2 gives side ≈ 0.20 and vertical ≈ 0.10. The magnitude ≈ 0.22 is
                        // above 0.12, so it is kept. Below 0.12 the spin snaps to ZERO but is
                        // still confident.
                        val side = MathUtil.clampDouble((redX / n - cx) / radius, -1.0, 1.0)
                        val vertical = MathUtil.clampDouble((cy - redY / n) / radius, -1.0, 1.0)
                        val spin = if (hypot(side, vertical) < 0.12) SpinVector.ZERO else SpinVector(side, vertical)
                        return SpinDetection(spin, true)
                    }
                }
            }

            // 右上角小母球图标
            val iconLeft = MathUtil.clampInt((widthF * 0.892f).toInt(), 0, maxX)
            val iconRight = MathUtil.clampInt((widthF * 0.945f).toInt(), 0, maxX)
            val iconTop = MathUtil.clampInt((heightF * 0.015f).toInt(), 0, maxY)
            val iconBottom = MathUtil.clampInt((heightF * 0.115f).toInt(), 0, maxY)
            val iconW = iconRight - iconLeft + 1
            val iconH = iconBottom - iconTop + 1
            // Icon band: 89.2–94.5% of the width and 1.5–11.5% of the height. It is checked only
            // if the region is wider and taller than 8 px.
            if (iconW > 8 && iconH > 8) {
                val total = iconW * iconH
                val pixels = IntArray(total)
                bitmap.getPixels(pixels, 0, iconW, iconLeft, iconTop, iconW, iconH)
                var count = 0
                var sumX = 0.0
                var sumY = 0.0
                for (y in 0 until iconH) {
                    val rowOffset = y * iconW
                    val py = iconTop + y
                    for (x in 0 until iconW) {
                        val p = pixels[rowOffset + x]
                        val r = p shr 16 and 0xff
                        val g = p shr 8 and 0xff
                        val b = p and 0xff
                        val max = maxOf(r, maxOf(g, b))
                        val min = minOf(r, minOf(g, b))
                        // The white threshold here is 155, lower than the 185 used for the large
                        // ball.
                        if (max > 155 && max - min < 28) {
                            sumX += (iconLeft + x).toDouble()
                            sumY += py.toDouble()
                            count++
                        }
                    }
                }
                // White must cover at least a ninth of the icon area, using integer division.
                if (count >= total / 9) {
                    val countD = count.toDouble()
                    val cx = sumX / countD
                    val cy = sumY / countD
                    // Radius is 3.3% of the height with an 8 px minimum. Red is searched only
                    // inside 82% of it.
                    var radius = height * 0.033
                    if (radius < 8.0) {
                        radius = 8.0
                    }
                    val inner = 0.82 * radius
                    val innerSq = inner * inner
                    var redX = 0.0
                    var redY = 0.0
                    var redCount = 0
                    for (y in 0 until iconH) {
                        val rowOffset = y * iconW
                        val py = iconTop + y
                        for (x in 0 until iconW) {
                            val px = (iconLeft + x).toDouble()
                            val dx = px - cx
                            val pyD = py.toDouble()
                            val dy = pyD - cy
                            if (dy * dy + dx * dx <= innerSq) {
                                val p = pixels[rowOffset + x]
                                val r = p shr 16 and 0xff
                                // Looser red test than for the large ball: red above 150 and
                                // exceeding both green and blue by more than 50.
                                if (r > 150 && r - (p shr 8 and 0xff) > 50 && r - (p and 0xff) > 50) {
                                    redX += px
                                    redY += pyD
                                    redCount++
                                }
                            }
                        }
                    }
                    if (redCount >= 4) {
                        val n = redCount.toDouble()
                        // Offsets are scaled by 78% of the radius, so a dot that far from centre
                        // reads as full spin. The dead zone is 0.2. The result is never confident,
                        // so it never triggers candidate reuse in processFrame.
                        val scale = radius * 0.78
                        val side = MathUtil.clampDouble((redX / n - cx) / scale, -1.0, 1.0)
                        val vertical = MathUtil.clampDouble((cy - redY / n) / scale, -1.0, 1.0)
                        val spin = if (hypot(side, vertical) < 0.2) SpinVector.ZERO else SpinVector(side, vertical)
                        return SpinDetection(spin, false)
                    }
                }
            }
            return SpinDetection(SpinVector.ZERO, false)
        } catch (e: Exception) {
            return SpinDetection(SpinVector.ZERO, false)
        }
    }

    /**
     * Looks for the power marker in a strip at 8–9.5% of the width and 32.5–80% of the height. The
     * marker is the first row whose white pixels reach a fifth of the strip width, with a minimum
     * of 2, and that has enough bar-coloured pixels 4 to 10 rows below. That row is mapped to a
     * 0..1 ratio. No marker, a ratio under 0.07, or any exception returns inactive 0.65.
     */
    private fun estimateStrikePower(bitmap: Bitmap): StrikePower {
        try {
            if (bitmap.isRecycled || bitmap.width < 200 || bitmap.height < 100) {
                return StrikePower(0.65, false)
            }
            val width = bitmap.width
            val height = bitmap.height
            val widthF = width.toFloat()
            val maxX = width - 1
            val left = MathUtil.clampInt((0.08f * widthF).toInt(), 0, maxX)
            val right = MathUtil.clampInt((widthF * 0.095f).toInt(), 0, maxX)
            val heightF = height.toFloat()
            val maxY = height - 1
            val top = MathUtil.clampInt((0.325f * heightF).toInt(), 0, maxY)
            val bottom = MathUtil.clampInt((heightF * 0.8f).toInt(), 0, maxY)
            val stripW = right - left + 1
            val lastRow = bottom - top
            val stripH = lastRow + 1
            // A strip 2 px wide or less, or 20 rows high or less, cannot be read reliably and
            // returns the default.
            if (stripW <= 2 || stripH <= 20) {
                return StrikePower(0.65, false)
            }
            val pixels = IntArray(stripW * stripH)
            bitmap.getPixels(pixels, 0, stripW, left, top, stripW, stripH)

            // 寻找白色标记行，且其下方紧跟力度条颜色
            var markerY = -1
            // Stops 7 rows before the end, so every candidate row has bar rows below it to test.
            for (row in 0 until lastRow - 7) {
                val rowOffset = row * stripW
                var whiteCount = 0
                for (x in 0 until stripW) {
                    val p = pixels[rowOffset + x]
                    val r = p shr 16 and 0xff
                    val b = p and 0xff
                    if (r > 215 && (p shr 8 and 0xff) > 210 && b > 200 && kotlin.math.abs(r - b) < 30) {
                        whiteCount++
                    }
                }
                if (whiteCount >= maxOf(2, stripW / 5)) {
                    // The bar window runs from row+4 to row+10, capped at the last strip row.
                    var end = row + 10
                    if (end > lastRow) {
                        end = lastRow
                    }
                    var barCount = 0
                    for (barRow in row + 4..end) {
                        val barOffset = barRow * stripW
                        for (x in 0 until stripW) {
                            val p = pixels[barOffset + x]
                            val r = p shr 16 and 0xff
                            val g = p shr 8 and 0xff
                            val b = p and 0xff
                            if (r in 145..245 && g in 95..205 && b in 45..150 && r > b + 35) {
                                barCount++
                            }
                        }
                    }
                    // Bar pixels over the whole window must reach half the strip width, with a
                    // minimum of 3. For example, a 30 px strip needs 15 of up to 210 tested
                    // pixels.
                    if (barCount >= maxOf(3, stripW / 2)) {
                        markerY = top + row
                        break
                    }
                }
            }
            if (markerY == -1) {
                return StrikePower(0.65, false)
            }
            // The ratio is 0 at 4% of the strip height below its top and 1 at 12% above its
            // bottom. Example at 1080 px: top 351, bottom 864, start 371.56, end 802.32. A marker
            // at 587 gives 215.44 / 430.76 ≈ 0.50.
            val stripHeight = stripH.toDouble()
            val start = 0.04 * stripHeight + top
            val ratio = MathUtil.clampDouble((markerY - start) / (bottom - stripHeight * 0.12 - start), 0.0, 1.0)
            // Below 0.07 counts as no reading. Ratios from 0.07 to 0.1 are raised to 0.1.
            return if (ratio >= 0.07) {
                StrikePower(MathUtil.clampDouble(ratio, 0.1, 1.0), true)
            } else {
                StrikePower(0.65, false)
            }
        } catch (e: Exception) {
            return StrikePower(0.65, false)
        }
    }

    /**
     * Copies the whole frame into sharedPixels and sizes the ball from the table width. It scores
     * a candidate from each point returned by findCornerPoints and keeps the best.
     * detectTargetPattern is used only when none produces one. Invalid bounds, small or recycled
     * bitmaps and exceptions give an all-null candidate, which processFrame counts as a miss.
     */
    private fun detectCandidate(bitmap: Bitmap, b: ColorBounds, isPowerModeOn: Boolean): AimCandidate {
        try {
            if (bitmap.isRecycled) return AimCandidate(null, null, null, null)
            val w = bitmap.width
            val h = bitmap.height
            if (b.left >= b.right || b.top >= b.bottom || w < 100 || h < 100) return AimCandidate(null, null, null, null)

            val total = w * h
            // The buffer only grows. It may be longer than w·h, but getPixels fills just the first
            // w·h entries with stride w, and the helpers receive w and h.
            if (sharedPixels.size < total) {
                // 复用共享像素缓冲区，不足时扩容
                sharedPixels = IntArray(total)
            }
            val pixelBuffer = sharedPixels
            bitmap.getPixels(pixelBuffer, 0, w, 0, 0, w, h)

            // Ball radius is 1.125% of the table width, clamped to 5.5..32 px. For example, a 1400
            // px table gives 15.75.
            val ballR = MathUtil.clampDouble(b.width() * 0.01125, 5.5, 32.0)
            // 先以角点为起点寻找候选，取得分最高者
            val corners = findCornerPoints(pixelBuffer, w, h, b, ballR)
            var bestCandidate: AimCandidate? = null
            var maxScore = -1.0
            
            for (c in corners) {
                val res = findCandidateSegments(pixelBuffer, w, h, c.x, c.y, ballR, b)
                // Strictly greater, so on equal scores the earlier point wins. Since maxScore
                // starts at −1, a score of −1 or lower is never chosen.
                if (res != null && res.second > maxScore) {
                    maxScore = res.second
                    bestCandidate = res.first
                }
            }
            
            if (bestCandidate != null) return bestCandidate

            // 如果没有从角点得到候选，退化到传统的图样匹配
            return detectTargetPattern(pixelBuffer, w, h, b, ballR, isPowerModeOn)
        } catch (e: Exception) {
            return AimCandidate(null, null, null, null)
        }
    }

    /**
     * Builds and publishes the AimResult for one candidate. Points go to table space through
     * transformer, and angles through SpaceTransformer.toDirection. With a ghost point and at
     * least one outline angle, it traces the object-ball path from the ghost, its low and high
     * power variants, and a second path bent by vertical spin. Otherwise it traces straight from
     * the cue. A candidate missing cue or angle returns without changing the overlay.
     */
    fun updateAimResult(
        candidate: AimCandidate,
        spin: SpinVector,
        power: StrikePower,
        calibration: Int,
        mode: AssistMode,
        calibrationEnabled: Boolean,
        isPowerModeOn: Boolean
    ) {
        val cue = candidate.cue ?: return
        val baseAngle = candidate.angle ?: return

        // 候选被标记为无效且未开启力度模式时，清空显示
        if (candidate.invalid && !isPowerModeOn) {
            OverlayService.instance?.updateOverlay(null)
            return
        }

        val cuePtTable = transformer.toTableSpace(cue)
        // Radius 3.65 is in table units and is passed to every trace call below.
        val ball = Ball(
            id = 0,
            position = cuePtTable,
            radius = 3.65,
            type = BallType.CUE
        )
        val baseDirTable = SpaceTransformer.toDirection(Vector2D(cos(baseAngle), sin(baseAngle))).normalized()

        // Bounces for ob1 traces: 1 in beginner and multi-line modes. In bank-shot mode it is 2,
        // or calibration+1 clamped to 2..4 when calibration is enabled, so calibration 5 gives 4.
        val baseBounces = when (mode) {
            AssistMode.BEGINNER, AssistMode.MULTI_LINE -> 1
            AssistMode.BANK_SHOT -> if (calibrationEnabled) MathUtil.clampInt(calibration + 1, 2, 4) else 2
        }

        // Bounce count for the second path: calibration clamped to 1..3 in calibrated bank-shot
        // mode, otherwise 1.
        val iterations = when (mode) {
            AssistMode.BANK_SHOT ->
                if (calibrationEnabled) MathUtil.clampInt(calibration, 1, 3) else 1
            AssistMode.BEGINNER, AssistMode.MULTI_LINE -> 1
        }

        val ghost = candidate.ghost
        val outlines = candidate.angles

        val achievabilityPercent: Int
        
        val listWithIcon: List<PathSegment>
        val listLowPower: List<PathSegment>
        val listHighPower: List<PathSegment>

        val result = if (ghost != null && outlines.isNotEmpty()) {
            val ghostTable = transformer.toTableSpace(ghost)
            val listBefore = listOf(PathSegment(cuePtTable, ghostTable))
            // Ghost -> OB1
            val angle1 = outlines[0]
            val ob1DirTable = SpaceTransformer.toDirection(Vector2D(cos(angle1), sin(angle1))).normalized()

            // 根据切角、母球距离和目标球路径长度预估所需力度

            val dot = MathUtil.clampDouble(baseDirTable.dot(ob1DirTable), -1.0, 1.0)
            val cutAngle = Math.toDegrees(kotlin.math.acos(dot))
            val ghostLinearSpeed = MathUtil.clampDouble(dot, 0.32, 1.0)

            val cueDistPre = cuePtTable.distanceTo(ghostTable)
            // A preliminary trace at the default 0.65 speed with 35% of the side spin. It is used
            // only for its total length and segment count.
            val ob1PathPre = BouncePathTracer.traceBouncePath(ghostTable, ob1DirTable, baseBounces, ball.radius, spin.sideSpin * 0.35, 0.65)
            var ob1LenPre = 0.0
            for (seg in ob1PathPre) ob1LenPre += seg.start.distanceTo(seg.end)

            val ob1DensityPre = (ob1PathPre.size - 1).coerceAtLeast(0)
            // Example: distance 120, path length 110, dot 1 and two segments give 0.22 + 0.11 +
            // 0.17 + 0.14 = 0.64. The result is clamped to 0.25..0.95.
            val score = 0.22 + (cueDistPre / 240.0) * 0.22 + (ob1LenPre / (ghostLinearSpeed * 220.0)) * 0.34 + ob1DensityPre * 0.14
            val predictiveSpeed = MathUtil.clampDouble(score, 0.25, 0.95)

            // Achievability is reported only in power mode and is 0 otherwise.
            achievabilityPercent = if (isPowerModeOn) (predictiveSpeed * 100).roundToInt() else 0

            // 实际使用的力度：识别到的力度优先；未开启力度模式时使用默认值
            val ob1Speed = if (isPowerModeOn && power.active) {
                power.power
            } else if (!isPowerModeOn) {
                0.65
            } else {
                predictiveSpeed
            }

            listWithIcon = BouncePathTracer.traceBouncePath(ghostTable, ob1DirTable, baseBounces, ball.radius, spin.sideSpin * 0.35, ob1Speed)
            // Two or more segments count as a hit. Only then, and only in power mode, are the 0.25
            // and 0.95 bracket traces added.
            val hasHit = listWithIcon.size >= 2

            listLowPower = if (isPowerModeOn && hasHit) BouncePathTracer.traceBouncePath(ghostTable, ob1DirTable, baseBounces, ball.radius, spin.sideSpin * 0.35, 0.25) else emptyList()
            listHighPower = if (isPowerModeOn && hasHit) BouncePathTracer.traceBouncePath(ghostTable, ob1DirTable, baseBounces, ball.radius, spin.sideSpin * 0.35, 0.95) else emptyList()

            // OB2方向
            val ob2DirTable = if (outlines.size >= 2) {
                val angle2 = outlines[1]
                SpaceTransformer.toDirection(Vector2D(cos(angle2), sin(angle2))).normalized()
            } else {
                val ob1Perp = ob1DirTable.normalized()
                val tangentIn = baseDirTable.normalized()
                (tangentIn - ob1Perp * tangentIn.dot(ob1Perp)).normalized()
            }

            var ob2DirWithSpin = ob2DirTable
            // 纵向旋转修正
            // 顶旋（正值）：ob2方向向母球前进方向偏移
            if (spin.verticalSpin > 0.06) {
                val pushElevation = spin.verticalSpin * 0.7
                ob2DirWithSpin = (ob2DirWithSpin + baseDirTable * pushElevation).normalized()
            }
            // 缩杆（负值）：ob2方向收窄并向后偏移
            else if (spin.verticalSpin < -0.06) {
                val pullElevation = kotlin.math.abs(spin.verticalSpin) * 0.9
                // Example: vertical −0.5 gives pull 0.45. The direction is scaled by 1 − 0.45·0.45
                // = 0.7975 and 0.45·cueDir is subtracted.
                ob2DirWithSpin = (ob2DirWithSpin * (1.0 - pullElevation * 0.45) - baseDirTable * pullElevation).normalized()
            }

            val ob2Path = if (ob2DirWithSpin.lengthSquared() > 0.01) {
                // Unlike the ob1 traces, this path uses iterations as its bounce count and the
                // full side spin.
                BouncePathTracer.traceBouncePath(ghostTable, ob2DirWithSpin, iterations, ball.radius, spin.sideSpin, ob1Speed)
            } else emptyList()

            // 模式处理
            val hasPocket = BouncePathTracer.findNearestPocket(ob2Path, 12.0) != null
            // In calibrated bank-shot mode the second path is always kept whole. Otherwise it is
            // kept whole only when it reaches a pocket or is empty.
            val isOBPath = if (mode == AssistMode.BANK_SHOT && calibrationEnabled) true else hasPocket || ob2Path.isEmpty()

            var finalOb2Path = ob2Path
            // Otherwise only its first segment is kept, cut to at most 42 table units.
            if (!isOBPath && finalOb2Path.isNotEmpty()) {
                val first = finalOb2Path.first()
                val dir = (first.end - first.start).normalized()
                val maxLen = 42.0
                val dist = (first.end - first.start).length()
                finalOb2Path = listOf(
                    if (dist > maxLen) {
                        first.copy(end = first.start + dir * maxLen)
                    } else first
                )
            }

            // Origin of the multi-line pocket lines: 5.715 units beyond the ghost along the ob1
            // direction.
            val finishPoint = ghostTable + ob1DirTable * 5.715

            val trailLines = mutableListOf<PathSegment>()
            var targetPocket: Pocket? = null
            // A pocket is chosen only when its direction has a cosine above 0.92 with the ob1
            // direction, which is within about 23°. The closest such pocket wins.
            var minDiff = 0.92

            if (mode == AssistMode.MULTI_LINE) {
                for (pocket in PocketGeometry.pockets) {
                    val pocketDir = (pocket.position - finishPoint).normalized()
                    trailLines.add(PathSegment(finishPoint, pocket.position, false, 0))
                    val diff = ob1DirTable.dot(pocketDir)
                    if (diff > minDiff) {
                        minDiff = diff
                        targetPocket = pocket
                    }
                }
            }

            val ob1Pocket = BouncePathTracer.findNearestPocket(listWithIcon, 14.0)
            // A pocket reached by the traced ob1 path overrides the direction-based choice.
            if (ob1Pocket != null) targetPocket = ob1Pocket

            AimResult(
                tangentLines = listBefore,
                ob1Lines = listWithIcon,
                ob2Lines = finalOb2Path,
                ghostBall = ghostTable,
                ghostBallCenter = null,
                targetPocket = targetPocket,
                cutAngle = cutAngle,
                isPocketAlign = targetPocket != null,
                isFinishPoint = false,
                finishLines = trailLines,
                appliedSpin = spin,
                hasMultiBall = hasPocket,
                mode = mode,
                smartMarks = emptyList(),
                displayIntensity = null,
                ob1LinesLowPower = listLowPower,
                ob1LinesHighPower = listHighPower,
                achievabilityScore = achievabilityPercent,
                strikePowerPercent = if (isPowerModeOn && power.active) (power.power * 100).roundToInt() else null,
                isPowerMode = candidate.invalid
            )
        } else {
            // fallback 逻辑（无 Ghost Ball 的情况）
            val fallbackBounces = when (mode) {
                // Without a ghost point the trace starts at the cue. It uses 2 bounces in beginner
                // and multi-line modes, and the same bank-shot rule as above.
                AssistMode.BEGINNER, AssistMode.MULTI_LINE -> 2
                AssistMode.BANK_SHOT -> if (calibrationEnabled) MathUtil.clampInt(calibration + 1, 2, 4) else 2
            }

            // Defaults to 0.7 rather than 0.65. These traces use the full side spin.
            val fallbackSpeed = if (isPowerModeOn && power.active) power.power else 0.7
            val fallbackList = BouncePathTracer.traceBouncePath(cuePtTable, baseDirTable, fallbackBounces, ball.radius, spin.sideSpin, fallbackSpeed)
            val nearestPocketForPower = BouncePathTracer.findNearestPocket(fallbackList, 14.0)

            val fallbackLow = if (isPowerModeOn && fallbackList.size >= 2) BouncePathTracer.traceBouncePath(cuePtTable, baseDirTable, fallbackBounces, ball.radius, spin.sideSpin, 0.25) else emptyList()
            val fallbackHigh = if (isPowerModeOn && fallbackList.size >= 2) BouncePathTracer.traceBouncePath(cuePtTable, baseDirTable, fallbackBounces, ball.radius, spin.sideSpin, 0.95) else emptyList()

            val trailLines = mutableListOf<PathSegment>()
            // In multi-line mode a line runs from the cue to every pocket.
            if (mode == AssistMode.MULTI_LINE) {
                for (pocket in PocketGeometry.pockets) {
                    trailLines.add(PathSegment(cuePtTable, pocket.position, false, 0))
                }
            }

            // No prediction is made on this path, so achievability is fixed at 70 in power mode
            // and 0 otherwise. The cut angle is reported as 0.
            AimResult(
                tangentLines = emptyList(),
                ob1Lines = fallbackList,
                ob2Lines = emptyList(),
                ghostBall = ghost?.let { transformer.toTableSpace(it) },
                ghostBallCenter = null,
                targetPocket = nearestPocketForPower,
                cutAngle = 0.0,
                isPocketAlign = nearestPocketForPower != null,
                isFinishPoint = false,
                finishLines = trailLines,
                appliedSpin = spin,
                hasMultiBall = false,
                mode = mode,
                ob1LinesLowPower = fallbackLow,
                ob1LinesHighPower = fallbackHigh,
                achievabilityScore = if (isPowerModeOn) 70 else 0,
                strikePowerPercent = if (isPowerModeOn && power.active) (power.power * 100).roundToInt() else null,
                isPowerMode = candidate.invalid
            )
        }

        // 显示到独立的RESULT悬浮窗
        OverlayService.instance?.updateOverlay(result)
    }
}
