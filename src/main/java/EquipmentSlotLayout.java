/**
 * Gives each socket shape four slot offsets scaled by a radius, and turns a slot index into its
 * direction relative to the shape's preview rotation.
 */
final class EquipmentSlotLayout {
   static int[][] offsets(ShapeChoice shape, int radius) {
      return switch (shape) {
         case SQUARE -> new int[][]{{-radius, -radius}, {radius, -radius}, {radius, radius}, {-radius, radius}};
         case TRIANGLE -> new int[][]{{0, -radius}, {-radius, radius}, {0, radius}, {radius, radius}};
         case CIRCLE -> new int[][]{{0, -radius}, {radius, 0}, {0, radius}, {-radius, 0}};
      };
   }

   static double previewAngle(ShapeChoice shape) {
      return shape == ShapeChoice.TRIANGLE ? -Math.PI / 2.0 : 0.0;
   }

   static double attachmentAngle(ShapeChoice shape, int slot) {
      int[] offset = offsets(shape, 1)[slot];
      // For TRIANGLE slot 0, offset (0, -1) gives atan2 of -π/2, and subtracting the -π/2 preview
      // angle leaves 0.
      return Math.atan2(offset[1], offset[0]) - previewAngle(shape);
   }
}
