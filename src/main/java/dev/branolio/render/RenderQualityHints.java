package dev.branolio.render;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * The shared high-quality hint set for offscreen sprite and cache images.
 */
public final class RenderQualityHints {
    /**
     * Static helpers only.
     */
    private RenderQualityHints() {
    }

    /** Turns on shape and text anti-aliasing with quality rendering on a fresh image context. */
    public static void apply(Graphics2D g) {
        // A null context is ignored, so callers need not check the result of creating one.
        if (g == null) {
            return;
        }
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // Pure stroke control draws strokes at their exact geometry, without adjusting them to the
        // pixel grid.
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }
}
