/*
 * Draws glows behind passive nodes: a steady one for allocated nodes and a pulsing one, in an
 * inverted colour, for the focused node. Each glow is rendered once into a translucent image
 * holding short arms that point out from the node's edge. The image is stored in a shared cache
 * under a key built from the drawing parameters, then drawn shifted by its padding so it surrounds
 * the node bounds. The animation is quantised to a fixed number of frames, so the set of focus
 * keys stays finite.
 */
import dev.branolio.cache.BoundedCache;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

final class PassiveNodeBacklightRenderer {

    /**
     * The number of distinct pulse frames; each frame gets its own cache entries.
     */
    private static final int FOCUS_FRAMES = 16;
    private static final BoundedCache<String, BufferedImage> BACKLIGHTS = new BoundedCache<>(
            "passiveNodeConductorBacklights", 256);

    private PassiveNodeBacklightRenderer() { }

    static void drawAllocation(Graphics2D g, Rectangle b, Color color, boolean major, double scale) {
        if (g == null || b == null || color == null || b.isEmpty()) {
            return;
        }
        // Major nodes get a larger pad, a higher alpha and 8 arms instead of 4. The key adds the
        // scale in hundredths, so 1.234 becomes 123.
        drawBacklight(g, b, color, major ? 1.22 : 1.0, major ? 142 : 112, major ? 8 : 4,
                "allocated." + major + "." + Math.round(scale * 100.0));
    }

    static void drawFocus(Graphics2D g, Rectangle b, Color color, boolean major, long millis) {
        if (g == null || b == null || color == null || b.isEmpty()) {
            return;
        }
        // The frame advances every 4 ms and repeats every 64 ms, and floorMod keeps it in 0..15
        // even for negative times.
        int frame = Math.floorMod(millis / 4L, FOCUS_FRAMES);
        // The pulse ranges from 0.44 to 1.0. Frame 4 gives 1.0, so a minor node uses blur
        // 1.26*1.02=1.2852 and alpha 116, while frame 12 gives 0.44 and alpha 104.
        double pulse = 0.72 + 0.28 * Math.sin(frame * Math.PI * 2.0 / FOCUS_FRAMES);
        double blur = (major ? 1.42 : 1.26) * (0.96 + pulse * 0.060);
        int alpha = (int) Math.round((major ? 142 : 116) * (0.82 + pulse * 0.18));
        drawBacklight(g, b, negativeColor(color), blur, alpha, major ? 8 : 6,
                "focus." + major + "." + frame);
    }

    static Color negativeColor(Color color) {
        int red = 255 - color.getRed();
        int green = 255 - color.getGreen();
        int blue = 255 - color.getBlue();
        int peak = Math.max(red, Math.max(green, blue));
        // Dark inversions are brightened so the strongest channel reaches 156: (200,180,190)
        // inverts to (55,75,65), and a scale of 2.08 gives (114,156,135). Pure white inverts to
        // black and stays black, since Math.max(1, peak) only avoids dividing by zero.
        if (peak < 156) {
            double scale = 156.0 / Math.max(1, peak);
            red = Math.min(255, (int) Math.round(red * scale));
            green = Math.min(255, (int) Math.round(green * scale));
            blue = Math.min(255, (int) Math.round(blue * scale));
        }
        return new Color(red, green, blue);
    }

    static Color metallicPastel(Color color) {
        // Mixes 28% toward a pale blue-grey, and the result is opaque.
        return blend(color, new Color(224, 236, 246), 0.28);
    }

    private static void drawBacklight(Graphics2D g, Rectangle b, Color color, double blurFactor,
                                      int maxAlpha, int tapCount, String familyKey) {
        // Example: 40x40 bounds with blur 1.0 give pad 17 and a 74x74 image; any pad below 10 is
        // raised to 10.
        int pad = Math.max(10, (int) Math.round(Math.min(b.width, b.height) * blurFactor * 0.42));
        int glowWidth = b.width + pad * 2;
        int glowHeight = b.height + pad * 2;
        String key = familyKey + "|" + glowWidth + "x" + glowHeight + "|"
                + color.getRGB() + "|" + maxAlpha + "|" + tapCount;
        BufferedImage glow;
        // Lookup, creation and storing happen under one lock on the cache, so two painting threads
        // with the same key do not both build the image.
        synchronized (BACKLIGHTS) {
            glow = BACKLIGHTS.get(key);
            if (glow == null) {
                glow = createConductorBacklight(glowWidth, glowHeight, b.width, b.height,
                        color, maxAlpha, tapCount);
                BACKLIGHTS.put(key, glow);
            }
        }
        // Shifting by the pad centres the larger image on the node bounds.
        g.drawImage(glow, b.x - pad, b.y - pad, null);
    }

    /**
     * Creates a conductor backlight: short arms pointing outward from the node
     * perimeter, each ending in a small emitted tip in the pastel-metal colour.
     */
    private static BufferedImage createConductorBacklight(int w, int h,
                                                          int baseWidth, int baseHeight,
                                                          Color source,
                                                          int maxAlpha, int tapCount) {
        BufferedImage image = RenderImageFactory.translucent(w, h);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            double centreX = w * 0.50;
            double centreY = h * 0.50;
            // Arms start just inside the bounds edge, at 48% of each dimension from the centre.
            double perimeterRadiusX = baseWidth * 0.48;
            double perimeterRadiusY = baseHeight * 0.48;
            double armLength = Math.max(5.0, Math.min(baseWidth, baseHeight) * 0.18);
            Color emission = metallicPastel(source);
            int taps = Math.max(4, tapCount);
            // With 4 arms they point right, down, left and up. Other counts are rotated by half a
            // step, so 8 arms start at 22.5 degrees.
            double angleOffset = taps == 4 ? 0.0 : Math.PI / taps;

            for (int i = 0; i < taps; i++) {
                double angle = angleOffset + i * Math.PI * 2.0 / taps;
                double cosine = Math.cos(angle);
                double sine = Math.sin(angle);
                // This is the polar radius of an ellipse with semi-axes a and b at this angle,
                // 1/sqrt(cos²/a² + sin²/b²), which equals the radius when both axes match. The
                // floor below keeps the reciprocal from dividing by zero.
                double perimeterDenominator = Math.sqrt((cosine * cosine)
                        / (perimeterRadiusX * perimeterRadiusX)
                        + (sine * sine) / (perimeterRadiusY * perimeterRadiusY));
                double perimeterDistance = 1.0 / Math.max(0.0001, perimeterDenominator);
                double fromX = centreX + cosine * perimeterDistance;
                double fromY = centreY + sine * perimeterDistance;
                double toX = fromX + cosine * armLength;
                double toY = fromY + sine * armLength;
                // Example: a 40x40 node gives an arm length of 7.2, a cavity half-size of 4 and a
                // tip half-size of 2.
                int point = Math.max(4, (int) Math.round(Math.min(baseWidth, baseHeight) * 0.090));
                int emitter = Math.max(2, point / 2);

                // Faint source-colour cavity at the arm tip and a wide soft arm.
                int cavityX = (int) Math.round(toX);
                int cavityY = (int) Math.round(toY);
                // With maxAlpha 142 the cavity gets alpha 26, the soft arm 31, the conductor 168
                // and the tip 184. The caps of 220 and 230 only bite at higher values.
                g.setColor(withAlpha(source, (int) Math.round(maxAlpha * 0.18)));
                g.fillPolygon(diamond(cavityX, cavityY, point));
                g.setStroke(new BasicStroke(Math.max(3.0f, (float) (baseWidth * 0.070)),
                        BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(withAlpha(source, (int) Math.round(maxAlpha * 0.22)));
                g.drawLine((int) Math.round(fromX), (int) Math.round(fromY),
                        (int) Math.round(toX), (int) Math.round(toY));

                // Thin pastel-metal conductor and a brighter tip.
                g.setStroke(new BasicStroke(Math.max(1.4f, (float) (baseWidth * 0.026)),
                        BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // Drawn after the wide arm, so this thinner, brighter layer and the tip diamond
                // sit on top of it.
                g.setColor(withAlpha(emission, Math.min(220, maxAlpha + 26)));
                g.drawLine((int) Math.round(fromX), (int) Math.round(fromY), cavityX, cavityY);
                g.setColor(withAlpha(emission, Math.min(230, maxAlpha + 42)));
                g.fillPolygon(diamond(cavityX, cavityY, emitter));
            }
        } finally {
            g.dispose();
        }
        return image;
    }

    private static Polygon diamond(int centreX, int centreY, int radius) {
        return new Polygon(
                new int[] { centreX, centreX + radius, centreX, centreX - radius },
                new int[] { centreY - radius, centreY, centreY + radius, centreY }, 4);
    }

    private static Color withAlpha(Color color, int alpha) {
        // Keeps the RGB and clamps alpha into 0..255.
        return new Color(color.getRed(), color.getGreen(), color.getBlue(),
                Math.max(0, Math.min(255, alpha)));
    }

    private static Color blend(Color first, Color second, double amount) {
        // The amount is clamped to 0..1, and the three-argument constructor makes the result
        // opaque.
        double t = Math.max(0.0, Math.min(1.0, amount));
        return new Color((int) Math.round(first.getRed() * (1.0 - t) + second.getRed() * t),
                (int) Math.round(first.getGreen() * (1.0 - t) + second.getGreen() * t),
                (int) Math.round(first.getBlue() * (1.0 - t) + second.getBlue() * t));
    }
}
