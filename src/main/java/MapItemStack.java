/**
 * Holds a stack of one map item type with its rarity and count, plus the per-kind modifier
 * counters, depth, tier and destination a portal can carry. The constructor forces modifier types
 * to CANONICAL_MODIFIER_RARITY and maps a null rarity to COMMON. singleCopy clones every field
 * into a stack of count 1. canStackWith lets a new item join only when type, rarity and portal
 * tier match and this stack is plain, with no modifiers, no destination and no free attempt.
 */
class MapItemStack {
    /* Modifiers always take this rarity, whatever rarity is requested. */
    static final Rarity CANONICAL_MODIFIER_RARITY = Rarity.COMMON;

    final MapItemType type;
    final Rarity rarity;
    int count;
    int eliteMods;
    int packMods;
    int rarityMods;
    int hazardMods;
    int sizeMods;
    int clutterMods;
    int tesseraMods;
    int eventMods;
    int environmentMods;
    int minibossMods;
    MapBiome biomeOverride;
    int baseDepth;
    int portalTier;
    boolean freeNodeAttempt;
    String destinationName;

    MapItemStack(MapItemType type, Rarity rarity, int count) {
        this.type = type;
        this.rarity = PortalService.isModifier(type) ? CANONICAL_MODIFIER_RARITY
                : rarity == null ? Rarity.COMMON : rarity;
        this.count = count;
    }

    MapItemStack singleCopy() {
        MapItemStack copy = new MapItemStack(type, rarity, 1);
        copy.eliteMods = eliteMods;
        copy.packMods = packMods;
        copy.rarityMods = rarityMods;
        copy.hazardMods = hazardMods;
        copy.sizeMods = sizeMods;
        copy.clutterMods = clutterMods;
        copy.tesseraMods = tesseraMods;
        copy.eventMods = eventMods;
        copy.environmentMods = environmentMods;
        copy.minibossMods = minibossMods;
        copy.biomeOverride = biomeOverride;
        copy.baseDepth = baseDepth;
        copy.portalTier = portalTier;
        copy.freeNodeAttempt = freeNodeAttempt;
        copy.destinationName = destinationName;
        return copy;
    }

    boolean canStackWith(MapItemType otherType, Rarity otherRarity) {
        return canStackWith(otherType, otherRarity, 0);
    }

    boolean canStackWith(MapItemType otherType, Rarity otherRarity, int expectedBaseDepth) {
        // This stack's portal tier comes from normalizedTier using its own baseDepth; the incoming
        // item's tier comes from expectedBaseDepth. Non-portals use 0 on both sides, so tier never
        // blocks them.
        int thisTier = type == MapItemType.PORTAL ? PortalService.normalizedTier(this, baseDepth) : 0;
        int otherTier = otherType == MapItemType.PORTAL ? PortalService.tierForDepth(expectedBaseDepth) : 0;
        // Rarity is not compared for modifiers, since the constructor already fixed it to one
        // value.
        boolean sameRarity = PortalService.isModifier(type) || rarity == otherRarity;
        return type == otherType
                && sameRarity
                && thisTier == otherTier
                && totalMods() == 0
                && destinationName == null
                && !freeNodeAttempt;
    }

    int totalMods() {
        int total = 0;
        // Sums value(this) over every catalog entry, so any counter the catalog reads counts
        // towards blocking stacking.
        for (MapModifierCatalog.Entry modifier : MapModifierCatalog.entries()) total += modifier.value(this);
        return total;
    }
}
