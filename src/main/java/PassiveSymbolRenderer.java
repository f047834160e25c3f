/*
 * Draws passive skill-node symbols as cached, pre-rendered sprites. Both public entry points go
 * through drawSymbolSprite. It looks up the node's profile in PassiveIconCatalog and builds a
 * string key from that profile and the render parameters. It then reuses a cached image or builds
 * one. Building draws a frame, the primary motif, variant marks and an optional secondary corner
 * motif onto a translucent image, all in one ink colour. outlineAndLift then puts a dark outline,
 * drop shadow and, for keystones, a glow beneath that drawing. The sprite cache is the only state
 * shared between calls, and it is read and written only while holding a lock on itself.
 */
import dev.branolio.cache.BoundedCache;
import dev.branolio.render.RenderQualityHints;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

final class PassiveSymbolRenderer {

  /**
   * Shared by every call and keyed by the string built in drawSymbolSprite. Each entry is a
   * finished sprite exactly the size of the bounds it was made for. Access is synchronized on this
   * object.
   */
  private static final BoundedCache<String, BufferedImage> SIGIL_SPRITES =
      new BoundedCache<>("passiveSigilSprites", 768);

  private PassiveSymbolRenderer() {}

  /**
   * Regular nodes use the non-keystone stroke weights, ink and outline sizes. The focused flag
   * plays the role of "active" in every later step.
   */
  static void drawNodeSymbol(
      Graphics2D g,
      SkillNode node,
      Rectangle bounds,
      Color accent,
      boolean focused,
      double zoom) {
    drawSymbolSprite(g, node, bounds, accent, focused, zoom, false);
  }

  /**
   * Same path as drawNodeSymbol, but with keystone set, which selects heavier strokes, a lighter
   * ink blend, a larger outline and the extra glow pass.
   */
  static void drawKeystoneSymbol(
      Graphics2D g,
      SkillNode node,
      Rectangle bounds,
      Color accent,
      boolean active,
      double zoom) {
    drawSymbolSprite(g, node, bounds, accent, active, zoom, true);
  }

  private static void drawSymbolSprite(
      Graphics2D g,
      SkillNode node,
      Rectangle bounds,
      Color accent,
      boolean active,
      double zoom,
      boolean keystone) {
    // Bounds below 10 pixels on either side draw nothing. Because accent.getRGB is called below,
    // accent must be non-null whenever this check passes.
    if (node == null || bounds.width < 10 || bounds.height < 10) {
      return;
    }
    PassiveIconCatalog.Profile profile = PassiveIconCatalog.current().profileFor(node);
    // Every input that changes the pixels is part of the key. Zoom is reduced to whole hundredths,
    // so zoom 1.004 and 0.996 both round to 100 and share one sprite. Each new size, accent, state
    // or zoom step adds a separate entry.
    String key =
        profile.cacheKey()
            + '|'
            + bounds.width
            + 'x'
            + bounds.height
            + '|'
            + accent.getRGB()
            + '|'
            + active
            + '|'
            + keystone
            + '|'
            + Math.round(zoom * 100d);
    BufferedImage sprite;
    // The image is built while the lock is held, so two threads missing on the same key cannot
    // both build it. The cost is that all cache misses are built one after another.
    synchronized (SIGIL_SPRITES) {
      sprite = SIGIL_SPRITES.get(key);
      if (sprite == null) {
        sprite =
            createSigilSprite(profile, bounds.width, bounds.height, accent, active, zoom, keystone);
        SIGIL_SPRITES.put(key, sprite);
      }
    }
    // The sprite already matches bounds.width by bounds.height, so it is drawn unscaled at the
    // top-left corner of bounds.
    g.drawImage(sprite, bounds.x, bounds.y, null);
  }

  private static BufferedImage createSigilSprite(
      PassiveIconCatalog.Profile profile,
      int w,
      int h,
      Color accent,
      boolean active,
      double zoom,
      boolean keystone) {
    // Renders onto a transparent image, which outlineAndLift later reads alpha by alpha. Shapes
    // must therefore leave untouched pixels fully transparent.
    BufferedImage image = RenderImageFactory.translucent(w, h);
    Graphics2D g = image.createGraphics();
    try {
      RenderQualityHints.apply(g);
      double weightMultiplier = keystone ? 3.15d : 2.20d;
      // Zoom is floored at 0.55 before scaling, and the stroke is floored again at 1.4. A regular
      // node at zoom 0.3 gives 2.20 × 0.55 = 1.21, which is raised to 1.4. A keystone at zoom 1
      // gives 3.15.
      float sigilWeight = (float) (weightMultiplier * Math.max(0.55d, zoom));
      g.setStroke(new BasicStroke(Math.max(1.4f, sigilWeight), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      // Keystones blend accent toward a warm light colour: strongly and nearly opaque when active,
      // faintly and half transparent when not. Active regular nodes use translucent white.
      // Inactive regular nodes blend accent toward a dark grey.
      Color ink =
          keystone
              ? blend(accent, new Color(246, 239, 218), active ? 0.80d : 0.10d, active ? 248 : 115)
              : active
                  ? new Color(255, 255, 255, 226)
                  : blend(accent, new Color(54, 63, 72), 0.65d, 135);

      Rectangle body = new Rectangle(0, 0, w, h);
      // The inset is derived from the width only but applied on all four sides. A 48-pixel
      // non-major node gets 48 / 8 = 6, so the body becomes 36×36 at (6,6). Keystones divide by 12
      // and major nodes by 9, and the result is never below 2.
      int inset = Math.max(2, w / (keystone ? 12 : (profile.major() ? 9 : 8)));
      body = inset(body, inset);
      // The frame, primary motif and variant marks all share the stroke and ink set above, so
      // their order only decides which shape paints over which.
      drawFrame(g, profile.frame(), body.x, body.y, body.width, body.height, ink, profile.variant());
      drawSymbol(g, profile.primary(), body.x, body.y, body.width, body.height, ink);
      drawVariantMarks(g, body, ink, profile.variant(), profile.major());

      // The secondary motif is only drawn when both sides are at least 22 pixels. At 48×48 the
      // marker is max(8, 16) = 16 pixels, placed at (29,29), which leaves 3 pixels to the right
      // and bottom edges.
      if (profile.secondary() != PassiveIconCatalog.Motif.NONE && w >= 22 && h >= 22) {
        int marker = Math.max(8, Math.min(w, h) / 3);
        Rectangle markerBounds = new Rectangle(w - marker - 3, h - marker - 3, marker, marker);
        double markerWeightMultiplier = keystone ? 2.15d : 1.60d;
        // A thinner stroke replaces the main one for the marker, using the same 0.55 zoom floor
        // and a 1.1 minimum.
        g.setStroke(new BasicStroke(Math.max(1.1f, (float) (markerWeightMultiplier * Math.max(0.55d, zoom))), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        drawSymbol(
            g,
            profile.secondary(),
            markerBounds.x,
            markerBounds.y,
            markerBounds.width,
            markerBounds.height,
            blend(accent, Color.WHITE, keystone ? 0.58d : (active ? 0.42d : 0.18d), active ? 238 : 100));
      }
    } finally {
      // The graphics context is released even when a drawing call throws, before the outline pass
      // reads the image.
      g.dispose();
    }
    return outlineAndLift(image, accent, active, keystone);
  }

  // Builds a dark outline and drop shadow (plus a glow for keystones) beneath the drawn sigil.
  private static BufferedImage outlineAndLift(
      BufferedImage source, Color accent, boolean active, boolean keystone) {
    // Every output pixel combines a dilated copy of the source alpha (the outline), a shifted copy
    // (the shadow) and, for keystones, a wider dilation (the glow). The source is then painted on
    // top.
    int w = source.getWidth();
    int h = source.getHeight();
    // The outline radius grows with size but is capped. At 48×48, a regular node gets 48 / 28 = 1.
    // At 100×100, a keystone gets min(4, 100 / 20 = 5) = 4. The radius is never below 1.
    int outline = Math.max(1, Math.min(keystone ? 4 : 3, Math.min(w, h) / (keystone ? 20 : 28)));
    // For a keystone at 100×100 the glow radius is min(7, 4 + max(2, 3)) = 7. For regular nodes
    // this value is computed but never read, because the glow branch runs only for keystones.
    int glowRadius =
        keystone
            ? Math.min(7, outline + Math.max(2, Math.min(w, h) / 30))
            : outline;
    // Each pixel samples the source one pixel left and outline + 2 pixels up. This places the
    // shadow one pixel right of the drawing and below it.
    int shadowX = 1;
    int shadowY = outline + 2;
    BufferedImage outlined = RenderImageFactory.translucent(w, h);
    int outlineRgb = active ? 0x07090D : 0x04070B;
    Color keystoneGlow =
        blend(
            accent,
            new Color(203, 220, 226),
            active ? 0.42d : 0.58d,
            255);
    // For each pixel this scans a (2 × radius + 1)² window, once for the outline and again for
    // keystone glow. That per-pixel cost is one reason finished sprites are cached.
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        // The strongest alpha in the square around the pixel acts as a dilation, so the outline
        // spreads outline pixels beyond every drawn stroke.
        int alpha = maximumAlpha(source, x, y, outline);
        alpha = (int) Math.round(alpha * (active ? 0.92d : 0.86d));
        int shadow = alphaAt(source, x - shadowX, y - shadowY);
        shadow = (int) Math.round(shadow * 0.58d);

        // The glow is written first, and the outline write below replaces the whole pixel wherever
        // outline or shadow alpha is above zero. The glow therefore only shows in the ring beyond
        // the outline reach, out to glowRadius.
        if (keystone) {
          int glow = maximumAlpha(source, x, y, glowRadius);
          glow = (int) Math.round(glow * (active ? 0.72d : 0.12d));
          if (glow > 0) {
            int glowAlpha = Math.min(212, glow);
            // Only the RGB of keystoneGlow is kept. Its alpha comes from the scaled dilation,
            // capped at 212.
            int glowRgb = keystoneGlow.getRGB() & 0x00FFFFFF;
            outlined.setRGB(x, y, (glowAlpha << 24) | glowRgb);
          }
        }

        // Whichever of outline and shadow is stronger decides the dark pixel's alpha.
        alpha = Math.max(alpha, shadow);

        if (alpha > 0) {
          // The dark backing is capped just below fully opaque: 250 for keystones, 238 otherwise.
          int edgeLimit = keystone ? 250 : 238;
          outlined.setRGB(x, y, (Math.min(edgeLimit, alpha) << 24) | outlineRgb);
        }
      }
    }

    Graphics2D composed = outlined.createGraphics();
    // The original sigil is painted over the dark backing with normal source-over blending, so the
    // strokes sit on top of their outline.
    composed.drawImage(source, 0, 0, null);
    composed.dispose();
    // Only the outlined copy is returned, so the source image's resources are released here.
    source.flush();
    return outlined;
  }

  /**
   * Returns the highest alpha in the square of the given radius around (cx, cy), clipped to the
   * image. The unsigned shift by 24 extracts alpha as a value from 0 to 255. A pixel with no
   * opaque neighbours yields 0.
   */
  private static int maximumAlpha(BufferedImage image, int cx, int cy, int radius) {
    int best = 0;
    for (int y = Math.max(0, cy - radius);
        y <= Math.min(image.getHeight() - 1, cy + radius);
        y++) {
      for (int x = Math.max(0, cx - radius);
          x <= Math.min(image.getWidth() - 1, cx + radius);
          x++) {
        best = Math.max(best, image.getRGB(x, y) >>> 24);
      }
    }
    return best;
  }

  /**
   * Out-of-image samples count as transparent, so the shifted shadow fades in cleanly at the top
   * and left edges.
   */
  private static int alphaAt(BufferedImage image, int x, int y) {
    if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight()) {
      return 0;
    }
    return image.getRGB(x, y) >>> 24;
  }

  /**
   * Returns the enum constant name of the node's primary motif, resolved through the same catalog
   * profile that drawing uses.
   */
  static String primarySymbolName(SkillNode node) {
    return PassiveIconCatalog.current().profileFor(node).primary().name();
  }

  /**
   * r is half the smaller side of the box, but never below 2. Most shapes scale by r around the
   * centre, so they stay round in non-square boxes. Others place points at fractions of w and h
   * and stretch with the box. Most coordinates are cast to int, which truncates. Motifs with no
   * case draw nothing.
   */
  private static void drawSymbol(
      Graphics2D g, PassiveIconCatalog.Motif symbol, int x, int y, int w, int h, Color ink) {
    g.setColor(ink);
    double cx = x + w / 2.0d;
    double cy = y + h / 2.0d;
    double r = Math.max(2.0d, Math.min(w, h) / 2.0d);
    switch (symbol) {
      // NODE and CORE share the diamond outline with points 0.58r from centre. CORE adds a filled
      // centre dot 0.24r across.
      case NODE:
      case CORE:
        {
          Polygon diamond = new Polygon();
          diamond.addPoint((int) cx, (int) (cy - r * 0.58d));
          diamond.addPoint((int) (cx + r * 0.58d), (int) cy);
          diamond.addPoint((int) cx, (int) (cy + r * 0.58d));
          diamond.addPoint((int) (cx - r * 0.58d), (int) cy);
          g.drawPolygon(diamond);
          if (symbol == PassiveIconCatalog.Motif.CORE) {
            g.fillOval((int) (cx - r * 0.12d), (int) (cy - r * 0.12d), (int) (r * 0.24d), (int) (r * 0.24d));
          }
        }
        break;
      case PROJECTILE:
        {
          // The dart is a closed four-point outline with its tip on the left at 18% of the width
          // and a notched tail at 58%.
          Path2D.Double dart = new Path2D.Double();
          dart.moveTo(x + w * 0.18d, cy);
          dart.lineTo(x + w * 0.68d, y + h * 0.20d);
          dart.lineTo(x + w * 0.58d, cy);
          dart.lineTo(x + w * 0.68d, y + h * 0.80d);
          dart.closePath();
          g.draw(dart);
        }
        break;
      case AREA:
        // AREA rounds its coordinates with Math.round instead of truncating, so its two concentric
        // rings stay centred.
        g.drawOval((int) Math.round(cx - r * 0.62d), (int) Math.round(cy - r * 0.62d),
            (int) Math.round(r * 1.24d), (int) Math.round(r * 1.24d));
        g.drawOval((int) Math.round(cx - r * 0.32d), (int) Math.round(cy - r * 0.32d),
            (int) Math.round(r * 0.64d), (int) Math.round(r * 0.64d));
        break;
      case FIELD:
        // The arc is a half ellipse from 0 to 180 degrees, with angles counted counter-clockwise
        // from three o'clock as in Java2D. It sits above a flat base line with a dot at the
        // centre.
        g.draw(new Arc2D.Double(cx - r * 0.72d, cy - r * 0.42d, r * 1.44d, r * 0.84d, 0, 180, Arc2D.OPEN));
        g.drawLine((int) (cx - r * 0.72d), (int) cy, (int) (cx + r * 0.72d), (int) cy);
        g.fillOval((int) (cx - r * 0.10d), (int) (cy - r * 0.10d), (int) (r * 0.20d), (int) (r * 0.20d));
        break;
      case STATUS:
        {
          Path2D.Double drop = new Path2D.Double();
          drop.moveTo(cx, y + h * 0.18d);
          // The two cubic curves mirror each other around cx. Together they form a closed teardrop
          // from 18% to 84% of the height.
          drop.curveTo(x + w * 0.18d, y + h * 0.42d, x + w * 0.25d, y + h * 0.78d, cx, y + h * 0.84d);
          drop.curveTo(x + w * 0.75d, y + h * 0.78d, x + w * 0.82d, y + h * 0.42d, cx, y + h * 0.18d);
          g.draw(drop);
        }
        break;
      case GUARD:
        {
          Path2D.Double shield = new Path2D.Double();
          shield.moveTo(cx, y + h * 0.14d);
          shield.lineTo(x + w * 0.76d, y + h * 0.28d);
          shield.lineTo(x + w * 0.70d, y + h * 0.67d);
          shield.quadTo(cx, y + h * 0.88d, x + w * 0.30d, y + h * 0.67d);
          shield.lineTo(x + w * 0.24d, y + h * 0.28d);
          shield.closePath();
          g.draw(shield);
          // The crossbar sits slightly above the centre, inside the shield outline.
          g.drawLine((int) (cx - r * 0.26d), (int) (cy - r * 0.05d), (int) (cx + r * 0.26d), (int) (cy - r * 0.05d));
        }
        break;
      case SHIELD:
        g.drawOval((int) (cx - r * 0.62d), (int) (cy - r * 0.62d), (int) (r * 1.24d), (int) (r * 1.24d));
        g.drawArc((int) (cx - r * 0.38d), (int) (cy - r * 0.50d), (int) (r * 0.76d), (int) (r * 1.00d), -70, 140);
        break;
      case COLOR:
        g.fillOval((int) (cx - r * 0.12d), (int) (cy - r * 0.54d), (int) (r * 0.24d), (int) (r * 0.24d));
        g.fillOval((int) (cx - r * 0.48d), (int) (cy + r * 0.14d), (int) (r * 0.24d), (int) (r * 0.24d));
        g.fillOval((int) (cx + r * 0.24d), (int) (cy + r * 0.14d), (int) (r * 0.24d), (int) (r * 0.24d));
        g.drawLine((int) cx, (int) (cy - r * 0.30d), (int) (cx - r * 0.30d), (int) (cy + r * 0.14d));
        g.drawLine((int) cx, (int) (cy - r * 0.30d), (int) (cx + r * 0.30d), (int) (cy + r * 0.14d));
        break;
      case SHAPE:
        g.drawRect((int) (cx - r * 0.46d), (int) (cy - r * 0.46d), (int) (r * 0.92d), (int) (r * 0.92d));
        g.drawLine((int) (cx - r * 0.26d), (int) cy, (int) (cx + r * 0.26d), (int) cy);
        g.drawLine((int) cx, (int) (cy - r * 0.26d), (int) cx, (int) (cy + r * 0.26d));
        break;
      case REGEN:
        // The open arc starts at 45 degrees and sweeps 250 degrees. The two short lines form a
        // small plus near the top right.
        g.draw(new Arc2D.Double(x + w * 0.20d, y + h * 0.18d, w * 0.54d, h * 0.54d, 45, 250, Arc2D.OPEN));
        g.drawLine((int) (x + w * 0.68d), (int) (y + h * 0.28d), (int) (x + w * 0.80d), (int) (y + h * 0.28d));
        g.drawLine((int) (x + w * 0.74d), (int) (y + h * 0.20d), (int) (x + w * 0.74d), (int) (y + h * 0.36d));
        break;
      case MOBILITY:
        g.drawLine((int) (x + w * 0.18d), (int) (y + h * 0.36d), (int) (x + w * 0.50d), (int) (y + h * 0.20d));
        g.drawLine((int) (x + w * 0.50d), (int) (y + h * 0.20d), (int) (x + w * 0.82d), (int) (y + h * 0.36d));
        g.drawLine((int) (x + w * 0.18d), (int) (y + h * 0.66d), (int) (x + w * 0.50d), (int) (y + h * 0.50d));
        g.drawLine((int) (x + w * 0.50d), (int) (y + h * 0.50d), (int) (x + w * 0.82d), (int) (y + h * 0.66d));
        break;
      case TRIGGER:
      // TRIGGER and CIRCUIT share the vertical and horizontal cross. CIRCUIT adds a centred
      // square, while TRIGGER adds two diagonals instead.
      case CIRCUIT:
        g.drawLine((int) cx, (int) (y + h * 0.14d), (int) cx, (int) (y + h * 0.86d));
        g.drawLine((int) (x + w * 0.18d), (int) cy, (int) (x + w * 0.82d), (int) cy);
        if (symbol == PassiveIconCatalog.Motif.CIRCUIT) {
          g.drawRect((int) (cx - r * 0.42d), (int) (cy - r * 0.42d), (int) (r * 0.84d), (int) (r * 0.84d));
        } else {
          g.drawLine((int) (x + w * 0.28d), (int) (y + h * 0.28d), (int) (x + w * 0.72d), (int) (y + h * 0.72d));
          g.drawLine((int) (x + w * 0.72d), (int) (y + h * 0.28d), (int) (x + w * 0.28d), (int) (y + h * 0.72d));
        }
        break;
      case SUMMON:
        g.drawOval((int) (cx - r * 0.26d), (int) (cy - r * 0.26d), (int) (r * 0.52d), (int) (r * 0.52d));
        g.draw(new Arc2D.Double(cx - r * 0.82d, cy - r * 0.46d, r * 1.64d, r * 0.92d, 18, 320, Arc2D.OPEN));
        break;
      case DAMAGE:
        g.drawLine((int) (x + w * 0.25d), (int) (y + h * 0.80d), (int) (x + w * 0.72d), (int) (y + h * 0.18d));
        g.drawLine((int) (x + w * 0.52d), (int) (y + h * 0.24d), (int) (x + w * 0.78d), (int) (y + h * 0.18d));
        break;
      case CRIT:
        // A five-pointed star with outer radius 0.66r. The inner radius comes from drawStar.
        drawStar(g, cx, cy, r * 0.66d, 5);
        break;
      case DURATION:
        g.drawOval((int) (cx - r * 0.58d), (int) (cy - r * 0.58d), (int) (r * 1.16d), (int) (r * 1.16d));
        g.drawLine((int) cx, (int) cy, (int) cx, (int) (cy - r * 0.36d));
        g.drawLine((int) cx, (int) cy, (int) (cx + r * 0.34d), (int) cy);
        break;
      case COOLDOWN:
        // A 285-degree open arc starting at 35 degrees, with a short stroke near the gap.
        g.draw(new Arc2D.Double(cx - r * 0.62d, cy - r * 0.62d, r * 1.24d, r * 1.24d, 35, 285, Arc2D.OPEN));
        g.drawLine((int) (cx + r * 0.48d), (int) (cy - r * 0.45d), (int) (cx + r * 0.63d), (int) (cy - r * 0.14d));
        break;
      case DASH:
        g.drawLine((int) (x + w * 0.22d), (int) (y + h * 0.32d), (int) (x + w * 0.78d), (int) (y + h * 0.50d));
        g.drawLine((int) (x + w * 0.78d), (int) (y + h * 0.50d), (int) (x + w * 0.22d), (int) (y + h * 0.68d));
        break;
      case FORK:
        g.drawLine((int) (x + w * 0.25d), (int) (y + h * 0.74d), (int) (x + w * 0.50d), (int) (y + h * 0.42d));
        g.drawLine((int) (x + w * 0.50d), (int) (y + h * 0.42d), (int) (x + w * 0.26d), (int) (y + h * 0.20d));
        g.drawLine((int) (x + w * 0.50d), (int) (y + h * 0.42d), (int) (x + w * 0.76d), (int) (y + h * 0.20d));
        break;
      case CHAIN:
        // The two rounded rectangles overlap diagonally to read as linked shapes. Their corner
        // arcs scale with r, not with w or h.
        g.draw(new RoundRectangle2D.Double(x + w * 0.16d, y + h * 0.30d, w * 0.42d, h * 0.26d, r * 0.18d, r * 0.18d));
        g.draw(new RoundRectangle2D.Double(x + w * 0.42d, y + h * 0.44d, w * 0.42d, h * 0.26d, r * 0.18d, r * 0.18d));
        break;
      case RICOCHET:
        {
          Path2D.Double zig = new Path2D.Double();
          zig.moveTo(x + w * 0.18d, y + h * 0.72d);
          zig.lineTo(x + w * 0.45d, y + h * 0.30d);
          zig.lineTo(x + w * 0.68d, y + h * 0.62d);
          zig.lineTo(x + w * 0.84d, y + h * 0.28d);
          g.draw(zig);
        }
        break;
      case PIERCE:
        g.drawLine((int) (x + w * 0.16d), (int) cy, (int) (x + w * 0.82d), (int) cy);
        g.drawLine((int) (x + w * 0.82d), (int) cy, (int) (x + w * 0.66d), (int) (cy - r * 0.20d));
        g.drawLine((int) (x + w * 0.82d), (int) cy, (int) (x + w * 0.66d), (int) (cy + r * 0.20d));
        g.drawLine((int) (cx - r * 0.22d), (int) (cy - r * 0.48d), (int) (cx - r * 0.22d), (int) (cy + r * 0.48d));
        g.drawLine((int) (cx + r * 0.12d), (int) (cy - r * 0.48d), (int) (cx + r * 0.12d), (int) (cy + r * 0.48d));
        break;
      case VIRAL:
        g.drawOval((int) (cx - r * 0.40d), (int) (cy - r * 0.40d), (int) (r * 0.80d), (int) (r * 0.80d));
        g.fill(new Ellipse2D.Double(cx - r * 0.08d, cy - r * 0.08d, r * 0.16d, r * 0.16d));
        g.fill(new Ellipse2D.Double(cx + r * 0.24d, cy - r * 0.18d, r * 0.14d, r * 0.14d));
        g.fill(new Ellipse2D.Double(cx - r * 0.32d, cy + r * 0.14d, r * 0.14d, r * 0.14d));
        break;
      case SLOW:
        g.drawLine((int) (x + w * 0.22d), (int) (y + h * 0.34d), (int) (x + w * 0.78d), (int) (y + h * 0.34d));
        g.drawLine((int) (x + w * 0.34d), (int) (y + h * 0.54d), (int) (x + w * 0.66d), (int) (y + h * 0.54d));
        g.drawLine((int) (x + w * 0.43d), (int) (y + h * 0.72d), (int) (x + w * 0.57d), (int) (y + h * 0.72d));
        break;
      case SUNDER:
        // A diamond with three joined zig-zag strokes running from near its top to near its
        // bottom.
        g.drawPolygon(new Polygon(new int[] {(int) cx, (int) (cx + r * 0.55d), (int) cx, (int) (cx - r * 0.55d)},
            new int[] {(int) (cy - r * 0.58d), (int) cy, (int) (cy + r * 0.58d), (int) cy}, 4));
        g.drawLine((int) (cx + r * 0.08d), (int) (cy - r * 0.45d), (int) (cx - r * 0.10d), (int) (cy - r * 0.06d));
        g.drawLine((int) (cx - r * 0.10d), (int) (cy - r * 0.06d), (int) (cx + r * 0.12d), (int) (cy + r * 0.08d));
        g.drawLine((int) (cx + r * 0.12d), (int) (cy + r * 0.08d), (int) (cx - r * 0.08d), (int) (cy + r * 0.46d));
        break;
      case BLEED:
        g.drawLine((int) cx, (int) (y + h * 0.18d), (int) (x + w * 0.32d), (int) (y + h * 0.78d));
        g.drawLine((int) (x + w * 0.60d), (int) (y + h * 0.30d), (int) (x + w * 0.76d), (int) (y + h * 0.72d));
        break;
      case MARK:
        g.drawOval((int) (cx - r * 0.48d), (int) (cy - r * 0.48d), (int) (r * 0.96d), (int) (r * 0.96d));
        g.drawLine((int) (cx - r * 0.62d), (int) cy, (int) (cx + r * 0.62d), (int) cy);
        g.drawLine((int) cx, (int) (cy - r * 0.62d), (int) cx, (int) (cy + r * 0.62d));
        break;
      case KNOCKBACK:
        g.drawLine((int) (cx - r * 0.10d), (int) cy, (int) (cx - r * 0.68d), (int) cy);
        g.drawLine((int) (cx + r * 0.10d), (int) cy, (int) (cx + r * 0.68d), (int) cy);
        g.drawLine((int) (cx - r * 0.68d), (int) cy, (int) (cx - r * 0.48d), (int) (cy - r * 0.20d));
        g.drawLine((int) (cx - r * 0.68d), (int) cy, (int) (cx - r * 0.48d), (int) (cy + r * 0.20d));
        g.drawLine((int) (cx + r * 0.68d), (int) cy, (int) (cx + r * 0.48d), (int) (cy - r * 0.20d));
        g.drawLine((int) (cx + r * 0.68d), (int) cy, (int) (cx + r * 0.48d), (int) (cy + r * 0.20d));
        break;
      case SIPHON:
        // The two 120-degree arcs start at 30 and 210 degrees, so they are point-symmetric around
        // the centre dot.
        g.drawArc((int) (cx - r * 0.70d), (int) (cy - r * 0.55d), (int) (r * 1.40d), (int) (r * 1.10d), 30, 120);
        g.drawArc((int) (cx - r * 0.70d), (int) (cy - r * 0.55d), (int) (r * 1.40d), (int) (r * 1.10d), 210, 120);
        g.fillOval((int) (cx - r * 0.12d), (int) (cy - r * 0.12d), (int) (r * 0.24d), (int) (r * 0.24d));
        break;
      case DROP:
        g.drawPolygon(new Polygon(new int[] {(int) cx, (int) (cx + r * 0.42d), (int) cx, (int) (cx - r * 0.42d)},
            new int[] {(int) (cy - r * 0.24d), (int) (cy + r * 0.12d), (int) (cy + r * 0.50d), (int) (cy + r * 0.12d)}, 4));
        g.drawLine((int) cx, (int) (cy - r * 0.70d), (int) cx, (int) (cy - r * 0.38d));
        break;
      case RELAY:
        g.drawOval((int) (cx - r * 0.68d), (int) (cy - r * 0.22d), (int) (r * 0.44d), (int) (r * 0.44d));
        g.drawOval((int) (cx + r * 0.24d), (int) (cy - r * 0.22d), (int) (r * 0.44d), (int) (r * 0.44d));
        g.drawLine((int) (cx - r * 0.22d), (int) cy, (int) (cx + r * 0.22d), (int) cy);
        g.drawLine((int) (cx + r * 0.22d), (int) cy, (int) (cx + r * 0.05d), (int) (cy - r * 0.15d));
        break;
      case DEBT:
        g.drawOval((int) (cx - r * 0.58d), (int) (cy - r * 0.58d), (int) (r * 1.16d), (int) (r * 1.16d));
        g.drawLine((int) cx, (int) (cy - r * 0.52d), (int) cx, (int) (cy + r * 0.18d));
        g.drawLine((int) cx, (int) (cy + r * 0.18d), (int) (cx + r * 0.32d), (int) (cy + r * 0.38d));
        break;
      case GEOMETRY:
        g.drawPolygon(new Polygon(new int[] {(int) (cx - r * 0.48d), (int) (cx + r * 0.18d), (int) (cx + r * 0.52d), (int) (cx - r * 0.14d)},
            new int[] {(int) (cy - r * 0.28d), (int) (cy - r * 0.52d), (int) (cy + r * 0.24d), (int) (cy + r * 0.50d)}, 4));
        g.drawLine((int) (cx - r * 0.14d), (int) (cy + r * 0.50d), (int) (cx - r * 0.12d), (int) (cy - r * 0.12d));
        break;
      case MYCELIUM:
        g.fillOval((int) (cx - r * 0.10d), (int) (cy - r * 0.10d), (int) (r * 0.20d), (int) (r * 0.20d));
        // Five spokes spaced 72 degrees apart, starting at −π/2. Screen y grows downward, so the
        // first spoke points straight up. Each spoke ends in a dot 0.64r from centre.
        for (int i = 0; i < 5; i++) {
          double angle = -Math.PI / 2d + i * Math.PI * 2d / 5d;
          double ox = cx + Math.cos(angle) * r * 0.64d;
          double oy = cy + Math.sin(angle) * r * 0.64d;
          g.drawLine((int) cx, (int) cy, (int) ox, (int) oy);
          g.fillOval((int) (ox - r * 0.07d), (int) (oy - r * 0.07d), (int) (r * 0.14d), (int) (r * 0.14d));
        }
        break;
      case SPORE:
        g.drawOval((int) (cx - r * 0.26d), (int) (cy - r * 0.26d), (int) (r * 0.52d), (int) (r * 0.52d));
        g.fillOval((int) (cx - r * 0.60d), (int) (cy - r * 0.38d), (int) (r * 0.15d), (int) (r * 0.15d));
        g.fillOval((int) (cx + r * 0.42d), (int) (cy - r * 0.16d), (int) (r * 0.15d), (int) (r * 0.15d));
        g.fillOval((int) (cx - r * 0.12d), (int) (cy + r * 0.48d), (int) (r * 0.15d), (int) (r * 0.15d));
        break;
      case BLOOM:
        // Four rings whose centres sit 0.30r from the middle, at 0, 90, 180 and 270 degrees, with
        // a dot filled over the centre.
        for (int i = 0; i < 4; i++) {
          double angle = i * Math.PI / 2d;
          g.drawOval((int) (cx + Math.cos(angle) * r * 0.30d - r * 0.22d), (int) (cy + Math.sin(angle) * r * 0.30d - r * 0.22d),
              (int) (r * 0.44d), (int) (r * 0.44d));
        }
        g.fillOval((int) (cx - r * 0.10d), (int) (cy - r * 0.10d), (int) (r * 0.20d), (int) (r * 0.20d));
        break;
      case BOUNDARY:
        // Two 100-degree arcs facing each other, starting at 40 and 220 degrees, with vertical
        // bars at ±0.70r to their sides.
        g.drawArc((int) (cx - r * 0.56d), (int) (cy - r * 0.56d), (int) (r * 1.12d), (int) (r * 1.12d), 40, 100);
        g.drawArc((int) (cx - r * 0.56d), (int) (cy - r * 0.56d), (int) (r * 1.12d), (int) (r * 1.12d), 220, 100);
        g.drawLine((int) (cx - r * 0.70d), (int) (cy - r * 0.30d), (int) (cx - r * 0.70d), (int) (cy + r * 0.30d));
        g.drawLine((int) (cx + r * 0.70d), (int) (cy - r * 0.30d), (int) (cx + r * 0.70d), (int) (cy + r * 0.30d));
        break;
      case GATE:
        g.drawLine((int) (cx - r * 0.46d), (int) (cy - r * 0.58d), (int) (cx - r * 0.46d), (int) (cy + r * 0.58d));
        g.drawLine((int) (cx + r * 0.46d), (int) (cy - r * 0.58d), (int) (cx + r * 0.46d), (int) (cy + r * 0.58d));
        g.drawArc((int) (cx - r * 0.46d), (int) (cy - r * 0.42d), (int) (r * 0.92d), (int) (r * 0.70d), 0, 180);
        break;
      case ECHO:
        // The two arcs open in opposite directions, one from −80 degrees and one from 100 degrees,
        // and are offset horizontally.
        g.drawArc((int) (cx - r * 0.58d), (int) (cy - r * 0.52d), (int) (r * 0.90d), (int) (r * 1.04d), -80, 160);
        g.drawArc((int) (cx - r * 0.22d), (int) (cy - r * 0.52d), (int) (r * 0.90d), (int) (r * 1.04d), 100, 160);
        break;
      default:
        break;
    }
  }

  /**
   * Draws an accent frame around the motif. A NONE frame returns before the colour is set. Unlike
   * drawSymbol, r has no minimum of 2, so frame shapes shrink to the box with no floor.
   */
  private static void drawFrame(
      Graphics2D g, PassiveIconCatalog.Frame frame, int x, int y, int w, int h, Color ink, int variant) {
    if (frame == PassiveIconCatalog.Frame.NONE) {
      return;
    }
    g.setColor(ink);
    double cx = x + w / 2.0d;
    double cy = y + h / 2.0d;
    double r = Math.min(w, h) / 2.0d;
    switch (frame) {
      case ORBIT:
        g.drawOval((int) (cx - r * 0.82d), (int) (cy - r * 0.48d), (int) (r * 1.64d), (int) (r * 0.96d));
        // floorMod keeps negative variants within 0 to 11, giving twelve dot positions 30 degrees
        // apart on the ellipse. Variant 3 gives π/2, which puts the dot 0.42r below the centre.
        double angle = Math.floorMod(variant, 12) * Math.PI / 6d;
        g.fillOval((int) (cx + Math.cos(angle) * r * 0.76d - 2), (int) (cy + Math.sin(angle) * r * 0.42d - 2), 4, 4);
        break;
      case RAYS:
        for (int i = 0; i < 4; i++) {
          // Odd variants rotate the four rays by 45 degrees. A negative odd variant gives −45
          // degrees, which yields the same four directions.
          angle = i * Math.PI / 2d + (variant % 2) * Math.PI / 4d;
          g.drawLine((int) (cx + Math.cos(angle) * r * 0.68d), (int) (cy + Math.sin(angle) * r * 0.68d),
              (int) (cx + Math.cos(angle) * r * 0.92d), (int) (cy + Math.sin(angle) * r * 0.92d));
        }
        break;
      case BRANCH:
        // Two horizontal stubs with opposite slanted barbs, giving the frame point symmetry around
        // the centre.
        g.drawLine((int) (cx - r * 0.82d), (int) cy, (int) (cx - r * 0.54d), (int) cy);
        g.drawLine((int) (cx + r * 0.54d), (int) cy, (int) (cx + r * 0.82d), (int) cy);
        g.drawLine((int) (cx - r * 0.70d), (int) cy, (int) (cx - r * 0.82d), (int) (cy - r * 0.20d));
        g.drawLine((int) (cx + r * 0.70d), (int) cy, (int) (cx + r * 0.82d), (int) (cy + r * 0.20d));
        break;
      case CIRCUIT:
        // Two L-shaped traces, one at top left and one at bottom right, mirrored through the
        // centre.
        g.drawLine((int) (cx - r * 0.90d), (int) (cy - r * 0.62d), (int) (cx - r * 0.68d), (int) (cy - r * 0.62d));
        g.drawLine((int) (cx - r * 0.68d), (int) (cy - r * 0.62d), (int) (cx - r * 0.68d), (int) (cy - r * 0.82d));
        g.drawLine((int) (cx + r * 0.90d), (int) (cy + r * 0.62d), (int) (cx + r * 0.68d), (int) (cy + r * 0.62d));
        g.drawLine((int) (cx + r * 0.68d), (int) (cy + r * 0.62d), (int) (cx + r * 0.68d), (int) (cy + r * 0.82d));
        break;
      case WAVE:
        {
          Path2D.Double wave = new Path2D.Double();
          wave.moveTo(cx - r * 0.90d, cy + r * 0.70d);
          wave.curveTo(cx - r * 0.45d, cy + r * 0.45d, cx - r * 0.15d, cy + r * 0.90d, cx + r * 0.18d, cy + r * 0.68d);
          wave.curveTo(cx + r * 0.42d, cy + r * 0.52d, cx + r * 0.66d, cy + r * 0.76d, cx + r * 0.90d, cy + r * 0.60d);
          g.draw(wave);
        }
        break;
      case CORNERS:
        // Ticks are at least 2 pixels long. Only the top-left and bottom-right corners are marked,
        // and the bottom-right one lies exactly on x + w and y + h.
        int tick = (int) Math.max(2.0d, r * 0.24d);
        g.drawLine(x, y + tick, x, y);
        g.drawLine(x, y, x + tick, y);
        g.drawLine(x + w - tick, y + h, x + w, y + h);
        g.drawLine(x + w, y + h - tick, x + w, y + h);
        break;
      case SPLIT:
        // A vertical line runs from the top edge to 0.68r above centre, and from 0.68r below
        // centre to the bottom edge, leaving a gap for the motif.
        g.drawLine((int) cx, y, (int) cx, (int) (cy - r * 0.68d));
        g.drawLine((int) cx, (int) (cy + r * 0.68d), (int) cx, y + h);
        break;
      case BOUNDARY:
        g.drawOval((int) (cx - r * 0.86d), (int) (cy - r * 0.86d), (int) (r * 1.72d), (int) (r * 1.72d));
        break;
      case PULSE:
        g.drawArc((int) (cx - r * 0.88d), (int) (cy - r * 0.88d), (int) (r * 1.76d), (int) (r * 1.76d), 20, 70);
        g.drawArc((int) (cx - r * 0.88d), (int) (cy - r * 0.88d), (int) (r * 1.76d), (int) (r * 1.76d), 200, 70);
        break;
      default:
        break;
    }
  }

  /**
   * floorMod(variant, 6) picks one of six small marks, and the bits of variant from bit 3 upward
   * pick corner dots. Variant 27 gives 27 mod 6 = 3, a bottom line, and 27 >>> 3 = 3, dots at top
   * left and top right. For a negative variant, the unsigned shift sets bits 0 to 3 of the mask,
   * so all four corners get dots.
   */
  private static void drawVariantMarks(Graphics2D g, Rectangle bounds, Color ink, int variant, boolean major) {
    g.setColor(ink);
    int cx = bounds.x + bounds.width / 2;
    int cy = bounds.y + bounds.height / 2;
    // size is half the smaller side of the body, but never below 3. It scales the mark offsets
    // below.
    int size = Math.max(3, Math.min(bounds.width, bounds.height) / 2);
    int positionIndex = Math.floorMod(variant, 6);
    if (positionIndex == 0) {
      // Major nodes place the top dot 1 pixel from the body edge instead of 3.
      g.fillOval(cx - 2, bounds.y + (major ? 1 : 3), 4, 4);
    } else if (positionIndex == 1) {
      g.drawLine(bounds.x + size / 4, cy, bounds.x + size / 2, cy);
    } else if (positionIndex == 2) {
      g.drawLine(bounds.x + bounds.width - size / 2, cy, bounds.x + bounds.width - size / 4, cy);
    } else if (positionIndex == 3) {
      g.drawLine(cx - size / 4, bounds.y + bounds.height - 3, cx + size / 4, bounds.y + bounds.height - 3);
    } else if (positionIndex == 4) {
      g.fillOval(bounds.x + size / 4, bounds.y + size / 4, 3, 3);
      // Major nodes mirror the dot into the opposite corner.
      if (major) {
        g.fillOval(bounds.x + bounds.width - size / 4 - 3, bounds.y + bounds.height - size / 4 - 3, 3, 3);
      }
    } else {
      g.drawLine(cx - size / 5, bounds.y + 2, cx + size / 5, bounds.y + 2);
      if (major) {
        g.drawLine(cx - size / 5, bounds.y + bounds.height - 2, cx + size / 5, bounds.y + bounds.height - 2);
      }
    }

    // Major nodes get 3-pixel corner dots. The offset from each edge is a quarter of size, but
    // never below 2.
    int tick = major ? 3 : 2;
    int inset = Math.max(2, size / 4);
    int[][] corners =
        new int[][] {
          {bounds.x + inset, bounds.y + inset},
          {bounds.x + bounds.width - inset - tick, bounds.y + inset},
          {bounds.x + inset, bounds.y + bounds.height - inset - tick},
          {bounds.x + bounds.width - inset - tick, bounds.y + bounds.height - inset - tick}
        };
    // Only bits 0 to 3 of the mask are tested, one per corner, in the order top left, top right,
    // bottom left, bottom right.
    int mask = variant >>> 3;
    for (int i = 0; i < corners.length; i++) {
      if ((mask & (1 << i)) != 0) {
        g.fillOval(corners[i][0], corners[i][1], tick, tick);
      }
    }
  }

  /**
   * Alternates between the outer radius and 0.42 times it, for 2 × points vertices spaced π /
   * points apart, starting straight up. Five points gives ten vertices 36 degrees apart.
   */
  private static void drawStar(Graphics2D g, double cx, double cy, double radius, int points) {
    Path2D.Double star = new Path2D.Double();
    for (int i = 0; i < points * 2; i++) {
      double current = i % 2 == 0 ? radius : radius * 0.42d;
      double angle = -Math.PI / 2d + i * Math.PI / points;
      double x = cx + Math.cos(angle) * current;
      double y = cy + Math.sin(angle) * current;
      if (i == 0) {
        star.moveTo(x, y);
      } else {
        star.lineTo(x, y);
      }
    }
    star.closePath();
    g.draw(star);
  }

  /**
   * Shrinks the rectangle equally on all sides. Width and height are clamped to at least 1, so an
   * inset too large for the rectangle still yields a drawable box, while x and y move by the full
   * amount.
   */
  private static Rectangle inset(Rectangle source, int amount) {
    return new Rectangle(
        source.x + amount, source.y + amount, Math.max(1, source.width - amount * 2), Math.max(1, source.height - amount * 2));
  }

  /**
   * Interpolates each RGB channel from base toward overlay, clamping amount to the range 0 to 1.
   * Alpha is taken from the argument and clamped to 0 to 255, so base alpha is ignored. Base
   * (200,100,0) toward white at 0.5 gives (228,178,128), because Math.round rounds each .5 up.
   */
  private static Color blend(Color base, Color overlay, double amount, int alpha) {
    double clamped = Math.max(0.0d, Math.min(1.0d, amount));
    int r = (int) Math.round(base.getRed() + (overlay.getRed() - base.getRed()) * clamped);
    int g = (int) Math.round(base.getGreen() + (overlay.getGreen() - base.getGreen()) * clamped);
    int b = (int) Math.round(base.getBlue() + (overlay.getBlue() - base.getBlue()) * clamped);
    return new Color(r, g, b, Math.max(0, Math.min(255, alpha)));
  }
}
