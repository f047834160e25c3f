/*
 * Keeps a running pixel total of BufferedImage values as entries are put, removed or cleared, and
 * after each put evicts from the least recently accessed end until both limits hold. Accesses,
 * evictions and clears are reported to CacheProfiler, and each instance registers with
 * DisplayBoundCacheRegistry so a display change can clear it.
 */
package dev.branolio.cache;

import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Access-ordered cache bounded by entry count and retained image pixels.
 * Evicted and cleared {@link BufferedImage}s are flushed.
 */
public final class BoundedCache<K, V> extends LinkedHashMap<K, V> implements DisplayBoundCache {
    private final int maxEntries;
    private final long maxPixels;
    private final String name;
    private long pixels;

    public BoundedCache(int maxEntries) {
        this("cache", maxEntries);
    }

    public BoundedCache(String name, int maxEntries) {
        this(name, maxEntries, Long.MAX_VALUE);
    }

    public BoundedCache(String name, int maxEntries, long maxPixels) {
        // The third argument true selects access order, so iteration starts at the least recently
        // read or written entry.
        super(Math.max(16, maxEntries + 1), 0.75f, true);
        this.maxEntries = Math.max(1, maxEntries);
        this.maxPixels = Math.max(1, maxPixels);
        this.name = name == null || name.isBlank() ? "cache" : name;
        DisplayBoundCacheRegistry.register(this);
    }

    @Override
    public V get(Object key) {
        // containsKey decides hit or miss without reordering; the super.get after it moves the
        // entry to the youngest end.
        boolean hit = super.containsKey(key);
        CacheProfiler.recordAccess(name, hit);
        return super.get(key);
    }

    @Override
    public V put(K key, V value) {
        V old = super.put(key, value);
        // Replacing a value swaps its pixels: a 100×50 image replaced by a 200×200 one changes the
        // total by −5,000 then +40,000.
        pixels -= pixelCount(old);
        pixels += pixelCount(value);
        trimToBudget();
        return old;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        if (map == null) {
            return;
        }
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public V remove(Object key) {
        V old = super.remove(key);
        pixels -= pixelCount(old);
        return old;
    }

    @Override
    public void clear() {
        if (!isEmpty()) {
            CacheProfiler.recordFullClear();
            for (V value : values()) {
                flushValue(value);
            }
        }
        super.clear();
        pixels = 0L;
    }

    public long pixels() {
        return pixels;
    }

    @Override
    public String cacheName() {
        return name;
    }

    @Override
    public int entryCount() {
        return size();
    }

    @Override
    public long retainedPixels() {
        return pixels;
    }

    @Override
    public boolean clearForDisplayChange() {
        for (V value : values()) {
            if (value instanceof BufferedImage) {
                clear();
                return true;
            }
        }
        return false;
    }

    private void trimToBudget() {
        Iterator<Map.Entry<K, V>> eldest = entrySet().iterator();
        // At least one entry always survives, and it is the one just put, even when that entry
        // alone exceeds maxPixels.
        while ((size() > maxEntries || pixels > maxPixels) && size() > 1 && eldest.hasNext()) {
            V old = eldest.next().getValue();
            pixels -= pixelCount(old);
            flushValue(old);
            // Iterator removal bypasses the overridden remove, which is why pixels are adjusted by
            // hand above.
            eldest.remove();
            CacheProfiler.recordEntriesExceeded(name);
        }
    }

    private long pixelCount(Object value) {
        if (value instanceof BufferedImage image) {
            // Widening to long before multiplying keeps large images from overflowing int.
            return (long)image.getWidth() * (long)image.getHeight();
        }
        return 0L;
    }

    private void flushValue(Object value) {
        if (value instanceof BufferedImage image) {
            image.flush();
        }
    }
}
