/*
 * Caches a rendered view as 384-pixel square tiles drawn once at a snapshot pan and zoom, then
 * draws later frames by scaling and offsetting those tiles instead of rendering again.
 * drawInternal maps the viewport back into snapshot coordinates and creates missing tiles on
 * demand through tile. It resets to a new snapshot when the key changes, nothing is cached, or the
 * zoom ratio leaves 0.55 to 1.12. All instances share one static least-recently-used set that caps
 * total tile pixels, so registering a tile in one cache can evict tiles from another.
 */
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class PassiveTreeViewportCache {
    private static final int TILE_SIZE = 384;
    private static final int MAX_TILES = 144;
    /**
     * A reset renders every tile over the padded bounds only when there are 64 or fewer; otherwise
     * it renders just the viewport's tiles plus a one-tile ring.
     */
    private static final int MAX_EAGER_WARM_TILES = 64;
    /**
     * Limits on the ratio of current to snapshot zoom: from a snapshot zoom of 0.5, zoom 0.55
     * still reuses tiles (ratio 1.1) but 0.57 (ratio 1.14) resets.
     */
    private static final double MAX_UPSCALE = 1.12;
    private static final double MIN_DOWNSCALE = 0.55;
    /**
     * 29,360,128 pixels shared by all instances; at 147,456 pixels per 384-pixel tile, 199 tiles
     * fit before the oldest are evicted.
     */
    private static final long MAX_GLOBAL_PIXELS = 28L * 1024L * 1024L;
    /**
     * Access-ordered and used as a set, so iteration starts at the least recently registered or
     * touched tile; it is guarded together with globalPixels by the synchronized static methods.
     */
    private static final Map<Tile, Boolean> GLOBAL_TILES =
            new LinkedHashMap<>(128, 0.75f, true);
    private static long globalPixels;

    /**
     * tile calls this with the tile's bounds as viewport and the snapshot pan and zoom, on a
     * graphics already translated and clipped to that tile.
     */
    interface Renderer {
        void draw(Graphics2D graphics, Rectangle viewport, double panX, double panY, double zoom);
    }

    private static final class Tile {
        final PassiveTreeViewportCache owner;
        final long key;
        final Rectangle bounds;
        final BufferedImage image;

        Tile(PassiveTreeViewportCache owner,
             long key, Rectangle bounds, BufferedImage image) {
            this.owner = owner;
            this.key = key;
            this.bounds = bounds;
            this.image = image;
        }

        long pixels() {
            return (long) image.getWidth() * image.getHeight();
        }

        void flushImage() {
            image.flush();
        }
    }

    private final int minPadding;
    private final int maxPadding;
    private final Map<Long, Tile> tiles =
            new LinkedHashMap<>(MAX_TILES + 1, 0.75f, true);
    /**
     * Snapshot state: the key, the covered area in snapshot coordinates, and the pan and zoom the
     * tiles were rendered at; empty bounds mean nothing is cached and the next draw resets.
     */
    private String key = "";
    private Rectangle bounds = new Rectangle();
    private double panX;
    private double panY;
    private double zoom;

    PassiveTreeViewportCache(int minPadding, int maxPadding) {
        this.minPadding = minPadding;
        this.maxPadding = maxPadding;
    }

    void draw(Graphics2D graphics, Rectangle viewport,
              double panX, double panY, double zoom, double contentOffsetX,
              double contentOffsetY, String key, Renderer renderer) {
        drawInternal(graphics, viewport, panX, panY, zoom,
                contentOffsetX, contentOffsetY, key, null, renderer);
    }

    /**
     * Differs from draw only on reset: the new bounds are the scaled content, starting at offset +
     * pan and at least 1 pixel each way, unioned with the viewport, instead of a padded viewport.
     */
    void drawFullContent(Graphics2D graphics, Rectangle viewport, double panX,
                         double panY, double zoom, double contentOffsetX,
                         double contentOffsetY, int contentWidth,
                         int contentHeight, String key, Renderer renderer) {
        Rectangle content = new Rectangle(
                (int) Math.floor(contentOffsetX + panX),
                (int) Math.floor(contentOffsetY + panY),
                Math.max(1, (int) Math.ceil(contentWidth * zoom)),
                Math.max(1, (int) Math.ceil(contentHeight * zoom)));
        content.add(viewport);
        drawInternal(graphics, viewport, panX, panY, zoom,
                contentOffsetX, contentOffsetY, key, content, renderer);
    }

    private void drawInternal(Graphics2D graphics, Rectangle viewport,
                              double panX, double panY, double zoom,
                              double contentOffsetX, double contentOffsetY,
                              String key, Rectangle oneShotContent,
                              Renderer renderer) {
        // A snapshot point s is drawn at s * scale + drawOffset. If screen position is offset +
        // pan + c * zoom for content point c, this places c where the current pan and zoom expect
        // it. Zoom 0, left by invalidate, falls back to scale 1 so nothing divides by zero.
        double scale = this.zoom <= 0.0
                ? 1.0
                : zoom / this.zoom;
        double drawOffsetX = contentOffsetX + panX
                - scale * (contentOffsetX + this.panX);
        double drawOffsetY = contentOffsetY + panY
                - scale * (contentOffsetY + this.panY);
        Rectangle source = inverseTransformed(
                viewport, scale, drawOffsetX, drawOffsetY);
        // Re-render when the key changes or the cached tiles would be scaled too far.
        if (shouldReset(source, key) || scale > MAX_UPSCALE || scale < MIN_DOWNSCALE) {
            // After a reset the tiles match the current transform, so the identity mapping is
            // used, the needed area is the viewport itself, and warmTiles renders the first set
            // before drawing.
            reset(oneShotContent == null ? expandedBounds(viewport, zoom)
                            : oneShotContent,
                    panX, panY, zoom, key);
            scale = 1.0;
            drawOffsetX = 0.0;
            drawOffsetY = 0.0;
            source = viewport;
            warmTiles(renderer, source);
        } else {
            // Without a reset the covered area only grows, so invalidate and isEmpty see every
            // region drawn since the snapshot.
            bounds.add(source);
        }
        int firstX = Math.floorDiv(source.x, TILE_SIZE);
        int lastX = Math.floorDiv(source.x + source.width - 1, TILE_SIZE);
        int firstY = Math.floorDiv(source.y, TILE_SIZE);
        int lastY = Math.floorDiv(source.y + source.height - 1, TILE_SIZE);
        Shape oldClip = graphics.getClip();
        graphics.clipRect(viewport.x, viewport.y, viewport.width, viewport.height);
        for (int y = firstY; y <= lastY; y++) {
            for (int x = firstX; x <= lastX; x++) {
                Tile tile = tile(x, y, renderer);
                // Edges round outward, floor on the left and top and ceil on the right and bottom,
                // so each tile's right edge is never left of its neighbour's left edge and scaled
                // tiles leave no seams.
                int left = (int) Math.floor(
                        tile.bounds.x * scale + drawOffsetX);
                int top = (int) Math.floor(
                        tile.bounds.y * scale + drawOffsetY);
                int right = (int) Math.ceil((tile.bounds.x + tile.bounds.width)
                        * scale + drawOffsetX);
                int bottom = (int) Math.ceil((tile.bounds.y + tile.bounds.height)
                        * scale + drawOffsetY);
                graphics.drawImage(tile.image, left, top, right, bottom,
                        0, 0, tile.bounds.width, tile.bounds.height, null);
            }
        }
        graphics.setClip(oldClip);
    }

    void invalidate() {
        flushTiles();
        key = "";
        bounds = new Rectangle();
        panX = 0.0;
        panY = 0.0;
        zoom = 0.0;
    }

    /**
     * Drops only tiles that intersect dirty, given in screen coordinates under the current
     * transform; tile re-renders them on the next draw that needs them. It does nothing when
     * nothing is cached.
     */
    void invalidate(Rectangle dirty, double panX, double panY, double zoom,
                    double contentOffsetX, double contentOffsetY) {
        if (dirty == null || dirty.isEmpty()
                || this.bounds.isEmpty() || tiles.isEmpty()) {
            return;
        }
        double scale = this.zoom <= 0.0
                ? 1.0
                : zoom / this.zoom;
        double drawOffsetX = contentOffsetX + panX
                - scale * (contentOffsetX + this.panX);
        double drawOffsetY = contentOffsetY + panY
                - scale * (contentOffsetY + this.panY);
        Rectangle sourceDirty = inverseTransformed(
                dirty, scale, drawOffsetX, drawOffsetY);
        tiles.entrySet().removeIf(entry -> {
            Tile tile = entry.getValue();
            if (tile != null && tile.bounds.intersects(sourceDirty)) {
                releaseGlobal(tile);
                tile.flushImage();
                return true;
            }
            return false;
        });
    }

    boolean isEmpty() {
        return this.bounds.isEmpty() || this.tiles.isEmpty();
    }

    private boolean shouldReset(Rectangle viewport, String key) {
        return this.bounds.isEmpty() || !this.key.equals(key);
    }

    private void reset(Rectangle bounds, double panX, double panY, double zoom,
                       String key) {
        flushTiles();
        this.bounds = bounds;
        this.panX = panX;
        this.panY = panY;
        this.zoom = zoom;
        this.key = key;
    }

    /**
     * On a miss the image is translated so the tile's top-left snapshot point lands at pixel 0,0
     * and is clipped to the tile, so the renderer can draw the whole view and only this tile's
     * part is kept.
     */
    private Tile tile(int tx, int ty, Renderer renderer) {
        long id = tileKey(tx, ty);
        Tile tile = tiles.get(id);
        if (tile != null) {
            touchGlobal(tile);
            return tile;
        }
        Rectangle tileBounds = new Rectangle(
                tx * TILE_SIZE, ty * TILE_SIZE, TILE_SIZE, TILE_SIZE);
        BufferedImage image = RenderImageFactory
                .translucent(tileBounds.width, tileBounds.height);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.translate(-tileBounds.x, -tileBounds.y);
        graphics.setClip(tileBounds.x,
                tileBounds.y, tileBounds.width, tileBounds.height);
        renderer.draw(graphics, tileBounds, panX, panY, zoom);
        graphics.dispose();
        tile = new Tile(this, id, tileBounds, image);
        tiles.put(id, tile);
        // Registering and trimming evict from the least recently used end; the new tile is last in
        // both orders, so it survives to be returned.
        registerGlobal(tile);
        trimLocalBudget();
        return tile;
    }

    private void flushTiles() {
        for (Tile tile : new ArrayList<>(tiles.values())) {
            releaseGlobal(tile);
            tile.flushImage();
        }
        tiles.clear();
    }

    private void warmTiles(Renderer renderer, Rectangle viewport) {
        // Example: a 1920x1080 viewport at 0,0 spans columns 0..4 and rows 0..2; the one-tile ring
        // widens this to 7 x 5 = 35 tiles.
        int firstX = Math.floorDiv(bounds.x, TILE_SIZE);
        int lastX = Math.floorDiv(bounds.x + bounds.width - 1, TILE_SIZE);
        int firstY = Math.floorDiv(bounds.y, TILE_SIZE);
        int lastY = Math.floorDiv(bounds.y + bounds.height - 1, TILE_SIZE);
        long warmedCount = (long) (lastX - firstX + 1)
                * (lastY - firstY + 1);
        if (warmedCount > MAX_EAGER_WARM_TILES) {
            firstX = Math.floorDiv(viewport.x, TILE_SIZE) - 1;
            lastX = Math.floorDiv(viewport.x + viewport.width - 1, TILE_SIZE) + 1;
            firstY = Math.floorDiv(viewport.y, TILE_SIZE) - 1;
            lastY = Math.floorDiv(viewport.y + viewport.height - 1, TILE_SIZE) + 1;
        }
        for (int y = firstY; y <= lastY; y++) {
            for (int x = firstX; x <= lastX; x++) {
                tile(x, y, renderer);
            }
        }
    }

    private Rectangle expandedBounds(Rectangle viewport, double zoom) {
        int padding = padding(viewport, zoom);
        return new Rectangle(
                viewport.x - padding,
                viewport.y - padding,
                viewport.width + padding * 2,
                viewport.height + padding * 2);
    }

    /**
     * factor rises from 0 at zoom 0.35 to 1 at zoom 1.85. With minPadding 200, maxPadding 800, a
     * 1920x1080 viewport and zoom 0.64: factor is about 0.193, minimum is 291 and proportional is
     * 1920 x 0.2496, about 479, so padding is 479. The result is capped at maxPadding, then raised
     * to at least minPadding.
     */
    private int padding(Rectangle viewport, double zoom) {
        double factor = Math.max(0.0, Math.min(1.0, (zoom - 0.35) / 1.50));
        int minimum = (int) Math.round(minPadding * (1.0 + factor * 2.35));
        int proportional = (int) Math.round(Math.max(
                viewport.width, viewport.height) * (0.18 + factor * 0.36));
        return Math.max(minPadding, Math.min(maxPadding,
                Math.max(minimum, proportional)));
    }

    /**
     * x fills the high 32 bits and y the low 32; the mask stops a negative y from sign-extending
     * over x, e.g. (1, -1) gives 0x00000001FFFFFFFF.
     */
    private long tileKey(int x, int y) {
        return ((long) x << 32) ^ (y & 0xffffffffL);
    }

    private void trimLocalBudget() {
        Iterator<Map.Entry<Long, Tile>> iterator = tiles.entrySet().iterator();
        while (tiles.size() > MAX_TILES && iterator.hasNext()) {
            Tile tile = iterator.next().getValue();
            iterator.remove();
            releaseGlobal(tile);
            tile.flushImage();
        }
    }

    /**
     * Runs under the global lock after the tile has left the shared set; it removes the tile
     * locally only if its key still maps to this same object, so a newer tile under that key is
     * kept.
     */
    private void evictFromGlobal(Tile tile) {
        if (tiles.get(tile.key) == tile) {
            tiles.remove(tile.key);
        }
        tile.flushImage();
    }

    /**
     * Adds the tile's pixels, then evicts oldest-first until under the cap or one tile remains,
     * removing each evicted tile from its owner and flushing it.
     */
    private static synchronized void registerGlobal(Tile tile) {
        GLOBAL_TILES.put(tile, Boolean.TRUE);
        globalPixels += tile.pixels();
        Iterator<Map.Entry<Tile, Boolean>> iterator =
                GLOBAL_TILES.entrySet().iterator();
        while (globalPixels > MAX_GLOBAL_PIXELS
                && GLOBAL_TILES.size() > 1 && iterator.hasNext()) {
            Tile oldest = iterator.next().getKey();
            iterator.remove();
            globalPixels -= oldest.pixels();
            oldest.owner.evictFromGlobal(oldest);
        }
    }

    private static synchronized void touchGlobal(Tile tile) {
        GLOBAL_TILES.get(tile);
    }

    /**
     * Subtracts only if the tile was still present, so a tile already evicted globally is not
     * counted twice.
     */
    private static synchronized void releaseGlobal(Tile tile) {
        if (GLOBAL_TILES.remove(tile) != null) {
            globalPixels -= tile.pixels();
        }
    }

    /**
     * Inverts s * scale + offset at both corners and rounds outward, keeping each side at least 1.
     * Example: viewport (0,0,800,600), scale 2 and offset (100,50) give (-50,-25,400,300).
     */
    private Rectangle inverseTransformed(Rectangle viewport, double scale,
                                         double offsetX, double offsetY) {
        double x1 = (viewport.x - offsetX) / scale;
        double y1 = (viewport.y - offsetY) / scale;
        double x2 = (viewport.x + viewport.width - offsetX) / scale;
        double y2 = (viewport.y + viewport.height - offsetY) / scale;
        int left = (int) Math.floor(Math.min(x1, x2));
        int top = (int) Math.floor(Math.min(y1, y2));
        int right = (int) Math.ceil(Math.max(x1, x2));
        int bottom = (int) Math.ceil(Math.max(y1, y2));
        return new Rectangle(left, top,
                Math.max(1, right - left), Math.max(1, bottom - top));
    }
}
