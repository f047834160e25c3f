/*
 * Holds a fixed table of light settings keyed by archetype id, filled while the class loads, with
 * every value range-clamped when a Profile is built. Lookups return the shared Profile or null,
 * and entries() hands out an unmodifiable copy.
 */
package dev.branolio.render;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

public final class WorldObjectLightCatalog {
    public record Profile(Color color, int radiusTiles, double intensity, double flicker,
                          boolean castsActorShadows) {
        /**
         * Clamps instead of rejecting: a null color becomes a pale default, radius goes to 2..12
         * tiles, intensity to 0..1 and flicker to 0..0.2, so a radius of 20 is stored as 12.
         */
        public Profile {
            color = color == null ? new Color(224, 232, 240) : color;
            radiusTiles = Math.max(2, Math.min(12, radiusTiles));
            intensity = Math.max(0.0, Math.min(1.0, intensity));
            flicker = Math.max(0.0, Math.min(0.2, flicker));
        }
    }

    /**
     * Only register writes to this map, and register is called only from the static block below.
     */
    private static final Map<String, Profile> BY_ARCHETYPE = new LinkedHashMap<>();

    static {
        register("SPECTRUM_GATE", new Color(111, 224, 255), 10, 0.78, 0.025, true);
        register("GERMINAL_CAPSULE", new Color(106, 214, 143), 9, 0.69, 0.07, true);
        register("VECTOR_SLED", new Color(255, 142, 116), 8, 0.60, 0.095, true);
        register("RECURSIVE_RELIQUARY", new Color(247, 205, 92), 10, 0.75, 0.035, true);
        register("ECHO_BELL", new Color(174, 116, 255), 10, 0.72, 0.08, true);
        register("MEMORY_RELAY", new Color(132, 231, 188), 9, 0.68, 0.035, true);
        register("BRACE_MONOLITH", new Color(116, 190, 226), 7, 0.54, 0.02, true);
        register("RESERVOIR_CELL", new Color(218, 154, 112), 8, 0.59, 0.055, true);
        register("TENDRIL_HEART", new Color(105, 198, 132), 9, 0.66, 0.09, true);
        register("ANGLE_SEED", new Color(184, 142, 245), 8, 0.61, 0.045, true);
        register("NULL_HUSK", new Color(174, 184, 198), 6, 0.44, 0.015, true);
    }

    private WorldObjectLightCatalog() {
    }

    public static Profile byArchetypeId(String archetypeId) {
        // A null id short-circuits to null, and unknown ids also give null, so callers must handle
        // a missing profile.
        return archetypeId == null ? null : BY_ARCHETYPE.get(archetypeId);
    }

    public static Map<String, Profile> entries() {
        return Map.copyOf(BY_ARCHETYPE);
    }

    private static void register(String archetypeId, Color color, int radiusTiles,
                                 double intensity, double flicker, boolean castsActorShadows) {
        // putIfAbsent returns the earlier profile for a repeated id, so a duplicate registration
        // fails class initialisation instead of replacing the first entry.
        if (BY_ARCHETYPE.putIfAbsent(archetypeId, new Profile(
                color, radiusTiles, intensity, flicker, castsActorShadows)) != null) {
            throw new IllegalStateException("Duplicate world-object light profile " + archetypeId);
        }
    }
}
