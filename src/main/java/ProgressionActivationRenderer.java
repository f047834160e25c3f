/*
 * Draws two transient highlight effects with Java2D: a rounded outline with radiating rays around
 * a passive node, and a cross or outline around an active glyph. Both methods work on a copy of
 * the given Graphics2D. At low progress the shape sits spread out from the bounds and closes onto
 * them as progress nears 1, growing more opaque as it does. The AccessibilitySettings values scale
 * the motion, adjust the colour and can fix the alpha.
 */
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

/** Draws progression activation effects. */
final class ProgressionActivationRenderer {
    void drawPassive(Graphics2D graphics, Rectangle bounds, Color accent, double progress,
            boolean selectedShape) {
        // Nothing is drawn for missing graphics or bounds, an empty rectangle, or zero or negative
        // progress.
        if (graphics == null || bounds == null || bounds.width <= 0 || bounds.height <= 0
                || progress <= 0.0) return;
        // Working on a copy keeps the hint, colour and stroke changes out of the caller's context;
        // finally releases the copy even if drawing throws.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color color = AccessibilitySettings.accessibleColor(accent == null ? UiTheme.POSITIVE : accent);
            double motionScale = AccessibilitySettings.motionIntensity();
            // The outline is pushed out by a margin that shrinks to zero as progress reaches 1. A
            // selected shape at progress 0.5 with full motion gets round(22 * 0.5) = 11 pixels on
            // every side.
            int expansion = (int) Math.round((selectedShape ? 22 : 13) * (1.0 - clamp01(progress))
                    * motionScale);
            // Alpha rises with progress, for example 165 at 0.5; progress is not clamped here, so
            // withAlpha caps large values at 255. Reduced flashes use a fixed alpha.
            g.setColor(withAlpha(color, AccessibilitySettings.reducedFlashes()
                    ? 105 : 120 + (int) Math.round(90 * progress)));
            g.setStroke(new BasicStroke(selectedShape ? 3.4f : 2.3f,
                    BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawRoundRect(bounds.x - expansion, bounds.y - expansion,
                    bounds.width + expansion * 2, bounds.height + expansion * 2,
                    Math.max(12, bounds.width / 3), Math.max(12, bounds.height / 3));
            int cx = bounds.x + bounds.width / 2;
            int cy = bounds.y + bounds.height / 2;
            // Rays start five pixels beyond half the larger side and extend a fixed length plus
            // half the margin. Bounds of 40 by 30, selected, with margin 0 give inner 25 and outer
            // 43.
            int inner = Math.max(bounds.width, bounds.height) / 2 + 5;
            int outer = inner + (selectedShape ? 18 : 10) + expansion / 2;
            int rays = selectedShape ? 8 : 4;
            for (int index = 0; index < rays; index++) {
                // Rays are spaced evenly around the full circle, so four rays point right, down,
                // left and up in screen coordinates.
                double angle = Math.PI * 2.0 * index / rays;
                g.drawLine(cx + (int) Math.round(Math.cos(angle) * inner),
                        cy + (int) Math.round(Math.sin(angle) * inner),
                        cx + (int) Math.round(Math.cos(angle) * outer),
                        cy + (int) Math.round(Math.sin(angle) * outer));
            }
        } finally {
            g.dispose();
        }
    }

    void drawGlyph(Graphics2D graphics, Rectangle bounds, Color accent, double progress,
            boolean socket) {
        if (graphics == null || bounds == null || bounds.width <= 0 || bounds.height <= 0
                || progress <= 0.0) return;
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color color = AccessibilitySettings.accessibleColor(accent == null
                    ? new Color(88, 210, 232) : accent);
            int alpha = AccessibilitySettings.reducedFlashes()
                    ? 90 : 115 + (int) Math.round(100 * progress);
            g.setColor(withAlpha(color, alpha));
            g.setStroke(new BasicStroke(socket ? 2.0f : 3.0f,
                    BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // The lift only widens the shape horizontally; at progress 0.25 with full motion it is
            // round(0.75 * 18) = 14 pixels.
            int lift = (int) Math.round((1.0 - clamp01(progress)) * 18.0
                    * AccessibilitySettings.motionIntensity());
            // Sockets get a cross centred on the bounds; other glyphs get a rounded outline three
            // pixels outside them.
            if (socket) {
                int cx = bounds.x + bounds.width / 2;
                int cy = bounds.y + bounds.height / 2;
                g.drawLine(cx - 14 - lift, cy - 8, cx + 14 + lift, cy + 8);
                g.drawLine(cx - 14 - lift, cy + 8, cx + 14 + lift, cy - 8);
            } else {
                g.drawRoundRect(bounds.x - 3 - lift, bounds.y - 3,
                        bounds.width + 6 + lift * 2, bounds.height + 6, 12, 12);
            }
        } finally {
            g.dispose();
        }
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static Color withAlpha(Color color, int alpha) {
        // Alpha is clamped to 0..255 because the Color constructor rejects values outside that
        // range.
        return new Color(color.getRed(), color.getGreen(), color.getBlue(),
                Math.max(0, Math.min(255, alpha)));
    }
}
