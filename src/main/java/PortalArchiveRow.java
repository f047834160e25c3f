/**
 * Pairs a depth raised to at least 1 with a record that may be null.
 */
final class PortalArchiveRow {
    final int depth;
    final PortalRunRecord record;

    PortalArchiveRow(int depth, PortalRunRecord record) {
        this.depth = Math.max(1, depth);
        this.record = record;
    }
}
