/*
 * Packs one player's HUD counters into a generic HUD_STATE entity snapshot so they travel with the
 * dynamic world state, and View reads them back out of such a snapshot. The counters reuse general
 * entity and presentation fields instead of having fields of their own.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

final class PlayerHudProjection {
    /**
     * Added to the player id so each player gets one fixed HUD entity id in a separate range.
     */
    private static final long ENTITY_BASE = 9_710_000_000_000_000L;

    private PlayerHudProjection() {
    }

    static DynamicWorldSnapshot.EntityState multiplayerSnapshot(
            PlayerRuntimeState player,
            int experience,
            int experienceToNextLevel,
            int dashCooldown,
            int dashCooldownMax,
            int passivePoints,
            int actionPoints
    ) {
        // Defeat is carried as 0 or 1 in both the presentation and the state.
        int defeated = player.defeated ? 1 : 0;
        // Points and cooldowns are clamped to at least 0, and the cooldown maximum to at least 1.
        DynamicWorldSnapshot.EntityPresentation presentation =
                new DynamicWorldSnapshot.EntityPresentation(
                        "playerHud",
                        player.shape.name(),
                        "PLAYER_HUD",
                        "native",
                        "active",
                        "default",
                        ShapeTemplates.get(player.shape).selectionColor.getRGB(),
                        -1,
                        Math.max(0, passivePoints),
                        Math.max(0, actionPoints),
                        Math.max(0, dashCooldown),
                        Math.max(1, dashCooldownMax),
                        0,
                        -1,
                        -1,
                        defeated
                );
        // The player id, experience and next-level threshold fill the leading numeric arguments,
        // with the remaining coordinates zeroed.
        return new DynamicWorldSnapshot.EntityState(
                new EntityId(ENTITY_BASE + player.id.value()),
                DynamicWorldSnapshot.Kind.HUD_STATE,
                "PLAYER_HUD",
                player.id.value(),
                Math.max(0, experience),
                Math.max(1, experienceToNextLevel),
                0.0, 0.0, 0.0, 0.0,
                0.0, 0.0,
                defeated,
                presentation
        );
    }

    record View(int experience, int experienceToNextLevel,
                int passivePoints, int actionPoints,
                int dashCooldown, int dashCooldownMax) {
        /**
         * Reads experience from the rounded x and y, and the points and cooldowns from
         * presentation width, depth, visualLife and visualMaxLife.
         */
        static View of(DynamicWorldSnapshot.EntityState state) {
            DynamicWorldSnapshot.EntityPresentation presentation = state.presentation();
            return new View((int) Math.round(state.x()),
                    (int) Math.round(state.y()),
                    presentation.width(),
                    presentation.depth(),
                    presentation.visualLife(),
                    presentation.visualMaxLife());
        }
    }
}
