/*
 * Caches arbitrary values by key in least-recently-used order, bounded by an entry count and by a
 * total weight from a caller-supplied weigher, and reports pixel use to a shared registry through
 * an optional pixel function. getOrCreate makes room before inserting a new value, and every
 * removal runs through evict, which releases the value's pixels and calls the removal callback.
 * Weight is kept as a running total, while retained pixels are summed on demand.
 */
package dev.branolio.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

public final class WeightedRenderCache<K, V> implements DisplayBoundCache {
    private final String name;
    private final int maxEntries;
    private final long maxWeight;
    private final ToLongFunction<V> weigher;
    private final ToLongFunction<V> pixels;
    private final Consumer<V> onRemove;
    private final Map<K, V> entries = new LinkedHashMap<>(64, 0.75f, true);
    private long weight;

    public WeightedRenderCache(String name, int maxEntries, long maxWeight, ToLongFunction<V> weigher, Consumer<V> onRemove) {
        // Without a pixel function every value counts as zero pixels, so reservations and releases
        // pass zero.
        this(name, maxEntries, maxWeight, weigher, null, onRemove);
    }

    public WeightedRenderCache(String name, int maxEntries, long maxWeight, ToLongFunction<V> weigher, ToLongFunction<V> pixels, Consumer<V> onRemove) {
        this.name = name == null || name.isBlank() ? "weighted-render-cache" : name;
        this.maxEntries = Math.max(1, maxEntries);
        this.maxWeight = Math.max(1, maxWeight);
        this.weigher = weigher; this.pixels = pixels; this.onRemove = onRemove;
        DisplayBoundCacheRegistry.register(this);
    }

    public V getOrCreate(K key, Supplier<V> factory) {
        V cached = entries.get(key);
        CacheProfiler.recordAccess(name, cached != null);
        if (cached != null) return cached;
        V value = factory.get();
        if (value == null) return null;
        if (safeWeight(value) > maxWeight || !DisplayBoundCacheRegistry.reservePixels(this, safePixels(value))) {
            CacheProfiler.recordEntriesExceeded(name);
            return value;
        }
        // Trimming happens before the put, so the new value, not yet in the map, is never a
        // candidate for eviction.
        trimToBudget(safeWeight(value));
        entries.put(key, value);
        weight += safeWeight(value);
        return value;
    }

    public int size() { return entries.size(); }
    public long weight() { return weight; }

    @Override public String cacheName() { return name; }
    @Override public int entryCount() { return entries.size(); }
    @Override public long retainedPixels() {
        if (pixels == null) return 0L;
        long total = 0L;
        for (V value : entries.values()) if (value != null) total += Math.max(0L, pixels.applyAsLong(value));
        return total;
    }

    public void clear() {
        if (entries.isEmpty()) return;
        CacheProfiler.recordFullClear();
        for (V value : entries.values()) evict(value);
        entries.clear(); weight = 0L;
    }

    @Override
    public boolean clearForDisplayChange() {
        if (entries.isEmpty()) return false;
        clear();
        return true;
    }

    private void trimToBudget(long incomingWeight) {
        Iterator<Map.Entry<K, V>> iterator = entries.entrySet().iterator();
        // Size is compared with >= so that one slot is free for the incoming value, and the weight
        // test leaves exactly enough room for it; e.g. maxWeight 100, weight 80, incoming 30
        // evicts until the weight is at most 70.
        while ((entries.size() >= maxEntries || weight > maxWeight - incomingWeight) && iterator.hasNext()) {
            V value = iterator.next().getValue();
            weight -= safeWeight(value);
            evict(value);
            iterator.remove();
            CacheProfiler.recordEntriesExceeded(name);
        }
    }

    /**
     * A missing weigher, or a negative weight, counts as zero.
     */
    private long safeWeight(V value) { return value == null || weigher == null ? 0L : Math.max(0L, weigher.applyAsLong(value)); }
    private void evict(V value) { DisplayBoundCacheRegistry.releasePixels(this, safePixels(value)); if (value != null && onRemove != null) onRemove.accept(value); }
    private long safePixels(V value) { return value == null || pixels == null ? 0L : Math.max(0L, pixels.applyAsLong(value)); }
}
