/** Pure balance formulas. No Swing or input state belongs here. */
final class GameplayBalanceModel {
    private GameplayBalanceModel() {}

    /**
     * Level is clamped to at least 1: level 1 gives 45.0 and level 10 gives 180.0.
     */
    static double enemyBaseShape(int level) { return 30 + Math.max(1, level) * 15.0; }

    static int enemyExperience(int level, boolean rare, boolean elite, double chromaticMultiplier) {
        // Elite takes precedence over rare when both are set.
        double rarityScale = elite ? 3.2 : rare ? 1.8 : 1.0;
        // A negative chromatic multiplier is clamped to 0, giving 0 experience; e.g. level 5,
        // rare, multiplier 1.0 gives (7+20)*1.8 = 48.6, rounded to 49.
        return (int) Math.round((7 + Math.max(1, level) * 4) * rarityScale * Math.max(0, chromaticMultiplier));
    }

    static int experienceToNextLevel(int level) {
        int safeLevel = Math.max(1, level);
        // Quadratic growth, plus 180 per level above 20: level 1 needs 120+72 = 192, and level 21
        // needs 120+31752+180 = 32052.
        return 120 + safeLevel * safeLevel * 72 + Math.max(0, safeLevel - 20) * 180;
    }

    static int portalCompletionExperience(int level) {
        // A quarter of the next-level cost, never below 1; level 1 gives 192*0.25 = 48.
        return Math.max(1, (int) Math.round(experienceToNextLevel(level) * 0.25));
    }

    static double enemyRiskShapeScale(
            int level,
            int affixCount,
            int packSize,
            int forcedAbilities,
            int forcedAuras,
            int hazards,
            boolean rare,
            boolean elite) {
        // Pack pressure per member rises with rarity, with elite taking precedence over rare.
        double packPressure = elite ? 0.27 : rare ? 0.20 : 0.12;
        return 1.0 + (Math.max(0, level - 1) * 0.045)
                + (Math.max(0, affixCount) * 0.10)
                + (Math.max(0, packSize) * packPressure)
                + (Math.max(0, forcedAbilities) * 0.20)
                + (Math.max(0, forcedAuras) * 0.045)
                + (Math.max(0, hazards) * 0.13);
    }

    static double enemyRewardScale(double riskShapeRatio) {
        // Ratios up to 1.0 give exactly 1.0; a ratio of 2.0 gives 1.22.
        return 1.0 + Math.max(0.0, riskShapeRatio - 1.0) * 0.22;
    }

    static double enemyDropChance(
            int level,
            int magicFind,
            boolean rare,
            boolean elite,
            double pityContribution) {
        // Level counts only up to 30, capping this term at 0.036.
        double levelChance = Math.min(Math.max(1, level), 30) * 0.0012;
        double magicFindChance = Math.max(0, magicFind) * 0.00045;
        double eliteBonus = elite ? 0.16 : rare ? 0.065 : 0.0;
        // The total chance is capped at 24% however large the magic find or pity contribution is.
        return Math.min(0.24, 0.004 + levelChance + magicFindChance + eliteBonus
                + Math.max(0.0, pityContribution));
    }
}
