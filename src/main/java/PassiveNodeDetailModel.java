/**
 * Holds the finished strings and flags for a passive node's detail view, built only through create
 * from the node, a point count and a tooltip context. create looks up the node's index in the
 * context to decide whether it can be bought, then picks one of four point-preview messages. It
 * takes the state, description, effect and action texts from PassiveNodeTooltipService.
 */
final class PassiveNodeDetailModel {
    final String title;
    final String type;
    final String state;
    final String description;
    final String effect;
    final String requirement;
    final String pointPreview;
    final boolean applied;
    final boolean canApply;
    final boolean automatic;

    private PassiveNodeDetailModel(String title, String type, String state, String description,
                                   String effect, String requirement, String pointPreview,
                                   boolean applied, boolean canApply, boolean automatic) {
        this.title = title;
        this.type = type;
        this.state = state;
        this.description = description;
        this.effect = effect;
        this.requirement = requirement;
        this.pointPreview = pointPreview;
        this.applied = applied;
        this.canApply = canApply;
        this.automatic = automatic;
    }

    static PassiveNodeDetailModel create(SkillNode node, int points, PassiveNodeTooltipService.Context context) {
        int nodeIndex = context.passiveNodeIndex(node);
        // A negative index means the context does not know the node, so canBuyNode is never asked
        // about it.
        boolean available = nodeIndex >= 0 && context.canBuyNode(nodeIndex);
        boolean major = node.passiveRole == PassiveNodeRole.MODULE_MAJOR;
        String preview;
        // Preview order is allocated first, then automatic for unpurchased major nodes even when
        // buyable, then the point counts. With 3 points a buyable node shows 3 and 2, and with 0
        // points the after count is held at 0.
        if (node.purchased) {
            preview = Text.t("passive.detail.allocated");
        } else if (major) {
            preview = Text.t("passive.detail.automatic");
        } else if (available) {
            preview = Text.f("passive.detail.pointsAfter", points, Math.max(0, points - 1));
        } else {
            preview = Text.f("passive.detail.pointsAvailable", points);
        }
        // The three flags record purchased, buyable and major respectively.
        return new PassiveNodeDetailModel(node.name, Text.t(typeKey(node.passiveRole)),
                PassiveNodeTooltipService.stateText(node, context), PassiveNodeTooltipService.detailText(node),
                PassiveNodeTooltipService.effectLine(node), PassiveNodeTooltipService.actionText(node, context),
                preview, node.purchased, available, major);
    }

    private static String typeKey(PassiveNodeRole role) {
        switch (role) {
            case REGION_ROOT: return "passive.detail.type.region";
            case MODULE_MAJOR: return "passive.detail.type.major";
            case MODULE_SOCKET: return "passive.detail.type.module";
            // Every other role uses the generic node type key.
            default: return "passive.detail.type.node";
        }
    }
}
