/*
 * Upgrades a save held as string properties to schema version 5 by copying it and running each
 * upgrade step above the stored version, so a version-2 save runs only steps 3, 4 and 5. Every
 * step adds keys that are absent and leaves existing values alone, except the legacy step, which
 * also rewrites five integer fields to a floor. A missing, blank or non-numeric marker counts as 0
 * and runs the whole chain. The caller's object is left as it was, and the returned copy always
 * carries the current marker.
 */
package dev.branolio.save;

import java.util.Properties;

/** Runs deterministic save-schema migrations in one ordered chain. */
public final class SaveMigrationService {
    /** Property key that stores the save schema version. */
    public static final String SCHEMA_KEY = "saveSchemaVersion";
    /** Highest schema understood by this client. */
    public static final int CURRENT_SCHEMA_VERSION = 5;

    /**
     * Only static members are used, so no instance is ever created.
     */
    private SaveMigrationService() {
    }

    /**
     * Returns a current document owned by the caller. The schema marker is always set to the current
     * version.
     */
    public static Properties migrate(Properties source) {
        // Working on a copy keeps the caller's Properties unchanged. stringPropertyNames also
        // flattens entries from a defaults table into the copy and skips any non-string key or
        // value.
        Properties document = copyOf(source);
        int version = schemaVersion(document);
        // Each block raises version so the following checks also pass, and the steps run in
        // ascending order; a save at version 3 skips the first three blocks.
        if (version < 1) {
            migrateLegacyToV1(document);
            version = 1;
        }
        if (version < 2) {
            migrateV1ToV2(document);
            version = 2;
        }
        if (version < 3) {
            migrateV2ToV3(document);
            version = 3;
        }
        if (version < 4) {
            migrateV3ToV4(document);
            version = 4;
        }
        if (version < 5) {
            migrateV4ToV5(document);
        }
        // This is written even when no step ran, so a save marked 7 comes back marked 5 with its
        // other keys untouched.
        document.setProperty(SCHEMA_KEY, String.valueOf(CURRENT_SCHEMA_VERSION));
        return document;
    }

    public static int schemaVersion(Properties properties) {
        // A null table, an absent key and unparsable text all yield 0, the legacy version.
        return parseInt(properties == null ? null : properties.getProperty(SCHEMA_KEY), 0);
    }

    /**
     * A null table reads as version 0, so it also reports true.
     */
    public static boolean requiresMigration(Properties properties) {
        return schemaVersion(properties) < CURRENT_SCHEMA_VERSION;
    }

    private static void migrateLegacyToV1(Properties properties) {
        setIfMissing(properties, "saveName", "");
        setIfMissing(properties, "nexusUnlocked", "true");
        setIfMissing(properties, "itemRecommendationsEnabled", "true");
        // The dotted key supplies the default for the flat key, and "NONE" is used only when both
        // are absent; the dotted key itself stays in the document.
        setIfMissing(properties, "dashTier10Choice",
                properties.getProperty("playerMovement.dashTier10Choice", "NONE"));
        setIfMissing(properties, "activeGlyphSockets", "");
        setIfMissing(properties, "activeGlyphPlacements", "");
        setIfMissing(properties, "portalRunRecords", "");
        // clampIntMinimum always writes its key, so after this step these five fields exist even
        // if the legacy save lacked them.
        clampIntMinimum(properties, "level", 1);
        clampIntMinimum(properties, "experience", 0);
        clampIntMinimum(properties, "unspentSkillPoints", 0);
        clampIntMinimum(properties, "activeSkillPoints", 0);
        clampIntMinimum(properties, "mapDepth", 10);
    }

    private static void migrateV1ToV2(Properties properties) {
        setIfMissing(properties, "passiveAttunements", "");
    }

    private static void migrateV2ToV3(Properties properties) {
        setIfMissing(properties, "nexusStationLayout", "");
    }

    private static void migrateV3ToV4(Properties properties) {
        setIfMissing(properties, "nexusFloorFeatures", "");
    }

    private static void migrateV4ToV5(Properties properties) {
        setIfMissing(properties, "gearFilterProfileName", "Unnamed Filter");
    }

    private static Properties copyOf(Properties source) {
        Properties copy = new Properties();
        if (source == null) {
            return copy;
        }
        for (String key : source.stringPropertyNames()) {
            copy.setProperty(key, source.getProperty(key));
        }
        return copy;
    }

    private static void setIfMissing(Properties properties, String key, String value) {
        // The copy has no defaults table, so containsKey sees every key; a present empty string
        // counts as set and is kept.
        if (!properties.containsKey(key)) {
            properties.setProperty(key, value);
        }
    }

    private static void clampIntMinimum(Properties properties, String key, int minimum) {
        // A value below the minimum or unparsable falls to the minimum: level "-2" gives max(1,
        // -2) = 1, level "abc" gives the fallback 1, and " 7 " is rewritten as "7".
        properties.setProperty(key, String.valueOf(Math.max(
                minimum,
                parseInt(properties.getProperty(key), minimum))));
    }

    private static int parseInt(String text, int fallback) {
        if (text == null || text.isBlank()) {
            return fallback;
        }
        try {
            // trim accepts surrounding spaces; text outside the int range throws
            // NumberFormatException and so also returns the fallback.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
