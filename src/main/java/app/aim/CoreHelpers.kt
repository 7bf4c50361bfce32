/*
 * Analyses packed RGB pixel arrays for bright lines, rings, white spots and colour patches, and
 * also holds general support helpers for locale storage, baseline profile installation, constraint
 * chains, emoji fonts, null checks and collection-to-array copying. The image code is layered:
 * per-pixel predicates (bright, light, white, colourful, dark, target colour) feed ray and ring
 * samplers such as hasLinearSegment, scoreRingBrightness, scoreEdgeRays and scoreRadialDensity,
 * and these feed the detectors detectTargetPattern, findCandidateSegments and findCornerPoints.
 * Every pixel index is y * width + x, so callers must pass the true row width, and coordinates off
 * the image count as a miss rather than being read. All distances and window sizes scale with a
 * caller-given radius, and estimateOrientation takes degrees but returns radians. The locale
 * helpers share one lock, and installBaselineProfile runs its steps in a fixed order, from version
 * check to file write to timestamp record.
 */
package app.aim

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.util.Log
import android.util.Xml
import android.view.inputmethod.EditorInfo
import android.widget.EdgeEffect
import androidx.appcompat.widget.ResourceManagerInternal
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.provider.FontRequest
import androidx.core.util.Preconditions
import androidx.core.widget.EdgeEffectCompat
import androidx.emoji2.text.FontRequestEmojiCompatConfig
import androidx.lifecycle.Lifecycle
import com.quatelin.aimtools.R
import com.quatelin.aimtools.data.model.Vector2D
import org.xmlpull.v1.XmlPullParserException
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import kotlin.Pair
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Held by both storeAppLocales and loadAppLocales for their whole run, so a read of the locale
 * record file never interleaves with a write or delete of it.
 */
val lock = Any()
var sharedPixels = IntArray(0)
val emptyObjects: Array<Any?> = arrayOfNulls<Any>(0)
val undefinedSymbol = NamedSymbol("UNDEFINED", 1)
val reusableClaimedSymbol = NamedSymbol("REUSABLE_CLAIMED", 1)
val removedTaskSymbol = NamedSymbol("REMOVED_TASK", 1)
val closedEmptySymbol = NamedSymbol("CLOSED_EMPTY", 1)
val completingAlreadySymbol = NamedSymbol("COMPLETING_ALREADY", 1)
val completingWaitingChildrenSymbol = NamedSymbol("COMPLETING_WAITING_CHILDREN", 1)
val completingRetrySymbol = NamedSymbol("COMPLETING_RETRY", 1)
val tooLateToCancelSymbol = NamedSymbol("TOO_LATE_TO_CANCEL", 1)
val sealedSymbol = NamedSymbol("SEALED", 1)
val emptyNewState = EmptyJobState(false)
val emptyActiveState = EmptyJobState(true)
val themeAttrs = intArrayOf(android.R.attr.theme, R.attr.theme)
val themeOverlayAttrs = intArrayOf(R.attr.materialThemeOverlay)
val nullSymbol = NamedSymbol("NULL", 1)
val styleVariant24 = CalendarItemStyle(24)
val version015 = byteArrayOf(48, 49, 53, 0)
val version010 = byteArrayOf(48, 49, 48, 0)
val version009 = byteArrayOf(48, 48, 57, 0)
val version005 = byteArrayOf(48, 48, 53, 0)
val version001 = byteArrayOf(48, 48, 49, 0)
val metadataVersion001 = byteArrayOf(48, 48, 49, 0)
val metadataVersion002 = byteArrayOf(48, 48, 50, 0)
val firstSentinel = SentinelMarker()
val secondSentinel = SentinelMarker()
val styleVariant29 = CalendarItemStyle(29)
val noThreadElements = NamedSymbol("NO_THREAD_ELEMENTS", 1)
val thirdSentinel = SentinelMarker()

// Name of the class that holds these helpers; its frames are cut from thrown stack traces.
private val helpersClassName: String = object {}.javaClass.enclosingClass.name

/**
 * Tests whether, near (startX, startY), a bright pixel sits between dark pixels along (dirX,
 * dirY). Callers pass the perpendicular of their ray as this direction, so the test asks whether a
 * thin bright line crosses the ray at that point. Every length is a multiple of radius / 7: the
 * probe slides from -1 to +1 of that unit in half-unit steps, and dark pixels are sought at 1.8,
 * 2.5 and 3.2 units. With radius 14 the unit is 2 px, so probes sit at -2, -1, 0, 1 and 2 px and
 * the dark checks at 3.6, 5 and 6.4 px, rounded to whole pixels.
 */
fun hasLinearSegment(
    pixels: IntArray,
    width: Int,
    height: Int,
    startX: Double,
    startY: Double,
    dirX: Double,
    dirY: Double,
    radius: Double
): Boolean {
    val step = radius / 7.0
    val inner = step * 1.8
    val mid = step * 2.5
    val outer = step * 3.2
    val lightStep = step * 1.0
    val darkStep = step * 0.5

    var t = -lightStep
    // The 0.01 slack keeps the last probe at +lightStep even when repeated addition of darkStep
    // drifts slightly past it.
    while (t <= 0.01 + lightStep) {
        val baseX = t * dirX + startX
        val baseY = t * dirY + startY
        val sx = baseX.roundToInt()
        val sy = baseY.roundToInt()
        if (isBrightPixel(width, height, sx, sy, pixels)) {
            // The bright pixel's channel sum becomes the darkness threshold for isDarkMarkerPixel,
            // so a brighter line pixel lets a lighter surround still count as dark.
            val score = pixelBrightnessSum(width, height, sx, sy, pixels)
            val innerOffsetX = inner * dirX
            val innerOffsetY = inner * dirY
            // A dark marker has to appear on both sides of the bright line.
            if ((isDarkMarkerPixel(pixels, width, height, (baseX + innerOffsetX).roundToInt(), (baseY + innerOffsetY).roundToInt(), score) ||
                    isDarkMarkerPixel(pixels, width, height, (mid * dirX + baseX).roundToInt(), (mid * dirY + baseY).roundToInt(), score) ||
                    isDarkMarkerPixel(pixels, width, height, (outer * dirX + baseX).roundToInt(), (outer * dirY + baseY).roundToInt(), score)) &&
                (isDarkMarkerPixel(pixels, width, height, (baseX - innerOffsetX).roundToInt(), (baseY - innerOffsetY).roundToInt(), score) ||
                    isDarkMarkerPixel(pixels, width, height, (baseX - mid * dirX).roundToInt(), (baseY - mid * dirY).roundToInt(), score) ||
                    isDarkMarkerPixel(pixels, width, height, (baseX - outer * dirX).roundToInt(), (baseY - outer * dirY).roundToInt(), score))
            ) {
                // One qualifying probe is enough; the remaining offsets are not tried.
                return true
            }
        }
        t += darkStep
    }
    return false
}

/**
 * Treats a pixel as bright and near grey: strongest channel above 138, weakest above 115 and
 * spread between them below 54. Off-image coordinates return false. Example: (200, 190, 180) has
 * max 200, min 180 and spread 20, so it passes; (240, 150, 100) fails on its spread of 140.
 */
fun isBrightPixel(width: Int, height: Int, x: Int, y: Int, pixels: IntArray): Boolean {
    if (x !in 0 until width || y !in 0 until height) return false
    // Pixels are packed as Android colour ints, red in bits 16 to 23, green in 8 to 15 and blue in
    // 0 to 7; the alpha byte is masked away.
    val pixel = pixels[y * width + x]
    val red = (pixel shr 16) and 255
    val green = (pixel shr 8) and 255
    val blue = pixel and 255
    val maxChannel = max(red, max(green, blue))
    val minChannel = min(red, min(green, blue))
    return maxChannel > 138 && minChannel > 115 && maxChannel - minChannel < 54
}

/**
 * Accepts a pixel that is either close to the target colour by summed channel distance, or plainly
 * bluish or greenish whatever the target. Example with target (40, 120, 60): pixel (50, 140, 70)
 * differs by 10 + 20 + 10 = 40, under 68, so it matches; pixel (20, 60, 200) is far from the
 * target but passes the blue test because blue exceeds red by more than 28, green exceeds red by
 * more than 12 and blue is over 75.
 */
fun isTargetColorPixel(
    pixels: IntArray,
    width: Int,
    height: Int,
    x: Int,
    y: Int,
    targetRed: Int,
    targetGreen: Int,
    targetBlue: Int
): Boolean {
    if (x !in 0 until width || y !in 0 until height) return false
    val pixel = pixels[y * width + x]
    val red = (pixel shr 16) and 255
    val green = (pixel shr 8) and 255
    val blue = pixel and 255
    val diff = abs(red - targetRed) + abs(green - targetGreen) + abs(blue - targetBlue)
    if (diff < 68) return true
    // These last two tests ignore the target, so every caller shares the same blue and green hue
    // rules whatever target colour it passes.
    if (blue > red + 28 && green > red + 12 && blue > 75) return true
    return green > red + 28 && green > blue + 12 && green > 75
}

/**
 * Drawable lookup is left to AppCompat's ResourceManagerInternal singleton for the given context.
 */
fun loadDrawable(context: Context, resId: Int): Drawable? {
    return ResourceManagerInternal.get().getDrawable(context, resId)
}

/**
 * Returns an immutable one-element list; a null element is allowed.
 */
fun singletonListOf(element: Any?): List<Any?> {
    return Collections.singletonList(element)
}

/**
 * Returns the highest pixelColorScore at (x, y) and along a plus shape reaching radius pixels
 * left, right, up and down; diagonals are not sampled. A radius of 0 makes the range 1..0 empty,
 * so only the centre counts. Off-image points score 0, so the result stays 0 unless some sampled
 * pixel is bright and near grey.
 */
fun maxNeighborScore(pixels: IntArray, width: Int, height: Int, x: Int, y: Int, radius: Int): Int {
    var best = pixelColorScore(width, height, x, y, pixels)
    for (offset in 1..radius) {
        best = max(best, pixelColorScore(width, height, x - offset, y, pixels))
        best = max(best, pixelColorScore(width, height, x + offset, y, pixels))
        best = max(best, pixelColorScore(width, height, x, y - offset, pixels))
        best = max(best, pixelColorScore(width, height, x, y + offset, pixels))
    }
    return best
}

/**
 * Removing a key from a single element leaves nothing when the keys match and the element itself
 * otherwise; keys are compared with areEqual, so two null keys count as equal.
 */
fun ContextElement.minusKey(key: ContextKey): CoroutineContext {
    return if (areEqual(this.key, key)) EmptyCoroutineContext else this
}

/**
 * Stores the package's lastUpdateTime as one 8-byte long in the profile marker file, which
 * installBaselineProfile reads back to skip work when the app has not been updated. Write failures
 * are swallowed; an absent or short record fails the later readLong, which makes the next call
 * reinstall.
 */
fun PackageInfo.writeProfileTimestamp(filesDir: File) {
    val file = File(filesDir, "profileinstaller_profileWrittenFor_lastUpdateTime.dat")
    try {
        DataOutputStream(FileOutputStream(file)).use { stream ->
            stream.writeLong(lastUpdateTime)
        }
    } catch (_: IOException) {
    }
}

/**
 * Feeds an overscroll pull to the edge effect and returns how much of deltaDistance it took. From
 * Android 12 onPullDistance reports the consumed part; on older versions the pull is applied with
 * onPull and the whole delta is reported as consumed.
 */
fun pullEdgeEffect(edgeEffect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        return EdgeEffectCompat.onPullDistance(edgeEffect, deltaDistance, displacement)
    }
    EdgeEffectCompat.onPull(edgeEffect, deltaDistance, displacement)
    return deltaDistance
}

/**
 * Persists the app locales string as a small XML record; an empty string deletes the record
 * instead. Runs under lock so it cannot interleave with loadAppLocales. If the file cannot be
 * opened for writing a warning is logged and nothing is written.
 */
fun storeAppLocales(context: Context, appLocales: String) {
    synchronized(lock) {
        if (appLocales != "") {
            val output = try {
                context.openFileOutput(
                    "androidx.appcompat.app.AppCompatDelegate.application_locales_record_file",
                    0
                )
            } catch (_: FileNotFoundException) {
                Log.w(
                    "AppLocalesStorageHelper",
                    "Storing App Locales : FileNotFoundException: Cannot open file ${"androidx.appcompat.app.AppCompatDelegate.application_locales_record_file"} for writing "
                )
                return
            }

            val serializer = Xml.newSerializer()
            try {
                try {
                    serializer.setOutput(output, null)
                    // Writes a standalone UTF-8 document holding one locales element whose
                    // application_locales attribute carries the string, the shape loadAppLocales
                    // scans for.
                    serializer.startDocument("UTF-8", true)
                    serializer.startTag(null, "locales")
                    serializer.attribute(null, "application_locales", appLocales)
                    serializer.endTag(null, "locales")
                    serializer.endDocument()
                } catch (error: Exception) {
                    // A serializer failure is only logged and the finally block still closes the
                    // stream; a record left unparseable makes loadAppLocales find no value and
                    // delete it.
                    Log.w(
                        "AppLocalesStorageHelper",
                        "Storing App Locales : Failed to persist app-locales in storage ",
                        error
                    )
                }
            } finally {
                try {
                    output.close()
                } catch (_: IOException) {
                }
            }
            return
        }

        // Reached only for an empty string: clearing the locales means removing the record file.
        context.deleteFile("androidx.appcompat.app.AppCompatDelegate.application_locales_record_file")
    }
}

/**
 * Sum of the three channels, 0 to 765; off-image points give 0, the same as a black pixel.
 */
fun pixelBrightnessSum(width: Int, height: Int, x: Int, y: Int, pixels: IntArray): Int {
    if (x !in 0 until width || y !in 0 until height) return 0
    val pixel = pixels[y * width + x]
    return ((pixel shr 16) and 255) + ((pixel shr 8) and 255) + (pixel and 255)
}

/**
 * Adds a ValueAnimator from 0 to 0 whose duration equals the latest end time among the animators,
 * so the set runs at least as long as its slowest member including start delay. Example: one
 * animator of 300 ms with a 100 ms delay and one of 500 ms without delay give max(400, 500) = 500
 * ms. The caller's list is changed: the helper is inserted at index 0.
 */
fun playAnimatorsTogether(animatorSet: AnimatorSet, animators: ArrayList<Animator>) {
    var maxEnd = 0L
    for (animator in animators) {
        maxEnd = max(maxEnd, animator.duration + animator.startDelay)
    }
    val sync = ValueAnimator.ofInt(0, 0)
    sync.duration = maxEnd
    animators.add(0, sync)
    animatorSet.playTogether(animators)
}

/**
 * Delegates to ProfileCodec.combineContexts with the element first and the context second.
 */
fun plusContext(element: ContextElement, context: CoroutineContext): CoroutineContext {
    return ProfileCodec.combineContexts(element, context)
}

/**
 * Reads the stored app locales under the same lock as storeAppLocales. A missing file gives an
 * empty string; a file that parses without a value, or fails to parse, is deleted, so later calls
 * also return empty.
 */
fun loadAppLocales(context: Context): String {
    synchronized(lock) {
        var values = ""
        val input = try {
            context.openFileInput("androidx.appcompat.app.AppCompatDelegate.application_locales_record_file")
        } catch (_: FileNotFoundException) {
            return ""
        }

        try {
            try {
                val parser = Xml.newPullParser()
                parser.setInput(input, "UTF-8")
                // Depth is taken before the first event, so an END_TAG at or above this depth
                // means the top level of the document has closed.
                val targetDepth = parser.depth
                while (true) {
                    val event = parser.next()
                    // In XmlPullParser event 1 is END_DOCUMENT, 3 END_TAG and 4 TEXT. Text and
                    // inner closing tags are skipped, the attribute is read from the first start
                    // tag named locales, and the loop breaks on that tag, on the end of the
                    // document, or on an end tag closing the starting depth.
                    if (event != 1 && (event != 3 || parser.depth > targetDepth)) {
                        if (event == 3 || event == 4 || parser.name != "locales") continue
                        values = parser.getAttributeValue(null, "application_locales")
                    }
                    break
                }
            } catch (_: XmlPullParserException) {
                Log.w(
                    "AppLocalesStorageHelper",
                    "Reading app Locales : Unable to parse through file :androidx.appcompat.app.AppCompatDelegate.application_locales_record_file"
                )
            } catch (_: IOException) {
                Log.w(
                    "AppLocalesStorageHelper",
                    "Reading app Locales : Unable to parse through file :androidx.appcompat.app.AppCompatDelegate.application_locales_record_file"
                )
            }
        } finally {
            try {
                input.close()
            } catch (_: IOException) {
            }
        }

        // An empty value covers both a record without locales and a read failure; either way the
        // record is dropped.
        if (values.isEmpty()) {
            context.deleteFile("androidx.appcompat.app.AppCompatDelegate.application_locales_record_file")
        }
        return values
    }
}

/**
 * Refines an approximate direction, given in degrees, into a radian angle for a bright line
 * leaving (startX, startY). First it tries baseAngle within 1.5 degrees either way in 0.1-degree
 * steps and keeps the angle whose ray, from 1.45 to alphaScale radii, crosses the most lines found
 * by hasLinearSegment. Then it walks that ray again and, at every hit, finds the
 * brightness-weighted centre of the line across the ray; the direction of those centres summed as
 * vectors from the start is the result.
 */
fun estimateOrientation(
    pixels: IntArray,
    width: Int,
    height: Int,
    startX: Double,
    startY: Double,
    baseAngle: Double,
    radius: Double,
    alphaScale: Double
): Double {
    val step = radius / 7.0
    var start = radius * 1.45
    val end = radius * alphaScale
    // Spacing along the ray is at least 0.8 px; from a radius of about 5.7 upward it grows as 0.14
    // radius, so the sample count stays similar across scales.
    val sampleStep = max(0.8, 0.14 * radius)
    var bestAngle = baseAngle
    var bestScore = -1.0

    var offset = -1.5
    // The 1.51 bound tolerates drift from adding 0.1 repeatedly, so the +1.5 candidate is still
    // tried, giving 31 candidates.
    while (offset <= 1.51) {
        val candidateAngle = baseAngle + offset
        val radians = Math.toRadians(candidateAngle)
        val dirX = cos(radians)
        val dirY = sin(radians)
        val tangentX = -dirY

        var score = 0.0
        var distance = start
        while (distance <= end) {
            // The perpendicular of the ray, (-dirY, dirX), is passed so hasLinearSegment looks
            // across the ray for a line.
            if (hasLinearSegment(pixels, width, height, distance * dirX + startX, distance * dirY + startY, tangentX, dirX, radius)) {
                // Each hit is worth 1 plus a quarter of its distance in radii, so hits far along
                // the ray weigh more. Example: with radius 10, a hit at 30 px adds 1 + 0.75 =
                // 1.75.
                score = distance / radius * 0.25 + 1.0 + score
            }
            distance += sampleStep
        }

        // Strictly greater keeps the earliest candidate on ties, which is the one with the most
        // negative offset.
        if (score > bestScore) {
            bestScore = score
            bestAngle = candidateAngle
        }
        offset += 0.1
    }

    // Refine the direction from the weighted centre of the bright line across its width.
    val radians = Math.toRadians(bestAngle)
    val dirX = cos(radians)
    val dirY = sin(radians)
    val tangentX = -dirY
    val crossRange = step * 1.6
    val crossStep = step * 0.5
    var sumY = 0.0
    var sumX = 0.0
    // The first loop used its own distance variable, so start is still 1.45 radii and this pass
    // covers the same range along the chosen ray.
    while (start <= end) {
        val x = start * dirX + startX
        val y = start * dirY + startY
        if (hasLinearSegment(pixels, width, height, x, y, tangentX, dirX, radius)) {
            var weightSum = 0.0
            var weightedOffset = 0.0
            var across = -crossRange
            while (across <= crossRange + 0.01) {
                val px = (across * tangentX + x).roundToInt()
                val py = (across * dirX + y).roundToInt()
                if (isBrightPixel(width, height, px, py, pixels)) {
                    val pixel = pixels[py * width + px]
                    // Weight is the channel sum above 540, floored at 10 so dimmer bright pixels
                    // still count a little. Example: (220, 220, 220) sums to 660 and weighs 120;
                    // (180, 180, 180) sums to 540 and gets the floor of 10.
                    var weight = ((pixel shr 16) and 255) + ((pixel shr 8) and 255) + (pixel and 255) - 540.0
                    if (weight < 10.0) {
                        weight = 10.0
                    }
                    weightedOffset += across * weight
                    weightSum += weight
                }
                across += crossStep
            }
            // With no bright pixel across the ray the centre stays on the ray itself.
            val centerOffset = if (weightSum > 0.0) weightedOffset / weightSum else 0.0
            val factor = start / radius
            // Each centre point is taken relative to the start and scaled by its distance in
            // radii, so far points steer the final direction more than near ones.
            sumY = (centerOffset * dirX + y - startY) * factor + sumY
            sumX = (centerOffset * tangentX + x - startX) * factor + sumX
        }
        start += sampleStep
    }
    // A summed vector of length 1 or less is too short to give a stable direction, so the best
    // coarse angle is used, brought into 0 to 360 degrees before conversion; a best angle of -2
    // becomes 358.
    if (sumY * sumY + sumX * sumX > 1.0) {
        return atan2(sumY, sumX)
    }
    return Math.toRadians((bestAngle % 360.0 + 360.0) % 360.0)
}

/**
 * Scores a bright, near-grey pixel by its channel sum and anything else as 0. Compared with
 * isBrightPixel its limits are looser on the strongest channel (at least 128) and tighter on
 * spread (under 38), so a pixel can pass one test and fail the other.
 */
fun pixelColorScore(width: Int, height: Int, x: Int, y: Int, pixels: IntArray): Int {
    if (x !in 0 until width || y !in 0 until height) return 0
    val pixel = pixels[y * width + x]
    val red = (pixel shr 16) and 255
    val green = (pixel shr 8) and 255
    val blue = pixel and 255
    val maxChannel = max(red, max(green, blue))
    val minChannel = min(red, min(green, blue))
    return if (maxChannel >= 128 && minChannel >= 115 && maxChannel - minChannel < 38) {
        red + green + blue
    } else {
        0
    }
}

/**
 * Estimates the surrounding colour of a point: 16 pixels on a circle of 4.5 radii, one every 22.5
 * degrees, each channel sorted on its own and the ninth value taken. Because the channels are
 * sorted separately, the result need not equal any sampled pixel. Off-image sample points are
 * clamped to the nearest edge pixel, which needs width and height of at least 1. With radius 10
 * the circle is 45 px from the point.
 */
fun sampleRingMedian(
    pixels: IntArray,
    width: Int,
    height: Int,
    startX: Double,
    startY: Double,
    radius: Double
): IntArray {
    val reds = IntArray(16)
    val greens = IntArray(16)
    val blues = IntArray(16)

    repeat(16) { index ->
        val angle = Math.toRadians(index * 22.5)
        val distance = 4.5 * radius
        val x = (cos(angle) * distance + startX).roundToInt()
            .coerceIn(0, width - 1)
        val y = (sin(angle) * distance + startY).roundToInt()
            .coerceIn(0, height - 1)
        val pixel = pixels[y * width + x]
        reds[index] = (pixel shr 16) and 255
        greens[index] = (pixel shr 8) and 255
        blues[index] = pixel and 255
    }

    reds.sort()
    greens.sort()
    blues.sort()
    // Index 8 of 16 sorted values is the upper of the two middle ones, so any channel value shared
    // by at least 9 of the 16 points always lands there.
    return intArrayOf(reds[8], greens[8], blues[8])
}

/**
 * Drops every frame up to and including the last one whose class is toInclusive, so the trace
 * starts at the first frame after it. When no frame matches, from stays -1 and the whole trace is
 * kept. Example: frames A, H, H, B with toInclusive H leave only B.
 */
fun RuntimeException.trimStackTrace(toInclusive: String) {
    val traces = stackTrace
    val original = traces.size
    var from = -1
    traces.indices.forEach { index ->
        if (toInclusive == traces[index].className) {
            from = index
        }
    }
    stackTrace = Arrays.copyOfRange(traces, from + 1, original)
}

/**
 * Scores a small disc around (startX, startY) as a spot that differs strongly from the target
 * colour, returning 0 when any test fails. Samples lie on a grid inside a disc of max(3,
 * round(0.78 radius)) px; any sample off the image rejects the spot. Samples left of dx -1 and
 * right of dx 1 must each be at least 75% different from the target, the whole disc 80%, the
 * brightness range at least 170 with a dark enough minimum, and the mean difference at least 105.
 * A passing spot scores mean difference times 0.002 plus its different ratio, so any non-zero
 * score is at least 1.01.
 */
fun scoreTargetRegion(
    pixels: IntArray,
    width: Int,
    height: Int,
    startX: Double,
    startY: Double,
    radius: Double,
    targetRed: Int,
    targetGreen: Int,
    targetBlue: Int
): Double {
    val maxOffset = max(3, (0.78 * radius).roundToInt())
    val radiusSquared = maxOffset * maxOffset
    // Example: radius 10 gives maxOffset 8 and stride 2, so offsets run -8, -6, up to 8 on both
    // axes and only points within 8 px of the centre are kept.
    val stride = max(1, maxOffset / 3)

    var sampleCount = 0
    var leftCount = 0
    var rightCount = 0
    var darkHits = 0
    var leftDarkHits = 0
    var rightDarkHits = 0
    var minBrightness = 999
    var maxBrightness = 0
    var totalDifference = 0.0

    for (dy in -maxOffset..maxOffset step stride) {
        for (dx in -maxOffset..maxOffset step stride) {
            if (dx * dx + dy * dy > radiusSquared) continue

            val x = (startX + dx).roundToInt()
            val y = (startY + dy).roundToInt()
            if (x !in 0 until width || y !in 0 until height) return 0.0

            sampleCount++
            val pixel = pixels[y * width + x]
            val red = (pixel shr 16) and 255
            val green = (pixel shr 8) and 255
            val blue = pixel and 255
            // Cyan-like and yellow-like pixels are left out of the brightness and difference
            // totals, yet they were already counted in sampleCount, so they lower both darkRatio
            // and the mean difference.
            if ((red < 35 && green > 195 && blue > 225) ||
                (red > 235 && green > 200 && blue < 35)
            ) continue

            val brightness = red + green + blue
            if (brightness > maxBrightness) maxBrightness = brightness
            if (brightness < minBrightness) minBrightness = brightness

            val colorDifference = abs(red - targetRed) + abs(green - targetGreen) + abs(blue - targetBlue)
            totalDifference += colorDifference.toDouble()
            // Dark here means a summed channel difference from the target of 90 or more; the pixel
            // need not be dim.
            val isDark = colorDifference >= 90
            if (isDark) darkHits++

            if (dx < -1) {
                leftCount++
                if (isDark) leftDarkHits++
            }
            if (dx > 1) {
                rightCount++
                if (isDark) rightDarkHits++
            }
        }
    }

    // leftCount or rightCount is 0 only when every sample on that side was a skipped cyan-like or
    // yellow-like pixel.
    if (sampleCount == 0 || leftCount == 0 || rightCount == 0) return 0.0
    if (leftDarkHits.toDouble() / leftCount < 0.75 || rightDarkHits.toDouble() / rightCount < 0.75) return 0.0

    val darkRatio = darkHits / sampleCount.toDouble()
    if (darkRatio < 0.8) return 0.0
    // A minimum over 495 means even the darkest sample is quite light, and a range under 170 means
    // too little contrast; both reject the spot.
    if (minBrightness > 495 || maxBrightness - minBrightness < 170) return 0.0

    val averageDifference = totalDifference / sampleCount
    if (averageDifference < 105.0) return 0.0

    return averageDifference * 0.002 + darkRatio
}

/**
 * Scores a radian direction by what lies along it in two stages. Near stage: of 8 samples from 1.2
 * to 2.95 radii, at least 3 must be light, else 0. Far stage: up to 20 samples from 3.2 to 17.45
 * radii, ending at the image edge, count pixels that are neither cyan-like, yellow-like nor
 * target-coloured and that lie outside bounds or have target colour on both sides. With at least 4
 * far samples and 5 such hits the score is hits over samples times 140, plus 12 per near light
 * pixel.
 */
fun scoreEdgeRays(
    pixels: IntArray,
    width: Int,
    height: Int,
    startX: Double,
    startY: Double,
    angle: Double,
    radius: Double,
    bounds: ColorBounds,
    targetRed: Int,
    targetGreen: Int,
    targetBlue: Int
): Double {
    val dx = cos(angle)
    val dy = sin(angle)
    val normalX = -dy

    var validSamples = 0
    var frontVisible = 0
    for (sample in 0 until 8) {
        val distance = (sample * 0.25 + 1.2) * radius
        val x = (distance * dx + startX).roundToInt()
        val y = (distance * dy + startY).roundToInt()
        if (x in 0 until width && y in 0 until height) {
            val pixel = pixels[y * width + x]
            val red = (pixel shr 16) and 255
            val green = (pixel shr 8) and 255
            val blue = pixel and 255
            // Light in this stage means red and green over 175, blue over 160 and red within 38 of
            // green; it does not depend on the target colour.
            if (red > 175 && green > 175 && blue > 160 && abs(red - green) < 38) {
                frontVisible++
            }
        }
    }

    if (frontVisible < 3) return 0.0

    var importantHits = 0
    for (sample in 0 until 20) {
        val distance = (sample * 0.75 + 3.2) * radius
        val x = (distance * dx + startX).roundToInt()
        val y = (distance * dy + startY).roundToInt()
        if (x !in 0 until width || y !in 0 until height) break

        validSamples++
        val pixel = pixels[y * width + x]
        val red = (pixel shr 16) and 255
        val green = (pixel shr 8) and 255
        val blue = pixel and 255
        // The first two groups are the negations of the cyan-like and yellow-like tests, so those
        // colours never count as hits.
        if ((red >= 45 || green <= 180 || blue <= 210) &&
            (red <= 220 || green <= 190 || blue >= 50) &&
            !isTargetColorPixel(pixels, width, height, x, y, targetRed, targetGreen, targetBlue)
        ) {
            val sideDistance = 2.0 * radius
            val offsetX = sideDistance * normalX
            // Scaling (-dy, dx) by sideDistance gives the point 2 radii to one side of the ray;
            // the left and right samples lie on either side.
            val offsetY = sideDistance * dx
            val leftHit = isTargetColorPixel(
                pixels,
                width,
                height,
                (x + offsetX).roundToInt(),
                (y + offsetY).roundToInt(),
                targetRed,
                targetGreen,
                targetBlue
            )
            val rightHit = isTargetColorPixel(
                pixels,
                width,
                height,
                (x - offsetX).roundToInt(),
                (y - offsetY).roundToInt(),
                targetRed,
                targetGreen,
                targetBlue
            )
            val frameX = x.toFloat()
            // Inside bounds a pixel counts only when target colour lies on both sides of it;
            // outside bounds it counts without that check.
            if (!(frameX < bounds.left) && !(frameX > bounds.right)) {
                val frameY = y.toFloat()
                if (!(frameY < bounds.top) && !(frameY > bounds.bottom) && (!leftHit || !rightHit)) {
                    continue
                }
            }
            importantHits++
        }
    }

    if (validSamples >= 4 && importantHits >= 5) {
        // Example: 10 far samples with 6 hits and 5 near light pixels give 0.6 times 140 plus 60 =
        // 144.
        return importantHits.toDouble() / validSamples * 140.0 + frontVisible * 12.0
    }
    return 0.0
}

/**
 * Measures, along a radian direction from 2.5 to 20 radii, the share of samples that are not the
 * surrounding colour and are hemmed in by it. The surrounding colour is sampleRingMedian around
 * the start. Cyan-like and yellow-like pixels are passed over uncounted and the walk ends at the
 * image edge. A non-matching sample counts when it lies outside bounds, or when target colour lies
 * 2 radii to either side of it, where scoreEdgeRays needs both sides. Fewer than 4 counted samples
 * give 0; otherwise the result is a ratio from 0 to 1.
 */
fun scoreRadialDensity(
    pixels: IntArray,
    width: Int,
    height: Int,
    startX: Double,
    startY: Double,
    angle: Double,
    radius: Double,
    bounds: ColorBounds
): Double {
    val center = sampleRingMedian(pixels, width, height, startX, startY, radius)
    val targetRed = center[0]
    val targetGreen = center[1]
    val targetBlue = center[2]

    val dx = cos(angle)
    val dy = sin(angle)
    val normalX = -dy
    val sideDistance = radius * 2.0
    var distance = radius * 2.5
    val end = 20.0 * radius
    // The step is at least 2.5 px; when 0.45 radius is larger, a ray holds at most 39 samples from
    // 2.5 to 19.6 radii.
    val step = max(2.5, radius * 0.45)

    var sampleCount = 0
    var frontVisible = 0
    while (distance <= end) {
        val x = (distance * dx + startX).roundToInt()
        val y = (distance * dy + startY).roundToInt()
        if (x !in 0 until width || y !in 0 until height) break

        val pixel = pixels[y * width + x]
        val red = (pixel shr 16) and 255
        val green = (pixel shr 8) and 255
        val blue = pixel and 255
        if ((red < 45 && green > 180 && blue > 210) ||
            (red > 220 && green > 190 && blue < 50)
        ) {
            // Skipped colours advance the walk but add to neither count, so they neither help nor
            // hurt the ratio.
            distance += step
            continue
        }

        sampleCount++
        if (!isTargetColorPixel(pixels, width, height, x, y, targetRed, targetGreen, targetBlue)) {
            val offsetX = sideDistance * normalX
            val leftX = (x + offsetX).roundToInt()
            val offsetY = sideDistance * dx
            val leftY = (y + offsetY).roundToInt()
            val rightX = (x - offsetX).roundToInt()
            val rightY = (y - offsetY).roundToInt()
            val frameX = x.toFloat()
            if (!(frameX < bounds.left) && !(frameX > bounds.right)) {
                val frameY = y.toFloat()
                if (frameY < bounds.top || frameY > bounds.bottom ||
                    isTargetColorPixel(pixels, width, height, leftX, leftY, targetRed, targetGreen, targetBlue) ||
                    isTargetColorPixel(pixels, width, height, rightX, rightY, targetRed, targetGreen, targetBlue)
                ) {
                    frontVisible++
                }
            } else {
                frontVisible++
            }
        }
        distance += step
    }

    return if (sampleCount >= 4) frontVisible.toDouble() / sampleCount else 0.0
}

/**
 * Tests whether (startX, startY) is ringed by bright pixels at radius with colourful pixels inside
 * at innerRadius, using 24 rays 15 degrees apart. totalScore counts rays whose inner point is
 * colourful; a ray is a front when the best pixelColorScore near its outer point, searched
 * radialStep px in a plus shape, beats the inner brightness by 55 or more. Fronts are tallied in
 * four blocks of six rays. Acceptance needs 13 colourful inner points, 10 fronts and 3 blocks
 * holding 2 fronts each; it returns the score and the front count, or null.
 */
fun findPeakCandidate(
    pixels: IntArray,
    width: Int,
    height: Int,
    startX: Double,
    startY: Double,
    radius: Double,
    innerRadius: Double,
    radialStep: Int
): Pair<Int, Int>? {
    var totalScore = 0
    var topLeftRays = 0
    var topRightRays = 0
    var bottomRightRays = 0
    var outerFrontCount = 0
    var innerFrontCount = 0
    var bottomLeftRays = 0

    repeat(24) { ray ->
        val angle = Math.toRadians((ray * 15).toDouble())
        val dx = cos(angle)
        val dy = sin(angle)
        val peakX = (radius * dx + startX).roundToInt()
        val peakY = (radius * dy + startY).roundToInt()
        val outerX = (dx * innerRadius + startX).roundToInt()
        val outerY = (dy * innerRadius + startY).roundToInt()

        if (isColorfulPixel(width, height, outerX, outerY, pixels)) {
            totalScore++
        }

        val outerScore = pixelBrightnessSum(width, height, outerX, outerY, pixels)
        val peakScore = maxNeighborScore(pixels, width, height, peakX, peakY, radialStep)
        // peakScore is 0 unless a sampled pixel is bright and near grey, so rays with nothing
        // bright near radius never count.
        if (peakScore > 0 && peakScore - outerScore >= 55) {
            // Both counters always move together, so they are equal when the score is built.
            outerFrontCount++
            innerFrontCount++
            when {
                // Rays 0 to 5 cover angles 0 to 75 degrees, 6 to 11 cover 90 to 165, 12 to 17
                // cover 180 to 255, and the rest 270 to 345.
                ray < 6 -> topRightRays++
                ray < 12 -> bottomRightRays++
                ray < 18 -> bottomLeftRays++
                else -> topLeftRays++
            }
        }
    }

    val spreadQuadrants =
        (if (topRightRays >= 2) 1 else 0) +
            (if (bottomRightRays >= 2) 1 else 0) +
            (if (bottomLeftRays >= 2) 1 else 0) +
            (if (topLeftRays >= 2) 1 else 0)

    if (totalScore >= 13 && outerFrontCount >= 10 && innerFrontCount >= 10 && spreadQuadrants >= 3) {
        // With the two front counts equal this is 6 per spread block, 5 per front and 1 per
        // colourful inner point. Example: 4 blocks, 12 fronts and 15 colourful points score 24 +
        // 24 + 36 + 15 = 99, returned with front count 12.
        val score = spreadQuadrants * 6 + (innerFrontCount * 2 + outerFrontCount * 3 + totalScore)
        return Pair(score, outerFrontCount)
    }
    return null
}

/**
 * Rates a radian direction as a side branch. It counts near-white pixels, all channels over 190,
 * along the ray from 0.2 to 1.02 radii, then averages the summed channel distance from the target
 * colour over 18 points on a circle of 0.85 radii centred 2 radii out along the ray. The result is
 * that average minus 60 per white hit, so a ring unlike the target and a ray start without white
 * score high. Example: average 120 and one white hit give 60.
 */
fun scoreRingBrightness(
    pixels: IntArray,
    width: Int,
    height: Int,
    startX: Double,
    startY: Double,
    angle: Double,
    radius: Double,
    targetRed: Int,
    targetGreen: Int,
    targetBlue: Int
): Double {
    val dx = cos(angle)
    val dy = sin(angle)
    val end = 1.02 * radius
    val step = max(0.8, 0.15 * radius)

    var brightHits = 0
    var distance = 0.2 * radius
    while (distance <= end) {
        val x = (distance * dx + startX).roundToInt()
        val y = (distance * dy + startY).roundToInt()
        if (x in 0 until width && y in 0 until height) {
            val pixel = pixels[y * width + x]
            if (((pixel shr 16) and 255) > 190 && ((pixel shr 8) and 255) > 190 && (pixel and 255) > 190) {
                brightHits++
            }
        }
        distance += step
    }

    val centerDistance = 2.0 * radius
    val centerX = cos(angle) * centerDistance + startX
    val centerY = sin(angle) * centerDistance + startY
    var totalDifference = 0.0
    var validSamples = 0

    // Ring points off the image are skipped and not counted, so the average uses only pixels
    // actually read; with none read it is 0.
    for (degree in 0 until 360 step 20) {
        val radians = Math.toRadians(degree.toDouble())
        val ringDistance = 0.85 * radius
        val px = (cos(radians) * ringDistance + centerX).roundToInt()
        val py = (sin(radians) * ringDistance + centerY).roundToInt()
        if (px !in 0 until width || py !in 0 until height) continue

        val pixel = pixels[py * width + px]
        val red = (pixel shr 16) and 255
        val green = (pixel shr 8) and 255
        val blue = pixel and 255
        totalDifference += (abs(blue - targetBlue) + (abs(red - targetRed) + abs(green - targetGreen))).toDouble()
        validSamples++
    }

    val averageDifference = if (validSamples > 0) totalDifference / validSamples else 0.0
    return averageDifference - brightHits * 60.0
}

/**
 * Stores the surrounding text and selection under EditorInfoCompat's extras keys, creating the
 * Bundle when absent. The text is wrapped in a new SpannableStringBuilder; a null text stores
 * null. cursor goes under the selection-head key and anchor under the selection-end key.
 */
fun EditorInfo.setSurroundingTextExtras(
    surroundingText: CharSequence?,
    cursor: Int,
    anchor: Int
) {
    if (extras == null) {
        extras = Bundle()
    }
    val value =
        if (surroundingText != null) SpannableStringBuilder(surroundingText) else null
    extras!!.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", value)
    extras!!.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", cursor)
    extras!!.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", anchor)
}

/**
 * These three wrappers forward to DrawableCompat; a null tint list or mode given to the last two
 * is passed on unchanged.
 */
fun Drawable.tintDrawable(color: Int) {
    DrawableCompat.setTint(this, color)
}

fun Drawable.setDrawableTintList(tint: ColorStateList?) {
    DrawableCompat.setTintList(this, tint)
}

fun Drawable.setDrawableTintMode(tintMode: PorterDuff.Mode?) {
    DrawableCompat.setTintMode(this, tintMode)
}

/**
 * Looks for bright line rays leaving (startX, startY) and builds a scored AimCandidate from them,
 * or null. It scores every whole degree by the line crossings hasLinearSegment finds along it and
 * keeps up to four separated peaks. Then it tries, in order: a main ray flanked by two side rays,
 * a near-perpendicular pair with a main direction found by scoreEdgeRays, a single long ray near a
 * bounds edge, and a best ray with one side ray; the first arrangement passing its thresholds
 * gives the result.
 */
fun findCandidateSegments(
    pixels: IntArray,
    width: Int,
    height: Int,
    startX: Double,
    startY: Double,
    radius: Double,
    bounds: ColorBounds
): Pair<AimCandidate, Double>? {
    val center = sampleRingMedian(pixels, width, height, startX, startY, radius)
    val leftBound = bounds.left
    val topEdge = bounds.top.toDouble()
    val rightEdge = bounds.right.toDouble()
    val bottomEdge = bounds.bottom.toDouble()

    val segmentScores = DoubleArray(360)
    val lineLengths = DoubleArray(360)
    val leftEdge = leftBound.toDouble()
    // Example: radius 10 steps 1.6 px from 13.5 to 260 px, up to about 155 samples per degree.
    val step = max(1.0, radius * 0.16)
    val start = radius * 1.35
    val end = radius * 26.0

    for (degree in 0 until 360) {
        val radians = Math.toRadians(degree.toDouble())
        val dx = cos(radians)
        val dy = sin(radians)
        val tangentX = -dy

        var farthestLine = 0.0
        var segmentHits = 0
        var missCount = 0
        var distance = start
        while (distance <= end) {
            val x = distance * dx + startX
            val y = distance * dy + startY
            // Leaving the image ends the ray; lineLengths keeps the last hit distance, 0 when
            // there was none.
            if (x < 0.0 || x >= width || y < 0.0 || y >= height) break

            if (hasLinearSegment(pixels, width, height, x, y, tangentX, dx, radius)) {
                segmentHits++
                farthestLine = distance
                missCount = 0
            } else {
                missCount++
                if (distance > 3.5 * radius && missCount >= 5) break
            }
            distance += step
        }

        segmentScores[degree] = segmentHits.toDouble()
        lineLengths[degree] = farthestLine
    }

    // Pick up to four separated peaks of the line score.
    val peaks = ArrayList<Int>()
    // Works on a copy because the suppression below zeroes entries that later steps still read
    // from segmentScores.
    val scores = segmentScores.clone()
    repeat(4) {
        var peakAngle = -1
        // Scores are whole hit counts, so the 2.5 floor means a peak needs at least 3 hits.
        var peakScore = 2.5
        for (degree in 0 until 360) {
            val score = scores[degree]
            if (score > peakScore) {
                peakAngle = degree
                peakScore = score
            }
        }

        if (peakAngle != -1) {
            peaks.add(peakAngle)
            // Zeroes 37 degrees centred on the peak, wrapping past 0 and 360, so the next peak
            // lies at least 19 degrees away. Example: a peak at 5 clears 347 to 359 and 0 to 23.
            for (offset in -18 until 19) {
                scores[(peakAngle + offset + 360) % 360] = 0.0
            }
        }
    }

    // No degree reached 3 hits, so there is nothing to build a candidate from.
    if (peaks.isEmpty()) return null

    var snapDistance: Double?
    var mainAngle: Int
    var strongSide: Int
    var weakSide: Int
    // With three or more peaks each one is tried as the main ray against every pair of the others,
    // and the best total is kept.
    if (peaks.size >= 3) {
        val size = peaks.size
        var bestScore = -1E09
        mainAngle = -1
        strongSide = -1
        weakSide = -1
        snapDistance = null
        for (peakIndex in 0 until size) {
            val peak = peaks[peakIndex]
            val peakAngle = peak.toDouble()
            val peakRadians = Math.toRadians(peakAngle)
            val searchStep = max(1.5, radius * 0.25)
            val searchStart = radius * 1.4
            val searchEnd = 27.0 * radius
            // The grey search tries the peak direction first, then 1.5 and 3 degrees to either
            // side, and stops at the first distance where a 3 by 3 grid is at least 65% light
            // grey.
            val angleOffsets = doubleArrayOf(0.0, -1.5, 1.5, -3.0, 3.0)
            var foundDistance: Double? = null
            search@ for (offsetIndex in 0 until 5) {
                val radians = Math.toRadians(angleOffsets[offsetIndex]) + peakRadians
                val dx = cos(radians)
                val dy = sin(radians)
                var distance = searchStart
                while (distance <= searchEnd) {
                    val x = distance * dx + startX
                    val y = distance * dy + startY
                    // Unlike the line scan, this search stops at bounds rather than at the image
                    // edge.
                    if (x < leftBound || x > rightEdge || y < topEdge || y > bottomEdge) break

                    // Example: radius 10 spaces the grid 6 px apart, so it spans a 12 by 12 px
                    // square.
                    val spread = max(2, (0.55 * radius).roundToInt())
                    val offsets = intArrayOf(-spread, 0, spread)
                    var checked = 0
                    var grey = 0
                    for (rowIndex in 0 until 3) {
                        val offsetY = offsets[rowIndex]
                        for (columnIndex in 0 until 3) {
                            val px = (x + offsets[columnIndex]).roundToInt()
                            val py = (y + offsetY).roundToInt()
                            if (px >= 0 && px < width && py >= 0 && py < height) {
                                checked++
                                val pixel = pixels[py * width + px]
                                val red = (pixel shr 16) and 255
                                val green = (pixel shr 8) and 255
                                val blue = pixel and 255
                                val maxChannel = max(red, max(green, blue))
                                val minChannel = min(red, min(green, blue))
                                if (maxChannel > 178 && minChannel > 145 && maxChannel - minChannel < 55) {
                                    grey++
                                }
                            }
                        }
                    }
                    if (checked > 0 && grey.toDouble() / checked >= 0.65) {
                        foundDistance = distance
                        break@search
                    }
                    distance += searchStep
                }
            }

            val peakScore = segmentScores[peak]
            // The main ray qualifies either as a long, well-hit line (9 hits and 3 radii) or as a
            // shorter one (5 hits) whose grey block starts no more than 2.5 radii past its last
            // hit; && binds tighter than ||, giving these two alternatives.
            if (peakScore >= 9.0 && lineLengths[peak] >= radius * 3.0 ||
                peakScore >= 5.0 && foundDistance != null && foundDistance <= radius * 2.5 + lineLengths[peak]
            ) {
                // opposite is the direction straight back from the main ray, which the two side
                // rays must flank.
                val opposite = ((peakAngle + 180.0) % 360.0 + 360.0) % 360.0
                val peakRing = scoreRingBrightness(pixels, width, height, startX, startY, Math.toRadians(peakAngle), radius, center[0], center[1], center[2])
                val snapBonus = if (foundDistance != null) 95.0 else 0.0
                val size1 = peaks.size
                for (firstIndex in 0 until size1) {
                    if (firstIndex == peakIndex) continue
                    val size2 = peaks.size
                    for (secondIndex in firstIndex + 1 until size2) {
                        if (secondIndex == peakIndex) continue
                        val firstPeak = peaks[firstIndex]
                        val secondPeak = peaks[secondIndex]
                        val firstAngle = firstPeak.toDouble()
                        val secondAngle = secondPeak.toDouble()
                        val between = angularDistance(firstAngle, secondAngle)
                        // The two side rays must be 68 to 112 degrees apart, roughly a right
                        // angle.
                        if (68.0 <= between && between <= 112.0) {
                            val toFirst = angularDistance(opposite, firstAngle)
                            val toSecond = angularDistance(opposite, secondAngle)
                            // Each side ray must be under 89 degrees from opposite, and their two
                            // gaps to it must add up to their separation within 16 degrees, which
                            // holds when opposite lies between them. Example: main 0 with sides
                            // 135 and 225: opposite 180 is 45 from each, and 45 + 45 equals the
                            // separation of 90, so the pair passes.
                            if (!(toFirst >= 89.0) && !(toSecond >= 89.0) && !(abs(toFirst + toSecond - between) > 16.0)) {
                                val firstRing = scoreRingBrightness(pixels, width, height, startX, startY, Math.toRadians(firstAngle), radius, center[0], center[1], center[2])
                                val secondRing = scoreRingBrightness(pixels, width, height, startX, startY, Math.toRadians(secondAngle), radius, center[0], center[1], center[2])
                                // The side with the higher scoreRingBrightness becomes the strong
                                // side.
                                val stronger = if (firstRing >= secondRing) firstPeak else secondPeak
                                val weaker = if (firstRing >= secondRing) secondPeak else firstPeak
                                val bestRing = max(firstRing, secondRing)
                                val hitsScore = segmentScores[peak] * 2.2
                                val lengthScore = lineLengths[peak] / radius * 1.4 + hitsScore
                                val firstScore = segmentScores[firstPeak] * 1.5 + lengthScore
                                // The total favours many hits and length on the main ray, many
                                // hits on the sides, sides near 90 degrees apart, a strong side
                                // whose ring beats the main ray's, and 95 extra when a grey block
                                // was found.
                                val total = (bestRing - peakRing) * 0.85 +
                                    (segmentScores[secondPeak] * 1.5 + firstScore - abs(between - 90.0) * 0.5) + snapBonus
                                if (total > bestScore) {
                                    bestScore = total
                                    weakSide = weaker
                                    strongSide = stronger
                                    mainAngle = peak
                                    snapDistance = foundDistance
                                }
                            }
                        }
                    }
                }
            }
        }
    } else {
        snapDistance = null
        mainAngle = -1
        strongSide = -1
        weakSide = -1
    }

    val empty = emptyList<Double>()
    if (mainAngle != -1) {
        // alphaScale 18 lets the main ray's refinement reach 18 radii, while the side rays below
        // use 11.5 and 5.5.
        val direction = estimateOrientation(pixels, width, height, startX, startY, mainAngle.toDouble(), radius, 18.0)
        val reversed = direction + PI
        // heading points back along the main ray, brought into -pi to pi by atan2.
        val heading = atan2(sin(reversed), cos(reversed))
        // The tip sits at the grey block when one was found, otherwise at the main line's length
        // but at least 4 radii out.
        val tipDistance = snapDistance ?: max(radius * 4.0, lineLengths[mainAngle])
        val tipX = cos(direction) * tipDistance + startX
        val tipY = sin(direction) * tipDistance + startY
        val tip = Vector2D(tipX, tipY)
        val strongDirection = estimateOrientation(pixels, width, height, startX, startY, strongSide.toDouble(), radius, 11.5)
        val weakDirection = estimateOrientation(pixels, width, height, startX, startY, weakSide.toDouble(), radius, 5.5)
        val hitsScore = segmentScores[mainAngle] * 3.0
        val lengthScore = lineLengths[mainAngle] / radius * 2.0 + hitsScore
        // The main ray counts most, 3 per hit and 2 per radius of length, then 2 per strong-side
        // hit and 1 per weak-side hit, plus 45 for a grey block.
        val total = segmentScores[strongSide] * 2.0 + lengthScore + segmentScores[weakSide] + (if (snapDistance != null) 45.0 else 0.0)
        val candidate = AimCandidate(tip, empty, heading, Vector2D(startX, startY), listOf(strongDirection, weakDirection), null, false)
        return Pair(candidate, total)
    }

    val size = peaks.size
    var bestRayScore = -1.0
    if (size >= 2) {
        val size1 = peaks.size
        for (firstIndex in 0 until size1) {
            val size2 = peaks.size
            for (secondIndex in firstIndex + 1 until size2) {
                val firstPeak = peaks[firstIndex]
                var secondPeak = peaks[secondIndex]
                // At least one ray of the pair needs 10 or more hits.
                if (!(segmentScores[firstPeak] < 10.0) || !(segmentScores[secondPeak] < 10.0)) {
                    val firstAngle = firstPeak.toDouble()
                    val secondAngle = secondPeak.toDouble()
                    val between = angularDistance(firstAngle, secondAngle)
                    if (68.0 <= between && between <= 112.0) {
                        val firstRing = scoreRingBrightness(pixels, width, height, startX, startY, Math.toRadians(firstAngle), radius, center[0], center[1], center[2])
                        val secondRing = scoreRingBrightness(pixels, width, height, startX, startY, Math.toRadians(secondAngle), radius, center[0], center[1], center[2])
                        // The pair is dropped when neither side's ring score reaches 110.
                        if (!(max(firstRing, secondRing) < 110.0)) {
                            val stronger = if (firstRing >= secondRing) firstPeak else secondPeak
                            // From here secondPeak holds the weaker side of the pair.
                            if (!(firstRing >= secondRing)) {
                                secondPeak = firstPeak
                            }
                            // Only a main direction scoring above 65 in scoreEdgeRays is accepted.
                            var bestEdge = 65.0
                            var bestDegree = -1.0
                            // Candidates every 2 degrees whose opposite lies between the pair,
                            // each gap under 88 degrees, are scored by scoreEdgeRays.
                            for (degree in 0 until 360 step 2) {
                                val candidateAngle = degree.toDouble()
                                val opposite = (candidateAngle + 180.0) % 360.0
                                val toFirst = angularDistance(opposite, firstAngle)
                                val toSecond = angularDistance(opposite, secondAngle)
                                if (toFirst < 88.0 && toSecond < 88.0 && abs(toFirst + toSecond - between) <= 16.0) {
                                    val edge = scoreEdgeRays(pixels, width, height, startX, startY, Math.toRadians(candidateAngle), radius, bounds, center[0], center[1], center[2])
                                    if (edge > bestEdge) {
                                        bestEdge = edge
                                        bestDegree = candidateAngle
                                    }
                                }
                            }
                            if (bestDegree >= 0.0) {
                                var refinedDegree = bestDegree
                                // Refines the best even degree within 1.8 degrees either way in
                                // 0.3 steps, 13 tries; bestEdge carries over, so only a real
                                // improvement moves it.
                                var offset = -1.8
                                while (offset <= 1.81) {
                                    val candidateAngle = bestDegree + offset
                                    val edge = scoreEdgeRays(pixels, width, height, startX, startY, Math.toRadians(candidateAngle), radius, bounds, center[0], center[1], center[2])
                                    if (edge > bestEdge) {
                                        bestEdge = edge
                                        refinedDegree = candidateAngle
                                    }
                                    offset += 0.3
                                }
                                val radians = Math.toRadians(refinedDegree)
                                val reversed = radians + PI
                                val heading = atan2(sin(reversed), cos(reversed))
                                // Without a measured line length the tip is placed a fixed 1.9
                                // radii along the main direction.
                                val tipDistance = 1.9 * radius
                                val tipX = cos(radians) * tipDistance + startX
                                val tipY = sin(radians) * tipDistance + startY
                                val tip = Vector2D(tipX, tipY)
                                val strongDirection = estimateOrientation(pixels, width, height, startX, startY, stronger.toDouble(), radius, 11.5)
                                val weakDirection = estimateOrientation(pixels, width, height, startX, startY, secondPeak.toDouble(), radius, 5.5)
                                val strongScore = segmentScores[stronger] * 2.5
                                val total = bestEdge * 0.6 + (segmentScores[secondPeak] * 1.5 + strongScore)
                                val candidate = AimCandidate(tip, empty, heading, Vector2D(startX, startY), listOf(strongDirection, weakDirection), null, false)
                                // Returns on the first pair that yields a direction; later pairs
                                // are not compared.
                                return Pair(candidate, total)
                            }
                        }
                    }
                }
            }
        }
    }

    val edgeMargin = radius * 2.5
    // nearEdge is true when the start is within 2.5 radii of any side of bounds; the nested
    // negations express that OR.
    val nearEdge = !(!(startX - leftEdge < edgeMargin) && !(rightEdge - startX < edgeMargin) &&
        !(startY - topEdge < edgeMargin) && !(bottomEdge - startY < edgeMargin))
    val firstPeak = peaks[0]
    // A lone long line is accepted only near an edge, and only when the point 2 radii behind the
    // start lies within 0.7 radii of a bounds edge or past it, as checked next.
    if (nearEdge && segmentScores[firstPeak] >= 16.0 && lineLengths[firstPeak] >= 4.5 * radius && peaks.size == 1) {
        val peakAngle = firstPeak.toDouble()
        val backRadians = Math.toRadians((peakAngle + 180.0) % 360.0)
        val backDistance = radius * 2.0
        val backX = cos(backRadians) * backDistance + startX
        val backY = sin(backRadians) * backDistance + startY
        val inset = 0.7 * radius
        if (backX <= leftEdge + inset || backX >= rightEdge - inset || backY <= topEdge + inset || backY >= bottomEdge - inset) {
            val direction = estimateOrientation(pixels, width, height, startX, startY, peakAngle, radius, 18.0)
            val reversed = direction + PI
            val heading = atan2(sin(reversed), cos(reversed))
            val tipDistance = max(radius * 5.0, lineLengths[firstPeak])
            val tipX = cos(direction) * tipDistance + startX
            val tipY = sin(direction) * tipDistance + startY
            val tip = Vector2D(tipX, tipY)
            val hitsScore = segmentScores[firstPeak] * 3.2
            val total = lineLengths[firstPeak] / radius * 2.0 + hitsScore
            // No side directions are known in this case, so that list is empty.
            val candidate = AimCandidate(tip, empty, heading, Vector2D(startX, startY), empty, null, false)
            return Pair(candidate, total)
        }
    }

    // A single peak that failed the edge case yields no candidate.
    if (peaks.size < 2) {
        return null
    }

    var bestPeak = -1
    for (peak in peaks) {
        // Length in pixels times 1.5 plus twice the hit count picks the main ray; this ranking is
        // not scaled by radius, unlike the threshold below.
        val rayScore = lineLengths[peak] * 1.5 + segmentScores[peak] * 2.0
        if (rayScore > bestRayScore) {
            bestPeak = peak
            bestRayScore = rayScore
        }
    }
    // The chosen ray must also reach 3.2 radii and 9 hits.
    if (bestPeak != -1 && !(lineLengths[bestPeak] < radius * 3.2) && !(segmentScores[bestPeak] < 9.0)) {
        val peakAngle = bestPeak.toDouble()
        val opposite = ((peakAngle + 180.0) % 360.0 + 360.0) % 360.0
        var bestRing = -9999.0
        var sidePeak = -1
        for (peak in peaks) {
            if (peak != bestPeak) {
                val sideAngle = peak.toDouble()
                // Side rays must lie within 89 degrees of opposite; the one with the highest ring
                // score is kept.
                if (angularDistance(sideAngle, opposite) < 89.0) {
                    val ring = scoreRingBrightness(pixels, width, height, startX, startY, Math.toRadians(sideAngle), radius, center[0], center[1], center[2])
                    if (ring > bestRing) {
                        bestRing = ring
                        sidePeak = peak
                    }
                }
            }
        }
        // A best side ring score below 15 rejects the candidate.
        if (sidePeak != -1 && !(bestRing < 15.0)) {
            val direction = estimateOrientation(pixels, width, height, startX, startY, peakAngle, radius, 18.0)
            val reversed = direction + PI
            val heading = atan2(sin(reversed), cos(reversed))
            val tipDistance = max(radius * 4.0, lineLengths[bestPeak])
            val tipX = cos(direction) * tipDistance + startX
            val tipY = sin(direction) * tipDistance + startY
            val tip = Vector2D(tipX, tipY)
            val sideDirection = estimateOrientation(pixels, width, height, startX, startY, sidePeak.toDouble(), radius, 11.5)
            val hitsScore = segmentScores[bestPeak] * 3.0
            val lengthScore = lineLengths[bestPeak] / radius * 2.0 + hitsScore
            val total = segmentScores[sidePeak] * 2.0 + lengthScore
            val candidate = AimCandidate(tip, empty, heading, Vector2D(startX, startY), listOf(sideDirection), null, false)
            return Pair(candidate, total)
        }
    }
    return null
}

/**
 * Folds the context's elements starting from 0 with CoroutineKey.countElements; the !! throws
 * NullPointerException if the fold gives null.
 */
val CoroutineContext.coroutineResult: Any
    get() {
        return fold(0, CoroutineKey.countElements)!!
    }

/**
 * Smallest angle between two directions in degrees, 0 to 180. Example: 350 and 10 differ by 340,
 * which folds to 20; taking abs before % keeps a negative difference in range too.
 */
fun angularDistance(firstAngle: Double, secondAngle: Double): Double {
    val diff = abs(firstAngle - secondAngle) % 360.0
    return if (diff > 180.0) 360.0 - diff else diff
}

/**
 * Frames of the helpers class are cut so the trace begins at the code that read the property.
 */
fun throwUninitializedPropertyAccessException(name: String) {
    val uninitializedPropertyAccessException =
        UninitializedPropertyAccessException("lateinit property $name has not been initialized")
    uninitializedPropertyAccessException.trimStackTrace(helpersClassName)
    throw uninitializedPropertyAccessException
}

/**
 * Adds solver equations that place every chain of the container in one orientation: 0 uses the
 * horizontal chains with anchors 0 and 1, any other value the vertical chains with anchors 2 and
 * 3. A chain's members, visible ends, match widgets and weights are gathered once and cached in
 * its ChainHead. Then each widget's start is tied to what precedes it, the outer ends to the
 * chain's targets, weighted widgets are sized against each other, and spacing follows the head's
 * style: packed, spread or spread inside.
 */
fun applyChainConstraints(
    constraintWidgetContainer: ConstraintWidgetContainer,
    system: LinearSystem,
    orientation: Int
) {
    val chainCount: Int
    val chains: Array<ChainHead>
    val anchorIndex: Int

    if (orientation == 0) {
        chainCount = constraintWidgetContainer.horizontalChainCount
        chains = constraintWidgetContainer.horizontalChains
        anchorIndex = 0
    } else {
        chainCount = constraintWidgetContainer.verticalChainCount
        chains = constraintWidgetContainer.verticalChains
        anchorIndex = 2
    }

    for (chainIndex in 0 until chainCount) {
        val chain = chains[chainIndex]
        val firstWidget = chain.first
        var unresolvedEnd: SolverVariable? = null

        // Collect the chain members and their match-constraint weights once.
        if (!chain.defined) {
            val chainOrientation = chain.orientation
            var offset = chainOrientation * 2
            var widget: ConstraintWidget = firstWidget
            var previous: ConstraintWidget = widget
            var done = false
            // Walks the chain from its first widget. The next widget is the owner of the current
            // end anchor's target, but only when that owner's start anchor points back at the
            // current widget; a one-way link ends the chain.
            while (!done) {
                chain.widgetCount++
                widget.nextChainWidgets[chainOrientation] = null
                widget.nextMatchWidgets[chainOrientation] = null
                val visibility = widget.visibility
                val anchors = widget.anchors
                // Widgets with visibility 8 are still counted and linked, but never become first
                // or last visible or join the match list.
                if (visibility != 8) {
                    widget.markInChain(chainOrientation)
                    anchors[offset].margin()
                    val endOffset = offset + 1
                    anchors[endOffset].margin()
                    anchors[offset].margin()
                    anchors[endOffset].margin()
                    if (chain.firstVisible == null) {
                        chain.firstVisible = widget
                    }
                    chain.lastVisible = widget
                    val behavior = widget.dimensionBehaviors[chainOrientation]
                    // Only widgets with dimension behaviour 3 and match default 0, 2 or 3 join the
                    // match list; negative weights are kept out of totalWeight.
                    if (behavior == 3) {
                        val matchDefault = widget.resolvedMatchDefaults[chainOrientation]
                        if (matchDefault == 0 || matchDefault == 3 || matchDefault == 2) {
                            chain.matchCount++
                            val weight = widget.weights[chainOrientation]
                            if (weight > 0.0f) {
                                chain.totalWeight += weight
                            }
                            // Weight distribution uses only match defaults 0 and 3; a negative
                            // weight marks the chain as having undefined weights, zero or positive
                            // as having defined ones.
                            if (widget.visibility != 8 && behavior == 3 && (matchDefault == 0 || matchDefault == 3)) {
                                if (weight < 0.0f) {
                                    chain.hasUndefinedWeights = true
                                } else {
                                    chain.hasDefinedWeights = true
                                }
                                if (chain.weightedWidgets == null) {
                                    chain.weightedWidgets = ArrayList()
                                }
                                chain.weightedWidgets!!.add(widget)
                            }
                            if (chain.firstMatch == null) {
                                chain.firstMatch = widget
                            }
                            val lastMatch = chain.lastMatch
                            if (lastMatch != null) {
                                // Links consecutive match widgets through nextMatchWidgets so they
                                // can be followed without the rest of the chain.
                                lastMatch.nextMatchWidgets[chainOrientation] = widget
                            }
                            chain.lastMatch = widget
                        }
                        if (chainOrientation == 0) {
                            if (widget.matchDefaultWidth == 0 && widget.matchMinWidth == 0) {
                                widget.matchMaxWidth
                            }
                        } else if (widget.matchDefaultHeight == 0 && widget.matchMinHeight == 0) {
                            widget.matchMaxHeight
                        }
                    }
                }
                // On the first pass previous and widget are the same object, so only later widgets
                // get linked from their predecessor.
                if (previous !== widget) {
                    previous.nextChainWidgets[chainOrientation] = widget
                }
                val target = anchors[offset + 1].target
                var next: ConstraintWidget?
                if (target != null) {
                    next = target.owner
                    val back = next.anchors[offset].target
                    if (back == null || back.owner !== widget) {
                        next = null
                    }
                } else {
                    next = null
                }
                // With no next widget, widget stays on the last member, which becomes chain.last.
                if (next == null) {
                    next = widget
                    done = true
                }
                previous = widget
                widget = next
            }
            val firstVisible = chain.firstVisible
            if (firstVisible != null) {
                firstVisible.anchors[offset].margin()
            }
            val lastVisible = chain.lastVisible
            if (lastVisible != null) {
                offset++
                lastVisible.anchors[offset].margin()
            }
            chain.last = widget
            // A horizontal chain in RTL takes its last widget as head, so style and bias come from
            // that end.
            if (chainOrientation == 0 && chain.rtl) {
                chain.head = widget
            } else {
                chain.head = firstWidget
            }
            // Mixing defined and undefined weights switches the weight pass below into its complex
            // mode.
            chain.hasComplexWeights = chain.hasDefinedWeights && chain.hasUndefinedWeights
        }
        // Later calls skip the gathering above and reuse the cached values.
        chain.defined = true

        val last = chain.last
        val firstVisible = chain.firstVisible
        val lastVisible = chain.lastVisible
        val head = chain.head
        var totalWeight = chain.totalWeight
        val isWrapContent = constraintWidgetContainer.dimensionBehaviors[orientation] == 2
        val isSpread: Boolean
        val isSpreadInside: Boolean
        val isPacked: Boolean
        if (orientation == 0) {
            val horizontalStyle = head.horizontalChainStyle
            isSpread = horizontalStyle == 0
            isSpreadInside = horizontalStyle == 1
            isPacked = horizontalStyle == 2
        } else {
            val verticalStyle = head.verticalChainStyle
            isSpread = verticalStyle == 0
            isSpreadInside = verticalStyle == 1
            isPacked = verticalStyle == 2
        }

        val containerAnchors = constraintWidgetContainer.anchors
        var current: ConstraintWidget = firstWidget
        var done = false
        while (!done) {
            val currentStart = current.anchors[anchorIndex]
            // In a packed chain the first widget and the first visible one keep strength 1 and the
            // others get 5; other styles use 4.
            var strength = if (isPacked) 1 else 4
            var margin = currentStart.margin()
            val behaviors = current.dimensionBehaviors
            val isMatchSpread = behaviors[orientation] == 3 && current.resolvedMatchDefaults[orientation] == 0
            val startTarget = currentStart.target
            // A widget after the first adds the margin of the anchor its start points to, so gaps
            // include both sides' margins.
            if (startTarget != null && current !== firstWidget) {
                margin = startTarget.margin() + margin
            }
            if (isPacked && current !== firstWidget && current !== firstVisible) {
                strength = 5
            }
            val target = currentStart.target
            if (target != null) {
                if (current === firstVisible) {
                    // The first visible widget's start is kept at least margin past its target
                    // with strength 6, other widgets with 8; every linked start also gets an upper
                    // bound, relaxed to 5 for spread match widgets outside packed chains.
                    system.addGreaterThan(currentStart.solverVariable, target.solverVariable, margin, 6)
                } else {
                    system.addGreaterThan(currentStart.solverVariable, target.solverVariable, margin, 8)
                }
                val lowerStrength = if (isMatchSpread && !isPacked) 5 else strength
                system.addLowerThan(currentStart.solverVariable, target.solverVariable, margin, lowerStrength)
            }
            val currentAnchors = current.anchors
            // When the container wraps its content, each visible widget with behaviour 3 gets its
            // end at or after its begin, and every widget start stays at or after the container's
            // start.
            if (isWrapContent) {
                if (current.visibility != 8 && behaviors[orientation] == 3) {
                    system.addGreaterThan(currentAnchors[anchorIndex + 1].solverVariable, currentAnchors[anchorIndex].solverVariable, 0, 5)
                }
                system.addGreaterThan(currentAnchors[anchorIndex].solverVariable, containerAnchors[anchorIndex].solverVariable, 0, 8)
            }
            val endTarget = currentAnchors[anchorIndex + 1].target
            var next: ConstraintWidget?
            if (endTarget != null) {
                next = endTarget.owner
                val back = next.anchors[anchorIndex].target
                if (back == null || back.owner !== current) {
                    next = null
                }
            } else {
                next = null
            }
            if (next != null) {
                current = next
            } else {
                done = true
            }
        }

        // Ties the last visible widget's end to the chain's end target with an equality of
        // strength 6, after an extra upper bound when that target belongs to the container.
        if (lastVisible != null) {
            val endIndex = anchorIndex + 1
            if (last.anchors[endIndex].target != null) {
                val visibleEnd = lastVisible.anchors[endIndex]
                if (lastVisible.dimensionBehaviors[orientation] == 3 && lastVisible.resolvedMatchDefaults[orientation] == 0 &&
                    !isPacked && visibleEnd.target!!.owner === constraintWidgetContainer
                ) {
                    system.addLowerThan(visibleEnd.solverVariable, visibleEnd.target!!.solverVariable, -visibleEnd.margin(), 5)
                } else if (isPacked) {
                    val endTarget = visibleEnd.target!!
                    if (endTarget.owner === constraintWidgetContainer) {
                        system.addLowerThan(visibleEnd.solverVariable, endTarget.solverVariable, -visibleEnd.margin(), 4)
                    }
                }
                system.addEquality(visibleEnd.solverVariable, last.anchors[endIndex].target!!.solverVariable, -visibleEnd.margin(), 6)
            }
        }

        // A wrap-content container's end must lie past the chain's last end plus its margin.
        if (isWrapContent) {
            val endIndex = anchorIndex + 1
            val containerEnd = containerAnchors[endIndex].solverVariable
            val lastEnd = last.anchors[endIndex]
            system.addGreaterThan(containerEnd, lastEnd.solverVariable, lastEnd.margin(), 8)
        }

        // Distribute space between weighted match-constraint widgets.
        val weightedChain = chain.weightedWidgets
        // Sizes weighted match widgets in proportion to their weights. Each pair of consecutive
        // weighted widgets yields one row with +1 and -1 on the previous begin and end and +ratio
        // and -ratio on the child end and begin, relating previous size to ratio times child size,
        // where ratio is lastWeight over weight. Example: weights 1 and 2 give ratio 0.5, so the
        // first widget is half the size of the second.
        if (weightedChain != null) {
            val chainSize = weightedChain.size
            if (chainSize > 1) {
                // With only undefined weights every match widget counts as weight 1, so
                // totalWeight becomes the match count.
                if (chain.hasUndefinedWeights && !chain.hasComplexWeights) {
                    totalWeight = chain.matchCount.toFloat()
                }
                var previousChild: ConstraintWidget? = null
                var lastWeight = 0.0f
                for (childIndex in 0 until chainSize) {
                    val child = weightedChain[childIndex] as ConstraintWidget
                    var weight = child.weights[orientation]
                    val childAnchors = child.anchors
                    if (weight < 0.0f) {
                        // In complex mode a widget with undefined weight gets its end held below
                        // its begin and takes no part in the ratios.
                        if (chain.hasComplexWeights) {
                            system.addLowerThan(childAnchors[anchorIndex + 1].solverVariable, childAnchors[anchorIndex].solverVariable, 0, 4)
                            continue
                        }
                        weight = 1.0f
                    }

                    // A zero weight holds the widget's end below its begin with strength 8 and
                    // does not become a ratio partner.
                    if (weight == 0.0f) {
                        system.addLowerThan(childAnchors[anchorIndex + 1].solverVariable, childAnchors[anchorIndex].solverVariable, 0, 8)
                    } else {
                        if (previousChild != null) {
                            val previousAnchors = previousChild.anchors
                            val previousBegin = previousAnchors[anchorIndex].solverVariable
                            val endIndex = anchorIndex + 1
                            val previousEnd = previousAnchors[endIndex].solverVariable
                            val childBegin = childAnchors[anchorIndex].solverVariable
                            val childEnd = childAnchors[endIndex].solverVariable
                            val row = system.createRow()
                            row.constantValue = 0.0f
                            // Equal weights, or a zero total, reduce the row to equal sizes.
                            if (totalWeight != 0.0f && lastWeight != weight) {
                                if (lastWeight == 0.0f) {
                                    row.variables.put(previousBegin, 1.0f)
                                    row.variables.put(previousEnd, -1.0f)
                                } else if (weight == 0.0f) {
                                    row.variables.put(childBegin, 1.0f)
                                    row.variables.put(childEnd, -1.0f)
                                } else {
                                    val ratio = lastWeight / totalWeight / (weight / totalWeight)
                                    row.variables.put(previousBegin, 1.0f)
                                    row.variables.put(previousEnd, -1.0f)
                                    row.variables.put(childEnd, ratio)
                                    row.variables.put(childBegin, -ratio)
                                }
                            } else {
                                row.variables.put(previousBegin, 1.0f)
                                row.variables.put(previousEnd, -1.0f)
                                row.variables.put(childEnd, 1.0f)
                                row.variables.put(childBegin, -1.0f)
                            }
                            system.addConstraint(row)
                        }
                        lastWeight = weight
                        previousChild = child
                    }
                }
            }
        }

        // A packed chain, or one with a single visible widget, is centred as a block between the
        // chain's outer targets using the head's bias, with strength 7.
        if (firstVisible != null && (firstVisible === lastVisible || isPacked)) {
            val chainBegin = firstWidget.anchors[anchorIndex]
            val endIndex = anchorIndex + 1
            val chainEnd = last.anchors[endIndex]
            val beginTarget = chainBegin.target?.solverVariable
            val endTarget = chainEnd.target?.solverVariable
            val visibleBegin = firstVisible.anchors[anchorIndex]
            val visibleEnd = lastVisible!!.anchors[endIndex]
            if (beginTarget != null && endTarget != null) {
                val bias = if (orientation == 0) head.horizontalBias else head.verticalBias
                val beginMargin = visibleBegin.margin()
                val endMargin = visibleEnd.margin()
                system.addCentering(visibleBegin.solverVariable, beginTarget, beginMargin, bias, endTarget, visibleEnd.solverVariable, endMargin, 7)
            }
        } else if (isSpread && firstVisible != null) {
            val matchCount = chain.matchCount
            val allMatch = matchCount > 0 && chain.widgetCount == matchCount
            var previous: ConstraintWidget = firstVisible
            var widget: ConstraintWidget? = previous
            while (widget != null) {
                var next = widget.nextChainWidgets[orientation]
                // Members with visibility 8 are skipped when finding the next widget.
                while (next != null && next.visibility == 8) {
                    next = next.nextChainWidgets[orientation]
                }
                if (next != null || widget === lastVisible) {
                    val widgetAnchors = widget.anchors
                    val begin = widgetAnchors[anchorIndex]
                    val beginVariable = begin.solverVariable
                    var beginTarget: SolverVariable? = begin.target?.solverVariable
                    if (previous !== widget) {
                        beginTarget = previous.anchors[anchorIndex + 1].solverVariable
                    } else if (widget === firstVisible && previous === widget) {
                        beginTarget = firstWidget.anchors[anchorIndex].target?.solverVariable
                    }
                    var beginMargin = begin.margin()
                    val endIndex = anchorIndex + 1
                    var endMargin = widgetAnchors[endIndex].margin()
                    val nextAnchor: ConstraintAnchor?
                    val nextVariable: SolverVariable?
                    val endVariable: SolverVariable?
                    if (next != null) {
                        nextAnchor = next.anchors[anchorIndex]
                        nextVariable = nextAnchor.solverVariable
                        endVariable = widgetAnchors[endIndex].solverVariable
                    } else {
                        nextAnchor = last.anchors[endIndex].target
                        nextVariable = nextAnchor?.solverVariable
                        endVariable = widgetAnchors[endIndex].solverVariable
                    }
                    if (nextAnchor != null) {
                        endMargin = nextAnchor.margin() + endMargin
                    }
                    beginMargin += previous.anchors[endIndex].margin()
                    if (beginVariable != null && beginTarget != null && nextVariable != null && endVariable != null) {
                        val startFinal = if (widget === firstVisible) firstVisible.anchors[anchorIndex].margin() else beginMargin
                        if (widget === lastVisible) {
                            endMargin = lastVisible.anchors[endIndex].margin()
                        }
                        system.addCentering(beginVariable, beginTarget, startFinal, 0.5f, nextVariable, endVariable, endMargin, if (allMatch) 8 else 5)
                    }
                }
                // previous never becomes a widget with visibility 8, so the next gap is measured
                // from the last visible one.
                var settled: ConstraintWidget = widget
                if (settled.visibility == 8) {
                    settled = previous
                }
                previous = settled
                widget = next
            }
        } else if (isSpreadInside && firstVisible != null) {
            val matchCount = chain.matchCount
            val allMatch = matchCount > 0 && chain.widgetCount == matchCount
            var previous: ConstraintWidget = firstVisible
            var widget: ConstraintWidget? = previous
            while (widget != null) {
                var next = widget.nextChainWidgets[orientation]
                while (next != null && next.visibility == 8) {
                    next = next.nextChainWidgets[orientation]
                }
                if (widget !== firstVisible && widget !== lastVisible && next != null) {
                    // The last visible widget is constrained separately below.
                    if (next === lastVisible) {
                        next = null
                    }
                    val widgetAnchors = widget.anchors
                    val begin = widgetAnchors[anchorIndex]
                    val beginVariable = begin.solverVariable
                    val endIndex = anchorIndex + 1
                    val previousEnd = previous.anchors[endIndex].solverVariable
                    val beginMargin = begin.margin()
                    val endMargin = widgetAnchors[endIndex].margin()
                    val nextBegin: ConstraintAnchor?
                    val nextVariable: SolverVariable?
                    val nextTarget: SolverVariable?
                    if (next != null) {
                        nextBegin = next.anchors[anchorIndex]
                        nextVariable = nextBegin.solverVariable
                        nextTarget = nextBegin.target?.solverVariable
                    } else {
                        nextBegin = lastVisible!!.anchors[anchorIndex]
                        nextVariable = nextBegin?.solverVariable
                        nextTarget = widgetAnchors[endIndex].solverVariable
                    }
                    val resolvedEndMargin = if (nextBegin != null) nextBegin.margin() + endMargin else endMargin
                    val startMargin = previous.anchors[endIndex].margin() + beginMargin
                    val strategy = if (allMatch) 8 else 4
                    if (beginVariable != null && previousEnd != null && nextVariable != null && nextTarget != null) {
                        system.addCentering(beginVariable, previousEnd, startMargin, 0.5f, nextVariable, nextTarget, resolvedEndMargin, strategy)
                    }
                }
                if (widget.visibility != 8) {
                    previous = widget
                }
                widget = next
            }
            // The outer visible widgets are held at the chain targets with strength 5; a single
            // visible widget is centred between them instead.
            val visibleBegin = firstVisible.anchors[anchorIndex]
            val beginTarget = firstWidget.anchors[anchorIndex].target
            val endIndex = anchorIndex + 1
            val visibleEnd = lastVisible!!.anchors[endIndex]
            val endTarget = last.anchors[endIndex].target
            if (beginTarget != null) {
                if (firstVisible !== lastVisible) {
                    system.addLowerThan(visibleBegin.solverVariable, beginTarget.solverVariable, visibleBegin.margin(), 5)
                } else if (endTarget != null) {
                    system.addCentering(
                        visibleBegin.solverVariable,
                        beginTarget.solverVariable,
                        visibleBegin.margin(),
                        0.5f,
                        visibleEnd.solverVariable,
                        endTarget.solverVariable,
                        visibleEnd.margin(),
                        5
                    )
                }
            }
            if (endTarget != null && firstVisible !== lastVisible) {
                system.addLowerThan(visibleEnd.solverVariable, endTarget.solverVariable, -visibleEnd.margin(), 5)
            }
        }

        // For spread styles with two or more visible widgets the whole run is also centred between
        // the first visible start target and the chain's end target, taken from chain.last when
        // the last member is hidden.
        if ((isSpread || isSpreadInside) && firstVisible != null && firstVisible !== lastVisible) {
            val visibleAnchors = firstVisible.anchors
            val begin = visibleAnchors[anchorIndex]
            val endIndex = anchorIndex + 1
            var end = lastVisible!!.anchors[endIndex]
            val beginTarget = begin.target?.solverVariable
            var endTarget = end.target?.solverVariable
            if (last !== lastVisible) {
                val lastTarget = last.anchors[endIndex].target
                if (lastTarget != null) {
                    unresolvedEnd = lastTarget.solverVariable
                }
                endTarget = unresolvedEnd
            }
            if (firstVisible === lastVisible) {
                end = visibleAnchors[endIndex]
            }
            if (beginTarget != null && endTarget != null) {
                val beginMargin = begin.margin()
                val endMargin = lastVisible.anchors[endIndex].margin()
                system.addCentering(begin.solverVariable, beginTarget, beginMargin, 0.5f, endTarget, end.solverVariable, endMargin, 5)
            }
        }
    }
}

/**
 * Copies the collection into an Object array, sized by size but filled by following the iterator:
 * fewer elements trim the array, more make it grow by half. Example: size 4 but 5 elements: after
 * the fourth the array grows to (4 times 3 plus 1) shifted right by one = 6, and after the fifth
 * it is trimmed to 5. An empty collection returns the shared emptyObjects array.
 */
fun Collection<*>.toObjectArray(): Array<Any?> {
    val size = size
    var result = emptyObjects
    if (size == 0) return result

    val iterator = iterator()
    if (!iterator.hasNext()) {
        return result
    }

    result = arrayOfNulls(size)
    var itemIndex = 0
    while (true) {
        val nextIndex = itemIndex + 1
        result[itemIndex] = iterator.next()
        if (nextIndex >= result.size) {
            if (!iterator.hasNext()) {
                return result
            }
            val growthTarget = (nextIndex * 3 + 1).ushr(1)
            val targetSize = when {
                growthTarget > nextIndex -> growthTarget
                // When growth by half no longer exceeds the current length, the array jumps to
                // 2147483645; once it is that long no more growth is possible and OutOfMemoryError
                // is thrown.
                nextIndex < 2147483645 -> 2147483645
                else -> throw OutOfMemoryError()
            }
            result = Arrays.copyOf(result, targetSize)
        } else if (!iterator.hasNext()) {
            result = Arrays.copyOf(result, nextIndex)
            return result
        }
        itemIndex = nextIndex
    }
}

/**
 * Null-safe equality: two nulls are equal, otherwise equals of the first decides.
 */
fun areEqual(first: Any?, second: Any?): Boolean {
    return if (first == null) second == null else first == second
}

/**
 * Fills the given array when it is large enough, otherwise a new array of the same component type
 * with the collection's size. When the given array has room to spare, the slot right after the
 * last element is set to null; an empty collection nulls only slot 0. Extra or missing iterator
 * elements are handled as in toObjectArray.
 */
@Suppress("UNCHECKED_CAST")
fun Collection<*>.toTypedArray(array: Array<Any?>): Array<Any?> {
    var result = array
    val size = size
    if (size == 0) {
        if (result.isNotEmpty()) {
            result[0] = null
        }
        return result
    }

    val iterator = iterator()
    if (!iterator.hasNext()) {
        if (result.isNotEmpty()) {
            result[0] = null
        }
        return result
    }

    var target: Array<Any?>
    if (size <= result.size) {
        target = result
    } else {
        val instance = java.lang.reflect.Array.newInstance(result.javaClass.componentType, size)
        target = instance as Array<Any?>
    }

    var itemIndex = 0
    while (true) {
        val nextIndex = itemIndex + 1
        target[itemIndex] = iterator.next()
        if (nextIndex >= target.size) {
            if (!iterator.hasNext()) {
                result = target
                return result
            }
            val growthTarget = (nextIndex * 3 + 1).ushr(1)
            val targetSize = when {
                growthTarget > nextIndex -> growthTarget
                nextIndex < 2147483645 -> 2147483645
                else -> throw OutOfMemoryError()
            }
            target = Arrays.copyOf(target, targetSize)
        } else if (!iterator.hasNext()) {
            // The caller's own array comes back with a null terminator; a new or grown array that
            // ended early is trimmed to the elements read.
            if (target === result) {
                result[nextIndex] = null
                return result
            }
            result = Arrays.copyOf(target, nextIndex)
            return result
        }
        itemIndex = nextIndex
    }
}

/**
 * Throws NullPointerException for null, with the helpers class frames cut from its trace so it
 * starts at the caller.
 */
fun requireNonNull(value: Any?) {
    if (value == null) {
        NullPointerException().also { exception ->
            exception.trimStackTrace(helpersClassName)
            throw exception
        }
    }
}

/**
 * Same as requireNonNull but carrying the given message.
 */
fun requireNonNullWithMessage(value: Any?, message: String) {
    if (value == null) {
        NullPointerException(message).also { exception ->
            exception.trimStackTrace(helpersClassName)
            throw exception
        }
    }
}

/**
 * Applies the materialThemeOverlay from attrs or the default style to a context. A new HostContext
 * is made only when the overlay is non-zero and the context is not already a HostContext with that
 * same theme, which stops repeated wrapping. The view's own theme attribute, android:theme first
 * and the app theme attribute second, is then applied with force so it overrides the overlay.
 * Otherwise the original context is returned.
 */
fun wrapWithThemeOverlay(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int
): Context {
    val themeOverlay = context.obtainStyledAttributes(
        attrs,
        themeOverlayAttrs,
        defStyleAttr,
        defStyleRes
    )
    val materialThemeOverlay = themeOverlay.getResourceId(0, 0)
    themeOverlay.recycle()

    val alreadyApplied = context is HostContext && context.themeResId == materialThemeOverlay
    if (materialThemeOverlay != 0 && !alreadyApplied) {
        val layoutInflaterContext = HostContext(context, materialThemeOverlay)
        val contextAttrs = context.obtainStyledAttributes(attrs, themeAttrs)
        var theme = contextAttrs.getResourceId(0, 0)
        val fallbackTheme = contextAttrs.getResourceId(1, 0)
        contextAttrs.recycle()
        if (theme == 0) {
            theme = fallbackTheme
        }
        if (theme != 0) {
            layoutInflaterContext.theme.applyStyle(theme, true)
        }
        return layoutInflaterContext
    }

    return context
}

fun requireParameterNotNull(value: Any?, message: String) {
    if (value == null) {
        NullPointerException("$message must not be null").also { exception ->
            exception.trimStackTrace(helpersClassName)
            throw exception
        }
    }
}

/**
 * Installs the app's baseline profile into the runtime's current-profile file, reporting each
 * outcome to callback by code. Unless force is set, it stops when the stored lastUpdateTime
 * matches the package. It then needs a desired profile version and a writable or creatable target
 * file, reads dexopt/baseline.prof from assets (with the profm metadata on API 31 to 34),
 * transcodes it to that version in memory, writes it, records the timestamp and reports. A failure
 * at any step reports its code and leaves nothing written, and ProfileResultReporter is told at
 * every exit.
 */
fun installBaselineProfile(
    context: Context,
    executor: Executor,
    callback: ProfileCallback,
    force: Boolean
) {
    val applicationContext = context.applicationContext
    val packageName = applicationContext.packageName
    val appInfo = applicationContext.applicationInfo
    val assetManager = applicationContext.assets
    // Only the file name of the installed APK is kept; readProfile receives it through
    // profileInstaller.apkName.
    val apkName = File(appInfo.sourceDir).name
    val packageManager = context.packageManager

    val packageInfo = try {
        packageManager.getPackageInfo(packageName, 0)
    } catch (exception: PackageManager.NameNotFoundException) {
        callback.onResultReceived(7, exception)
        ProfileResultReporter.reportInstallResult(context, false)
        return
    }

    val filesDir = context.filesDir
    // With force the marker check is skipped, so a forced call always rewrites the profile.
    if (!force) {
        val metadataFile = File(filesDir, "profileinstaller_profileWrittenFor_lastUpdateTime.dat")
        var isWritten = false
        if (metadataFile.exists()) {
            val lastUpdateTime = try {
                DataInputStream(FileInputStream(metadataFile)).use { input ->
                    input.readLong()
                }
            } catch (_: IOException) {
                null
            }
            if (lastUpdateTime != null) {
                // Equal times mean this exact install already has its profile; an unreadable
                // record counts as not written.
                isWritten = lastUpdateTime == packageInfo.lastUpdateTime
                if (isWritten) {
                    callback.onResultReceived(2, null)
                }
            }
        }

        if (isWritten) {
            context.packageName
            ProfileResultReporter.reportInstallResult(context, false)
            return
        }
    }

    context.packageName
    val sdkInt = Build.VERSION.SDK_INT
    // The profile goes to the runtime's current-profile directory for user 0, in a folder named
    // after the package.
    val profileFile = File(File("/data/misc/profiles/cur/0", packageName), "primary.prof")
    val profileInstaller = BaselineProfileWriter(assetManager, executor, callback, apkName, profileFile)

    val deviceApi = profileInstaller.desiredVersion
    // A null desiredVersion means no supported profile format on this platform, so nothing is
    // written.
    if (deviceApi == null) {
        profileInstaller.postResult(3, sdkInt)
        val didWriteProfile = false
        // didWriteProfile is false on this path, so skipDiagnostics is false too.
        val skipDiagnostics = didWriteProfile && force
        ProfileResultReporter.reportInstallResult(context, skipDiagnostics)
        return
    }

    if (profileFile.exists()) {
        if (!profileFile.canWrite()) {
            profileInstaller.postResult(4, null)
            val didWriteProfile = false
            val skipDiagnostics = didWriteProfile && force
            ProfileResultReporter.reportInstallResult(context, skipDiagnostics)
            return
        }
    } else {
        try {
            profileFile.createNewFile()
        } catch (_: IOException) {
            profileInstaller.postResult(4, null)
            val didWriteProfile = false
            val skipDiagnostics = didWriteProfile && force
            ProfileResultReporter.reportInstallResult(context, skipDiagnostics)
            return
        }
    }

    // deviceSupportsAot is set here, before any transcode or write, so the later guards find it
    // true.
    profileInstaller.deviceSupportsAot = true
    val magic = ProfileCodec.profileMagic
    val baseInput: FileInputStream? = try {
        profileInstaller.openStreamFromAssets(assetManager, "dexopt/baseline.prof")
    } catch (exception: FileNotFoundException) {
        callback.onResultReceived(6, exception)
        null
    } catch (exception: IOException) {
        callback.onResultReceived(7, exception)
        null
    }
    if (baseInput != null) {
        profileInstaller.profile = try {
            // The first 4 bytes must equal the profile magic and the next 4 are the version handed
            // to readProfile; a mismatch throws IllegalStateException, reported as code 8.
            if (!Arrays.equals(magic, CommonUtils.readBytes(baseInput, 4))) {
                throw IllegalStateException("Invalid magic")
            }
            ProfileCodec.readProfile(baseInput, CommonUtils.readBytes(baseInput, 4), profileInstaller.apkName)
        } catch (exception: IOException) {
            callback.onResultReceived(7, exception)
            null
        } catch (exception: IllegalStateException) {
            callback.onResultReceived(8, exception)
            null
        } finally {
            try {
                baseInput.close()
            } catch (exception: IOException) {
                callback.onResultReceived(7, exception)
            }
        }
    }

    val baseProfile = profileInstaller.profile
    // Metadata is read only on API 31 to 34 and only when a base profile was parsed; its result
    // replaces profile, and a bad magic there discards the profile altogether.
    if (baseProfile != null && Build.VERSION.SDK_INT in 31..34) {
        try {
            profileInstaller.openStreamFromAssets(assetManager, "dexopt/baseline.profm")?.use { metaInput ->
                if (!Arrays.equals(ProfileCodec.metadataMagic, CommonUtils.readBytes(metaInput, 4))) {
                    throw IllegalStateException("Invalid magic")
                }
                profileInstaller.profile = ProfileCodec.readMetadata(
                    metaInput,
                    CommonUtils.readBytes(metaInput, 4),
                    deviceApi,
                    baseProfile
                )
            }
        } catch (exception: FileNotFoundException) {
            // A missing metadata file keeps the base profile and only reports code 9.
            callback.onResultReceived(9, exception)
        } catch (exception: IOException) {
            callback.onResultReceived(7, exception)
        } catch (exception: IllegalStateException) {
            profileInstaller.profile = null
            callback.onResultReceived(8, exception)
        }
    }

    val reporterCallback = profileInstaller.callback
    val profileResult = profileInstaller.profile
    if (profileResult != null) {
        val desiredVersion = profileInstaller.desiredVersion
        if (desiredVersion != null) {
            if (!profileInstaller.deviceSupportsAot) {
                throw IllegalStateException(
                    "This device doesn't support aot. Did you call deviceSupportsAotProfile()?"
                )
            }

            // run gives return@run a target, so a failed transcode skips storing
            // transcodedProfile; profile ends up null on every path out of this block.
            run {
                try {
                    ByteArrayOutputStream().use { output ->
                        output.write(magic)
                        output.write(desiredVersion)
                        if (!ProfileCodec.writeProfile(output, desiredVersion, profileResult)) {
                            reporterCallback.onResultReceived(5, null)
                            profileInstaller.profile = null
                            return@run
                        }
                        profileInstaller.transcodedProfile = output.toByteArray()
                    }
                } catch (exception: IOException) {
                    reporterCallback.onResultReceived(7, exception)
                } catch (exception: IllegalStateException) {
                    reporterCallback.onResultReceived(8, exception)
                }
                profileInstaller.profile = null
            }
        }
    }

    val resultBytes = profileInstaller.transcodedProfile
    var didWriteProfile = false
    if (resultBytes != null) {
        if (!profileInstaller.deviceSupportsAot) {
            throw IllegalStateException(
                "This device doesn't support aot. Did you call deviceSupportsAotProfile()?"
            )
        }

        try {
            // Copies the bytes to the profile file in 512-byte chunks and reports code 1 once the
            // copy finishes, before the output stream closes.
            ByteArrayInputStream(resultBytes).use { input ->
                FileOutputStream(profileInstaller.profileFile).use { output ->
                    val buffer = ByteArray(512)
                    while (true) {
                        val read = input.read(buffer)
                        if (read <= 0) break
                        output.write(buffer, 0, read)
                    }
                    profileInstaller.postResult(1, null)
                }
            }
            didWriteProfile = true
        } catch (exception: FileNotFoundException) {
            profileInstaller.postResult(6, exception)
            didWriteProfile = false
        } catch (exception: IOException) {
            profileInstaller.postResult(7, exception)
            didWriteProfile = false
        } finally {
            // Both buffers are dropped whether or not the write succeeded.
            profileInstaller.transcodedProfile = null
            profileInstaller.profile = null
        }
    }

    if (didWriteProfile) {
        // The timestamp is recorded only after a successful write, so a failed install is tried
        // again next time.
        packageInfo.writeProfileTimestamp(filesDir)
    }

    // skipDiagnostics is true only for a forced call that actually wrote the profile.
    val skipDiagnostics = didWriteProfile && force
    ProfileResultReporter.reportInstallResult(context, skipDiagnostics)
}

/**
 * Throws a NullPointerException naming the caller's class, method and the parameter when the
 * receiver is null. It scans the current thread's stack for the first frame of the helpers class,
 * steps past all consecutive frames of that class, and takes the next frame as the caller.
 * Example: frames getStackTrace, H.check, H.check, App.run give App.run.
 */
fun Any?.checkParameterNotNull(name: String) {
    if (this == null) {
        val stackTrace = Thread.currentThread().stackTrace
        val exceptionClassName = helpersClassName
        var index = 0
        while (stackTrace[index].className != exceptionClassName) {
            index++
        }
        while (stackTrace[index].className == exceptionClassName) {
            index++
        }

        val frame = stackTrace[index]
        NullPointerException(
            "Parameter specified as non-null is null: " +
                "method ${frame.className}.${frame.methodName}, parameter $name"
        ).also { exception ->
            exception.trimStackTrace(helpersClassName)
            throw exception
        }
    }
}

/**
 * Finds an emoji font content provider and returns an EmojiCompat config for it, or null.
 * Providers answering the LOAD_EMOJI_FONT action are scanned in query order and the first whose
 * application has the system flag is chosen; none gives null. The request uses the provider's
 * authority and package, the query emojicompat-emoji-font and that package's signatures as one
 * certificate set, read through a helper picked by API level.
 */
fun findEmojiFontProvider(context: Context): FontRequestEmojiCompatConfig? {
    val sdkApi: CalendarItemStyle = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        CalendarItemStyleApi28(15)
    } else {
        CalendarItemStyle(15)
    }

    val packageManager = context.packageManager
    Preconditions.checkNotNull(packageManager, "Package manager required to locate emoji font provider")
    val emojiProviderIntent = Intent("androidx.content.action.LOAD_EMOJI_FONT")
    val iterator = packageManager.queryIntentContentProviders(emojiProviderIntent, 0).iterator()

    var providerInfo: ProviderInfo?
    while (true) {
        if (!iterator.hasNext()) {
            providerInfo = null
            break
        }
        providerInfo = iterator.next().providerInfo
        // Entries without provider info are passed over.
        if (providerInfo == null) continue
        val applicationInfo = providerInfo.applicationInfo
        if (applicationInfo != null && (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 1) break
    }

    var selectedConfig: FontRequest? = null
    if (providerInfo != null) {
        try {
            val authority = providerInfo.authority
            val providerPackage = providerInfo.packageName
            val downloadInfo = sdkApi.getSignatures(packageManager, providerPackage)
            val signatures = ArrayList<ByteArray>()
            for (signature in downloadInfo) {
                signatures.add(signature.toByteArray())
            }
            selectedConfig = FontRequest(
                authority,
                providerPackage,
                "emojicompat-emoji-font",
                Collections.singletonList<List<ByteArray>>(signatures)
            )
        } catch (exception: PackageManager.NameNotFoundException) {
            // A provider package that cannot be found during the signature lookup is logged with
            // wtf and yields no config.
            Log.wtf("emoji2.text.DefaultEmojiConfig", exception)
            selectedConfig = null
        }
    }

    return selectedConfig?.let { config ->
        FontRequestEmojiCompatConfig(context, config)
    }
}

/**
 * For a path that is not a directory, delete() is called and true is returned. For a directory,
 * each listed child is processed recursively and the results are ANDed, with false when listFiles
 * gives null.
 */
fun File.deleteRecursively(): Boolean {
    if (!isDirectory()) {
        delete()
        return true
    }

    var success = true
    val files = listFiles() ?: return false
    for (file in files) {
        success = file.deleteRecursively() && success
    }
    return success
}

/**
 * Finds a white round spot and the long light line running from it, then looks along the line for
 * a ring tip and the branches leaving it, returning an AimCandidate. Grid points with mostly white
 * surroundings are merged into spot centres, and every 2 degrees around each centre is tested for
 * a straight light line. With a long enough line it searches that line for the tip and its two
 * branch directions. Otherwise, only when forceSampling is set, it takes the densest direction
 * from scoreRadialDensity and searches along it with scoreTargetRegion for a spot.
 */
fun detectTargetPattern(
    pixels: IntArray,
    width: Int,
    height: Int,
    bounds: ColorBounds,
    radius: Double,
    forceSampling: Boolean
): AimCandidate {
    val leftBound = bounds.left
    val left = leftBound.toDouble()
    val topBound = bounds.top
    val top = topBound.toDouble()
    val rightBound = bounds.right
    val right = rightBound.toDouble()
    val bottomBound = bounds.bottom
    val bottom = bottomBound.toDouble()
    // Example: radius 10 scans every 4 px and tests a disc of radius 6 around each white pixel
    // with a 3 px step.
    val scanStep = max(2, (0.4 * radius).roundToInt())
    val markerRadius = max(3, (0.55 * radius).roundToInt())
    val localStep = max(2, markerRadius / 2)
    val points = ArrayList<Vector2D>()

    val inset = 3.0
    // The scan stays 3 px inside bounds and is clamped to the image, which needs width and height
    // of at least 1.
    val startX = (left + inset).toInt().coerceIn(0, width - 1)
    val endX = (right - inset).toInt().coerceIn(0, width - 1)
    val startY = (top + inset).toInt().coerceIn(0, height - 1)
    val endY = (bottom - inset).toInt().coerceIn(0, height - 1)
    for (y in startY..endY step scanStep) {
        for (x in startX..endX step scanStep) {
            if (!isWhitePixel(width, height, x, y, pixels)) continue

            var checked = 0
            var matched = 0
            for (offsetY in -markerRadius..markerRadius step localStep) {
                for (offsetX in -markerRadius..markerRadius step localStep) {
                    // The +2 slack lets points just outside the exact circle count.
                    if (offsetY * offsetY + offsetX * offsetX > markerRadius * markerRadius + 2) continue
                    checked++
                    if (isWhitePixel(width, height, x + offsetX, y + offsetY, pixels)) {
                        matched++
                    }
                }
            }

            // At least 58% of the sampled disc must be white; with radius 10 the disc holds 13
            // points, so 8 must be white.
            if (checked > 0 && matched >= checked * 0.58) {
                points.add(Vector2D(x.toDouble(), y.toDouble()))
            }
        }
    }

    // Merge nearby white spots into cluster centres.
    val clusterDistance = 1.6 * radius
    var angles: List<Double> = emptyList()
    val centers: List<Vector2D>
    if (points.isEmpty()) {
        centers = emptyList()
    } else {
        val clusters = ArrayList<MutableList<Vector2D>>()
        // A point joins the first cluster whose first point lies within 1.6 radii, else starts a
        // new one, so the order of points decides the clusters.
        points@ for (point in points) {
            for (cluster in clusters) {
                if (cluster.first().distanceTo(point) <= clusterDistance) {
                    cluster.add(point)
                    continue@points
                }
            }
            clusters.add(arrayListOf(point))
        }
        val averaged = ArrayList<Vector2D>(clusters.size)
        for (cluster in clusters) {
            var sumX = 0.0
            for (point in cluster) {
                sumX += point.x
            }
            val averageX = sumX / cluster.size
            var sumY = 0.0
            for (point in cluster) {
                sumY += point.y
            }
            val averageY = sumY / cluster.size
            averaged.add(Vector2D(averageX, averageY))
        }
        centers = averaged
    }

    var tip: Vector2D? = null
    var bestCenter: Vector2D? = null
    var bestLength = 0.0
    var bestScore = 0.0
    var bestAngle = 0.0
    var tipDistance = -1.0
    for (center in centers) {
        val x = center.x
        val y = center.y
        for (degree in 0 until 360 step 2) {
            val angle = degree.toDouble()
            val radians = Math.toRadians(angle)
            val dirX = cos(radians)
            val dirY = sin(radians)
            val nearDistance = radius * 2.0
            val nearX = (nearDistance * dirX + x).roundToInt()
            val nearY = (nearDistance * dirY + y).roundToInt()
            val farDistance = 3.1 * radius
            val farX = (dirX * farDistance + x).roundToInt()
            val farY = (farDistance * dirY + y).roundToInt()
            // A direction is examined only when a light pixel lies near the points 2 or 3.1 radii
            // out along it.
            if (hasLightNeighbor(width, height, nearX, nearY, pixels) || hasLightNeighbor(width, height, farX, farY, pixels)) {
                // Density is measured the other way, radians plus pi, straight back through the
                // centre.
                val density = scoreRadialDensity(pixels, width, height, x, y, radians + PI, radius, bounds)
                var offset = -1.0
                while (offset <= 1.01) {
                    val candidateRadians = Math.toRadians(angle + offset)
                    val candidateX = cos(candidateRadians)
                    val candidateY = sin(candidateRadians)
                    val normalX = -candidateY
                    var distance = 1.25 * radius
                    // The line walk may run up to 1.05 times bounds.span() and stops once it is
                    // more than 5 px outside bounds.
                    val limit = bounds.span() * 1.05
                    val widthFactor = radius * 0.22
                    val stepAlong = max(1.5, widthFactor)
                    val halfWidth = max(1.2, widthFactor)
                    var lineLength = 0.0
                    var misses = 0
                    while (distance < limit) {
                        val px = distance * candidateX + x
                        val py = distance * candidateY + y
                        val pad = 5.0f
                        if (px < leftBound - pad || px > rightBound + pad || py < topBound - pad || py > bottomBound + pad) {
                            break
                        }
                        var found = false
                        var across = -halfWidth
                        // Five samples across the line, at -1, -0.5, 0, 0.5 and 1 times halfWidth;
                        // one light pixel is enough.
                        while (across <= halfWidth + 0.01) {
                            if (isLightPixel(width, height, (across * normalX + px).roundToInt(), (across * candidateX + py).roundToInt(), pixels)) {
                                found = true
                                break
                            }
                            across = 0.5 * halfWidth + across
                        }
                        if (found) {
                            lineLength = distance
                            misses = 0
                        } else if (++misses > 3) {
                            break
                        }
                        distance += stepAlong
                    }
                    // A line qualifies when it reaches 3.5 radii, or 2.2 radii if the back
                    // direction's density is at least 0.45; the score weighs density by 100 and
                    // length by 1.5 per pixel. Example: density 0.5 and length 60 px score 50 + 90
                    // = 140.
                    if (lineLength >= 3.5 * radius || lineLength >= radius * 2.2 && density >= 0.45) {
                        val score = 100.0 * density + 1.5 * lineLength
                        if (score > bestScore) {
                            bestScore = score
                            bestCenter = center
                            bestAngle = candidateRadians
                            bestLength = lineLength
                        }
                    }
                    offset += 0.2
                }
            }
        }
    }

    if (bestCenter != null && bestLength >= radius * 2.2) {
        val x = bestCenter.x
        val y = bestCenter.y
        val dirX = cos(bestAngle)
        val dirY = sin(bestAngle)
        val angleDegrees = Math.toDegrees(bestAngle)
        val ringRadius = 1.28 * radius
        // The tip search walks the chosen line from 1.8 radii to its length plus 1.8 radii and
        // tests every colourful pixel as the centre of a ring of 24 points at 1.28 radii.
        val step = max(1.0, radius * 0.14)
        var distance = radius * 1.8
        val end = bestLength + distance
        var bestRingHits = -1
        while (distance <= end) {
            val px = distance * dirX + x
            val py = distance * dirY + y
            if (isColorfulPixel(width, height, px.roundToInt(), py.roundToInt(), pixels)) {
                var ringHits = 0
                var crossHits = 0
                for (degree in 0 until 360 step 15) {
                    val ringAngle = degree.toDouble()
                    val ringRadians = Math.toRadians(ringAngle)
                    val rx = (cos(ringRadians) * ringRadius + px).roundToInt()
                    val ry = (sin(ringRadians) * ringRadius + py).roundToInt()
                    if (rx >= 0 && rx < width && ry >= 0 && ry < height) {
                        val pixel = pixels[ry * width + rx]
                        val red = (pixel shr 16) and 255
                        val green = (pixel shr 8) and 255
                        val blue = pixel and 255
                        val maxChannel = max(red, max(green, blue))
                        val minChannel = min(red, min(green, blue))
                        // A ring point is a hit when bright and near grey, and a cross hit when
                        // its angle is 25 to 155 degrees from the line axis modulo 180, so hits
                        // along the line itself do not count as crossing.
                        if (maxChannel >= 135 && minChannel >= 120 && maxChannel - minChannel < 38) {
                            ringHits++
                            val relative = abs(((ringAngle - angleDegrees) % 180.0 + 180.0) % 180.0)
                            if (relative > 25.0 && relative < 155.0) {
                                crossHits++
                            }
                        }
                    }
                }
                // Among distances with at least 5 cross hits, the first with the most ring hits
                // wins; a tip needs 8 ring hits.
                if (crossHits >= 5 && ringHits > bestRingHits) {
                    bestRingHits = ringHits
                    tipDistance = distance
                }
            }
            distance += step
        }
        if (tipDistance > 0.0 && bestRingHits >= 8) {
            tip = Vector2D(tipDistance * dirX + x, tipDistance * dirY + y)
        }
        if (tip != null) {
            val tipX = tip.x
            val tipY = tip.y
            // From the tip, every whole degree except those within 25 degrees of the way back to
            // the centre is scanned for light pixels between 1.35 and 6.5 radii.
            val backDegrees = (Math.toDegrees(bestAngle + PI) % 360.0 + 360.0) % 360.0
            val ringColor = sampleRingMedian(pixels, width, height, tipX, tipY, radius)
            val rayHits = IntArray(360)
            val rayStart = 1.35 * radius
            val rayEnd = 6.5 * radius
            val rayStep = max(1.0, 0.15 * radius)
            // Example: radius 10 gives 13.5 to 65 px in 1.5 px steps, about 34 steps, so a branch
            // needs more than round(9.6) = 10 light hits.
            val minimumHits = max(5, ((rayEnd - rayStart) / rayStep * 0.28).roundToInt())
            for (degree in 0 until 360) {
                val rayAngle = degree.toDouble()
                var difference = abs(rayAngle - backDegrees)
                if (difference > 180.0) {
                    difference = 360.0 - difference
                }
                if (!(difference < 25.0)) {
                    val rayRadians = Math.toRadians(rayAngle)
                    val rayX = cos(rayRadians)
                    val rayY = sin(rayRadians)
                    var hits = 0
                    var rayDistance = rayStart
                    while (rayDistance <= rayEnd) {
                        if (isLightPixel(width, height, (rayDistance * rayX + tipX).roundToInt(), (rayDistance * rayY + tipY).roundToInt(), pixels)) {
                            hits++
                        }
                        rayDistance += rayStep
                    }
                    rayHits[degree] = hits
                }
            }
            val directions = ArrayList<Double>()
            // Two passes take the two strongest branches, each clearing 51 degrees around itself,
            // so the second lies at least 26 degrees from the first.
            for (pass in 0 until 2) {
                var peakHits = minimumHits
                var peakDegree = -1
                for (degree in 0 until 360) {
                    val hits = rayHits[degree]
                    if (hits > peakHits) {
                        peakDegree = degree
                        peakHits = hits
                    }
                }
                if (peakDegree != -1) {
                    directions.add(estimateOrientation(pixels, width, height, tipX, tipY, peakDegree.toDouble(), radius, 8.0))
                    for (offset in -25 until 26) {
                        rayHits[(peakDegree + offset + 360) % 360] = 0
                    }
                }
            }
            // With two branches, the one with the higher scoreRingBrightness goes first.
            angles = if (directions.size >= 2) {
                val firstRing = scoreRingBrightness(pixels, width, height, tipX, tipY, directions[0], radius, ringColor[0], ringColor[1], ringColor[2])
                if (scoreRingBrightness(pixels, width, height, tipX, tipY, directions[1], radius, ringColor[0], ringColor[1], ringColor[2]) > firstRing) {
                    listOf(directions[1], directions[0])
                } else {
                    directions
                }
            } else {
                directions
            }
        }
        // tip may be null and angles empty when no ring was found; the centre and line angle are
        // still returned.
        return AimCandidate(bestCenter, null, bestAngle, tip, angles)
    }

    // Without forceSampling a missing line gives an empty candidate.
    if (!forceSampling) {
        return AimCandidate(null)
    }

    // Fallback: look for a dense radial edge and the target spot along it.
    var bestDensity = 0.64
    var fallbackCenter: Vector2D? = null
    var fallbackRadians = 0.0
    for (center in centers) {
        val x = center.x
        val y = center.y
        for (degree in 0 until 360 step 3) {
            val angle = degree.toDouble()
            // A coarse pass every 3 degrees must beat the current best before the refinement
            // within 1.5 degrees in 0.3 steps runs; bestDensity starts at 0.64, so weaker
            // directions never qualify.
            if (scoreRadialDensity(pixels, width, height, x, y, Math.toRadians(angle), radius, bounds) > bestDensity) {
                var offset = -1.5
                while (offset <= 1.51) {
                    val candidateRadians = Math.toRadians(angle + offset)
                    val density = scoreRadialDensity(pixels, width, height, x, y, candidateRadians, radius, bounds)
                    if (density > bestDensity) {
                        bestDensity = density
                        fallbackCenter = center
                        fallbackRadians = candidateRadians
                    }
                    offset += 0.3
                }
            }
        }
    }

    if (fallbackCenter != null) {
        // heading is the direction opposite the densest ray, brought into -pi to pi; the spot
        // search runs along it.
        val reversed = fallbackRadians + PI
        val heading = atan2(sin(reversed), cos(reversed))
        val ringColor = sampleRingMedian(pixels, width, height, fallbackCenter.x, fallbackCenter.y, radius)
        val x = fallbackCenter.x
        val y = fallbackCenter.y
        val limit = bounds.span() * 0.92
        val targetRed = ringColor[0]
        val targetGreen = ringColor[1]
        val targetBlue = ringColor[2]
        val dirX = cos(heading)
        val dirY = sin(heading)
        val normalX = -dirY
        val widthFactor = radius * 0.3
        val stepAlong = max(1.8, widthFactor)
        val halfWidth = 1.85 * radius
        var distance = 2.5 * radius
        val stepAcross = max(1.2, widthFactor)
        // Samples stay at least 1.15 radii inside bounds.
        val inset = 1.15 * radius
        val innerLeft = leftBound + inset
        val innerRight = right - inset
        val innerTop = top + inset
        val innerBottom = bottom - inset
        while (distance <= limit) {
            val px = distance * dirX + x
            val py = distance * dirY + y
            if (px < innerLeft || px > innerRight || py < innerTop || py > innerBottom) {
                break
            }
            var foundX = -1.0
            var foundY = -1.0
            var foundScore = -1.0
            var across = -halfWidth
            while (across <= halfWidth + 0.01) {
                val sampleX = across * normalX + px
                val sampleY = across * dirX + py
                if (innerLeft <= sampleX && sampleX <= innerRight && innerTop <= sampleY && sampleY <= innerBottom) {
                    val score = scoreTargetRegion(pixels, width, height, sampleX, sampleY, radius, targetRed, targetGreen, targetBlue)
                    // Across the path, every stepAcross from -1.85 to 1.85 radii, the best spot
                    // scoring at least 0.76 is kept.
                    if (score > foundScore && score >= 0.76) {
                        foundScore = score
                        foundX = sampleX
                        foundY = sampleY
                    }
                }
                across += stepAcross
            }
            if (foundX == -1.0) {
                distance += stepAlong
                continue
            }
            // A found spot is refined by an exhaustive pixel search within max(2, round(0.42
            // radius)) px; the first distance along the heading with a spot ends the search.
            val searchRadius = max(2, (0.42 * radius).roundToInt())
            var refinedX = foundX
            var refinedY = foundY
            for (offsetY in -searchRadius..searchRadius) {
                for (offsetX in -searchRadius..searchRadius) {
                    val sampleX = foundX + offsetX
                    val sampleY = foundY + offsetY
                    if (innerLeft <= sampleX && sampleX <= innerRight && innerTop <= sampleY && sampleY <= innerBottom) {
                        val score = scoreTargetRegion(pixels, width, height, sampleX, sampleY, radius, targetRed, targetGreen, targetBlue)
                        if (score > foundScore) {
                            foundScore = score
                            refinedX = sampleX
                            refinedY = sampleY
                        }
                    }
                }
            }
            tip = Vector2D(refinedX, refinedY)
            break
        }
        if (tip != null) {
            val headingX = cos(heading)
            val headingY = sin(heading)
            val deltaX = tip.x - fallbackCenter.x
            val deltaY = tip.y - fallbackCenter.y
            // along is the tip's projection on the heading from the centre, and crossSquared its
            // squared distance from the heading line.
            val along = deltaY * headingY + deltaX * headingX
            val crossSquared = deltaY * deltaY + deltaX * deltaX - along * along
            val reach = radius * 2.0
            if (along > reach && crossSquared >= 0.0) {
                val reachSquared = reach * reach
                if (crossSquared < 0.95 * reachSquared) {
                    val remaining = reachSquared - crossSquared
                    // The pivot is the point on the heading, before the tip's projection, exactly
                    // 2 radii from the tip. Example: radius 10, along 50 and cross 12:
                    // crossSquared 144 is under 380, remaining is 256, so the pivot lies 50 - 16 =
                    // 34 along the heading.
                    val pivotDistance = along - sqrt(if (remaining < 0.0) 0.0 else remaining)
                    val pivotX = pivotDistance * headingX + fallbackCenter.x
                    val pivotY = pivotDistance * headingY + fallbackCenter.y
                    val pivot = Vector2D(pivotX, pivotY)
                    val tipAngle = atan2(tip.y - pivotY, tip.x - pivotX)
                    // The sign of the cross product of heading and tip direction picks whether the
                    // side angle is a quarter turn less or more than the tip angle.
                    val sideAngle = if (sin(tipAngle) * headingX - cos(tipAngle) * headingY >= 0.0) {
                        tipAngle - PI / 2
                    } else {
                        tipAngle + PI / 2
                    }
                    return AimCandidate(
                        fallbackCenter,
                        singletonListOf(tip),
                        heading,
                        pivot,
                        listOf(tipAngle, sideAngle),
                        null,
                        true
                    )
                }
            }
        }
        // A fallback direction without a tip, or with the tip too near the centre or too far off
        // the heading, gives an empty candidate.
        return AimCandidate(null)
    }
    return AimCandidate(null)
}

/**
 * Ensures the registry holds a SavedStateHandlesProvider under its fixed key, creating,
 * registering and observing one when none exists. It may only run while the lifecycle is
 * INITIALIZED or CREATED; otherwise require throws IllegalArgumentException.
 */
fun SavedStateOwner.registerSavedStateProvider() {
    val currentState = lifecycle().currentState
    require(
        currentState == Lifecycle.State.INITIALIZED ||
            currentState == Lifecycle.State.CREATED
    ) { "Failed requirement." }

    val registry = savedStateRegistry()
    val iterator = (registry.components as ComponentMap).iterator()
    var provider: StateProvider?
    while (true) {
        val componentIterator = iterator as ComponentIterator
        if (!componentIterator.hasNext()) {
            provider = null
            break
        }
        // The loop stops at the first entry with the provider key; when none matches, provider
        // ends as null.
        val entry = componentIterator.next() as Map.Entry<*, *>
        val key = entry.key as String?
        provider = entry.value as StateProvider?
        if (areEqual(key, "androidx.lifecycle.internal.SavedStateHandlesProvider")) break
    }

    if (provider == null) {
        // The owner must also be a ViewModelStoreHolder, or the cast throws ClassCastException.
        SavedStateHandlesProvider(savedStateRegistry(), this as ViewModelStoreHolder).also {
            savedStateRegistry().registerProvider("androidx.lifecycle.internal.SavedStateHandlesProvider", it)
            lifecycle().addObserver(ObserverCallback(3, it))
        }
    }
}

/**
 * Finds up to 16 points that sit at the centre of a bright ring with colourful pixels inside, each
 * refined to sub-pixel accuracy. A coarse grid inside bounds, inset by one radius, is filtered by
 * quick arm tests and then by findPeakCandidate; candidates are ordered with
 * CandidateComparator(0) and thinned so no two lie within 2.2 radii. Each survivor moves to its
 * best-scoring pixel nearby and then to the front-count-weighted centroid of accepted positions
 * around it.
 */
fun findCornerPoints(
    pixels: IntArray,
    width: Int,
    height: Int,
    bounds: ColorBounds,
    radius: Double
): List<Vector2D> {
    val step = radius / 7.0
    val markerOffset = radius * 1.28
    val sampleOffset = radius * 0.72
    val markerPixelOffset = markerOffset.roundToInt()
    val samplePixelOffset = sampleOffset.roundToInt()
    val startX = (bounds.left + radius).toInt().coerceIn(0, width - 1)
    val endX = (bounds.right - radius).toInt().coerceIn(0, width - 1)
    val startY = (bounds.top + radius).toInt().coerceIn(0, height - 1)
    val endY = (bounds.bottom - radius).toInt().coerceIn(0, height - 1)
    // Example: radius 14 gives a unit of 2 px, a scan step of round(3.6) = 4 and plus-shaped
    // bright searches 2 px long.
    val scanStep = max(2, (1.8 * step).roundToInt())
    val darkScore = max(1, scanStep / 2)
    val cornerCandidates = ArrayList<Candidate>()

    for (y in startY..endY step scanStep) {
        for (x in startX..endX step scanStep) {
            var brightArms = 0
            // At least two of the four arms at 1.28 radii must reach a bright grey pixel within
            // darkScore px, and at least two at 0.72 radii must be colourful, before the costlier
            // 24-ray test runs.
            if (maxNeighborScore(pixels, width, height, x + markerPixelOffset, y, darkScore) > 0) brightArms++
            if (maxNeighborScore(pixels, width, height, x - markerPixelOffset, y, darkScore) > 0) brightArms++
            if (maxNeighborScore(pixels, width, height, x, y + markerPixelOffset, darkScore) > 0) brightArms++
            if (maxNeighborScore(pixels, width, height, x, y - markerPixelOffset, darkScore) > 0) brightArms++
            if (brightArms < 2) continue

            var darkArms = 0
            if (isColorfulPixel(width, height, x + samplePixelOffset, y, pixels)) darkArms++
            if (isColorfulPixel(width, height, x - samplePixelOffset, y, pixels)) darkArms++
            if (isColorfulPixel(width, height, x, y + samplePixelOffset, pixels)) darkArms++
            if (isColorfulPixel(width, height, x, y - samplePixelOffset, pixels)) darkArms++
            if (darkArms < 2) continue

            val peak = findPeakCandidate(
                pixels,
                width,
                height,
                x.toDouble(),
                y.toDouble(),
                markerOffset,
                sampleOffset,
                darkScore
            )
            if (peak != null) {
                // Each candidate keeps its grid position and findPeakCandidate's score.
                cornerCandidates.add(Candidate(x, y, peak.first))
            }
        }
    }

    if (cornerCandidates.isEmpty()) {
        return emptyList()
    }

    if (cornerCandidates.size > 1) {
        Collections.sort(cornerCandidates, CandidateComparator(0))
    }

    val selectedCandidates = ArrayList<Candidate>()
    for (candidate in cornerCandidates) {
        // Candidates are taken in sorted order, and any within 2.2 radii of one already kept is
        // dropped; at most 16 are kept.
        val tooClose = selectedCandidates.any {
            hypot((candidate.x - it.x).toDouble(), (candidate.y - it.y).toDouble()) < 2.2 * radius
        }
        if (tooClose) continue

        selectedCandidates.add(candidate)
        if (selectedCandidates.size >= 16) break
    }

    val refined = ArrayList<Vector2D>()
    // Continuing the radius 14 example: stride round(1.3) = 1, search radius 6 px, half unit 1 px
    // and focusRadius round(1) - 1 = 0, so refinement tests only the exact pixel at each ring
    // point.
    val stride = max(1, (0.65 * step).roundToInt())
    val searchRadius = scanStep + 2
    val halfStep = step * 0.5
    val focusRadius = max(0, halfStep.roundToInt() - 1)

    for (seed in selectedCandidates) {
        var bestX = seed.x
        var bestY = seed.y
        var bestScore = -1
        // The local search is clamped to the scan area and keeps the seed position when nothing
        // there is accepted.
        val searchTop = (seed.y - searchRadius).coerceAtLeast(startY)
        val searchBottom = (seed.y + searchRadius).coerceAtMost(endY)
        val searchLeft = (seed.x - searchRadius).coerceAtLeast(startX)
        val searchRight = (seed.x + searchRadius).coerceAtMost(endX)

        var y = searchTop
        while (y <= searchBottom) {
            var x = searchLeft
            while (x <= searchRight) {
                val result = findPeakCandidate(
                    pixels,
                    width,
                    height,
                    x.toDouble(),
                    y.toDouble(),
                    markerOffset,
                    sampleOffset,
                    focusRadius
                )
                if (result != null) {
                    val score = result.first
                    if (score > bestScore) {
                        bestScore = score
                        bestX = x
                        bestY = y
                    }
                }
                x += stride
            }
            y += stride
        }

        val margin = step * 2.0
        val low = -margin
        var offsetY = low
        var totalWeight = 0.0
        var weightedX = 0.0
        var weightedY = 0.0
        while (offsetY <= margin + 0.01) {
            var offsetX = low
            while (offsetX <= margin + 0.01) {
                val sampleX = bestX + offsetX
                val sampleY = bestY + offsetY
                val result = findPeakCandidate(
                    pixels,
                    width,
                    height,
                    sampleX,
                    sampleY,
                    markerOffset,
                    sampleOffset,
                    focusRadius
                )
                if (result != null) {
                    // Weights grow with the square of how far the front count exceeds 8; accepted
                    // points have at least 10 fronts, so 10 weighs 4 and 12 weighs 16.
                    var base = result.second.toDouble() - 8.0
                    if (base < 1.0) {
                        base = 1.0
                    }
                    val weight = base.pow(2.0)
                    totalWeight += weight
                    weightedX = sampleX * weight + weightedX
                    weightedY = sampleY * weight + weightedY
                }
                offsetX += halfStep
            }
            offsetY += halfStep
        }

        // With no accepted sample the best whole-pixel position is used.
        val refinedX = if (totalWeight > 0.0) weightedX / totalWeight else bestX.toDouble()
        val refinedY = if (totalWeight > 0.0) weightedY / totalWeight else bestY.toDouble()
        refined.add(Vector2D(refinedX, refinedY))
    }

    return refined
}

/**
 * Returns this element for a matching key and null otherwise; keys are compared with areEqual.
 */
fun ContextElement.getElement(key: ContextKey): ContextElement? {
    return if (!areEqual(this.key, key)) null else this
}

/**
 * Edge effect distance exists only from Android 12; earlier versions report 0.
 */
fun EdgeEffect.getEdgeEffectDistance(): Float {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        return EdgeEffectCompat.getDistance(this)
    }
    return 0.0f
}

/**
 * Calls android.text.EmojiConsistency.getEmojiConsistencySet through reflection and returns its
 * set only when every element is an IntArray; a missing class or method, any thrown error, a null
 * result or a wrong element type gives an empty set.
 */
fun getEmojiConsistencySet(): Set<*> {
    try {
        val result = Class.forName("android.text.EmojiConsistency")
            .getMethod("getEmojiConsistencySet")
            .invoke(null)
        if (result == null) {
            return Collections.emptySet<Any>()
        }
        val set = result as Set<*>
        for (item in set) {
            if (item !is IntArray) {
                return Collections.emptySet<Any>()
            }
        }
        return set
    } catch (_: Throwable) {
        return Collections.emptySet<Any>()
    }
}

/**
 * White here means strongest channel over 180, spread under 55 and red over 165. Example: (200,
 * 195, 190) passes; (150, 200, 200) fails on red.
 */
fun isWhitePixel(width: Int, height: Int, x: Int, y: Int, pixels: IntArray): Boolean {
    if (x !in 0 until width || y !in 0 until height) return false
    val pixel = pixels[y * width + x]
    val red = (pixel shr 16) and 255
    val green = (pixel shr 8) and 255
    val blue = pixel and 255
    val maxChannel = max(red, max(green, blue))
    val minChannel = min(red, min(green, blue))
    return maxChannel > 180 && maxChannel - minChannel < 55 && red > 165
}

/**
 * Dark when all channels are under 95, or when the sum is at least 95 below threshold with red
 * under 105, green under 138 and blue under 132. hasLinearSegment passes the line pixel's sum, so
 * with a sum of 600 the pixel (100, 130, 120), summing 350, counts as dark.
 */
fun isDarkMarkerPixel(
    pixels: IntArray,
    width: Int,
    height: Int,
    x: Int,
    y: Int,
    threshold: Int
): Boolean {
    if (x !in 0 until width || y !in 0 until height) return false
    val pixel = pixels[y * width + x]
    val red = (pixel shr 16) and 255
    val green = (pixel shr 8) and 255
    val blue = pixel and 255
    return red < 95 && green < 95 && blue < 95 ||
        red + green + blue <= threshold - 95 && red < 105 && green < 138 && blue < 132
}

/**
 * Light means strongest channel over 202 and spread under 44, a higher brightness floor than
 * isBrightPixel or isWhitePixel. Example: (210, 200, 190) passes.
 */
fun isLightPixel(width: Int, height: Int, x: Int, y: Int, pixels: IntArray): Boolean {
    if (x !in 0 until width || y !in 0 until height) return false
    val pixel = pixels[y * width + x]
    val red = (pixel shr 16) and 255
    val green = (pixel shr 8) and 255
    val blue = pixel and 255
    val maxChannel = max(red, max(green, blue))
    val minChannel = min(red, min(green, blue))
    return maxChannel > 202 && maxChannel - minChannel < 44
}

/**
 * Checks the 3 by 3 block around (x, y); off-image neighbours count as not light.
 */
fun hasLightNeighbor(width: Int, height: Int, x: Int, y: Int, pixels: IntArray): Boolean {
    for (deltaY in -1..1) {
        for (deltaX in -1..1) {
            if (isLightPixel(width, height, x + deltaX, y + deltaY, pixels)) {
                return true
            }
        }
    }
    return false
}

/**
 * Colourful means not bright grey: strongest channel at most 175, or weakest at most 148, or
 * spread of 38 or more. Off-image points return false. Example: (160, 160, 160) is colourful
 * because 160 is at most 175; (200, 190, 180) is not.
 */
fun isColorfulPixel(width: Int, height: Int, x: Int, y: Int, pixels: IntArray): Boolean {
    if (x !in 0 until width || y !in 0 until height) return false
    val pixel = pixels[y * width + x]
    val red = (pixel shr 16) and 255
    val green = (pixel shr 8) and 255
    val blue = pixel and 255
    val maxChannel = max(red, max(green, blue))
    val minChannel = min(red, min(green, blue))
    return maxChannel <= 175 || minChannel <= 148 || maxChannel - minChannel >= 38
}

/**
 * Abstract EdgeListener whose only own member is applyEdgeOffset, which a subclass implements for
 * an ArcPathBuilder given an angle in degrees and a guide radius.
 */
abstract class CoreHelpers : EdgeListener {

    abstract fun applyEdgeOffset(pathBuilder: ArcPathBuilder, degrees: Float, guideRadius: Float)
}
