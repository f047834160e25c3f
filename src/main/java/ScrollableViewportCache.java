/*
 * Keeps an offscreen image of the whole scrollable content and copies only the visible slice into
 * the target graphics on each draw. The supplied Renderer rebuilds the image only when the width,
 * painted height or cache key differs from the last build, and otherwise the stored image is
 * reused. Each draw records whether it rebuilt and how long the rebuild and the copy took, for the
 * three accessors to report. invalidate drops the image so the next draw must rebuild.
 */
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

final class ScrollableViewportCache {

    private BufferedImage image;
    private String key = "";
    private long lastRebuildNanos;
    private long lastBlitNanos;
    private boolean lastRebuilt;

    void draw(
        Graphics2D graphics,
        Rectangle bounds,
        int scrollOffset,
        int contentHeight,
        String cacheKey,
        Renderer renderer
    ) {
        int width = Math.max(1, bounds.width);
        // The painted height is at least the viewport height, so short content still fills the
        // bounds: bounds height 300 with content 120 paints 300 rows.
        int paintedHeight = Math.max(bounds.height, contentHeight);
        // A null key is treated as empty, so null and "" count as the same cache key.
        String safeKey = cacheKey == null ? "" : cacheKey;
        lastRebuilt = image == null || image.getWidth() != width || image.getHeight() != paintedHeight
            || !key.equals(safeKey);
        // Reset here so a frame that reuses the image reports zero rebuild time.
        lastRebuildNanos = 0L;
        if (lastRebuilt) {
            long startedAt = System.nanoTime();
            BufferedImage next = RenderImageFactory.translucent(width, paintedHeight);
            Graphics2D contentGraphics = next.createGraphics();
            contentGraphics.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON
            );
            // The renderer draws in image coordinates starting at 0,0, not at the bounds origin.
            renderer.draw(contentGraphics, new Rectangle(0, 0, width, paintedHeight));
            contentGraphics.dispose();
            // The old image is released only after the new one is fully drawn, so if the renderer
            // throws, the previous image and key stay in place.
            if (image != null) {
                image.flush();
            }
            image = next;
            key = safeKey;
            lastRebuildNanos = System.nanoTime() - startedAt;
        }
        // Worked example: painted 1000, bounds height 300 gives a maximum offset of 700, a scroll
        // of 900 clamps to 700, and the visible height is min(300, 1000 - 700) = 300; a negative
        // scroll clamps to 0.
        int maximumOffset = Math.max(0, paintedHeight - bounds.height);
        int clampedOffset = Math.max(0, Math.min(maximumOffset, scrollOffset));
        int visibleHeight = Math.min(bounds.height, paintedHeight - clampedOffset);
        // The caller's clip is saved and restored so clipping to the bounds doesn't leak out of
        // this call.
        Shape previousClip = graphics.getClip();
        graphics.clip(bounds);
        long blitStartedAt = System.nanoTime();
        // Image rows clampedOffset to clampedOffset + visibleHeight map one to one onto the top of
        // the bounds, with no scaling.
        graphics.drawImage(
            image,
            bounds.x,
            bounds.y,
            bounds.x + width,
            bounds.y + visibleHeight,
            0,
            clampedOffset,
            width,
            clampedOffset + visibleHeight,
            null
        );
        lastBlitNanos = System.nanoTime() - blitStartedAt;
        graphics.setClip(previousClip);
    }

    /**
     * A null image forces a rebuild on the next draw, whatever key it passes.
     */
    void invalidate() {
        if (image != null) {
            image.flush();
        }
        image = null;
        key = "";
    }

    boolean lastRebuilt() {
        return lastRebuilt;
    }

    long lastRebuildNanos() {
        return lastRebuildNanos;
    }

    long lastBlitNanos() {
        return lastBlitNanos;
    }

    interface Renderer {
        void draw(Graphics2D graphics, Rectangle contentBounds);
    }
}
