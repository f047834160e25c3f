/*
 * Turns raw save properties into a PreparedSaveDocument in three stages. It rejects malformed raw
 * input, runs SaveMigrationService.migrate, then requires schema version 5 and probes every known
 * integer and boolean key. Each rejection here is an IllegalArgumentException, so the caller gets
 * either a checked document or an exception.
 */
package dev.branolio.save;

import java.util.Properties;
import java.util.Set;

/**
 * Validates raw save properties and migrates them into a prepared document.
 */
public final class SaveDocumentService {
    /**
     * Shape names are matched after trimming but are case-sensitive.
     */
    private static final Set<String> SHAPES = Set.of("SQUARE", "CIRCLE", "TRIANGLE");
    private static final String[] INTEGER_KEYS = { "level", "experience", "unspentSkillPoints",
            "activeSkillPoints", "lifetimeEnemyKills", "sPlusPortalClears", "sPlusPlusPortalClears",
            "mapDepth", "inventoryLatticeTabs", "pendingActionUnlockLevel" };
    private static final String[] BOOLEAN_KEYS = { "nexusUnlocked", "pentagonMonstersUnlocked",
            "eventCompassRecipeUnlocked", "itemRecommendationsEnabled", "shapeForgeCollapsed",
            "portalModTutorialSeen", "firstPortalModRewardGranted", "portalModGuidedTourComplete",
            "portalScreenGuidedTourComplete", "basicAttackTutorialSeen", "colorHudTutorialSeen",
            "floorMaterialsTutorialSeen", "gearPickupTutorialSeen", "itemModTutorialSeen",
            "gearModGuidedTourComplete", "activeSkillGuidedTourComplete", "passiveTreeGuidedTourComplete",
            "passivePortGuidedTourComplete", "nexusStationGuidedTourComplete", "gearFilterTourComplete",
            "chromaOperandIntroSeen", "chromaticSiphonIntroSeen" };

    private SaveDocumentService() { }

    /** Validates and migrates a raw save, returning the prepared properties. */
    public static Properties prepare(Properties raw) {
        return prepareDocument(raw).toProperties();
    }

    public static PreparedSaveDocument prepareDocument(Properties raw) {
        validateRaw(raw);
        Properties migrated = SaveMigrationService.migrate(raw);
        // 5 is also the highest version that validateRaw accepts.
        if (SaveMigrationService.schemaVersion(migrated) != 5) {
            throw new IllegalArgumentException("save schema migration did not reach the current version");
        }
        PreparedSaveDocument document = PreparedSaveDocument.copyOf(migrated);
        // The results are discarded; these reads only throw on malformed values such as level=abc
        // or shapeForgeCollapsed=yes, while missing or blank keys pass.
        for (String key : INTEGER_KEYS) document.intValue(key, 0);
        for (String key : BOOLEAN_KEYS) document.booleanValue(key, false);
        return document;
    }

    private static void validateRaw(Properties raw) {
        if (raw == null || raw.isEmpty()) throw new IllegalArgumentException("save document is empty");
        String version = raw.getProperty("saveSchemaVersion");
        // A missing or blank schema version is allowed; only a non-integer version or one outside
        // 0..5 is rejected.
        if (version != null && !version.isBlank()) {
            int value = parseInteger("saveSchemaVersion", version);
            if (value < 0 || value > 5) {
                throw new IllegalArgumentException("unsupported save schema version: " + value);
            }
        }
        String shape = raw.getProperty("shape");
        // A blank shape passes, and a padded known name such as " CIRCLE " passes, but lowercase
        // circle fails.
        if (shape != null && !shape.isBlank() && !SHAPES.contains(shape.trim())) {
            throw new IllegalArgumentException("unknown saved shape: " + shape);
        }
        // Integer keys are checked both before and after migration; boolean keys are checked only
        // after.
        for (String key : INTEGER_KEYS) {
            String value = raw.getProperty(key);
            if (value != null && !value.isBlank()) parseInteger(key, value);
        }
    }

    private static int parseInteger(String key, String value) {
        try { return Integer.parseInt(value.trim()); }
        catch (NumberFormatException ex) {
            throw new IllegalArgumentException("invalid integer for " + key, ex);
        }
    }
}
