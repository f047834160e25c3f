/*
 * Sorts archive rows in place by depth, rank tier, elapsed frames or whether a run was recorded,
 * ascending or descending.
 */
import java.util.Comparator;
import java.util.List;

final class PortalArchiveSortService {
    static final int DEPTH = 0;
    static final int RANK = 1;
    static final int TIME = 2;
    static final int OPEN = 3;

    private PortalArchiveSortService() {}

    /**
     * Lists with fewer than two rows are left alone, and unknown modes sort by depth. A missing
     * record counts as 0 inside the metric, but recordedMetric moves those rows aside first
     * anyway.
     */
    static void sort(List<PortalArchiveRow> rows, int mode, boolean descending) {
        if (rows == null || rows.size() < 2) return;
        Comparator<PortalArchiveRow> comparator = switch (mode) {
            case RANK -> recordedMetric(Comparator.comparingInt(row -> row.record == null ? 0 : row.record.rank.tier),
                    descending);
            case TIME -> recordedMetric(Comparator.comparingInt(row -> row.record == null ? 0 : row.record.elapsedFrames),
                    descending);
            // Ascending puts rows without a record first. Ties always use ascending depth,
            // whatever the direction.
            case OPEN -> direction(Comparator.comparing(row -> row.record != null), descending)
                    .thenComparingInt(row -> row.depth);
            default -> direction(Comparator.comparingInt(row -> row.depth), descending);
        };
        rows.sort(comparator);
    }

    /**
     * Rows without a record always go last, because this key is never reversed. The metric follows
     * the chosen direction and ties fall back to ascending depth.
     */
    private static Comparator<PortalArchiveRow> recordedMetric(
            Comparator<PortalArchiveRow> metric, boolean descending) {
        return Comparator.<PortalArchiveRow, Boolean>comparing(row -> row.record == null)
                .thenComparing(direction(metric, descending))
                .thenComparingInt(row -> row.depth);
    }

    private static Comparator<PortalArchiveRow> direction(
            Comparator<PortalArchiveRow> comparator, boolean descending) {
        return descending ? comparator.reversed() : comparator;
    }
}
