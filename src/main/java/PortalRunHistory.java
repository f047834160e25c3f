/*
 * Keeps the best run record for each depth in a TreeMap sorted by depth, restored from and written
 * to a string through PortalRunRecord. recordBest replaces an entry only when isBetterThan says
 * the candidate is better. archiveRowsThrough expands the map into one row per depth for display.
 */
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class PortalRunHistory {
    private final Map<Integer, PortalRunRecord> bestByDepth = new TreeMap<>();

    /**
     * Replaces all current records; nothing from before restore is kept.
     */
    void restore(String serialized) {
        bestByDepth.clear();
        bestByDepth.putAll(PortalRunRecord.deserializeMap(serialized));
    }

    String serialize() { return PortalRunRecord.serializeMap(bestByDepth); }

    List<PortalRunRecord> records() { return List.copyOf(bestByDepth.values()); }

    /**
     * Returns true only when the candidate was stored; isBetterThan receives null for a depth with
     * no record.
     */
    boolean recordBest(PortalRunRecord candidate) {
        if (candidate == null) return false;
        PortalRunRecord existing = bestByDepth.get(candidate.depth);
        if (!candidate.isBetterThan(existing)) return false;
        bestByDepth.put(candidate.depth, candidate);
        return true;
    }

    /** One row per depth, from 1 through the deeper of the requested depth and the deepest recorded run. */
    List<PortalArchiveRow> archiveRowsThrough(int objectiveDepth) {
        // For example, objective 3 with records at depths 1 and 6 gives rows 1 to 6, and depths
        // without a record carry null.
        int maxDepth = Math.max(1, objectiveDepth);
        for (int depth : bestByDepth.keySet()) maxDepth = Math.max(maxDepth, depth);
        List<PortalArchiveRow> rows = new ArrayList<>();
        for (int depth = 1; depth <= maxDepth; depth++) {
            rows.add(new PortalArchiveRow(depth, bestByDepth.get(depth)));
        }
        rows.sort(Comparator.comparingInt(row -> row.depth));
        return rows;
    }
}
