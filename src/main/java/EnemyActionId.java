/**
 * Catalog of enemy actions, each pairing a numeric skill type with a flag saying whether it is a
 * directly selectable skill, plus a category, a display label and a summary. The selectable
 * constants cover skill ids 0 through 16 exactly once each. The two spark variants reuse ids 0 and
 * 1 with the flag false, so every lookup by id filters on the flag and lands on BOLT or VOLLEY
 * rather than a variant. parse trims the input and relies on valueOf, so names must match a
 * constant's spelling and case exactly. parseSelectableSkill turns any failure into an
 * IllegalArgumentException citing the row number. That includes an unknown name, a null value
 * whose trim throws, or a variant name. skillName throws on an unknown id, whereas
 * selectableForSkill returns null, letting callers choose between failing fast and checking.
 * metadataRow flattens a constant into six strings and writes the selectable constant's name for
 * its skill type, so a variant row names its base cast, such as BOLT for SPARK_BOLT.
 */
enum EnemyActionId {
    BOLT(0, true, "Cast skill", "Bolt",
            "Basic enemy projectile cast."),
    VOLLEY(1, true, "Cast skill", "Volley",
            "Multi-shot projectile cast, also used by Sovereign enemies."),
    NOVA(2, true, "Cast skill", "Nova",
            "Close-range circular burst."),
    SLOW_FIELD(3, true, "Cast skill", "Tide Snare",
            "Circle-flavored field that slows and controls space."),
    LUNGE(4, true, "Cast skill", "Lunge",
            "Line telegraph dash/cut used by aggressive kits."),
    GROUND_SLAM(5, true, "Cast skill", "Ground Slam",
            "Close-range area slam."),
    RAY(6, true, "Cast skill", "Signal Ray",
            "Long-range ray telegraph."),
    SQUARE_BULWARK_FIELD(7, true, "Cast skill",
            "Bulwark Field", "Square field that absorbs projectiles."),
    SQUARE_AFTERSHOCK_FIELD(8, true, "Cast skill",
            "Aftershock Field", "Square field that deals repeated aftershock damage."),
    CIRCLE_SPORE(9, true, "Cast skill", "Spore",
            "Circle projectile cast that slows and suppresses healing."),
    CIRCLE_RENEWAL_FIELD(10, true, "Cast skill",
            "Renewal Field", "Circle support field that restores nearby enemies."),
    TRIANGLE_NEEDLE(11, true, "Cast skill", "Needle",
            "Triangle precision projectile cast."),
    TRIANGLE_HASTE_FIELD(12, true, "Cast skill",
            "Vector Haste", "Triangle support field that wakes and accelerates enemies."),
    BULWARK_SEED(13, true, "Cast skill", "Bulwark Seed",
            "Creates temporary geometry that intercepts projectiles."),
    MENDING_NODE(14, true, "Cast skill", "Mending Node",
            "Creates a temporary node that repairs nearby enemies."),
    VECTOR_GATE(15, true, "Cast skill", "Vector Gate",
            "Creates a directional lane that accelerates enemies."),
    FRACTURE_MINE(16, true, "Cast skill", "Fracture Mine",
            "Plants a visible mine that bursts into damaging fragments."),
    SPARK_BOLT(0, false, "Projectile variant", "Spark Bolt",
            "Variant from the of Sparks affix; uses BOLT cast timing and " +
                    "SPARK_PROJECTILE payload."),
    SPARK_VOLLEY(1, false, "Projectile variant",
            "Spark Volley", "Variant from the of Sparks affix; uses VOLLEY cast timing and " +
                    "SPARK_PROJECTILE payload.");

    final int skillType;
    final boolean selectableSkill;
    final String category;
    final String label;
    final String summary;

    EnemyActionId(int skillType, boolean selectableSkill, String category, String label,
                      String summary) {
        this.skillType = skillType;
        this.selectableSkill = selectableSkill;
        this.category = category;
        this.label = label;
        this.summary = summary;
    }

    static EnemyActionId parse(String value) { return EnemyActionId.valueOf(value.trim()); }

    static int parseSelectableSkill(String value, int line) {
        try {
            EnemyActionId action = parse(value);
            if (action.selectableSkill) return action.skillType;
        } catch (Exception ignored) { }
        throw new IllegalArgumentException("Row " + line
                + " has invalid selectable enemy action " + value);
    }

    static String skillName(int skillType) {
        for (EnemyActionId action : values()) {
            if (action.selectableSkill && action.skillType == skillType) return action.name();
        }
        throw new IllegalArgumentException("Unknown enemy skill id " + skillType);
    }

    static EnemyActionId selectableForSkill(int skillType) {
        for (EnemyActionId action : values()) {
            if (action.selectableSkill && action.skillType == skillType) return action;
        }
        return null;
    }

    static String[] metadataRow(EnemyActionId action) {
        return new String[] {
                action.name(), action.category,
                action.selectableSkill ? "true" : "false",
                skillName(action.skillType), action.label, action.summary
        };
    }
}
