/*
 * Reacts to transition events in one of two modes. Mode 0 runs the owner's animators when the
 * transition ends. Mode 1 treats the owner as a ShootingTable that counts pending transitions: it
 * starts the table on the first start and ends it when the count reaches zero. The no-argument
 * constructor leaves owner null, so owner must be set first. Both modes detach on end.
 */
package app.aim;

public final class TransitionEndListener extends TransitionCallback {
   public final int mode;
   public TransitionHost owner;

   public TransitionEndListener() {
      this.mode = 1;
   }

   public TransitionEndListener(TransitionHost owner) {
      this.mode = 0;
      this.owner = owner;
   }

   @Override
   public final void onTransitionEnd(TransitionHost transition) {
      switch(this.mode) {
      case 0:
         this.owner.runAnimators();
         transition.removeListener(this);
         break;
      default:
         ShootingTable table = (ShootingTable)this.owner;
         if (--table.pendingCount == 0) {
            table.started = false;
            table.end();
         }

         transition.removeListener(this);
      }

   }

   @Override
   public void onTransitionStart(TransitionHost transition) {
      switch(this.mode) {
      case 1:
         ShootingTable table = (ShootingTable)this.owner;
         if (!table.started) {
            table.start();
            table.started = true;
         }
      default:
      }
   }
}
