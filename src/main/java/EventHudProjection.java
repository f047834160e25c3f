/*
 * Packs an active colour trial into one HUD-state entity for world snapshots and reads it back as
 * a View. The trial's values ride in generic presentation slots (collected in width, mote total in
 * depth, timer in the life fields, reward text in the component id), and view reads those same
 * slots, so both methods must change together.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.awt.Color;
import java.util.List;
import java.util.stream.Stream;

final class EventHudProjection {
    /**
     * A fixed id keeps the trial HUD a single, stable entity across snapshots.
     */
    private static final long ENTITY_ID = 9_740_000_000_000_000L;

    private EventHudProjection() {
    }

    static Stream<DynamicWorldSnapshot.EntityState> multiplayerSnapshots(ColorTrial trial) {
        if (trial == null) return Stream.empty();
        ColorTrialMote pickup = ColorTrialService.nextMote(trial);
        // Bit 1 means a next mote exists; view tests the same bit on the entity flags.
        int flags = pickup == null ? 0 : 1;
        DynamicWorldSnapshot.EntityPresentation presentation = new DynamicWorldSnapshot.EntityPresentation(
                "Color Trial", ColorTrialService.nextRewardText(trial), "EVENT_HUD", "native", "active", "default",
                trial.color.getRGB(), pickup == null ? 0 : pickup.color.getRGB(), Math.max(0, trial.collected),
                Math.max(1, trial.motes.size()), Math.max(0, trial.timer), Math.max(1, trial.maxTimer), 0, -1, -1, flags);
        return Stream.of(new DynamicWorldSnapshot.EntityState(
                new EntityId(ENTITY_ID), DynamicWorldSnapshot.Kind.HUD_STATE, "EVENT_HUD", 0L,
                0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, flags, presentation));
    }

    static View view(List<DynamicWorldSnapshot.EntityState> entities) {
        // Takes the first HUD entity typed for events and returns null when none is present.
        return entities.stream()
                .filter(entity -> entity.kind() == DynamicWorldSnapshot.Kind.HUD_STATE
                        && "EVENT_HUD".equals(entity.typeId()))
                .findFirst()
                .map(entity -> {
                    DynamicWorldSnapshot.EntityPresentation data = entity.presentation();
                    // The true flag keeps the alpha byte of each packed ARGB value.
                    return new View(new Color(data.primaryArgb(), true), new Color(data.secondaryArgb(), true),
                            data.width(), data.depth(), data.visualLife(), data.visualMaxLife(), data.componentId(),
                            (entity.flags() & 1) != 0);
                })
                .orElse(null);
    }

    record View(Color color, Color nextColor, int collected, int total, int timer, int maxTimer,
                String reward, boolean hasNext) {
    }
}
