/*
 * Draws hostile circular fields as sprite particles: a ring of edge markers on the circumference
 * and scattered interior motes. Each entity color is snapped to one of eight palette entries whose
 * sprites are prebuilt at construction, and positions come from 96-slot sine and cosine tables.
 * beginFrame must run before the frame's draw calls, because it resets a shared interior budget
 * and sets a per-field quota. Each draw takes its mote count out of that budget, so fields drawn
 * later in a frame may get fewer motes. applies picks the entities this renderer handles.
 */
import dev.branolio.render.VisualPresentationSettings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

final class EnemyFieldParticleRenderer {
    static final int INTERIOR_BUDGET = 4_096;
    private static final Color[] PALETTE = new Color[]{
        new Color(117, 230, 166),
        new Color(111, 224, 255),
        new Color(174, 116, 255),
        new Color(247, 205, 92),
        new Color(255, 142, 116),
        new Color(236, 118, 173),
        new Color(208, 224, 241),
        new Color(106, 151, 255)
    };
    /**
     * Unit-circle lookup with 96 slots of 3.75 degrees each, shared by edge and mote placement.
     */
    private static final double[] COS = new double[96];
    private static final double[] SIN = new double[96];
    static {
        for (int i = 0; i < COS.length; i++) {
            COS[i] = Math.cos(Math.PI * 2.0 * i / COS.length);
            SIN[i] = Math.sin(Math.PI * 2.0 * i / COS.length);
        }
    }

    /**
     * Indexed [palette][frame]: four 9-pixel mote frames and two 7-pixel edge frames per color.
     */
    private final BufferedImage[][] motes = buildSprites(false);
    private final BufferedImage[][] edges = buildSprites(true);
    private int quota, remaining;

    static boolean applies(SemanticActionEntity entity) {
        return entity != null && entity.hostileToPlayer
                && entity.kind == SemanticActionEntity.Kind.FIELD && entity.radius >= 60
                && entity.width <= 0 && entity.depth <= 0 && !entity.solidBody
                && !entity.kineticBody && !SemanticAreaPolygonService.hasPolygon(entity)
                && switch (entity.visualRole) {
                    case "pool", "slowField", "statusGarden", "impactPulse" -> true;
                    default -> false;
                };
    }

    void beginFrame(int visibleFields, int liveCompanions) {
        remaining = INTERIOR_BUDGET;
        // Per-field quota is the budget split over visible fields, capped at 96, then divided by
        // live companions. For example, 10 fields and 2 companions give 409, then 96, then 48; a
        // zero count is treated as 1.
        quota = Math.min(96,
                INTERIOR_BUDGET / Math.max(1, visibleFields))
                / Math.max(1, liveCompanions);
    }

    void draw(Graphics2D g, SemanticActionEntity entity, double offsetX, double offsetY,
            SemanticActionRenderer.Visibility visibility) {
        int palette = palette(AccessibilitySettings.accessibleColor(entity.color));
        // Marker count grows with size (24, 48 or 96), and slot = i*96/edgeCount spaces the
        // markers evenly, e.g. every fourth slot when there are 24.
        int edgeCount = entity.radius <= 120 ? 24 : entity.radius <= 240 ? 48 : 96;
        // Uses frame 1 (triangle marker) when hasPlayerPayload is true and frame 0 (ring)
        // otherwise.
        BufferedImage edge = edges[palette][entity.hasPlayerPayload() ? 1 : 0];
        for (int i = 0; i < edgeCount; i++) {
            int slot = i * 96 / edgeCount;
            drawAt(g, edge, entity.x + COS[slot] * entity.radius,
                    entity.y + SIN[slot] * entity.radius, offsetX, offsetY, visibility);
        }

        // Desired mote count scales with area, radius squared over 160, clamped to 24..96: radius
        // 100 gives 62 and radius 60 gives 24.
        int moteTier = (int) Math.max(24,
                Math.min(96, entity.radius * (double) entity.radius / 160.0));
        int count = Math.min(remaining, Math.min(quota,
                VisualPresentationSettings.effectCount(moteTier)));
        // Consumes the shared budget, so later fields in the same frame see less of it; once it
        // reaches 0 they get no motes.
        remaining -= count;
        // Reduced motion pins age to 0, which freezes sprite frames and drift.
        int age = AccessibilitySettings.reducedMotion() ? 0
                : Math.max(0, entity.maxLife - entity.life);
        long seed = entity.simulationSeed();
        int phase = Math.floorMod(seed, 96);
        for (int i = 0; i < count; i++) {
            // Stepping by 37 slots, which is coprime with 96, gives each of up to 96 motes a
            // distinct angle, starting from a seed-derived phase.
            int angle = Math.floorMod(phase + i * 37, 96);
            double radial = Math.floorMod(seed + i * 61L, 997) / 997.0;
            double drift = AccessibilitySettings.reducedMotion() ? 0.0
                    : ((age + i * 13) % 64) / 64.0;
            // The square root of a uniform fraction spreads motes evenly by area within radius-10,
            // and drift pushes them up to about 3 pixels outward.
            double r = Math.sqrt(radial) * Math.max(0, entity.radius - 10) + drift * 3.0;
            // Each mote advances one frame every 8 age ticks, offset by its index so that
            // neighbors show different frames.
            int frame = (age / 8 + i) % 4;
            drawAt(g, motes[palette][frame], entity.x + COS[angle] * r,
                    entity.y + SIN[angle] * r, offsetX, offsetY, visibility);
        }
    }

    private static void drawAt(Graphics2D g, BufferedImage image, double px, double py,
            double offsetX, double offsetY, SemanticActionRenderer.Visibility visibility) {
        // Skips points outside the visible area. Otherwise it converts the point to screen space
        // and centers the sprite on it.
        if (!visibility.isVisible(px, py, 0.0, offsetX, offsetY)) return;
        g.drawImage(image, (int) Math.round(px - offsetX) - image.getWidth() / 2,
                (int) Math.round(py - offsetY) - image.getHeight() / 2, null);
    }

    private static int palette(Color color) {
        // Picks the nearest palette entry by squared RGB distance. Ties keep the lower index, and
        // alpha is ignored.
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < PALETTE.length; i++) {
            int dr = color.getRed() - PALETTE[i].getRed();
            int dg = color.getGreen() - PALETTE[i].getGreen();
            int db = color.getBlue() - PALETTE[i].getBlue();
            int distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    private static BufferedImage[][] buildSprites(boolean edge) {
        BufferedImage[][] result = new BufferedImage[PALETTE.length][edge ? 2 : 4];
        int size = edge ? 7 : 9;
        int center = size / 2;
        for (int paletteIndex = 0; paletteIndex < result.length; paletteIndex++) {
            for (int frame = 0; frame < result[paletteIndex].length; frame++) {
                BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB_PRE);
                Graphics2D g = image.createGraphics();
                try {
                    // Each sprite sits on a dark, nearly opaque disc so that the colored mark
                    // stays readable on any background.
                    g.setColor(new Color(5, 10, 18, 230));
                    if (edge) g.fillOval(0, 0, 7, 7);
                    else g.fillOval(1, 1, 7, 7);
                    Color color = PALETTE[paletteIndex];
                    g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(),
                            edge ? 240 : 150 + frame * 25));
                    if (edge && frame == 1) {
                        g.drawLine(1, 4, 3, 1);
                        g.drawLine(3, 1, 5, 4);
                        g.drawLine(1, 4, 5, 4);
                    } else if (edge) {
                        g.drawOval(1, 1, 4, 4);
                    } else {
                        // Motes are a plus sign through the center pixel (4,4), and frame 2 adds a
                        // white center pixel.
                        g.drawLine(center, 2, center, 6);
                        g.drawLine(2, center, 6, center);
                        if (frame == 2) {
                            g.setColor(Color.WHITE);
                            g.fillRect(center, center, 1, 1);
                        }
                    }
                } finally {
                    g.dispose();
                }
                result[paletteIndex][frame] = image;
            }
        }
        return result;
    }
}
