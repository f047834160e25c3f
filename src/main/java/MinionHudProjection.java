/*
 * Converts minion HUD snapshots to and from world-snapshot entity states so the HUD can travel in
 * multiplayer snapshots. multiplayerSnapshots turns each group into a HUD_STATE entity whose
 * numeric fields carry the group's values; view reads them back for one player, and when none are
 * present it builds hosts from semantic-action or geometry entities instead.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;
import dev.branolio.simulation.PlayerId;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

final class MinionHudProjection {
    /**
     * Ids are this base plus owner times 1000 plus group index, giving each owner a block of 1000;
     * e.g. owner 2, group 3 gives base plus 2003.
     */
    private static final long ENTITY_BASE = 9_730_000_000_000_000L;

    private MinionHudProjection() {}

    static Stream<DynamicWorldSnapshot.EntityState> multiplayerSnapshots(
            PlayerId owner, MinionHudModel.Snapshot snapshot) {
        final List<DynamicWorldSnapshot.EntityState> states = new ArrayList<>();
        for (int i = 0; i < snapshot.groups().size(); i++) {
            final MinionHudModel.Group group = snapshot.groups().get(i);
            // view reads the group count back from width and the total host count from depth.
            final var presentation = new DynamicWorldSnapshot.EntityPresentation(
                    group.label(), "host", "MINION_HUD", "native", "active", "default",
                    0xFF75E6A6, 0xFFAE74FF, group.count(), snapshot.totalHosts(), 1, 1, 0, -1, -1, 0);
            // x, y and velocityX carry the shape, duration and cooldown ratios.
            states.add(new DynamicWorldSnapshot.EntityState(
                    new EntityId(
                            ENTITY_BASE + owner.value() * 1_000L + i),
                    DynamicWorldSnapshot.Kind.HUD_STATE,
                    "MINION_HUD", owner.value(), group.shapeRatio(), group.durationRatio(),
                    group.cooldownRatio(), 0, 0, 0, 0, 0, 0, presentation));
        }
        return states.stream();
    }

    static MinionHudModel.Snapshot view(List<DynamicWorldSnapshot.EntityState> entities,
                                        PlayerId localPlayerId) {
        final List<MinionHudModel.Group> groups = new ArrayList<>();
        int total = 0;
        for (var entity : entities) {
            if (entity.kind() != DynamicWorldSnapshot.Kind.HUD_STATE
                    || !"MINION_HUD".equals(entity.typeId())
                    || (localPlayerId != null && entity.ownerPlayerId() != localPlayerId.value())) continue;
            final var presentation = entity.presentation();
            groups.add(new MinionHudModel.Group(presentation.actionId(), presentation.width(),
                    entity.x(), entity.y(), entity.velocityX()));
            // Each row repeats the same total, so the maximum recovers it.
            total = Math.max(total, presentation.depth());
        }
        if (!groups.isEmpty()) return new MinionHudModel.Snapshot(total, List.copyOf(groups));

        final List<MinionHudModel.Host> hosts = new ArrayList<>();
        for (var entity : entities) {
            // Only owned entities with a bit of mask 0x18 set and positive visual life count as
            // hosts.
            if ((entity.kind() != DynamicWorldSnapshot.Kind.SEMANTIC_ACTION
                    && entity.kind() != DynamicWorldSnapshot.Kind.GEOMETRY)
                    || (localPlayerId != null && entity.ownerPlayerId() != localPlayerId.value())
                    || (entity.flags() & 0x18) == 0 || entity.presentation().visualLife() <= 0) continue;
            final var presentation = entity.presentation();
            final String label = "riftApex".equals(presentation.visualRole())
                    ? "Rift Sentinel" : presentation.componentId();
            // -1 marks a missing shape, which the model skips in tooltips and group minimums.
            final double shape = entity.maxHealth() > 0.0
                    ? entity.health() / entity.maxHealth() : -1.0;
            final double duration = presentation.visualLife()
                    / (double) Math.max(1, presentation.visualMaxLife());
            // Non-aggregate hosts each keep their own group, even with equal labels.
            hosts.add(new MinionHudModel.Host(label, shape, duration, -1.0, false));
        }
        return MinionHudModel.snapshotHosts(hosts);
    }
}
