/*
 * Builds preset FloatingText popups for combat events: status keywords above an enemy,
 * regeneration and restore amounts, and leech and viral-pool labels. Each factory fixes the color,
 * lifetime and vertical drift, so callers pass only a position and, where one is shown, an amount.
 */
import java.awt.Color;
import java.util.Random;

final class CombatFeedback {
    private static final int STATUS_KEYWORD_LIFE = 42;
    private static final double STATUS_KEYWORD_VELOCITY_Y = -0.46;

    static final Color SHAPE_REGEN = new Color(106, 214, 143);
    static final Color COLOR_REGEN = new Color(93, 170, 255);
    static final Color SHAPE_LEECH = new Color(132, 231, 188);
    static final Color SHAPE_LEECH_CRIT = new Color(194, 255, 218);
    static final Color VECTOR_SPIKE = new Color(190, 150, 255);
    static final Color VENOM = new Color(126, 232, 118);

    private CombatFeedback() {
    }

    /**
     * Places the text above the enemy by 0.62 of its size plus 12. The horizontal position is
     * jittered by a whole value from -8 to 8, because nextInt(17) gives 0 to 16.
     */
    static FloatingText statusKeyword(Enemy enemy, String text, Color color, Random random) {
        return new FloatingText(
                enemy.x + random.nextInt(17) - 8,
                enemy.y - enemy.size * 0.62 - 12,
                text,
                color,
                STATUS_KEYWORD_LIFE,
                STATUS_KEYWORD_VELOCITY_Y,
                FloatingTextStyle.KEYWORD);
    }

    static FloatingText shapeRegen(double x, double y, int amount) {
        return new FloatingText(x, y, recoveryText(amount, "Shape"), SHAPE_REGEN, 48, -0.52);
    }

    static FloatingText colorRegen(double x, double y, int amount) {
        return new FloatingText(x, y, recoveryText(amount, "Color"), COLOR_REGEN, 48, -0.52);
    }

    /**
     * Appends the label only at FULL combat text detail; for example, 12 with the label Shape
     * gives +12 Shape at FULL and +12 otherwise.
     */
    private static String recoveryText(int amount, String label) {
        String text = "+" + amount;
        return CombatAccessibilitySettings.combatTextDetail()
                == CombatAccessibilitySettings.CombatTextDetail.FULL
                ? text + " " + label
                : text;
    }

    /**
     * Unlike shapeRegen, shows only the number, with a shorter life of 42 and a faster drift of
     * -0.62.
     */
    static FloatingText shapeRestore(double x, double y, int amount) {
        return new FloatingText(x, y, "+" + amount, SHAPE_REGEN, 42, -0.62);
    }

    static FloatingText leechStart(double x, double y) {
        return new FloatingText(x, y, "Leech", SHAPE_LEECH, 34, -0.48, FloatingTextStyle.KEYWORD);
    }

    static FloatingText leechRestore(double x, double y, int amount) {
        return new FloatingText(x, y, "+" + amount + " Leech", SHAPE_LEECH, 34, -0.54, FloatingTextStyle.KEYWORD);
    }

    static FloatingText leechCrit(double x, double y) {
        return new FloatingText(x, y, "Leech Crit", SHAPE_LEECH_CRIT, 38, -0.56, FloatingTextStyle.KEYWORD);
    }

    static FloatingText venomPool(double x, double y) {
        return new FloatingText(x, y, "Viral Pool", VENOM, 38, -0.38, FloatingTextStyle.KEYWORD);
    }
}
