/*
 * Collects cache statistics in static counters that the drain methods read and reset, plus
 * per-thread miss and eviction totals. BoundedCache feeds it accesses, evictions and full clears.
 * Recording and draining share the class lock, so a drain sees a consistent set of counters. The
 * per-thread totals live in a ThreadLocal that nothing here resets, so they only grow for the life
 * of each thread.
 */
package dev.branolio.cache;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CacheProfiler {
    /**
     * Slot 0 counts misses and slot 1 evictions, each for the calling thread only.
     */
    private static final ThreadLocal<long[]> threadWork = ThreadLocal.withInitial(() -> new long[2]);

    /** Returns cache misses observed on the current thread. */
    public static long threadMisses() {
        return threadWork.get()[0];
    }

    /** Returns cache evictions observed on the current thread. */
    public static long threadEvictions() {
        return threadWork.get()[1];
    }

    private static int entriesExceeded;
    private static int fullClears;
    private static final Map<String, Integer> entriesExceededByCache = new HashMap<>();
    private static final Map<String, Activity> activityByCache = new HashMap<>();

    private CacheProfiler() {
    }

    public static synchronized void recordEntriesExceeded() {
        recordEntriesExceeded("cache");
    }

    public static synchronized void recordEntriesExceeded(String cacheName) {
        threadWork.get()[1]++;
        entriesExceeded++;
        // Null or blank names are filed under "cache", as in recordAccess.
        String key = cacheName == null || cacheName.isBlank() ? "cache" : cacheName;
        entriesExceededByCache.merge(key, 1, Integer::sum);
    }

    public static synchronized void recordFullClear() {
        fullClears++;
    }

    public static synchronized void recordAccess(String cacheName, boolean hit) {
        String key = cacheName == null || cacheName.isBlank() ? "cache" : cacheName;
        // An Activity is created on a cache's first access; every call counts once, as either a
        // hit or a miss.
        Activity activity = activityByCache.computeIfAbsent(key, ignored -> new Activity());
        activity.calls++;
        if (hit) {
            activity.hits++;
        } else {
            activity.misses++;
            threadWork.get()[0]++;
        }
    }

    public static synchronized int drainEntriesExceeded() {
        // Resets only the total; per-cache counts and activity remain until the snapshot drain.
        int value = entriesExceeded;
        entriesExceeded = 0;
        return value;
    }

    public static synchronized Snapshot drainEntriesExceededSnapshot() {
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(entriesExceededByCache.entrySet());
        // Per-cache eviction counts are sorted descending and at most four kept: with a:5, b:2,
        // c:9 the top names are c, a, b.
        ranked.sort(Comparator.comparingInt((Map.Entry<String, Integer> entry) -> entry.getValue()).reversed());
        int count = Math.min(4, ranked.size());
        String[] topNames = new String[count];
        int[] topCounts = new int[count];
        for (int i = 0; i < count; i++) {
            Map.Entry<String, Integer> entry = ranked.get(i);
            topNames[i] = entry.getKey();
            topCounts[i] = entry.getValue();
        }
        // Busiest is the cache with the most access calls and mostMisses the one with the most
        // misses; both are null when no access was recorded.
        Map.Entry<String, Activity> busiest = activityByCache.entrySet().stream()
            .max(Comparator.comparingInt(pair -> pair.getValue().calls))
            .orElse(null);
        Map.Entry<String, Activity> mostMisses = activityByCache.entrySet().stream()
            .max(Comparator.comparingInt(pair -> pair.getValue().misses))
            .orElse(null);
        // Values are captured before the reset, which clears the eviction total, per-cache counts
        // and activity but leaves fullClears to drainFullClears.
        Snapshot snapshot = new Snapshot(entriesExceeded, topNames, topCounts, busiest, mostMisses);
        entriesExceeded = 0;
        entriesExceededByCache.clear();
        activityByCache.clear();
        return snapshot;
    }

    public static synchronized int drainFullClears() {
        int value = fullClears;
        fullClears = 0;
        return value;
    }

    public static final class Snapshot {
        public final int total;
        public final String topName;
        public final int topCount;
        public final String[] topNames;
        public final int[] topCounts;
        public final String activityName;
        public final int activityCalls;
        public final int activityHits;
        public final int activityMisses;
        public final String missName;
        public final int missCalls;
        public final int missHits;
        public final int missMisses;

        Snapshot(
            int total,
            String[] topNames,
            int[] topCounts,
            Map.Entry<String, Activity> busiest,
            Map.Entry<String, Activity> mostMisses
        ) {
            this.total = total;
            this.topNames = topNames;
            this.topCounts = topCounts;
            // Missing data is stored as an empty name and zero counts, so readers need no null
            // checks on these fields.
            this.topName = topNames.length == 0 ? "" : topNames[0];
            this.topCount = topCounts.length == 0 ? 0 : topCounts[0];
            this.activityName = busiest == null ? "" : busiest.getKey();
            this.activityCalls = busiest == null ? 0 : busiest.getValue().calls;
            this.activityHits = busiest == null ? 0 : busiest.getValue().hits;
            this.activityMisses = busiest == null ? 0 : busiest.getValue().misses;
            this.missName = mostMisses == null ? "" : mostMisses.getKey();
            this.missCalls = mostMisses == null ? 0 : mostMisses.getValue().calls;
            this.missHits = mostMisses == null ? 0 : mostMisses.getValue().hits;
            this.missMisses = mostMisses == null ? 0 : mostMisses.getValue().misses;
        }
    }

    /**
     * Mutable counters, changed only inside synchronized methods of the outer class.
     */
    private static final class Activity {
        int calls;
        int hits;
        int misses;
    }
}
