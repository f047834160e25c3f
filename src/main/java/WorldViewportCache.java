/*
 * Keeps an opaque off-screen image of the world that extends past the viewport by padding on every
 * side, and blits it at the camera offset so the world is re-rendered only when needed. A rebuild
 * happens when the buffer is missing, its size no longer matches, the content key changes, or the
 * camera nears the buffer edge. A rebuild reuses pixels with copyArea where it can and repaints
 * only the exposed strips. Regions marked through redrawWorldRegion are queued as one union
 * rectangle in buffer coordinates and repainted on the next draw or rebuild.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

final class WorldViewportCache {
    /**
     * The callback gets the buffer's world origin and size and must draw world point (originX,
     * originY) at buffer pixel (0, 0); partial repaints limit its output only by clip.
     */
    interface Renderer {
        void draw(Graphics2D g2, int originX, int originY, int width, int height);
    }

    private final int viewportWidth;
    private final int viewportHeight;
    private final int padding;
    private final int step;
    private BufferedImage image;
    private Rectangle pendingDirty;
    /**
     * An empty key together with MIN_VALUE origins means that no buffer has been built yet.
     */
    private String key = "";
    private int originX = Integer.MIN_VALUE;
    private int originY = Integer.MIN_VALUE;
    private boolean lastRebuilt = false;
    private long lastRebuildNanos = 0L;
    private long lastBlitNanos = 0L;

    WorldViewportCache(int viewportWidth, int viewportHeight, int padding, int step) {
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        this.padding = padding;
        this.step = step;
    }

    /**
     * Resets the timings on every call. The steps run in order: rebuild if needed (which consumes
     * any pending dirty region), repaint what is still dirty, then blit.
     */
    void draw(Graphics2D g2, double cameraX, double cameraY, String key, Renderer renderer) {
        lastRebuilt = false;
        lastRebuildNanos = 0L;
        lastBlitNanos = 0L;
        int bufferWidth = viewportWidth + padding * 2;
        int bufferHeight = viewportHeight + padding * 2;
        if (image == null || image.getWidth() != bufferWidth || image.getHeight() != bufferHeight
            || !this.key.equals(key) || !contains(cameraX, cameraY, bufferWidth, bufferHeight)) {
            long rebuildStart = System.nanoTime();
            rebuild(cameraX, cameraY, key, bufferWidth, bufferHeight, renderer);
            lastRebuildNanos = System.nanoTime() - rebuildStart;
            lastRebuilt = true;
        }
        // This gives the screen position of the buffer's top-left: an origin of 896 and a camera
        // at 1000.4 give floor(-104.4) = -105.
        int drawX = screenFloor(originX - cameraX);
        int drawY = screenFloor(originY - cameraY);
        if (pendingDirty != null) {
            long rebuildStart = System.nanoTime();
            redrawBufferedRegion(image, pendingDirty, renderer);
            pendingDirty = null;
            lastRebuildNanos += System.nanoTime() - rebuildStart;
            lastRebuilt = true;
        }
        long blitStart = System.nanoTime();
        g2.drawImage(image, drawX, drawY, null);
        lastBlitNanos = System.nanoTime() - blitStart;
    }

    /**
     * Uses the same rebuild test as draw, but does no dirty repaint, no blit and no timing.
     */
    void prewarm(double cameraX, double cameraY, String key, Renderer renderer) {
        // The buffered cache is only used on the non-OpenGL path, so skip allocating it there.
        if (RenderPipelineConfig.java2dOpenGlEnabled()) {
            return;
        }
        int bufferWidth = viewportWidth + padding * 2;
        int bufferHeight = viewportHeight + padding * 2;
        if (image == null || image.getWidth() != bufferWidth || image.getHeight() != bufferHeight
            || !this.key.equals(key) || !contains(cameraX, cameraY, bufferWidth, bufferHeight)) {
            rebuild(cameraX, cameraY, key, bufferWidth, bufferHeight, renderer);
        }
    }

    /**
     * Clears every piece of state, so the next draw rebuilds from scratch.
     */
    void invalidate() {
        pendingDirty = null;
        if (image != null) image.flush();
        image = null;
        key = "";
        originX = Integer.MIN_VALUE;
        originY = Integer.MIN_VALUE;
    }

    /**
     * Converts the world rectangle to buffer coordinates and clips it to the image; it is ignored
     * before the first build. The union of separate rectangles can span clean pixels between them,
     * which are then repainted too.
     */
    void redrawWorldRegion(int worldX, int worldY, int width, int height, Renderer renderer) {
        if (width <= 0 || height <= 0 || originX == Integer.MIN_VALUE || originY == Integer.MIN_VALUE) return;
        Rectangle dirty = new Rectangle(worldX - originX, worldY - originY, width, height)
            .intersection(new Rectangle(0, 0, image == null ? 0 : image.getWidth(), image == null ? 0 : image.getHeight()));
        if (dirty.isEmpty()) return;
        if (image != null) pendingDirty = pendingDirty == null ? dirty : pendingDirty.union(dirty);
    }

    boolean lastRebuilt() { return lastRebuilt; }
    long lastRebuildNanos() { return lastRebuildNanos; }
    long lastBlitNanos() { return lastBlitNanos; }
    boolean usableForCurrentPipeline() { return !RenderPipelineConfig.java2dOpenGlEnabled(); }
    String profilerText() { return "viewportCache mode=" + (RenderPipelineConfig.java2dOpenGlEnabled() ? "ogl-direct" : "buffered-scroll"); }

    /**
     * The camera view must stay a third of the padding inside the buffer edges; for example,
     * padding 96 gives a 32-pixel margin.
     */
    private boolean contains(double cameraX, double cameraY, int bufferWidth, int bufferHeight) {
        int drawX = screenFloor(cameraX);
        int drawY = screenFloor(cameraY);
        int safety = padding / 3;
        return drawX >= originX + safety
            && drawY >= originY + safety
            && drawX + viewportWidth <= originX + bufferWidth - safety
            && drawY + viewportHeight <= originY + bufferHeight - safety;
    }

    private void rebuild(double cameraX, double cameraY, String key, int bufferWidth, int bufferHeight, Renderer renderer) {
        // The origin is padding left of the camera, snapped down to a multiple of step: camera
        // 1000, padding 96 and step 64 give 904, which snaps to 896.
        int nextOriginX = snapOrigin(screenFloor(cameraX) - padding);
        int nextOriginY = snapOrigin(screenFloor(cameraY) - padding);
        boolean hadImage = image != null && image.getWidth() == bufferWidth && image.getHeight() == bufferHeight;
        // The shift is how far the old pixels must move to line up with the new origin; a positive
        // value moves them right or down.
        int shiftX = hadImage ? originX - nextOriginX : 0;
        int shiftY = hadImage ? originY - nextOriginY : 0;
        // Pixels are reused only with a same-sized image, the same key, and a shift smaller than
        // the buffer on both axes; otherwise the whole buffer is redrawn.
        boolean canReuseBuffer = hadImage
            && this.key.equals(key)
            && Math.abs(shiftX) < bufferWidth
            && Math.abs(shiftY) < bufferHeight;
        Rectangle dirty = pendingDirty;
        // The queued dirty rectangle moves with the pixels, so it still covers the same world
        // area.
        if (dirty != null) { dirty.translate(shiftX, shiftY); } pendingDirty = null;
        originX = nextOriginX;
        originY = nextOriginY;
        if (!hadImage) {
            // Release the old image before allocating its replacement.
            if (image != null) image.flush();
            image = RenderImageFactory.opaque(bufferWidth, bufferHeight);
        }
        if (canReuseBuffer) {
            Graphics2D g2 = image.createGraphics();
            try {
                g2.copyArea(0, 0, bufferWidth, bufferHeight, shiftX, shiftY);
            } finally {
                g2.dispose();
            }
            // A positive shiftX exposes a left column of that width, and a negative one exposes a
            // right column.
            if (shiftX != 0) {
                redrawBufferedRegion(image, new Rectangle(shiftX > 0 ? 0 : bufferWidth + shiftX, 0, Math.abs(shiftX), bufferHeight), renderer);
            }
            // The row strip leaves out the column repainted just above, so those pixels are not
            // drawn twice.
            int dirtyX = Math.max(0, shiftX);
            int dirtyWidth = bufferWidth - Math.abs(shiftX);
            if (shiftY != 0) {
                redrawBufferedRegion(image, new Rectangle(dirtyX, shiftY > 0 ? 0 : bufferHeight + shiftY, dirtyWidth, Math.abs(shiftY)), renderer);
            }
            // Regions dirtied before the scroll were moved with the copied pixels; repaint them now.
            if (dirty != null) redrawBufferedRegion(image, dirty, renderer);
        } else {
            Graphics2D g2 = image.createGraphics();
            try {
                // Filling with Src black clears the old contents before the renderer draws.
                g2.setComposite(AlphaComposite.Src);
                g2.setColor(Color.BLACK);
                g2.fillRect(0, 0, bufferWidth, bufferHeight);
                g2.setComposite(AlphaComposite.SrcOver);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                renderer.draw(g2, originX, originY, bufferWidth, bufferHeight);
            } finally {
                g2.dispose();
            }
        }
        this.key = key;
    }

    /**
     * Clears the region to black, then calls the renderer with the full buffer size; only the clip
     * keeps pixels outside the region unchanged.
     */
    private void redrawBufferedRegion(BufferedImage target, Rectangle region, Renderer renderer) {
        Rectangle visibleRegion = region.intersection(new Rectangle(0, 0, target.getWidth(), target.getHeight()));
        if (visibleRegion.isEmpty()) return;
        Graphics2D g2 = target.createGraphics();
        g2.setClip(visibleRegion);
        g2.setComposite(AlphaComposite.Src);
        g2.setColor(Color.BLACK);
        g2.fillRect(visibleRegion.x, visibleRegion.y, visibleRegion.width, visibleRegion.height);
        g2.setComposite(AlphaComposite.SrcOver);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        renderer.draw(g2, originX, originY, target.getWidth(), target.getHeight());
        g2.dispose();
    }

    /**
     * floorDiv rounds toward negative infinity, so negative values snap down as well: -10 with
     * step 64 gives -64.
     */
    private int snapOrigin(int value) { return Math.floorDiv(value, step) * step; }

    private int screenFloor(double value) { return (int) Math.floor(value); }
}
