/*
 * Maps each Nexus portal profile code to a fixed, immutable list of map-item modifiers, each with
 * a type and a power. Looking up a code that is not in the table returns an empty list.
 */
import java.util.List;
import java.util.Map;

/** Modifier lists for Nexus portal profiles, keyed by profile code. */
final class PartyNexusPortalProfiles {
    record Modifier(MapItemType type, int power) {
        /**
         * Rejects a null type or a power below 1; a bad table entry therefore fails when the class
         * is initialised.
         */
        Modifier { if (type == null || power < 1) throw new IllegalArgumentException("route modifier is invalid"); }
    }

    /**
     * Map.of rejects duplicate codes and null keys or values at initialisation, and neither the
     * map nor its lists can be modified.
     */
    private static final Map<String, List<Modifier>> PROFILES = Map.of(
        "DEEP_SIGNAL", List.of(new Modifier(MapItemType.ELITE_MOD, 1)),
        "PRISMATIC_ARCHIVE", List.of(
            new Modifier(MapItemType.ELITE_MOD, 2), new Modifier(MapItemType.RARITY_MOD, 1),
            new Modifier(MapItemType.EVENT_MOD, 1)),
        "TESSERA_RECLAMATION", List.of(
            new Modifier(MapItemType.HAZARD_MOD, 1), new Modifier(MapItemType.TESSERA_MOD, 1),
            new Modifier(MapItemType.CLUTTER_MOD, 1)),
        "HOSTILE_JUNCTIONS", List.of(
            new Modifier(MapItemType.ELITE_MOD, 1), new Modifier(MapItemType.MINIBOSS_SIGIL, 1)),
        "CHROMATIC_FRONTIER", List.of(
            new Modifier(MapItemType.ENVIRONMENT_MOD, 1), new Modifier(MapItemType.HAZARD_MOD, 1)),
        "PARTY_RESONANCE", List.of(
            new Modifier(MapItemType.PACK_MOD, 1), new Modifier(MapItemType.SIZE_MOD, 1)));

    private PartyNexusPortalProfiles() {}

    /**
     * An unknown code returns an empty immutable list; a null code throws NullPointerException,
     * because maps built by Map.of reject null lookups.
     */
    static List<Modifier> modifiers(String profileCode) { return PROFILES.getOrDefault(profileCode, List.of()); }
}
