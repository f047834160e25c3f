/*
 * Draws a pulsing colored glow along all four screen edges as a warning for surface-contact
 * damage. The strongest of the scorch, ignition and corrosion alphas picks the color and scales
 * both the glow alpha and the band width. The accessibility damage-warning intensity multiplies
 * that scale, and a value of zero or below switches the overlay off.
 */
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;

final class WorldSurfaceContactOverlayRenderer {

    /**
     * Private and empty: the class is used only through its static methods.
     */
    private WorldSurfaceContactOverlayRenderer() {
    }

    static void draw(
        Graphics2D graphics,
        int width,
        int height,
        long time,
        int scorchAlpha,
        int ignitionAlpha,
        int corrosionAlpha,
        Color corrosionColor
    ) {
        int strongest = Math.max(
            scorchAlpha,
            Math.max(ignitionAlpha, corrosionAlpha)
        );
        // Returns without drawing when there is no graphics, when no input alpha is above zero, or
        // when the warning intensity setting is zero or negative.
        if (
            graphics == null
            || strongest <= 0
            || CombatAccessibilitySettings.damageWarningIntensity()
                <= 0.0
        ) {
            return;
        }

        Color color;
        // Ties resolve toward corrosion, then ignition; for example, corrosion 40 and ignition 40
        // give the corrosion color. A null corrosion color falls back to a fixed violet.
        if (strongest == corrosionAlpha) {
            color = corrosionColor == null
                ? new Color(174, 116, 255)
                : corrosionColor;
        } else if (strongest == ignitionAlpha) {
            color = new Color(247, 205, 92);
        } else {
            color = new Color(111, 224, 255);
        }

        // Sine of time times 0.075, remapped from -1..1 into 0..1.
        double pulse = 0.5 + 0.5 * Math.sin(time * 0.075);
        double intensity = Math.min(1.0, strongest / 100.0)
            * CombatAccessibilitySettings.damageWarningIntensity();
        // Example: strongest 50, setting 1.0, pulse 1 gives intensity 0.5, so alpha round(24 *
        // 0.5) = 12 and band 18 + round(5.0) = 23 pixels.
        int alpha = (int) Math.round((8.0 + 16.0 * pulse) * intensity);
        int band = 18 + (int) Math.round(10.0 * intensity);
        drawEdgeBands(graphics, width, height, color, alpha, band);
    }

    private static void drawEdgeBands(
        Graphics2D graphics,
        int width,
        int height,
        Color color,
        int alpha,
        int band
    ) {
        // Alpha is clamped to 0..72 here because Color rejects alpha values outside 0..255.
        Color glow = new Color(
            color.getRed(),
            color.getGreen(),
            color.getBlue(),
            Math.max(0, Math.min(72, alpha))
        );
        Color clear = new Color(
            color.getRed(),
            color.getGreen(),
            color.getBlue(),
            0
        );
        // The caller's paint is saved and restored after the four fills. Corners are covered by
        // two bands, so they receive the glow twice.
        Paint original = graphics.getPaint();
        graphics.setPaint(new GradientPaint(
            0,
            0,
            glow,
            0,
            band,
            clear
        ));
        graphics.fillRect(0, 0, width, band);
        graphics.setPaint(new GradientPaint(
            0,
            height,
            glow,
            0,
            height - band,
            clear
        ));
        graphics.fillRect(0, height - band, width, band);
        graphics.setPaint(new GradientPaint(
            0,
            0,
            glow,
            band,
            0,
            clear
        ));
        graphics.fillRect(0, 0, band, height);
        graphics.setPaint(new GradientPaint(
            width,
            0,
            glow,
            width - band,
            0,
            clear
        ));
        graphics.fillRect(width - band, 0, band, height);
        graphics.setPaint(original);
    }
}
