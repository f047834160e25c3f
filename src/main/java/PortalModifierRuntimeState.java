/** Staged and committed portal modifiers. */
final class PortalModifierRuntimeState {
    /**
     * Incremented on every change to the active set (promotePending, clearActive, a differing
     * hydrateActive or setActiveBoardWeather), so readers can compare revisions to detect changes;
     * writes to pending fields never touch it.
     */
    private long activeRevision;
    /**
     * Pending fields stage modifiers for the next portal entry and have no effect on the active
     * set until promotePending copies them across.
     */
    int pendingEliteMods;
    int pendingPackMods;
    int pendingRarityMods;
    int pendingHazardMods;
    /**
     * Defaults to 1, the same floor clearPending enforces; prepare and prepareAttempt copy the
     * depth as given, without that floor.
     */
    int pendingTargetDepth = 1;
    int pendingSizeMods;
    int pendingClutterMods;
    int pendingTesseraMods;
    int pendingEventMods;
    int pendingEnvironmentMods;
    int pendingMinibossMods;
    RecursionBoard.Weather pendingBoardWeather;
    /**
     * Uses NONE rather than null for no forced miniboss; hydrateActive also maps a null argument
     * to NONE.
     */
    MinibossKind pendingForcedMinibossKind = MinibossKind.NONE;
    /**
     * Biome override, destination biome, map seed and area name have no active counterpart, and
     * promotePending does not copy them.
     */
    MapBiome pendingBiomeOverride;
    MapBiome pendingDestinationBiome;
    MapBiome pendingBiomeInfluence;
    long pendingMapSeed;
    String pendingAreaName;

    /**
     * Active fields hold the modifiers currently in force, and each method that writes them bumps
     * activeRevision.
     */
    int activeEliteMods;
    int activePackMods;
    int activeRarityMods;
    int activeHazardMods;
    int activeSizeMods;
    int activeClutterMods;
    int activeTesseraMods;
    int activeEventMods;
    int activeEnvironmentMods;
    int activeMinibossMods;
    RecursionBoard.Weather activeBoardWeather;
    MinibossKind activeForcedMinibossKind = MinibossKind.NONE;

    /**
     * Of the pending biome fields, only biome influence is carried into the active set.
     */
    MapBiome activeBiomeInfluence;

    /**
     * Resets every pending field and clamps the new target depth to at least 1, so 0 or -3 become
     * 1; active fields and the revision are left alone.
     */
    void clearPending(int targetDepth) {
        pendingEliteMods = 0;
        pendingPackMods = 0;
        pendingRarityMods = 0;
        pendingHazardMods = 0;
        pendingTargetDepth = Math.max(1, targetDepth);
        pendingSizeMods = 0;
        pendingClutterMods = 0;
        pendingTesseraMods = 0;
        pendingEventMods = 0;
        pendingEnvironmentMods = 0;
        pendingMinibossMods = 0;
        pendingBoardWeather = null;
        pendingForcedMinibossKind = MinibossKind.NONE;
        pendingBiomeOverride = null;
        pendingDestinationBiome = null;
        pendingBiomeInfluence = null;
        pendingMapSeed = 0L;
        pendingAreaName = null;
    }

    /**
     * Bumps the revision even when the active set was already empty, so any reset counts as a
     * change.
     */
    void clearActive() {
        activeEliteMods = 0;
        activePackMods = 0;
        activeRarityMods = 0;
        activeHazardMods = 0;
        activeSizeMods = 0;
        activeClutterMods = 0;
        activeTesseraMods = 0;
        activeEventMods = 0;
        activeEnvironmentMods = 0;
        activeMinibossMods = 0;
        activeBoardWeather = null;
        activeForcedMinibossKind = MinibossKind.NONE;
        activeBiomeInfluence = null;
        activeRevision++;
    }

    /**
     * Commits the staged modifiers by copying them over the active ones and always bumps the
     * revision; the pending fields keep their values afterwards.
     */
    void promotePending() {
        activeEliteMods = pendingEliteMods;
        activePackMods = pendingPackMods;
        activeRarityMods = pendingRarityMods;
        activeHazardMods = pendingHazardMods;
        activeSizeMods = pendingSizeMods;
        activeClutterMods = pendingClutterMods;
        activeTesseraMods = pendingTesseraMods;
        activeEventMods = pendingEventMods;
        activeEnvironmentMods = pendingEnvironmentMods;
        activeMinibossMods = pendingMinibossMods;
        activeBoardWeather = pendingBoardWeather;
        activeForcedMinibossKind = pendingForcedMinibossKind;
        activeBiomeInfluence = pendingBiomeInfluence;
        activeRevision++;
    }

    void setActiveBoardWeather(RecursionBoard.Weather value) {
        // Same-value writes return early, so the revision moves only on a real change.
        if (activeBoardWeather == value) return;
        activeBoardWeather = value;
        activeRevision++;
    }

    long activeRevision() { return activeRevision; }

    /**
     * Loads an externally supplied active set and clamps each count to zero or more.
     */
    void hydrateActive(int elite, int pack, int rarity, int hazard, int size,
                       int clutter, int tessera, int event, int environment,
                       int miniboss, RecursionBoard.Weather weather,
                       MinibossKind forcedMiniboss) {
        var forced = forcedMiniboss == null ? MinibossKind.NONE : forcedMiniboss;
        // The clamped values are compared first, so resending the same state, or a negative count
        // against a stored 0, leaves activeRevision unchanged; activeBiomeInfluence is not part of
        // this set.
        if (activeEliteMods == Math.max(0, elite)
                && activePackMods == Math.max(0, pack)
                && activeRarityMods == Math.max(0, rarity)
                && activeHazardMods == Math.max(0, hazard)
                && activeSizeMods == Math.max(0, size)
                && activeClutterMods == Math.max(0, clutter)
                && activeTesseraMods == Math.max(0, tessera)
                && activeEventMods == Math.max(0, event)
                && activeEnvironmentMods == Math.max(0, environment)
                && activeMinibossMods == Math.max(0, miniboss)
                && activeBoardWeather == weather
                && activeForcedMinibossKind == forced) return;
        activeEliteMods = Math.max(0, elite);
        activePackMods = Math.max(0, pack);
        activeRarityMods = Math.max(0, rarity);
        activeHazardMods = Math.max(0, hazard);
        activeSizeMods = Math.max(0, size);
        activeClutterMods = Math.max(0, clutter);
        activeTesseraMods = Math.max(0, tessera);
        activeEventMods = Math.max(0, event);
        activeEnvironmentMods = Math.max(0, environment);
        activeMinibossMods = Math.max(0, miniboss);
        activeBoardWeather = weather;
        activeForcedMinibossKind = forced;
        activeRevision++;
    }

    /**
     * Stages modifiers from a map item and a destination profile; the forced miniboss kind and
     * area name are not written here and keep their previous values, such as those left by
     * clearPending.
     */
    void prepareAttempt(MapItemStack mapItem,
                        PortalDestinationProfile profile,
                        RecursionBoard.Weather boardWeather) {
        pendingEliteMods = mapItem.eliteMods;
        pendingPackMods = mapItem.packMods;
        pendingRarityMods = mapItem.rarityMods;
        pendingHazardMods = mapItem.hazardMods;
        pendingSizeMods = mapItem.sizeMods;
        pendingClutterMods = mapItem.clutterMods;
        pendingTesseraMods = mapItem.tesseraMods;
        pendingEventMods = mapItem.eventMods;
        pendingEnvironmentMods = mapItem.environmentMods;
        pendingMinibossMods = mapItem.minibossMods;
        pendingTargetDepth = mapItem.baseDepth;
        pendingBoardWeather = boardWeather;
        pendingBiomeOverride = mapItem.biomeOverride;
        pendingDestinationBiome = profile.biome();
        pendingBiomeInfluence = profile.biomeInfluence();
        pendingMapSeed = profile.mapSeed();
    }

    void prepare(WorldPortal portal) {
        pendingEliteMods = portal.eliteMods;
        pendingPackMods = portal.packMods;
        pendingRarityMods = portal.rarityMods;
        pendingHazardMods = portal.hazardMods;
        pendingTargetDepth = portal.targetDepth;
        pendingSizeMods = portal.sizeMods;
        pendingClutterMods = portal.clutterMods;
        pendingTesseraMods = portal.tesseraMods;
        pendingEventMods = portal.eventMods;
        pendingEnvironmentMods = portal.environmentMods;
        pendingMinibossMods = portal.minibossMods;
        pendingBoardWeather = portal.boardWeather;
        pendingForcedMinibossKind = portal.forcedMinibossKind;
        pendingBiomeOverride = portal.biomeOverride;
        pendingDestinationBiome = portal.destinationBiome;
        // Influence is recorded only when the override differs from the destination biome; an
        // override equal to the destination, including both being null, gives null.
        pendingBiomeInfluence = portal.biomeOverride == portal.destinationBiome
                ? null : portal.biomeOverride;
        pendingMapSeed = portal.mapSeed;
        pendingAreaName = portal.destinationName;
    }
}
