/*
 * Draws the profiler's tester graph inside an archive-style HUD frame, but only when that graph is
 * on and the full profiler overlay is off. All drawing goes to a copy of the graphics context
 * whose alpha is clamped, so the frame and the graph fade together and the caller's context keeps
 * its settings.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/** Draws the in-match profiler flyout as a separate theme-aware HUD surface. */
final class PlayerProfilerHudRenderer {
    static final int WIDTH = 332;
    static final int HEIGHT = 180;
    private static final int INSET = 8;

    void draw(Graphics2D base, GameProfiler profiler, GameProfiler.Context context,
              Rectangle bounds, float opacity, Color primary) {
        if (!profiler.isTesterGraphVisible() || profiler.isOverlayVisible() || bounds == null) return;
        Graphics2D g = (Graphics2D) base.create();
        // Opacity is clamped to [0.30, 1], so 0.1 draws at 0.30 and 1.4 draws at 1.
        g.setComposite(AlphaComposite.SrcOver.derive(Math.max(0.30f, Math.min(1f, opacity))));
        HudPanelFrameRenderer.draw(g, bounds, HudPanelFrameRenderer.Family.ARCHIVE, primary);
        // The graph sits 8 px inside each edge. Example: 332×180 bounds leave a 316×164 area.
        profiler.drawTesterGraphOverlay(g, context,
                bounds.x + INSET, bounds.y + INSET,
                bounds.width - INSET * 2, bounds.height - INSET * 2);
        g.dispose();
    }
}
