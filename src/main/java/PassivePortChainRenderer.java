/*
 * Draws a route between two points as a row of glyphs with a glow that moves along it, or as a
 * plain two-stroke line when the scale is under 0.34. drawCached renders each route frame once
 * into a sprite and reuses it; draw renders directly with a clock-based phase. Both paths share
 * drawChain, which puts a backlight behind evenly spaced glyphs taken from a second cache of
 * per-shape sprites.
 */
import dev.branolio.cache.BoundedCache;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Map;

final class PassivePortChainRenderer {
    /**
     * Keyed by shape, size, RGB and lit flag, so routes of any length reuse the same glyph.
     */
    private final Map<String, BufferedImage> glyphCache =
            new BoundedCache<>("passivePortChainGlyphCache", 48);
    /**
     * Keyed by the route's offset rather than its position, so parallel routes of equal length
     * share one frame.
     */
    private final Map<String, BufferedImage> routeFrameCache =
            new BoundedCache<>("passivePortChainRouteFrameCache", 96);

    void draw(Graphics2D g, ShapeChoice shape, int x1, int y1, int x2, int y2,
              Color color, boolean lit, double scale) {
        // The phase runs from 0 to 1 over each 1250 ms of wall-clock time.
        drawChain(g, shape, x1, y1, x2, y2, color, lit, scale,
                (System.currentTimeMillis() % 1250L) / 1250.0);
    }

    void drawCached(Graphics2D g, ShapeChoice shape, int x1, int y1, int x2, int y2,
                     Color color, boolean lit, double scale, long nowMillis) {
        double length = Math.max(1.0, Math.hypot(x2 - x1, y2 - y1));
        if (scale < 0.34) {
            drawSimplified(g, x1, y1, x2, y2, color, lit, scale);
            return;
        }

        int shapeSize = Math.max(10, (int) Math.round(17.0 * scale));
        // Unlit routes always use step 0, so they need one frame; lit routes step through 16
        // phases, with (nowMillis/4) mod 16 repeating every 64 ms, e.g. now=1000 gives 250 mod 16
        // = 10, phase 0.625.
        int phaseStep = lit ? Math.floorMod(nowMillis / 4L, 16) : 0;
        int dx = x2 - x1;
        int dy = y2 - y1;
        String key = shape + "|" + dx + "|" + dy + "|" + shapeSize + "|"
                + (color.getRGB() & 0xFFFFFF) + "|" + lit + "|" + phaseStep;
        BufferedImage frame = routeFrameCache.get(key);
        int pad = routeSpriteMargin(length, shapeSize);
        // The sprite's top-left is offset from the start point by the padding and, for routes
        // going left or up, by the negative delta, so the start lands where the sprite draws it.
        int originX = Math.min(0, dx) - pad;
        int originY = Math.min(0, dy) - pad;
        if (frame == null) {
            frame = routeFrameSprite(shape, dx, dy, color, lit, scale, shapeSize, pad, phaseStep);
            routeFrameCache.put(key, frame);
        }
        g.drawImage(frame, x1 + originX, y1 + originY, null);
    }

    private BufferedImage routeFrameSprite(ShapeChoice shape, int dx, int dy, Color color,
                                           boolean lit, double scale, int shapeSize, int pad, int phaseStep) {
        int width = Math.abs(dx) + pad * 2 + 1;
        int height = Math.abs(dy) + pad * 2 + 1;
        // For dx=-30 and pad=68 the route starts at ox=98 and ends at 68, inside an image 167
        // wide.
        int ox = dx < 0 ? pad - dx : pad;
        int oy = dy < 0 ? pad - dy : pad;
        int endX = ox + dx;
        int endY = oy + dy;
        BufferedImage image = RenderImageFactory.translucent(width, height);
        Graphics2D frame = image.createGraphics();
        frame.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        drawChain(frame, shape, ox, oy, endX, endY, color, lit, scale, phaseStep / 16.0);
        frame.dispose();
        return image;
    }

    private int routeSpriteMargin(double length, int shapeSize) {
        // The margin is at least twice the backlight radius plus the shape size plus 8, which
        // holds the largest glow disc (1.5 times the radius) around either end; for length 200 and
        // size 17 it is max(68, 93) = 93.
        return Math.max(shapeSize * 4,
                Math.max(shapeSize * 2, (int) Math.round(length * 0.035)) * 2 + shapeSize + 8);
    }

    private void drawChain(Graphics2D g, ShapeChoice shape, int x1, int y1, int x2, int y2,
                           Color color, boolean lit, double scale, double phase) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double length = Math.max(1.0, Math.hypot(dx, dy));
        double angle = Math.atan2(dy, dx);
        if (scale < 0.34) {
            drawSimplified(g, x1, y1, x2, y2, color, lit, scale);
            return;
        }
        int shapeSize = Math.max(10, (int) Math.round(17.0 * scale));
        // Glyph spacing is at least 11 pixels and 1.18 times the size, and the count is clamped to
        // 1..96; length 200 and size 17 give floor(9.97)+1 = 10 glyphs.
        int shapeCount = Math.max(1, Math.min(96, (int) Math.floor(length / Math.max(11.0, shapeSize * 1.18)) + 1));
        BufferedImage glyph = glyphSprite(shape, shapeSize, color, lit);

        drawBacklight(g, x1, y1, dx, dy, length, shapeSize, color, lit, phase);
        for (int i = 0; i < shapeCount; i++) {
            // Glyphs include both endpoints; a single glyph sits at the start.
            double t = (shapeCount == 1) ? 0.0 : (double) i / (shapeCount - 1);
            int x = (int) Math.round(x1 + dx * t);
            int y = (int) Math.round(y1 + dy * t);
            drawGlyph(g, glyph, x, y,
                    shape == ShapeChoice.CIRCLE ? 0.0 : angle + ((i % 2 == 0) ? 0.0 : Math.PI),
                    lit ? 1.0f : 0.78f);
        }
    }

    private void drawSimplified(Graphics2D g, int x1, int y1, int x2, int y2, Color routeColor,
                                boolean lit, double scale) {
        Color color = lit ? routeColor : new Color(126, 136, 148);
        Composite oldComposite = g.getComposite();
        // The composite is saved and restored; the colour and stroke set here stay on the caller's
        // graphics.
        g.setComposite(AlphaComposite.SrcOver.derive(lit ? 0.72f : 0.48f));
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), lit ? 170 : 112));
        // A wide translucent stroke is drawn first, then a thin pale core over it, both with at
        // least a minimum width.
        g.setStroke(new BasicStroke(Math.max(2.0f, (float) (7.0 * scale)),
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawLine(x1, y1, x2, y2);
        g.setColor(new Color(246, 255, 250, lit ? 115 : 56));
        g.setStroke(new BasicStroke(Math.max(1.0f, (float) (2.4 * scale)),
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawLine(x1, y1, x2, y2);
        g.setComposite(oldComposite);
    }

    private void drawBacklight(Graphics2D g, int x1, int y1, double dx, double dy,
                               double length, int shapeSize, Color routeColor, boolean lit, double phase) {
        // The glow centre sits at the phase fraction of the way from start to end.
        int x = (int) Math.round(x1 + dx * phase);
        int y = (int) Math.round(y1 + dy * phase);
        int radius = Math.max(shapeSize * 2, (int) Math.round(length * 0.035));
        Color color = lit ? routeColor : new Color(126, 136, 148);
        Composite oldComposite = g.getComposite();
        g.setComposite(AlphaComposite.SrcOver);
        for (int i = 3; i >= 1; i--) {
            int r = radius * i / 2;
            // Discs of radius 1.5, 1 and 0.5 times the base are drawn largest first with alpha 17,
            // 26 and 52 when lit, so the centre builds up brightest.
            int alpha = (lit ? 52 : 28) / i;
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
            g.fillOval(x - r, y - r, r * 2, r * 2);
        }
        g.setComposite(oldComposite);
    }

    private void drawGlyph(Graphics2D g, BufferedImage glyph, int x, int y, double angle, float alpha) {
        // Transform and composite are restored so each glyph's translation and rotation do not add
        // to the next one.
        AffineTransform oldTransform = g.getTransform();
        Composite oldComposite = g.getComposite();
        g.translate(x, y);
        g.rotate(angle);
        g.setComposite(AlphaComposite.SrcOver.derive(alpha));
        g.drawImage(glyph, -glyph.getWidth() / 2, -glyph.getHeight() / 2, null);
        g.setComposite(oldComposite);
        g.setTransform(oldTransform);
    }

    private BufferedImage glyphSprite(ShapeChoice shape, int shapeSize, Color routeColor, boolean lit) {
        String key = shape + "|" + shapeSize + "|" + (routeColor.getRGB() & 0xFFFFFF) + "|" + lit;
        BufferedImage cached = glyphCache.get(key);
        if (cached != null) return cached;

        // For size 17 the padding is 8, the sprite is 54 square and the centre is 27; the padding
        // leaves room for the shadow offset and stroke width.
        int pad = Math.max(5, shapeSize / 2);
        int size = shapeSize * 2 + pad * 2 + 4;
        int center = size / 2;
        BufferedImage image = RenderImageFactory.translucent(size, size);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(new BasicStroke(Math.max(2.0f, shapeSize / 4.0f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        Color fill = new Color(routeColor.getRed(), routeColor.getGreen(), routeColor.getBlue(), lit ? 96 : 44);
        Color edge = new Color(routeColor.getRed(), routeColor.getGreen(), routeColor.getBlue(), lit ? 236 : 128);
        Color core = lit ? new Color(246, 255, 250, 176) : new Color(174, 184, 194, 88);
        g.setColor(new Color(0, 0, 0, lit ? 138 : 118));
        // Layers are a dark shadow offset down and right, a translucent fill, a solid edge, then a
        // thinner pale outline inset by 4.
        drawShape(g, shape, center + 2, center + 3, shapeSize + 1, true);
        g.setColor(fill);
        drawShape(g, shape, center, center, shapeSize, true);
        g.setColor(edge);
        drawShape(g, shape, center, center, shapeSize, false);
        g.setStroke(new BasicStroke(Math.max(1.0f, shapeSize / 8.0f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(core);
        drawShape(g, shape, center, center, Math.max(2, shapeSize - 4), false);
        g.dispose();
        glyphCache.put(key, image);
        return image;
    }

    private void drawShape(Graphics2D g, ShapeChoice shape, int cx, int cy, int shapeSize, boolean fill) {
        switch (shape) {
            case TRIANGLE: {
                // The triangle's tip is on the +x side, so rotating by the route angle points it
                // along the route.
                int[] xs = {cx + shapeSize, cx - shapeSize, cx - shapeSize};
                int[] ys = {cy, cy + shapeSize, cy - shapeSize};
                if (fill) g.fillPolygon(xs, ys, 3);
                else g.drawPolygon(xs, ys, 3);
                break;
            }
            case CIRCLE:
                if (fill) g.fillOval(cx - shapeSize, cy - shapeSize, shapeSize * 2, shapeSize * 2);
                else g.drawOval(cx - shapeSize, cy - shapeSize, shapeSize * 2, shapeSize * 2);
                break;
            // Every shape other than a triangle or circle is drawn as a diamond.
            default: {
                int[] xs = {cx + shapeSize, cx, cx - shapeSize, cx};
                int[] ys = {cy, cy + shapeSize, cy, cy - shapeSize};
                if (fill) g.fillPolygon(xs, ys, 4);
                else g.drawPolygon(xs, ys, 4);
                break;
            }
        }
    }
}
