/**
 * Decides which miniboss a level gets. Boss levels and levels with the Hepticon room get none, and
 * a recovered kind is kept as guaranteed with intensity at least 1. Level 5 gets a guaranteed
 * Hepticon until it is defeated; otherwise a positive intensity picks one of two kinds from the
 * seed.
 */
final class MinibossEncounterPolicy {
    record Plan(MinibossKind kind, int intensity, boolean guaranteed) {
        boolean present() { return kind != null && kind != MinibossKind.NONE && intensity > 0; }
    }

    private static final Plan NONE = new Plan(MinibossKind.NONE, 0, false);

    private MinibossEncounterPolicy() { }

    static Plan plan(int level, int difficultyIntensity, boolean hepticonDefeated, boolean bossLevel,
            boolean hepticonRoomPresent, long seed) {
        return plan(level, difficultyIntensity, hepticonDefeated, bossLevel, hepticonRoomPresent, seed,
                MinibossKind.NONE);
    }

    static Plan plan(int level, int difficultyIntensity, boolean hepticonDefeated, boolean bossLevel,
            boolean hepticonRoomPresent, long seed, MinibossKind recoveredKind) {
        if (bossLevel || hepticonRoomPresent) return NONE;
        if (recoveredKind != null && recoveredKind != MinibossKind.NONE) {
            return new Plan(recoveredKind, Math.max(1, difficultyIntensity), true);
        }
        if (level == 5 && !hepticonDefeated) return new Plan(MinibossKind.HEPTICON, 1, true);
        if (difficultyIntensity <= 0) return NONE;
        // Uses the parity of the truncated sum: seed 4 with intensity 1 gives 21, which is odd, so
        // the result is TRAP_A_ZOID.
        MinibossKind kind = Math.floorMod((int) (seed + difficultyIntensity * 17L), 2) == 0
                ? MinibossKind.HEXAGONE : MinibossKind.TRAP_A_ZOID;
        return new Plan(kind, difficultyIntensity, false);
    }
}
