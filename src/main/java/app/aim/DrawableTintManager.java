/*
 * Keeps one process-wide tint manager that wraps the shared DrawableManager, and applies tint
 * filters to drawables. ensureInstance creates the singleton once, links the DrawableManager
 * instance, and installs a TintFilterFactory on it while holding that manager's lock. getInstance
 * calls ensureInstance on first use, and getDrawable delegates loading to the manager. applyTint
 * works independently of the singleton, turning a tint list and mode into a color filter for a
 * given state.
 */
package app.aim;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public final class DrawableTintManager {
   public static final PorterDuff.Mode defaultMode;
   public static DrawableTintManager instance;
   public DrawableManager resourceManager;

   static {
      defaultMode = PorterDuff.Mode.SRC_IN;
   }

   public static synchronized DrawableTintManager getInstance() {
      if (instance == null) {
         ensureInstance();
      }

      return instance;
   }

   public static synchronized PorterDuffColorFilter getColorFilter(int color, PorterDuff.Mode mode) {
      return DrawableManager.createColorFilter(color, mode);
   }

   public static synchronized void ensureInstance() {
      if (instance == null) {
         DrawableTintManager manager = new DrawableTintManager();
         instance = manager;
         manager.resourceManager = DrawableManager.getInstance();
         DrawableManager resourceManager = instance.resourceManager;
         TintFilterFactory factory = new TintFilterFactory();
         synchronized(resourceManager) {
            resourceManager.filterFactory = factory;
         }
      }
   }

   public static void applyTint(Drawable drawable, TintInfo tintInfo, int[] state) {
      // This mode is used when the tint info carries none.
      PorterDuff.Mode mode = DrawableManager.DEFAULT_MODE;
      int[] originalState = drawable.getState();
      // Tinting goes ahead only when mutate returns the same object; otherwise the drawable is
      // left as it was.
      if (drawable.mutate() == drawable) {
         if (drawable instanceof LayerDrawable && drawable.isStateful()) {
            // Clearing and then restoring the state makes a stateful layer drawable push its state
            // to its layers again.
            drawable.setState(new int[0]);
            drawable.setState(originalState);
         }

         if (!tintInfo.hasTintList && !tintInfo.hasTintMode) {
            drawable.clearColorFilter();
         } else {
            PorterDuffColorFilter filter = null;
            ColorStateList tintList = null;
            if (tintInfo.hasTintList) {
               tintList = (ColorStateList)tintInfo.tintList;
            }

            if (tintInfo.hasTintMode) {
               mode = (PorterDuff.Mode)tintInfo.tintMode;
            }

            // A mode without a tint list gives a null filter, and setting a null filter removes
            // any current one.
            if (tintList != null && mode != null) {
               // Takes the color for the given state, or 0 when no state in the list matches.
               filter = DrawableManager.createColorFilter(tintList.getColorForState(state, 0), mode);
            }

            drawable.setColorFilter(filter);
         }

      }
   }

   public final synchronized Drawable getDrawable(Context context, int resId) {
      DrawableManager resourceManager = this.resourceManager;
      return resourceManager.getDrawable(context, resId);
   }
}
