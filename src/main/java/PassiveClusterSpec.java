/**
 * Immutable description of a passive cluster: an id, an anchor step, a side, the stat it raises,
 * and names and effect texts for its minor and large nodes, whose stat amounts are fixed at 1 and
 * 5 in every instance.
 */
class PassiveClusterSpec {
        final String id;
        final int anchorStep;
        final int side;
        final PrimaryStat stat;
        final String minorName;
        final String largeName;
        final String minorEffect;
        final String largeEffect;
        final int minorStatAmount = 1;
        final int largeStatAmount = 5;

        PassiveClusterSpec(String id, int anchorStep, int side, PrimaryStat stat, String minorName, String largeName,
                           String minorEffect, String largeEffect) {
            this.id = id;
            this.anchorStep = anchorStep;
            this.side = side;
            this.stat = stat;
            this.minorName = minorName;
            this.largeName = largeName;
            this.minorEffect = minorEffect;
            this.largeEffect = largeEffect;
        }
    }
