/*
 * Sums a list of chromatic nodes into capacity and stored-color totals, both overall and for the
 * red, green, blue and yellow channels. Every non-null node adds 1000 per-mille of capacity to its
 * channel. Only nodes in the STABILIZED state add stored color. A null or empty list returns
 * PortalPreservationResult.EMPTY.
 */
import java.util.List;

final class ChromaticPreservationService {
    private static final int NODE_CAPACITY_PERMILLE = 1000;

    private ChromaticPreservationService() {}

    static PortalPreservationResult measure(List<ChromaticNode> nodes) {
        if (nodes == null || nodes.isEmpty()) return PortalPreservationResult.EMPTY;
        int nodeCount = 0;
        int stabilizedCount = 0;
        int colorTotal = 0;
        // Both arrays are indexed by Channel ordinal and sized to every enum constant. A channel
        // other than the four passed to the result is still tallied, but it does not appear in the
        // result.
        int[] channelCapacity = new int[ChromaticNode.Channel.values().length];
        int[] channelStored = new int[ChromaticNode.Channel.values().length];
        for (ChromaticNode node : nodes) {
            // Null entries are skipped without being counted, so nodeCount can be smaller than
            // nodes.size().
            if (node == null) continue;
            nodeCount++;
            int channel = node.channel.ordinal();
            channelCapacity[channel] += NODE_CAPACITY_PERMILLE;
            // Unstabilized nodes still add capacity above this line but store nothing.
            if (node.state != ChromaticNode.State.STABILIZED) continue;
            stabilizedCount++;
            // storedColor is scaled to per-mille, rounded, then clamped. For example, 0.4567 gives
            // 457, 1.3 gives 1300 which clamps to 1000, and -0.2 gives 0.
            int preserved = clamp((int) Math.round(node.storedColor * NODE_CAPACITY_PERMILLE), 0, NODE_CAPACITY_PERMILLE);
            colorTotal += preserved;
            channelStored[channel] += preserved;
        }
        return new PortalPreservationResult(
                nodeCount,
                stabilizedCount,
                nodeCount * NODE_CAPACITY_PERMILLE,
                colorTotal,
                channelCapacity[ChromaticNode.Channel.RED.ordinal()],
                channelStored[ChromaticNode.Channel.RED.ordinal()],
                channelCapacity[ChromaticNode.Channel.GREEN.ordinal()],
                channelStored[ChromaticNode.Channel.GREEN.ordinal()],
                channelCapacity[ChromaticNode.Channel.BLUE.ordinal()],
                channelStored[ChromaticNode.Channel.BLUE.ordinal()],
                channelCapacity[ChromaticNode.Channel.YELLOW.ordinal()],
                channelStored[ChromaticNode.Channel.YELLOW.ordinal()]);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
