/*
 * Converts a player's purchased skill-tree nodes into multiplayer HUD-state entity snapshots, one
 * per purchased node. Each snapshot carries the node id and its stat color, with all positions and
 * velocities zero. Entity ids come from a fixed base, the player id and the node's array index, so
 * a given player and node always map to the same id.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

final class PassiveBuildProjection {
    /**
     * Each player gets a block of 4096 ids above this base.
     */
    private static final long ENTITY_BASE = 9_750_000_000_000_000L;

    private PassiveBuildProjection() {
    }

    static Stream<DynamicWorldSnapshot.EntityState> multiplayerSnapshots(PlayerRuntimeState state) {
        List<DynamicWorldSnapshot.EntityState> snapshots = new ArrayList<>();
        SkillNode[] nodes = state.skillTree();
        for (int index = 0; index < nodes.length; index++) {
            SkillNode node = nodes[index];
            if (!node.purchased) {
                continue;
            }
            // Null or blank ids become a placeholder, and ids longer than 96 characters are cut to
            // 96.
            String nodeId = node.id == null || node.id.isBlank() ? "passive.unknown" : node.id;
            if (nodeId.length() > 96) {
                nodeId = nodeId.substring(0, 96);
            }
            DynamicWorldSnapshot.EntityPresentation presentation = new DynamicWorldSnapshot.EntityPresentation(
                    nodeId, "purchased", "PASSIVE_NODE", "native", "active", "default",
                    node.stat.color.getRGB(), node.stat.color.getRGB(), index, 0, 1, 1, 0,
                    -1, -1, 0
            );
            // The id is ENTITY_BASE + playerId * 4096 + index; e.g. player 2, node 5 gives base +
            // 8197. Ids stay distinct across players only while index is below 4096.
            snapshots.add(new DynamicWorldSnapshot.EntityState(new EntityId(
                    ENTITY_BASE + state.id.value() * 4_096L + index),
                    DynamicWorldSnapshot.Kind.HUD_STATE, "PASSIVE_NODE", state.id.value(),
                    0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0, presentation));
        }
        // The id uses the array index, not a count of purchases, so a node keeps its id as other
        // nodes are bought.
        return snapshots.stream();
    }
}
