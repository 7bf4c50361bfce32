package app.aim;

import com.quatelin.aimtools.data.model.Pocket;
import com.quatelin.aimtools.data.model.PocketType;
import com.quatelin.aimtools.data.model.Vector2D;

import java.util.List;

/**
 * Six pockets with the table centred on the origin: corners at x ±129.1, y ±65.3 and sides at x 0,
 * y ±68.6.
 */
public abstract class PocketGeometry {
   public static final List pockets;

   static {
      PocketType corner = PocketType.CORNER;
      PocketType side = PocketType.SIDE;
      pockets = ArrayUtils.asList(new Pocket[]{new Pocket(1, "Top-Left", new Vector2D(-129.1, 65.3), corner, 0.0, 16, null), new Pocket(2, "Top-Center", new Vector2D(0.0, 68.6), side, 0.0, 16, null), new Pocket(3, "Top-Right", new Vector2D(129.1, 65.3), corner, 0.0, 16, null), new Pocket(4, "Bottom-Left", new Vector2D(-129.1, -65.3), corner, 0.0, 16, null), new Pocket(5, "Bottom-Center", new Vector2D(0.0, -68.6), side, 0.0, 16, null), new Pocket(6, "Bottom-Right", new Vector2D(129.1, -65.3), corner, 0.0, 16, null)});
   }

   public static boolean isCornerShotClear(double tangent, Vector2D pocket) {
      double alignmentAngleDeg = Math.abs(tangent);
      // Measured from the x axis. For the corner at (129.1, 65.3) it is about 26.8°, which is
      // below 36.
      double entryAngleDeg = Math.toDegrees(Math.atan2(Math.abs(pocket.getY()), Math.abs(pocket.getX())));
      boolean isClear = false;

      if (alignmentAngleDeg <= 7.2) {
         if (entryAngleDeg < 36.0) {
            isClear = true;
         } else {
            // Above 36°, alignment must exceed 7.2·sin(entry). At 45° that bound is about 5.09.
            double requiredTangent = Math.sin(Math.toRadians(entryAngleDeg)) * 7.2;
            if (alignmentAngleDeg > requiredTangent) {
               isClear = true;
            }
         }
      } else if (alignmentAngleDeg >= 121.0 && pocket.getX() * tangent >= -0.0001) {
         isClear = entryAngleDeg < 22.0 && alignmentAngleDeg < 123.6;
      } else {
         isClear = true;
      }

      return isClear;
   }

   public static boolean isSideShotClear(double tangent, Vector2D pocketPos) {
      double alignmentAngleDeg = Math.abs(tangent);
      // Measured from the y axis. The side pockets at (0, ±68.6) give 0°.
      double entryAngleDeg = Math.toDegrees(Math.atan2(Math.abs(pocketPos.getX()), Math.abs(pocketPos.getY())));
      boolean isClear = false;

      if (alignmentAngleDeg > 57.2 && pocketPos.getY() * tangent >= -0.0001) {
         isClear = entryAngleDeg < 22.0 && alignmentAngleDeg < 59.8;
      } else {
         isClear = true;
      }

      return isClear;
   }
}
