/*
 * Applies one hit to the current boss. Mitigation and a soft cap shrink the amount, the boss loses
 * that much shape, and the source records and reacts to it. Defeat is triggered once shape reaches
 * zero or below.
 */
import java.awt.Color;

final class BossDamageRuntime {
    /**
     * Returns the damage actually applied, or 0 when there is no boss or it is already defeated.
     */
    double apply(Source source, double amount) {
        Boss boss = source.boss();
        if (boss == null || source.defeated()) return 0.0;
        double applied = adjusted(boss, amount);
        boss.shapeValue -= applied;
        boss.hurtTimer = 12;
        source.recordDamage(applied, boss.name);
        source.applyLeech(applied);
        source.spawnParticles(boss.x, boss.y, boss.color, 6 + Math.min(18, (int) (applied / 6.0)));
        if (source.showDamageNumber()) {
            source.addFloatingText(new FloatingText(
                boss.x + source.randomOffset(23) - 11, boss.y - boss.size * 0.58,
                String.valueOf(Math.max(1, (int) Math.round(applied))), new Color(255, 225, 154), 46, -0.56
            ));
        }
        if (boss.shapeValue <= 0.0) {
            source.defeat();
        }
        return applied;
    }

    /**
     * For a warden with maxShape 13500, a hit of 1000 becomes 700 after mitigation. The cap is
     * 216, so the result is 216 + 484 × 0.45 = 433.8, and it is never below 1.
     */
    private double adjusted(Boss boss, double amount) {
        BossBalanceConfig.KindTuning tuning = BossBalanceConfig.kind(boss.kind);
        double result = amount * (1.0 - tuning.incomingDamageMitigation);
        double softCap = boss.maxShape * tuning.incomingDamageSoftCapPercent;
        if (result > softCap) {
            result = softCap + (result - softCap) * tuning.incomingDamageSoftCapRemainder;
        }
        return Math.max(1.0, result);
    }

    interface Source {
        Boss boss();

        boolean defeated();

        void recordDamage(double amount, String bossName);

        void applyLeech(double amount);

        void spawnParticles(double x, double y, Color color, int count);

        boolean showDamageNumber();

        int randomOffset(int range);

        void addFloatingText(FloatingText text);

        void defeat();
    }
}
