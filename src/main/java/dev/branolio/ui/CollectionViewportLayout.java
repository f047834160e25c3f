/*
 * Maps a fixed number of slots onto a column grid inside a viewport, using the pan and zoom held
 * in a UiViewportState. Each pan or zoom call forwards to UiViewportController with the content
 * size, then optionally recenters undersized content, so the state is already adjusted when the
 * call returns. cellBounds recomputes screen rectangles from the state on every call, and slotAt
 * hit-tests against them.
 */
package dev.branolio.ui;

import java.awt.Rectangle;

/** Pan, zoom and cell geometry for collection grids. */
public final class CollectionViewportLayout {
    /**
     * Copied in the constructor and in viewport(), so outside edits to either rectangle do not
     * move the layout.
     */
    private final Rectangle viewport;
    /**
     * Shared with the caller rather than copied; every pan and zoom call writes into it.
     */
    private final UiViewportState state;
    private final int capacity;
    private final int columns;
    private final int cellSize;
    private final int gap;
    /**
     * Floor, in pixels, on the drawn cell size at any zoom.
     */
    private final int minimumRenderedCellSize;
    /** Centers the content on any axis where it is smaller than the viewport. */
    private final boolean centerUndersizedContent;

    public CollectionViewportLayout(Rectangle viewport, UiViewportState state, int capacity,
                                    int columns, int cellSize, int gap) {
        // Defaults to a 42 px minimum cell with centering off.
        this(viewport, state, capacity, columns, cellSize, gap, 42, false);
    }

    public CollectionViewportLayout(Rectangle viewport, UiViewportState state, int capacity,
                                    int columns, int cellSize, int gap, int minimumRenderedCellSize) {
        this(viewport, state, capacity, columns, cellSize, gap, minimumRenderedCellSize, false);
    }

    public CollectionViewportLayout(Rectangle viewport, UiViewportState state, int capacity,
                                    int columns, int cellSize, int gap, int minimumRenderedCellSize,
                                    boolean centerUndersizedContent) {
        if (viewport == null || state == null || capacity < 1 || columns < 1
                || cellSize < 1 || gap < 0) {
            throw new IllegalArgumentException("Collection viewport requires valid geometry and state");
        }
        this.viewport = new Rectangle(viewport);
        this.state = state;
        this.capacity = capacity;
        this.columns = columns;
        this.cellSize = cellSize;
        this.gap = gap;
        // Not validated above; values below 1 are raised to 1 instead.
        this.minimumRenderedCellSize = Math.max(1, minimumRenderedCellSize);
        this.centerUndersizedContent = centerUndersizedContent;
    }

    public Rectangle viewport() {
        return new Rectangle(viewport);
    }

    public UiViewportState state() {
        return state;
    }

    public int capacity() {
        return capacity;
    }

    public Rectangle cellBounds(int slot) {
        if (slot < 0 || slot >= capacity) return new Rectangle();
        int logicalSize = cellSize + gap;
        // Spacing scales with zoom, but size is floored, so cells can overlap at low zoom. For
        // example, cellSize 64, gap 8 and zoom 0.5 give a spacing of round(72*0.5) = 36 but a size
        // of max(42, 32) = 42.
        int renderedSize = Math.max(minimumRenderedCellSize, (int) Math.round(cellSize * state.zoom));
        // Column is slot % columns and row is slot / columns, each offset by the rounded pan.
        int x = viewport.x + (int) Math.round(state.panX) + slot % columns * (int) Math.round(logicalSize * state.zoom);
        int y = viewport.y + (int) Math.round(state.panY) + slot / columns * (int) Math.round(logicalSize * state.zoom);
        return new Rectangle(x, y, renderedSize, renderedSize);
    }

    /** Hit-test the rendered cell, not merely the original unscaled grid footprint. */
    public int slotAt(int x, int y) {
        // Points outside the viewport miss even if a cell extends there; where cells overlap, the
        // lowest slot wins.
        if (!viewport.contains(x, y)) return -1;
        for (int slot = 0; slot < capacity; slot++) {
            if (cellBounds(slot).contains(x, y)) return slot;
        }
        return -1;
    }

    public double unscaledContentWidth() {
        return columns * cellSize + Math.max(0, columns - 1) * gap;
    }

    public double unscaledContentHeight() {
        // Ceiling division gives the row count, with at least one row.
        int rows = Math.max(1, (capacity + columns - 1) / columns);
        return rows * cellSize + Math.max(0, rows - 1) * gap;
    }

    /** Clamps the pan to the zoomed content size and recenters undersized content if enabled. */
    public void clamp() {
        // Clamp, drag and panBy pass zoomed sizes, while zoomAt, zoomAtCenter and reset pass
        // unscaled ones.
        UiViewportController.clamp(state, viewport,
                unscaledContentWidth() * state.zoom,
                unscaledContentHeight() * state.zoom);
        // Runs after the controller, so centering overrides its clamped pan on any undersized
        // axis.
        centerUndersizedContent();
    }

    public void beginPan(int startX, int startY) {
        UiViewportController.beginPan(state, startX, startY);
    }

    public boolean dragTo(int x, int y) {
        boolean changed = UiViewportController.dragTo(state, viewport, x, y,
                unscaledContentWidth() * state.zoom, unscaledContentHeight() * state.zoom);
        centerUndersizedContent();
        return changed;
    }

    public boolean endPan() {
        return UiViewportController.endPan(state);
    }

    public void zoomAt(int pointerX, int pointerY, double factor) {
        UiViewportController.zoomAt(state, viewport, pointerX, pointerY, factor,
                unscaledContentWidth(), unscaledContentHeight());
        centerUndersizedContent();
    }

    public void zoomAtCenter(double factor) {
        UiViewportController.zoomAtCenter(state, viewport, factor,
                unscaledContentWidth(), unscaledContentHeight());
        centerUndersizedContent();
    }

    public void reset() {
        UiViewportController.reset(state, viewport, unscaledContentWidth(), unscaledContentHeight());
        centerUndersizedContent();
    }

    public void panBy(double dx, double dy) {
        UiViewportController.panBy(state, viewport, dx, dy,
                unscaledContentWidth() * state.zoom, unscaledContentHeight() * state.zoom);
        centerUndersizedContent();
    }

    private void centerUndersizedContent() {
        if (!centerUndersizedContent) return;
        double contentWidth = unscaledContentWidth() * state.zoom;
        double contentHeight = unscaledContentHeight() * state.zoom;
        // The pan is relative to the viewport origin because cellBounds adds viewport.x. For
        // example, a width of 400 and content of 300 give panX 50.
        if (contentWidth < viewport.width) state.panX = (viewport.width - contentWidth) / 2.0;
        if (contentHeight < viewport.height) state.panY = (viewport.height - contentHeight) / 2.0;
    }
}
