/** Spread-chance helper for the viral status. */
final class ViralSpreadService {
    private ViralSpreadService() {
    }

    static double spreadChance(double baseChance, double spreadMultiplier, boolean forced) {
        if (forced) {
            return 1.0;
        }
        // Negative inputs count as zero and the result caps at 0.75. For example, 0.34 with
        // multiplier 0.5 gives 0.51.
        double boosted = Math.max(0.0, baseChance) * (1.0 + Math.max(0.0, spreadMultiplier));
        return Math.min(0.75, boosted);
    }
}
