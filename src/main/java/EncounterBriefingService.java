/*
 * Turns numeric encounter values into localized briefing labels. Risk and reward each map to one
 * of four tiers at thresholds of 25, 50 and 80, and boss pressure formats phase-two tuning.
 */
import java.util.Locale;

final class EncounterBriefingService {
    private EncounterBriefingService() {
    }

    /**
     * Tiers are checked from the top down, so 49 gives guarded and 80 gives severe; any value
     * below 25, negatives included, is stable.
     */
    static String riskTier(int risk) {
        if (risk >= 80) {
            return Text.t("portal.briefing.risk.severe");
        }
        if (risk >= 50) {
            return Text.t("portal.briefing.risk.high");
        }
        if (risk >= 25) {
            return Text.t("portal.briefing.risk.guarded");
        }
        return Text.t("portal.briefing.risk.stable");
    }

    static String rewardTier(int reward) {
        if (reward >= 80) {
            return Text.t("portal.briefing.reward.exceptional");
        }
        if (reward >= 50) {
            return Text.t("portal.briefing.reward.rich");
        }
        if (reward >= 25) {
            return Text.t("portal.briefing.reward.improved");
        }
        return Text.t("portal.briefing.reward.standard");
    }

    static String bossPressure(BossBalanceConfig.KindTuning kindTuning) {
        if (kindTuning == null) {
            return "";
        }
        // Divides the phase-two base cooldown by 60, so 90 becomes 1.5. Locale.ROOT keeps a dot as
        // the decimal mark in every system locale.
        double cooldownSeconds = kindTuning.attackCooldownBasePhaseTwo / 60.0;
        return Text.f(
            "boss.briefing.pressure",
            kindTuning.telegraphLimitPhaseTwo,
            String.format(Locale.ROOT, "%.1f", cooldownSeconds));
    }
}
