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
   public static final List<Pocket> pockets;

   static {
      PocketType corner = PocketType.CORNER;
      PocketType side = PocketType.SIDE;
      pockets = java.util.Arrays.asList(new Pocket[]{new Pocket(1, "Top-Left", new Vector2D(-129.1, 65.3), corner), new Pocket(2, "Top-Center", new Vector2D(0.0, 68.6), side), new Pocket(3, "Top-Right", new Vector2D(129.1, 65.3), corner), new Pocket(4, "Bottom-Left", new Vector2D(-129.1, -65.3), corner), new Pocket(5, "Bottom-Center", new Vector2D(0.0, -68.6), side), new Pocket(6, "Bottom-Right", new Vector2D(129.1, -65.3), corner)});
   }

   /**
    * Whether a ball that reaches the top or bottom cushion line at x, moving along direction,
    * meets cushion (true) or drops into the side or a corner pocket (false).
    */
   public static boolean hitsCushionAtX(double x, Vector2D direction) {
      double offset = Math.abs(x);
      // The direction's angle to the rail (the x axis). Within 7.2 of the side pocket a ball
      // under 36° meets the jaw.
      double entryAngleDeg = Math.toDegrees(Math.atan2(Math.abs(direction.getY()), Math.abs(direction.getX())));
      boolean hitsCushion = false;

      if (offset <= 7.2) {
         if (entryAngleDeg < 36.0) {
            hitsCushion = true;
         } else {
            // Above 36°, the offset must exceed 7.2·sin(entry). At 45° that bound is about 5.09.
            double requiredOffset = Math.sin(Math.toRadians(entryAngleDeg)) * 7.2;
            if (offset > requiredOffset) {
               hitsCushion = true;
            }
         }
      } else if (offset >= 121.0 && direction.getX() * x >= -0.0001) {
         hitsCushion = entryAngleDeg < 22.0 && offset < 123.6;
      } else {
         hitsCushion = true;
      }

      return hitsCushion;
   }

   /**
    * The same for the left or right cushion line at y: only the corner mouths are open.
    */
   public static boolean hitsCushionAtY(double y, Vector2D direction) {
      double offset = Math.abs(y);
      // The direction's angle to the rail (the y axis).
      double entryAngleDeg = Math.toDegrees(Math.atan2(Math.abs(direction.getX()), Math.abs(direction.getY())));
      boolean hitsCushion = false;

      if (offset > 57.2 && direction.getY() * y >= -0.0001) {
         hitsCushion = entryAngleDeg < 22.0 && offset < 59.8;
      } else {
         hitsCushion = true;
      }

      return hitsCushion;
   }
}
