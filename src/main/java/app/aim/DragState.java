/*
 * Shared by PillTouchListener for one touch sequence: set on down, updated on move, read on up.
 */
package app.aim;

/** Where a drag of the minimized pill started, and whether it has moved far enough to count. */
public final class DragState {
    public int startX, startY;
    public float touchX, touchY;
    public boolean moved;
}
