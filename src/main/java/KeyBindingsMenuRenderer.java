/*
 * Draws a key-rebinding menu as three side-by-side category boxes, each holding an independently
 * scrolled, clipped list of binding rows with two key slots per row. Every rectangle is derived
 * from Source.overlayContentBounds, the per-category scroll offset from Source and the category
 * and row that KeyBindingService assigns to each binding index. The geometry methods are
 * package-visible, unlike the drawing helpers. draw paints the boxes, then each category's rows
 * under a clip, restores the clip before that category's scrollbar, and then draws the status and
 * footer text. The renderer keeps no mutable state of its own.
 */
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

/** Draws the categorized key-rebinding menu. */
final class KeyBindingsMenuRenderer {
    private final KeyBindingService keyBindingService;

    KeyBindingsMenuRenderer(KeyBindingService keyBindingService) {
        this.keyBindingService = keyBindingService;
    }

    void draw(Graphics2D g, Source source) {
        source.drawOverlay(g);
        source.drawPanelTitle(g, Text.t("panel.keybindings"));
        drawCategoryBox(g, source, categoryBounds(source, 0), Text.t("bindings.category.movement"));
        drawCategoryBox(g, source, categoryBounds(source, 1), Text.t("bindings.category.actions"));
        drawCategoryBox(g, source, categoryBounds(source, 2), Text.t("bindings.category.panels"));
        // Assumes exactly three categories, matching the three boxes above. Every binding index is
        // scanned once per category and filtered by its category.
        for (int category = 0; category < 3; category++) {
            Rectangle viewport = categoryViewportBounds(source, category);
            // g.clip intersects with any existing clip. The saved clip is restored before the
            // scrollbar so that the bar and the footer text are not cut off.
            Shape oldClip = g.getClip();
            g.clip(viewport);
            for (int index = 0; index < source.bindingCount(); index++) {
                if (keyBindingService.category(index) != category) continue;
                Rectangle row = itemBounds(source, index);
                // Rows scrolled entirely outside the viewport are skipped, and partly visible rows
                // are trimmed by the clip.
                if (!viewport.intersects(row)) continue;
                if (keyBindingService.separatorBefore(index)) drawSeparator(g, source, row);
                // Only the selected row can be in capture mode, and bindingSlot picks which of its
                // two slots is being captured.
                boolean capturing = source.waitingForBinding() && index == source.bindingMenuIndex();
                drawItem(g, source, source.bindingLabel(index), source.bindingValue(index, 0), source.bindingValue(index, 1), index, row, index == source.bindingMenuIndex(), capturing, source.bindingSlot());
            }
            g.setClip(oldClip);
            drawScrollbar(g, source, category, viewport);
        }
        source.drawCenteredText(g, source.inputDeviceStatus(), source.panelFooterY() - 104, UiTheme.CAPTION, UiTheme.TEXT_SECONDARY, source.overlayContentBounds().x, source.overlayContentBounds().width);
        // With nothing reassigned a hint is shown. Otherwise each reassigned entry is passed to
        // bindingLabel as a binding index and the labels are joined with commas.
        String reassigned = keyBindingService.reassignedBindings().isEmpty() ? Text.t("bindings.reassignHint") :
            Text.f("bindings.reassigned", String.join(", ", keyBindingService.reassignedBindings().stream().map(source::bindingLabel).toList()));
        // The font is set before fitText so the text is measured with the LABEL font it is drawn
        // in, leaving a 20 px margin.
        g.setFont(UiTheme.LABEL);
        source.drawCenteredText(g, source.fitText(g, reassigned, source.overlayContentBounds().width - 20), source.panelFooterY() - 80, UiTheme.LABEL, UiTheme.WARNING, source.overlayContentBounds().x, source.overlayContentBounds().width);
        source.drawFooterHint(g, Text.t("bindings.footer"), source.panelFooterY());
    }

    /**
     * Splits the content width into three columns with 24 px gaps. For example, a width of 1000
     * gives w = 952/3 = 317, with columns at x, x+341 and x+682. The height is 520 or the content
     * height minus 126, whichever is smaller.
     */
    Rectangle categoryBounds(Source source, int category) {
        Rectangle c = source.overlayContentBounds();
        int gap = 24;
        int w = (c.width - gap * 2) / 3;
        int h = Math.min(520, c.height - 126);
        int y = c.y + 38;
        return new Rectangle(c.x + category * (w + gap), y, w, h);
    }

    /**
     * A row's top is the box top + 64 + row × rowStep − scroll. In category 1, rows 6 and beyond
     * are pushed down an extra 15 px. The height rowStep − 8 leaves an 8 px gap between rows. The
     * width ends 24 px inside the box, 9 px left of the scrollbar track.
     */
    Rectangle itemBounds(Source source, int index) {
        int category = keyBindingService.category(index);
        int row = keyBindingService.row(index);
        Rectangle b = categoryBounds(source, category);
        int itemGap = category == 1 && row >= 6 ? 15 : 0;
        return new Rectangle(b.x + 18, b.y + 64 + row * rowStep() + itemGap - source.bindingScroll(category), b.width - 42, rowStep() - 8);
    }

    /**
     * The row pitch grows with the two font sizes but is never below 72. For example, sizes 22 and
     * 20 give 80.
     */
    private int rowStep() {
        return Math.max(72, UiTheme.BODY_STRONG.getSize() + UiTheme.CONTROL.getSize() + 38);
    }

    /**
     * The viewport starts 58 px down, below the title band, which ends at 48. It is inset 10 px at
     * each side and 12 px at the bottom. Rows begin 6 px inside it.
     */
    Rectangle categoryViewportBounds(Source source, int category) {
        Rectangle b = categoryBounds(source, category);
        return new Rectangle(b.x + 10, b.y + 58, b.width - 20, b.height - 70);
    }

    /**
     * Rows start 6 px into the viewport and the last row ends 8 px short of its pitch, so the
     * content spans rows × rowStep − 2. For example, 8 rows at 72 in category 1 give 589 against a
     * 404 px viewport, so maxScroll is 185.
     */
    int maxScroll(Source source, int category) {
        int rows = keyBindingService.categoryCount(category);
        int extraGap = category == 1 ? 15 : 0;
        int needed = rows * rowStep() - 2 + extraGap;
        return Math.max(0, needed - categoryViewportBounds(source, category).height);
    }

    /**
     * Each of the two slots is half the row width minus 34, but at least 30 px wide. The pair is
     * right-aligned 12 px from the row edge with a 6 px gap, and each slot is 28 px tall with its
     * bottom 6 px above the row's bottom. For example, a row 275 wide gives slots 120 wide
     * starting at row.x + 17.
     */
    Rectangle slotBounds(Source source, int index, int slot) {
        Rectangle row = itemBounds(source, index);
        int slotWidth = Math.max(30, (row.width - 34) / 2);
        int gap = 6;
        int totalWidth = slotWidth * 2 + gap;
        int firstX = row.x + row.width - 12 - totalWidth;
        return new Rectangle(firstX + slot * (slotWidth + gap), row.y + row.height - 34, slotWidth, 28);
    }

    /**
     * Layers a translucent drop shadow offset by (5, 7), the surface fill, a faint accent border
     * and a 34 px accent-tinted title band, then draws the title on that band.
     */
    private void drawCategoryBox(Graphics2D g, Source source, Rectangle b, String title) {
        Color accent = source.uiAccentColor();
        g.setColor(new Color(0, 0, 0, 94));
        g.fillRoundRect(b.x + 5, b.y + 7, b.width, b.height, 10, 10);
        g.setPaint(UiTheme.SURFACE);
        g.fillRoundRect(b.x, b.y, b.width, b.height, 9, 9);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 72));
        g.drawRoundRect(b.x, b.y, b.width, b.height, 9, 9);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 48));
        g.fillRoundRect(b.x + 14, b.y + 14, b.width - 28, 34, 8, 8);
        source.drawOutlinedString(g, title, b.x + 26, b.y + 38, UiTheme.SUBHEADING, Color.WHITE, new Color(0, 0, 0, 170));
    }

    /**
     * Selected rows get an accent-tinted fill and a 3 px accent border. The stroke set here stays
     * on g for the drawing that follows.
     */
    private void drawItem(Graphics2D g, Source source, String action, String primary, String secondary, int index, Rectangle b, boolean selected, boolean capturing, int capturingSlot) {
        Color accent = source.uiAccentColor();
        int x = b.x;
        int y = b.y;
        int width = b.width;
        g.setColor(selected ? new Color(42 + accent.getRed() / 5, 48 + accent.getGreen() / 7, 58 + accent.getBlue() / 8) : UiTheme.SURFACE_LOW);
        g.fillRoundRect(x, y, width, b.height, 8, 8);
        g.setColor(selected ? accent : new Color(83, 99, 116));
        g.setStroke(new BasicStroke(selected ? 3f : 1f));
        g.drawRoundRect(x, y, width, b.height, 8, 8);
        g.setFont(UiTheme.BODY_STRONG);
        g.setColor(UiTheme.TEXT_PRIMARY);
        Rectangle first = slotBounds(source, index, 0);
        Rectangle second = slotBounds(source, index, 1);
        // The label's baseline is placed so the top of the text sits 8 px below the row top, and
        // it is fitted to the row width minus 28.
        g.drawString(source.fitText(g, action, Math.max(1, width - 28)), x + 14, y + 8 + g.getFontMetrics().getAscent());
        String[] labels = new String[] {primary, secondary};
        Rectangle[] slots = new Rectangle[] {first, second};
        for (int slot = 0; slot < slots.length; slot++) {
            Rectangle r = slots[slot];
            // The slot being captured is drawn as a tinted box with its centred label instead of a
            // keycap.
            boolean activeSlot = capturing && capturingSlot == slot;
            if (activeSlot) {
                g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 62));
                g.fillRoundRect(r.x, r.y, r.width, r.height, 8, 8);
                source.drawCenteredText(g, source.fitText(g, labels[slot], r.width - 10), r.y + r.height - 7, UiTheme.LABEL, Color.WHITE, r.x, r.width);
            } else {
                source.drawActionKeycap(g, labels[slot], r.x, r.y, r.width);
                // On a selected row that is not capturing, the slot matching bindingSlot gets a 2
                // px accent ring 2 px outside the keycap.
                if (selected && capturingSlot == slot) {
                    g.setColor(accent);
                    g.setStroke(new BasicStroke(2f));
                    g.drawRoundRect(r.x - 2, r.y - 2, r.width + 4, r.height + 4, 7, 7);
                }
            }
        }
    }

    private void drawSeparator(Graphics2D g, Source source, Rectangle row) {
        Color accent = source.uiAccentColor();
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 78));
        g.drawLine(row.x + 8, row.y - 9, row.x + row.width - 8, row.y - 9);
    }

    /**
     * Draws nothing when the category fits in its viewport. Thumb height is viewport² / (viewport
     * + maxScroll), at least 32. For example, 404 and 185 give 277, leaving a 127 px track, and a
     * scroll of 92 puts the thumb 63 px down.
     */
    private void drawScrollbar(Graphics2D g, Source source, int category, Rectangle viewport) {
        int maxScroll = maxScroll(source, category);
        if (maxScroll <= 0) return;
        int barX = viewport.x + viewport.width - 5;
        int thumbH = Math.max(32, viewport.height * viewport.height / (viewport.height + maxScroll));
        int trackH = viewport.height - thumbH;
        int thumbY = viewport.y + (int)Math.round(trackH * Math.min(maxScroll, source.bindingScroll(category)) / (double)maxScroll);
        g.setColor(new Color(255, 255, 255, 28));
        g.fillRoundRect(barX, viewport.y, 3, viewport.height, 3, 3);
        Color accent = source.uiAccentColor();
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 150));
        g.fillRoundRect(barX - 1, thumbY, 5, thumbH, 5, 5);
    }

    /** Geometry and state supplied by the game that owns this isolated renderer. */
    interface Source {
        Rectangle overlayContentBounds();
        int panelFooterY();
        Color uiAccentColor();
        int bindingCount();
        String bindingLabel(int index);
        /**
         * Slot 0 is shown as the primary key and slot 1 as the secondary key.
         */
        String bindingValue(int index, int slot);
        int bindingMenuIndex();
        int bindingSlot();
        /**
         * A pixel offset that is subtracted from the y of every row in that category.
         */
        int bindingScroll(int category);
        boolean waitingForBinding();
        String inputDeviceStatus();
        void drawOverlay(Graphics2D g);
        void drawPanelTitle(Graphics2D g, String title);
        void drawFooterHint(Graphics2D g, String text, int y);
        void drawOutlinedString(Graphics2D g, String text, int x, int y, Font font, Color color, Color outline);
        void drawCenteredText(Graphics2D g, String text, int y, Font font, Color color, int x, int width);
        void drawActionKeycap(Graphics2D g, String text, int x, int y, int width);
        String fitText(Graphics2D g, String text, int maxWidth);
    }
}
