/*
 * Builds the pre-fight summary for a boss depth from balance tuning, rounding shape and damage to
 * whole numbers and turning the mitigation and phase-two fractions into percentages.
 */
import java.awt.Color;

record BossEncounterBriefing(String name, int depth, int shape, int damage, int mitigationPercent, int phaseTwoPercent, String pressure, Color color) {
    static BossEncounterBriefing forDepth(int mapDepth) {
        // Non-positive depths and depths not divisible by 10 yield null, so callers must check for
        // it.
        if (mapDepth <= 0 || mapDepth % 10 != 0) {
            return null;
        }
        // Depth 10 maps to PRISM_WARDEN; depths 20, 30 and higher map to STAR_REAVER.
        BossKind kind = mapDepth >= 20 ? BossKind.STAR_REAVER : BossKind.PRISM_WARDEN;
        BossBalanceConfig.KindTuning tuning = BossBalanceConfig.kind(kind);
        return new BossEncounterBriefing(Text.t(tuning.titleKey), mapDepth, (int) Math.round(tuning.shapeForDepth(mapDepth)), (int) Math.round(tuning.damageForDepth(mapDepth)),
                (int) Math.round(tuning.incomingDamageMitigation * 100.0), (int) Math.round(tuning.phaseTwoShapePercent * 100.0), EncounterBriefingService.bossPressure(tuning), tuning.color);
    }
}
