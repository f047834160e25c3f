/*
 * Static pan-and-zoom geometry that mutates a UiViewportState supplied by the caller. A drag
 * gesture runs beginPan, any number of dragTo calls, then endPan, which reports whether the
 * pointer moved far enough to count as a drag rather than a click. zoomAt keeps the content point
 * under the pointer fixed while the zoom changes. Every pan write goes through setPan, which
 * clamps the offset against the view and content sizes.
 */
package dev.branolio.ui;

import java.awt.Rectangle;

/** Pan and zoom geometry operating on a {@link UiViewportState}. */
public final class UiViewportController {
    /**
     * Measured as the sum of horizontal and vertical travel from the press point, so 5 across plus
     * 4 down is 9 and marks the gesture as moved.
     */
    private static final int DRAG_THRESHOLD = 8;

    private UiViewportController() {}

    public static void beginPan(UiViewportState state, int pointerStartX, int pointerStartY) {
        state.panning = true;
        state.moved = false;
        state.pointerStartX = pointerStartX;
        state.pointerStartY = pointerStartY;
        // Drags are computed from this saved origin rather than step by step, so clamping at an
        // edge never accumulates and dragging back restores the exact position.
        state.panOriginX = state.panX;
        state.panOriginY = state.panY;
    }

    public static boolean dragTo(UiViewportState state, Rectangle viewRectangle, int pointerX, int pointerY,
            double contentWidth, double contentHeight) {
        return dragTo(state, viewRectangle, pointerX, pointerY, contentWidth, contentHeight, false);
    }

    /**
     * These content sizes are in view pixels, already multiplied by zoom; zoomAt instead takes
     * unscaled sizes and scales them itself.
     */
    public static boolean dragTo(UiViewportState state, Rectangle viewRectangle, int pointerX, int pointerY,
            double contentWidth, double contentHeight, boolean allowPanPastEdges) {
        // Does nothing unless a gesture is active. Once moved is set, it stays true even if the
        // pointer returns to the start.
        if (!state.panning) return false;
        if (Math.abs(pointerX - state.pointerStartX) + Math.abs(pointerY - state.pointerStartY) > DRAG_THRESHOLD) {
            state.moved = true;
        }
        setPan(state, viewRectangle,
                state.panOriginX + pointerX - state.pointerStartX,
                state.panOriginY + pointerY - state.pointerStartY,
                contentWidth, contentHeight, allowPanPastEdges);
        return true;
    }

    /** @return whether this gesture moved beyond the click threshold */
    public static boolean endPan(UiViewportState state) {
        boolean moved = state.moved;
        state.panning = false;
        state.moved = false;
        return moved;
    }

    public static void zoomAt(UiViewportState state, Rectangle viewRectangle, int pointerX, int pointerY,
            double delta, double contentWidth, double contentHeight) {
        zoomAt(state, viewRectangle, pointerX, pointerY, delta, contentWidth, contentHeight, false);
    }

    public static void zoomAt(UiViewportState state, Rectangle viewRectangle, int pointerX, int pointerY,
            double delta, double contentWidth, double contentHeight, boolean allowPanPastEdges) {
        double previous = state.zoom;
        double next = clamp(previous + delta, state.minimumZoom, state.maximumZoom);
        // At a zoom limit the clamp leaves the zoom unchanged, and the pan is left untouched too.
        if (Math.abs(next - previous) < 0.0001) return;
        // Converts the pointer to unscaled content coordinates under the old zoom. With view x 0,
        // pointer 200, panX -100 and zoom 1, contentX is 300; at zoom 2 the new pan is 200 − 600 =
        // −400 before clamping.
        double contentX = (pointerX - viewRectangle.x - state.panX) / previous;
        double contentY = (pointerY - viewRectangle.y - state.panY) / previous;
        state.zoom = next;
        setPan(state, viewRectangle,
                pointerX - viewRectangle.x - contentX * next,
                pointerY - viewRectangle.y - contentY * next,
                contentWidth * next, contentHeight * next, allowPanPastEdges);
    }

    public static void zoomAtCenter(UiViewportState state, Rectangle viewRectangle, double delta,
            double contentWidth, double contentHeight) {
        zoomAt(state, viewRectangle,
                viewRectangle.x + viewRectangle.width / 2,
                viewRectangle.y + viewRectangle.height / 2,
                delta, contentWidth, contentHeight);
    }

    public static void panBy(UiViewportState state, Rectangle viewRectangle, double deltaX, double deltaY,
            double contentWidth, double contentHeight) {
        setPan(state, viewRectangle, state.panX + deltaX, state.panY + deltaY, contentWidth, contentHeight);
    }

    public static void setPan(UiViewportState state, Rectangle viewRectangle, double x, double y,
            double contentWidth, double contentHeight) {
        setPan(state, viewRectangle, x, y, contentWidth, contentHeight, false);
    }

    public static void setPan(UiViewportState state, Rectangle viewRectangle, double x, double y,
            double contentWidth, double contentHeight, boolean allowPastEdges) {
        // Past-edge mode lets a content edge reach the view center: for a view of 800 and content
        // of 1200 the range is −800 to 400.
        state.panX = allowPastEdges
                ? clamp(x, viewRectangle.width / 2.0 - contentWidth, viewRectangle.width / 2.0)
                : clampPan(x, viewRectangle.width, contentWidth);
        state.panY = allowPastEdges
                ? clamp(y, viewRectangle.height / 2.0 - contentHeight, viewRectangle.height / 2.0)
                : clampPan(y, viewRectangle.height, contentHeight);
    }

    /**
     * Re-applies the standard clamp to the current pan, for example after the view or content size
     * changes.
     */
    public static void clamp(UiViewportState state, Rectangle viewRectangle, double contentWidth, double contentHeight) {
        setPan(state, viewRectangle, state.panX, state.panY, contentWidth, contentHeight);
    }

    public static void reset(UiViewportState state, Rectangle viewRectangle, double baseContentWidth,
            double baseContentHeight) {
        // clampPan always keeps 0 in range, so the pan ends at 0,0 with the content aligned
        // top-left.
        state.zoom = state.defaultZoom;
        setPan(state, viewRectangle, 0, 0,
                baseContentWidth * state.zoom, baseContentHeight * state.zoom);
    }

    private static double clampPan(double value, double viewLength, double contentLength) {
        // Offsets are zero or negative: for a view of 800 and content of 1200 the pan stays within
        // −400 to 0. Content smaller than the view gets a minimum of 0 and is pinned at 0.
        double minimum = Math.min(0, viewLength - contentLength);
        return Math.max(minimum, Math.min(0, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
