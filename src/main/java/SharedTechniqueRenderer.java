/*
 * Draws shared-technique remnants and the ring of orbiting state facets by blitting pre-rendered
 * frames. Each draw call reduces its inputs to a small key (radius, colour, life bucket, animation
 * phase, pixel mode, or facet count) and looks it up in a bounded cache. When the key is missing,
 * a create method paints the frame once and stores it. Frames are centred on the target point.
 * accent supplies each technique's colour.
 */
import dev.branolio.cache.BoundedCache;
import dev.branolio.render.RenderQualityHints;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;

final class SharedTechniqueRenderer {
    private static final int REMNANT_FRAMES = 16;
    private static final int ORBIT_FRAMES = 24;
    private static final BoundedCache<String, BufferedImage> REMNANT_ATLAS =
            new BoundedCache<>("sharedTechniqueRemnantFrames", 256);
    private static final BoundedCache<String, BufferedImage> ORBIT_ATLAS =
            new BoundedCache<>("sharedTechniqueOrbitFrames", 192);

    private SharedTechniqueRenderer() {}

    static Color accent(SharedTechniqueCatalog.Id technique) {
        // The switch expression has no default, so every technique constant must have a case here.
        return switch (technique) {
            case CONCORDANT_PULSE -> new Color(236, 198, 104);
            case RESERVE_LATTICE -> new Color(184, 169, 246);
            case LASTING_GEOMETRY -> new Color(214, 179, 255);
        };
    }

    static void drawRemnants(Graphics2D g, List<SharedTechniqueRuntime.Remnant> remnants,
                             double camX, double camY, long frame, boolean pixel) {
        if (remnants == null || remnants.isEmpty()) return;
        for (int i = 0; i < remnants.size(); i++) {
            SharedTechniqueRuntime.Remnant remnant = remnants.get(i);
            // The remaining-life ratio is clamped to 0..1, and a maxLife of zero is treated as 1
            // to avoid dividing by zero.
            double ratio = Math.max(0, Math.min(1, remnant.life / (double) Math.max(1, remnant.maxLife)));
            int sx = (int) Math.round(remnant.x - camX);
            int sy = (int) Math.round(remnant.y - camY);
            Color color = remnant.color;
            // Half the remnant radius, with 14 as the minimum: 40 gives 20, while 20 gives 14.
            int radius = Math.max(14, remnant.radius / 2);
            // Rounds life to eight buckets to limit cache keys: a ratio of 0.5 becomes round(3.5)
            // = 4.
            int lifeBucket = Math.max(0, Math.min(7, (int) Math.round(ratio * 7.0)));
            // The animation advances one of 16 phases every 4 frames, and each remnant is offset
            // by 4 phases. At frame 10, remnant 1 gets 2 + 4 = 6.
            int phase = Math.floorMod(frame / 4 + i * 4L, REMNANT_FRAMES);
            // The key holds every input that changes the painted frame, so remnants that share it
            // reuse one image.
            String key = radius + "|" + color.getRGB() + "|" + lifeBucket + "|" + phase + "|" + pixel;
            BufferedImage image = REMNANT_ATLAS.get(key);
            if (image == null) {
                image = createRemnantFrame(radius, color, lifeBucket, phase, pixel);
                REMNANT_ATLAS.put(key, image);
            }
            g.drawImage(image, sx - image.getWidth() / 2, sy - image.getHeight() / 2, null);
        }
    }

    static void drawOrbitingStateFacets(Graphics2D g, double cx, double cy, int facets, long frame) {
        if (facets <= 0) return;
        // At most 12 facets are drawn, giving 12 counts × 24 phases = 288 possible cached frames.
        int count = Math.min(12, facets);
        int phase = Math.floorMod(frame / 3, ORBIT_FRAMES);
        String key = count + "|" + phase;
        BufferedImage image = ORBIT_ATLAS.get(key);
        if (image == null) {
            image = createOrbitFrame(count, phase);
            ORBIT_ATLAS.put(key, image);
        }
        g.drawImage(image, (int) Math.round(cx) - image.getWidth() / 2,
                (int) Math.round(cy) - image.getHeight() / 2, null);
    }

    private static BufferedImage createRemnantFrame(int radius, Color color, int lifeBucket,
                                                    int phase, boolean pixel) {
        // The 8-pixel margin leaves room for the pulse, which can grow the radius by up to 5, plus
        // the stroke width.
        int pad = radius + 8;
        BufferedImage image = RenderImageFactory.translucent(pad * 2, pad * 2);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                pixel ? RenderingHints.VALUE_ANTIALIAS_OFF : RenderingHints.VALUE_ANTIALIAS_ON);
        // pulse follows a sine wave from 0 to 1 over the 16 phases; phase 4 gives sin(π/2) = 1.
        double pulse = 0.5 + 0.5 * Math.sin(phase * Math.PI * 2.0 / REMNANT_FRAMES);
        double life = lifeBucket / 7.0;
        int currentRadius = radius + (int) Math.round(pulse * 5);
        // Alpha reaches full strength once life is at least 0.4, from bucket 3 up. At bucket 1
        // with pulse 1, alpha is 145 × 0.357 ≈ 52.
        int alpha = (int) Math.round((80 + pulse * 65) * Math.min(1.0, life * 2.5));
        int cx = pad;
        int cy = pad;
        // Pixel mode skips the soft halo and antialiasing, which leaves hard edges.
        if (!pixel) {
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(),
                    Math.max(12, alpha / 5)));
            g.fillOval(cx - currentRadius, cy - currentRadius, currentRadius * 2, currentRadius * 2);
        }
        Polygon outer = diamond(cx, cy, Math.max(9, currentRadius / 2));
        Polygon inner = diamond(cx, cy, Math.max(4, currentRadius / 4));
        g.setColor(new Color(10, 7, 18, Math.min(190, alpha + 35)));
        g.fillPolygon(outer);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.min(225, alpha + 60)));
        g.setStroke(new BasicStroke(pixel ? 1.2f : 1.8f));
        g.drawPolygon(outer);
        g.setColor(new Color(246, 238, 255, Math.min(210, alpha + 35)));
        g.drawPolygon(inner);
        // Short horizontal ticks run from the halo radius inward to half of it on each side.
        g.drawLine(cx - currentRadius, cy, cx - currentRadius / 2, cy);
        g.drawLine(cx + currentRadius / 2, cy, cx + currentRadius, cy);
        g.dispose();
        return image;
    }

    private static BufferedImage createOrbitFrame(int facets, int phase) {
        // With radii 42 and 26 and 7-pixel diamonds, the ring fits a 100×72 image with 1 and 3
        // pixels to spare.
        BufferedImage image = RenderImageFactory.translucent(100, 72);
        Graphics2D g = image.createGraphics();
        RenderQualityHints.apply(g);
        int cx = image.getWidth() / 2;
        int cy = image.getHeight() / 2;
        for (int i = 0; i < facets; i++) {
            // Facets are evenly spaced around the ellipse and all rotate by the phase angle. The
            // max(2, …) stops a single facet from dividing by one.
            double angle = phase * Math.PI * 2.0 / ORBIT_FRAMES + i * Math.PI * 2.0 / Math.max(2, facets);
            int x = (int) Math.round(cx + Math.cos(angle) * 42);
            int y = (int) Math.round(cy + Math.sin(angle) * 26);
            int size = 7;
            Polygon polygon = diamond(x, y, size);
            g.setColor(new Color(20, 12, 34, 190));
            g.fillPolygon(polygon);
            g.setColor(new Color(205, 182, 255, 230));
            g.setStroke(new BasicStroke(1.6f));
            g.drawPolygon(polygon);
            g.setColor(new Color(250, 242, 255, 145));
            // A vertical highlight line runs through each facet, stopping 2 pixels short of its
            // top and bottom corners.
            g.drawLine(x, y - size + 2, x, y + size - 2);
        }
        g.dispose();
        return image;
    }

    private static Polygon diamond(int cx, int cy, int size) {
        // Vertices go top, right, bottom, left around the centre, each size pixels away.
        return new Polygon(new int[] { cx, cx + size, cx, cx - size },
                new int[] { cy - size, cy, cy + size, cy }, 4);
    }
}
