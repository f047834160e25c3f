/**
 * Immutable achievement entry holding its unlock id, a category key (combat when the
 * three-argument constructor is used), and already translated name and description.
 */
class AchievementDef {
    final String id;
    final String categoryKey;
    final String name;
    final String description;

    AchievementDef(String id, String name, String description) {
        this(id, name, description, "achievement.category.combat");
    }

    AchievementDef(String id, String name, String description, String categoryKey) {
        this.categoryKey = categoryKey;
        this.id = id;
        this.name = name;
        this.description = description;
    }
}
