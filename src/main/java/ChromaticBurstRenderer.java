/*
 * Paints a fading ring of four coloured arcs, one for each primary stat, each with a short radial
 * tick. The ring grows and fades as progress runs from 0 to 1. Colours, motion scale and flash
 * strength are read from AccessibilitySettings on every call.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;

/** Draws the four-colour Chromatic burst ring. */
final class ChromaticBurstRenderer {
    private static final PrimaryStat[] COLORS = {
            PrimaryStat.RED, PrimaryStat.GREEN, PrimaryStat.BLUE, PrimaryStat.YELLOW
    };

    private ChromaticBurstRenderer() {}

    // The burst is centred at (center, center).
    static void paint(Graphics2D g2, int center, int baseRadius, double progress) {
        // With motion intensity 1, the radius grows from 0.65 × baseRadius at progress 0 to the
        // full baseRadius at progress 1.
        double radius = baseRadius * (0.65 + progress * 0.35 * AccessibilitySettings.motionIntensity());
        // Alpha stays at full strength (170, or 100 with reduced flashes) until progress 0.35,
        // then falls linearly to 0 at progress 1. For example, progress 0.675 gives half strength.
        int alpha = (int)((AccessibilitySettings.reducedFlashes() ? 100 : 170)
                * Math.min(1.0, Math.max(0.0, (1.0 - progress) / 0.65)));
        g2.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < COLORS.length; i++) {
            Color base = AccessibilitySettings.primaryColor(COLORS[i]);
            g2.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), alpha));
            // Each arc starts at 12 + 90·i degrees and spans 60 degrees, which leaves 30-degree
            // gaps. The tick at 42 + 90·i degrees sits at the middle of its arc, and sine is
            // subtracted because screen y grows downward.
            g2.draw(new Arc2D.Double(center - radius, center - radius, radius * 2, radius * 2,
                    12 + i * 90, 60, Arc2D.OPEN));
            double angle = Math.toRadians(42 + i * 90);
            double innerRadius = radius * 0.70;
            g2.drawLine((int)(center + Math.cos(angle) * innerRadius),
                    (int)(center - Math.sin(angle) * innerRadius),
                    (int)(center + Math.cos(angle) * (innerRadius + 5.0)),
                    (int)(center - Math.sin(angle) * (innerRadius + 5.0)));
        }
    }
}
