/*
 * Draws and caches the sprite images for world portals and nexus stations. Each package-level
 * method builds a string key from every argument it receives and asks one of two RenderCache
 * instances for that key, passing the matching create method as the factory that produces the
 * image. Station sprites are sent by kind to one of four private drawing routines. Each routine
 * paints onto the caller's Graphics2D from back to front: ground shadow, gradient body, tinted
 * outline, then accents. The static blend helper supplies the lightened and darkened tints for the
 * stash lid gradient.
 */
import dev.branolio.cache.RenderCache;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

final class WorldObjectSpriteRenderer {
    /**
     * Portal sprites keyed by colour ARGB and tick, so each distinct tick value is a separate
     * entry.
     */
    private final RenderCache<String, BufferedImage> portalSprites =
            new RenderCache<>("portalSpriteCache", 160);
    /**
     * Station sprites keyed by kind, colour, highlight flag, depth and tick together.
     */
    private final RenderCache<String, BufferedImage> stationSprites =
            new RenderCache<>("stationSpriteCache", 128);

    BufferedImage worldPortalSprite(Color color, int tick) {
        // The sin phase repeats every 20 ticks, so ticks 3 and 23 draw the same picture but are
        // stored under different keys.
        String key = color.getRGB() + "|" + tick;
        return portalSprites.getOrCreate(key, () -> createWorldPortalSprite(color, tick));
    }

    private BufferedImage createWorldPortalSprite(Color color, int tick) {
        // A 124 pixel square canvas, with every shape centred on pixel 62.
        int size = 124;
        int center = size / 2;
        BufferedImage image = RenderImageFactory.translucent(size, size);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Angle makes one full turn every 20 ticks, and pulse swings between 0 and 1. At tick 5
        // the angle is π/2 and pulse is 1, so glowRadius is 54 and the halo spans pixels 8 to 116.
        // At tick 15 pulse is 0 and the radius drops to 46.
        double angle = (tick / 20.0) * Math.PI * 2;
        double pulse = 0.5 + 0.5 * Math.sin(angle);
        int glowRadius = 46 + (int) Math.round(pulse * 8);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 42));
        g.fillOval(center - glowRadius, center - glowRadius, glowRadius * 2, glowRadius * 2);

        g.setStroke(new BasicStroke(4f));
        // Ring radii are 24, 38 and 52 plus up to 6 from the pulse, with alpha 145, 113 and 81.
        // The outer ring at full pulse has radius 58, and with its 4 pixel stroke it still stays
        // inside the 62 pixel half-canvas.
        for (int ring = 0; ring < 3; ring++) {
            int ringRadius = 24 + ring * 14 + (int) Math.round(pulse * 6);
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 145 - ring * 32));
            g.drawOval(center - ringRadius, center - ringRadius, ringRadius * 2, ringRadius * 2);
        }

        // A child context takes the translate and rotate, so the core drawn afterwards on g keeps
        // the untransformed coordinates. Disposing it leaves g's transform untouched.
        Graphics2D spin = (Graphics2D) g.create();
        spin.translate(center, center);
        // The arcs turn 1.2 times as fast as the pulse phase, so they drift relative to the ring
        // breathing. drawArc angles are in degrees, counter-clockwise from three o'clock, around
        // the origin, which is now the canvas centre.
        spin.rotate(angle * 1.2);
        spin.setStroke(new BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        spin.setColor(new Color(245, 248, 255, 150));
        spin.drawArc(-34, -34, 68, 68, 18, 72);
        spin.drawArc(-34, -34, 68, 68, 178, 54);
        spin.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 180));
        spin.drawArc(-22, -22, 44, 44, 245, 96);
        spin.dispose();

        // The dark core, radius 13, is painted last so it covers where the spinning arcs and rings
        // meet the centre.
        g.setColor(new Color(5, 8, 12, 145));
        g.fillOval(center - 13, center - 13, 26, 26);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 220));
        g.setStroke(new BasicStroke(2f));
        g.drawOval(center - 13, center - 13, 26, 26);
        g.dispose();
        return image;
    }

    BufferedImage nexusStationSprite(String kind, Color color, boolean highlighted, int depth, int tick) {
        // Every argument is part of the key, although only the archive routine reads tick and only
        // the portal-station routine reads depth.
        String key = kind + "|" + color.getRGB() + "|" + highlighted + "|" + depth + "|" + tick;
        return stationSprites.getOrCreate(key, () ->
                createNexusStationSprite(kind, color, highlighted, depth, tick));
    }

    private BufferedImage createNexusStationSprite(String kind, Color color, boolean highlighted,
                                                   int depth, int tick) {
        int size = 128;
        int center = size / 2;
        BufferedImage image = RenderImageFactory.translucent(size, size);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The string literal's equals is called on the literal, so a null or unknown kind falls
        // through to the portal-station drawing. The sizes 58, 62, 66 and 76 keep each shadow
        // inside the 128 pixel canvas. For example, the portal station's shadow spans x 12 to 116.
        if ("stash".equals(kind)) {
            drawStash(g, center, center, 58, color, highlighted);
        } else if ("craft".equals(kind)) {
            drawCrafting(g, center, center, 62, color, highlighted);
        } else if ("archive".equals(kind)) {
            drawArchive(g, center, center, 66, color, highlighted, tick);
        } else {
            drawPortalStation(g, center, center, 76, color, highlighted, depth);
        }
        g.dispose();
        return image;
    }

    /**
     * Builds an irregular five-point outline centred on the origin, running from -size/2 at the
     * top to 0.48 × size at the bottom. The caller is expected to translate it into place.
     */
    private Shape prismShape(int size) {
        Path2D path = new Path2D.Double();
        path.moveTo(0, -size / 2.0);
        path.lineTo(size * 0.45, -size * 0.12);
        path.lineTo(size * 0.25, size * 0.48);
        path.lineTo(-size * 0.38, size * 0.34);
        path.lineTo(-size * 0.48, -size * 0.10);
        path.closePath();
        return path;
    }

    /**
     * Sides below 3 are raised to 3. Vertices lie on a circle of the given diameter, starting at
     * rotation radians. For example, 4 sides, diameter 20 and rotation 0 give (10,0), (0,10),
     * (-10,0), (0,-10).
     */
    private Shape regularPolygonShape(int sides, int diameter, double rotation) {
        int max = Math.max(3, sides);
        double radius = diameter / 2.0;
        Path2D path = new Path2D.Double();
        for (int i = 0; i < max; i++) {
            double theta = rotation + i * Math.PI * 2 / max;
            double px = Math.cos(theta) * radius;
            double py = Math.sin(theta) * radius;
            if (i == 0) {
                path.moveTo(px, py);
            } else {
                path.lineTo(px, py);
            }
        }
        path.closePath();
        return path;
    }

    /**
     * With size 58 around centre 64, left and top are 35. The body then spans y 45 to 91, and the
     * 28 pixel lid drawn after it overlaps the body's top edge.
     */
    private void drawStash(Graphics2D g, int x, int y, int size, Color color, boolean highlighted) {
        int left = x - size / 2;
        int top = y - size / 2;
        g.setColor(new Color(0, 0, 0, 90));
        g.fillOval(left - 12, top + size - 6, size + 24, 18);
        g.setPaint(new GradientPaint(left, top, new Color(34, 43, 55),
                left + size, top + size, new Color(9, 13, 19)));
        g.fillRoundRect(left, top + 10, size, size - 12, 8, 8);
        // The lid fades from the colour moved 25% toward white at top-left to the colour moved 45%
        // toward black at mid-height.
        g.setPaint(new GradientPaint(left, top, blend(color, Color.WHITE, 0.25),
                left + size, top + size / 2, blend(color, Color.BLACK, 0.45)));
        g.fillRoundRect(left + 5, top, size - 10, 28, 8, 8);
        // Highlighting raises the outline alpha from 150 to 230 and the stroke width from 2 to 3.
        // The same stroke is then used for both lid and body.
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), highlighted ? 230 : 150));
        g.setStroke(new BasicStroke(highlighted ? 3f : 2f));
        g.drawRoundRect(left, top + 10, size, size - 12, 8, 8);
        g.drawRoundRect(left + 5, top, size - 10, 28, 8, 8);
        g.setColor(new Color(247, 205, 92, 210));
        // The plate starts at top+25, three pixels above the lid's bottom edge at top+28, so it
        // straddles the seam.
        g.fillRoundRect(left + size / 2 - 6, top + 25, 12, 14, 4, 4);
    }

    private void drawCrafting(Graphics2D g, int x, int y, int size, Color color, boolean highlighted) {
        int left = x - size / 2;
        int top = y - size / 2;
        g.setColor(new Color(0, 0, 0, 90));
        g.fillOval(left - 10, top + size - 4, size + 20, 18);
        g.setPaint(new GradientPaint(left, top, new Color(42, 34, 24),
                left + size, top + size, new Color(10, 12, 16)));
        // The body starts at top+22, just above the diamond's side points at top+24, so the
        // diamond's lower half is painted over it.
        g.fillRoundRect(left + 6, top + 22, size - 12, size - 16, 8, 8);
        Polygon diamond = new Polygon();
        diamond.addPoint(left + size / 2, top);
        diamond.addPoint(left + size - 10, top + 24);
        diamond.addPoint(left + size / 2, top + 48);
        diamond.addPoint(left + 10, top + 24);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), highlighted ? 150 : 96));
        g.fillPolygon(diamond);
        g.setColor(new Color(245, 248, 255, highlighted ? 210 : 145));
        g.setStroke(new BasicStroke(highlighted ? 3f : 2f));
        g.drawPolygon(diamond);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), highlighted ? 230 : 150));
        g.drawRoundRect(left + 6, top + 22, size - 12, size - 16, 8, 8);
        // The two lines cross at the diamond's centre point (left+size/2, top+24), joining
        // opposite vertices.
        g.drawLine(left + size / 2, top, left + size / 2, top + 48);
        g.drawLine(left + 10, top + 24, left + size - 10, top + 24);
    }

    private void drawArchive(Graphics2D g, int x, int y, int size, Color color, boolean highlighted, int tick) {
        int left = x - size / 2;
        int top = y - size / 2;
        // Pulse runs 0 to 1 with a 12 tick period, faster than the portal's 20 tick cycle.
        double pulse = 0.5 + Math.sin((tick / 12.0) * Math.PI * 2) * 0.5;
        g.setColor(new Color(0, 0, 0, 92));
        g.fillOval(left - 13, top + size - 6, size + 26, 18);
        g.setPaint(new GradientPaint(left, top, new Color(15, 29, 31),
                left + size, top + size, new Color(8, 12, 18)));
        g.fillRoundRect(left + 5, top + 18, size - 10, size - 12, 9, 9);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), highlighted ? 66 : 38));
        g.fillOval(left + 7, top + 2, size - 14, size - 14);
        g.setStroke(new BasicStroke(highlighted ? 3f : 2f));
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), highlighted ? 230 : 145));
        g.drawRoundRect(left + 5, top + 18, size - 10, size - 12, 9, 9);
        g.drawOval(left + 7, top + 2, size - 14, size - 14);
        g.setColor(new Color(245, 248, 255, highlighted ? 220 : 145));
        g.drawLine(left + size / 2, top + 10, left + size / 2, top + size - 12);
        g.drawArc(left + 18, top + 12, size - 36, size - 24, 220, 280);
        g.drawArc(left + 24, top + 18, size - 48, size - 36, 40, 260);
        // Glow alpha is 180 to 235 when highlighted and 95 to 130 otherwise. For example, tick 3
        // gives sin(π/2) = 1, so pulse is 1 and the alpha is 235 or 130.
        g.setColor(new Color(247, 205, 92, (int) Math.round(highlighted ? 180 + pulse * 55 : 95 + pulse * 35)));
        g.fillRoundRect(left + 18, top + size - 19, size - 36, 7, 4, 4);
    }

    private void drawPortalStation(Graphics2D g, int x, int y, int size, Color color,
                                   boolean highlighted, int depth) {
        int left = x - size / 2;
        int top = y - size / 2;
        g.setColor(new Color(0, 0, 0, 92));
        g.fillOval(left - 14, top + size - 10, size + 28, 20);
        g.setPaint(new GradientPaint(left, top, new Color(18, 28, 38),
                left + size, top + size, new Color(8, 12, 18)));
        g.fillRoundRect(left + 8, top + 20, size - 16, size - 18, 10, 10);
        g.setStroke(new BasicStroke(highlighted ? 3f : 2f));
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), highlighted ? 128 : 76));
        // With size 76, left is 26, so the orb is a 48 pixel circle at x 40, drawn over the upper
        // part of the body.
        g.fillOval(left + 14, top + 2, size - 28, size - 28);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), highlighted ? 238 : 164));
        g.drawOval(left + 14, top + 2, size - 28, size - 28);
        g.drawRoundRect(left + 8, top + 20, size - 16, size - 18, 10, 10);
        g.setColor(new Color(245, 248, 255, highlighted ? 225 : 150));
        g.drawArc(left + 24, top + 12, size - 48, size - 48, 25, 275);
        g.drawArc(left + 29, top + 17, size - 58, size - 58, 205, 260);
        g.setFont(new Font("Arial", Font.BOLD, 12));
        // Depth is shown as "D" followed by the number, for example "D7". No range is enforced, so
        // negative or multi-digit values simply widen the text.
        String label = "D" + depth;
        FontMetrics metrics = g.getFontMetrics();
        // Half the text width is subtracted to centre it horizontally. Half the ascent, minus 2,
        // is added so the baseline sits roughly at the vertical middle.
        int textX = left + size / 2 - metrics.stringWidth(label) / 2;
        int textY = top + size / 2 + metrics.getAscent() / 2 - 2;
        // A dark copy offset one pixel down-right is drawn first as a drop shadow under the white
        // label.
        g.setColor(new Color(0, 0, 0, 170));
        g.drawString(label, textX + 1, textY + 1);
        g.setColor(new Color(255, 255, 255, highlighted ? 245 : 190));
        g.drawString(label, textX, textY);
    }

    /**
     * Linear interpolation of all four channels, with t clamped to 0 to 1. For example, red 100
     * toward white at t = 0.25 gives 100 + 155 × 0.25 = 138.75, rounded to 139.
     */
    private static Color blend(Color base, Color overlay, double t) {
        double clamped = Math.max(0, Math.min(1, t));
        int r = (int) Math.round(base.getRed() + (overlay.getRed() - base.getRed()) * clamped);
        int g = (int) Math.round(base.getGreen() + (overlay.getGreen() - base.getGreen()) * clamped);
        int b = (int) Math.round(base.getBlue() + (overlay.getBlue() - base.getBlue()) * clamped);
        int a = (int) Math.round(base.getAlpha() + (overlay.getAlpha() - base.getAlpha()) * clamped);
        return new Color(r, g, b, a);
    }
}
