/*
 * Gathers unrelated helpers in one class. They parse a badge style from a theme, trace billiard
 * shot geometry, delete emoji spans around the cursor, detect text direction, set card padding,
 * read package signatures and log profile-install results. The shot path runs through
 * traceBouncePath, which turns an origin and direction into path segments, and findNearestPocket,
 * which reads the last of those segments to pick the pocket near where the shot ends. The integer
 * kind is the only instance state; logResult and toString branch on it, and the shared static
 * instances fix common kinds.
 */
package app.aim;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.inputmethod.InputConnection;

import androidx.core.util.Preconditions;
import androidx.emoji2.text.EmojiSpan;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.resources.MaterialResources;
import com.quatelin.aimtools.data.model.PathSegment;
import com.quatelin.aimtools.data.model.Pocket;
import com.quatelin.aimtools.data.model.Vector2D;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CalendarItemStyle implements ContextKey, TouchInterceptor, ProfileCallback {
    /**
     * Shared instances for the common kinds, so callers can reuse them instead of constructing new
     * ones; the kind value is all that tells them apart.
     */
    public static final CalendarItemStyle kindNine = new CalendarItemStyle(9);
    public static final CalendarItemStyle kindSeven = new CalendarItemStyle(7);
    public static final CalendarItemStyle kindThree = new CalendarItemStyle(3);
    public static final CalendarItemStyle kindTwo = new CalendarItemStyle(2);
    public static final CalendarItemStyle kindOne = new CalendarItemStyle(1);
    public static final CalendarItemStyle kindFour = new CalendarItemStyle(4);
    public static final CalendarItemStyle kindFive = new CalendarItemStyle(5);
    public static final CalendarItemStyle kindEight = new CalendarItemStyle(8);
    /**
     * Selects per-instance behaviour: kind 24 silences logResult and kind 8 changes toString;
     * other constructors fix it at 28, 12 or 14.
     */
    public final int kind;

    public CalendarItemStyle(int kind) {
        this.kind = kind;
    }
    /**
     * The argument is not read; every instance built this way gets kind 28.
     */
    public CalendarItemStyle(RecyclerView kind) {
        this.kind = 28;
    }

    /**
     * Sets kind 12 and only validates the padding: each side of badgeContentPadding must be
     * non-negative, or Preconditions throws IllegalArgumentException before the object exists.
     */
    public CalendarItemStyle(ColorStateList backgroundColor, ColorStateList badgeTextColor, ColorStateList badgeContentDescriptionColor, int badgeBorderColor, ShapeBuilder shape, Rect badgeContentPadding) {
        this.kind = 12;
        Preconditions.checkArgumentNonnegative(badgeContentPadding.left);
        Preconditions.checkArgumentNonnegative(badgeContentPadding.top);
        Preconditions.checkArgumentNonnegative(badgeContentPadding.right);
        Preconditions.checkArgumentNonnegative(badgeContentPadding.bottom);
    }

    /**
     * Sets kind 14; a null for either argument reaches throw null, which the language turns into a
     * NullPointerException.
     */
    public CalendarItemStyle(PathSource straightMaintainerFullWidth, PathSource traditionalVerticalScrollbar) {
        this.kind = 14;
        if (straightMaintainerFullWidth == null) {
            throw null;
        }
        if (traditionalVerticalScrollbar == null) {
            throw null;
        }
        if (!(0.0f <= 0.0f)) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * A style id of 0 is rejected up front, because obtainStyledAttributes would resolve nothing
     * useful from it.
     */
    public static CalendarItemStyle createFromStyle(Context context, int badgeStyleResId) {
        Preconditions.checkArgument(badgeStyleResId != 0, "Cannot create a CalendarItemStyle with a styleResId of 0");
        TypedArray a = context.obtainStyledAttributes(badgeStyleResId, StyleableAttrs.badgeAttrs);
        // Attribute indexes 0, 2, 1 and 3 become the left, top, right and bottom of the Rect, in
        // that order; each missing attribute defaults to 0.
        int paddingStart = a.getDimensionPixelOffset(0, 0);
        int paddingEnd = a.getDimensionPixelOffset(2, 0);
        int paddingBottom = a.getDimensionPixelOffset(1, 0);
        int paddingTop = a.getDimensionPixelOffset(3, 0);
        Rect rect = new Rect(paddingStart, paddingEnd, paddingBottom, paddingTop);
        ColorStateList backgroundColor = MaterialResources.getColorStateList(context, a, 4);
        ColorStateList badgeTextColor = MaterialResources.getColorStateList(context, a, 9);
        ColorStateList badgeContentDescriptionColor = MaterialResources.getColorStateList(context, a, 7);
        // Index 8 is read as a dimension in pixels, not as a colour, and defaults to 0.
        int badgeBorderColor = a.getDimensionPixelSize(8, 0);
        ShapeBuilder shape = ShapeBuilder.builder(context, a.getResourceId(5, 0), a.getResourceId(6, 0), new CornerSize(0)).build();
        // The TypedArray is recycled only after every index has been read; reading it afterwards
        // is not allowed.
        a.recycle();
        return new CalendarItemStyle(backgroundColor, badgeTextColor, badgeContentDescriptionColor, badgeBorderColor, shape, rect);
    }

    /**
     * Returns null for an empty path, or when the path stops on a cushion bounce rather than at a
     * terminal point. Otherwise it returns the pocket closest to the path's final point, but only
     * if that pocket lies within maxDistance. Example: pockets at distances 5 and 3 with
     * maxDistance 4 give the pocket at 3; with maxDistance 2 the result is null.
     */
    public static Pocket findNearestPocket(List<PathSegment> segments, double maxDistance) {
        if (segments.isEmpty()) return null;
        PathSegment lastSegment = segments.get(segments.size() - 1);
        if (lastSegment.isCushionBounce()) return null;
        Vector2D endpoint = lastSegment.getEnd();
        Iterator<Pocket> iterator = PocketGeometry.pockets.iterator();
        Pocket nearestPocket = null;
        // The first pocket seeds the minimum; each later pocket replaces it only when strictly
        // closer, so on a tie the earlier pocket in PocketGeometry.pockets wins.
        if (iterator.hasNext()) {
            nearestPocket = iterator.next();
            if (iterator.hasNext()) {
                double nearestDistance = nearestPocket.getPosition().distanceTo(endpoint);
                do {
                    Pocket candidate = iterator.next();
                    double candidateDistance = candidate.getPosition().distanceTo(endpoint);
                    if (Double.compare(nearestDistance, candidateDistance) > 0) {
                        nearestPocket = candidate;
                        nearestDistance = candidateDistance;
                    }
                } while (iterator.hasNext());
            }
        }
        if (nearestPocket == null) return null;
        double distance = nearestPocket.getPosition().distanceTo(endpoint);
        // Written as a negated <= so that a NaN distance also yields null.
        if (!(distance <= maxDistance)) return null;
        return nearestPocket;
    }

    /**
     * Works only for a collapsed cursor. It widens the range by before and after, then widens it
     * again to cover every EmojiSpan that overlaps the range, and deletes whole spans. It returns
     * true only if at least one span was found and deleted.
     */
    public static boolean deleteSurroundingSpans(InputConnection ic, Editable editable, int before, int after, boolean inCodePoints) {
        int end;
        if (editable == null || ic == null || before < 0 || after < 0) {
            return false;
        }
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);
        if (selectionStart == -1 || selectionEnd == -1 || selectionStart != selectionEnd) {
            return false;
        }
        // Code-point mode walks the text char by char, so a count of before or after never splits
        // a surrogate pair. Any step that would land between a pair's halves makes that side -1
        // and the method returns false.
        if (inCodePoints) {
            // Step back over "before" code points, keeping surrogate pairs together
            int start = selectionStart;
            int end2 = Math.max(before, 0);
            int len = editable.length();
            if (start < 0 || len < start || end2 < 0) {
                selectionStart = -1;
            } else {
                boolean loop = false;
                int i = end2;
                int target = start;
                while (true) {
                    if (i != 0) {
                        target--;
                        // Running off the start of the text clamps the start to 0 when no pair is
                        // half-read. A dangling low surrogate at index 0 makes the start -1
                        // instead.
                        if (target < 0) {
                            if (loop) {
                                selectionStart = -1;
                                break;
                            } else {
                                target = 0;
                                selectionStart = target;
                                break;
                            }
                        }
                        // Going backwards, a low surrogate must be followed by a high one to count
                        // as one code point. Example: cursor at 3 in "a" plus a two-char emoji,
                        // with before=1. Index 2 is low, so loop is set; index 1 is high, so the
                        // count drops to 0 and the start becomes 1.
                        char c = editable.charAt(target);
                        if (!loop) {
                            if (!Character.isSurrogate(c)) {
                                i--;
                            } else if (Character.isHighSurrogate(c)) {
                                selectionStart = -1;
                                break;
                            } else {
                                loop = true;
                            }
                        } else if (!Character.isHighSurrogate(c)) {
                            selectionStart = -1;
                            break;
                        } else {
                            i--;
                            loop = false;
                        }
                    } else {
                        selectionStart = target;
                        break;
                    }
                }
            }
            // Step forward over "after" code points, keeping surrogate pairs together
            int before2 = Math.max(after, 0);
            int start2 = selectionEnd;
            int end3 = before2;
            int len2 = editable.length();
            if (start2 < 0 || len2 < start2 || end3 < 0) {
                end = -1;
            } else {
                boolean loop2 = false;
                int i2 = end3;
                while (true) {
                    if (i2 != 0) {
                        // Going forwards, a high surrogate must be followed by a low one. Reaching
                        // the end of the text while not mid-pair clamps end to the text length,
                        // which is fewer code points than asked.
                        if (start2 < len2) {
                            char c2 = editable.charAt(start2);
                            if (!loop2) {
                                if (!Character.isSurrogate(c2)) {
                                    i2--;
                                    start2++;
                                } else if (Character.isLowSurrogate(c2)) {
                                    end = -1;
                                    break;
                                } else {
                                    start2++;
                                    loop2 = true;
                                }
                            } else if (Character.isLowSurrogate(c2)) {
                                i2--;
                                start2++;
                                loop2 = false;
                            } else {
                                end = -1;
                                break;
                            }
                        } else if (loop2) {
                            end = -1;
                            break;
                        } else {
                            end = start2;
                            break;
                        }
                    } else {
                        end = start2;
                        break;
                    }
                }
            }
            if (selectionStart == -1 || end == -1) {
                return false;
            }
        } else {
            // In char mode the range is simply widened by before and after and clamped to [0,
            // length], with no regard for surrogates.
            end = Math.min(selectionEnd + after, editable.length());
            selectionStart = Math.max(selectionStart - before, 0);
        }
        EmojiSpan[] spans = editable.getSpans(selectionStart, end, EmojiSpan.class);
        if (spans == null || spans.length <= 0) {
            return false;
        }
        int end4 = end;
        int start3 = selectionStart;
        for (EmojiSpan span : spans) {
            int spanStart = editable.getSpanStart(span);
            int spanEnd = editable.getSpanEnd(span);
            // Extends the range to the outermost start and end of every overlapping EmojiSpan, so
            // no emoji is left half deleted.
            start3 = Math.min(spanStart, start3);
            end4 = Math.max(spanEnd, end4);
        }
        int start4 = Math.max(start3, 0);
        int end5 = Math.min(end4, editable.length());
        // The delete is wrapped in a batch edit so the input connection sees one change rather
        // than separate edits.
        ic.beginBatchEdit();
        editable.delete(start4, end5);
        ic.endBatchEdit();
        return true;
    }

    private final void notifyEvent(int event, Serializable arg2) {
    }

    /**
     * Returns at most maxBounces segments, each tagged with its bounce index. It stops early when
     * the direction is near zero, when no cushion line lies ahead, or when the ball reaches a
     * point where hitsCushionAtX/Y is false. A maxBounces of 0 or less gives an empty list; origin
     * is not checked for null.
     */
    public static ArrayList<PathSegment> traceBouncePath(Vector2D origin, Vector2D direction, int maxBounces, double ballRadius, double cueHighness, double peakFactor) {
        CoreHelpersKt.checkParameterNotNull(direction, "direction");
        ArrayList<PathSegment> segments = new ArrayList<>();
        Vector2D normalizedDirection = direction.normalized();
        Vector2D currentOrigin = origin;

        for (int i = 0; i < maxBounces; i++) {
            Vector2D normalizedDirection2 = normalizedDirection.normalized();
            HitResult nextHit;
            if (!(normalizedDirection2.lengthSquared() < 1e-09)) {
                // Cushion lines of the table, moved inwards by the ball radius
                double topY = 63.5 - ballRadius;
                double bottomY = ballRadius - 63.5;
                double leftX = ballRadius - 127.0;
                double rightX = 127.0 - ballRadius;
                double nearest = Double.MAX_VALUE;
                Wall wall = null;
                boolean terminal = false;
                Vector2D point = null;
                // Each wall is tried only when the direction has a component toward it. A hit
                // counts only if t is beyond 0.0001, so the cushion just left is not hit again,
                // and nearer than any earlier wall, so the smallest t wins.
                if (normalizedDirection2.getY() > 1e-06) {
                    double t = (topY - currentOrigin.getY()) / normalizedDirection2.getY();
                    if (t > 0.0001 && t < Double.MAX_VALUE) {
                        double x = normalizedDirection2.getX() * t + currentOrigin.getX();
                        // The crossing point must fall within the table's full extent along the
                        // other axis, or this wall is ignored.
                        if (x >= -127.0 && x <= 127.0) {
                            point = new Vector2D(x, topY);
                            wall = Wall.TOP;
                            terminal = !PocketGeometry.hitsCushionAtX(x, normalizedDirection2);
                            nearest = t;
                        }
                    }
                }
                if (normalizedDirection2.getY() < -1e-06) {
                    double t = (bottomY - currentOrigin.getY()) / normalizedDirection2.getY();
                    if (t > 0.0001 && t < nearest) {
                        double x = normalizedDirection2.getX() * t + currentOrigin.getX();
                        if (x >= -127.0 && x <= 127.0) {
                            point = new Vector2D(x, bottomY);
                            wall = Wall.BOTTOM;
                            terminal = !PocketGeometry.hitsCushionAtX(x, normalizedDirection2);
                            nearest = t;
                        }
                    }
                }
                if (normalizedDirection2.getX() < -1e-06) {
                    double t = (leftX - currentOrigin.getX()) / normalizedDirection2.getX();
                    if (t > 0.0001 && t < nearest) {
                        double y = normalizedDirection2.getY() * t + currentOrigin.getY();
                        if (y >= -63.5 && y <= 63.5) {
                            point = new Vector2D(leftX, y);
                            wall = Wall.LEFT;
                            terminal = !PocketGeometry.hitsCushionAtY(y, normalizedDirection2);
                            nearest = t;
                        }
                    }
                }
                if (normalizedDirection2.getX() > 1e-06) {
                    double t = (rightX - currentOrigin.getX()) / normalizedDirection2.getX();
                    if (t > 0.0001 && t < nearest) {
                        double y = normalizedDirection2.getY() * t + currentOrigin.getY();
                        if (y >= -63.5 && y <= 63.5) {
                            point = new Vector2D(rightX, y);
                            wall = Wall.RIGHT;
                            terminal = !PocketGeometry.hitsCushionAtY(y, normalizedDirection2);
                            nearest = t;
                        }
                    }
                }
                if (point != null && wall != null) {
                    nextHit = new HitResult(point, wall, nearest, terminal);
                } else {
                    nextHit = null;
                }
            } else {
                nextHit = null;
            }

            if (nextHit == null) {
                break;
            }

            // At a terminal point the segment is carried 3.8 units further along the direction and
            // marked as not a cushion bounce. findNearestPocket then measures from that extended
            // endpoint.
            if (nextHit.terminal) {
                Vector2D endPoint = nextHit.point.plus(normalizedDirection.times(3.8));
                segments.add(new PathSegment(currentOrigin, endPoint, false, i));
                break;
            } else {
                segments.add(new PathSegment(currentOrigin, nextHit.point, true, i));
                double maxStrength = MathUtils.cushionElasticity;
                // Cushion effect fades by 0.22 per bounce but never drops below 0.15. Example: at
                // bounce 2 with peakFactor 1, it is max(0.15, 0.56 * cushionElasticity).
                double effectiveCushionHeight = Math.max(0.15, (1.0 - i * 0.22) * (peakFactor * maxStrength));
                Wall wall = nextHit.wall;
                Vector2D incoming = normalizedDirection.normalized();
                // Side push grows with cueHighness, divided by bounce number plus one, so the
                // first bounce gets the full cueHighness term and the second half of it.
                double extraPower = (0.35 * effectiveCushionHeight + 0.75) * (((1.0 - maxStrength) * 0.45 + 1.0 / (i + 1) * cueHighness) * 8.0);
                int ordinal = wall.ordinal();
                double sign = -1.0;
                // Ordinals 0 and 1 take the branch for the cushions along y; 2 and 3 take the one
                // for the cushions along x; any other ordinal throws.
                if (ordinal != 0 && ordinal != 1) {
                    if (ordinal != 2 && ordinal != 3) {
                        throw new kotlin.NoWhenBranchMatchedException();
                    }
                    double xSign = wall == Wall.LEFT ? 1.0 : -1.0;
                    // The angle is measured from the cushion normal, signed by the y component.
                    // Example: an incoming direction of (1, 0) on RIGHT gives angle 0, angleSign
                    // +1 and sign +1. The result is then clamp(extraPower + deflection, -86, 86)
                    // degrees, and the x part is negated so the ball moves left.
                    double angle = Math.toDegrees(Math.atan2(incoming.getY(), Math.abs(incoming.getX())));
                    double deflection = Trailblazer.cushionDeflection(Math.abs(angle), effectiveCushionHeight);
                    double angleSign = angle >= 0.0 ? 1.0 : -1.0;
                    if (wall == Wall.RIGHT) {
                        sign = 1.0;
                    }
                    // Clamping to plus or minus 86 degrees keeps the new direction from running
                    // parallel to the cushion, which would leave no later hit.
                    double radians = Math.toRadians(MathUtil.clamp(extraPower * sign + (deflection * angleSign + angle), -86.0, 86.0));
                    normalizedDirection = new Vector2D(Math.cos(radians) * xSign, Math.sin(radians)).normalized();
                } else {
                    double ySign = wall == Wall.TOP ? -1.0 : 1.0;
                    double angle = Math.toDegrees(Math.atan2(incoming.getX(), Math.abs(incoming.getY())));
                    double deflection = Trailblazer.cushionDeflection(Math.abs(angle), effectiveCushionHeight);
                    double angleSign = angle >= 0.0 ? 1.0 : -1.0;
                    if (wall == Wall.TOP) {
                        sign = 1.0;
                    }
                    double radians = Math.toRadians(MathUtil.clamp(extraPower * sign + (deflection * angleSign + angle), -86.0, 86.0));
                    normalizedDirection = new Vector2D(Math.sin(radians), Math.cos(radians) * ySign).normalized();
                }
                // The next segment starts at the contact point, so consecutive segments share
                // endpoints.
                currentOrigin = nextHit.point;
            }
        }
        return segments;
    }

    /**
     * Checks up to numberOfLayers chars, which must not exceed the text length or charAt throws.
     * The first char with a strong direction decides the result: left-to-right classes (0, 14, 15)
     * give 1, right-to-left classes (1, 2, 16, 17) give 0. If no such char is found, the result
     * stays 2.
     */
    public int getTextDirection(CharSequence text, int numberOfLayers) {
        int result = 2;
        for (int i = 0; i < numberOfLayers && result == 2; i++) {
            byte directionality = Character.getDirectionality(text.charAt(i));
            switch (directionality) {
                case 0:
                case 14:
                case 15:
                    result = 1;
                    break;
                case 1:
                case 2:
                case 16:
                case 17:
                    result = 0;
                    break;
                default:
                    result = 2;
                    break;
            }
        }
        return result;
    }

    @Override
    public void onStateChanged(AnchorHost content, boolean from) {
    }

    public Signature[] getSignatures(PackageManager packageManager, String str) throws PackageManager.NameNotFoundException {
        // The package must be installed; otherwise PackageManager throws NameNotFoundException,
        // which this method passes on.
        return packageManager.getPackageInfo(str, PackageManager.GET_SIGNATURES).signatures;
    }

    public void updateCardPadding(CardHolder card, float radius) {
        // Both the background and the card must be the expected types, or these casts throw
        // ClassCastException.
        CardBackground cardViewDelegate = (CardBackground) ((Drawable) card.background);
        CardContainer cardView = (CardContainer) card.card;
        boolean needCompatPadding = cardView.getUseCompatPadding();
        boolean preventCornerOverlap = cardView.getPreventCornerOverlap();
        // The background is updated and redrawn only when the radius or either flag really
        // changed, so repeated calls with the same values do no extra work.
        if (radius != cardViewDelegate.radius || cardViewDelegate.compatPadding != needCompatPadding || cardViewDelegate.preventOverlap != preventCornerOverlap) {
            cardViewDelegate.radius = radius;
            cardViewDelegate.compatPadding = needCompatPadding;
            cardViewDelegate.preventOverlap = preventCornerOverlap;
            cardViewDelegate.updatePadding(null);
            cardViewDelegate.invalidateSelf();
        }
        // Without compat padding the card gets zero padding; with it, padding is taken from the
        // insets.
        if (!cardView.getUseCompatPadding()) {
            card.setPadding(0, 0, 0, 0);
            return;
        }
        CardBackground backgroundDelegate = (CardBackground) ((Drawable) card.background);
        float cornerRadius = backgroundDelegate.radius;
        float elevation = backgroundDelegate.maxRadius;
        // Insets are rounded up so the shadow is never clipped. Example: an inset of 2.1 becomes 3
        // px. The horizontal value goes on left and right, the vertical value on top and bottom.
        int hPadding = (int) Math.ceil(CardMath.horizontalInset(cornerRadius, elevation, cardView.getPreventCornerOverlap()));
        int vPadding = (int) Math.ceil(CardMath.verticalInset(cornerRadius, elevation, cardView.getPreventCornerOverlap()));
        card.setPadding(hPadding, vPadding, hPadding, vPadding);
    }

    @Override
    public void logResult(int resultCode, Serializable data) {
        // Kind 24 suppresses all logging.
        switch (this.kind) {
            case 24 -> {
                return;
            }
        }
        String resultMessage = "";
        switch (resultCode) {
            case 1 -> resultMessage = "RESULT_INSTALL_SUCCESS";
            case 2 -> resultMessage = "RESULT_ALREADY_INSTALLED";
            case 3 -> resultMessage = "RESULT_UNSUPPORTED_ART_VERSION";
            case 4 -> resultMessage = "RESULT_NOT_WRITABLE";
            case 5 -> resultMessage = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
            case 6 -> resultMessage = "RESULT_BASELINE_PROFILE_NOT_FOUND";
            case 7 -> resultMessage = "RESULT_IO_EXCEPTION";
            case 8 -> resultMessage = "RESULT_PARSE_EXCEPTION";
            case 10 -> resultMessage = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
            case 11 -> resultMessage = "RESULT_DELETE_SKIP_FILE_SUCCESS";
            default -> {}
        }
        switch (resultCode) {
            // Only results 6, 7 and 8 are logged, as errors. For those codes data must be a
            // Throwable or null, or the cast throws.
            case 6, 7, 8 -> Log.e("ProfileInstaller", resultMessage, (Throwable) data);
            default -> {}
        }
    }

    @Override
    public boolean shouldHandle(AnchorHost contentDrawer) {
        return false;
    }

    @Override
    public String toString() {
        switch (this.kind) {
            // Kind 8 prints as "kotlin.Unit"; every other kind uses the default Object form.
            case 8:
                return "kotlin.Unit";
            default:
                return super.toString();
        }
    }
}
