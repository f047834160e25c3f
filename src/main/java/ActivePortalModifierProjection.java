/*
 * Carries the active portal modifier state across multiplayer snapshots as one HUD entity and
 * restores it on the receiving side. multiplayerSnapshot packs ten counts into a comma-separated
 * string in the presentation material, with the weather name in actionId and the forced miniboss
 * name in componentId. hydrate finds the first HUD_STATE entity typed "ACTIVE_PORTAL_MODIFIERS",
 * parses those fields and passes them to hydrateActive. Both methods depend on the same ten-field
 * order.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.awt.Color;
import java.util.List;

final class ActivePortalModifierProjection {
    /**
     * A fixed id keeps this entity the same from one snapshot to the next.
     */
    private static final long ENTITY_ID = 9_737_000_000_000_000L;

    private ActivePortalModifierProjection() { }

    static DynamicWorldSnapshot.EntityState multiplayerSnapshot(PortalModifierRuntimeState state, Color color) {
        // This order fixes the indexes hydrate reads: elite is 0 and miniboss is 9, so elite 2,
        // pack 1 and the rest zero encode as "2,1,0,0,0,0,0,0,0,0".
        String encoded = String.join(",",
                Integer.toString(state.activeEliteMods),
                Integer.toString(state.activePackMods),
                Integer.toString(state.activeRarityMods),
                Integer.toString(state.activeHazardMods),
                Integer.toString(state.activeSizeMods),
                Integer.toString(state.activeClutterMods),
                Integer.toString(state.activeTesseraMods),
                Integer.toString(state.activeEventMods),
                Integer.toString(state.activeEnvironmentMods),
                Integer.toString(state.activeMinibossMods));
        // A null weather travels as "none" and a null forced miniboss as MinibossKind.NONE;
        // hydrate maps "none" back to null.
        DynamicWorldSnapshot.EntityPresentation presentation = new DynamicWorldSnapshot.EntityPresentation(
                state.activeBoardWeather == null ? "none" : state.activeBoardWeather.name(),
                state.activeForcedMinibossKind == null ? MinibossKind.NONE.name() : state.activeForcedMinibossKind.name(),
                "ACTIVE_MODIFIERS", encoded, "map", "default",
                color.getRGB(), color.getRGB(), 0, 0, 1, 1, 0, -1, -1, 0);
        return new DynamicWorldSnapshot.EntityState(new EntityId(ENTITY_ID),
                DynamicWorldSnapshot.Kind.HUD_STATE, "ACTIVE_PORTAL_MODIFIERS",
                0L, state.activeRevision(), 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                0, presentation);
    }

    static void hydrate(List<DynamicWorldSnapshot.EntityState> entities, PortalModifierRuntimeState state) {
        if (entities == null || state == null) return;
        for (DynamicWorldSnapshot.EntityState entity : entities) {
            if (entity.kind() != DynamicWorldSnapshot.Kind.HUD_STATE
                    || !"ACTIVE_PORTAL_MODIFIERS".equals(entity.typeId())) continue;
            try {
                DynamicWorldSnapshot.EntityPresentation presentation = entity.presentation();
                // A limit of -1 keeps trailing empty fields, so "1,2," yields three parts and
                // fails the count check instead of silently losing a field.
                String[] parts = presentation.material().split(",", -1);
                // A wrong field count stops the search without checking any later entity.
                if (parts.length != 10) return;
                // An unknown enum name or a non-numeric field throws IllegalArgumentException
                // (NumberFormatException is a subclass), so the catch below covers both before
                // hydrateActive runs.
                RecursionBoard.Weather weather = "none".equals(presentation.actionId()) ? null
                        : RecursionBoard.Weather.valueOf(presentation.actionId());
                state.hydrateActive(value(parts, 0), value(parts, 1), value(parts, 2),
                        value(parts, 3), value(parts, 4), value(parts, 5), value(parts, 6),
                        value(parts, 7), value(parts, 8), value(parts, 9), weather,
                        MinibossKind.valueOf(presentation.componentId()));
            } catch (IllegalArgumentException ignored) {
                // Malformed projection data leaves the state unchanged.
            }
            // Only the first matching entity is used, whether or not it parsed.
            return;
        }
    }

    private static int value(String[] parts, int index) {
        // Negative counts clamp to zero, so "-3" becomes 0; a number too large for an int still
        // throws.
        return Math.max(0, Integer.parseInt(parts[index]));
    }
}
