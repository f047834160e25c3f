/*
 * Produces cached translucent shard sprites for clutter and death effects and draws them rotated
 * about a center point. Each request snaps color, size and alpha to coarse buckets and builds a
 * text key from them. The sprite is drawn only on the first request for that key and reused after
 * that. Clutter and death sprites use separate caches and shapes, and clearSpriteCaches empties
 * both.
 */
import dev.branolio.cache.RenderCache;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

final class TransientShardSpriteRenderer {
    /**
     * Both caches map bucket keys to finished images. The clutter and death caches are separate
     * because the same key builds a different shape in each.
     */
    private final RenderCache<String, BufferedImage> clutterShardSpriteCache = new RenderCache<>("clutterShardSpriteCache", 1536);
    private final RenderCache<String, BufferedImage> deathShardSpriteCache = new RenderCache<>("deathShardSpriteCache", 768);

    void clearSpriteCaches() {
        clutterShardSpriteCache.clear();
        deathShardSpriteCache.clear();
    }

    // Color, size and alpha are bucketed so similar shards share one cached sprite.
    BufferedImage clutterSprite(Color color, int size, int alpha) {
        Color base = quantizedEffectColor(color);
        int sizeBucket = sizeBucket(size);
        int alphaBucket = alphaBucket(alpha);
        // For example, color (100, 200, 30), size 9 and alpha 100 give the key "85,170,0:8:80".
        String key = colorKey(base) + ":" + sizeBucket + ":" + alphaBucket;
        // The creation lambda gets the bucketed values, not the raw ones, so every request that
        // shares a key gets an identical image.
        return clutterShardSpriteCache.getOrCreate(key, () -> createClutterSprite(base, sizeBucket, alphaBucket));
    }

    private BufferedImage createClutterSprite(Color color, int size, int alpha) {
        // The canvas is twice the size plus a 5-pixel margin on each side, at least 8: size 8
        // gives 26 pixels, centered at 13.
        int spriteSize = Math.max(8, size * 2 + 5 * 2);
        int center = spriteSize / 2;
        BufferedImage sprite = RenderImageFactory.translucent(spriteSize, spriteSize);
        Graphics2D g2d = sprite.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Polygon shard = new Polygon();
        shard.addPoint(center - size, center - size / 2);
        shard.addPoint(center + size, center - size / 3);
        shard.addPoint(center + size / 2, center + size);
        shard.addPoint(center - size / 2, center + size / 2);
        // The dark copy is drawn first at a third of the alpha. Shifting the polygon one pixel
        // up-left then leaves it showing as a shadow to the lower right.
        g2d.setColor(new Color(0, 0, 0, Math.max(0, alpha / 3)));
        g2d.fillPolygon(shard);
        shard.translate(-1, -1);
        g2d.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
        g2d.fillPolygon(shard);
        // The light outline sits 35 alpha above the fill, capped at 240.
        g2d.setColor(new Color(245, 238, 210, Math.min(240, alpha + 35)));
        g2d.setStroke(new BasicStroke(1f));
        g2d.drawPolygon(shard);
        g2d.dispose();
        return sprite;
    }

    BufferedImage deathSprite(Color color, int size, int alpha) {
        Color base = quantizedEffectColor(color);
        int sizeBucket = sizeBucket(size);
        int alphaBucket = alphaBucket(alpha);
        String key = colorKey(base) + ":" + sizeBucket + ":" + alphaBucket;
        return deathShardSpriteCache.getOrCreate(key, () -> createDeathSprite(base, sizeBucket, alphaBucket));
    }

    private BufferedImage createDeathSprite(Color color, int size, int alpha) {
        // The margin is 6 pixels per side with a floor of 10, so size 8 gives 28 pixels. This
        // leaves room for the larger 2-pixel shadow offset below.
        int spriteSize = Math.max(10, size * 2 + 6 * 2);
        int center = spriteSize / 2;
        BufferedImage sprite = RenderImageFactory.translucent(spriteSize, spriteSize);
        Graphics2D g2d = sprite.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Polygon shard = new Polygon();
        shard.addPoint(center, center - size);
        shard.addPoint(center + size, center - size / 4);
        shard.addPoint(center + size / 2, center + size);
        shard.addPoint(center - size, center + size / 3);
        g2d.setColor(new Color(0, 0, 0, Math.max(0, alpha / 3)));
        g2d.fillPolygon(shard);
        shard.translate(-2, -2);
        // The fill fades diagonally from the bucketed color at the top left to a pale tone at the
        // bottom right, whose alpha is a third of the fill alpha but at least 20.
        g2d.setPaint(new GradientPaint(
                center - size,
                center - size,
                new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha),
                center + size,
                center + size,
                new Color(210, 218, 226, Math.max(20, alpha / 3))));
        g2d.fillPolygon(shard);
        g2d.setColor(new Color(245, 248, 255, Math.min(230, alpha + 25)));
        g2d.setStroke(new BasicStroke(1.4f));
        g2d.drawPolygon(shard);
        g2d.dispose();
        return sprite;
    }

    void drawRotated(Graphics2D g2d, BufferedImage sprite, int centerX, int centerY, double angle) {
        // The transform is saved and restored so the translate and rotate do not affect later
        // drawing on the same Graphics2D.
        AffineTransform previous = g2d.getTransform();
        g2d.translate(centerX, centerY);
        g2d.rotate(angle);
        // Offsetting by half the width and height makes the rotation pivot on the sprite's center.
        g2d.drawImage(sprite, -sprite.getWidth() / 2, -sprite.getHeight() / 2, null);
        g2d.setTransform(previous);
    }

    private int sizeBucket(int size) {
        // Rounds to the nearest multiple of 4 within 4..20: size 9 becomes 8, size 1 becomes 4 and
        // size 30 becomes 20.
        return Math.max(4, Math.min(20, (size + 2) / 4 * 4));
    }

    private int alphaBucket(int alpha) {
        // Rounds to the nearest of 0, 80, 160 or 240: alpha 100 becomes 80 and alpha 200 becomes
        // 240.
        return Math.max(0, Math.min(240, (alpha + 40) / 80 * 80));
    }

    private Color quantizedEffectColor(Color color) {
        // A step of 85 leaves four levels per channel (0, 85, 170, 255), so at most 64 base colors
        // reach each cache.
        int step = 85;
        int red = quantize(color.getRed(), step);
        int green = quantize(color.getGreen(), step);
        int blue = quantize(color.getBlue(), step);
        return new Color(red, green, blue);
    }

    private int quantize(int value, int step) {
        // Rounds to the nearest step, so 100 / 85 rounds to 1 and gives 85. The clamp keeps the
        // result within 0..255.
        return Math.max(0, Math.min(255, Math.round(value / (float) step) * step));
    }

    private String colorKey(Color color) {
        return color.getRed() + "," + color.getGreen() + "," + color.getBlue();
    }
}
