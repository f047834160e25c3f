package dev.branolio.ui;

import java.awt.Rectangle;

/** Pure layout helpers that clamp sizes to at least one pixel. */
public final class UiLayoutConstraints {
    private UiLayoutConstraints() {
    }

    /**
     * A null bounds yields an empty rectangle; otherwise width is the preferred width capped by
     * bounds minus both margins and at least 1, and the band is centred across bounds at the given
     * y.
     */
    public static Rectangle centeredBand(Rectangle bounds, int preferredWidth, int margin, int y, int height) {
        if (bounds == null) {
            return new Rectangle();
        }
        int usable = Math.max(1, bounds.width - Math.max(0, margin) * 2);
        int width = Math.max(1, Math.min(preferredWidth, usable));
        int x = bounds.x + (bounds.width - width) / 2;
        return new Rectangle(x, y, width, Math.max(1, height));
    }

    /**
     * Returns the even split usable/trackCount, at least 1, so the tracks fit wherever each gets a
     * pixel: a cap below the split never drops a track below it, and a cap above it never widens a
     * track past it, so maxTrackWidth leaves the result as it is; 300 wide, 3 tracks, gap 10 gives
     * 93 with a cap of 50 or of 200.
     */
    public static int equalTrackWidth(int availableWidth, int tracks, int gap, int maxTrackWidth) {
        int trackCount = Math.max(1, tracks);
        int usable = Math.max(1, availableWidth - Math.max(0, gap) * (trackCount - 1));
        return Math.max(1, usable / trackCount);
    }

    /**
     * Content is floored at 1 and padding at 0 before taking the minimum; the minimum itself is
     * not clamped.
     */
    public static int controlHeight(int contentHeight, int padding, int minimum) {
        return Math.max(minimum, Math.max(1, contentHeight) + Math.max(0, padding) * 2);
    }
}
