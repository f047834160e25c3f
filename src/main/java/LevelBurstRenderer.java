/*
 * Draws expanding, fading ring bursts from cached sprites. draw skips bursts the tester reports as
 * not visible, converts each position to screen space and asks levelBurstSprite for an image at
 * the graphics' device scale. levelBurstSprite builds a cache key from everything that changes the
 * pixels and only calls createLevelBurstSprite when the cache has to produce an image. That method
 * paints rings, rotating shards and an outlined label into a device-sized raster, so draw divides
 * by the same scale to center the sprite.
 */
import dev.branolio.cache.RenderCache;
import dev.branolio.render.DeviceRasterCopy;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;

final class LevelBurstRenderer {
    private static final long SPRITE_PIXEL_BUDGET = 4L * 1024L * 1024L;
    private final RenderCache<String, BufferedImage> spriteCache =
            new RenderCache<>("levelBurstSpriteCache", 384, SPRITE_PIXEL_BUDGET);

    interface VisibilityTester {
        boolean isVisible(double worldX, double worldY, int radius, double cameraX, double cameraY);
    }

    void draw(Graphics2D g, List<LevelBurst> bursts, double cameraX, double cameraY, VisibilityTester visibility) {
        for (LevelBurst burst : bursts) {
            // 240 covers half of the largest sprite: a major burst at full life has radius 42 +
            // 118 = 160 and an image of 160 * 2 + 72 = 392 units, half of which is 196.
            if (!visibility.isVisible(burst.x, burst.y, 240, cameraX, cameraY)) {
                continue;
            }
            int sx = (int) (burst.x - cameraX);
            int sy = (int) (burst.y - cameraY);
            double deviceScaleX = DeviceRasterCopy.scaleX(g);
            double deviceScaleY = DeviceRasterCopy.scaleY(g);
            BufferedImage source = levelBurstSprite(burst, deviceScaleX, deviceScaleY);
            // The sprite is sized in device pixels, so dividing by the scale gives its size in
            // user units, and subtracting half centers it. A 218-unit sprite at scale 2.0 is 436
            // pixels wide and is shifted left by 109.
            DeviceRasterCopy.draw(
                    g,
                    source,
                    sx - (source.getWidth() / (2.0 * deviceScaleX)),
                    sy - (source.getHeight() / (2.0 * deviceScaleY))
            );
        }
    }

    BufferedImage levelBurstSprite(LevelBurst burst) {
        return levelBurstSprite(burst, 1.0, 1.0);
    }

    private BufferedImage levelBurstSprite(LevelBurst burst, double deviceScaleX, double deviceScaleY) {
        // Elapsed frames, maxLife - life, clamped to 0..maxLife. With maxLife 60 and life 45 it is
        // 15, and a non-positive maxLife gives 0.
        int visibleLife = Math.max(0, Math.min(burst.maxLife, burst.maxLife - burst.life));
        // Each frame of age at each device scale gets its own entry, and a different label or
        // burst kind never reuses another burst's image.
        String key = burst.label
                + ":" + burst.major
                + ":" + burst.maxLife
                + ":" + visibleLife
                + ":" + deviceScaleX
                + ":" + deviceScaleY;
        return spriteCache.getOrCreate(key, () -> createLevelBurstSprite(burst, visibleLife, deviceScaleX, deviceScaleY));
    }

    private BufferedImage createLevelBurstSprite(LevelBurst burst, int visibleLife, double deviceScaleX, double deviceScaleY) {
        float pct = (float) visibleLife / Math.max(1, burst.maxLife);
        // Radius grows and alpha falls linearly with age. At pct 0.5 a minor burst has radius 30 +
        // 43 = 73 and alpha 235 - 117 = 118.
        int radius = (burst.major ? 42 : 30) + (int) (pct * (burst.major ? 118 : 86));
        int alpha = Math.max(0, 235 - (int) (pct * 235.0f));
        // The 72 units beyond the ring's diameter, 36 per side, hold strokes, shard tips and the
        // label. Radius 73 gives an image of 218 and a center of 109.
        int image = radius * 2 + 72;
        int center = image / 2;
        BufferedImage source = RenderImageFactory.softwareTranslucent(
                (int) Math.ceil(image * deviceScaleX),
                (int) Math.ceil(image * deviceScaleY)
        );
        Graphics2D g = source.createGraphics();
        g.scale(deviceScaleX, deviceScaleY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color primary = burst.major ? new Color(243, 220, 112) : new Color(180, 136, 255);
        Color secondary =  burst.major ? new Color(111, 224, 255) : new Color(113, 238, 206);
        g.setColor(new Color(primary.getRed(), primary.getGreen(), primary.getBlue(), Math.max(0, alpha / 3)));
        g.fillOval(center - radius / 2, center - radius / 2, radius, radius);
        g.setStroke(new BasicStroke(burst.major ? 5.0f : 4.0f));
        g.setColor(new Color(primary.getRed(), primary.getGreen(), primary.getBlue(), alpha));
        g.drawOval(center - radius, center - radius, radius * 2, radius * 2);
        g.setStroke(new BasicStroke(2.0f));
        g.setColor(new Color(secondary.getRed(), secondary.getGreen(), secondary.getBlue(), Math.max(0, alpha - 35)));
        g.drawOval(center - radius / 2, center - radius / 2, radius, radius);
        g.setColor(new Color(255, 255, 255, Math.max(0, alpha - 20)));
        int shards = burst.major ? 10 : 8;
        // wave peaks at 0.22 at mid-life, pushing shard tips from 0.88 to 1.10 of the radius and
        // back.
        double wave = Math.sin(pct * Math.PI) * 0.22;
        for (int i = 0; i < shards; i++) {
            // Shards rotate over the burst's life; major bursts spin the other way.
            double angle = (i * Math.PI * 2.0 / shards) + pct * (burst.major ? 1.6 : -1.9);
            int inner = (int) (radius * 0.42);
            int outer = (int) (radius * (0.88 + wave));
            int x1 = center + (int) (Math.cos(angle) * inner);
            int y1 = center + (int) (Math.sin(angle) * inner);
            int x2 = center + (int) (Math.cos(angle) * outer);
            int y2 = center + (int) (Math.sin(angle) * outer);
            g.drawLine(x1, y1, x2, y2);
        }
        // The label disappears for the last 22% of life. Its baseline sits 14 units above the
        // outer ring.
        if (pct < 0.78f) {
            Font font = new Font("Arial", Font.BOLD, burst.major ? 16 : 14);
            FontMetrics metrics = g.getFontMetrics(font);
            drawOutlinedString(
                    g,
                    burst.label,
                    center - metrics.stringWidth(burst.label) / 2,
                    center - radius - 14,
                    font,
                    new Color(255, 248, 210, alpha),
                    new Color(0, 0, 0, Math.min(180, alpha))
            );
        }

        g.dispose();
        return source;
    }

    private void drawOutlinedString(Graphics2D g, String text, int x, int y, Font font, Color color, Color outline) {
        g.setFont(font);
        g.setColor(outline);
        // Four one-unit offsets in the outline color, then the fill color on top, give the text a
        // halo.
        g.drawString(text, x - 1, y);
        g.drawString(text, x + 1, y);
        g.drawString(text, x, y - 1);
        g.drawString(text, x, y + 1);
        g.setColor(color);
        g.drawString(text, x, y);
    }
}
