/*
 * Draws three kinds of hotbar slot overlay: a persistent state highlight, an ambient motion layer
 * and a cooldown cover. Each entry point turns a continuous progress value or tick into a bucket.
 * It builds a string key from shape, slot size, colour, variant and that bucket, and looks the key
 * up in one of three static caches. On a miss it renders into a translucent image the size of the
 * slot, drawing at origin through the matching Direct method, then stores the image. The cached
 * image is then drawn at the slot's position. The helpers hotbarMask and inset give every painter
 * the same per-shape outline.
 */
import dev.branolio.cache.BoundedCache;
import dev.branolio.render.RenderQualityHints;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

final class ActionBarThemeRenderer {
   /**
    * The motion cache gets twice the pixel figure that the persistent and cooldown caches share
    * through SLOT_CACHE_PIXEL_BUDGET.
    */
   private static final long MOTION_CACHE_PIXEL_BUDGET = 16_000_000L;
   private static final long SLOT_CACHE_PIXEL_BUDGET = 8_000_000L;
   private static final BoundedCache<String, BufferedImage> MOTION_CACHE = new BoundedCache<>("actionBarThemeMotion", 96, MOTION_CACHE_PIXEL_BUDGET);
   private static final BoundedCache<String, BufferedImage> PERSISTENT_CACHE = new BoundedCache<>("actionBarPersistentFrames", 192, SLOT_CACHE_PIXEL_BUDGET);
   private static final BoundedCache<String, BufferedImage> COOLDOWN_CACHE = new BoundedCache<>("actionBarCooldownFrames", 384, SLOT_CACHE_PIXEL_BUDGET);
   /**
    * One ambient loop is 24 frames; motionFrame and motionLoopPhase both wrap on this value, so
    * frame 24 becomes frame 0 and the phase stays inside one full turn.
    */
   private static final int MOTION_FRAME_BUCKETS = 24;
   /**
    * Persistent progress is cut to 16 levels, so each shape, size, colour and variant mix holds at
    * most 16 cached images.
    */
   private static final int STATE_FRAME_BUCKETS = 16;
   /**
    * Cooldown progress is cut to 24 levels, and the cooldown key also carries the animation frame.
    */
   private static final int COOLDOWN_BUCKETS = 24;

   private ActionBarThemeRenderer() {
   }

   /**
    * Does nothing if any argument is null or the slot is 2 px or less in either direction.
    * Example: progress 0.5 gives round(7.5) = 8; the image is then drawn with progress 8/15 ≈
    * 0.533.
    */
   static void drawPersistentOverlay(Graphics2D g, ShapeChoice choice, int shapeVariant, Rectangle bounds, Color color, double progress) {
      if (g != null && choice != null && bounds != null && color != null && bounds.width > 2 && bounds.height > 2) {
         // The clamp keeps progress below 0 or above 1 within frames 0..15, and Math.round of NaN
         // yields 0.
         int frame = Math.max(0, Math.min(STATE_FRAME_BUCKETS - 1, (int)Math.round(progress * (STATE_FRAME_BUCKETS - 1))));
         // The key has slot size but not position, so slots of equal size at different places
         // share one image.
         String key = choice + "|" + shapeVariant + "|" + bounds.width + "x" + bounds.height + "|" + color.getRGB() + "|" + frame;
         BufferedImage image = PERSISTENT_CACHE.get(key);
         if (image == null) {
            image = RenderImageFactory.translucent(bounds.width, bounds.height);
            Graphics2D layer = image.createGraphics();
            RenderQualityHints.apply(layer);
            // Passes the bucket's progress instead of the raw value, so the stored image matches
            // its key for every later caller.
            drawPersistentOverlayDirect(layer, choice, shapeVariant, new Rectangle(0, 0, bounds.width, bounds.height), color, frame / (double)(STATE_FRAME_BUCKETS - 1));
            // The layer graphics is released before caching; the image itself stays valid.
            layer.dispose();
            PERSISTENT_CACHE.put(key, image);
         }

         g.drawImage(image, bounds.x, bounds.y, null);
      }
   }

   /**
    * Fill alpha runs from 42 to 88 and the inner stroke's inset from 8 to 11 px as progress goes
    * from 0 to 1. At progress 1 this gives fill alpha 88, inset 11 and stroke alpha 220.
    */
   private static void drawPersistentOverlayDirect(Graphics2D g, ShapeChoice choice, int shapeVariant, Rectangle bounds, Color color, double progress) {
      Shape outer = hotbarMask(choice, shapeVariant, inset(bounds, 3));
      g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 42 + (int)(progress * 46.0)));
      g.fill(outer);
      Shape inset = hotbarMask(choice, shapeVariant, inset(bounds, 8 + (int)Math.round(progress * 3.0)));
      g.setColor(new Color(255, 248, 220, 140 + (int)(progress * 80.0)));
      g.setStroke(new BasicStroke(2.2F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      g.draw(inset);
   }

   /**
    * Unlike the persistent path there are no null checks; only a zero or negative width or height
    * skips drawing. Here the variant comes after the colour in the key.
    */
   static void drawMotion(Graphics2D g, ShapeChoice choice, Rectangle bounds, Color color, long tick, int shapeVariant) {
      if (bounds.width > 0 && bounds.height > 0) {
         // Each frame covers 6 visual ticks, so the loop repeats every 144 visual ticks.
         int frame = motionFrame(HudMotionPolicy.visualTick(HudMotionPolicy.Cue.AMBIENT, tick));
         String key = choice + "|" + bounds.width + "x" + bounds.height + "|" + color.getRGB() + "|" + shapeVariant + "|" + frame;
         BufferedImage image = MOTION_CACHE.get(key);
         if (image == null) {
            image = RenderImageFactory.translucent(bounds.width, bounds.height);
            Graphics2D layer = image.createGraphics();
            // Only antialiasing is set here, not the full quality hints used by the other two
            // paths.
            layer.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The phase comes from the bucketed frame, not the raw tick, so every caller with the
            // same key gets the same picture.
            drawMotionDirect(layer, choice, new Rectangle(0, 0, bounds.width, bounds.height), color, motionLoopPhase(frame), shapeVariant);
            layer.dispose();
            MOTION_CACHE.put(key, image);
         }

         g.drawImage(image, bounds.x, bounds.y, null);
      }
   }

   /**
    * A shape choice other than the three listed draws nothing, and the empty transparent image is
    * still cached.
    */
   private static void drawMotionDirect(Graphics2D g, ShapeChoice choice, Rectangle bounds, Color color, double pulsePhase, int shapeVariant) {
      if (choice == ShapeChoice.CIRCLE) {
         drawCircleBubbles(g, bounds, color, pulsePhase, shapeVariant);
      } else if (choice == ShapeChoice.SQUARE) {
         drawSquarePulse(g, bounds, color, pulsePhase, shapeVariant);
      } else if (choice == ShapeChoice.TRIANGLE) {
         drawTriangleRift(g, bounds, color, pulsePhase);
      }
   }

   /**
    * floorMod keeps the frame in 0..23 for negative ticks too. Example: visualTick -7 gives -7/6 =
    * -1, then floorMod(-1, 24) = 23.
    */
   private static int motionFrame(long visualTick) {
      return Math.floorMod(visualTick / 6L, MOTION_FRAME_BUCKETS);
   }

   /**
    * Maps a frame onto one full turn. Example: frame 6 gives 6 × 2π / 24 = π/2; any int, negative
    * included, is wrapped first.
    */
   static double motionLoopPhase(int frame) {
      return Math.floorMod(frame, MOTION_FRAME_BUCKETS) * Math.PI * 2.0 / MOTION_FRAME_BUCKETS;
   }

   /**
    * Example: progress 0.5 gives round(11.5) = 12, and the image is drawn with progress 12/23.
    * Only circles vary by frame, so other shapes cache a single image per bucket.
    */
   static void drawCooldown(Graphics2D g, ShapeChoice choice, Rectangle bounds, Color color, double progress, int shapeVariant, long tick) {
      int bucket = Math.max(0, Math.min(COOLDOWN_BUCKETS - 1, (int)Math.round(progress * (COOLDOWN_BUCKETS - 1))));
      int frame = cooldownFrame(choice, tick);
      String key = choice + "|" + shapeVariant + "|" + bounds.width + "x" + bounds.height + "|" + color.getRGB() + "|" + bucket + "|" + frame;
      BufferedImage image = COOLDOWN_CACHE.get(key);
      if (image == null) {
         image = RenderImageFactory.translucent(bounds.width, bounds.height);
         Graphics2D layer = image.createGraphics();
         RenderQualityHints.apply(layer);
         // frame × 3 turns the bucket back into a tick. Example: frame 5 becomes tick 15, which
         // feeds the circle bubbles' phase formula.
         drawCooldownDirect(layer, choice, new Rectangle(0, 0, bounds.width, bounds.height), color, bucket / (double)(COOLDOWN_BUCKETS - 1), shapeVariant, frame * 3L);
         layer.dispose();
         COOLDOWN_CACHE.put(key, image);
      }

      g.drawImage(image, bounds.x, bounds.y, null);
   }

   /**
    * Circles step one frame every 3 ticks through 16 frames, so the cycle is 48 ticks; every other
    * choice, null included, stays on frame 0.
    */
   static int cooldownFrame(ShapeChoice choice, long tick) {
      return choice == ShapeChoice.CIRCLE ? Math.floorMod(tick / 3L, 16) : 0;
   }

   private static void drawCooldownDirect(Graphics2D g, ShapeChoice choice, Rectangle bounds, Color color, double progress, int shapeVariant, long tick) {
      if (choice == ShapeChoice.CIRCLE) {
         drawCircleCooldown(g, bounds, color, progress, shapeVariant, tick);
      } else if (choice == ShapeChoice.SQUARE) {
         drawSquareCooldown(g, bounds, color, progress);
      } else if (choice == ShapeChoice.TRIANGLE) {
         drawTriangleCooldown(g, bounds, color, progress, shapeVariant);
      } else {
         g.setColor(new Color(5, 8, 12, 178));
         g.fillArc(bounds.x + 4, bounds.y + 4, bounds.width - 8, bounds.height - 8, 90, (int)Math.round(-360.0 * progress));
      }
   }

   /**
    * Paints 18 bubbles. Each bubble's base point is fixed by its index, and it drifts and blinks
    * with the phase. "diameter" is used as the radius, so each oval is twice that wide.
    */
   private static void drawCircleBubbles(Graphics2D g, Rectangle bounds, Color color, double pulsePhase, int variant) {
      Shape oldClip = g.getClip();
      // Clips to the slot, and the caller's clip is put back at the end so later drawing on the
      // layer is not limited.
      g.setClip(bounds);

      for (int i = 0; i < 18; i++) {
         double phase = pulsePhase + i * 1.91;
         // Example: variant 40 and i = 7 give 40/5 + (7 % 5) × 4 = 8 + 8 = 16, above the floor of
         // 10.
         int diameter = Math.max(10, variant / 5 + i % 5 * 4);
         int marginX = diameter + 12;
         int marginY = diameter + 8;
         // The margin keeps the base point diameter + 12 px from each side. Math.max(1, …) stops
         // floorMod from getting a zero or negative divisor when the slot is narrower than twice
         // the margin.
         int seedX = bounds.x + marginX + Math.floorMod(i * 73, Math.max(1, bounds.width - marginX * 2));
         int seedY = bounds.y + marginY + Math.floorMod(i * 37, Math.max(1, bounds.height - marginY * 2));
         int driftX = seedX + (int)Math.round(Math.sin(phase) * 10.0);
         int driftY = seedY + (int)Math.round(Math.cos(pulsePhase + i * 0.73) * 6.0);
         // The blink runs at twice the loop rate, so fill alpha swings from 28 to 64 and the
         // outline alpha from 66 to 102, under its cap of 118.
         double blinkWave = 0.5 + 0.5 * Math.sin(pulsePhase * 2.0 + i * 0.87);
         int alpha = 28 + (int)Math.round(blinkWave * 36.0);
         g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
         g.fillOval(driftX - diameter, driftY - diameter, diameter * 2, diameter * 2);
         g.setColor(new Color(210, 250, 255, Math.min(118, alpha + 38)));
         g.setStroke(new BasicStroke(1.4F));
         g.drawOval(driftX - diameter, driftY - diameter, diameter * 2, diameter * 2);
      }

      g.setClip(oldClip);
   }

   /**
    * Lays tiles in two rows, with the second row shifted half a tile. Tile size is variant/2, but
    * never under 22. Example: width 100 and size 22 give row 0 at x 16, 47, 78 and row 1 at x 27,
    * 58.
    */
   private static void drawSquarePulse(Graphics2D g, Rectangle bounds, Color color, double pulsePhase, int variant) {
      double beat = 0.5 + 0.5 * Math.sin(pulsePhase);
      int size = Math.max(22, variant / 2);
      g.setStroke(new BasicStroke(1.3F));

      for (int row = 0; row < 2; row++) {
         int y = bounds.y + 13 + row * (size + 6);

         // The loop stops before the right 16 px margin, so a narrow slot can end up with no tiles
         // in a row.
         for (int x = bounds.x + 16 + (row == 0 ? 0 : size / 2); x < bounds.x + bounds.width - 16; x += size + 9) {
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 18 + (int)Math.round(beat * 18.0)));
            g.fillRect(x, y, size, size);
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 48 + (int)Math.round(beat * 46.0)));
            g.drawRect(x, y, size, size);
            g.setColor(new Color(255, 238, 176, 28 + (int)Math.round(beat * 36.0)));
            g.drawLine(x + 5, y + size / 2, x + size / 2, y + size / 2 - 4);
            g.drawLine(x + size / 2, y + size / 2 - 4, x + size - 5, y + size / 2 + 4);
         }
      }
   }

   /**
    * Ignores the variant. It draws a fixed triangle whose sides are 24 px in from the edges, with
    * its apex 13 px from the top and its base 9 px above the bottom.
    */
   private static void drawTriangleRift(Graphics2D g, Rectangle bounds, Color color, double pulsePhase) {
      int bottomY = bounds.y + bounds.height - 9;
      int apexX = bounds.x + bounds.width / 2;
      Path2D.Double triangle = new Path2D.Double();
      triangle.moveTo(bounds.x + 24, bottomY);
      triangle.lineTo(apexX, bounds.y + 13);
      triangle.lineTo(bounds.x + bounds.width - 24, bottomY);
      triangle.closePath();
      g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 20));
      g.fill(triangle);
      g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 74));
      g.setStroke(new BasicStroke(1.5F));
      g.draw(triangle);

      for (int i = 0; i < 9; i++) {
         double phase = pulsePhase + i * 0.72;
         // Each spark's x is spread by i × 97 across the slot, 32 px in from each side. The y
         // swings with the phase across height - 28 px.
         int sparkX = bounds.x + 32 + Math.floorMod(i * 97, Math.max(1, bounds.width - 64));
         int sparkY = bounds.y + 10 + (int)Math.round((0.5 + 0.5 * Math.sin(phase)) * (bounds.height - 28));
         int length = 10 + (int)Math.round((0.5 + 0.5 * Math.cos(pulsePhase * 2.0 + i * 0.51)) * 18.0);
         g.setColor(new Color(184, 146, 255, 38 + i % 3 * 13));
         // Each spark heads toward the apex's side horizontally and toward the base vertically.
         // Its length runs from 10 to 28 px.
         int endX = apexX > sparkX ? sparkX + length : sparkX - length;
         int endY = bottomY > sparkY ? sparkY + length / 2 : sparkY - length / 2;
         g.drawLine(sparkX, sparkY, endX, endY);
      }
   }

   /**
    * Darkens the circle with alpha 70..185, which rises with progress, then clips to the circle
    * for the bubbles. There are 3 to 8 bubbles; they shrink and fade as progress rises. Example:
    * width 48, progress 0 and i = 0 give round(48 × 0.13 × 1.4) = 9.
    */
   private static void drawCircleCooldown(Graphics2D g, Rectangle bounds, Color color, double progress, int shapeVariant, long tick) {
      Rectangle circle = inset(bounds, 3);
      Shape mask = hotbarMask(ShapeChoice.CIRCLE, shapeVariant, circle);
      Shape oldClip = g.getClip();
      int fill = 70 + (int)Math.round(progress * 115.0);
      g.setColor(new Color(5, 8, 12, fill));
      g.fill(mask);
      g.setClip(mask);
      int bubbles = 3 + (int)Math.round(progress * 5.0);

      for (int i = 0; i < bubbles; i++) {
         double phase = tick * 0.08 + shapeVariant * 0.9 + i * 1.7;
         int diameter = Math.max(5, (int)Math.round(bounds.width * (0.13 + i * 0.018) * (0.55 + (1.0 - progress) * 0.85)));
         // Base points depend on shapeVariant, so different variants scatter their bubbles
         // differently within the same bucket.
         int baseX = bounds.x + 10 + Math.floorMod(shapeVariant * 19 + i * 17, Math.max(1, bounds.width - 20));
         int baseY = bounds.y + 10 + Math.floorMod(shapeVariant * 13 + i * 23, Math.max(1, bounds.height - 22));
         int x = baseX + (int)Math.round(Math.sin(phase) * 4.0);
         int y = baseY + (int)Math.round(Math.cos(phase * 1.2) * 4.0);
         int alpha = 65 + (int)Math.round((1.0 - progress) * 82.0);
         g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.min(180, alpha)));
         g.fillOval(x - diameter, y - diameter, diameter * 2, diameter * 2);
         g.setColor(new Color(230, 255, 255, Math.min(190, alpha + 42)));
         g.setStroke(new BasicStroke(1.4F));
         g.drawOval(x - diameter, y - diameter, diameter * 2, diameter * 2);
      }

      g.setClip(oldClip);
   }

   /**
    * Dims the square with alpha 118..222, then draws a dark inner panel and a crack that opens as
    * progress rises. The panel side comes from width alone, so a non-square slot gets a square
    * panel sized by its width.
    */
   private static void drawSquareCooldown(Graphics2D g, Rectangle bounds, Color color, double progress) {
      int dim = 118 + (int)Math.round(progress * 104.0);
      g.setColor(new Color(3, 5, 9, dim));
      g.fill(hotbarMask(ShapeChoice.SQUARE, 0, inset(bounds, 3)));
      int inset = Math.max(8, bounds.width / 7);
      int crackX = bounds.x + inset;
      int crackY = bounds.y + inset;
      int crackSide = bounds.width - inset * 2;
      g.setColor(new Color(12, 6, 8, 120 + (int)Math.round(progress * 80.0)));
      g.fillRect(crackX, crackY, crackSide, crackSide);
      g.setColor(new Color(80, 28, 34, 95 + (int)Math.round(progress * 80.0)));
      g.setStroke(new BasicStroke(2.0F));
      g.drawRect(crackX, crackY, crackSide, crackSide);
      // pry sets how far the crack's corners bend. Example: crackSide 34 at progress 1 gives
      // round(12.92) = 13; at progress 0 the crack is almost straight.
      int pry = (int)Math.round(progress * crackSide * 0.38);
      g.setColor(new Color(255, 58, 70, 72 + (int)Math.round(progress * 96.0)));
      g.setStroke(new BasicStroke(5.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      int centerX = crackX + crackSide / 2;
      int centerY = crackY + crackSide / 2;
      // The same three-segment crack is drawn twice: first as a 5 px red glow, then again as a 2
      // px lighter core on top of it.
      g.drawLine(crackX + 7, centerY - pry / 3, centerX - pry / 4, centerY);
      g.drawLine(centerX - pry / 4, centerY, centerX + pry / 3, centerY - pry / 2);
      g.drawLine(centerX + pry / 3, centerY - pry / 2, crackX + crackSide - 7, centerY + pry / 3);
      g.setColor(new Color(255, 142, 116, 150 + (int)Math.round(progress * 80.0)));
      g.setStroke(new BasicStroke(2.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      g.drawLine(crackX + 7, centerY - pry / 3, centerX - pry / 4, centerY);
      g.drawLine(centerX - pry / 4, centerY, centerX + pry / 3, centerY - pry / 2);
      g.drawLine(centerX + pry / 3, centerY - pry / 2, crackX + crackSide - 7, centerY + pry / 3);
      g.setColor(new Color(126, 20, 35, 95));
      g.drawLine(centerX, crackY + 6, centerX + pry / 3, centerY);
      g.drawLine(centerX + pry / 3, centerY, centerX - pry / 5, crackY + crackSide - 7);
   }

   /**
    * Fills and clips to the triangle mask, then draws a core triangle, a dark hole and five
    * spokes, all centred on the middle of the slot. Example: width 60 at progress 0.5 gives seal
    * round(48 × 0.53) = 25 and hole radius round(10.8) = 11.
    */
   private static void drawTriangleCooldown(Graphics2D g, Rectangle bounds, Color color, double progress, int variant) {
      int darkness = 118 + (int)Math.round(progress * 112.0);
      g.setColor(new Color(2, 4, 10, darkness));
      Shape triangle = hotbarMask(ShapeChoice.TRIANGLE, variant, inset(bounds, 3));
      Shape oldClip = g.getClip();
      g.fill(triangle);
      g.setClip(triangle);
      int centerX = bounds.x + bounds.width / 2;
      int centerY = bounds.y + bounds.height / 2;
      int seal = Math.max(12, (int)Math.round((bounds.width - 12) * (0.18 + progress * 0.7)));
      Polygon core = new Polygon();
      core.addPoint(centerX, centerY - seal / 2);
      core.addPoint(centerX + seal / 2, centerY + seal / 2);
      core.addPoint(centerX - seal / 2, centerY + seal / 2);
      g.setColor(new Color(10, 4, 18, 120 + (int)Math.round(progress * 80.0)));
      g.fillPolygon(core);
      g.setColor(new Color(148, 80, 255, 120 + (int)Math.round(progress * 90.0)));
      g.setStroke(new BasicStroke(2.4F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      g.drawPolygon(core);
      int holeSize = Math.max(8, (int)Math.round(bounds.width * (0.1 + progress * 0.16)));
      g.setColor(new Color(0, 0, 0, 150 + (int)Math.round(progress * 78.0)));
      g.fillOval(centerX - holeSize, centerY - holeSize, holeSize * 2, holeSize * 2);
      g.setColor(new Color(184, 146, 255, 100 + (int)Math.round(progress * 80.0)));
      g.setStroke(new BasicStroke(1.8F));
      g.drawOval(centerX - holeSize, centerY - holeSize, holeSize * 2, holeSize * 2);

      for (int i = 0; i < 5; i++) {
         // The five spokes start at the top and are 72° apart. variant × 0.18 rotates them, and
         // each later spoke is 13 alpha brighter.
         double angle = -Math.PI / 2.0 + i * Math.PI * 2.0 / 5.0 + variant * 0.18;
         int reach = (int)Math.round(bounds.width * (0.35 + progress * 0.2));
         int innerReach = Math.max(3, holeSize / 2);
         int startX = centerX + (int)Math.round(Math.cos(angle) * reach);
         int startY = centerY + (int)Math.round(Math.sin(angle) * reach);
         int endX = centerX + (int)Math.round(Math.cos(angle) * innerReach);
         int endY = centerY + (int)Math.round(Math.sin(angle) * innerReach);
         g.setColor(new Color(218, 250, 255, 42 + i * 13));
         g.drawLine(startX, startY, endX, endY);
      }

      g.setClip(oldClip);
   }

   /**
    * Limits the inset to half the smaller side minus 1, and never below 0, so the size can't go
    * negative. Example: a 10×4 rectangle with n 3 gets inset 1 and becomes 8×2; a 1 px side gets
    * inset 0.
    */
   private static Rectangle inset(Rectangle bounds, int n) {
      int inset = Math.max(0, Math.min(n, Math.min(bounds.width, bounds.height) / 2 - 1));
      return new Rectangle(bounds.x + inset, bounds.y + inset, bounds.width - inset * 2, bounds.height - inset * 2);
   }

   /**
    * A circle fills the rectangle as an ellipse. Odd variants, negative ones included since -1 & 1
    * is 1, give a downward triangle, and even variants an upward one, with corners 1 px inside.
    * SQUARE and every other choice get a plain rectangle copy.
    */
   private static Shape hotbarMask(ShapeChoice choice, int variant, Rectangle bounds) {
      if (choice == ShapeChoice.CIRCLE) {
         return new Ellipse2D.Double(bounds.x, bounds.y, bounds.width, bounds.height);
      } else if (choice == ShapeChoice.TRIANGLE) {
         Path2D.Double triangle = new Path2D.Double();
         if ((variant & 1) == 1) {
            triangle.moveTo(bounds.x + 1.0, bounds.y + 1.0);
            triangle.lineTo(bounds.x + bounds.width - 1.0, bounds.y + 1.0);
            triangle.lineTo(bounds.x + bounds.width / 2.0, bounds.y + bounds.height - 1.0);
         } else {
            triangle.moveTo(bounds.x + bounds.width / 2.0, bounds.y + 1.0);
            triangle.lineTo(bounds.x + bounds.width - 1.0, bounds.y + bounds.height - 1.0);
            triangle.lineTo(bounds.x + 1.0, bounds.y + bounds.height - 1.0);
         }

         triangle.closePath();
         return triangle;
      } else {
         return new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
      }
   }
}
