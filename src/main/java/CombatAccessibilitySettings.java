/*
 * Holds combat accessibility choices as static state shared by every caller. configure stores each
 * setting as an index clamped to 0..2, and the getters turn those indices into opacity and
 * intensity values from fixed tables or into alpha adjustments. Until configure runs, the defaults
 * declared on the fields apply.
 */
import dev.branolio.render.VisualPresentationSettings;

final class CombatAccessibilitySettings {
    enum CombatTextDetail {
        MINIMAL("options.combatText.minimal"),
        STANDARD("options.combatText.standard"),
        FULL("options.combatText.full");

        final String labelKey;

        CombatTextDetail(String labelKey) {
            this.labelKey = labelKey;
        }
    }

    /**
     * Each table has three entries, one per index 0..2 that clampIndex allows.
     */
    private static final double[] ENEMY_TELEGRAPH_OPACITY = {0.60, 0.80, 1.00};
    private static final double[] FRIENDLY_EFFECT_OPACITY = {0.55, 0.85, 1.00};
    private static final double[] EFFECT_INTENSITY = {0.00, 0.55, 1.00};

    /**
     * The defaults are full enemy telegraphs, 85% friendly effects, full warning and status
     * intensity, standard text and no contrast boost.
     */
    private static int enemyTelegraphOpacityIndex = 2;
    private static int friendlyEffectOpacityIndex = 1;
    private static int damageWarningIntensityIndex = 2;
    private static int statusAnimationIntensityIndex = 2;
    private static CombatTextDetail combatTextDetail = CombatTextDetail.STANDARD;
    private static int combatContrastIndex = 0;

    private CombatAccessibilitySettings() {
    }

    /**
     * This overload resets the contrast setting to zero.
     */
    static void configure(int enemyTelegraphOpacity,
                          int friendlyEffectOpacity,
                          int damageWarningIntensity,
                          int statusAnimationIntensity,
                          int combatTextDetailIndex) {
        configure(enemyTelegraphOpacity, friendlyEffectOpacity, damageWarningIntensity,
                statusAnimationIntensity, combatTextDetailIndex, 0);
    }

    static void configure(int enemyTelegraphOpacity,
                          int friendlyEffectOpacity,
                          int damageWarningIntensity,
                          int statusAnimationIntensity,
                          int combatTextDetailIndex,
                          int combatContrast) {
        enemyTelegraphOpacityIndex = clampIndex(enemyTelegraphOpacity);
        friendlyEffectOpacityIndex = clampIndex(friendlyEffectOpacity);
        damageWarningIntensityIndex = clampIndex(damageWarningIntensity);
        statusAnimationIntensityIndex = clampIndex(statusAnimationIntensity);
        // Indexing by clampIndex works because the enum has exactly three constants.
        combatTextDetail = CombatTextDetail.values()[clampIndex(combatTextDetailIndex)];
        combatContrastIndex = clampIndex(combatContrast);
    }

    static float enemyTelegraphOpacity() {
        return (float) ENEMY_TELEGRAPH_OPACITY[enemyTelegraphOpacityIndex];
    }

    static String enemyTelegraphOpacityLabel(int index) {
        return opacityLabel(ENEMY_TELEGRAPH_OPACITY, index);
    }

    /**
     * Each contrast step adds 0.08 after scaling, and the result is clamped to 0..1. For example,
     * base 0.5 at opacity index 1 (0.80) with contrast 2 gives 0.40 + 0.16 = 0.56.
     */
    static float enemyTelegraphAlpha(double baseAlpha) {
        double contrastBoost = combatContrastIndex * 0.08;
        return (float) Math.max(0.0, Math.min(1.0, baseAlpha * enemyTelegraphOpacity() + contrastBoost));
    }

    static float friendlyEffectOpacity() {
        return (float) FRIENDLY_EFFECT_OPACITY[friendlyEffectOpacityIndex];
    }

    static String friendlyEffectOpacityLabel(int index) {
        return opacityLabel(FRIENDLY_EFFECT_OPACITY, index);
    }

    /**
     * For example, base 200 at index 1 gives round(200 × 0.85) = 170.
     */
    static int friendlyFillAlpha(int baseAlpha) {
        return clampAlpha(Math.round(baseAlpha * friendlyEffectOpacity()));
    }

    static double damageWarningIntensity() {
        return EFFECT_INTENSITY[damageWarningIntensityIndex];
    }

    static double statusAnimationIntensity() {
        return EFFECT_INTENSITY[statusAnimationIntensityIndex];
    }

    static CombatTextDetail combatTextDetail() {
        return combatTextDetail;
    }

    static boolean showEnemyDamageText() {
        // Enemy damage text is hidden only at MINIMAL.
        return combatTextDetail != CombatTextDetail.MINIMAL;
    }

    static float combatOutlineWidth() {
        return VisualPresentationSettings.combatOutlineWidth();
    }

    static int combatAlphaBonus() {
        // Each contrast step adds 34, up to 68 at index 2.
        return combatContrastIndex * 34;
    }

    static int contrastStrokeAlpha(int baseAlpha) {
        // For example, base 200 with contrast 2 gives 268, which clamps to 255.
        return clampAlpha(baseAlpha + combatAlphaBonus());
    }

    private static String opacityLabel(double[] opacity, int index) {
        // The table entries are passed as whole percentages, for example 60, 80 and 100 for enemy
        // telegraphs.
        return PresentationSupport.opacityLabel(index, (int) Math.round(opacity[0] * 100),
                (int) Math.round(opacity[1] * 100), (int) Math.round(opacity[2] * 100));
    }

    private static int clampIndex(int index) {
        return Math.max(0, Math.min(2, index));
    }

    private static int clampAlpha(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
