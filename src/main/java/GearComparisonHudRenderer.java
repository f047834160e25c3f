/*
 * Paints two Java2D views of a comparison Card. The full card shows a header, the candidate name,
 * the item being replaced, as many delta rows as its height allows, a note and an Inspect button.
 * The compact selection strip shows the candidate name and the first three deltas. Both paint on a
 * copy of the Graphics2D clipped to the card and disposed in finally, so the caller's clip, font,
 * color and stroke stay untouched. visibleRows and inspectBounds expose the same layout numbers
 * that draw uses.
 */
import dev.branolio.ui.ComparisonRowRenderer;
import dev.branolio.ui.UiControlState;
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.stream.Collectors;

/** Presents selected/equipped differences. */
final class GearComparisonHudRenderer {
    private GearComparisonHudRenderer() {}

    static int visibleRows(int panelHeight) {
        // Row pitch is at least 24 px and grows with the text scale.
        int rowGap = Math.max(24, (int) Math.round(24 * UiTheme.textScale()));
        // 144 px is reserved for the header and footer; e.g. height 240 at scale 1 gives 96/24 = 4
        // rows, and at scale 1.5 gives 96/36 = 2 rows.
        return Math.max(0, (panelHeight - 144) / rowGap);
    }

    static Rectangle inspectBounds(Rectangle card) {
        // Cards shorter than 144 px get an empty rectangle, which draw treats as "no button".
        if (card == null || card.height < 144) return new Rectangle();
        // A 30 px strip inset 12 px at the sides, ending 10 px above the bottom edge.
        return new Rectangle(card.x + 12, card.y + card.height - 40, Math.max(0, card.width - 24), 30);
    }

    private static final WorkspaceNavigationRenderer NAVIGATION = new WorkspaceNavigationRenderer();

    static void draw(Graphics2D g, Rectangle card, GearComparisonCardModel.Card comparison,
                     boolean gain, Color accessible) {
        if (comparison == null || card == null) return;
        Graphics2D scratch = (Graphics2D) g.create();
        try {
            scratch.clip(card);
            scratch.setColor(UiTheme.SURFACE_LOW);
            scratch.fillRoundRect(card.x, card.y, card.width, card.height, 8, 8);
            scratch.setColor(accessible == null ? UiTheme.BORDER_NEUTRAL : accessible);
            scratch.drawRoundRect(card.x + 1, card.y + 1, card.width - 3, card.height - 3, 8, 8);
            scratch.setFont(UiTheme.LABEL);
            scratch.setColor(UiTheme.TEXT_SECONDARY);
            scratch.drawString("SELECTED vs EQUIPPED", card.x + 12, card.y + 21);
            // The gain marker comes from the caller and is not derived from the deltas.
            scratch.drawString(gain ? "+" : "-", card.x + card.width - 22, card.y + 21);
            scratch.setFont(UiTheme.BODY_STRONG);
            scratch.setColor(UiTheme.TEXT_PRIMARY);
            scratch.drawString(fit(scratch, comparison.candidate(), card.width - 24), card.x + 12, card.y + 46);
            scratch.setFont(UiTheme.CAPTION);
            scratch.setColor(UiTheme.TEXT_SECONDARY);
            scratch.drawString(fit(scratch,
                    "Replacing: " + comparison.equipped(), card.width - 24), card.x + 12, card.y + 68);
            int rowHeight = Math.max(24, (int) Math.round(24 * UiTheme.textScale()));
            // Rows start at y+76 and stop at whichever is smaller: the number of deltas or the
            // number that fit.
            int rows = Math.min(comparison.deltas().size(), visibleRows(card.height));
            for (int i = 0; i < rows; i++) {
                GearComparisonCardModel.Delta delta = comparison.deltas().get(i);
                ComparisonRowRenderer.draw(scratch, new Rectangle(
                        card.x + 12, card.y + 76 + i * rowHeight, card.width - 24, rowHeight),
                        delta.label(), delta.value());
            }
            scratch.setFont(UiTheme.CAPTION);
            scratch.setColor(UiTheme.TEXT_SECONDARY);
            // With no deltas the note says so. If rows were cut, it counts them, e.g. 7 deltas
            // with 4 rows gives "3 more changes...". Otherwise it shows the general reminder.
            String note = comparison.deltas().isEmpty() ? "No direct stat changes"
                    : comparison.deltas().size() > rows
                    ? comparison.deltas().size() - rows + " more changes in comparison details"
                    : "Attunement / special effects also matter";
            scratch.drawString(fit(scratch, note, card.width - 24), card.x + 12, card.y + card.height - 52);
            Rectangle inspect = inspectBounds(card);
            if (!inspect.isEmpty()) NAVIGATION.drawCollectionButton(scratch, inspect,
                    "Inspect details", UiControlState.IDLE,
                    accessible == null ? UiTheme.BORDER_NEUTRAL : accessible);
        } finally {
            scratch.dispose();
        }
    }

    static void drawSelection(Graphics2D g, Rectangle card,
                              GearComparisonCardModel.Card comparison, Color accessible,
                              boolean compactHud) {
        Graphics2D scratch = (Graphics2D) g.create();
        try {
            scratch.clip(card);
            scratch.setColor(UiTheme.SURFACE_LOW);
            scratch.fillRoundRect(card.x, card.y, card.width, card.height, 8, 8);
            // The compact HUD uses the primary text color with a 2 px outline; the normal view
            // uses the accessible color at 1 px.
            scratch.setColor(compactHud ? UiTheme.TEXT_PRIMARY : accessible);
            scratch.setStroke(new BasicStroke(compactHud ? 2f : 1f));
            scratch.drawRoundRect(card.x + 1, card.y + 1, card.width - 3, card.height - 3, 8, 8);
            scratch.setFont(UiTheme.BODY_STRONG);
            scratch.setColor(UiTheme.TEXT_PRIMARY);
            // The name's width leaves 166 px for the open hint drawn 144 px from the right edge.
            scratch.drawString(fit(scratch,
                    comparison == null ? Text.t("gear.inspection.empty") : comparison.candidate(),
                    card.width - 166), card.x + 12, card.y + 23);
            scratch.setFont(UiTheme.CAPTION);
            scratch.setColor(accessible);
            scratch.drawString(Text.t("gear.inspection.open"), card.x + card.width - 144, card.y + 23);
            // Returning inside try still runs the finally block, so the copy is disposed.
            if (comparison == null) return;
            String summary = comparison.deltas().stream().limit(3)
                    .map(delta -> delta.label() + " " + delta.value())
                    .collect(Collectors.joining("   "));
            // Summary is blank only when there are no deltas; with more than three, "..." marks
            // the rest.
            if (summary.isBlank()) summary = Text.t("gear.inspection.noStats");
            else if (comparison.deltas().size() > 3) summary += "   ...";
            scratch.setColor(UiTheme.TEXT_SECONDARY);
            scratch.drawString(fit(scratch, summary, card.width - 24), card.x + 12, card.y + 48);
        } finally {
            scratch.dispose();
        }
    }

    /**
     * Drops one character at a time until the text plus an ellipsis fits, measuring again each
     * pass; if even the ellipsis alone is too wide, only the ellipsis is returned.
     */
    private static String fit(Graphics2D g, String value, int width) {
        if (value == null || width <= 0) return "";
        if (g.getFontMetrics().stringWidth(value) <= width) return value;
        String s = value;
        while (!s.isEmpty() && g.getFontMetrics().stringWidth(s + "\u2026") > width) s = s.substring(0, s.length() - 1);
        return s + "\u2026";
    }
}
