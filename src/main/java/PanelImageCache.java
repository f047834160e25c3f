/*
 * Caches a panel's drawing in an off-screen translucent image and repaints it only when the panel
 * size or content key changes; otherwise the stored image is drawn as is. Each instance registers
 * in a weakly held set so that profilerText can report live images and pixel totals alongside the
 * shared reuse and rebuild counters.
 */
import dev.branolio.render.RenderQualityHints;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Reusable translucent image cache for panels; rebuilt only when size or content key changes. */
final class PanelImageCache {
    /**
     * Weak keys let a cache that is no longer referenced drop out of this set without being
     * removed explicitly.
     */
    private static final Set<PanelImageCache> INSTANCES =
        Collections.newSetFromMap(new WeakHashMap<>());
    private static long rebuilds;
    private static long reuses;

    private BufferedImage image;
    private String key = "";

    PanelImageCache() {
        synchronized (INSTANCES) {
            INSTANCES.add(this);
        }
    }

    void draw(Graphics2D g, Rectangle bounds, String contentKey, Renderer renderer) {
        draw(g, bounds, contentKey, false, renderer);
    }

    void draw(Graphics2D g, Rectangle bounds, String contentKey,
        boolean antiAliasText, Renderer renderer) {
        if (image == null || image.getWidth() != bounds.width
            || image.getHeight() != bounds.height || !key.equals(contentKey)) {
            // A change of key alone reuses the existing buffer; only a change of size flushes the
            // old image and allocates a new one.
            if (image == null
                || image.getWidth() != bounds.width
                || image.getHeight() != bounds.height) {
                if (image != null) {
                    image.flush();
                }
                image = RenderImageFactory.translucent(
                    bounds.width, bounds.height, "PanelImageCache");
            }
            Graphics2D layer = image.createGraphics();
            try {
                // Clears the buffer first, because a reused buffer still holds the previous
                // content's pixels.
                layer.setComposite(AlphaComposite.Clear);
                layer.fillRect(0, 0, bounds.width, bounds.height);
                layer.setComposite(AlphaComposite.SrcOver);
                if (antiAliasText) {
                    RenderQualityHints.apply(layer);
                }
                // Translating by the panel origin and clipping to the panel lets the renderer draw
                // in the same coordinates it would use on screen.
                layer.translate(-bounds.x, -bounds.y);
                layer.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
                renderer.draw(layer);
            } finally {
                layer.dispose();
            }
            // If the renderer throws, the key is not recorded, so the next draw tries the rebuild
            // again.
            key = contentKey;
            rebuilds++;
        } else {
            reuses++;
        }
        g.drawImage(image, bounds.x, bounds.y, null);
    }

    /**
     * Dropping the image forces a fresh buffer and a full repaint on the next draw.
     */
    void invalidate() {
        if (image != null) {
            image.flush();
        }
        image = null;
        key = "";
    }

    /**
     * Counts only caches that currently hold an image; two 200 by 100 images report img=2
     * px=40000.
     */
    static String profilerText() {
        int live = 0;
        long pixels = 0L;
        synchronized (INSTANCES) {
            for (PanelImageCache cache : INSTANCES) {
                if (cache.image == null) continue;
                live++;
                pixels += (long) cache.image.getWidth() * (long) cache.image.getHeight();
            }
        }
        return "panelImg reuse=" + reuses + " rebuild=" + rebuilds
            + " img=" + live + " px=" + pixels;
    }

    interface Renderer {
        void draw(Graphics2D content);
    }
}
