/*
 * Paints a state overlay onto an action icon: a small coloured dot near the top-right corner and,
 * for every state except READY, a text badge near the bottom. draw() derives the accent colour and
 * the label from the state. It then looks up a prerendered translucent image keyed by size, label,
 * colour and text-rendering hints. On a miss it renders one through drawContents into an image
 * with a 2 px margin and caches it. The cache belongs to the instance, so a shared renderer reuses
 * badges across icons of the same size and state.
 */
import dev.branolio.cache.RenderCache;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Draws a compact action-state notch and cached readiness badge over an
 * existing action icon.
 */
final class ActionAvailabilityHudRenderer {
    private static final Font STATE_FONT = new Font("Arial", Font.BOLD, 9);

    /**
     * The text hints are part of the key because they change how the label is drawn. Cooldown
     * labels change every 0.1 s and so create new entries.
     */
    private record BadgeKey(int width, int height, String label, int baseColor, Object textAntialiasing,
                            Object fractionalMetrics) {}

    private final RenderCache<BadgeKey, BufferedImage> badges =
            new RenderCache<>("actionAvailabilityBadges", 96, 1L << 20);

    void draw(Graphics2D g, Rectangle bounds, ActionAvailability state, Color baseColor) {
        // Missing arguments or an empty area draw nothing and throw nothing.
        if (g == null || bounds == null || state == null || baseColor == null
                || bounds.width <= 0 || bounds.height <= 0) {
            return;
        }
        Color accent = stateColor(state.state(), baseColor);
        String label = label(state);
        BadgeKey key = new BadgeKey(bounds.width, bounds.height, label, accent.getRGB(),
                g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING),
                g.getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS));
        BufferedImage overlay = badges.get(key);
        if (overlay == null) {
            // The overlay has a 2px margin on each side so outlines are not clipped.
            overlay = RenderImageFactory.translucent(bounds.width + 4, bounds.height + 4,
                    "ActionAvailabilityHudRenderer");
            Graphics2D og = overlay.createGraphics();
            // Copies the target's hints so the cached text matches how it would be drawn directly.
            og.setRenderingHints(g.getRenderingHints());
            drawContents(og, new Rectangle(2, 2, bounds.width, bounds.height), label, accent);
            og.dispose();
            badges.put(key, overlay);
        }
        // Shifts back by the 2 px margin so the contents line up with bounds.
        g.drawImage(overlay, bounds.x - 2, bounds.y - 2, null);
    }

    /**
     * The label must be non-null. A blank label draws only the notch.
     */
    void drawContents(Graphics2D g, Rectangle bounds, String label, Color accent) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        drawStateNotch(g, bounds, accent);
        if (!label.isBlank()) {
            drawBadge(g, bounds, label, accent);
        }
    }

    private void drawStateNotch(Graphics2D g, Rectangle bounds, Color accent) {
        int d = 6;
        // A 6 px dot, 5 px from the right edge and 4 px from the top, over a 10 px dark halo.
        int x = bounds.x + bounds.width - d - 5;
        int y = bounds.y + 4;
        g.setColor(new java.awt.Color(3, 6, 10, 190));
        g.fillOval(x - 2, y - 2, d + 4, d + 4);
        g.setColor(new java.awt.Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 225));
        g.fillOval(x, y, d, d);
        g.setColor(new java.awt.Color(255, 248, 220, 170));
        g.setStroke(new BasicStroke(1f));
        g.drawOval(x, y, d, d);
    }

    private void drawBadge(Graphics2D g, Rectangle bounds, String label, Color accent) {
        g.setFont(STATE_FONT);
        FontMetrics fm = g.getFontMetrics();
        // At least 28 px, or the label width plus 10, but capped at bounds.width - 10. A 40 px
        // icon therefore gets a badge of at most 30 px.
        int width = Math.min(bounds.width - 10, Math.max(28, fm.stringWidth(label) + 10));
        int x = bounds.x + (bounds.width - width) / 2;
        // The badge is 15 px tall and ends 5 px above the bottom edge.
        int y = bounds.y + bounds.height - 20;
        g.setColor(new java.awt.Color(3, 6, 10, 205));
        g.fillRoundRect(x, y, width, 15, 5, 5);
        g.setColor(new java.awt.Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 160));
        g.drawRoundRect(x, y, width, 15, 5, 5);
        g.setColor(new java.awt.Color(235, 241, 246));
        g.drawString(label, x + (width - fm.stringWidth(label)) / 2, y + 11);
    }

    private String label(ActionAvailability state) {
        return switch (state.state()) {
            case READY -> "";
            case OVERDRAFT -> Text.t("hud.action.overdraft");
            case QUEUED -> Text.t("hud.action.queued");
            // One decimal place in the default locale, so 2.345 seconds shows as 2.3.
            case COOLDOWN -> Text.f("hud.action.cooldown",
                    String.format("%.1f", state.remainingSeconds()), new Object[0]);
            // The colour cost is rounded up, so 2.1 shows as 3.
            case NO_COLOR -> Text.f("hud.action.color", (int) Math.ceil(state.colorCost()));
            case OVER_CAPACITY -> Text.t("hud.action.capacity");
            case ACTIVE -> Text.t("hud.action.active");
            case LOCKED -> Text.f("hud.action.level", state.unlockLevel());
        };
    }

    private Color stateColor(ActionAvailability.State state, Color base) {
        return switch (state) {
            // READY keeps the caller's colour. The other states use fixed colours grouped by
            // meaning, with locked and over-capacity both grey.
            case READY -> base;
            case OVERDRAFT, QUEUED -> new Color(212, 126, 255);
            case COOLDOWN -> new Color(111, 178, 255);
            case NO_COLOR -> new Color(247, 205, 92);
            case OVER_CAPACITY, LOCKED -> new Color(112, 120, 132);
            case ACTIVE -> new Color(132, 231, 188);
        };
    }
}
