/*
 * Computes window rectangles that fit the available screens. It finds a display's usable bounds
 * without its insets and centres a size in an area. When too little of a requested window would
 * show, it moves it back into a fallback area. All methods are static and hold no state.
 */
package dev.branolio.render;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;

public final class WindowPlacementService {
    private static final int EDGE_MARGIN = 24;
    private static final double MIN_VISIBLE_FRACTION = 0.4;

    private WindowPlacementService() {
    }

    public static Rectangle usableBounds(GraphicsConfiguration configuration) {
        // Works on a copy, so the inset adjustments never touch the Rectangle obtained from the
        // configuration.
        Rectangle bounds = new Rectangle(configuration.getBounds());
        try {
            Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
            bounds.x += insets.left;
            bounds.y += insets.top;
            // Width and height stay at least 1 even if the insets cover the whole screen.
            bounds.width = Math.max(1, bounds.width - insets.left - insets.right);
            bounds.height = Math.max(1, bounds.height - insets.top - insets.bottom);
        } catch (RuntimeException ignored) {
            // Screen insets are advisory; the full device bounds are still a safe fallback.
        }
        return bounds;
    }

    public static Rectangle centered(Rectangle area, int width, int height) {
        // Size is clamped to the area first. An 800x600 request in a 1920x1080 area at (0, 0)
        // gives (560, 240, 800, 600).
        int safeWidth = Math.max(1, Math.min(width, area.width));
        int safeHeight = Math.max(1, Math.min(height, area.height));
        return new Rectangle(
            area.x + (area.width - safeWidth) / 2,
            area.y + (area.height - safeHeight) / 2,
            safeWidth,
            safeHeight
        );
    }

    public static Rectangle ensureVisible(Rectangle requested, Rectangle fallbackArea, GraphicsDevice[] devices) {
        // The size is fitted to the fallback area before the check, while the requested position
        // is kept.
        Rectangle normalized = fitSize(requested, fallbackArea);
        if (hasSufficientVisibleArea(normalized, devices)) {
            return normalized;
        }
        // A rejected window moves to the fallback area's corner, indented by up to 24 pixels per
        // axis. The indent is smaller when the window leaves less room than that.
        int x = fallbackArea.x + Math.min(EDGE_MARGIN, Math.max(0, fallbackArea.width - normalized.width));
        int y = fallbackArea.y + Math.min(EDGE_MARGIN, Math.max(0, fallbackArea.height - normalized.height));
        return new Rectangle(x, y, normalized.width, normalized.height);
    }

    public static boolean hasVisibleArea(Rectangle rectangle, GraphicsDevice[] devices) {
        if (rectangle == null || rectangle.width <= 0 || rectangle.height <= 0 || devices == null) {
            return false;
        }
        for (GraphicsDevice device : devices) {
            if (device == null || device.getDefaultConfiguration() == null) {
                continue;
            }
            // Any overlap with a device's full bounds counts, however small, and insets are not
            // excluded here.
            if (!rectangle.intersection(device.getDefaultConfiguration().getBounds()).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasSufficientVisibleArea(Rectangle rectangle, GraphicsDevice[] devices) {
        long windowArea = Math.max(1L, (long) rectangle.width * rectangle.height);
        long visibleArea = 0L;
        if (devices != null) {
            for (GraphicsDevice device : devices) {
                if (device == null || device.getDefaultConfiguration() == null) {
                    continue;
                }
                Rectangle intersection = rectangle.intersection(usableBounds(device.getDefaultConfiguration()));
                if (!intersection.isEmpty()) {
                    // Only the largest overlap with a single display is kept, not the sum across
                    // displays.
                    visibleArea = Math.max(visibleArea, (long) intersection.width * intersection.height);
                }
            }
        }
        // At least 40% must show: a 1000x800 window needs 320000 visible pixels on one display.
        return visibleArea >= Math.round(windowArea * MIN_VISIBLE_FRACTION);
    }

    private static Rectangle fitSize(Rectangle requested, Rectangle area) {
        int width = Math.max(1, Math.min(requested.width, area.width));
        int height = Math.max(1, Math.min(requested.height, area.height));
        return new Rectangle(requested.x, requested.y, width, height);
    }
}
