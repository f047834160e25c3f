/*
 * Maps HUD interaction signal ids to localization keys and, for a subset, to a world interactor
 * binding. isInteraction and displayName read the label map. liveWorldCount looks up the binding
 * and asks the interactor service how many matching interactors are active. Both maps are
 * immutable and fixed when the class loads.
 */
import java.util.Map;

final class HudSignalCatalog {
    private record WorldBinding(SemanticWorldInteractor.Kind kind, String sourceId) {
    }

    /**
     * Some ids map to keys with a different suffix; the key, not the id, decides the label shown.
     */
    private static final Map<String, String> INTERACTION_LABEL_KEYS = Map.ofEntries(
            Map.entry("square.seismicDebt", "hud.interaction.seismicDebt"),
            Map.entry("square.quarryHeart", "hud.interaction.quarryHeart"),
            Map.entry("square.ironWake", "hud.interaction.ironWake"),
            Map.entry("triangle.kineticApex", "hud.interaction.kineticApex"),
            Map.entry("triangle.needleIntake", "hud.interaction.prismaticCompressor"),
            Map.entry("triangle.needleVelocity", "hud.interaction.needleVelocity"),
            Map.entry("triangle.mirageSiphon", "hud.interaction.mirageOverflow"),
            Map.entry("triangle.parallaxGate", "hud.interaction.parallaxGate"),
            Map.entry("circle.mycelialMap", "hud.interaction.mycelialMap"),
            Map.entry("circle.germinationDebt", "hud.interaction.germinationDebt"),
            Map.entry("circle.bloomRotation", "hud.interaction.bloomRotation"),
            Map.entry("circle.sporeChoir", "hud.interaction.sporeChoir"),
            Map.entry("circle.symbioticWard", "hud.interaction.symbioticWard"),
            Map.entry("circle.livingBoundary", "hud.interaction.livingBoundary")
    );
    /**
     * Only two ids have bindings, so liveWorldCount returns 0 for every other id, even ones
     * isInteraction accepts.
     */
    private static final Map<String, WorldBinding> WORLD_BOUND_SIGNALS = Map.of(
            "triangle.kineticApex", new WorldBinding(
                    SemanticWorldInteractor.Kind.REFRACTION_NETWORK,
                    "triangle.keystone.kineticApex.network"
            ),
            "triangle.parallaxGate", new WorldBinding(
                    SemanticWorldInteractor.Kind.SPATIAL_GATE,
                    "triangle.keystone.parallaxGate.network"
            )
    );

    private HudSignalCatalog() {
    }

    static boolean isInteraction(String id) {
        // Maps built by Map.of and Map.ofEntries throw NullPointerException on a null lookup, so a
        // null id throws here and in the two methods below.
        return INTERACTION_LABEL_KEYS.containsKey(id);
    }

    static String displayName(String id) {
        String key = INTERACTION_LABEL_KEYS.get(id);
        // Unknown ids give an empty string rather than null.
        return key == null ? "" : Text.t(key);
    }

    static int liveWorldCount(String id, SemanticWorldInteractorService interactor) {
        WorldBinding binding = WORLD_BOUND_SIGNALS.get(id);
        return binding == null || interactor == null
                ? 0
                : interactor.activeCount(binding.kind(), binding.sourceId());
    }
}
