/*
 * Draws the portal objective HUD panel through an image cache. Each call to draw checks whether
 * the model, the accent colour or the accessibility settings version has changed since the last
 * call; if one has, it stores the new values and issues a new cache key. The panel cache receives
 * that key and a callback to drawContents, which paints the frame, a status marker, two text lines
 * and a progress meter. The last-seen inputs are per-instance state.
 */
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;

final class PortalObjectiveHudRenderer {
    private final PanelImageCache panelCache = new PanelImageCache();
    /**
     * These are the last-seen inputs; a difference in any one of them forces a new cache key.
     */
    private PortalObjectiveHudModel cachedModel;
    private int cachedAccent;
    private int cachedAccessibility;
    /**
     * Counter behind cacheKey; each detected change pre-increments it, so keys run 1, 2, 3 and
     * never repeat the initial empty key.
     */
    private long revision;
    private String cacheKey = "";

    void draw(Graphics2D graphics, Rectangle bounds, PortalObjectiveHudModel model, Color accent) {
        if (graphics == null || bounds == null || model == null || accent == null) return;
        // Empty bounds draw nothing and leave the cache state untouched.
        if (bounds.width <= 0 || bounds.height <= 0) return;
        // Records compare by value, so an equal model built anew keeps the existing key.
        if (!model.equals(cachedModel)
                || accent.getRGB() != cachedAccent
                || AccessibilitySettings.version() != cachedAccessibility) {
            cachedModel = model; cachedAccent = accent.getRGB();
            cachedAccessibility = AccessibilitySettings.version();
            cacheKey = Long.toString(++revision);
        }
        panelCache.draw(graphics, bounds, cacheKey, true,
                pen -> drawContents(pen, bounds, model, accent));
    }

    private void drawContents(Graphics2D graphics, Rectangle bounds,
                              PortalObjectiveHudModel model, Color accent) {
        HudPanelFrameRenderer.draw(graphics, bounds, HudPanelFrameRenderer.Family.INSTRUMENT,
                accent);
        // Text and meter start 22px in, which leaves room for the 12px-wide marker centred 12px
        // from the left edge.
        int left = bounds.x + 22;
        drawObjectiveMarker(graphics, bounds.x + 12, bounds.y + 18, accent, model.complete());

        graphics.setFont(UiTheme.scaledFont(new Font("Arial", Font.BOLD, 11)));
        graphics.setColor(new Color(231, 238, 245));
        // Once complete, the headline shows the rank and elapsed time; before that it shows
        // elapsed time against the target.
        graphics.drawString(model.complete()
                        ? Text.f("portal.objective.complete", model.rank(), model.elapsed())
                        : Text.f("portal.objective.timer", model.elapsed(), model.target()),
                left, bounds.y + 19);

        graphics.setFont(UiTheme.scaledFont(new Font("Arial", Font.PLAIN, 10)));
        graphics.setColor(new Color(158, 174, 190));
        graphics.drawString(model.complete()
                        ? Text.f("portal.objective.continue", model.continueControl())
                        : Text.f("portal.objective.remaining", model.remainingEnemies(),
                        model.activeEnemies(), model.pendingEnemies()),
                left, bounds.y + 36);

        int meterY = bounds.y + bounds.height - 12;
        // The meter spans the panel width minus 35px; e.g. at 235px wide with progress 0.5, filled
        // is round(200 × 0.5) = 100.
        int meterWidth = bounds.width - 35;
        graphics.setColor(new Color(31, 39, 49, 230));
        graphics.fillRoundRect(left, meterY, meterWidth, 5, 5, 5);
        int filled = (int) Math.round(meterWidth * model.progress());
        // Zero progress skips the fill, so only the dark track shows.
        if (filled > 0) {
            graphics.setColor(new Color(accent.getRed(), accent.getGreen(),
                    accent.getBlue(), 205));
            graphics.fillRoundRect(left, meterY, filled, 5, 5, 5);
        }
    }

    private void drawObjectiveMarker(Graphics2D graphics, int centerX, int centerY,
                                     Color accent, boolean complete) {
        graphics.setColor(new Color(4, 7, 12, 225));
        graphics.fillOval(centerX - 6, centerY - 6, 12, 12);
        graphics.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 225));
        graphics.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND));
        // Draws a check mark when complete and otherwise a ring with a centre dot.
        if (complete) {
            graphics.drawLine(centerX - 4, centerY, centerX - 1, centerY + 4);
            graphics.drawLine(centerX - 1, centerY + 4, centerX + 5, centerY - 4);
        } else {
            graphics.drawOval(centerX - 4, centerY - 4, 8, 8);
            graphics.fillOval(centerX - 1, centerY - 1, 3, 3);
        }
    }
}
