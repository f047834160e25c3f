/**
 * Grades a finished run by comparing its elapsed time to a time budget built from depth,
 * modifiers, kills and risk. forRun divides elapsed time by expectedSeconds and buckets the ratio.
 * A separate S+ threshold is 54% of the budget without the early-depth bonus, and S++ also needs
 * at least one miniboss modifier.
 */
enum PortalRunRank {
    F("F", 0), D("D", 1), C("C", 2), B("B", 3), A("A", 4), S("S", 5), S_PLUS("S+", 6), S_PLUS_PLUS("S++", 7);
    final String label; final int tier;
    static final double S_PLUS_RATIO = 0.54;
    /** Scales the required-time allowance before the early-depth bonus is added. */
    static final double TIME_ALLOWANCE_SCALE = 0.95;

    PortalRunRank(String label, int tier) { this.label = label; this.tier = tier; }

    static PortalRunRank forRun(PortalRunRecord run) {
        double expected = expectedSeconds(run);
        // A non-positive budget gives a factor of 999, which means F unless the S+ check passes.
        // For example, 140s against 200s gives 0.70, which is S.
        double factor = expected <= 0 ? 999 : run.elapsedSeconds() / expected;
        // The S+ check comes before the ratio buckets.
        if (run.elapsedSeconds() <= sPlusTargetSeconds(run))
            return run.minibossMods > 0 ? S_PLUS_PLUS : S_PLUS;
        if (factor <= 0.74) return S;
        if (factor <= 0.92) return A;
        if (factor <= 1.12) return B;
        if (factor <= 1.36) return C;
        if (factor <= 1.72) return D;
        return F;
    }

    /**
     * Example: depth 1, no mods, no kills, zero risk. Required is 78 + 7.5 = 85.5, scaled to
     * 81.225, plus 34 gives 115.225s; the S+ target is 81.225 × 0.54 ≈ 43.9s.
     */
    static double expectedSeconds(PortalRunRecord run) {
        double required = 78 + run.depth * 7.5
                + (run.sizeMods * 42.0 + run.clutterMods * 7.0 + run.eventMods * 12.0
                + run.tesseraMods * 11.0) + (run.packMods * 6.0 + run.eliteMods * 5.0
                + run.hazardMods * 5.0 + run.minibossMods * 24.0)
                + enemyObjectiveAllowance(run.enemiesKilled) + run.risk * 0.12;
        return required * TIME_ALLOWANCE_SCALE + earlyLearningAllowanceSeconds(run.depth);
    }

    static double sPlusTargetSeconds(PortalRunRecord run) {
        double objectiveSeconds = expectedSeconds(run) - earlyLearningAllowanceSeconds(run.depth);
        return Math.max(1, objectiveSeconds * S_PLUS_RATIO);
    }

    private static double earlyLearningAllowanceSeconds(int depth) {
        // Extra seconds for the first five depths, shrinking as depth grows.
        return switch (Math.max(1, depth)) {
            case 1 -> 34; case 2 -> 28; case 3 -> 22; case 4 -> 16; case 5 -> 10;
            default -> 0;
        };
    }

    private static double enemyObjectiveAllowance(int enemies) {
        double kills = Math.max(0, enemies);
        double onsetKills = 44;
        // For example, 50 kills give min(64, 39) + 6 × 0.18 = 40.08, and 100 kills give 64 + 10.08
        // = 74.08; from about 167 kills the 86 cap applies.
        double compressedAllowance = Math.min(64, kills * 0.78)
                + Math.max(0, kills - onsetKills) * 0.18;
        // The kill allowance is capped at 86 seconds.
        return Math.min(86, compressedAllowance);
    }
}
