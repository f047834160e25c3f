/**
 * Plain data holder for one passive lane's placement, travel stats and cluster specs; the arrays
 * are kept by reference, so later changes to them show through.
 */
class PassiveLaneSpec {
    final String id;
    final double angle;
    final int offset;
    final boolean exterior;
    final PrimaryStat[] travelStats;
    final PassiveClusterSpec[] clusters;

    PassiveLaneSpec(String id, double angle, int offset, boolean exterior,
                    PrimaryStat[] travelStats, PassiveClusterSpec[] clusters) {
        this.id = id;
        this.angle = angle;
        this.offset = offset;
        this.exterior = exterior;
        this.travelStats = travelStats;
        this.clusters = clusters;
    }
}
