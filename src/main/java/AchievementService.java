/*
 * Unlocks and persists achievements through a Source callback that owns the unlocked-id set and
 * the player and UI hooks. A new unlock is added to that set, announced, recorded, and then the
 * whole set is saved. load() replaces the set from the properties file. The loadFailed flag makes
 * the next save merge the stored ids before rewriting the file.
 */
import java.awt.Color;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;

/**
 * Achievement definitions, persistence, unlock announcements, and recipe
 * milestones.
 */
final class AchievementService {
    /**
     * unlockedAchievements must return the live, mutable set, because this service adds to it and
     * clears it.
     */
    interface Source {
        Set<String> unlockedAchievements();
        double playerX();
        double playerY();
        void addFloatingText(FloatingText text);
        void showDevMessage(String message);
        /**
         * A no-op by default, so implementations may skip recording.
         */
        default void recordAchievement(String name, String description) {}
    }

    /**
     * True when the file exists but reading it threw. It stays true until a save manages to merge
     * the stored ids.
     */
    private boolean loadFailed;

    AchievementDef[] definitions() {
        // Builds a fresh array on each call, so names follow the current translations.
        // definition() scans all ten entries in order.
        return new AchievementDef[]{
                new AchievementDef("warden", Text.t("achievement.warden.name"),
                        Text.t("achievement.warden.desc")),
                new AchievementDef("starReaver", Text.t("achievement.starReaver.name"),
                        Text.t("achievement.starReaver.desc")),
                new AchievementDef("kills.10000", Text.t("achievement.kills10000.name"),
                        Text.t("achievement.kills10000.desc")),
                new AchievementDef("recipes.1", Text.t("achievement.recipes1.name"),
                        Text.t("achievement.recipes1.desc"), "achievement.category.crafting"),
                new AchievementDef("recipes.5", Text.t("achievement.recipes5.name"),
                        Text.t("achievement.recipes5.desc"), "achievement.category.crafting"),
                new AchievementDef("recipes.10", Text.t("achievement.recipes10.name"),
                        Text.t("achievement.recipes10.desc"), "achievement.category.crafting"),
                new AchievementDef("splus.10", Text.t("achievement.splus10.name"),
                        Text.t("achievement.splus10.desc"), "achievement.category.portals"),
                new AchievementDef("splus.25", Text.t("achievement.splus25.name"),
                        Text.t("achievement.splus25.desc"), "achievement.category.portals"),
                new AchievementDef("splus.50", Text.t("achievement.splus50.name"),
                        Text.t("achievement.splus50.desc"), "achievement.category.portals"),
                new AchievementDef("splus.100", Text.t("achievement.splus100.name"),
                        Text.t("achievement.splus100.desc"), "achievement.category.portals")
        };
    }

    AchievementDef definition(String id) {
        for (AchievementDef definition : definitions()) {
            if (definition.id.equals(id)) {
                return definition;
            }
        }
        return null;
    }

    void unlock(String id, Source source) {
        // Set.add returns false for an id that is already unlocked, so repeats cause no
        // announcement and no save. Null and blank ids are ignored.
        if (id == null || id.isBlank() || !source.unlockedAchievements().add(id)) {
            return;
        }
        AchievementDef definition = definition(id);
        // An id with no definition is still kept and saved, but it is not announced.
        if (definition != null) {
            String text = Text.t("achievement.unlocked") + definition.name;
            // The floating text appears 156 units above the player, in the same gold used by the
            // card renderer.
            source.addFloatingText(new FloatingText(source.playerX(), source.playerY() - 156,
                    text, new Color(247, 205, 92), 150, -0.22));
            source.showDevMessage(text);
            source.recordAchievement(text, definition.description);
        }
        save(source);
    }

    void load(Source source) {
        // The set is cleared first, so a missing or unreadable file leaves it empty rather than
        // mixed with a previous profile.
        source.unlockedAchievements().clear();
        loadFailed = false;
        if (!SaveManager.exists(SaveManager.achievementPath())) {
            return;
        }
        Properties data;
        try {
            data = SaveManager.load(SaveManager.achievementPath());
        } catch (IOException ignored) {
            loadFailed = true;
            return;
        }
        addStoredIds(source, data);
    }

    private static void addStoredIds(Source source, Properties data) {
        // The value is comma-separated and each id is trimmed, so "warden, recipes.1" gives warden
        // and recipes.1. A missing key splits into one blank entry, which is skipped.
        for (String id : data.getProperty("unlocked", "").split(",")) {
            if (!id.isBlank()) {
                source.unlockedAchievements().add(id.trim());
            }
        }
    }

    void save(Source source) {
        if (loadFailed) {
            // Merge the stored ids first so the file is never replaced by a partial set.
            try {
                addStoredIds(source, SaveManager.load(SaveManager.achievementPath()));
                // The flag is cleared only after a successful merge. If the read fails again,
                // nothing is written.
                loadFailed = false;
            } catch (IOException e) {
                source.showDevMessage("Could not save achievements: " + e.getMessage());
                return;
            }
        }
        Properties data = new Properties();
        // The whole in-memory set is written, replacing the stored value.
        data.setProperty("unlocked", SaveGameCodec.serializeStringSet(source.unlockedAchievements()));
        try {
            SaveManager.store(SaveManager.achievementPath(), data, "Echoes of Color achievements");
        } catch (IOException e) {
            source.showDevMessage("Could not save achievements: " + e.getMessage());
        }
    }

    void unlockRecipeAchievements(int count, Source source) {
        // The checks are independent, so a count of 10 tries all three ids. Ids already held
        // return early in unlock(), and each new one triggers its own save.
        if (count >= 1) unlock("recipes.1", source);
        if (count >= 5) unlock("recipes.5", source);
        if (count >= 10) unlock("recipes.10", source);
    }
}
