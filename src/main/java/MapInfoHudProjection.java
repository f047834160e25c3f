/*
 * Encodes the current map's HUD info as a single HUD_STATE entity with typeId MAP_INFO, and
 * decodes it from a list of snapshot entities back into a View. The two directions must stay in
 * step: view reads back the presentation slots that multiplayerSnapshot fills, and completion
 * travels as flag bit 0.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.awt.Color;
import java.util.List;

/**
 * Shared MAP_INFO HUD read model.
 */
final class MapInfoHudProjection {
    /**
     * Decoded form; complete mirrors flag bit 0, and accent keeps the alpha of the stored ARGB
     * value.
     */
    record View(String areaName, String storyHint, String biome, int depth,
                boolean complete, Color accent) {
    }

    /**
     * A fixed id, so every snapshot describes the same single HUD entity.
     */
    private static final long ENTITY_ID = 9_735_000_000_000_000L;

    private MapInfoHudProjection() {
    }

    /**
     * Null or blank text falls back to defaults, depth below zero becomes 0, and accent must be
     * non-null because its getRGB is read twice.
     */
    static DynamicWorldSnapshot.EntityState multiplayerSnapshot(String areaName, String storyHint,
                                                                String biome, int depth, boolean validated,
                                                                Color accent) {
        int flags = validated ? 1 : 0;
        var presentation = new DynamicWorldSnapshot.EntityPresentation(safe(areaName, "Unknown Area"),
                safe(storyHint, "Explore the portal."), "MAP_INFO", safe(biome, "UNKNOWN"),
                validated ? "complete" : "exploring", "default", accent.getRGB(), accent.getRGB(),
                Math.max(0, depth), 0, 1, 1, 0, -1, -1, flags);
        return new DynamicWorldSnapshot.EntityState(new EntityId(ENTITY_ID),
                DynamicWorldSnapshot.Kind.HUD_STATE, "MAP_INFO", 0L, 0.0, 0.0, 0.0, 0.0,
                0.0, 0.0, 0.0, 0.0, flags, presentation);
    }

    /**
     * Returns the view of the first matching entity, or null when the list has none; the kind and
     * typeId filters skip other HUD_STATE entities.
     */
    static View view(List<DynamicWorldSnapshot.EntityState> entries) {
        return entries.stream()
                .filter(state -> state.kind() == DynamicWorldSnapshot.Kind.HUD_STATE)
                .filter(state -> "MAP_INFO".equals(state.typeId()))
                .findFirst()
                .map(state -> {
                    var presentation = state.presentation();
                    return new View(presentation.actionId(), presentation.componentId(),
                            presentation.material(), presentation.width(),
                            (state.flags() & 1) != 0,
                            new Color(presentation.primaryArgb(), true));
                })
                .orElse(null);
    }

    /**
     * Null or blank gives the fallback; longer values are cut to 96 characters, e.g. a
     * 120-character hint keeps its first 96.
     */
    private static String safe(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        return value.length() <= 96 ? value : value.substring(0, 96);
    }
}
