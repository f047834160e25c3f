/**
 * Scores a finished run by adding weighted parts for depth, rank tier, modifier count, risk and
 * reward, pace, combat counts and chromatic integrity. A null record scores 0, and a negative sum
 * is clamped to 0.
 */
final class PortalRunScoreService {
    private PortalRunScoreService() {
    }

    static int totalScore(PortalRunRecord record) {
        if (record == null) {
            return 0;
        }
        double expectedSeconds = PortalRunRank.expectedSeconds(record);
        double actualSeconds = Math.max(1.0, record.elapsedSeconds());
        // Pace is capped at 2.5 but has no floor, so a run twice as fast as expected gives 2.0,
        // which is a pace bonus of 6400.
        double paceFactor = Math.min(2.5, Math.max(1.0, expectedSeconds) / actualSeconds);
        int depthBase = record.depth * 1000;
        int rankBonus = record.rank.tier * 2600;
        int modifierPower = record.modTotal() * 450;
        int pressurePower = record.risk * 24 + record.reward * 18;
        int paceBonus = (int)Math.round(paceFactor * 3200.0);
        int combatPower = record.enemiesKilled * 14 + record.eventsCompleted * 240
                + record.clutterDestroyed * 8;
        // Chromatic preservation bonus, capped at 1800.
        int colorBonus = Math.min(1800,
                (int)Math.round(record.chromaticIntegrityPermille() * 1.8));
        return Math.max(0, depthBase + rankBonus + modifierPower + pressurePower
                + paceBonus + combatPower + colorBonus);
    }
}
