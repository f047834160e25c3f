/*
 * Draws the scrollable crafting output grid. Each visible card shows a gear mod or map item icon,
 * a count badge for its group's canonical rarity, and a search highlight or dim. Item data,
 * geometry, scroll state and text helpers all come from the Source callback. Icons and the search
 * and scroll decorations go to the three injected drawers. drawList clamps the scroll before
 * reading any bounds and clips the rows to the viewport. It then restores the earlier clip before
 * drawing the scroll indicator, so the indicator is not limited to the viewport.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

final class NexusCraftingOutputRenderer {
    private final GearModIconDrawer gearModIconDrawer;
    private final MapItemIconDrawer mapItemIconDrawer;
    private final WorkspaceNavigationRenderer navigationRenderer;

    NexusCraftingOutputRenderer(GearModIconDrawer gearModIconDrawer,
                                MapItemIconDrawer mapItemIconDrawer,
                                WorkspaceNavigationRenderer navigationRenderer) {
        this.gearModIconDrawer = gearModIconDrawer;
        this.mapItemIconDrawer = mapItemIconDrawer;
        this.navigationRenderer = navigationRenderer;
    }

    /**
     * The scroll is clamped before anything else so that the viewport, row bounds and scroll value
     * read afterwards all use an offset that is already in range.
     */
    void drawList(Graphics2D g, Source source) {
        source.clampOutputScroll();
        Rectangle viewport = source.outputViewportBounds();
        Shape oldClip = g.getClip();
        g.setClip(viewport);
        int count = source.outputItemCount();
        for (int i = 0; i < count; i++) {
            Rectangle row = source.outputItemBounds(i);
            // Skip rows entirely outside the visible viewport.
            if (row.y + row.height < viewport.y || row.y > viewport.y + viewport.height) {
                continue;
            }
            // The tab is read for each row. The gear tab draws gear mod types, and every other tab
            // value draws map item types for the same index.
            if (source.outputTab() == NexusCraftingRules.TAB_GEAR) {
                drawGearModRow(g, source, row, i, source.outputGearModType(i));
            } else {
                drawMapItemRow(g, source, row, i, source.outputMapItemType(i));
            }
        }
        // The empty message is centred across the viewport width, 52 px below its top, and is
        // still inside the viewport clip.
        if (count == 0) {
            source.drawCenteredText(g, Text.t("crafting.outputEmpty"), viewport.y + 52, new Font("Arial", Font.BOLD, 13), new Color(154, 168, 182), viewport.x, viewport.width);
        }
        g.setClip(oldClip);
        drawScrollbar(g, source);
    }

    /**
     * The search treatment is painted last so the dim or highlight sits on top of the base, icon
     * and count badge. The icon is centred horizontally, 34 px below the card top.
     */
    private void drawGearModRow(Graphics2D g, Source source, Rectangle r, int index, GearModType type) {
        boolean matches = source.outputGroupMatchesSearch(index);
        drawCardBase(g, r, type.color, matches);
        gearModIconDrawer.draw(g, type, r.x + r.width / 2, r.y + 34, 26);
        drawSingleGearModCount(g, source, r, index, type);
        drawSearchTreatment(g, source, r, matches);
    }

    /**
     * Only the canonical rarity is counted. The badge is 24 px tall, flush with the card's bottom
     * edge, and at least 38 px wide. For example, a 40 px card gives max(38, 28) = 38, which
     * overhangs the 6 px inset. A zero count switches to a fainter fill, a grey border at alpha 80
     * and grey text.
     */
    private void drawSingleGearModCount(Graphics2D g, Source source, Rectangle r, int index, GearModType type) {
        int count = source.outputRarityCount(index, GearModStack.CANONICAL_RARITY);
        int width = Math.max(38, r.width - 12);
        int x = r.x + 6;
        int y = r.y + r.height - 24;
        g.setColor(count > 0 ? new Color(15, 22, 28, 220) : new Color(15, 18, 23, 132));
        g.fillRoundRect(x, y, width, 24, 7, 7);
        Color rarityColor = count > 0 ? type.color : new Color(88, 98, 110);
        g.setColor(new Color(rarityColor.getRed(), rarityColor.getGreen(), rarityColor.getBlue(), count > 0 ? 175 : 80));
        g.drawRoundRect(x, y, width, 24, 7, 7);
        source.drawCenteredText(g, "x" + count, y + 16, new Font("Arial", Font.BOLD, 10), count > 0 ? Color.WHITE : new Color(122, 132, 144), x, width);
    }

    private void drawMapItemRow(Graphics2D g, Source source, Rectangle r, int index, MapItemType type) {
        boolean matches = source.outputGroupMatchesSearch(index);
        Color color = MapItemIconRenderer.color(type);
        drawCardBase(g, r, color, matches);
        mapItemIconDrawer.draw(g, type, r.x + r.width / 2, r.y + 34, 28);
        drawSingleMapModCount(g, source, r, index, color);
        drawSearchTreatment(g, source, r, matches);
    }

    /**
     * This matches the gear badge except for its height, which is 18 px instead of 24. That leaves
     * a 6 px gap above the card bottom, and the baseline moves to y + 13. The border colour is the
     * map item colour passed in by the caller.
     */
    private void drawSingleMapModCount(Graphics2D g, Source source, Rectangle r, int index, Color color) {
        int count = source.outputRarityCount(index, MapItemStack.CANONICAL_MODIFIER_RARITY);
        int x = r.x + 6;
        int y = r.y + r.height - 24;
        int width = Math.max(38, r.width - 12);
        g.setColor(count > 0 ? new Color(15, 22, 28, 220) : new Color(15, 18, 23, 132));
        g.fillRoundRect(x, y, width, 18, 7, 7);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), count > 0 ? 175 : 80));
        g.drawRoundRect(x, y, width, 18, 7, 7);
        source.drawCenteredText(g, "x" + count, y + 13, new Font("Arial", Font.BOLD, 10), count > 0 ? Color.WHITE : new Color(122, 132, 144), x, width);
    }

    /**
     * A matching card gets border alpha 220 and a 2 px stroke; any other card gets alpha 150 and 1
     * px. The stroke stays set on g for whatever is drawn next.
     */
    private void drawCardBase(Graphics2D g, Rectangle r, Color color, boolean matches) {
        g.setColor(new Color(22, 28, 36));
        g.fillRoundRect(r.x, r.y, r.width, r.height, 8, 8);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), matches ? 220 : 150));
        g.setStroke(new BasicStroke(matches ? 2f : 1f));
        g.drawRoundRect(r.x, r.y, r.width, r.height, 8, 8);
    }

    /**
     * A matching card is highlighted whether or not a search is active. A non-matching card is
     * dimmed only during an active search, and otherwise gets neither treatment.
     */
    private void drawSearchTreatment(Graphics2D g, Source source, Rectangle r, boolean matches) {
        if (source.isSearchActive(source.searchText()) && !matches) {
            navigationRenderer.drawSearchDim(g, r);
        } else if (matches) {
            navigationRenderer.drawSearchMatch(g, r, false);
        }
    }

    /**
     * The viewport is read again here, after the clip has been restored. The scroll offset and
     * total content height let the indicator size and place its thumb.
     */
    private void drawScrollbar(Graphics2D g, Source source) {
        Rectangle viewport = source.outputViewportBounds();
        int contentHeight = source.outputContentHeight();
        navigationRenderer.drawScrollIndicator(g, viewport, source.outputScroll(), contentHeight);
    }

    interface GearModIconDrawer {
        void draw(Graphics2D g, GearModType type, int cx, int cy, int radius);
    }

    interface MapItemIconDrawer {
        void draw(Graphics2D g, MapItemType type, int cx, int cy, int radius);
    }

    interface Source {
        int outputTab();

        int outputItemCount();

        Rectangle outputViewportBounds();

        Rectangle outputItemBounds(int index);

        int outputContentHeight();

        int outputScroll();

        void clampOutputScroll();

        GearModType outputGearModType(int index);

        MapItemType outputMapItemType(int index);

        int outputRarityCount(int index, Rarity rarity);

        String searchText();

        boolean isSearchActive(String text);

        boolean outputGroupMatchesSearch(int index);

        String fitText(Graphics2D g, String text, int maxWidth);

        void drawCenteredText(Graphics2D g, String text, int baseline, Font font, Color color, int x, int width);

        void drawOutlinedString(Graphics2D g, String text, int x, int y, Font font, Color fill, Color outline);
    }
}
