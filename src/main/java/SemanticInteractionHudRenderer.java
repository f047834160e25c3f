/*
 * Draws up to three HUD cards for icons whose source id the catalog marks as an interaction.
 * visible filters in list order, and draw lays the survivors out through signalBounds. Cards are
 * painted on a copy of the caller's Graphics2D, so antialiasing, color, font and stroke changes
 * stay off the original. Each card stacks a translucent plate, a shape texture and frame keyed to
 * the icon's fill, a small selected-state marker, a truncated name, and a right-aligned label in
 * the player's color.
 */
import dev.branolio.ui.UiControlState;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;

/** Renders the active interaction state with the player's own shape and hue. */
final class SemanticInteractionHudRenderer {
    private static final int MAX_VISIBLE = 3;
    private static final int GAP = 7;
    private static final Font NAME_FONT = new Font("Arial", Font.BOLD, 9);
    private static final Font VALUE_FONT = new Font("Arial", Font.BOLD, 10);

    /**
     * Always returns a new list, empty for null input. Interaction icons past the third are
     * dropped.
     */
    List<HudBuffIcon> visible(List<HudBuffIcon> icons) {
        List<HudBuffIcon> visibleIcons = new ArrayList<>(MAX_VISIBLE);
        if (icons == null) return visibleIcons;
        for (HudBuffIcon icon : icons) {
            if (!HudSignalCatalog.isInteraction(icon.sourceId)) continue;
            visibleIcons.add(icon);
            if (visibleIcons.size() == MAX_VISIBLE) break;
        }
        return visibleIcons;
    }

    void draw(Graphics2D g, Rectangle area, List<HudBuffIcon> icons, ShapeChoice choice, Color color) {
        List<HudBuffIcon> visibleIcons = visible(icons);
        // Filtering runs before the null checks, so an empty result skips creating the graphics
        // copy.
        if (g == null || area == null || choice == null || color == null || visibleIcons.isEmpty()) return;
        Graphics2D copy = (Graphics2D) g.create();
        copy.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (int i = 0; i < visibleIcons.size(); i++) {
            drawSignal(copy, signalBounds(area, visibleIcons.size(), i), visibleIcons.get(i), choice, color);
        }
        copy.dispose();
    }

    /**
     * Slots are at least 76 wide, and the row is centered in the area. With width 300 and three
     * icons, each slot is 95 wide, x offsets are 0, 102 and 204, and 1 pixel is left over. In a
     * narrow area the minimum width makes the row overflow both sides equally. A count of 0 is
     * laid out as one slot.
     */
    Rectangle signalBounds(Rectangle area, int count, int index) {
        int slots = Math.max(1, Math.min(MAX_VISIBLE, count));
        int slotWidth = Math.max(76, (area.width - GAP * (slots - 1)) / slots);
        int x = area.x + (area.width - (slotWidth * slots + GAP * (slots - 1))) / 2 + index * (slotWidth + GAP);
        return new Rectangle(x, area.y, slotWidth, area.height);
    }

    private void drawSignal(Graphics2D g, Rectangle bounds, HudBuffIcon icon, ShapeChoice choice, Color color) {
        Color fill = icon.fill;

        g.setColor(new Color(5, 8, 13, 186));
        g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 7, 7);

        ShapeColorUiGrammar.drawTexture(g,
                new Rectangle(bounds.x + 2, bounds.y + 2, bounds.width - 4, bounds.height - 4),
                choice,
                ShapeColorUiGrammar.identityForColor(fill), 52);
        ShapeColorUiGrammar.drawFrame(g, bounds, choice, ShapeColorUiGrammar.identityForColor(fill), fill, 145);

        g.setColor(new Color(fill.getRed(), fill.getGreen(), fill.getBlue(), 146));
        g.setStroke(new BasicStroke(1.2f));
        g.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 7, 7);

        GeometricStateRenderer.draw(g, new Rectangle(bounds.x + 6, bounds.y + 5, 13, 13),
                UiControlState.SELECTED, choice, fill, 0L);

        String name = HudSignalCatalog.displayName(icon.sourceId);
        g.setFont(NAME_FONT);
        g.setColor(new Color(224, 232, 239));
        // The name starts right of the 13px marker. Its width cap of bounds.width minus 50 (never
        // below 12) leaves room for the right-aligned value.
        g.drawString(fit(g, name, Math.max(12, bounds.width - 50)), bounds.x + 24, bounds.y + 14);

        String value = icon.label == null ? "" : icon.label;
        g.setFont(VALUE_FONT);
        FontMetrics fontMetrics = g.getFontMetrics();
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 235));
        g.drawString(value, bounds.x + bounds.width - fontMetrics.stringWidth(value) - 7, bounds.y + 15);
    }

    /**
     * Removes one character at a time until the text plus "..." fits. At least one character is
     * always kept, so very narrow widths can still overflow.
     */
    private String fit(Graphics2D g, String text, int maxWidth) {
        String fitted = text == null ? "" : text;
        if (g.getFontMetrics().stringWidth(fitted) <= maxWidth) return fitted;
        while (fitted.length() > 1 && g.getFontMetrics().stringWidth(fitted + "...") > maxWidth) {
            fitted = fitted.substring(0, fitted.length() - 1);
        }
        return fitted + "...";
    }
}
