/*
 * Paints a grid of collection cells into a CollectionViewportLayout, one card per visible slot,
 * layering section labels, section-edit highlights, search overlays and selection ticks on top.
 * Callers pass everything through a Request: item lists, slot lookups, selection and search
 * predicates, and a CardPainter that draws each card. drawContent clamps the layout, maps items by
 * absolute slot, and walks the layout's capacity with slotOffset added. It restores the caller's
 * clip when done. draw adds the storage viewport frame after the content.
 */
import dev.branolio.ui.CollectionViewportLayout;
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

final class CollectionWorkspacePresenter<T> {
    /**
     * Called once per visible cell. item is null for an empty slot, and section is whatever the
     * Request's section function returns for that slot.
     */
    interface CardPainter<T> {
        void draw(Graphics2D graphics,
                  Rectangle bounds,
                  T item,
                  boolean selected,
                  GearLatticeSection section);
    }

    /**
     * Bundles every input for one paint pass. slotOffset turns a cell index into an absolute slot.
     * The selection and search callbacks decide which overlays each cell receives.
     */
    record Request<T>(CollectionViewportLayout layout,
                      List<T> items,
                      ToIntFunction<T> slot,
                      int slotOffset,
                      Function<Integer, GearLatticeSection> section,
                      Predicate<T> selected,
                      IntPredicate selectedSlot,
                      Predicate<T> searchMatch,
                      boolean searchActive,
                      boolean sectionEditing,
                      Set<Integer> selectedSectionSlots,
                      Color accent,
                      CardPainter<T> cardPainter) {
        /**
         * Every reference is checked except the primitives. A missing callback therefore fails
         * when the Request is built, not midway through painting.
         */
        Request {
            if (layout == null || items == null || slot == null
                    || section == null || selected == null
                    || selectedSlot == null
                    || searchMatch == null || selectedSectionSlots == null
                    || accent == null || cardPainter == null) {
                throw new IllegalArgumentException(
                        "Collection presentation requires complete ownership callbacks");
            }
        }
    }

    /**
     * Content is painted first so the frame drawn afterwards sits on top of the cells.
     */
    void draw(Graphics2D graphics, Request<T> request) {
        drawContent(graphics, request, true);
        UiVisualLanguage.drawViewportFrame(graphics,
                request.layout().viewport(),
                UiVisualLanguage.Role.STORAGE,
                request.accent());
    }

    /**
     * The two-argument form always clips painting to the layout viewport.
     */
    void drawContent(Graphics2D graphics, Request<T> request) {
        drawContent(graphics, request, true);
    }

    void drawContent(Graphics2D graphics,
                     Request<T> request,
                     boolean clipToViewport) {
        CollectionViewportLayout layout = request.layout();
        // Clamped before capacity and cellBounds are read, so the loop uses the layout's corrected
        // state.
        layout.clamp();
        // Slots are looked up through a map built once per pass rather than by scanning the list
        // for every cell.
        Map<Integer, T> byAbsoluteSlot = indexItemsBySlot(
                request.items(), request.slot());
        Shape previousClip = graphics.getClip();
        // Clip intersects with any clip the caller already set. It never widens it.
        if (clipToViewport) graphics.clip(layout.viewport());
        for (int index = 0; index < layout.capacity(); index++) {
            // For example, with slotOffset 40, cell index 0 shows absolute slot 40. Empty slots
            // still get a card painted with a null item.
            int absoluteSlot = index + request.slotOffset();
            T item = byAbsoluteSlot.get(absoluteSlot);
            GearLatticeSection section = request.section()
                    .apply(absoluteSlot);
            Rectangle tile = layout.cellBounds(index);
            // A cell counts as selected if its slot is selected or its item is. The same test is
            // repeated below for the corner ticks.
            request.cardPainter().draw(graphics,
                    tile,
                    item,
                    request.selectedSlot().test(absoluteSlot) ||
                            (item != null && request.selected().test(item)),
                    section);
            drawSectionIdentity(graphics, tile, absoluteSlot, section);
            if (request.sectionEditing() &&
                    request.selectedSectionSlots().contains(absoluteSlot)) {
                drawSectionSelection(graphics, tile);
            }
            // Overlays apply only to occupied cells during a search. Matches get a gold tint and
            // non-matches are darkened.
            if (item != null && request.searchActive()) {
                if (request.searchMatch().test(item)) {
                    drawSearchMatch(graphics, tile);
                } else {
                    drawSearchDim(graphics, tile);
                }
            }
            // Ticks are drawn last, so a selected cell stays marked even when the search dim
            // covers it.
            if (request.selectedSlot().test(absoluteSlot) ||
                    (item != null && request.selected().test(item))) {
                drawPersistentSelection(graphics, tile);
            }
        }
        // Restores the clip saved before the loop, including when clipToViewport was false.
        graphics.setClip(previousClip);
    }

    /**
     * Dual-stroke corner ticks. No fill, no count badge.
     */
    static void drawPersistentSelection(Graphics2D graphics, Rectangle tile) {
        // Works on a copy, so the stroke and color set here do not leak into the caller's
        // graphics.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            int inset = 5;
            // Arm length is a fifth of the width, limited to 6 through 14. Width 100 gives 20,
            // capped to 14. Width 20 gives 4, raised to 6.
            int arm = Math.max(6, Math.min(14, tile.width / 5));
            int l = tile.x + inset;
            int r = tile.x + tile.width - inset;
            int t = tile.y + inset;
            int b = tile.y + tile.height - inset;
            Path2D path = new Path2D.Double();
            path.moveTo(l, t + arm); path.lineTo(l, t); path.lineTo(l + arm, t);
            path.moveTo(r - arm, t); path.lineTo(r, t); path.lineTo(r, t + arm);
            path.moveTo(l, b - arm); path.lineTo(l, b); path.lineTo(l + arm, b);
            path.moveTo(r - arm, b); path.lineTo(r, b); path.lineTo(r, b - arm);

            // A wide dark stroke under a narrower white one keeps the ticks readable on both light
            // and dark cards.
            g.setColor(new Color(0, 0, 0, 240));
            g.setStroke(new BasicStroke(6f));
            g.draw(path);
            g.setColor(Color.WHITE);
            g.setStroke(new BasicStroke(3f));
            g.draw(path);
        } finally {
            g.dispose();
        }
    }

    private Map<Integer, T> indexItemsBySlot(List<T> items,
                                             ToIntFunction<T> slotProvider) {
        // Initial capacity is twice the item count, with a floor of 16, so the map needs little or
        // no resizing during the fill.
        Map<Integer, T> byAbsoluteSlot = new HashMap<>(Math.max(16, items.size() * 2));
        // When two items report the same slot, the later item in the list replaces the earlier
        // one.
        for (T item : items) byAbsoluteSlot.put(slotProvider.applyAsInt(item), item);
        return byAbsoluteSlot;
    }

    private void drawSectionIdentity(Graphics2D graphics,
                                     Rectangle tile,
                                     int absoluteSlot,
                                     GearLatticeSection section) {
        if (section == null) return;
        // The label goes only on the section's lowest slot. An empty slot set gives -1, which
        // matches only an absolute slot of -1.
        int leftmost = section.slots.stream().mapToInt(Integer::intValue).min().orElse(-1);
        if (leftmost != absoluteSlot) return;
        // Font size is a eleventh of the tile width with a floor of 8. For example, width 110
        // gives 10 and width 60 gives 8.
        graphics.setFont(new Font("Arial", Font.BOLD, Math.max(8, tile.width / 11)));
        String label = fit(graphics, section.name, tile.width - 10);
        int x = tile.x + 6;
        int y = tile.y + 13;
        // Drawing the label four times at one-pixel offsets in dark color forms an outline behind
        // the light text drawn last.
        graphics.setColor(new Color(0, 0, 0, 220));
        graphics.drawString(label, x - 1, y);
        graphics.drawString(label, x + 1, y);
        graphics.drawString(label, x, y - 1);
        graphics.drawString(label, x, y + 1);
        graphics.setColor(new Color(248, 250, 252, 230));
        graphics.drawString(label, x, y);
    }

    private void drawSectionSelection(Graphics2D graphics, Rectangle tile) {
        // A translucent fill plus a solid 3-pixel border marks the slots picked while editing
        // sections.
        graphics.setColor(new Color(247, 205, 92, 58));
        graphics.fillRoundRect(tile.x, tile.y, tile.width, tile.height, 8, 8);
        graphics.setColor(new Color(247, 205, 92));
        graphics.setStroke(new BasicStroke(3f));
        graphics.drawRoundRect(tile.x, tile.y, tile.width, tile.height, 8, 8);
    }

    private void drawSearchDim(Graphics2D graphics, Rectangle tile) {
        // The near-opaque dark fill pushes non-matching items back while search is active.
        graphics.setColor(new Color(4, 7, 11, 168));
        graphics.fillRoundRect(tile.x, tile.y, tile.width, tile.height, 8, 8);
    }

    private void drawSearchMatch(Graphics2D graphics, Rectangle tile) {
        // Inset by one pixel so the gold border sits just inside the tile edge.
        graphics.setColor(new Color(247, 205, 92, 58));
        graphics.fillRoundRect(tile.x + 1, tile.y + 1,
                tile.width - 2, tile.height - 2, 8, 8);
        graphics.setColor(new Color(247, 205, 92, 210));
        graphics.setStroke(new BasicStroke(2f));
        graphics.drawRoundRect(tile.x + 1, tile.y + 1,
                tile.width - 2, tile.height - 2, 8, 8);
    }

    /**
     * Persistent corner ticks plus a compact ready badge, anchored
     * bottom-right or top-center within the cell.
     */
    static void drawReadyModifier(Graphics2D graphics, Rectangle tile, boolean rightAligned) {
        // Ready cells reuse the selection ticks, then add the badge on top.
        drawPersistentSelection(graphics, tile);
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            // Clipping to the tile keeps a badge wider than a narrow cell from spilling into its
            // neighbors.
            g.clip(tile);
            g.setFont(UiTheme.LABEL);
            String text = Text.t("forge.modifier.ready");
            int badgeWidth = g.getFontMetrics().stringWidth(text) + 8;
            int badgeHeight = g.getFontMetrics().getHeight();
            // With rightAligned, the badge sits 8 pixels from the right and 4 from the bottom.
            // Otherwise it is centered horizontally, 2 pixels below the top.
            int x = rightAligned ? tile.x + tile.width - badgeWidth - 8
                    : tile.x + (tile.width - badgeWidth) / 2;
            int y = rightAligned ? tile.y + tile.height - badgeHeight - 4
                    : tile.y + 2;
            g.setColor(Color.BLACK);
            g.fillRoundRect(x, y, badgeWidth, badgeHeight, 4, 4);
            g.setColor(Color.WHITE);
            g.drawString(text, x + 4, y + g.getFontMetrics().getAscent());
        } finally {
            g.dispose();
        }
    }

    /**
     * Returns text unchanged if it fits. Otherwise it drops one trailing character at a time until
     * text plus "..." fits. If nothing fits, the result is just "...", and null text becomes an
     * empty string.
     */
    private String fit(Graphics2D graphics, String text, int maxWidth) {
        String safe = text == null ? "" : text;
        if (graphics.getFontMetrics().stringWidth(safe) <= maxWidth) return safe;
        while (!safe.isEmpty() && graphics.getFontMetrics()
                .stringWidth(safe + "...") > maxWidth) {
            safe = safe.substring(0, safe.length() - 1);
        }
        return safe + "...";
    }
}
