/*
 * Forwards only the base context and the theme resource id, so themed lookups such as inflating
 * views resolve against that theme.
 */
package app.aim;

import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;

/** Context that applies a theme over its base context, e.g. the overlay service's panel theme. */
public class HostContext extends ContextThemeWrapper {
    public HostContext(Context base, int themeResId) {
        super(base, themeResId);
    }
}
