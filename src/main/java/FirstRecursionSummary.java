/*
 * Folds portal run records into one summary: the label of the highest rank tier, the best total
 * score, the preserved share of colour capacity across all runs, and the total number of
 * stabilized nodes. A null list or null records are skipped.
 */
import java.util.List;

record FirstRecursionSummary(int level, String bestRank, int bestScore,
                             int preservedColorPercent,
                             int stabilizedNodes) {
    static final FirstRecursionSummary EMPTY =
            new FirstRecursionSummary(1, "-", 0, 0, 0);

    static FirstRecursionSummary compile(
            int level, List<PortalRunRecord> records) {
        // Starting at -1 lets any record with tier 0 or more replace the "-" placeholder; on equal
        // tiers the earlier record is kept.
        int bestTier = -1;
        String bestRank = "-";
        int bestScore = 0;
        long saved = 0L;
        long available = 0L;
        int stabilized = 0;
        if (records != null) {
            for (PortalRunRecord record : records) {
                if (record == null) {
                    continue;
                }
                if (record.rank.tier > bestTier) {
                    bestTier = record.rank.tier;
                    bestRank = record.rank.label;
                }
                bestScore = Math.max(bestScore, PortalRunScoreService.totalScore(record));
                PortalPreservationResult preservation = record.chromaticPreservation();
                saved += preservation.savedColorPermille();
                available += preservation.totalCapacityPermille();
                stabilized += preservation.stabilizedNodes();
            }
        }
        // Takes the ratio of the summed values, not an average of per-run percentages; e.g.
        // 300/1000 and 700/400 give 1000/1400, about 71, clamped to 0..100.
        int percent = available <= 0L
                ? 0
                : (int) Math.round(saved * 100.0 / available);
        return new FirstRecursionSummary(
                Math.max(1, level), bestRank, Math.max(0, bestScore),
                Math.max(0, Math.min(100, percent)), Math.max(0, stabilized));
    }
}
