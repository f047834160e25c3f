/*
 * Draws the load-game screen, taking layout rectangles, scroll and selection state, the save list
 * and shared widgets from a Source. draw paints the fixed panel chrome, then the rows visible from
 * the scroll offset, a scrollbar, the back button and a footer. drawSlotRow shades each row from
 * its shape's accent color and lays out a portrait, name, shape line and a chain of stat chips.
 * clampSelection is called before any scroll, selection or row geometry is read.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;

final class LoadGameScreenRenderer {
    private final SavedCharacterPortraitRenderer portraits = new SavedCharacterPortraitRenderer();

    void draw(Graphics2D g, Source source) {
        source.drawOverlay(g);
        source.drawPanelTitle(g, Text.t("load.title"));
        Rectangle content = source.overlayContentBounds();
        source.drawCenteredText(
                g,
                Text.t("load.subtitle"),
                content.y + 34,
                new Font("Arial", Font.BOLD, 18),
                new Color(207, 219, 232),
                content.x,
                content.width
        );
        source.clampSelection();
        Rectangle clip = source.viewportBounds();
        g.setColor(new Color(12, 17, 24, 170));
        g.fillRoundRect(clip.x, clip.y, clip.width, clip.height, 8, 8);
        g.setColor(new Color(116, 94, 112, 150));
        g.setStroke(new BasicStroke(2));
        g.drawRoundRect(clip.x, clip.y, clip.width, clip.height, 8, 8);
        List<SaveSlotInfo> slots = source.slots();
        // Row indices start at the scroll offset. The loop stops once the list runs out, so a
        // short list leaves trailing rows empty.
        for (int row = 0; row < source.visibleRows(); row++) {
            int index = source.scroll() + row;
            if (index >= slots.size()) break;
            // The highlight compares the list index, not the visible row number, with the selected
            // index.
            drawSlotRow(g, source, source.slotBounds(row), slots.get(index), index == source.selectedIndex());
        }
        drawScrollbar(g, source, clip, slots.size());

        source.drawStaticMenuItem(g, Text.t("button.back"), source.backButtonBounds(), false);
        source.drawFooterHint(g, Text.t("load.footer"), source.panelFooterY());
    }

    private void drawSlotRow(Graphics2D g, Source source, Rectangle bounds, SaveSlotInfo slot, boolean selected) {
        Color accent = source.shapeColor(slot.shape);
        // The accent tints a dark base. A pure red accent (255,0,0) gives a top fill of (49,34,44)
        // and a bottom fill of (17,14,20).
        Color fill = new Color(28 + accent.getRed() / 12, 34 + accent.getGreen() / 16, 44 + accent.getBlue() / 18, selected ? 250 : 224);
        Color fillBottom = new Color(10 + accent.getRed() / 34, 14 + accent.getGreen() / 38, 20 + accent.getBlue() / 42, selected ? 250 : 224);
        // The gradient runs diagonally from the top-left corner to the bottom-right.
        g.setPaint(new GradientPaint(bounds.x, bounds.y, fill, bounds.x + bounds.width, bounds.y + bounds.height, fillBottom));
        g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 8, 8);
        g.setColor(selected ? accent : new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 130));
        g.setStroke(new BasicStroke(selected ? 4 : 2));
        g.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 8, 8);
        portraits.draw(g, slot, bounds.x + 58, bounds.y + bounds.height / 2, 64, accent);
        int textLeft = bounds.x + 112;
        g.setFont(new Font("Arial", Font.BOLD, 22));
        g.setColor(Color.WHITE);
        // The name is fitted to the row width minus 170, which leaves 58 units to the right of the
        // 112-unit text margin.
        g.drawString(source.fitText(g, slot.saveName, bounds.width - 170), textLeft, bounds.y + 34);
        g.setFont(new Font("Arial", Font.BOLD, 14));
        g.setColor(new Color(185, 197, 210));
        g.drawString(source.titleCase(slot.shape.name()), textLeft, bounds.y + 58);
        // Chips sit 38 units above the row bottom. Each starts 8 units after the previous right
        // edge, and 24 units are kept clear on the right.
        int chipY = bounds.y + bounds.height - 38;
        int chipX = textLeft;
        int chipRight = bounds.x + bounds.width - 24;
        chipX = drawTag(g, source, Text.t("load.level") + slot.level, chipX, chipY, new Color(247, 205, 92), chipRight) + 8;
        chipX = drawTag(g, source, Text.t("load.depth") + slot.depth, chipX, chipY, new Color(132, 231, 188), chipRight) + 8;
        chipX = drawTag(g, source, Text.t("load.items") + " " + slot.inventoryCount, chipX, chipY, new Color(174, 138, 255), chipRight) + 8;
        chipX = drawTag(g, source, Text.t("load.stash") + " " + slot.stashCount, chipX, chipY, new Color(111, 224, 255), chipRight) + 8;
        drawTag(g, source, Text.t("load.maps") + " " + slot.mapCount, chipX, chipY, new Color(255, 161, 91), chipRight);
    }

    // Draws a tag chip and returns its right edge.
    private int drawTag(Graphics2D g, Source source, String text, int x, int y, Color color, int maxRight) {
        Font font = new Font("Arial", Font.BOLD, 13);
        g.setFont(font);
        // A chip is its text width plus 20, at least 78, and no wider than the room left before
        // maxRight. Text 90 wide gives 110, text 40 wide gives 78.
        int width = Math.min(maxRight - x, Math.max(78, g.getFontMetrics().stringWidth(text) + 20));
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 42));
        g.fillRoundRect(x, y, width, 28, 8, 8);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 150));
        g.setStroke(new BasicStroke(1));
        g.drawRoundRect(x, y, width, 28, 8, 8);
        source.drawCenteredText(g, text, y + 19, font, new Color(232, 238, 246), x, width);
        return x + width;
    }

    private void drawScrollbar(Graphics2D g, Source source, Rectangle clip, int entries) {
        int visibleRows = source.visibleRows();
        if (entries <= visibleRows) {
            return;
        }
        int trackX = clip.x + clip.width - 10;
        int trackY = clip.y + 16;
        int trackHeight = clip.height - 32;
        g.setColor(new Color(255, 255, 255, 34));
        g.fillRoundRect(trackX, trackY, 4, trackHeight, 4, 4);
        // Thumb length follows the visible share, with a minimum of 36, and its position follows
        // scroll over the maximum scroll. A 400-unit track with 4 of 10 rows visible gives a 160
        // thumb, and scroll 3 of 6 places it 120 down.
        int thumbHeight = Math.max(36, (int) Math.round(trackHeight * (double) visibleRows / Math.max(visibleRows, entries)));
        int maxScroll = Math.max(1, entries - visibleRows);
        int thumbY = trackY + (int) Math.round((trackHeight - thumbHeight) * (source.scroll() / (double) maxScroll));
        g.setColor(new Color(132, 231, 188, 170));
        g.fillRoundRect(trackX - 1, thumbY, 6, thumbHeight, 6, 6);
    }

    /**
     * The renderer draws through these callbacks for layout bounds, scroll and selection state,
     * the save list, shared text and menu widgets, shape colors and string helpers.
     */
    interface Source {
        void drawOverlay(Graphics2D g);

        void drawPanelTitle(Graphics2D g, String title);

        Rectangle overlayContentBounds();

        void drawCenteredText(Graphics2D g, String text, int y, Font font, Color color, int x, int width);

        void clampSelection();

        Rectangle viewportBounds();

        int visibleRows();

        int scroll();

        int selectedIndex();

        List<SaveSlotInfo> slots();

        Rectangle slotBounds(int row);

        Rectangle backButtonBounds();

        void drawStaticMenuItem(Graphics2D g, String label, Rectangle bounds, boolean selected);

        void drawFooterHint(Graphics2D g, String text, int y);

        int panelFooterY();

        Color shapeColor(ShapeChoice shape);

        void drawShape(Graphics2D g, ShapeChoice shape, double x, double y, int size, Color fill);

        String fitText(Graphics2D g, String text, int maxWidth);

        String titleCase(String value);
    }
}
