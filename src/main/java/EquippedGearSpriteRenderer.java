/*
 * Builds and caches rotated gear sprites: a faint body outline from a caller-supplied shape
 * factory, with each item's fitted appearance drawn over it. The gear-item overloads turn the main
 * item and its socketed items into visual recipes, and the recipe overload keys a bounded cache on
 * shape, radius, a quantised angle, outline colour and every recipe's key. Only a cache miss
 * renders a new image, which is then stored under that key.
 */
import dev.branolio.cache.BoundedCache;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class EquippedGearSpriteRenderer {
   /**
    * Angles snap to 128 steps per turn, about 2.8 degrees each, so nearby angles share one cached
    * sprite.
    */
   private static final int ANGLE_BUCKETS = 128;
   /**
    * Passes the cache a name and a bound of 256 entries.
    */
   private final Map<String, BufferedImage> spriteCache = new BoundedCache<>("playerGearSpriteCache", 256);

   BufferedImage image(ShapeChoice shape, int innerRadius, double angle, Color outlineColor, List<GearVisualRecipe> recipes, EquippedGearSpriteRenderer.ShapeMaskFactory shapeFactory) {
      // Angle π/2 gives 0.25 × 128 = 32; floorMod folds negatives, so -π/2 gives -32, which
      // becomes 96.
      int bucket = Math.floorMod((int)Math.round(angle / (Math.PI * 2) * ANGLE_BUCKETS), ANGLE_BUCKETS);
      StringBuilder cacheKey = new StringBuilder("fitted-relief-v3|")
         .append(shape).append('|')
         .append(innerRadius).append('|')
         .append(bucket).append('|')
         .append(outlineColor == null ? 0 : outlineColor.getRGB());
      // Recipe keys are joined in list order, so the same items in another order produce a
      // separate cache entry.
      for (GearVisualRecipe recipe : recipes) cacheKey.append('|').append(recipe.cacheKey());
      String key = cacheKey.toString();
      BufferedImage cached = this.spriteCache.get(key);
      if (cached != null) {
         return cached;
      } else {
         // The margin is 42% of the inner radius rounded up, never under 16; an inner radius of
         // 100 gives 42, so the square image is 184 pixels wide.
         int lobeRadius = Math.max(16, (int)Math.ceil(innerRadius * 0.42));
         int size = innerRadius + lobeRadius * 2;
         BufferedImage result = RenderImageFactory.translucent(size, size);
         Graphics2D g = result.createGraphics();
         double centre = size / 2.0;

         try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Rotating by the bucket rather than the raw angle keeps the pixels consistent with
            // the cache key.
            g.rotate(bucket * Math.PI * 2.0 / 128.0, centre, centre);
            // The body is pulled in 1 pixel for radii up to 64 and 5 pixels above that, with
            // rotation 0 since the graphics are already rotated.
            Shape body = shapeFactory.create(centre, centre, innerRadius - (innerRadius <= 64 ? 1 : 5), 0.0, false);
            g.setColor(new Color(255, 255, 255, 24));
            g.setStroke(new BasicStroke(1.0F));
            g.draw(body);
            // Socketed recipes (slot 0 and up) go first, so the main item at slot -1 is painted
            // over them.
            for (GearVisualRecipe recipe : recipes) {
               if (recipe.slot() >= 0) drawAttachment(g, shape, body, recipe, centre, innerRadius);
            }
            for (GearVisualRecipe recipe : recipes) {
               if (recipe.slot() < 0) drawAttachment(g, shape, body, recipe, centre, innerRadius);
            }
         } finally {
            g.dispose();
         }

         this.spriteCache.put(key, result);
         return result;
      }
   }

   private void drawAttachment(Graphics2D g, ShapeChoice shape, Shape body, GearVisualRecipe recipe, double centre, int innerRadius) {
      // The main item is drawn at angle 0; socketed items take their slot's direction from the
      // layout.
      GearFittedAppearance.draw(g, body, recipe, centre, centre, innerRadius,
         recipe.slot() < 0 ? 0.0 : attachmentAngle(shape, recipe.slot()),
         true);
   }

   static double attachmentAngle(ShapeChoice shape, int slot) { return EquipmentSlotLayout.attachmentAngle(shape, slot); }

   BufferedImage image(ShapeChoice shape, int innerRadius, GearItem item, GearItem[] sockets, GearIconRenderer iconRenderer, EquippedGearSpriteRenderer.ShapeMaskFactory shapeFactory) {
      return image(shape, innerRadius, 0.0, item, sockets, iconRenderer, shapeFactory);
   }

   BufferedImage image(ShapeChoice shape, int innerRadius, double angle, GearItem item, GearItem[] sockets, GearIconRenderer iconRenderer, EquippedGearSpriteRenderer.ShapeMaskFactory shapeFactory) {
      return image(shape, innerRadius, angle, null, item, sockets, iconRenderer, shapeFactory);
   }

   BufferedImage image(ShapeChoice shape, int innerRadius, double angle, Color outlineColor, GearItem item, GearItem[] sockets, GearIconRenderer iconRenderer, EquippedGearSpriteRenderer.ShapeMaskFactory shapeFactory) {
      List<GearVisualRecipe> recipes = new ArrayList<>(5);
      if (item != null) recipes.add(GearVisualRecipe.from(item, -1));
      // Null sockets are skipped but the index is kept, so each recipe's slot still matches its
      // socket position.
      if (sockets != null) for (int i = 0; i < sockets.length; i++) {
         if (sockets[i] != null) recipes.add(GearVisualRecipe.from(sockets[i], i));
      }
      return image(shape, innerRadius, angle, outlineColor, recipes, shapeFactory);
   }

   /**
    * Supplies the body outline; within this renderer it is called with rotation 0 and inset false.
    */
   interface ShapeMaskFactory {
      Shape create(double centerX, double centerY, int radius, double rotation, boolean inset);
   }
}
