import java.awt.Color;

/**
 * Derives the resource bar colors from the current shape color.
 */
final class ResourceBarColorService {
    private ResourceBarColorService() {
    }

    /**
     * A null color falls back to white.
     */
    static Color shape(Color currentColor) {
        return currentColor == null ? Color.WHITE : currentColor;
    }

    /** Complementary (inverted) color of the shape color, keeping its alpha. */
    static Color color(Color currentColor) {
        Color source = shape(currentColor);
        // Example: (200, 50, 10) inverts to (55, 205, 245).
        return new Color(255 - source.getRed(), 255 - source.getGreen(),
                255 - source.getBlue(), source.getAlpha());
    }

    static Color shield(Color shapeColor) {
        Color source = color(shapeColor);
        // Blend the complementary color 18% toward white.
        double opacity = 0.18;
        // Example: a red channel of 55 becomes round(55 * 0.82 + 255 * 0.18) = round(91.0) = 91.
        return new Color((int) Math.round(source.getRed() * (1.0 - opacity) + 255.0 * opacity),
                (int) Math.round(source.getGreen() * (1.0 - opacity) + 255.0 * opacity),
                (int) Math.round(source.getBlue() * (1.0 - opacity) + 255.0 * opacity),
                source.getAlpha());
    }
}
