/*
 * Supplies pre-rendered circle sprites for boss particles from a bounded cache. sprite snaps the
 * requested color, radius and alpha to coarse buckets set in runtime balance config and builds a
 * string key from them. A sprite is rendered only on a cache miss, so particles with nearly equal
 * values share one image. clearSpriteCache drops every cached sprite.
 */
import dev.branolio.cache.RenderCache;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

final class BossParticleRenderer {
    private static final int CACHE_SIZE = RuntimeBalanceConfig.intValue("Renderer", "BossParticle", "cacheSize");
    private static final int ALPHA_BUCKET_MIN = RuntimeBalanceConfig.intValue("Renderer", "BossParticle", "alphaBucketMin");
    private static final int ALPHA_BUCKET_MAX = RuntimeBalanceConfig.intValue("Renderer", "BossParticle", "alphaBucketMax");
    private static final int ALPHA_BUCKET_BIAS = RuntimeBalanceConfig.intValue("Renderer", "BossParticle", "alphaBucketBias");
    private static final int ALPHA_BUCKET_STEP = RuntimeBalanceConfig.intValue("Renderer", "BossParticle", "alphaBucketStep");
    private static final int RADIUS_BUCKET_MIN = RuntimeBalanceConfig.intValue("Renderer", "BossParticle", "radiusBucketMin");
    private static final int RADIUS_BUCKET_MAX = RuntimeBalanceConfig.intValue("Renderer", "BossParticle", "radiusBucketMax");
    private static final int RADIUS_BUCKET_STEP = RuntimeBalanceConfig.intValue("Renderer", "BossParticle", "radiusBucketStep");
    private static final int DRAW_ALPHA_MAX = RuntimeBalanceConfig.intValue("Renderer", "BossParticle", "drawAlphaMax");
    private static final int PAD = RuntimeBalanceConfig.intValue("Renderer", "BossParticle", "pad");
    private static final int OUTLINE_ALPHA_MAX = RuntimeBalanceConfig.intValue("Renderer", "BossParticle", "outlineAlphaMax");
    private static final int COLOR_QUANTIZE_STEP = RuntimeBalanceConfig.intValue("Renderer", "BossParticle", "colorQuantizeStep");

    private final RenderCache<String, BufferedImage> spriteCache = new RenderCache<>("bossParticleSpriteCache", CACHE_SIZE);

    void clearSpriteCache() {
        spriteCache.clear();
    }

    BufferedImage sprite(Color rawColor, int rawRadius, int rawAlpha) {
        Color color = quantizedEffectColor(rawColor);
        // Alpha is shifted by the bias, divided by the step and clamped to the bucket range, and a
        // step of 0 counts as 1; e.g. with bias 4 and step 8, alpha 100 gives bucket 13.
        int alphaBucket = Math.max(ALPHA_BUCKET_MIN, Math.min(ALPHA_BUCKET_MAX,
                (rawAlpha + ALPHA_BUCKET_BIAS) / Math.max(1, ALPHA_BUCKET_STEP)));
        // Radius rounds up to the next multiple of the step and is then clamped; e.g. step 2 turns
        // radius 5 into 6.
        int radius = Math.max(RADIUS_BUCKET_MIN, Math.min(RADIUS_BUCKET_MAX,
                ((rawRadius + RADIUS_BUCKET_STEP - 1) / Math.max(1, RADIUS_BUCKET_STEP)) * RADIUS_BUCKET_STEP));
        String key = colorKey(color) + "|" + radius + "|" + alphaBucket;
        return spriteCache.getOrCreate(key, () -> createSprite(color, radius, alphaBucket));
    }

    private BufferedImage createSprite(Color color, int radius, int alpha) {
        // The bucket is scaled back up by the step to get the drawing alpha, capped by
        // DRAW_ALPHA_MAX; e.g. bucket 13 with step 8 gives 104.
        int drawAlpha = Math.min(DRAW_ALPHA_MAX, alpha * ALPHA_BUCKET_STEP);
        // PAD on each side leaves room for the antialiased outline around the circle.
        int size = radius * 2 + PAD * 2;
        int center = size / 2;
        BufferedImage image = RenderImageFactory.translucent(size, size);
        Graphics2D g2d = image.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), drawAlpha));
        g2d.fillOval(center - radius, center - radius, radius * 2, radius * 2);
        // The outline has its own fixed tint, and its alpha never exceeds the fill's alpha or
        // OUTLINE_ALPHA_MAX.
        g2d.setColor(new Color(255, 248, 220, Math.min(OUTLINE_ALPHA_MAX, drawAlpha)));
        g2d.drawOval(center - radius, center - radius, radius * 2, radius * 2);
        g2d.dispose();
        return image;
    }

    private Color quantizedEffectColor(Color color) {
        int red = quantize(color.getRed(), COLOR_QUANTIZE_STEP);
        int green = quantize(color.getGreen(), COLOR_QUANTIZE_STEP);
        int blue = quantize(color.getBlue(), COLOR_QUANTIZE_STEP);
        return new Color(red, green, blue);
    }

    private int quantize(int value, int step) {
        // Rounds to the nearest multiple of step and clamps to 0..255; e.g. step 16 maps 200 to
        // 208, and maps 250 to 256, which is clamped to 255.
        return Math.max(0, Math.min(255, Math.round(value / (float) step) * step));
    }

    private String colorKey(Color color) {
        // Alpha is left out of the key because the quantized color is always opaque.
        return color.getRed() + "," + color.getGreen() + "," + color.getBlue();
    }
}
