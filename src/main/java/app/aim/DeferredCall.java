package app.aim;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;

/**
 * Runs a deferred int call. For kind 0 the target is a MathUtil; for other kinds it is a
 * SideSheetBehavior.
 */
public final class DeferredCall implements Runnable {
   public final int kind;
   public final Object target;
   public final int argument;

   public DeferredCall(Object target, int argument, int kind) {
      this.kind = kind;
      this.target = target;
      this.argument = argument;
   }

   public final void run() {
      switch(this.kind) {
      case 0:
         ((MathUtil)this.target).applyState(this.argument);
         break;
      default:
         SideSheetBehavior behavior = (SideSheetBehavior)this.target;
         // The view is held weakly. If it is gone, the call is skipped.
         View view = (View)behavior.p.get();
         if (view != null) {
            behavior.t(view, this.argument, false);
         }
      }

   }
}
