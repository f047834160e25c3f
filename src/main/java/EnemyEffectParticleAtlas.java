/*
 * Renders small enemy-effect particle sprites through a keyed image cache. draw quantizes its
 * inputs (radius, variant, alpha, angle and both colors) into a Key, so near-identical requests
 * share one bitmap, fetches the sprite for that key from the cache and centers it on the given
 * point. To build a sprite, create sizes a transparent square, moves the origin to its center and
 * hands the Key to paintEnemyParticleSprite, which branches on style and primitive to draw the
 * shape around (0,0). Only the Key reaches the painter, so any input that changes the look has to
 * be part of it.
 */
import dev.branolio.cache.ImageRenderCache;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

final class EnemyEffectParticleAtlas {
    /**
     * Colors are packed as 0xRRGGBB after rounding, and angle is a bucket index from 0 to 31
     * rather than radians.
     */
    record Key(String style, String primitive, int radius, int variant, int alpha, int angle, int primary, int secondary) {}
    private final ImageRenderCache<Key> sprites = new ImageRenderCache<>("enemy-effect-particle-atlas", 2_048, 4_194_304L);

    void draw(Graphics2D g, String style, String primitive, int radius, int variant,
            int alpha, double angle, Color primaryColor, Color secondaryColor, int x, int y) {
        // Rounds radius to an even value and clamps it to 2..512: 7 becomes 8, 6 stays 6, 0
        // becomes 2 and 1000 becomes 512.
        int snappedRadius = Math.max(2, Math.min(512, ((radius + 1) / 2) * 2));
        // Maps radians to one of 32 steps of 11.25 degrees and wraps negatives: pi/2 gives 8,
        // -pi/16 gives -1 and then 31, and 2*pi gives 32 and then 0.
        int angleBucket = Math.floorMod((int) Math.round(angle * 32 / (Math.PI * 2)), 32);
        // Only directional styles keep their angle; the rest share one unrotated sprite.
        if (!(style.equals("riftNeedles") || style.equals("viralDrag") || style.equals("dragTicks")
                || ((style.equals("sparks") || style.equals("finish")) && primitive.equals("TRIANGLE")))) angleBucket = 0;
        // Number of distinct variants per style. The caller's variant is folded into this range,
        // so riftNeedles always uses variant 0, and a six-variant style accepts any integer, e.g.
        // -1 becomes 5.
        int variants = switch (style) {
            case "riftNeedles" -> 1;
            case "viralBubbles", "viralDrag", "prismaticShards", "plateFragments" -> 6;
            default -> 2;
        };
        // Alpha is rounded to a multiple of 8 and capped at 248: 100 becomes 104, 255 becomes 256
        // and then 248, and -10 truncates to 0.
        Key key = new Key(style, primitive, snappedRadius, Math.floorMod(variant, variants),
                Math.max(0, Math.min(248, ((alpha + 4) / 8) * 8)), angleBucket, palette(primaryColor), palette(secondaryColor));
        // create receives the quantized key, not the raw arguments, so the sprite matches every
        // request that maps to the same key.
        BufferedImage sprite = sprites.getOrCreate(key, () -> create(key));
        // Sprites are painted around their center, so subtracting half the size puts that center
        // at (x, y).
        g.drawImage(sprite, x - sprite.getWidth() / 2, y - sprite.getHeight() / 2, null);
    }

    /**
     * Rounds each channel to the nearest multiple of 8 and packs the result as 0xRRGGBB, dropping
     * the color's alpha. 255 would round up to 256, hence the cap; 100 becomes 104.
     */
    private static int palette(Color color) {
        return (Math.min(255, ((color.getRed() + 4) / 8) * 8) << 16)
                | (Math.min(255, ((color.getGreen() + 4) / 8) * 8) << 8)
                | Math.min(255, ((color.getBlue() + 4) / 8) * 8);
    }

    private BufferedImage create(Key key) {
        // Half-width of the square canvas. finish shapes reach a full radius from the center, so
        // they get radius plus 4. Other styles draw much smaller marks and get a quarter radius
        // plus 12 with a floor of 24: radius 40 gives 24 (a 48-pixel image) and radius 512 gives
        // 140.
        int pad = "finish".equals(key.style()) ? key.radius() + 4 : Math.max(24, key.radius() / 4 + 12);
        BufferedImage image = RenderImageFactory.softwareArgb(pad * 2, pad * 2,
                "EnemyEffectParticleAtlas");
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Moving the origin to the canvas center lets the painter draw every shape around
            // (0,0).
            g.translate(pad, pad);
            paintEnemyParticleSprite(g, key);
        } finally {
            g.dispose();
        }
        return image;
    }

    private static void paintEnemyParticleSprite(Graphics2D g, Key key) {
        String style = key.style();
        String primitive = key.primitive();
        int radius = key.radius();
        int variant = key.variant();
        int alpha = key.alpha();
        int x = 0;
        int y = 0;
        // Turns the bucket back into radians at 11.25 degrees per step. For unrotated styles the
        // bucket is 0, which gives angle 0.
        double angle = (Math.PI * 2.0 * key.angle()) / 32.0;
        // Base mark size is a tenth of the radius with a floor of 5 for sparks and riftNeedles
        // (radius 80 gives 8), and a fixed 4 for every other style.
        int size = "sparks".equals(style) || "riftNeedles".equals(style)
                ? Math.max(5, radius / 10) : 4;

        Color primary = new Color(key.primary());
        Color secondary = new Color(key.secondary());
        // Even variants paint in the primary color and odd ones in the secondary. Several branches
        // below ignore this choice and use primary and secondary directly.
        Color primaryColor = variant % 2 == 0 ? primary : secondary;
        // finish shapes span the full radius: the square and the circle are radius wide and
        // centered, and the triangle's tip reaches radius from the center.
        if ("finish".equals(style)) {
            g.setColor(new Color(primaryColor.getRed(), primaryColor.getGreen(),
                    primaryColor.getBlue(), alpha));
            if ("TRIANGLE".equals(primitive)) fillParticleTriangle(g, x, y, radius, angle);
            else if ("SQUARE".equals(primitive)) g.fillRect(x - radius / 2, y - radius / 2, radius, radius);
            else g.fillOval(x - radius / 2, y - radius / 2, radius, radius);
            return;
        }

        if ("prismaticShards".equals(style)) {
            // Shard half-height grows with the radius and varies by variant mod 3, so radius 40
            // gives 4, 5 or 6.
            int shard = Math.max(4, radius / 9 + (variant % 3));
            Path2D.Double diamond = new Path2D.Double();
            diamond.moveTo(x, y - shard);
            diamond.lineTo(x + shard, y);
            diamond.lineTo(x, y + shard);
            // The left point sits at half the shard distance (at least 2), which makes the diamond
            // asymmetric.
            diamond.lineTo(x - Math.max(2, shard / 2), y);
            diamond.closePath();
            g.setColor(new Color(5, 10, 15, Math.max(46, alpha / 2)));
            // A dark copy is filled 2 pixels down and right as a shadow. The saved transform is
            // then restored so the colored fill and the outline land back on the origin.
            AffineTransform old = g.getTransform();
            g.translate(2, 2);
            g.fill(diamond);
            g.setTransform(old);
            g.setColor(new Color(primaryColor.getRed(), primaryColor.getGreen(),
                    primaryColor.getBlue(), Math.min(220, alpha + 34)));
            g.fill(diamond);
            g.setColor(new Color(244, 252, 255, Math.min(242, alpha + 66)));
            g.draw(diamond);
        } else if ("fortificationSparks".equals(style)) {
            // Layers are a faint outer square twice the side, a solid inner square one side wide,
            // and a light outline around the inner square.
            int side = Math.max(4, radius / 15);
            g.setColor(new Color(104, 154, 86, Math.max(26, alpha / 3)));
            g.fillRect(x - side, y - side, side * 2, side * 2);
            g.setColor(new Color(primaryColor.getRed(), primaryColor.getGreen(),
                    primaryColor.getBlue(), alpha));
            g.fillRect(x - side / 2, y - side / 2, side, side);
            g.setColor(new Color(218, 225, 184, Math.min(120, alpha)));
            g.drawRect(x - side / 2, y - side / 2, side, side);
        } else if ("viralBubbles".equals(style) || "viralDrag".equals(style)) {
            // Bubble radius is radius/16 plus variant mod 3, at least 4. The outer disc uses the
            // secondary color and the inner core uses the primary, whatever the variant.
            int bubble = Math.max(4, radius / 16 + (variant % 3));
            g.setColor(new Color(secondary.getRed(), secondary.getGreen(),
                    secondary.getBlue(), Math.max(30, alpha / 2)));
            g.fillOval(x - bubble, y - bubble, bubble * 2, bubble * 2);
            g.setColor(new Color(primary.getRed(), primary.getGreen(),
                    primary.getBlue(), Math.max(42, alpha)));
            g.fillOval(x - bubble / 2, y - bubble / 2, bubble, bubble);
            g.setColor(new Color(214, 150, 246, Math.min(150, alpha + 18)));
            g.drawOval(x - bubble, y - bubble, bubble * 2, bubble * 2);
            if ("viralDrag".equals(style)) {
                double tailAngle = angle;
                int tail = Math.max(5, radius / 12);
                // The tail is stroked in the outline color set just above and points along the
                // bucketed angle.
                g.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.drawLine(x, y,
                        x + (int) Math.round(Math.cos(tailAngle) * tail),
                        y + (int) Math.round(Math.sin(tailAngle) * tail));
            }
        } else if ("dragTicks".equals(style)) {
            // Three rays of length len leave the origin: one along the angle and two spread 0.62
            // radians to either side.
            int len = Math.max(4, radius / 14);
            double tickAngle = angle;
            g.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(primaryColor.getRed(), primaryColor.getGreen(),
                    primaryColor.getBlue(), Math.min(205, alpha + 34)));
            g.drawLine(x, y, x + (int) Math.round(Math.cos(tickAngle) * len),
                    y + (int) Math.round(Math.sin(tickAngle) * len));
            g.drawLine(x, y, x + (int) Math.round(Math.cos(tickAngle + 0.62) * len),
                    y + (int) Math.round(Math.sin(tickAngle + 0.62) * len));
            g.drawLine(x, y, x + (int) Math.round(Math.cos(tickAngle - 0.62) * len),
                    y + (int) Math.round(Math.sin(tickAngle - 0.62) * len));
        } else if ("renewalMotes".equals(style)) {
            // Draws a plus sign with arms of length span and a 3-pixel dot at its center.
            int span = Math.max(3, radius / 18);
            g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(primaryColor.getRed(), primaryColor.getGreen(),
                    primaryColor.getBlue(), Math.min(220, alpha + 52)));
            g.drawLine(x - span, y, x + span, y);
            g.drawLine(x, y - span, x, y + span);
            g.fillOval(x - 1, y - 1, 3, 3);
        } else if ("solventDrops".equals(style)) {
            int drop = Math.max(4, radius / 16);
            g.setColor(new Color(primaryColor.getRed(), primaryColor.getGreen(),
                    primaryColor.getBlue(), Math.min(210, alpha + 30)));
            // The drop is twice as tall as it is wide and spans y-drop to y+drop. A
            // secondary-colored line is drawn along its bottom edge.
            g.fillOval(x - drop / 2, y - drop, drop, drop * 2);
            g.setColor(new Color(secondary.getRed(), secondary.getGreen(),
                    secondary.getBlue(), Math.max(46, alpha / 2)));
            g.drawLine(x - drop, y + drop, x + drop * 2, y + drop);
        } else if ("resinBeads".equals(style)) {
            // Bead radius is radius/14 plus variant parity, at least 4.
            int bead = Math.max(4, radius / 14 + (variant % 2));
            g.setColor(new Color(primaryColor.getRed(), primaryColor.getGreen(),
                    primaryColor.getBlue(), Math.min(214, alpha + 36)));
            g.fillOval(x - bead, y - bead, bead * 2, bead * 2);
            g.setStroke(new BasicStroke(1.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        } else if ("hasteChevrons".equals(style)) {
            int len = Math.max(5, radius / 13);
            g.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
            g.setColor(new Color(primaryColor.getRed(), primaryColor.getGreen(),
                    primaryColor.getBlue(), Math.min(220, alpha + 42)));
            // Two strokes meet at the origin to form a chevron pointing toward +x. This style is
            // never rotated, because its angle bucket is always 0.
            g.drawLine(x - len, y - len, x, y);
            g.drawLine(x, y, x - len, y + len);
        } else if ("riftNeedles".equals(style)) {
            // Needle length comes from size: radius 40 gives size 5 and length 10, and radius 200
            // gives size 20 and length 25.
            int length = Math.max(9, size + 5);
            g.setColor(new Color(24, 7, 35, Math.max(34, alpha / 2)));
            // Draw order is a dark shadow triangle 2 pixels larger and offset by (2,2), then the
            // primary-colored needle, then a secondary outline 2 pixels longer than the fill.
            fillParticleTriangle(g, x + 2, y + 2, length + 2, angle);
            g.setColor(new Color(primary.getRed(), primary.getGreen(), primary.getBlue(),
                    Math.max(58, alpha)));
            fillParticleTriangle(g, x, y, length, angle);
            g.setColor(new Color(secondary.getRed(), secondary.getGreen(),
                    secondary.getBlue(), Math.min(210, alpha + 36)));
            g.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            drawParticleTriangle(g, x, y, length + 2, angle);
        } else if ("plateFragments".equals(style)) {
            // Fragment half-side is radius/7 plus variant mod 3, at least 7. The layers are a
            // slate backing square, a primary inner square and a secondary outline.
            int shard = Math.max(7, radius / 7 + (variant % 3));
            g.setColor(new Color(52, 76, 92, Math.max(38, alpha / 2)));
            g.fillRect(x - shard, y - shard, shard * 2, shard * 2);
            g.setColor(new Color(primary.getRed(), primary.getGreen(),
                    primary.getBlue(), Math.max(82, alpha)));
            g.fillRect(x - shard / 2, y - shard / 2, shard, shard);
            g.setColor(new Color(secondary.getRed(), secondary.getGreen(),
                    secondary.getBlue(), Math.min(232, alpha + 58)));
            g.drawRect(x - shard / 2, y - shard / 2, shard, shard);
        } else if ("TRIANGLE".equals(primitive) && "sparks".equals(style)) {
            g.setColor(new Color(primaryColor.getRed(), primaryColor.getGreen(),
                    primaryColor.getBlue(), alpha));
            // The triangle is turned a quarter turn past the key's angle, and its tip sits at
            // least 8 pixels from the center.
            fillParticleTriangle(g, x, y, Math.max(8, size + 4), angle + Math.PI / 2.0);
        } else {
            g.setColor(new Color(primaryColor.getRed(), primaryColor.getGreen(),
                    primaryColor.getBlue(), alpha));
            // Fallback for every other style and primitive pair: a dot of diameter size centered
            // on the origin.
            g.fillOval(x - size / 2, y - size / 2, size, size);
        }
    }

    /**
     * Fills a dart-shaped triangle. The tip is radius from (x, y) along angle, and the two rear
     * corners lie 2.35 radians to either side at 0.72 of radius; with angle 0 and radius 10 the
     * tip is (10,0) and the corners are about (-5.1, ±5.1).
     */
    private static void fillParticleTriangle(Graphics2D g, int x, int y, int radius, double angle) {
        Path2D.Double shape = new Path2D.Double();
        shape.moveTo(x + Math.cos(angle) * radius, y + Math.sin(angle) * radius);
        shape.lineTo(x + Math.cos(angle + 2.35) * radius * 0.72, y + Math.sin(angle + 2.35) * radius * 0.72);
        shape.lineTo(x + Math.cos(angle - 2.35) * radius * 0.72, y + Math.sin(angle - 2.35) * radius * 0.72);
        shape.closePath();
        g.fill(shape);
    }

    /**
     * Outlines the same triangle as fillParticleTriangle, using the current stroke and color.
     */
    private static void drawParticleTriangle(Graphics2D g, int x, int y, int radius, double angle) {
        Path2D.Double shape = new Path2D.Double();
        shape.moveTo(x + Math.cos(angle) * radius, y + Math.sin(angle) * radius);
        shape.lineTo(x + Math.cos(angle + 2.35) * radius * 0.72, y + Math.sin(angle + 2.35) * radius * 0.72);
        shape.lineTo(x + Math.cos(angle - 2.35) * radius * 0.72, y + Math.sin(angle - 2.35) * radius * 0.72);
        shape.closePath();
        g.draw(shape);
    }
}
