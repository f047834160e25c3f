/**
 * Builds a node's multi-line tooltip: name, state, an optional description, the effect line and
 * the next action, in that order. A Context supplies the node's index, module progress as [done,
 * total] and whether a node can be bought. The major line reads "Major active" only when done
 * reaches total and total is above zero, so 0/0 stays "Major 0/0". Module majors drop a leading
 * "+Large. " (8 characters) from their effect. Unbought sockets on modules whose id starts with
 * "board." ask for a lit route, while majors unlock automatically.
 */
final class PassiveNodeTooltipService {
    private PassiveNodeTooltipService() {
    }

    static String tooltip(SkillNode node, Context context) {
        String description = detailText(node);

        StringBuilder text = new StringBuilder();
        text.append(node.name).append("\n").append(stateText(node, context));
        if (!description.isBlank()) {
            text.append("\n").append(description);
        }
        text.append("\n").append(effectLine(node));
        text.append("\n").append(actionText(node, context));
        return text.toString();
    }

    static String stateText(SkillNode node, Context context) {
        if (node.passiveRole == PassiveNodeRole.REGION_ROOT) {
            return node.purchased ? "Starting region online" : "Starting region";
        }
        if (node.passiveRole == PassiveNodeRole.MODULE_MAJOR) {
            int[] progress = context.passiveModuleProgress(node.passiveModuleId);
            return progress[0] >= progress[1] && progress[1] > 0
                    ? "Major active" : "Major " + progress[0] + "/" + progress[1];
        }
        if (node.passiveRole == PassiveNodeRole.MODULE_SOCKET) {
            int[] progress = context.passiveModuleProgress(node.passiveModuleId);
            return node.purchased ? "Socket active" : "Socket " + progress[0] + "/" + progress[1];
        }
        return node.purchased ? "Purchased" : "Passive";
    }

    static String detailText(SkillNode node) {
        if (node.passiveRole == PassiveNodeRole.MODULE_MAJOR) return "";
        if (node.passiveRole == PassiveNodeRole.MODULE_SOCKET) {
            return "Complete this module's sockets to activate its major effect.";
        }
        return node.description;
    }

    static String effectLine(SkillNode node) {
        if (node.passiveRole == PassiveNodeRole.MODULE_MAJOR) {
            return node.effect.startsWith("+Large. ") ? node.effect.substring(8) : node.effect;
        }
        if (PassiveNodeAttunementService.selectable(node)) {
            return Text.f("passive.detail.socketEffect",
                    node.purchased ? PassiveNodeAttunementService.effectiveStat(node).label
                            : Text.t("passive.tooltip.chooseColor"),
                    new Object[]{node.statAmount, node.effect});
        }
        return node.stat.label + " +" + node.statAmount + "   " + node.effect;
    }

    static String actionText(SkillNode node, Context context) {
        int index = context.passiveNodeIndex(node);
        if (node.purchased) return "Allocated";
        if (index >= 0 && context.canBuyNode(index)) return "Select, then use Apply Point to allocate";
        if (node.passiveRole == PassiveNodeRole.MODULE_SOCKET
                && node.passiveModuleId.startsWith("board.")) {
            return "Connect a lit route to this module";
        }
        return node.passiveRole == PassiveNodeRole.MODULE_MAJOR
                ? "Unlocks automatically" : "Requires a connected purchased node";
    }

    interface Context {
        int passiveNodeIndex(SkillNode node);
        int[] passiveModuleProgress(String moduleId);
        boolean canBuyNode(int index);
    }
}
