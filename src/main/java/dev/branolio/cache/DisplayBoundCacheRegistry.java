/*
 * Tracks display-bound caches through weak references, so registering does not keep a cache alive,
 * and clears or summarizes them on request. clearAll and profilerText each prune references whose
 * cache has been collected. Separately, a WeakHashMap keeps each cache's share of a common pixel
 * budget, taken by reservePixels and given back by releasePixels.
 */
package dev.branolio.cache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class DisplayBoundCacheRegistry {
    private static final List<WeakReference<DisplayBoundCache>> CACHES = new ArrayList<>();
    /** Shared accounting budget for pixels reserved across caches. */
    public static final long BOUNDED_CACHE_PIXEL_LIMIT = 256L * 512L * 1024L;
    private static final Map<DisplayBoundCache, Long> RESERVED_PIXELS = new WeakHashMap<>();

    static synchronized boolean reservePixels(DisplayBoundCache cache, long pixels) {
        if (pixels <= 0L) return true;
        // Written as a subtraction so used + pixels is never computed; with 900 of a 1,000 limit
        // used, a request for 150 fails while 100 succeeds. Non-positive requests succeed and
        // reserve nothing.
        if (pixels > BOUNDED_CACHE_PIXEL_LIMIT - boundedCachePixels()) return false;
        RESERVED_PIXELS.put(cache, RESERVED_PIXELS.getOrDefault(cache, 0L) + pixels);
        return true;
    }

    static synchronized void releasePixels(DisplayBoundCache cache, long pixels) {
        // Releasing more than is held clamps to zero and drops the cache's entry.
        long remaining = Math.max(0L, RESERVED_PIXELS.getOrDefault(cache, 0L) - pixels);
        if (remaining == 0L) RESERVED_PIXELS.remove(cache);
        else RESERVED_PIXELS.put(cache, remaining);
    }

    public static synchronized long boundedCachePixels() {
        long total = 0L;
        // Summed afresh on every call, including from reservePixels.
        for (long pixels : RESERVED_PIXELS.values()) total += pixels;
        return total;
    }

    private DisplayBoundCacheRegistry() {
    }

    static synchronized void register(DisplayBoundCache cache) {
        if (cache == null) {
            return;
        }
        // Each call adds another reference, so a cache registered twice is visited twice.
        CACHES.add(new WeakReference<>(cache));
    }

    public static synchronized int clearAll() {
        int cleared = 0;
        Iterator<WeakReference<DisplayBoundCache>> iterator = CACHES.iterator();
        while (iterator.hasNext()) {
            DisplayBoundCache cache = iterator.next().get();
            if (cache == null) {
                iterator.remove();
                continue;
            }
            // Counts only caches that report having cleared, e.g. a BoundedCache holding at least
            // one image.
            if (cache.clearForDisplayChange()) {
                cleared++;
            }
        }
        return cleared;
    }

    public static synchronized String profilerText() {
        Map<String, long[]> totals = new HashMap<>();
        Iterator<WeakReference<DisplayBoundCache>> iterator = CACHES.iterator();
        while (iterator.hasNext()) {
            DisplayBoundCache cache = iterator.next().get();
            if (cache == null) {
                iterator.remove();
                continue;
            }
            long pixels = cache.retainedPixels();
            // Caches holding no pixels are left out, entry counts included; caches sharing a name
            // merge into one row of entries and pixels.
            if (pixels <= 0L) {
                continue;
            }
            long[] row = totals.computeIfAbsent(cache.cacheName(), ignored -> new long[2]);
            row[0] += cache.entryCount();
            row[1] += pixels;
        }
        List<Map.Entry<String, long[]>> ranked = new ArrayList<>(totals.entrySet());
        // Rows are ranked by pixels, largest first, and the first four follow "top=".
        ranked.sort(Comparator.comparingLong((Map.Entry<String, long[]> entry) -> entry.getValue()[1]).reversed());
        long entries = 0L;
        long pixels = 0L;
        for (Map.Entry<String, long[]> entry : ranked) {
            entries += entry.getValue()[0];
            pixels += entry.getValue()[1];
        }
        // Output looks like cachePx=12/3.4mp bounded=0.0/134.2mp top=a:2.0mp,b:1.4mp.
        StringBuilder out = new StringBuilder("cachePx=").append(entries).append('/').append(megapixels(pixels)).append("mp");
        out.append(" bounded=").append(megapixels(boundedCachePixels())).append('/').append(megapixels(BOUNDED_CACHE_PIXEL_LIMIT)).append("mp");
        if (!ranked.isEmpty()) out.append(" top=");
        for (int i = 0; i < Math.min(4, ranked.size()); i++) {
            if (i > 0) out.append(',');
            Map.Entry<String, long[]> entry = ranked.get(i);
            out.append(entry.getKey()).append(':').append(megapixels(entry.getValue()[1])).append("mp");
        }
        return out.toString();
    }
    private static String megapixels(long pixels) {
        // Adding 50,000 rounds half up to tenths of a megapixel: 1,250,000 pixels gives 13 tenths,
        // printed 1.3; negative input prints 0.0.
        long tenths = (Math.max(0L, pixels) + 50_000L) / 100_000L;
        return (tenths / 10L) + "." + (tenths % 10L);
    }
}
