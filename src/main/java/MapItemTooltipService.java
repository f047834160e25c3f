/**
 * Builds multi-line tooltip text for a map item stack, choosing a portal, modifier or plain
 * label-and-description layout by type. Localised strings come from Text, while depths, completion
 * text and key bindings come from the caller's Context, so the service keeps no state. Portal
 * tooltips add the tier with its depth range, destination or replay hints, and a chip list of the
 * modifiers the stack carries.
 */
final class MapItemTooltipService {

    /**
     * Callbacks through which the caller supplies game state and the names of input bindings.
     */
    interface Context {
        int portalBaseDepthForNewItem();
        int portalTargetDepth(MapItemStack stack);
        String portalTargetCompletionText(MapItemStack stack);
        String primaryActionBinding();
        String secondaryActionBinding();
        String interactBinding();
    }

    private MapItemTooltipService() {}

    static String tooltip(MapItemStack stack, Context context) {
        MapItemType type = stack.type;
        if (type == MapItemType.PORTAL) {
            return portalTooltip(stack, context);
        }
        if (PortalService.isModifier(type)) {
            return modifierTooltip(stack, context);
        }
        return type.label() + "\n" + type.description();
    }

    private static String portalTooltip(MapItemStack stack, Context context) {
        String title = stack.destinationName != null ? stack.destinationName : Text.t("mapitem.portal.label");
        // The tier shown is computed against portalBaseDepthForNewItem, whereas canStackWith uses
        // the stack's own baseDepth.
        int tier = PortalService.normalizedTier(stack, context.portalBaseDepthForNewItem());
        StringBuilder out = new StringBuilder();
        out.append(title)
                .append("\n").append(Text.t("tooltip.stack")).append(": ").append(stack.count)
                .append("\n").append(Text.t("mapitem.portal.tier")).append(": ").append(tier)
                .append(" (Depth ").append(PortalService.tierMinimumDepth(tier))
                .append("\u2013").append(PortalService.tierMaximumDepth(tier)).append(")");
        // A destination name marks a prepared replay. The tooltip then shows the destination depth
        // and whether entry is free or costs one portal of this tier.
        if (stack.destinationName != null) {
            out.append("\nDestination depth: ").append(context.portalTargetDepth(stack));
            out.append(stack.freeNodeAttempt
                    ? "\nEntry: Free while this node remains uncleared"
                    : "\nReplay cost: 1 Tier " + tier + " portal");
        } else {
            out.append("\nSelect a cleared recursion node to prepare a replay");
        }
        out.append("\n").append(context.portalTargetCompletionText(stack))
                .append("\n").append(Text.f("mapitem.portal.enter",
                        context.secondaryActionBinding(), context.interactBinding()))
                .append("\n").append(Text.t("mapitem.portal.applied")).append(": ").append(portalModChips(stack));
        return out.toString();
    }

    private static String modifierTooltip(MapItemStack stack, Context context) {
        return stack.type.label()
                + "\n" + Text.t("tooltip.stack") + ": " + stack.count
                + "\n" + PortalService.modifierEffectSummary(stack.type, stack.rarity)
                + "\n" + Text.f("tooltip.rightClickHold", context.secondaryActionBinding())
                + "\n" + Text.f("tooltip.leftClickPortal", context.primaryActionBinding());
    }

    private static String portalModChips(MapItemStack stack) {
        StringBuilder chips = new StringBuilder();
        for (MapModifierCatalog.Entry modifier : MapModifierCatalog.entries()) {
            appendPortalModChip(chips, modifier.type, modifier.value(stack));
        }
        // When no modifier has a positive count, the no-modifiers text replaces the empty chip
        // list.
        return chips.length() == 0 ? Text.t("map.noModifiers") : chips.toString();
    }

    private static void appendPortalModChip(StringBuilder chips, MapItemType type, int count) {
        // Counts of zero or less add nothing, and a space is inserted only between chips, e.g.
        // "[label +2] [label +1]".
        if (count <= 0) return;
        if (chips.length() > 0) chips.append(" ");
        chips.append("[").append(type.label()).append(" +").append(count).append("]");
    }
}
