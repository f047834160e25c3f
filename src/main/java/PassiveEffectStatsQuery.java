/**
 * Totals passive-effect contributions over the purchased nodes of a skill tree, skipping
 * unpurchased nodes. For each purchased node, rows from the node semantic config are matched by
 * effect id to sum their values or count matches. Tag affinity instead looks up each row's effect
 * in the semantic config and, when its comma-separated tags include the tag, adds the row's
 * magnitude with a minimum, capping the total at 1.0.
 */
final class PassiveEffectStatsQuery {
    private final SkillNode[] skillTree;
    private final PassiveNodeSemanticConfig semanticConfig;

    PassiveEffectStatsQuery(SkillNode[] skillTree) {
        this.skillTree = skillTree;
        // The node config is fetched once per query, while semanticTagAffinity fetches the other
        // config on every call.
        this.semanticConfig = PassiveNodeSemanticConfig.current();
    }

    double semanticValue(String effectId) {
        double value = 0.0;
        for (SkillNode node : skillTree) {
            if (!node.purchased) {
                continue;
            }
            for (PassiveNodeSemanticConfig.Row row : semanticConfig.rowsForNode(node.id)) {
                if (row.effectId().equals(effectId)) {
                    // Values keep their sign, so negative rows reduce the total.
                    value += row.value();
                }
            }
        }
        return value;
    }

    int semanticCount(String effectId) {
        int count = 0;
        for (SkillNode node : skillTree) {
            if (!node.purchased) {
                continue;
            }
            for (PassiveNodeSemanticConfig.Row row : semanticConfig.rowsForNode(node.id)) {
                if (row.effectId().equals(effectId)) {
                    count++;
                }
            }
        }
        return count;
    }

    double semanticTagAffinity(String tag) {
        if (tag == null || tag.isBlank()) {
            return 0.0;
        }
        double affinity = 0.0;
        PassiveSemanticConfig semanticConfig = PassiveSemanticConfig.current();
        for (SkillNode node : skillTree) {
            if (!node.purchased) {
                continue;
            }
            for (PassiveNodeSemanticConfig.Row row : this.semanticConfig.rowsForNode(node.id)) {
                PassiveSemanticConfig.Row semanticRow = semanticConfig.row(row.effectId());
                if (semanticRow != null && hasTag(semanticRow.tags(), tag)) {
                    // Each match adds at least 0.08: matches of 0.02 and -0.5 add 0.08 + 0.5 =
                    // 0.58, and thirteen small matches (1.04) already hit the cap.
                    affinity += Math.max(0.08, Math.abs(row.value()));
                }
            }
        }
        return Math.min(1.0, affinity);
    }

    private static boolean hasTag(String tags, String tag) {
        if (tags == null) {
            return false;
        }
        for (String part : tags.split(",")) {
            // Matching ignores case and surrounding whitespace, so "Fire, Ice" contains "ice".
            if (part.strip().equalsIgnoreCase(tag)) {
                return true;
            }
        }
        return false;
    }
}
