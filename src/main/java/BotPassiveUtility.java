/**
 * Scores how much a passive skill node helps a bot defensively. Only positive-valued effects with
 * a semantic row count. A movement effect (the mobility category, or a Movement, Dash or Spatial
 * tag) scores 2, or 5 when keystone-scaled, and a defense-category effect scores 2. Each kind
 * counts once at its highest score, and the sum is doubled when defend is true.
 */
final class BotPassiveUtility {
    static int defensivePreference(SkillNode node, boolean defend) {
        int mobility = 0;
        int defense = 0;
        for (var row : PassiveNodeSemanticConfig.current().rowsForNode(node.id)) {
            var semantic = PassiveSemanticConfig.current().row(row.effectId());
            if (semantic == null || row.value() <= 0.0) continue;
            boolean movement = semantic.category() == PassiveSemanticConfig.Category.MOBILITY;
            for (String tag : semantic.tags().split(",")) movement |= tag.trim().equals("Movement")
                    || tag.trim().equals("Dash") || tag.trim().equals("Spatial");
            if (movement) mobility = Math.max(mobility,
                    semantic.scaling() == PassiveSemanticConfig.Scaling.KEYSTONE ? 5 : 2);
            if (semantic.category() == PassiveSemanticConfig.Category.DEFENSE) defense = Math.max(defense, 2);
        }
        int score = mobility + defense;
        return score * (defend ? 2 : 1);
    }
}
