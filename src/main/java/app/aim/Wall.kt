/*
 * Names the four cushions; their declaration order fixes the ordinals.
 */
package app.aim

/** The four cushions. The tracer switches on the ordinals: TOP, BOTTOM = 0, 1; LEFT, RIGHT = 2, 3. */
enum class Wall {
    TOP,
    BOTTOM,
    LEFT,
    RIGHT
}
