/*
 * Holds one region's zoom limits and its current pan and zoom, plus the press point and starting
 * pan that UiViewportController records while a drag is active.
 */
package dev.branolio.ui;

/** Pan/zoom state for one UI region. Geometry methods live in {@link UiViewportController}. */
public final class UiViewportState {
    public final double defaultZoom;
    public final double minimumZoom;
    public final double maximumZoom;
    public double panX;
    public double panY;
    public double zoom;
    public boolean panning;
    public boolean moved;
    public int pointerStartX;
    public int pointerStartY;
    public double panOriginX;
    public double panOriginY;

    public UiViewportState(double defaultZoom, double minimumZoom, double maximumZoom) {
        // Requires 0 < minimum ≤ default ≤ maximum; the zoom then starts at the default.
        if (minimumZoom <= 0 || maximumZoom < minimumZoom || defaultZoom < minimumZoom || defaultZoom > maximumZoom)
            throw new IllegalArgumentException("invalid viewport zoom range");
        this.defaultZoom = defaultZoom;
        this.minimumZoom = minimumZoom;
        this.maximumZoom = maximumZoom;
        zoom = defaultZoom;
    }
}
