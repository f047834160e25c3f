/*
 * Lets a purchased module socket carry a chosen colour stat instead of its base stat, and saves
 * and restores those choices as text. A socket qualifies only when its role is MODULE_SOCKET and
 * statAmount is positive. Only RED, GREEN, BLUE and YELLOW count as choices, and anything else
 * resolves to node.stat. encode writes "id=STAT" pairs joined by commas, and restore reads that
 * format back after clearing every node.
 */
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class PassiveNodeAttunementService {
    private PassiveNodeAttunementService() { }

    static boolean selectable(SkillNode node) {
        return node != null && node.passiveRole == PassiveNodeRole.MODULE_SOCKET && node.statAmount > 0;
    }

    static PrimaryStat effectiveStat(SkillNode node) {
        if (node == null) {
            return PrimaryStat.COMMON;
        }
        PrimaryStat stored = node.attunedStat();
        // The stored stat is used only for a purchased, qualifying socket holding one of the four
        // colours; otherwise the base stat is returned.
        return selectable(node) && node.purchased && isColor(stored) ? stored : node.stat;
    }

    static PrimaryStat purchaseStat(SkillNode node, PrimaryStat selection) {
        if (!selectable(node)) {
            return node == null ? PrimaryStat.COMMON : node.stat;
        }
        // A null or non-colour selection falls back to the base stat.
        return isColor(selection) ? selection : node.stat;
    }

    static void attunePurchasedSocket(SkillNode node, PrimaryStat selection) {
        if (!selectable(node) || !node.purchased) {
            return;
        }
        node.setAttunedStat(purchaseStat(node, selection));
    }

    static void clearUnpurchased(SkillNode[] nodes) {
        if (nodes == null) {
            return;
        }
        for (SkillNode node : nodes) {
            if (node != null && !node.purchased) {
                node.clearAttunement();
            }
        }
    }

    static String encode(SkillNode[] nodes) {
        StringBuilder out = new StringBuilder();
        if (nodes == null) {
            return "";
        }
        for (SkillNode node : nodes) {
            // Unpurchased, non-qualifying and blank-id nodes are left out. A socket with no stored
            // colour writes its base stat, giving text such as "a=RED,b=BLUE".
            if (!selectable(node) || !node.purchased || node.id == null || node.id.isBlank()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(',');
            }
            out.append(node.id).append('=').append(effectiveStat(node).name());
        }
        return out.toString();
    }

    static void restore(String serialized, SkillNode[] nodes) {
        Map<String, PrimaryStat> stats = decode(serialized);
        if (nodes == null) {
            return;
        }
        for (SkillNode node : nodes) {
            // Every node is cleared first, so nodes absent from the text or no longer purchased
            // keep no stale choice. Purchased sockets missing from the text get their base stat.
            node.clearAttunement();
            if (!selectable(node) || !node.purchased) {
                continue;
            }
            node.setAttunedStat(stats.getOrDefault(node.id, node.stat));
        }
    }

    private static Map<String, PrimaryStat> decode(String serialized) {
        Map<String, PrimaryStat> out = new HashMap<>();
        if (serialized == null || serialized.isBlank()) {
            return out;
        }
        for (String part : serialized.split(",")) {
            // The limit of 2 keeps any further '=' in the value. The name is trimmed and
            // upper-cased, so " red " reads as RED, and a repeated id keeps the last valid value.
            String[] pair = part.split("=", 2);
            if (pair.length != 2 || pair[0].isBlank()) {
                continue;
            }
            try {
                PrimaryStat stat = PrimaryStat.valueOf(pair[1].trim().toUpperCase(Locale.ROOT));
                if (isColor(stat)) {
                    out.put(pair[0].trim(), stat);
                }
            } catch (IllegalArgumentException ignored) {
                // Unknown stat names are skipped.
            }
        }
        return out;
    }

    private static boolean isColor(PrimaryStat stat) {
        return stat == PrimaryStat.RED || stat == PrimaryStat.GREEN || stat == PrimaryStat.BLUE || stat == PrimaryStat.YELLOW;
    }
}
