/*
 * Caches rendered images by key in least-recently-used order, bounded by both an entry count and a
 * total pixel count, and registers itself with a shared registry that tracks pixel use.
 * getOrCreate builds a missing image through the supplied factory, reserves its pixels in the
 * registry, stores it, then evicts the oldest entries until both limits hold. Images too large for
 * the budget, or refused by the registry, are returned without being cached.
 */
package dev.branolio.cache;

import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class ImageRenderCache<K> implements DisplayBoundCache {
    private final String name;
    private final int maxEntries;
    private final long maxPixels;
    /**
     * Access order (the third argument, true) makes every get move its entry to the tail, so
     * iteration starts at the least recently used image.
     */
    private final Map<K, BufferedImage> entries = new LinkedHashMap<>(64, 0.75f, true);
    private long pixels;

    public ImageRenderCache(String name, int maxEntries, long maxPixels) {
        this.name = name == null || name.isBlank() ? "image-cache" : name;
        this.maxEntries = Math.max(1, maxEntries);
        this.maxPixels = Math.max(1, maxPixels);
        DisplayBoundCacheRegistry.register(this);
    }

    public BufferedImage getOrCreate(K key, Supplier<BufferedImage> factory) {
        BufferedImage cached = entries.get(key);
        CacheProfiler.recordAccess(name, cached != null);
        if (cached != null) return cached;
        BufferedImage image = factory.get();
        if (image == null) return null;
        // Nothing has been reserved when this branch is taken, so nothing needs releasing; the
        // caller still gets the image, but the next call for this key rebuilds it.
        if (pixelCount(image) > maxPixels || !DisplayBoundCacheRegistry.reservePixels(this, pixelCount(image))) {
            CacheProfiler.recordEntriesExceeded(name);
            return image;
        }
        entries.put(key, image); pixels += pixelCount(image); trimToBudget(); return image;
    }

    public int size() { return entries.size(); }
    public long pixels() { return pixels; }

    @Override public String cacheName() { return name; }
    @Override public int entryCount() { return entries.size(); }
    @Override public long retainedPixels() { return pixels; }

    public void clear() {
        if (entries.isEmpty()) return;
        CacheProfiler.recordFullClear();
        for (BufferedImage image : entries.values()) image.flush();
        entries.clear(); DisplayBoundCacheRegistry.releasePixels(this, pixels); pixels = 0;
    }

    @Override
    public boolean clearForDisplayChange() {
        if (entries.isEmpty()) return false;
        clear();
        return true;
    }

    private void trimToBudget() {
        Iterator<Map.Entry<K, BufferedImage>> i = entries.entrySet().iterator();
        // The size > 1 guard keeps the last entry, which is the image just stored, even when it
        // alone exceeds a limit.
        while ((entries.size() > maxEntries || pixels > maxPixels) && entries.size() > 1 && i.hasNext()) { BufferedImage removed=i.next().getValue(); pixels -= pixelCount(removed); DisplayBoundCacheRegistry.releasePixels(this, pixelCount(removed)); removed.flush(); i.remove(); CacheProfiler.recordEntriesExceeded(name); }
    }

    private static long pixelCount(BufferedImage image) { return image == null ? 0L : (long) image.getWidth() * image.getHeight(); }
}
