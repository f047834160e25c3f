/*
 * Renders decorative HUD panel frames as translucent images and caches them, so each size, family
 * and accent is painted once and then only copied. draw passes the rectangle's size to frameImage.
 * frameImage normalizes its inputs, builds a key and calls render on a miss. render fills a
 * cut-corner polygon with an offset shadow and a diagonal gradient, paints the family rail clipped
 * to that polygon, then strokes a partial accent frame on top. High contrast swaps in near-opaque
 * dark fills, stronger alphas and a thicker stroke.
 */
import dev.branolio.cache.RenderCache;
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

final class HudPanelFrameRenderer {
    enum Family { INSTRUMENT, SIGNAL, ARCHIVE }
    private static final long FRAME_CACHE_PIXEL_BUDGET = 24_000_000L;
    /**
     * Static, so every draw and frameImage call in the JVM shares one cache, built with the name,
     * 128 and FRAME_CACHE_PIXEL_BUDGET.
     */
    private static final RenderCache<String, BufferedImage> FRAME_CACHE = new RenderCache<>("hudPanelFrameCache", 128, FRAME_CACHE_PIXEL_BUDGET);

    private HudPanelFrameRenderer() {
    }

    static void draw(Graphics2D g, Rectangle rect, Family family, Color accent) {
        // Rectangles 2 px or narrower are skipped, since frameImage would raise them to its 3 px
        // minimum and paint past their bounds.
        if (g == null || rect == null || rect.width <= 2 || rect.height <= 2) return;
        BufferedImage frame = frameImage(rect.width, rect.height, family, accent);
        g.drawImage(frame, rect.x, rect.y, null);
    }

    static BufferedImage frameImage(int width, int height, Family family, Color accent) {
        int safeWidth = Math.max(3, width);
        int safeHeight = Math.max(3, height);
        Family safeFamily = family == null ? Family.INSTRUMENT : family;
        // The accent is adjusted for accessibility before it enters the key, so key and image use
        // the same colour; a null accent falls back to the secondary text colour.
        Color safeAccent = AccessibilitySettings.accessibleColor(accent == null ? UiTheme.TEXT_SECONDARY : accent);
        // render also reads the high-contrast flag, which the key reflects only through
        // AccessibilitySettings.version().
        String key = safeWidth + "x" + safeHeight + "|" + safeFamily + "|" + safeAccent.getRGB() + "|access=" + AccessibilitySettings.version();
        return FRAME_CACHE.getOrCreate(key, () -> render(safeWidth, safeHeight, safeFamily, safeAccent));
    }

    private static BufferedImage render(int width, int height, Family family, Color accent) {
        BufferedImage source = RenderImageFactory.translucent(width, height);
        Graphics2D g = source.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        boolean highContrast = AccessibilitySettings.highContrast();
        Polygon surface = surface(width, height, family);
        // The shadow is the same polygon shifted 4 px right and 5 px down; the translate is undone
        // at once so the surface covers it except for that offset strip.
        g.setColor(highContrast ? new Color(0, 0, 0, 210) : new Color(0, 0, 0, 82));
        g.translate(4, 5);
        g.fillPolygon(surface);
        g.translate(-4, -5);
        g.setPaint(new GradientPaint(
                0f, 0f,
                highContrast ? new Color(2, 4, 7, 252) : UiTheme.withAlpha(UiTheme.SURFACE_LOW, 238),
                width, height,
                highContrast ? new Color(8, 11, 16, 252) : UiTheme.withAlpha(UiTheme.SURFACE, 238)
        ));
        g.fillPolygon(surface);

        Shape oldClip = g.getClip();
        // Clipping keeps the rail inside the cut corners; the old clip is restored so the frame
        // lines can reach the image edges.
        g.clip(surface);
        drawFamilyRail(g, width, height, accent, family, highContrast);
        g.setClip(oldClip);
        drawPartialFrame(g, width, height, accent, family, highContrast);
        g.dispose();
        return source;
    }

    private static Polygon surface(int width, int height, Family family) {
        // The cut is a fifth of the shorter side held to 6..13: 300x58 gives 11, 430x72 gives 14
        // then 13, and 20x20 gives 4 then 6.
        int cut = Math.max(6, Math.min(13, Math.min(width, height) / 5));
        Polygon polygon = new Polygon();
        // SIGNAL and the default branch cut the top-right and bottom-left corners; ARCHIVE cuts
        // the top-left and bottom-right.
        if (family == Family.SIGNAL) {
            polygon.addPoint(0, 0);
            polygon.addPoint(width - cut, 0);
            polygon.addPoint(width, cut);
            polygon.addPoint(width, height);
            polygon.addPoint(cut, height);
            polygon.addPoint(0, height - cut);
        } else if (family == Family.ARCHIVE) {
            polygon.addPoint(cut, 0);
            polygon.addPoint(width, 0);
            polygon.addPoint(width, height - cut);
            polygon.addPoint(width - cut, height);
            polygon.addPoint(0, height);
            polygon.addPoint(0, cut);
        } else {
            polygon.addPoint(0, 0);
            polygon.addPoint(width - cut, 0);
            polygon.addPoint(width, cut);
            polygon.addPoint(width, height);
            polygon.addPoint(cut, height);
            polygon.addPoint(0, height - cut);
        }
        return polygon;
    }

    private static void drawLattice(Graphics2D g, int width, int height, Color accent, Family family, boolean highContrast) {
        int alpha = highContrast ? 24 : 14;
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), alpha));
        g.setStroke(new BasicStroke(1f));
        int step = family == Family.ARCHIVE ? 22 : 28;
        for (int x = 14; x < width; x += step) {
            int yOffset = ((x / step) & 1) == 0 ? 0 : 8;
            g.drawLine(x, 8 + yOffset, Math.min(width, x + 18), 8 + yOffset);
            g.drawLine(Math.min(width, x + 18), 8 + yOffset, Math.min(width, x + 26), 16 + yOffset);
        }
        for (int y = 28; y < height; y += 24) {
            g.drawLine(12, y, Math.min(width - 8, 38), y);
        }
    }

    private static void drawFamilyRail(Graphics2D g, int width, int height, Color accent, Family family, boolean highContrast) {
        int alpha = highContrast ? 210 : 145;
        int fillAlpha = highContrast ? 88 : 50;
        if (family == Family.SIGNAL) {
            g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), fillAlpha));
            g.fillRect(0, 0, 9, height);
            g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), alpha));
            g.fillRect(5, 8, 2, Math.max(1, height - 16));
            // SIGNAL draws a 9 px left band, a 2 px spine at x 5 inset 8 px top and bottom, and
            // dots every 17 px from y 12 while below height - 6; height 72 gives dots at 12, 29,
            // 46 and 63.
            for (int y = 12; y < height - 6; y += 17) g.fillOval(2, y, 8, 8);
        } else if (family == Family.ARCHIVE) {
            g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), fillAlpha));
            g.fillRect(10, 0, 2, height);
            for (int y = 18; y < height - 6; y += 20) {
                g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), alpha));
                g.fillOval(7, y, 8, 8);
            }
        } else {
            // Any other family draws a 7 px top band, a 2 px bar from x 14 a third of the width
            // long (at least 12) and a dot past it; width 300 gives a bar over 14..114 and a dot
            // at 118.
            g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), fillAlpha));
            g.fillRect(0, 0, width, 7);
            g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), alpha));
            g.fillRect(14, 3, Math.max(12, width / 3), 2);
            g.fillOval(Math.max(14, width / 3 + 18), 1, 6, 6);
        }
    }

    private static void drawPartialFrame(Graphics2D g, int width, int height, Color accent, Family family, boolean highContrast) {
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), highContrast ? 245 : 174));
        g.setStroke(new BasicStroke(highContrast ? 2.4f : 1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        int bias = family == Family.SIGNAL ? 68 : 46;
        // bias is the percent of the width the top and bottom strokes cover, at least 24 px:
        // SIGNAL at width 430 gives round(292.4) = 292, INSTRUMENT at width 40 gives 18, raised to
        // 24.
        int topEnd = Math.max(24, (int) Math.round(width * (bias / 100.0)));
        // Strokes run at 1 and width - 2 to stay inside the image; the top stroke and an 18 px
        // left tick form a bracket that the next two lines mirror from the bottom-right.
        g.drawLine(1, 1, Math.min(width - 2, topEnd), 1);
        g.drawLine(1, 1, 1, Math.min(height - 2, 18));
        g.drawLine(width - 2, height - 2, Math.max(1, width - topEnd), height - 2);
        g.drawLine(width - 2, height - 2, width - 2, Math.max(1, height - 18));
        if (family == Family.INSTRUMENT) {
            g.drawLine(width - 2, 14, width - 2, Math.min(height - 18, 32));
        } else if (family == Family.ARCHIVE) {
            g.drawLine(1, 22, 1, Math.max(22, height - 20));
        }
    }
}
