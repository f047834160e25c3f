/*
 * Builds and caches translucent sprites for player effects: a plain ring, a triangular marker and
 * a damage shield. Each public method first quantizes its inputs, builds a string key from them,
 * and asks the shared cache for the image, running a private builder only on a miss. Rounding
 * alpha to steps of 16 and wrapping the shield animation into 12 frames keeps the number of
 * distinct keys small. The shield also reads accessibility settings and switches to a single
 * static design when motion or flashes are reduced.
 */
import dev.branolio.cache.RenderCache;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

final class PlayerEffectSpriteRenderer {
    private final RenderCache<String, BufferedImage> spriteCache =
            new RenderCache<>("playerEffectSpriteCache", 256);

    BufferedImage ring(String key, int size, int radius, Color color, int alpha) {
        // Alpha is rounded to the nearest multiple of 16 and clamped: 100 becomes 96, 120 becomes
        // 128, and 250 becomes 256, which is clamped to 255.
        int quantizedAlpha = Math.max(0, Math.min(255, ((alpha + 8) / 16) * 16));
        // Only the RGB of the color goes into the key, because the quantized alpha replaces the
        // color's own alpha when the ring is drawn.
        String cacheKey = key + ':' + size + ':' + radius + ':' + colorKey(color) + ':' + quantizedAlpha;
        return spriteCache.getOrCreate(cacheKey, () -> createRing(size, radius, color, quantizedAlpha));
    }

    private BufferedImage createRing(int size, int radius, Color color, int alpha) {
        // Padding is the stroke width plus 4, so the thick outline fits inside a square of size +
        // 2 * padding.
        int padding = radius + 4;
        int imageSize = size + padding * 2;
        BufferedImage image = RenderImageFactory.translucent(imageSize, imageSize);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
        // The radius argument sets the stroke thickness; the ring's diameter comes from size.
        g.setStroke(new BasicStroke(radius));
        g.drawOval(padding, padding, size - 1, size - 1);
        g.dispose();
        return image;
    }

    BufferedImage apexMirageMarker(int radius, int alpha) {
        // Same 16-step rounding as ring, but capped at 215: 230 rounds to 224 and is then capped
        // to 215.
        int quantizedAlpha = Math.max(0, Math.min(215, ((alpha + 8) / 16) * 16));
        String cacheKey = "apexMirage:" + radius + ':' + quantizedAlpha;
        return spriteCache.getOrCreate(cacheKey, () -> createApexMirageMarker(radius, quantizedAlpha));
    }

    private BufferedImage createApexMirageMarker(int radius, int alpha) {
        int padding = 8;
        // The image spans the triangle's radius plus 8 px on each side; translating to the center
        // lets the path use coordinates around the origin.
        int imageSize = radius * 2 + padding * 2;
        int cx = imageSize / 2;
        int cy = imageSize / 2;
        BufferedImage image = RenderImageFactory.translucent(imageSize, imageSize);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.translate(cx, cy);

        Path2D triangle = new Path2D.Double();
        // One vertex points straight up and the other two sit at 0.86 and 0.58 of the radius,
        // giving a near-equilateral triangle inside the radius.
        triangle.moveTo(0.0, -radius);
        triangle.lineTo(radius * 0.86, radius * 0.58);
        triangle.lineTo(-radius * 0.86, radius * 0.58);
        triangle.closePath();

        // Fill opacity is a fifth of the base alpha with a floor of 18, e.g. alpha 160 gives 32,
        // while the outline is brighter at alpha + 28, capped at 235.
        g.setColor(new Color(255, 142, 116, Math.max(18, alpha / 5)));
        g.fill(triangle);
        g.setStroke(new BasicStroke(2.6f));
        g.setColor(new Color(245, 238, 255, Math.min(235, alpha + 28)));
        g.draw(triangle);

        g.setStroke(new BasicStroke(1.2f));
        g.setColor(new Color(190, 150, 255, Math.min(200, alpha)));
        // Three spokes run from near each vertex toward the center and stop short of it by the
        // inset, which is a third of the radius but at least 8.
        int inset = Math.max(8, radius / 3);
        g.drawLine(0, -radius + 6, 0, -inset);
        g.drawLine((int) (radius * 0.70), (int) (radius * 0.48), inset / 2, inset / 2);
        g.drawLine((int) (-radius * 0.70), (int) (radius * 0.48), -inset / 2, inset / 2);
        g.dispose();
        return image;
    }

    BufferedImage damageShield(int radius, int level, int animationFrame) {
        // Level is clamped to 0..5, so out-of-range levels share the nearest cached image.
        int normalizedLevel = Math.max(0, Math.min(5, level));
        boolean calmMotion = AccessibilitySettings.reducedMotion()
                || AccessibilitySettings.reducedFlashes()
                || CombatAccessibilitySettings.statusAnimationIntensity() < 1.0;
        // In calm mode every frame collapses to 0, leaving one image per radius and level;
        // otherwise floorMod wraps frames into 0..11, so -1 becomes 11.
        int normalizedFrame = calmMotion ? 0 : Math.floorMod(animationFrame, 12);
        // calmMotion is in the key so the calm image and animated frame 0 never share a cache
        // entry.
        String cacheKey = "damageShield:" + radius + ':' + normalizedLevel
                + ':' + normalizedFrame + ':' + calmMotion;
        return spriteCache.getOrCreate(cacheKey,
                () -> calmMotion
                        ? createCalmShield(radius, normalizedLevel)
                        : createDamageShield(radius, normalizedLevel, normalizedFrame));
    }

    private BufferedImage createCalmShield(int radius, int level) {
        int padding = 18;
        int imageSize = radius * 2 + padding * 2;
        int center = imageSize / 2;
        BufferedImage image = RenderImageFactory.translucent(imageSize, imageSize);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Opacity rises with level, from 110 at level 0 to 200 at level 5.
            g.setColor(new Color(184, 242, 255, 110 + level * 18));
            g.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Four 60-degree arcs starting at 15, 105, 195 and 285 degrees, leaving 30-degree gaps
            // between them.
            for (int segment = 0; segment < 4; segment++) {
                g.drawArc(center - radius, center - radius, radius * 2, radius * 2,
                        segment * 90 + 15, 60);
            }
        } finally {
            g.dispose();
        }
        return image;
    }

    private BufferedImage createDamageShield(int radius, int level, int animationFrame) {
        // strength maps level 0..5 onto 0..1 and scales the opacities, stroke width and arc
        // lengths below.
        double strength = level / 5.0;
        int padding = 18;
        int imageSize = radius * 2 + padding * 2;
        int cx = imageSize / 2;
        int cy = imageSize / 2;
        BufferedImage image = RenderImageFactory.translucent(imageSize, imageSize);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        float[] glassStops = {0.0f, 0.56f, 0.82f, 1.0f};
        Color[] glassColors = {
            new Color(218, 255, 255, 8 + (int) Math.round(strength * 14.0)),
            new Color(111, 224, 255, 18 + (int) Math.round(strength * 22.0)),
            new Color(132, 231, 188, 12 + (int) Math.round(strength * 20.0)),
            new Color(255, 255, 255, 0)
        };
        // The radial gradient reaches radius + 10 and fades to transparent white at its edge; the
        // oval covers radius + 8, so the outer rim is already nearly clear.
        g.setPaint(new RadialGradientPaint(cx, cy, radius + 10, glassStops, glassColors));
        g.fillOval(cx - radius - 8, cy - radius - 8, (radius + 8) * 2, (radius + 8) * 2);

        // The phase makes a full turn every 12 frames, so frame 11 runs smoothly back into frame
        // 0.
        double phase = (animationFrame / 12.0) * Math.PI * 2.0;
        int primaryAlpha = 72 + (int) Math.round(strength * 76.0);
        int secondaryAlpha = 38 + (int) Math.round(strength * 62.0);
        g.setStroke(new BasicStroke(2.0f + (float) strength * 1.2f,
                BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND));
        for (int i = 0; i < 8; i++) {
            // Even-numbered arcs sit 2 px outside the radius and odd ones 3 px inside it.
            int offset = i % 2 == 0 ? 2 : -3;
            int segmentRadius = radius + offset;
            // The eight arcs are spaced 45 degrees apart, rotated together by the phase, and each
            // wobbles by up to 8 degrees.
            int startAngle = (int) Math.round(Math.toDegrees(phase)
                    + i * 45 + Math.sin(animationFrame * 0.32 + i) * 8.0);
            // Arc lengths cycle 18, 25, 32 degrees, plus up to 8 more at full strength.
            int arcLength = 18 + (i % 3) * 7 + (int) Math.round(strength * 8.0);
            Color segmentColor = i % 2 == 0
                    ? new Color(220, 250, 255, primaryAlpha)
                    : new Color(132, 231, 188, Math.max(24, primaryAlpha - 34));
            g.setColor(segmentColor);
            g.drawArc(cx - segmentRadius, cy - segmentRadius,
                    segmentRadius * 2, segmentRadius * 2,
                    startAngle, arcLength);
        }

        // The inner ring sits 12 px inside the radius, never below 16 px, and turns the opposite
        // way at 0.7 times the speed.
        int innerRadius = Math.max(16, radius - 12);
        g.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < 6; i++) {
            int startAngle = (int) Math.round(-Math.toDegrees(phase * 0.7) + i * 60);
            Color arcColor = i % 2 == 0
                    ? new Color(111, 224, 255, secondaryAlpha)
                    : new Color(255, 248, 220, Math.max(20, secondaryAlpha - 28));
            g.setColor(arcColor);
            g.drawArc(cx - innerRadius, cy - innerRadius,
                    innerRadius * 2, innerRadius * 2,
                    startAngle, 24 + (i % 2) * 12);
        }

        int sparkCount = 10;
        for (int i = 0; i < sparkCount; i++) {
            double angle = phase * 1.4 + i * Math.PI * 2.0 / sparkCount;
            // Sparks orbit 4 px beyond the radius, bob by up to 4 px, and are squashed vertically
            // by 0.88.
            double distance = radius + 4 + Math.sin(animationFrame * 0.42 + i * 1.7) * 4.0;
            int x = cx + (int) Math.round(Math.cos(angle) * distance);
            int y = cy + (int) Math.round(Math.sin(angle) * distance * 0.88);
            // Sparks 0, 3, 6 and 9 are 5 px; the rest are 3 px.
            int sparkSize = 3 + (i % 3 == 0 ? 2 : 0);
            int sparkAlpha = 70 + (int) Math.round(strength * 90.0);
            Color sparkColor = i % 2 == 0
                    ? new Color(236, 250, 255, sparkAlpha)
                    : new Color(132, 231, 188, Math.max(45, sparkAlpha - 36));
            g.setColor(sparkColor);
            g.fillOval(x - sparkSize / 2, y - sparkSize / 2, sparkSize, sparkSize);
            g.setColor(new Color(255, 255, 255, Math.min(185, sparkAlpha + 32)));
            g.drawOval(x - sparkSize / 2, y - sparkSize / 2, sparkSize, sparkSize);
        }

        // A faint etched circle 24 px inside the radius, never below 10 px.
        int etchRadius = Math.max(10, radius - 24);
        g.setColor(new Color(255, 255, 255, 18 + (int) Math.round(strength * 28.0)));
        g.setStroke(new BasicStroke(0.8f));
        g.drawOval(cx - etchRadius, cy - etchRadius, etchRadius * 2, etchRadius * 2);
        g.dispose();
        return image;
    }

    /**
     * Alpha is left out on purpose because callers pass alpha separately and put it into the key
     * themselves.
     */
    private String colorKey(Color color) {
        return color.getRed() + "," + color.getGreen() + "," + color.getBlue();
    }
}
