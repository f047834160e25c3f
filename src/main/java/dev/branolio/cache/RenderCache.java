/*
 * Adds a getOrCreate that calls the factory only when get returns null and stores whatever the
 * factory produced; every other method delegates directly to the BoundedCache.
 */
package dev.branolio.cache;

import java.util.function.Supplier;

/** Key-value render cache backed by a BoundedCache. */
public final class RenderCache<K, V> {
    private final BoundedCache<K, V> entries;

    public RenderCache(String name, int maxEntries) { entries = new BoundedCache<>(name, maxEntries); }
    public RenderCache(String name, int maxEntries, long maxPixels) { entries = new BoundedCache<>(name, maxEntries, maxPixels); }
    /**
     * A null factory result is put as-is, so whether it is kept depends on BoundedCache.
     */
    public V getOrCreate(K key, Supplier<V> factory) { V cached = entries.get(key); if (cached != null) return cached; V value = factory.get(); entries.put(key, value); return value; }
    public V get(K key) { return entries.get(key); } public void put(K key, V value) { entries.put(key, value); } public boolean containsKey(K key) { return entries.containsKey(key); } public int size() { return entries.size(); } public long pixels() { return entries.pixels(); } public void clear() { entries.clear(); }
}
