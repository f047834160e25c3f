/*
 * Draws a small animated badge that orbits a point on an ellipse, for a stored effect described by
 * a StoredEffectVisual. The work is split into two cached stages. createIcon paints a static
 * 40-pixel badge for each quantized IconKey. createAnimationFrame wraps that badge in a pulsing
 * glow, a rotation and a scale for one of 24 frames. draw picks the frame from the time value,
 * looks it up or builds it, and stamps it at the orbit position.
 */
import dev.branolio.cache.BoundedCache;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

final class StoredEffectIndicatorRenderer {
    private static final int ICON_SIZE = 40;
    private static final int CACHE_LIMIT = 32;
    private static final int FRAME_COUNT = 24;

    /**
     * Badges are keyed by the IconKey record, so visuals whose quantized fields are equal share
     * one image.
     */
    private final BoundedCache<IconKey, BufferedImage> iconCache = new BoundedCache<>("storedEffectIcons", CACHE_LIMIT);
    /**
     * Frame keys are strings built from the IconKey's record text, the frame index and the detail
     * flag. The size argument, 32 * 24 = 768, gives one full 24-frame cycle for each of 32 icon
     * keys.
     */
    private final BoundedCache<String, BufferedImage> frameCache = new BoundedCache<>("storedEffectAnimationFrames", CACHE_LIMIT * FRAME_COUNT);

    /**
     * Does nothing when the graphics or the visual is null. It works on a copy of g, so the hints,
     * color and stroke set here do not leak to the caller.
     */
    void draw(Graphics2D g, StoredEffectVisual visual, double centerX, double centerY, long time, boolean lowDetail) {
        if (g == null || visual == null) return;
        // The frame advances once every 3 time units and wraps at 24, so one orbit spans 72 units.
        // floorMod keeps negative times in 0..23. For time 100: 100 / 3 = 33, 33 mod 24 = 9, and
        // the phase is 9 * 2π / 24 = 3π/4.
        int frame = Math.floorMod(time / 3L, FRAME_COUNT);
        double phase = frame * Math.PI * 2.0 / FRAME_COUNT;
        // The constant offset sets where frame 0 sits on the orbit. The orbit is an ellipse with
        // radius 49 across and 31 down.
        double angle = phase - 2.0420352248333655D;
        double radiusX = 49.0D;
        double radiusY = 31.0D;
        double x = centerX + Math.cos(angle) * radiusX;
        double y = centerY + Math.sin(angle) * radiusY;
        Graphics2D gg = (Graphics2D) g.create();
        gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, lowDetail ? RenderingHints.VALUE_ANTIALIAS_OFF : RenderingHints.VALUE_ANTIALIAS_ON);
        // In full detail, a faint tether (accent color at alpha 50) runs from an inner ellipse
        // with radii 29 and 18 to a point pulled back 13 and 9 pixels from the badge. The line
        // therefore stops short of both the center and the badge.
        if (!lowDetail) {
            Color accent = visual.accentColor();
            gg.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 50));
            gg.setStroke(new BasicStroke(1.1F));
            gg.drawLine((int) Math.round(centerX + Math.cos(angle) * 29.0D), (int) Math.round(centerY + Math.sin(angle) * 18.0D), (int) Math.round(x - Math.cos(angle) * 13.0D), (int) Math.round(y - Math.sin(angle) * 9.0D));
        }
        // A record's text form lists every component, so the key changes whenever any quantized
        // field, the frame or the detail level changes.
        String key = IconKey.from(visual) + "|" + frame + "|" + lowDetail;
        BufferedImage animationFrame = frameCache.get(key);
        if (animationFrame == null) {
            animationFrame = createAnimationFrame(visual, frame, lowDetail);
            frameCache.put(key, animationFrame);
        }
        // Subtracting half the image size centers the 52-pixel frame on the orbit point.
        gg.drawImage(animationFrame, (int) Math.round(x) - animationFrame.getWidth() / 2, (int) Math.round(y) - animationFrame.getHeight() / 2, null);
        gg.dispose();
    }

    /**
     * Counts static badges only; animation frames live in frameCache.
     */
    int cachedIconCount() {
        return iconCache.size();
    }

    /**
     * Called only from createAnimationFrame, so a badge is built the first time any frame for its
     * key is built.
     */
    private BufferedImage icon(StoredEffectVisual visual) {
        IconKey key = IconKey.from(visual);
        return iconCache.computeIfAbsent(key, this::createIcon);
    }

    /**
     * Each frame is a 52-pixel translucent square. pulse swings between 0 and 1 twice per cycle.
     * For frame 6: the phase is π/2, sin(π) = 0 and pulse = 0.5. The glow radius is 17 +
     * round(1.5) = 19, the glow alpha is 24 + 10 = 34 and the scale is 0.82.
     */
    private BufferedImage createAnimationFrame(StoredEffectVisual visual, int frame, boolean lowDetail) {
        int size = 52;
        BufferedImage image = RenderImageFactory.translucent(size, size);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, lowDetail ? RenderingHints.VALUE_ANTIALIAS_OFF : RenderingHints.VALUE_ANTIALIAS_ON);
        double phase = frame * Math.PI * 2.0 / FRAME_COUNT;
        double pulse = 0.5D + 0.5D * Math.sin(phase * 2.0D);
        int center = size / 2;
        // As pulse rises, the glow disc grows from radius 17 to 20 and its alpha from 24 to 44.
        // Low detail drops the disc.
        if (!lowDetail) {
            Color color = visual.color();
            int glowRadius = 17 + (int) Math.round(pulse * 3.0D);
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 24 + (int) Math.round(pulse * 20.0D)));
            g.fillOval(center - glowRadius, center - glowRadius, glowRadius * 2, glowRadius * 2);
        }
        BufferedImage iconImage = icon(visual);
        // The transforms reach the badge in reverse order: scale (0.78 to 0.86), then rotation by
        // 1.55 times the phase, then the move to the center. Drawing at -20 puts the middle of the
        // 40-pixel badge on the origin, so it spins about its own center.
        g.translate(center, center);
        g.rotate(phase * 1.55D);
        double scale = 0.78D + pulse * 0.08D;
        g.scale(scale, scale);
        g.drawImage(iconImage, -20, -20, null);
        g.dispose();
        return image;
    }

    /**
     * Builds the badge from the key alone: a dark square shell outlined in the accent color, a
     * pale horizontal bar, the primitive shape, and a category mark on top.
     */
    private BufferedImage createIcon(IconKey key) {
        BufferedImage image = RenderImageFactory.softwareArgb(ICON_SIZE, ICON_SIZE, "StoredEffectIndicatorRenderer");
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int cx = ICON_SIZE / 2;
        int cy = ICON_SIZE / 2;
        // With four sides starting at π/4, the corners fall on the diagonals, giving an
        // axis-aligned square with circumradius 17.
        Path2D shell = polygon(cx, cy, 17.0D, 4, Math.PI / 4.0D, 1.0D, 1.0D);
        g.setColor(new Color(8, 14, 18, 210));
        g.fill(shell);
        Color accent = key.accent();
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 225));
        g.setStroke(new BasicStroke(2.0F));
        g.draw(shell);
        g.setColor(new Color(224, 255, 240, 100));
        g.drawLine(cx - 11, cy, cx + 11, cy);
        // A positive aspect bucket widens the shape (1.32 across, 0.72 down). A negative one makes
        // it tall, and zero keeps it even.
        double xScale = key.aspectBucket() > 0 ? 1.32D : key.aspectBucket() < 0 ? 0.72D : 1.0D;
        double yScale = key.aspectBucket() < 0 ? 1.32D : key.aspectBucket() > 0 ? 0.72D : 1.0D;
        drawPrimitive(g, key.primitive(), cx, cy, 10, xScale, yScale, key.primary(), key.secondary());
        drawKindMark(g, key.category(), cx);
        g.dispose();
        return image;
    }

    /**
     * Fills in the primary color at alpha 205 and outlines in the secondary color at alpha 240. A
     * null name is treated as empty and falls through to the four-sided default.
     */
    private void drawPrimitive(Graphics2D g, String primitive, int cx, int cy, int radius, double xScale, double yScale, Color primary, Color secondary) {
        String mode = primitive == null ? "" : primitive;
        g.setStroke(new BasicStroke(1.7F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(primary.getRed(), primary.getGreen(), primary.getBlue(), 205));
        // Oval sides never go below 5 pixels. With radius 10 and xScale 1.32, the width is
        // round(26.4) = 26 and the height is round(14.4) = 14. RING skips the fill and adds a
        // half-size inner outline.
        if ("CIRCLE".equals(mode) || "RING".equals(mode)) {
            int width = Math.max(5, (int) Math.round(radius * 2 * xScale));
            int height = Math.max(5, (int) Math.round(radius * 2 * yScale));
            if (!"RING".equals(mode)) g.fillOval(cx - width / 2, cy - height / 2, width, height);
            g.setColor(new Color(secondary.getRed(), secondary.getGreen(), secondary.getBlue(), 240));
            g.drawOval(cx - width / 2, cy - height / 2, width, height);
            if ("RING".equals(mode)) g.drawOval(cx - width / 4, cy - height / 4, width / 2, height / 2);
            return;
        }
        // RAY ignores the aspect scales: it draws a slightly rising line with a two-stroke
        // arrowhead at its right end.
        if ("RAY".equals(mode)) {
            g.drawLine(cx - radius, cy + 3, cx + radius, cy - 3);
            g.setColor(new Color(secondary.getRed(), secondary.getGreen(), secondary.getBlue(), 240));
            g.drawLine(cx + radius, cy - 3, cx + radius - 5, cy - 7);
            g.drawLine(cx + radius, cy - 3, cx + radius - 6, cy + 1);
            return;
        }
        // Any unlisted name, including DIAMOND and the empty string, gets four sides. The STAR
        // count goes unused because star() builds its own eight points.
        int sides = switch (mode) {
            case "TRIANGLE" -> 3;
            case "HEXAGON" -> 6;
            case "STAR" -> 8;
            default -> 4;
        };
        // DIAMOND starts its first vertex at π/4. Every other shape starts at -π/2, which points
        // up because screen y grows downward.
        double start = "DIAMOND".equals(mode) ? Math.PI / 4.0D : -Math.PI / 2.0D;
        Path2D shape = "STAR".equals(mode)
            ? star(cx, cy, radius, radius * 0.44D, start, xScale, yScale)
            : polygon(cx, cy, radius, sides, start, xScale, yScale);
        g.fill(shape);
        g.setColor(new Color(secondary.getRed(), secondary.getGreen(), secondary.getBlue(), 240));
        g.draw(shape);
    }

    /**
     * cx serves as both x and y, and the badge is square. FIELD gets a 130-degree arc starting at
     * 205 degrees, CONSTRUCT a 6-pixel square and TRAP a 4-pixel dot. OTHER or null draws nothing.
     */
    private void drawKindMark(Graphics2D g, StoredEffectVisual.Category category, int cx) {
        g.setColor(new Color(244, 255, 248, 205));
        g.setStroke(new BasicStroke(1.2F));
        if (category == StoredEffectVisual.Category.FIELD) {
            g.drawArc(cx - 6, cx - 6, 12, 12, 205, 130);
        } else if (category == StoredEffectVisual.Category.CONSTRUCT) {
            g.drawRect(cx - 3, cx - 3, 6, 6);
        } else if (category == StoredEffectVisual.Category.TRAP) {
            g.fillOval(cx - 2, cx - 2, 4, 4);
        }
    }

    /**
     * Spaces the vertices evenly from startAngle, stretches x and y separately, and closes the
     * path back to the first vertex.
     */
    private static Path2D polygon(int cx, int cy, double radius, int sides, double startAngle, double xScale, double yScale) {
        Path2D path = new Path2D.Double();
        for (int i = 0; i < sides; i++) {
            double angle = startAngle + i * Math.PI * 2.0 / sides;
            double x = cx + Math.cos(angle) * radius * xScale;
            double y = cy + Math.sin(angle) * radius * yScale;
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        path.closePath();
        return path;
    }

    /**
     * Builds exactly eight vertices a quarter-π apart, alternating outer and inner radius, which
     * gives four points and four notches.
     */
    private static Path2D star(int cx, int cy, double outerRadius, double innerRadius, double startAngle, double xScale, double yScale) {
        Path2D path = new Path2D.Double();
        for (int i = 0; i < 8; i++) {
            double radius = (i & 1) == 0 ? outerRadius : innerRadius;
            double angle = startAngle + i * Math.PI / 4.0D;
            double x = cx + Math.cos(angle) * radius * xScale;
            double y = cy + Math.sin(angle) * radius * yScale;
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        path.closePath();
        return path;
    }

    /**
     * Holds only what affects the badge's pixels. Colors are snapped to 16 levels per channel, so
     * slightly different visuals share one image.
     */
    private record IconKey(
        StoredEffectVisual.Category category,
        String primitive,
        int aspectBucket,
        Color primary,
        Color secondary,
        Color accent
    ) {
        static IconKey from(StoredEffectVisual visual) {
            return new IconKey(
                visual.category(),
                visual.primitive() == null ? "" : visual.primitive(),
                visual.aspectBucket(),
                quantize(visual.color()),
                quantize(visual.secondaryColor()),
                quantize(visual.accentColor())
            );
        }

        /**
         * A null color becomes white, and alpha is dropped.
         */
        private static Color quantize(Color color) {
            Color actual = color == null ? Color.WHITE : color;
            return new Color(channel(actual.getRed()), channel(actual.getGreen()), channel(actual.getBlue()));
        }

        /**
         * Rounds to the nearest multiple of 17. For example, 100 becomes (108 / 17) * 17 = 102,
         * and 255 stays 255 because 263 / 17 = 15.
         */
        private static int channel(int value) {
            return Math.max(0, Math.min(255, ((value + 8) / 17) * 17));
        }
    }
}
