/*
 * Builds a polyline path together with a parallel list of shadow operations for its edges and
 * corners. Each lineTo records a path point, adds a corner arc from the current heading to the new
 * edge's heading, then records the edge and moves the current position. applyTo replays only the
 * path points onto a Path through a matrix, and reset clears both lists.
 */
package app.aim;

import android.graphics.Matrix;
import android.graphics.Path;

import java.util.ArrayList;

public final class ArcPathBuilder {
   public final ArrayList pathOperations = new ArrayList();
   public final ArrayList shadowOperations = new ArrayList();
   public float currentAngle;
   public float endAngle;
   public float startX;
   public float currentX;
   public float translateY;
   public float currentY;

   public ArcPathBuilder() {
      this.reset(0.0F, 270.0F, 0.0F);
   }

   public final void addArc(float angle) {
      float previousAngle = this.currentAngle;
      if (previousAngle == angle) {
         return;
      } else {
         // The turn is normalised into [0, 360), so going from 350 to 10 gives 20. Turns above 180
         // add no arc and keep the current angle.
         float sweep = ((angle - previousAngle) + 360.0F) % 360.0F;
         if (!(sweep > 180.0F)) {
            float x = this.currentX;
            float y = this.currentY;
            // A zero-size segment at the current point, so the arc is only a corner turn.
            ArcSegment segment = new ArcSegment(x, y, x, y);
            segment.startAngle = this.currentAngle;
            segment.sweepAngle = sweep;
            this.shadowOperations.add(new ArcOperation(segment));
            this.currentAngle = angle;
         }
      }
   }

   public final void applyTo(Matrix matrix, Path path) {
      ArrayList operations = this.pathOperations;
      int size = operations.size();

      for(int i = 0; i < size; ++i) {
         PathOperation operation = (PathOperation)operations.get(i);
         operation.apply(matrix, path);
      }

   }

   public final void lineTo(float x, float y) {
      PathPoint point = new PathPoint();
      point.x = x;
      point.y = y;
      this.pathOperations.add(point);
      // The shadow is measured from the previous position, so it must be built before currentX and
      // currentY move.
      ShadowOperation shadow = new ShadowOperation(point, this.currentX, this.currentY);
      float arcAngle = shadow.getAngle() + 270.0F;
      float nextAngle = shadow.getAngle() + 270.0F;
      this.addArc(arcAngle);
      this.shadowOperations.add(shadow);
      this.currentAngle = nextAngle;
      this.currentX = x;
      this.currentY = y;
   }

   public final void reset(float startY, float startAngle, float sweepAngle) {
      this.startX = 0.0F;
      this.translateY = startY;
      this.currentX = 0.0F;
      this.currentY = startY;
      this.currentAngle = startAngle;
      // Kept within [0, 360): a start of 270 with a sweep of 180 gives 90.
      this.endAngle = (startAngle + sweepAngle) % 360.0F;
      this.pathOperations.clear();
      this.shadowOperations.clear();
   }
}
