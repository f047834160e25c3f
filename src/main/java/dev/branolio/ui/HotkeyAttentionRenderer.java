/*
 * Draws a wide faint outline, a thin stronger outline and a dot on the top-right corner around
 * bounds, with alpha, stroke width and dot size driven by pulse. It works on a copy of the
 * graphics, so the antialiasing, color and stroke it sets do not leak, and the copy is disposed.
 * Null arguments or empty bounds draw nothing.
 */
package dev.branolio.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

/**
 * Draws an attention indicator around a hotkey.
 * Reduced-motion callers pass {@code reducedMotion=true}; the indicator remains visible but does not
 * pulse.
 */
public final class HotkeyAttentionRenderer {
    private HotkeyAttentionRenderer() {}

    public static void draw(Graphics2D graphics, Rectangle bounds, Color accent,
                            long animationTick, boolean steady, boolean reducedMotion) {
        if (graphics == null || bounds == null || bounds.isEmpty() || accent == null) return;
        double pulse = pulse(animationTick, reducedMotion);
        // Steady mode fixes only the two alphas; stroke widths and the dot still follow pulse.
        // Under reduced motion a non-steady indicator uses 44 + 26 = 70 and 172 + 39 = 211.
        int outerAlpha = steady ? 42 : 44 + (int) Math.round(pulse * 48);
        int innerAlpha = steady ? 190 : 172 + (int) Math.round(pulse * 70);
        Graphics2D local = (Graphics2D) graphics.create();
        local.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        local.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(),
            outerAlpha));
        local.setStroke(new BasicStroke(4f + (float) pulse * 2f));
        local.drawRoundRect(bounds.x - 3, bounds.y - 3, bounds.width + 6,
            bounds.height + 6, 9, 9);
        local.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(),
            innerAlpha));
        local.setStroke(new BasicStroke(1.6f + (float) pulse * 0.9f));
        local.drawRoundRect(bounds.x - 1, bounds.y - 1, bounds.width + 2,
            bounds.height + 2, 7, 7);
        // The dot radius is 3, or 4 once the pulse rounds up to 1. Its center sits on the
        // top-right corner of bounds.
        int dot = reducedMotion ? 3 : 3 + (int) Math.round(pulse);
        local.fillOval(bounds.x + bounds.width - dot, bounds.y - dot, dot * 2, dot * 2);
        local.dispose();
    }

    /** Pulse strength between 0 and 1; constant under reduced motion. */
    public static double pulse(long animationTick, boolean reducedMotion) {
        if (reducedMotion) return 0.55;
        // Sine of tick * 0.15, so one full pulse takes about 42 ticks.
        return 0.5 + 0.5 * Math.sin(animationTick * 0.15);
    }
}
