/*
 * Builds and caches small shaded particle sprites keyed by shape and bucketed color, size and
 * alpha, so similar requests share one image. sprite quantizes its inputs, forms the cache key and
 * has the image created when the cache needs it. prewarm fills common buckets ahead of use, and
 * drawRotated draws a sprite rotated about a center point.
 */
import dev.branolio.cache.RenderCache;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

final class PlayerMovementParticleAtlas {
    private final RenderCache<String, BufferedImage> cache =
            new RenderCache<>("playerMovementParticleAtlas", 512);

    void clear() {
        cache.clear();
    }

    /**
     * The sprite is drawn at the bucketed size and alpha, not the requested ones.
     */
    BufferedImage sprite(ShapeChoice shape, Color color, int size, int alpha) {
        Color quantized = quantizedEffectColor(color);
        int sizeBucket = sizeBucket(size);
        int alphaBucket = alphaBucket(alpha);
        String key = shape.name() + ":" + colorKey(quantized) + ":" + sizeBucket + ":" +
                alphaBucket;
        return cache.getOrCreate(key,
                () -> createSprite(shape, quantized, sizeBucket, alphaBucket));
    }

    void prewarm(ShapeChoice shape, Color color) {
        // Sizes 3..6 fall into buckets 4 and 6, so this requests eight sprites per shape and
        // color.
        for (int size : new int[]{3, 4, 5, 6}) {
            for (int alpha : new int[]{40, 80, 120, 160}) sprite(shape, color, size, alpha);
        }
    }

    void drawRotated(Graphics2D g, BufferedImage sprite, int centerX, int centerY,
            double angle) {
        AffineTransform previous = g.getTransform();
        g.translate(centerX, centerY);
        g.rotate(angle);
        g.drawImage(sprite, -sprite.getWidth() / 2, -sprite.getHeight() / 2, null);
        // Restoring the saved transform keeps the translate and rotate out of later drawing.
        g.setTransform(previous);
    }

    private BufferedImage createSprite(ShapeChoice shape, Color color, int size,
            int alpha) {
        int margin = 3;
        // At least 12 pixels wide; size bucket 8 gives 22.
        int diameter = Math.max(12, size * 2 + margin * 2);
        int center = diameter / 2;
        BufferedImage sprite = RenderImageFactory.translucent(diameter, diameter);
        Graphics2D g = sprite.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Shape particleShape = particleShape(shape, center, center, size);
        // A dark shadow at the true position, then the colored fill and light outline one pixel up
        // and to the left.
        g.setColor(new Color(0, 0, 0, Math.max(12, alpha / 4)));
        g.fill(particleShape);
        g.translate(-1, -1);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
        g.fill(particleShape);
        g.setStroke(new BasicStroke(Math.max(0.8f, size * 0.12f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(245, 248, 255, Math.min(210, alpha + 24)));
        g.draw(particleShape);
        g.dispose();
        return sprite;
    }

    private Shape particleShape(ShapeChoice shape, int centerX, int centerY, int size) {
        if (shape == ShapeChoice.CIRCLE) {
            return new Ellipse2D.Double(centerX - size, centerY - size, size * 2.0, size * 2.0);
        }
        if (shape == ShapeChoice.SQUARE) {
            return new Rectangle2D.Double(centerX - size, centerY - size, size * 2.0, size * 2.0);
        }
        // Any shape other than circle or square becomes a triangle whose tip points along +x, the
        // unrotated direction in drawRotated.
        Polygon triangle = new Polygon();
        triangle.addPoint(centerX + size, centerY);
        triangle.addPoint(centerX - size, centerY - size);
        triangle.addPoint(centerX - size, centerY + size);
        return triangle;
    }

    private int sizeBucket(int size) {
        // Rounds up to even and clamps to 2..8: 1 becomes 2, 3 becomes 4, 5 becomes 6.
        return Math.max(2, Math.min(8, ((size + 1) / 2) * 2));
    }

    private int alphaBucket(int alpha) {
        // Rounds to the nearest 40 and clamps to 40..180: 60 becomes 80, 100 becomes 120, and 180
        // rounds to 200 then caps at 180.
        return Math.max(40, Math.min(180, ((alpha + 20) / 40) * 40));
    }

    private Color quantizedEffectColor(Color color) {
        return new Color(quantize(color.getRed()), quantize(color.getGreen()), quantize(color.getBlue()));
    }

    private int quantize(int value) {
        // Steps of 32, capped at 255: 200 becomes 192, and 250 rounds to 256 then caps at 255.
        return Math.max(0, Math.min(255, Math.round(value / 32.0f) * 32));
    }

    private String colorKey(Color color) {
        return color.getRed() + "," + color.getGreen() + "," + color.getBlue();
    }
}
