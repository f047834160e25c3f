/*
 * Packs a player's four primary color stat values into a HUD_STATE entity so they travel with the
 * multiplayer world snapshot, with the presentation carrying the player's shape name and its
 * selection color as an RGB int.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

final class PlayerColorProjection {
    /**
     * Added to the player id to form the entity id, so players with different ids get different
     * entity ids under this projection.
     */
    private static final long ENTITY_BASE = 9725000000000000L;

    private PlayerColorProjection() {
    }

    static DynamicWorldSnapshot.EntityState multiplayerSnapshot(PlayerRuntimeState player) {
        DynamicWorldSnapshot.EntityPresentation appearance = new DynamicWorldSnapshot.EntityPresentation(
                "playerColor",
                player.shape.name(),
                "PLAYER_COLOR",
                "native", "active", "default",
                ShapeTemplates.get(player.shape).selectionColor.getRGB(),
                -1, 0, 0, 1, 1, 0, -1, -1, 0);
        return new DynamicWorldSnapshot.EntityState(
                new EntityId(ENTITY_BASE + player.id.value()),
                DynamicWorldSnapshot.Kind.HUD_STATE,
                "PLAYER_COLOR",
                player.id.value(),
                player.primaryValue(PrimaryStat.RED),
                player.primaryValue(PrimaryStat.GREEN),
                player.primaryValue(PrimaryStat.BLUE),
                player.primaryValue(PrimaryStat.YELLOW),
                0.0, 0.0, 0.0, 0.0, 0, appearance);
    }
}
