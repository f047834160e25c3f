/*
 * Builds an immutable portal summary for display. The portal's modifier counts are copied into a
 * map item so the catalog and PortalService can score them. Only modifiers with a positive value
 * are listed.
 */
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

record PortalBriefing(String destination, int depth, String objective, String rankTarget,
                      int risk, int reward, List<PortalBriefing.Modifier> modifiers, boolean boss) {
    /**
     * Normalises the fields: a blank destination gets the localised unknown label, null strings
     * become empty, and modifiers become an unmodifiable copy.
     */
    PortalBriefing {
        destination = destination == null || destination.isBlank()
                ? Text.t("portal.briefing.unknown") : destination;
        objective = objective == null ? "" : objective;
        rankTarget = rankTarget == null ? "" : rankTarget;
        modifiers = modifiers == null ? List.of() : List.copyOf(modifiers);
    }

    record Modifier(String label, int value, Color color) {
    }

    static PortalBriefing from(WorldPortal portal, int currentDepth, String rankTarget) {
        // Null portals and nexus-return portals get no briefing and return null.
        if (portal == null || portal.nexusReturn) return null;
        MapItemStack descriptor = asMapItem(portal);
        List<Modifier> modifiers = new ArrayList<>();
        for (MapModifierCatalog.Entry entry : MapModifierCatalog.entries()) {
            int value = entry.value(descriptor);
            if (value > 0) modifiers.add(new Modifier(entry.label(), value, entry.color));
        }
        // Every tenth depth is a boss (10, 20 and so on); depth 0 never is.
        boolean boss = portal.targetDepth > 0 && portal.targetDepth % 10 == 0;
        String objective = boss ? Text.t("portal.briefing.objective.boss")
                : Text.f("portal.briefing.objective.clear", Math.max(1, currentDepth));
        return new PortalBriefing(portal.destinationName, portal.targetDepth, objective, rankTarget,
                PortalService.risk(descriptor, Math.max(1, portal.targetDepth - 1)),
                PortalService.reward(descriptor, Math.max(1, portal.targetDepth - 1)),
                modifiers, boss);
    }

    private static MapItemStack asMapItem(WorldPortal portal) {
        // A fixed rare, single-count portal map that carries the portal's depth, name and every
        // modifier count.
        MapItemStack map = new MapItemStack(MapItemType.PORTAL, Rarity.RARE, 1);
        map.baseDepth = portal.targetDepth;
        map.destinationName = portal.destinationName;
        map.eliteMods = portal.eliteMods;
        map.packMods = portal.packMods;
        map.rarityMods = portal.rarityMods;
        map.hazardMods = portal.hazardMods;
        map.sizeMods = portal.sizeMods;
        map.clutterMods = portal.clutterMods;
        map.tesseraMods = portal.tesseraMods;
        map.eventMods = portal.eventMods;
        map.environmentMods = portal.environmentMods;
        map.minibossMods = portal.minibossMods;
        return map;
    }
}
