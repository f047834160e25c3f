/**
 * Computes the charge-ratio math for charged skills, with the ratio clamped to 0..1. A skill with
 * chargeFrames of 0 or less releases at any ratio and scales damage by 1. Otherwise the scale is
 * (minimumChargeDamage + (1 - minimumChargeDamage) * ratio) raised to the exponent, which is at
 * least 0.01, and it is multiplied by base and scalarValue. For example, minimum 0.5, ratio 0.5
 * and exponent 1 give 0.75.
 */
final class ChargedActionRuntime {
    private ChargedActionRuntime() { }

    static double boundedRatio(double ratio) {
        return Math.max(0.0, Math.min(1.0, ratio));
    }

    static boolean canRelease(ActiveSkillBalanceConfig.SkillTuning tuning, double ratio) {
        return tuning.chargeFrames <= 0 || ratio >= tuning.minimumChargeRatio;
    }

    static double damageScale(ActiveSkillBalanceConfig.SkillTuning tuning, double ratio) {
        if (tuning.chargeFrames <= 0) return 1.0;
        return Math.pow(tuning.minimumChargeDamage + (1.0 - tuning.minimumChargeDamage) * boundedRatio(ratio),
                Math.max(0.01, tuning.chargeDamageExponent));
    }

    static double scaledDamage(ActiveSkillBalanceConfig.SkillTuning tuning, double base, double ratio) {
        return base * tuning.scalarValue * damageScale(tuning, ratio);
    }
}
