/*
 * Draws the state decoration for a shape-choice control: a fixed outlined symbol for selected,
 * primary or focused controls, and an animated scrolling pattern for hovered ones. Hover frames
 * are drawn once into translucent images and kept in a bounded cache keyed by size, shape, colour
 * and animation step, so each distinct frame is rendered only once while it stays cached. Other
 * states draw nothing.
 */
import dev.branolio.cache.BoundedCache;
import dev.branolio.render.RenderQualityHints;
import dev.branolio.ui.UiControlState;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

final class GeometricStateRenderer {
    /**
     * 32 distinct animation steps make up one hover cycle.
     */
    private static final int HOVER_FRAME_COUNT = 32;
    /**
     * Holds at most 192 rendered frames, the entries for a few size, shape and colour
     * combinations.
     */
    private static final BoundedCache<String, BufferedImage> HOVER_FRAMES =
        new BoundedCache<>("geometricStateHoverFrames", 192);

    private GeometricStateRenderer() {}

    static void draw(
            Graphics2D g,
            Rectangle bounds,
            UiControlState state,
            ShapeChoice shape,
            Color accent,
            long frame) {
        if (g == null || bounds == null || state == null || shape == null || accent == null || bounds.isEmpty()) {
            return;
        }
        if (state == UiControlState.SELECTED
            || state == UiControlState.PRIMARY
            || state == UiControlState.FOCUSED) {
            drawStaticSymbol(g, bounds, shape, accent);
            return;
        }
        if (state != UiControlState.HOVERED) return;

        // Each animation step lasts 4 frames, so a full cycle takes 128 frames; floorMod keeps
        // negative frame counts inside 0 to 31. For example, frame 130 gives 32, which wraps to
        // step 0.
        int animationFrame = Math.floorMod(frame / 4L, HOVER_FRAME_COUNT);
        String key = bounds.width + "x" + bounds.height + "|" + shape + "|" + accent.getRGB()
            + "|" + animationFrame;
        BufferedImage layer = HOVER_FRAMES.get(key);
        if (layer == null) {
            layer = createHoverFrame(bounds.width, bounds.height, shape, accent, animationFrame);
            HOVER_FRAMES.put(key, layer);
        }
        g.drawImage(layer, bounds.x, bounds.y, null);
    }

    private static void drawStaticSymbol(Graphics2D g, Rectangle bounds, ShapeChoice shape, Color accent) {
        // Symbol radius is a fifth of the height, clamped to 4 to 7, so a 30-pixel-tall control
        // gets 6. The centre sits near the left edge, at most 15 pixels in.
        int size = Math.max(4, Math.min(7, bounds.height / 5));
        int centerX = bounds.x + Math.min(15, Math.max(size + 4, bounds.width / 5));
        int centerY = bounds.y + bounds.height / 2;
        Shape symbol = switch (shape) {
            case CIRCLE -> new Ellipse2D.Double(centerX - size, centerY - size, size * 2, size * 2);
            case TRIANGLE -> triangle(centerX, centerY, size);
            case SQUARE -> new Rectangle(centerX - size, centerY - size, size * 2, size * 2);
        };
        // A wide, faint stroke is drawn first as a halo, then a thin, nearly opaque stroke on top
        // of it.
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 52));
        g.setStroke(new BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(symbol);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 225));
        g.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(symbol);
    }

    private static BufferedImage createHoverFrame(
            int width,
            int height,
            ShapeChoice shape,
            Color accent,
            int frame) {
        BufferedImage layer = RenderImageFactory.translucent(width, height);
        Graphics2D g = layer.createGraphics();
        RenderQualityHints.apply(g);
        // Pulse follows one sine period per cycle, so alpha moves between 58 and 92; step 8 gives
        // sin of pi/2, which is 1, so alpha is 92.
        double pulse = 0.5 + 0.5 * Math.sin((Math.PI * 2.0 * frame) / HOVER_FRAME_COUNT);
        int alpha = 58 + (int) Math.round(pulse * 34.0);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), alpha));
        g.setStroke(new BasicStroke(0.9f));
        drawHoverPattern(g, new Rectangle(0, 0, width, height), shape, frame);
        // The graphics context is released here because the image it drew into stays cached.
        g.dispose();
        return layer;
    }

    private static void drawHoverPattern(Graphics2D g, Rectangle bounds, ShapeChoice shape, int frame) {
        int gap = 32;
        // Marks start one gap to the left of the bounds and shift right by the step, so the
        // pattern appears to scroll. Marks on the bottom row are offset half a gap from the top
        // row.
        int offset = Math.floorMod(frame, gap);
        switch (shape) {
            case SQUARE -> {
                for (int x = bounds.x - gap + offset; x < bounds.x + bounds.width + gap; x += gap) {
                    int s = 4;
                    g.drawRect(x, bounds.y + 5, s, s);
                    g.drawRect(x + gap / 2, bounds.y + bounds.height - s - 6, s, s);
                }
            }
            case CIRCLE -> {
                for (int x = bounds.x - gap + offset; x < bounds.x + bounds.width + gap; x += gap) {
                    int r = 2;
                    g.draw(new Ellipse2D.Double(x - r, bounds.y + 8 - r, r * 2, r * 2));
                    g.draw(new Ellipse2D.Double(x + gap / 2.0 - r, bounds.y + bounds.height - 8 - r,
                        r * 2, r * 2));
                }
            }
            case TRIANGLE -> {
                for (int x = bounds.x - gap + offset; x < bounds.x + bounds.width + gap; x += gap) {
                    g.draw(triangle(x, bounds.y + 8, 4));
                    g.draw(triangle(x + gap / 2, bounds.y + bounds.height - 8, 4));
                }
            }
        }
    }

    /**
     * Apex points up, with the base corners at 0.86 times size on each side and 0.58 times size
     * below the centre.
     */
    private static Shape triangle(double cx, double cy, double size) {
        Path2D path = new Path2D.Double();
        path.moveTo(cx, cy - size);
        path.lineTo(cx - size * 0.86, cy + size * 0.58);
        path.lineTo(cx + size * 0.86, cy + size * 0.58);
        path.closePath();
        return path;
    }
}
