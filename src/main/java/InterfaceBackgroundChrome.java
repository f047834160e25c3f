/*
 * Paints the decorative backdrop of a panel in three passes, all clipped to the bounds. First come
 * four soft radial colour stains weighted by a ChromaticProfile, then two concentric outline
 * silhouettes centred in the bounds, then a perimeter outline for SHELL and TITLE layers. The
 * Layer sets strengths and sizes: TITLE stains are strongest and largest, and CONTENT is faintest
 * and has no perimeter. structuralShape builds the notched or rounded outline that the perimeter
 * traces, and it is package-visible on its own. Null colour, shape, layer and profile each fall
 * back to a default.
 */
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

final class InterfaceBackgroundChrome {
    enum Layer {
        SHELL,
        CONTENT,
        TITLE
    }

    /**
     * Per-colour weights for the stains; negatives are clamped to zero, and only their ratio to
     * the largest weight matters when drawing.
     */
    record ChromaticProfile(int red, int green, int blue, int yellow) {
        ChromaticProfile {
            red = Math.max(0, red);
            green = Math.max(0, green);
            blue = Math.max(0, blue);
            yellow = Math.max(0, yellow);
        }

        static ChromaticProfile neutral() {
            return new ChromaticProfile(1, 1, 1, 1);
        }

        /**
         * Indices 0 to 3 follow the red, green, blue, yellow order of the stain colours; any other
         * index returns yellow.
         */
        int value(int index) {
            return switch (index) {
                case 0 -> red;
                case 1 -> green;
                case 2 -> blue;
                default -> yellow;
            };
        }

        String cacheKey() {
            // Buckets each weight to 0..8 relative to the largest, so proportional profiles share
            // a key: (4,2,0,1) and (8,4,0,2) both give "8,4,0,2". An all-zero profile divides by 1
            // and gives "0,0,0,0".
            int maximum = Math.max(1, Math.max(Math.max(red, green), Math.max(blue, yellow)));
            return bucket(red, maximum) + "," + bucket(green, maximum) + ","
                    + bucket(blue, maximum) + "," + bucket(yellow, maximum);
        }

        private static int bucket(int value, int maximum) {
            return Math.max(0, Math.min(8, (int) Math.round((value * 8.0) / maximum)));
        }
    }

    private InterfaceBackgroundChrome() {}

    static void draw(Graphics2D graphics, Rectangle bounds, Color color, ShapeChoice shape,
            Layer layer) {
        draw(graphics, bounds, color, shape, layer, ChromaticProfile.neutral());
    }

    static void draw(Graphics2D graphics, Rectangle bounds, Color color, ShapeChoice shape,
            Layer layer, ChromaticProfile profile) {
        // Bounds of 4 pixels or less are skipped, so the inset outlines below keep some room to
        // draw.
        if (graphics == null || bounds == null || bounds.width <= 4 || bounds.height <= 4) {
            return;
        }
        Color base = AccessibilitySettings.accessibleColor(color == null ? UiTheme.TEXT_SECONDARY : color);
        ShapeChoice silhouette = shape == null ? ShapeChoice.SQUARE : shape;
        Layer depth = layer == null ? Layer.CONTENT : layer;
        ChromaticProfile safeProfile = profile == null ? ChromaticProfile.neutral() : profile;
        // Work happens on a clipped copy so the caller's clip survives. The passes are ordered so
        // that stains lie beneath the silhouettes, which lie beneath the perimeter.
        Graphics2D child = (Graphics2D) graphics.create();
        child.clip(bounds);
        child.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        drawChromaticStains(child, bounds, safeProfile, depth);
        drawStructuralSilhouette(child, bounds, base, silhouette, depth);
        drawPerimeter(child, bounds, base, silhouette, depth);
        child.dispose();
    }

    static Shape structuralShape(Rectangle bounds, ShapeChoice shape, Layer layer) {
        ShapeChoice silhouette = shape == null ? ShapeChoice.SQUARE : shape;
        // The notch is 12% of the shorter side, clamped to 7..24, or to 7..16 for TITLE; a 200x100
        // area gives 12. CIRCLE instead yields a rounded rectangle whose arc is 72% of the height,
        // clamped to 18..58.
        double notch = Math.max(7, Math.min(layer == Layer.TITLE ? 16 : 24,
                Math.min(bounds.width, bounds.height) * 0.12));
        if (silhouette == ShapeChoice.CIRCLE) {
            double arc = Math.max(18, Math.min(bounds.height * 0.72, 58));
            return new RoundRectangle2D.Double(bounds.x, bounds.y, bounds.width, bounds.height,
                    arc, arc);
        }

        Path2D path = new Path2D.Double();
        // TRIANGLE gives a six-point outline with a wide cut at top-left, notches at top-right and
        // bottom-left, and shallow bevels along the bottom. Every other shape gives an eight-point
        // outline with full notches at the top and 0.55-notch bevels at the bottom.
        if (silhouette == ShapeChoice.TRIANGLE) {
            path.moveTo(bounds.x + notch * 1.45, bounds.y);
            path.lineTo(bounds.x + bounds.width - notch * 0.55, bounds.y);
            path.lineTo(bounds.x + bounds.width, bounds.y + notch);
            path.lineTo(bounds.x + bounds.width - notch * 0.45, bounds.y + bounds.height);
            path.lineTo(bounds.x + notch * 0.45, bounds.y + bounds.height);
            path.lineTo(bounds.x, bounds.y + bounds.height - notch);
        } else {
            path.moveTo(bounds.x + notch, bounds.y);
            path.lineTo(bounds.x + bounds.width - notch, bounds.y);
            path.lineTo(bounds.x + bounds.width, bounds.y + notch);
            path.lineTo(bounds.x + bounds.width, bounds.y + bounds.height - notch * 0.55);
            path.lineTo(bounds.x + bounds.width - notch * 0.55, bounds.y + bounds.height);
            path.lineTo(bounds.x + notch * 0.55, bounds.y + bounds.height);
            path.lineTo(bounds.x, bounds.y + bounds.height - notch * 0.55);
            path.lineTo(bounds.x, bounds.y + notch);
        }
        path.closePath();
        return path;
    }

    private static void drawChromaticStains(Graphics2D graphics, Rectangle bounds,
            ChromaticProfile profile, Layer layer) {
        Color[] colors = {
            AccessibilitySettings.primaryColor(PrimaryStat.RED),
            AccessibilitySettings.primaryColor(PrimaryStat.GREEN),
            AccessibilitySettings.primaryColor(PrimaryStat.BLUE),
            AccessibilitySettings.primaryColor(PrimaryStat.YELLOW)
        };
        // Anchor fractions place the stains top-left, top-right, bottom-left and bottom-right, in
        // the same order as the colours.
        double[][] anchors = {
            {0.13, 0.22}, {0.83, 0.30}, {0.22, 0.82}, {0.78, 0.76}
        };
        // peak starts at 1, so an all-zero profile avoids dividing by zero and leaves every stain
        // at the 0.25 minimum strength.
        int peak = 1;
        for (int i = 0; i < 4; i++) {
            peak = Math.max(peak, profile.value(i));
        }
        int strongest = layer == Layer.TITLE ? 28 : layer == Layer.SHELL ? 24 : 17;
        for (int i = 0; i < colors.length; i++) {
            // Strength runs from 0.25 to 1.0. With a profile of (3,1,0,0), red gets 1.0, green 0.5
            // and blue 0.25, so on TITLE (strongest 28) the alphas are 28, 14 and 7.
            double strength = 0.25 + ((profile.value(i) * 0.75) / peak);
            float radius = (float) Math.max(28,
                    Math.min(bounds.width, bounds.height) * (layer == Layer.TITLE ? 0.72 : 0.34)
                            * (0.72 + strength * 0.28));
            float centerX = (float) (bounds.x + bounds.width * anchors[i][0]);
            float centerY = (float) (bounds.y + bounds.height * anchors[i][1]);
            int alpha = (int) Math.round(strongest * strength);
            Color color = colors[i];
            graphics.setPaint(new RadialGradientPaint(centerX, centerY, radius,
                    new float[] {0.0F, 0.38F, 0.74F, 1.0F},
                    new Color[] {
                        UiTheme.withAlpha(color, alpha),
                        UiTheme.withAlpha(color, Math.max(2, alpha - 5)),
                        UiTheme.withAlpha(color, Math.max(1, alpha / 3)),
                        UiTheme.withAlpha(color, 0)
                    }));
            // The filled oval is only 1.44 radius tall, so it cuts the circular gradient top and
            // bottom into a flattened stain.
            graphics.fillOval(Math.round(centerX - radius),
                    Math.round(centerY - radius * 0.72F),
                    Math.round(radius * 2),
                    Math.round(radius * 1.44F));

            // Small off-center oval in the complementary colour.
            graphics.setColor(UiTheme.withAlpha(new Color(255 - color.getRed(),
                    255 - color.getGreen(), 255 - color.getBlue()), Math.max(2, alpha / 5)));
            // Each accent oval is offset 0.55 radius horizontally and 0.18 radius vertically
            // toward the middle of the bounds. Its width is 2 * microSize, and subtracting
            // microSize centres it on that offset.
            int microSize = Math.max(10, Math.round(radius * 0.24F));
            int microX = Math.round(centerX + (i % 2 == 0 ? radius * 0.55F : -radius * 0.55F)) - microSize;
            int microY = Math.round(centerY + (i < 2 ? radius * 0.18F : -radius * 0.18F)) - (microSize / 2);
            graphics.fillOval(microX, microY, microSize * 2, microSize);
        }
    }

    private static void drawStructuralSilhouette(Graphics2D graphics, Rectangle bounds,
            Color color, ShapeChoice shape, Layer layer) {
        // TITLE uses min(88, 2 * height). Other layers use half the shorter side, clamped to
        // 84..260, so a 400x300 area gives 150, with an inner copy at 66% (99) that is never below
        // 20.
        int size = layer == Layer.TITLE
                ? Math.min(88, bounds.height * 2)
                : Math.max(84, Math.min(260, Math.min(bounds.width, bounds.height) / 2));
        int centerX = bounds.x + bounds.width / 2;
        int centerY = bounds.y + bounds.height / 2;
        graphics.setColor(UiTheme.withAlpha(UiTheme.mix(UiTheme.TEXT_MUTED, color, 0.18),
                layer == Layer.CONTENT ? 12 : 19));
        graphics.setStroke(new BasicStroke(layer == Layer.TITLE ? 1.2F : 1.5F));
        graphics.draw(shapeSilhouette(shape, centerX, centerY, size));
        graphics.draw(shapeSilhouette(shape, centerX, centerY, Math.max(20, (int) (size * 0.66))));
        // Outside TITLE, short ticks of at least 12 pixels extend outward from the left and right
        // edges of the outer silhouette, along its centre line.
        if (layer != Layer.TITLE) {
            int length = Math.max(12, size / 9);
            graphics.drawLine(centerX - size / 2 - length, centerY, centerX - size / 2, centerY);
            graphics.drawLine(centerX + size / 2, centerY, centerX + size / 2 + length, centerY);
        }
    }

    private static Shape shapeSilhouette(ShapeChoice shape, int centerX, int centerY, int size) {
        double half = size / 2.0;
        if (shape == ShapeChoice.CIRCLE) {
            return new Ellipse2D.Double(centerX - half, centerY - half, size, size);
        }
        if (shape == ShapeChoice.SQUARE) {
            return new Rectangle((int) Math.round(centerX - half), (int) Math.round(centerY - half),
                    size, size);
        }
        // Shapes other than CIRCLE and SQUARE fall through to an upward triangle. Its base sits
        // 0.64 half-size below the centre while its apex is a full half-size above, so it is not
        // vertically centred.
        Path2D path = new Path2D.Double();
        path.moveTo(centerX, centerY - half);
        path.lineTo(centerX + half * 0.88, centerY + half * 0.64);
        path.lineTo(centerX - half * 0.88, centerY + half * 0.64);
        path.closePath();
        return path;
    }

    private static void drawPerimeter(Graphics2D graphics, Rectangle bounds, Color color,
            ShapeChoice shape, Layer layer) {
        // CONTENT has no perimeter; only SHELL and TITLE reach the stroke below.
        if (layer == Layer.CONTENT) {
            return;
        }
        graphics.setColor(UiTheme.withAlpha(color, layer == Layer.TITLE ? 78 : 52));
        graphics.setStroke(new BasicStroke(layer == Layer.TITLE ? 1.5F : 1.2F));
        // Circles get two open 42-degree arcs inset 5 pixels, one starting at 24 degrees and one
        // at 204 degrees, so they sit on opposite corners.
        if (shape == ShapeChoice.CIRCLE) {
            graphics.draw(new Arc2D.Double(bounds.x + 5, bounds.y + 5, bounds.width - 10,
                    bounds.height - 10, 24, 42, Arc2D.OPEN));
            graphics.draw(new Arc2D.Double(bounds.x + 5, bounds.y + 5, bounds.width - 10,
                    bounds.height - 10, 204, 42, Arc2D.OPEN));
            return;
        }
        // Other shapes trace structuralShape inset 3 pixels, keeping width and height at least 1.
        graphics.draw(structuralShape(new Rectangle(bounds.x + 3, bounds.y + 3,
                Math.max(1, bounds.width - 6), Math.max(1, bounds.height - 6)), shape, layer));
    }
}
