/*
 * Searches a view tree depth first for the deepest view that carries unhandled-key listeners in a
 * view tag. Only views present in viewsWithListeners are visited, so unregistered subtrees are
 * skipped, and a null map means nothing is found. Children are tried from last to first, and a
 * match further down wins over the view itself.
 */
package app.aim;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.quatelin.aimtools.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

public final class UnhandledKeyDispatcher {
   public static final ArrayList listeners = new ArrayList();
   public WeakHashMap viewsWithListeners;
   public SparseArray viewTags;
   public WeakReference focusedViewRef;

   public final View findDeepestUnhandled(View view) {
      WeakHashMap views = this.viewsWithListeners;
      if (views != null) {
         if (views.containsKey(view)) {
            View found;
            int index;
            if (view instanceof ViewGroup) {
               ViewGroup group = (ViewGroup)view;
               index = group.getChildCount() - 1;

               while(true) {
                  if (index < 0) {
                     break;
                  }

                  found = group.getChildAt(index);
                  found = this.findDeepestUnhandled(found);
                  if (found != null) {
                     return found;
                  }

                  --index;
               }
            }

            // Listeners are read from the view's tag, and the last one added is the one passed on.
            ArrayList keyListeners = (ArrayList)view.getTag(R.id.tag_unhandled_key_listeners);
            if (keyListeners != null) {
               index = keyListeners.size() - 1;
               if (index >= 0) {
                  KeyEventHandler.throwUnsupported(keyListeners.get(index));
                  throw null;
               }
            }

            return null;
         }
      }

      return null;
   }
}
