/*
 * Draws combat effects (hit particles, wake bubbles, four kinds of damage puddle and pulse bursts)
 * by reducing each effect's size, opacity and color to coarse buckets, painting a sprite for that
 * bucket key on first request and storing it in one of eight per-kind maps. Each public draw
 * method turns world coordinates into screen coordinates by subtracting the camera, picks the
 * bucket inputs, asks a private builder for the image and stamps it centered on the effect.
 * prewarmCombatSprites fills some maps ahead of use and clearCombatSpriteCaches empties them all.
 * Returned images are shared across draws, so painting on one would alter every later draw with
 * the same key.
 */
import dev.branolio.cache.BoundedCache;
import dev.branolio.render.VisualPresentationSettings;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.List;
import java.util.Map;

final class CombatSpriteRenderer {
    /**
     * 1024 × 1024 = 1,048,576; the cache declarations below pass their third argument as a
     * multiple of this value.
     */
    private static final long MEGAPIXEL = 1024L * 1024L;

    /**
     * Each map is keyed by a pipe-joined string of exactly the bucket values that decide a
     * sprite's look, so effects with equal buckets share one image. Each builder reads its own map
     * before painting and writes to it after painting.
     */
    private final Map<String, BufferedImage> particleAtlas = new BoundedCache<>("particleAtlas", 1024, 2L * MEGAPIXEL);
    private final Map<String, BufferedImage> lashVenomFrames = new BoundedCache<>("lashVenomFrames", 144, 4L * MEGAPIXEL);
    private final Map<String, BufferedImage> wakePuddleFrames = new BoundedCache<>("wakePuddleFrames", 96, 4L * MEGAPIXEL);
    private final Map<String, BufferedImage> razorWakeFrames = new BoundedCache<>("razorWakeFrames", 96, 4L * MEGAPIXEL);
    private final Map<String, BufferedImage> ironWakeFrames = new BoundedCache<>("ironWakeFrames", 96, 4L * MEGAPIXEL);
    private final Map<String, BufferedImage> maelstromFrames = new BoundedCache<>("maelstromFrames", 144, 6L * MEGAPIXEL);
    private final Map<String, BufferedImage> wakeBubbleFrames = new BoundedCache<>("wakeBubbleFrames", 256, 4L * MEGAPIXEL);
    private final Map<String, BufferedImage> combatPulseFrames = new BoundedCache<>("combatPulseFrames", 384, 8L * MEGAPIXEL);

    /**
     * After this, the next request of any kind repaints its sprite from scratch and stores it
     * again.
     */
    void clearCombatSpriteCaches() {
        particleAtlas.clear();
        lashVenomFrames.clear();
        wakePuddleFrames.clear();
        razorWakeFrames.clear();
        ironWakeFrames.clear();
        maelstromFrames.clear();
        wakeBubbleFrames.clear();
        combatPulseFrames.clear();
    }

    /**
     * Calls the same builders the draw methods use, so later draws whose buckets match find a
     * cached image. For each color this makes 15 particle calls (radii 2 to 10 in steps of 2, each
     * at alpha 140 and 180 unlimited plus 180 limited, which bucket to 4, 5 and 5) and 8 bubble
     * calls (radii 6, 10, 14, 18, once per homing flag). Bubble keys use the color as given, while
     * particle keys use its quantized form.
     */
    void prewarmCombatSprites(Collection<Color> colors) {
        for (Color color : colors) {
            for (int radius = 2; radius <= 10; radius += 2) {
                particleSprite(color, radius, 140, false);
                particleSprite(color, radius, 180, false);
                particleSprite(color, radius, 180, true);
            }
            for (int radius = 6; radius <= 18; radius += 4) {
                wakeBubbleFrame(color, radius, 120, false);
                wakeBubbleFrame(color, radius, 135, true);
            }
        }
        // Radii 36, 68, 100, 132 and 164 round to buckets 32, 64, 96, 128 and 160; each is paired
        // with even phases 0 to 10 and both values of rot, giving 60 calls per kind. rot is passed
        // as the alphaStep argument: 72 gives bucket (72 + 11) / 16 = 5 and 120 gives 8. Odd
        // frames are painted on their first draw instead.
        for (int radius = 36; radius <= 164; radius += 32) {
            for (int phase = 0; phase < 12; phase += 2) {
                for (int rot : new int[]{72, 120}) {
                    lashVenomFrame(radius, rot, phase);
                    maelstromFrame(radius, rot, phase);
                }
            }
        }
    }

    /**
     * Draws at most 72 particles in limited mode and has no cap otherwise. Only particles that
     * pass the decorative filter, the visibility test and the alpha test count toward the cap.
     * Each one's sprite comes from particleSprite, which hands back a cached image whenever the
     * color, radius bucket, alpha bucket and mode repeat.
     */
    void drawEnemyHitParticles(Graphics2D g, List<EnemyHitParticle> list, double cameraX, double cameraY, boolean limited, WorldVisibility visibility, Runnable interruptCheck) {
        int drawn = 0;
        int maxDrawn = limited ? 72 : Integer.MAX_VALUE;
        for (EnemyHitParticle particle : list) {
            if (drawn >= maxDrawn) {
                break;
            }
            // The decorative filter is asked with the particle's identity hash rather than with
            // any of its fields.
            if (!VisualPresentationSettings.includeDecorativeEffect(System.identityHashCode(particle))) {
                continue;
            }
            // The 24-pixel margin covers the unlimited sprite's halo, which reaches twice the
            // radius bucket (at most 20 pixels from the center).
            if (!visibility.isVisible(particle.x, particle.y, particle.radius + 24.0, cameraX, cameraY)) {
                continue;
            }
            // Opacity falls linearly from 215 with remaining life; maxLife is raised to at least 1
            // so a zero never divides. Example: life 30 of maxLife 60 gives 215 × 0.5 = 107.5,
            // truncated to 107.
            int alpha = (int) (215 * clamp(particle.life / (double) Math.max(1, particle.maxLife), 0.0, 1.0));
            if (alpha <= 0) {
                continue;
            }
            // interruptCheck runs once per drawn particle; being a Runnable, it can stop the loop
            // only by throwing.
            drawn++;
            if (interruptCheck != null) {
                interruptCheck.run();
            }
            int sx = (int) Math.round(particle.x - cameraX);
            int sy = (int) Math.round(particle.y - cameraY);
            int radius = Math.max(1, (int) Math.round(particle.radius));
            BufferedImage sprite = particleSprite(particle.color, radius, alpha, limited);
            // Subtracting half the sprite size centers it, since every builder here paints around
            // the middle of its image.
            g.drawImage(sprite, sx - sprite.getWidth() / 2, sy - sprite.getHeight() / 2, null);
        }
    }

    /**
     * alphaStep falls from 118 at progress 0 toward 40 at progress 1, floored at 30; progress 0.5
     * gives 118 − 39 = 79, which lashVenomFrame buckets as (79 + 11) / 16 = 5. The frame advances
     * once every 3 ticks over 12 frames, and floorMod keeps it within 0 to 11 even when tick is
     * negative.
     */
    void drawLashVenomPuddle(Graphics2D g, DamagePuddle puddle, double cameraX, double cameraY, float progress, long tick) {
        int sx = (int) Math.round(puddle.x - cameraX);
        int sy = (int) Math.round(puddle.y - cameraY);
        int alphaStep = Math.max(30, 118 - (int) (progress * 78));
        int frame = Math.floorMod(tick / 3L, 12);
        BufferedImage sprite = lashVenomFrame(puddle.radius, alphaStep, frame);
        g.drawImage(sprite, sx - sprite.getWidth() / 2, sy - sprite.getHeight() / 2, null);
    }

    /**
     * alphaStep runs from 102 down to 34 at progress 1 and never drops below 24; 34 buckets to (34
     * + 8) / 16 = 2. This puddle has no animation frame, so one sprite per radius and alpha bucket
     * is used.
     */
    void drawWakePuddle(Graphics2D g, DamagePuddle puddle, double cameraX, double cameraY, float progress) {
        int sx = (int) Math.round(puddle.x - cameraX);
        int sy = (int) Math.round(puddle.y - cameraY);
        int alphaStep = Math.max(24, 102 - (int) (progress * 68));
        BufferedImage sprite = wakePuddleFrame(puddle.radius, alphaStep);
        g.drawImage(sprite, sx - sprite.getWidth() / 2, sy - sprite.getHeight() / 2, null);
    }

    /**
     * alphaStep runs from 118 down to 44 at progress 1, floored at 28; 44 buckets to (44 + 8) / 16
     * = 3.
     */
    void drawRazorWakePuddle(Graphics2D g, DamagePuddle puddle, double cameraX, double cameraY, float progress) {
        int sx = (int) Math.round(puddle.x - cameraX);
        int sy = (int) Math.round(puddle.y - cameraY);
        int alphaStep = Math.max(28, 118 - (int) (progress * 74));
        BufferedImage sprite = razorWakeFrame(puddle.radius, alphaStep);
        g.drawImage(sprite, sx - sprite.getWidth() / 2, sy - sprite.getHeight() / 2, null);
    }

    /**
     * alphaStep runs from 126 down to 48 at progress 1, floored at 32; 48 buckets to (48 + 8) / 16
     * = 3.
     */
    void drawIronWakePuddle(Graphics2D g, DamagePuddle puddle, double cameraX, double cameraY, float progress) {
        int sx = (int) Math.round(puddle.x - cameraX);
        int sy = (int) Math.round(puddle.y - cameraY);
        int alphaStep = Math.max(32, 126 - (int) (progress * 78));
        BufferedImage sprite = ironWakeFrame(puddle.radius, alphaStep);
        g.drawImage(sprite, sx - sprite.getWidth() / 2, sy - sprite.getHeight() / 2, null);
    }

    /**
     * Follows the same cap of 72 and the same interrupt pattern as the particle loop, but has no
     * decorative filter and uses a 16-pixel visibility margin.
     */
    void drawWakeBubbles(Graphics2D g, List<WakeBubble> list, double cameraX, double cameraY, boolean limited, WorldVisibility visibility, Runnable interruptCheck) {
        int drawn = 0;
        int maxDrawn = limited ? 72 : Integer.MAX_VALUE;
        for (WakeBubble bubble : list) {
            if (drawn >= maxDrawn) {
                break;
            }
            if (!visibility.isVisible(bubble.x, bubble.y, bubble.radius + 16.0, cameraX, cameraY)) {
                continue;
            }
            // Opacity is 150 scaled by the remaining life share, floored at 0; life 45 of maxLife
            // 60 gives 150 − round(37.5) = 150 − 38 = 112.
            int alpha = Math.max(0, 150 - (int) Math.round((1.0 - bubble.life / (double) Math.max(1, bubble.maxLife)) * 150));
            if (alpha <= 0) {
                continue;
            }
            drawn++;
            if (interruptCheck != null) {
                interruptCheck.run();
            }
            // The bubble's color goes into the key unquantized, so each distinct color, alpha
            // channel included, gets its own entries.
            int radius = Math.max(1, (int) Math.round(bubble.radius));
            BufferedImage sprite = wakeBubbleFrame(bubble.color, radius, alpha, bubble.homesToPlayer);
            int sx = (int) Math.round(bubble.x - cameraX);
            int sy = (int) Math.round(bubble.y - cameraY);
            g.drawImage(sprite, sx - sprite.getWidth() / 2, sy - sprite.getHeight() / 2, null);
        }
    }

    /**
     * Regular pulse layer: every effect whose primitive is not a chromatic burst.
     */
    void drawCombatPulseEffects(Graphics2D g, List<CombatPulseEffect> list, double cameraX, double cameraY, boolean limited, WorldVisibility visibility, Runnable interruptCheck) {
        drawCombatPulseLayer(g, list, cameraX, cameraY, limited, visibility, interruptCheck, false);
    }

    /**
     * Activation layer: only effects whose primitive is exactly "CHROMATIC_BURST".
     */
    void drawActivationPulses(Graphics2D g, List<CombatPulseEffect> list, double cameraX, double cameraY, boolean limited, WorldVisibility visibility, Runnable interruptCheck) {
        drawCombatPulseLayer(g, list, cameraX, cameraY, limited, visibility, interruptCheck, true);
    }

    /**
     * The layer filter runs before the cap check, so effects belonging to the other layer never
     * use up the limited-mode cap of 18.
     */
    private void drawCombatPulseLayer(Graphics2D g, List<CombatPulseEffect> list, double cameraX, double cameraY, boolean limited, WorldVisibility visibility, Runnable interruptCheck, boolean activation) {
        int drawn = 0;
        int maxDrawn = limited ? 18 : Integer.MAX_VALUE;
        for (CombatPulseEffect effect : list) {
            // The activation layer draws only chromatic bursts; the regular layer draws everything else.
            if (activation != "CHROMATIC_BURST".equals(effect.primitive)) {
                continue;
            }
            if (drawn >= maxDrawn) {
                break;
            }
            // The 80-pixel margin allows for pulse sprites drawn larger than maxRadius, such as
            // the square's extent plus 52 pixels of padding.
            if (!visibility.isVisible(effect.x, effect.y, effect.maxRadius + 80, cameraX, cameraY)) {
                continue;
            }
            drawn++;
            if (interruptCheck != null) {
                interruptCheck.run();
            }
            // progress runs from 0 at full life to 1 at zero life; life 15 of maxLife 20 gives
            // 0.25.
            double progress = 1.0 - effect.life / (double) Math.max(1, effect.maxLife);
            BufferedImage sprite = combatPulseFrame(effect, progress, limited);
            int sx = (int) Math.round(effect.x - cameraX);
            int sy = (int) Math.round(effect.y - cameraY);
            g.drawImage(sprite, sx - sprite.getWidth() / 2, sy - sprite.getHeight() / 2, null);
        }
    }

    /**
     * alpha becomes a bucket from 1 to 6 by (alpha + 20) / 40, so 107 gives 3 and is painted at
     * 120. radius is rounded up to an even value and clamped to 2 to 10, so 5 becomes 6. Limited
     * sprites keep 2 pixels of padding; unlimited ones pad by radiusBucket + 3 to fit the halo, so
     * radius 6 yields a 30-pixel image with a 24-pixel halo.
     */
    private BufferedImage particleSprite(Color color, int radius, int alpha, boolean limitedMode) {
        Color quantizedColor = quantizedParticleColor(color);
        int alphaBucket = Math.max(1, Math.min(6, (alpha + 20) / 40));
        int radiusBucket = Math.max(2, Math.min(10, ((radius + 1) / 2) * 2));
        String key = quantizedColor.getRGB() + "|" + radiusBucket + "|" + alphaBucket + "|" + limitedMode;
        BufferedImage cached = particleAtlas.get(key);
        if (cached != null) {
            return cached;
        }
        int bucketAlpha = Math.min(240, alphaBucket * 40);
        int pad = limitedMode ? 2 : radiusBucket + 3;
        int size = radiusBucket * 2 + pad * 2;
        BufferedImage sprite = RenderImageFactory.translucent(size, size, "CombatSpriteRenderer");
        Graphics2D sg = sprite.createGraphics();
        sg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int cx = size / 2;
        int cy = size / 2;
        if (!limitedMode) {
            // The halo is twice the radius and a third as opaque, but never below 18 alpha.
            sg.setColor(new Color(quantizedColor.getRed(), quantizedColor.getGreen(), quantizedColor.getBlue(), Math.max(18, bucketAlpha / 3)));
            sg.fillOval(cx - radiusBucket * 2, cy - radiusBucket * 2, radiusBucket * 4, radiusBucket * 4);
        }
        sg.setColor(new Color(quantizedColor.getRed(), quantizedColor.getGreen(), quantizedColor.getBlue(), bucketAlpha));
        sg.fillOval(cx - radiusBucket, cy - radiusBucket, radiusBucket * 2, radiusBucket * 2);
        if (!limitedMode) {
            // The pale rim is capped at 120 alpha, so it stays softer than the body of the higher
            // buckets.
            sg.setColor(new Color(245, 248, 255, Math.min(120, bucketAlpha)));
            sg.drawOval(cx - radiusBucket, cy - radiusBucket, radiusBucket * 2, radiusBucket * 2);
        }
        sg.dispose();
        particleAtlas.put(key, sprite);
        return sprite;
    }

    /**
     * Accessibility mapping is applied before quantizing, so the key reflects the color actually
     * painted. The three-argument Color constructor produces an opaque color, dropping any input
     * alpha.
     */
    private Color quantizedParticleColor(Color color) {
        Color accessibleColor = AccessibilitySettings.accessibleColor(color);
        return new Color(
                quantizeChannel(accessibleColor.getRed()),
                quantizeChannel(accessibleColor.getGreen()),
                quantizeChannel(accessibleColor.getBlue())
        );
    }

    /**
     * Rounds to the nearest multiple of 48, so every channel takes one of the six levels 0, 48,
     * 96, 144, 192, 240; 100 becomes (124 / 48) × 48 = 96 and 255 becomes 240. That caps the
     * particle palette at 216 colors.
     */
    private int quantizeChannel(int value) {
        return Math.max(0, Math.min(255, ((value + 24) / 48) * 48));
    }

    /**
     * (alphaStep + 11) / 16 is clamped to 1 to 8 and painted at 16 per step, so the highest bucket
     * gives 128. Frame is part of the key, which gives up to 12 rotation states per radius and
     * alpha bucket. The 12-pixel padding leaves room for the outer arcs, which sit 6 pixels beyond
     * the inner rings.
     */
    private BufferedImage lashVenomFrame(int radius, int alphaStep, int frame) {
        int alphaBucket = Math.max(1, Math.min(8, (alphaStep + 11) / 16));
        int radiusBucket = effectRadiusBucket(radius);
        String key = radiusBucket + "|" + alphaBucket + "|" + frame;
        BufferedImage cached = lashVenomFrames.get(key);
        if (cached != null) {
            return cached;
        }
        int alpha = Math.min(130, alphaBucket * 16);
        int pad = 12;
        int size = radiusBucket * 2 + pad * 2;
        BufferedImage sprite = RenderImageFactory.translucent(size, size, "CombatSpriteRenderer");
        Graphics2D g = sprite.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int cx = size / 2;
        int cy = size / 2;
        // The gradient runs from pale green at the center to purple at the rim; the rim alpha
        // never drops below 20, so the edge stays visible at low buckets.
        g.setPaint(new RadialGradientPaint(
                new java.awt.Point(cx, cy),
                radiusBucket,
                new float[]{0.0f, 0.55f, 1.0f},
                new Color[]{
                        new Color(126, 232, 118, Math.min(120, alpha)),
                        new Color(76, 168, 88, Math.min(84, alpha)),
                        new Color(102, 42, 142, Math.max(20, alpha / 2))
                }
        ));
        g.fillOval(cx - radiusBucket, cy - radiusBucket, radiusBucket * 2, radiusBucket * 2);
        g.setStroke(new BasicStroke(2.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int k = 0; k < 4; k++) {
            // Ring radii are 0.42, 0.55, 0.68 and 0.81 of the bucket radius.
            int ringRadius = (int) Math.round(radiusBucket * (0.42 + k * 0.13));
            // Each frame turns the arcs by 30 degrees, so 12 frames make one full turn; rings are
            // staggered by 80 degrees. The outer arcs use −start / 2, so they turn the other way
            // at half the speed.
            int start = frame * 30 + k * 80;
            g.setColor(new Color(174, 116, 255, Math.min(150, alpha + 18)));
            g.drawArc(cx - ringRadius, cy - ringRadius, ringRadius * 2, ringRadius * 2, start, 150);
            g.setColor(new Color(198, 255, 172, Math.min(138, alpha + 10)));
            g.drawArc(cx - ringRadius - 6, cy - ringRadius - 6, ringRadius * 2 + 12, ringRadius * 2 + 12, -start / 2, 80);
        }
        g.setColor(new Color(235, 255, 218, Math.min(150, alpha + 16)));
        g.setStroke(new BasicStroke(1.2f));
        g.drawOval(cx - radiusBucket, cy - radiusBucket, radiusBucket * 2, radiusBucket * 2);
        g.dispose();
        lashVenomFrames.put(key, sprite);
        return sprite;
    }

    /**
     * Buckets alpha with (alphaStep + 8) / 16 instead of the +11 used by the animated frames, and
     * caps the painted alpha at 122, so bucket 8 paints at 122, not 128. The center pad +
     * radiusBucket equals size / 2.
     */
    private BufferedImage wakePuddleFrame(int radius, int alphaStep) {
        int alphaBucket = Math.max(1, Math.min(8, (alphaStep + 8) / 16));
        int radiusBucket = effectRadiusBucket(radius);
        String key = radiusBucket + "|" + alphaBucket;
        BufferedImage cached = wakePuddleFrames.get(key);
        if (cached != null) {
            return cached;
        }
        int alpha = Math.min(122, alphaBucket * 16);
        int pad = 6;
        int size = radiusBucket * 2 + pad * 2;
        BufferedImage sprite = RenderImageFactory.translucent(size, size, "CombatSpriteRenderer");
        Graphics2D g = sprite.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int cx = pad + radiusBucket;
        int cy = pad + radiusBucket;
        g.setColor(new Color(82, 210, 128, alpha));
        g.fillOval(cx - radiusBucket, cy - radiusBucket, radiusBucket * 2, radiusBucket * 2);
        g.setColor(new Color(174, 116, 255, Math.min(220, alpha + 98)));
        g.setStroke(new BasicStroke(2f));
        g.drawOval(cx - radiusBucket, cy - radiusBucket, radiusBucket * 2, radiusBucket * 2);
        g.setColor(new Color(210, 255, 204, Math.min(190, alpha + 76)));
        g.setStroke(new BasicStroke(1f));
        // Offset by a quarter radius with a diameter of 1.5 radii, this ring is concentric with
        // the outer one at three quarters of its radius.
        g.drawOval(cx - radiusBucket + radiusBucket / 4, cy - radiusBucket + radiusBucket / 4, radiusBucket * 3 / 2, radiusBucket * 3 / 2);
        g.dispose();
        wakePuddleFrames.put(key, sprite);
        return sprite;
    }

    /**
     * Paints a scatter of two-tone shards whose count grows with the radius bucket: radiusBucket /
     * 6 clamped to 5 to 11, so bucket 64 gets 10 shards.
     */
    BufferedImage razorWakeFrame(int radius, int alphaStep) {
        int alphaBucket = Math.max(1, Math.min(8, (alphaStep + 8) / 16));
        int radiusBucket = effectRadiusBucket(radius);
        String key = radiusBucket + "|" + alphaBucket;
        BufferedImage cached = razorWakeFrames.get(key);
        if (cached != null) {
            return cached;
        }
        int alpha = Math.min(132, alphaBucket * 16);
        int pad = 12;
        int size = radiusBucket * 2 + pad * 2;
        BufferedImage sprite = RenderImageFactory.translucent(size, size, "CombatSpriteRenderer");
        Graphics2D g = sprite.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int cx = pad + radiusBucket;
        int cy = pad + radiusBucket;
        int shardCount = Math.max(5, Math.min(11, radiusBucket / 6));
        for (int i = 0; i < shardCount; i++) {
            // Golden-angle spiral spreads the shards evenly over the disc.
            double angle = i * 2.399963229728653;
            // The square root of (i + 0.5) / shardCount spaces the shards by equal area, and the
            // 0.78 factor keeps their centers inside the disc.
            double distance = radiusBucket * 0.78 * Math.sqrt((i + 0.5) / shardCount);
            int sx = cx + (int) Math.round(Math.cos(angle) * distance);
            int sy = cy + (int) Math.round(Math.sin(angle) * distance);
            // Shard size is radiusBucket / 5 clamped to 5 to 10, and odd shards get one extra
            // pixel so neighbours differ.
            int length = Math.max(5, Math.min(10, radiusBucket / 5)) + (i % 2);
            g.setColor(new Color(7, 10, 18, Math.min(100, alpha)));
            // A dark translucent oval under each shard acts as its shadow.
            g.fillOval(sx - length, sy - 2, length * 2, Math.max(4, length / 2));
            java.awt.Polygon left = new java.awt.Polygon(
                    new int[]{sx - length, sx, sx, sx - 2},
                    new int[]{sy + 2, sy - length, sy + 4, sy},
                    4
            );
            java.awt.Polygon right = new java.awt.Polygon(
                    new int[]{sx, sx + length, sx + 2, sx},
                    new int[]{sy - length, sy + 3, sy, sy + 4},
                    4
            );
            g.setColor(new Color(53, 112, 105, Math.min(220, alpha + 72)));
            g.fillPolygon(left);
            g.setColor(new Color(133, 93, 173, Math.min(210, alpha + 60)));
            g.fillPolygon(right);
            g.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(171, 255, 210, Math.min(245, alpha + 115)));
            g.drawLine(sx - length, sy + 2, sx, sy - length);
            g.drawLine(sx, sy - length, sx, sy + 4);
            g.setColor(new Color(222, 203, 255, Math.min(220, alpha + 90)));
            g.drawLine(sx, sy - length, sx + length, sy + 3);
            g.drawLine(sx, sy, sx - 3, sy + length / 2 + 3);
        }
        g.dispose();
        razorWakeFrames.put(key, sprite);
        return sprite;
    }

    /**
     * Paints a slanted four-point plate whose corners are set by halves, thirds and quarters of
     * the bucket radius, plus two cyan lines. The horizontal line is inset 8 pixels at each end.
     */
    private BufferedImage ironWakeFrame(int radius, int alphaStep) {
        int alphaBucket = Math.max(1, Math.min(8, (alphaStep + 8) / 16));
        int radiusBucket = effectRadiusBucket(radius);
        String key = radiusBucket + "|" + alphaBucket;
        BufferedImage cached = ironWakeFrames.get(key);
        if (cached != null) {
            return cached;
        }
        int alpha = Math.min(136, alphaBucket * 16);
        int pad = 12;
        int size = radiusBucket * 2 + pad * 2;
        BufferedImage sprite = RenderImageFactory.translucent(size, size, "CombatSpriteRenderer");
        Graphics2D g = sprite.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int cx = pad + radiusBucket;
        int cy = pad + radiusBucket;
        java.awt.Polygon poly = new java.awt.Polygon();
        poly.addPoint(cx - radiusBucket, cy - radiusBucket / 4);
        poly.addPoint(cx - radiusBucket / 3, cy - radiusBucket / 2);
        poly.addPoint(cx + radiusBucket, cy + radiusBucket / 4);
        poly.addPoint(cx + radiusBucket / 3, cy + radiusBucket / 2);
        g.setColor(new Color(102, 116, 124, Math.max(34, alpha / 2)));
        g.fillPolygon(poly);
        g.setColor(new Color(210, 226, 232, Math.min(210, alpha + 72)));
        g.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawPolygon(poly);
        g.setColor(new Color(111, 224, 255, Math.min(120, alpha + 20)));
        g.setStroke(new BasicStroke(1.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawLine(cx - radiusBucket + 8, cy, cx + radiusBucket - 8, cy);
        g.drawLine(cx - radiusBucket / 2, cy - radiusBucket / 3, cx + radiusBucket / 2, cy + radiusBucket / 3);
        g.dispose();
        ironWakeFrames.put(key, sprite);
        return sprite;
    }

    /**
     * Matches lashVenomFrame's bucketing and keying, but paints five rings with 210-degree arcs
     * staggered by 72 degrees. The 16-pixel padding leaves room for the outer arcs, which sit 8
     * pixels beyond the rings. The highest alpha bucket paints at 128.
     */
    private BufferedImage maelstromFrame(int radius, int alphaStep, int frame) {
        int alphaBucket = Math.max(1, Math.min(8, (alphaStep + 11) / 16));
        int radiusBucket = effectRadiusBucket(radius);
        String key = radiusBucket + "|" + alphaBucket + "|" + frame;
        BufferedImage cached = maelstromFrames.get(key);
        if (cached != null) {
            return cached;
        }
        int alpha = Math.min(145, alphaBucket * 16);
        int pad = 16;
        int size = radiusBucket * 2 + pad * 2;
        BufferedImage sprite = RenderImageFactory.translucent(size, size, "CombatSpriteRenderer");
        Graphics2D g = sprite.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int cx = size / 2;
        int cy = size / 2;
        g.setColor(new Color(78, 38, 120, alpha / 2));
        g.fillOval(cx - radiusBucket, cy - radiusBucket, radiusBucket * 2, radiusBucket * 2);
        g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int k = 0; k < 5; k++) {
            // Ring radii run from 0.34 to 0.86 of the bucket radius in steps of 0.13.
            int ringRadius = (int) Math.round(radiusBucket * (0.34 + k * 0.13));
            int start = frame * 30 + k * 72;
            g.setColor(new Color(174, 116, 255, Math.min(190, alpha + k * 10)));
            g.drawArc(cx - ringRadius, cy - ringRadius, ringRadius * 2, ringRadius * 2, start, 210);
            g.setColor(new Color(106, 214, 143, Math.min(160, alpha)));
            g.drawArc(cx - ringRadius - 8, cy - ringRadius - 8, ringRadius * 2 + 16, ringRadius * 2 + 16, -start / 2, 110);
        }
        g.setColor(new Color(230, 245, 255, Math.min(120, alpha)));
        g.setStroke(new BasicStroke(1.4f));
        g.drawOval(cx - radiusBucket, cy - radiusBucket, radiusBucket * 2, radiusBucket * 2);
        g.dispose();
        maelstromFrames.put(key, sprite);
        return sprite;
    }

    /**
     * Rounds to the nearest multiple of 16 and clamps to 16 to 192; 100 becomes (108 / 16) × 16 =
     * 96, and any radius below 24 becomes 16.
     */
    private int effectRadiusBucket(int radius) {
        int bucket = 16;
        return Math.max(16, Math.min(192, ((radius + bucket / 2) / bucket) * bucket));
    }

    /**
     * Alpha buckets use steps of 15, clamped to 1 to 10, so 112 becomes (119 / 15) = 7 and paints
     * at 105. The radius is only clamped to 1 to 28, not rounded, so each integer radius gets its
     * own entry. Homing bubbles get a denser fill and a brighter, thicker outline.
     */
    private BufferedImage wakeBubbleFrame(Color color, int radius, int alpha, boolean homing) {
        int alphaBucket = Math.max(1, Math.min(10, (alpha + 7) / 15));
        int radiusBucket = Math.max(1, Math.min(28, radius));
        String key = color.getRGB() + "|" + radiusBucket + "|" + alphaBucket + "|" + homing;
        BufferedImage cached = wakeBubbleFrames.get(key);
        if (cached != null) {
            return cached;
        }
        int bucketAlpha = Math.min(150, alphaBucket * 15);
        int pad = 4;
        int size = radiusBucket * 2 + pad * 2;
        BufferedImage sprite = RenderImageFactory.translucent(size, size, "CombatSpriteRenderer");
        Graphics2D g = sprite.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int cx = size / 2;
        int cy = size / 2;
        int fill = homing ? Math.min(150, bucketAlpha + 22) : Math.min(115, bucketAlpha);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), fill));
        g.fillOval(cx - radiusBucket, cy - radiusBucket, radiusBucket * 2, radiusBucket * 2);
        Color outline = homing
                ? new Color(245, 238, 255, Math.min(220, bucketAlpha + 42))
                : new Color(235, 247, 228, Math.min(185, bucketAlpha + 30));
        g.setColor(outline);
        g.setStroke(new BasicStroke(homing ? 1.6f : 1.0f));
        g.drawOval(cx - radiusBucket, cy - radiusBucket, radiusBucket * 2, radiusBucket * 2);
        g.dispose();
        wakeBubbleFrames.put(key, sprite);
        return sprite;
    }

    /**
     * Splits the pulse's life into 7 frames in limited mode or 10 otherwise, keeping both ends, so
     * 8 or 11 distinct images. Progress 0.25 gives round(2.5) = 3 in unlimited mode. The rotation
     * step is derived from the seed and reduced to 0 to 3 by floorMod, and limited mode always
     * uses 0. A null primitive is treated as "SQUARE".
     */
    private BufferedImage combatPulseFrame(CombatPulseEffect effect, double progress, boolean limitedMode) {
        int frameCount = limitedMode ? 7 : 10;
        int frame = Math.max(0, Math.min(frameCount, (int) Math.round(progress * frameCount)));
        int radiusBucket = quantizePulseRadius(effect.maxRadius, limitedMode);
        Color quantizedColor = quantizedParticleColor(effect.color);
        int rot = limitedMode ? 0 : Math.floorMod(Math.round(effect.seed * 4.0), 4);
        String primitive = effect.primitive == null ? "SQUARE" : effect.primitive;
        String key = radiusBucket + "|" + quantizedColor.getRGB() + "|" + frame + "|" + limitedMode + "|" + rot + "|" + primitive;
        // Burst keys also carry the accessibility version, so a different version value yields a
        // different key and a repainted burst.
        if ("CHROMATIC_BURST".equals(primitive)) {
            key += "|access=" + AccessibilitySettings.version();
        }
        BufferedImage cached = combatPulseFrames.get(key);
        if (cached != null) {
            return cached;
        }
        // fade reaches 1 on the last frame, so every color scaled by alphaScale is fully
        // transparent there.
        double fade = frame / (double) frameCount;
        double alphaScale = Math.max(0.0, 1.0 - fade);
        // extent grows from 0.56 to 2.2 times the radius bucket as fade runs from 0 to 1; with
        // bucket 48 and fade 0.5 it is round(96 × 0.69) = 66, and inner is max(10, round(40.92)) =
        // 41.
        int extent = (int) Math.round(radiusBucket * 2.0 * (0.28 + fade * 0.82));
        int inner = Math.max(10, (int) Math.round(extent * 0.62));
        // Bursts get a fixed image of 2 × radius + 16 for all frames. Other shapes get extent +
        // 52, at least 32, so extent 66 gives 118.
        int size = "CHROMATIC_BURST".equals(primitive) ? radiusBucket * 2 + 16 : Math.max(32, extent + 52);
        int cx = size / 2;
        int cy = size / 2;
        BufferedImage sprite = RenderImageFactory.translucent(size, size, "CombatSpriteRenderer");
        Graphics2D g = sprite.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if ("CHROMATIC_BURST".equals(primitive)) {
            // cx − 4 equals radiusBucket + 4 here, so the radius passed is radiusBucket.
            ChromaticBurstRenderer.paint(g, cx, Math.min(radiusBucket, Math.max(1, cx - 4)), fade);
            g.dispose();
            combatPulseFrames.put(key, sprite);
            return sprite;
        }
        Color accent = new Color(247, 205, 92);
        // Primitives the signal recipe recognises are painted wholly by it. The rest fall through
        // to circle, triangle, or the square style used for every other name.
        SignalFaultVisualRecipe signalRecipe = SignalFaultVisualRecipe.fromPrimitive(primitive);
        if (signalRecipe != null) {
            signalRecipe.paint(g, cx, cy, extent, inner, alphaScale, rot, quantizedColor, limitedMode);
            g.dispose();
            combatPulseFrames.put(key, sprite);
            return sprite;
        }
        if ("CIRCLE".equals(primitive)) {
            float stroke = limitedMode ? 2.4f : 3.4f;
            g.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Limited mode fills more strongly (72 against 54) but draws a fainter outline, so the
            // shape still reads without the extra ring.
            g.setColor(new Color(quantizedColor.getRed(), quantizedColor.getGreen(), quantizedColor.getBlue(), (int) ((limitedMode ? 72 : 54) * alphaScale)));
            g.fillOval(cx - extent / 2, cy - extent / 2, extent, extent);
            g.setColor(new Color(235, 247, 255, (int) ((limitedMode ? 120 : 180) * alphaScale)));
            g.drawOval(cx - extent / 2, cy - extent / 2, extent, extent);
            g.setStroke(new BasicStroke(Math.max(1.2f, stroke - 1.0f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(quantizedColor.getRed(), quantizedColor.getGreen(), quantizedColor.getBlue(), (int) (138 * alphaScale)));
            g.drawOval(cx - inner / 2, cy - inner / 2, inner, inner);
            if (!limitedMode) {
                // The unlimited extra ring sits at 80% of the extent, between the inner and outer
                // outlines.
                int outer = Math.max(10, (int) Math.round(extent * 0.8));
                g.setColor(new Color(235, 247, 255, (int) (84 * alphaScale)));
                g.drawOval(cx - outer / 2, cy - outer / 2, outer, outer);
            }
            g.dispose();
            combatPulseFrames.put(key, sprite);
            return sprite;
        }
        if ("TRIANGLE".equals(primitive)) {
            // The outer triangle points up, with its apex half the extent above center and its
            // base half the extent below. The inner triangle uses the same layout at the inner
            // size.
            int half = extent / 2;
            int[] xs = new int[]{cx, cx + half, cx - half};
            int[] ys = new int[]{cy - half, cy + half, cy + half};
            int innerHalf = inner / 2;
            int[] innerXs = new int[]{cx, cx + innerHalf, cx - innerHalf};
            int[] innerYs = new int[]{cy - innerHalf, cy + innerHalf, cy + innerHalf};
            float stroke = limitedMode ? 2.6f : 3.8f;
            g.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
            g.setColor(new Color(quantizedColor.getRed(), quantizedColor.getGreen(), quantizedColor.getBlue(), (int) ((limitedMode ? 54 : 72) * alphaScale)));
            g.fillPolygon(xs, ys, 3);
            g.setColor(new Color(235, 247, 255, (int) ((limitedMode ? 142 : 210) * alphaScale)));
            g.drawPolygon(xs, ys, 3);
            g.setStroke(new BasicStroke(Math.max(1.2f, stroke - 1.2f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
            g.setColor(new Color(quantizedColor.getRed(), quantizedColor.getGreen(), quantizedColor.getBlue(), (int) (176 * alphaScale)));
            g.drawPolygon(innerXs, innerYs, 3);
            if (!limitedMode) {
                for (int i = 0; i < 3; i++) {
                    // These spokes from the center to each corner use the inner-triangle stroke
                    // and color, and are drawn only in unlimited mode.
                    g.drawLine(cx, cy, xs[i], ys[i]);
                }
            }
            g.dispose();
            combatPulseFrames.put(key, sprite);
            return sprite;
        }
        // The limited square style keeps just two outlines, a colored outer square and an accent
        // inner one, with no fill or sparks.
        if (limitedMode) {
            g.setStroke(new BasicStroke(3.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
            g.setColor(new Color(quantizedColor.getRed(), quantizedColor.getGreen(), quantizedColor.getBlue(), (int) (62 * alphaScale)));
            g.drawRect(cx - extent / 2, cy - extent / 2, extent, extent);
            g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
            g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), (int) (112 * alphaScale)));
            g.drawRect(cx - inner / 2, cy - inner / 2, inner, inner);
            g.dispose();
            combatPulseFrames.put(key, sprite);
            return sprite;
        }
        g.setStroke(new BasicStroke(4.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        g.setColor(new Color(quantizedColor.getRed(), quantizedColor.getGreen(), quantizedColor.getBlue(), (int) (46 * alphaScale)));
        g.fillRect(cx - extent / 2, cy - extent / 2, extent, extent);
        // The outline gradient runs from a pale tint at the top-left corner to the accent color at
        // the bottom-right.
        g.setPaint(new GradientPaint(
                cx - extent / 2, cy - extent / 2, new Color(255, 248, 220, (int) (235 * alphaScale)),
                cx + extent / 2, cy + extent / 2, new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), (int) (220 * alphaScale))
        ));
        g.drawRect(cx - extent / 2, cy - extent / 2, extent, extent);
        g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), (int) (158 * alphaScale)));
        g.drawRect(cx - inner / 2, cy - inner / 2, inner, inner);
        // A third square outline at 78% of the extent sits between the inner and outer squares.
        int outerSquare = Math.max(10, (int) Math.round(extent * 0.78));
        g.setColor(new Color(235, 247, 255, (int) (96 * alphaScale)));
        g.drawRect(cx - outerSquare / 2, cy - outerSquare / 2, outerSquare, outerSquare);
        // Twenty sparks are spread around a loop whose phase moves 0.78 radians per rotation step
        // and up to 0.55 radians with fade; their distance grows from 0.22 to 1.18 times the
        // radius bucket.
        for (int i = 0; i < 20; i++) {
            double angle = (i / 20.0) * Math.PI * 2.0 + rot * 0.78 + fade * 0.55;
            double distance = radiusBucket * (0.22 + fade * 0.96);
            // Using only the sign of the cosine pushes each spark to ±distance horizontally, so
            // the sparks form a left and a right column. Vertical spread follows the sine scaled
            // by 0.72.
            int x = cx + (int) Math.round(Math.signum(Math.cos(angle)) * distance);
            int y = cy + (int) Math.round(Math.sin(angle) * distance * 0.72);
            // Sparks shrink from 10 pixels toward a minimum of 4 as alphaScale falls.
            int sparkSize = Math.max(4, (int) Math.round(10 * alphaScale));
            g.setColor(new Color(255, 248, 220, (int) (210 * alphaScale)));
            g.fillRect(x - sparkSize / 2, y - sparkSize / 2, sparkSize, sparkSize);
            g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), (int) (150 * alphaScale)));
            g.drawRect(x - sparkSize / 2 - 1, y - sparkSize / 2 - 1, sparkSize + 1, sparkSize + 1);
        }
        g.dispose();
        combatPulseFrames.put(key, sprite);
        return sprite;
    }

    /**
     * Rounds to the nearest multiple of 24 in limited mode or 12 otherwise, clamped to 24 to 320.
     * A radius of 55 gives 48 when limited ((67 / 24) × 24) and 60 when not ((61 / 12) × 12).
     */
    private int quantizePulseRadius(int radius, boolean limitedMode) {
        int bucket = limitedMode ? 24 : 12;
        return Math.max(24, Math.min(320, ((radius + bucket / 2) / bucket) * bucket));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
