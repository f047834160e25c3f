/*
 * Splits a content rectangle into a row of equipment, lattice and scrapper panels sharing one top
 * and height, with a forge panel spanning the width below them. Sizes scale with the content but
 * have minimums, so small content yields rectangles that extend past it. Compact mode fixes the
 * tab and forge heights at 44. Getters return copies, so callers cannot move the stored
 * rectangles.
 */
package dev.branolio.ui;

import java.awt.Rectangle;

/** Coordinates for the equipment/lattice/scrapper/forge surface. */
public final class GearWorkspaceLayout {
    private final Rectangle equipment;
    private final Rectangle lattice;
    private final Rectangle scrapper;
    private final Rectangle forge;

    public GearWorkspaceLayout(Rectangle content, boolean compact) {
        int panelPad = Math.max(24, (int) Math.round(content.width * 0.020));
        int gap = Math.max(18, (int) Math.round(content.width * 0.014));
        int y = content.y + Math.max(50, (int) Math.round(content.height * 0.073));
        int tabsHeight = compact ? 44 : Math.max(178, (int) Math.round(content.height * 0.245));
        int forgeHeight = Math.max(58, (int) Math.round(content.height * 0.084));
        // The grid takes whatever height is left after the top offset, tabs, forge and one gap,
        // with a minimum of 318. For a 1600 by 1000 content area: 1000 - 73 - 245 - 84 - 22 = 576.
        int gridH = Math.max(318, content.height - (y - content.y)
            - tabsHeight - forgeHeight - gap);
        int availableW = content.width - panelPad * 2 - gap * 2;
        // Equipment and scrapper widths are clamped; the lattice takes the rest.
        int equipW = Math.max(300, Math.min(520, (int) Math.round(availableW * 0.31)));
        int scrapW = Math.max(126, Math.min(168, (int) Math.round(availableW * 0.110)));
        // The lattice minimum of 360 can push the row past the content width when availableW is
        // small.
        int latticeW = Math.max(360, availableW - equipW - scrapW);
        int panelX = content.x + panelPad;

        equipment = new Rectangle(panelX, y, equipW, gridH);
        lattice = new Rectangle(equipment.x + equipment.width + gap, y, latticeW, gridH);
        scrapper = new Rectangle(lattice.x + lattice.width + gap, y, scrapW, gridH);
        int forgeY = y + gridH + gap;
        int viewportBottomPadding = Math.max(38, (int) Math.round(content.height * 0.055));
        // In non-compact mode the forge fills down to the bottom padding rather than using
        // forgeHeight, which only shapes the grid. In the example above it is 1000 - 55 - 671 =
        // 274.
        int finalForgeHeight = compact ? 44 : Math.max(172,
            content.y + content.height - viewportBottomPadding - forgeY);
        forge = new Rectangle(content.x + panelPad, forgeY,
            content.width - panelPad * 2, finalForgeHeight);
    }

    public Rectangle equipment() { return new Rectangle(equipment); }
    public Rectangle lattice() { return new Rectangle(lattice); }
    public Rectangle scrapper() { return new Rectangle(scrapper); }
    public Rectangle forge() { return new Rectangle(forge); }

    public Rectangle sectionFilterEditor() {
        // A 300 px tall panel anchored to the forge's bottom, inset 12 px, but never placed above
        // the equipment panel's top.
        int width = Math.min(560, forge.width - 24);
        int height = 300;
        return new Rectangle(forge.x + 12,
            Math.max(equipment.y, forge.y + forge.height - height),
            width, height);
    }
}
