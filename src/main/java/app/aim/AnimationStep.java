/*
 * Holds one animation step: a tag, a fixed duration, an optional interpolator and a progress value
 * that callers set. getInterpolatedProgress passes that progress through the interpolator, or
 * returns it unchanged when there is none.
 */
package app.aim;

import android.animation.TimeInterpolator;
import android.view.animation.Interpolator;

public abstract class AnimationStep {
   public final int tag;
   public float progress;
   public final Interpolator interpolator;
   public final long duration;

   public AnimationStep(int tag, Interpolator interpolator, long duration) {
      this.tag = tag;
      this.interpolator = interpolator;
      this.duration = duration;
   }

   public long getDuration() {
      return this.duration;
   }

   public float getInterpolatedProgress() {
      TimeInterpolator interpolator = this.interpolator;
      return interpolator != null ? interpolator.getInterpolation(this.progress) : this.progress;
   }

   public int getTag() {
      return this.tag;
   }

   public void setProgress(float progress) {
      this.progress = progress;
   }
}
