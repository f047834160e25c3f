package dev.branolio.ui;

import java.awt.Rectangle;

/**
 * Layout of the Character overview: a hero column with an insights panel beneath it, and to its
 * right a colors strip above a two-by-two grid of sections, all within one body rectangle.
 */
public final class CharacterOverviewLayout {
    private final Rectangle body;
    private final int gap = 16;
    private final int heroWidth;

    public CharacterOverviewLayout(Rectangle overlay) {
        // The overlay keeps a 24-pixel side margin, 126 pixels above the body and 20 below it.
        body = new Rectangle(overlay.x + 24, overlay.y + 126, overlay.width - 48, overlay.height - 146);
        // Hero width is a third of the body, capped at 380.
        heroWidth = Math.min(380, body.width / 3);
    }

    /** Left column above the insights panel. */
    public Rectangle hero() {
        // 186 is the 170-pixel insights panel plus the 16-pixel gap.
        return new Rectangle(body.x, body.y, heroWidth, body.height - 186);
    }

    /** Strip to the right of the hero column. */
    public Rectangle colors() {
        return new Rectangle(body.x + heroWidth + gap, body.y, body.width - heroWidth - gap, 98);
    }

    /** Cells of a uniform two-by-two grid below the colors strip. */
    public Rectangle section(int index) {
        Rectangle colors = colors();
        int grid = colors.y + colors.height + gap;
        // Two rows share the height under the colors strip with one gap between them and a gap at
        // the bottom.
        int sectionHeight = (body.y + body.height - grid - gap) / 2;
        int sectionWidth = (colors.width - gap) / 2;
        // Index 0 and 1 form the top row, 2 and 3 the bottom row; indices past 3 fall below the
        // grid.
        return new Rectangle(colors.x + (index % 2) * (sectionWidth + gap),
                grid + (index / 2) * (sectionHeight + gap), sectionWidth, sectionHeight);
    }

    public Rectangle insights() {
        return new Rectangle(body.x, body.y + body.height - 170, heroWidth, 170);
    }

    public Rectangle reading() {
        return new Rectangle(body);
    }
}
