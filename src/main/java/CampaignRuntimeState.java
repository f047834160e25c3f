/*
 * Holds mutable per-campaign runtime values: the selected save file and its display name, the
 * first-save naming prompt, the current map's depth, seed, biome and texts, unlock flags, and
 * whether the player is in the nexus. The constructor, selectSave and beginMap replace null
 * strings with empty ones, so readers see empty text rather than null. resetSaveNaming clears only
 * the naming prompt fields and the first recursion summary, and leaves the selected save alone.
 */
import java.nio.file.Path;

/** Campaign-scoped runtime identity. */
final class CampaignRuntimeState {
    boolean guidedFirstPortal = true;
    Path savePath;
    String saveName = "";
    String pendingSaveName = "";
    boolean saveNameError;
    boolean pendingFirstSaveNaming;
    int pendingSaveNamingTimer;
    int saveNameFadeFrames;
    FirstRecursionSummary firstRecursionSummary = FirstRecursionSummary.EMPTY;
    int mapDepth = 1;
    long mapSeed;
    MapBiome biome = MapBiome.PRISM_GALLERY;
    String areaName;
    String storyHint;
    boolean pentagonMonstersUnlocked;
    boolean eventCompassRecipeUnlocked;
    boolean nexusUnlocked;
    boolean itemRecommendationsEnabled = true;
    boolean inNexus;

    CampaignRuntimeState(String areaName, String storyHint) {
        this.areaName = areaName == null ? "" : areaName;
        this.storyHint = storyHint == null ? "" : storyHint;
    }

    void selectSave(Path path, String displayName) {
        savePath = path;
        saveName = displayName == null ? "" : displayName;
    }

    void beginMap(int depth, long seed, MapBiome mapBiome, String name, String hint) {
        // Depth is clamped to at least 1, so a depth of 0 or -3 becomes 1. Starting a new map also
        // clears inNexus.
        mapDepth = Math.max(1, depth);
        mapSeed = seed;
        biome = mapBiome == null ? MapBiome.PRISM_GALLERY : mapBiome;
        areaName = name == null ? "" : name;
        storyHint = hint == null ? "" : hint;
        inNexus = false;
    }

    void enterNexus() {
        inNexus = true;
    }

    void resetSaveNaming() {
        pendingSaveName = "";
        saveNameError = false;
        pendingFirstSaveNaming = false;
        pendingSaveNamingTimer = 0;
        saveNameFadeFrames = 0;
        firstRecursionSummary = FirstRecursionSummary.EMPTY;
    }
}
