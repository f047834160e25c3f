/*
 * Static helpers for portal items that keep no state. They turn a character depth and a stack's
 * stored depth into a target depth and a ten-depth tier, decide which modifiers a portal may take,
 * and weigh risk against reward. They also order an inventory, price scrapping and name a modded
 * portal. Most per-stack calculations go through clampedTargetDepth, which caps the target at the
 * next multiple of ten above the character's depth. Modifier counts, weights, moods and places all
 * come from MapModifierCatalog entries, so a new entry changes risk, reward and naming without
 * edits here.
 */
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class PortalService {
    /**
     * Used by canApplyTesseraModifier, which tests the clamped target depth, and by
     * canGenerateNaturalTessera, which tests a raw depth.
     */
    static final int TESSERA_MIN_TARGET_DEPTH = 5;
    /**
     * Private so the class is used only through its static methods.
     */
    private PortalService() {
    }

    /**
     * Below depth 10 a new item points one depth deeper; from 10 on it keeps the current depth,
     * and the result is never below 1. For example, 3 gives 4, 12 gives 12 and -5 gives 1.
     */
    static int baseDepthForNewItem(int currentDepth) {
        return Math.max(1, currentDepth < 10 ? currentDepth + 1 : currentDepth);
    }

    /**
     * Tiers are blocks of ten depths that end on a multiple of ten: 10 steps to 9 and gives tier
     * 1, 11 gives 10/10 + 1 = 2, 20 gives 2 and 21 gives 3. Depths below 1 count as 1.
     */
    static int tierForDepth(int targetDepth) {
        int depth = Math.max(1, targetDepth);
        if (depth % 10 == 0) {
            depth--;
        }
        return Math.max(1, ((depth - 1) / 10) + 1);
    }

    /**
     * Bounds matching tierForDepth: tier 1 starts at 1 and tier 3 at 21, and tierMaximumDepth
     * gives 30 for tier 3. Tiers below 1 are treated as 1.
     */
    static int tierMinimumDepth(int tier) {
        int safeTier = Math.max(1, tier);
        return safeTier == 1 ? 1 : ((safeTier - 1) * 10) + 1;
    }

    static int tierMaximumDepth(int tier) {
        return Math.max(1, tier) * 10;
    }

    /**
     * Returns 0 for anything but a portal. A stored positive portalTier wins; otherwise the tier
     * comes from baseDepth, or from fallbackDepth when baseDepth is unset.
     */
    static int normalizedTier(MapItemStack stack, int fallbackDepth) {
        if (stack == null || stack.type != MapItemType.PORTAL) {
            return 0;
        }
        return stack.portalTier > 0 ? stack.portalTier : tierForDepth(stack.baseDepth > 0 ? stack.baseDepth : fallbackDepth);
    }

    /**
     * An unset baseDepth (0 or less) means the portal targets the depth a new item made at
     * currentDepth would get.
     */
    static int targetDepth(MapItemStack stack, int currentDepth) {
        return Math.max(1, stack.baseDepth > 0 ? stack.baseDepth : baseDepthForNewItem(currentDepth));
    }


    static int clampedTargetDepth(MapItemStack stack, int characterDepth) {
        int rawTargetDepth = targetDepth(stack, characterDepth);
        // Next multiple of ten strictly above the character depth: 7 gives 10, 10 gives 20 and 14
        // gives 20. A portal with baseDepth 25 used at depth 7 is capped to 10, while baseDepth 18
        // used at depth 14 stays 18.
        int overAttemptLimit = (Math.max(1, characterDepth) / 10 + 1) * 10;
        if (characterDepth < overAttemptLimit && rawTargetDepth > overAttemptLimit) {
            return overAttemptLimit;
        }
        return rawTargetDepth;
    }

    static boolean isModifier(MapItemType type) {
        return MapModifierCatalog.isModifier(type);
    }

    static int modifierPower(Rarity rarity) {
        // Modifier magnitude is fixed regardless of rarity.
        return 1;
    }

    /**
     * Types with no catalog entry leave the stack unchanged; otherwise the entry adds power to its
     * own count on the stack.
     */
    static void applyModifierPower(MapItemStack stack, MapItemType type, int power) {
        MapModifierCatalog.Entry entry = MapModifierCatalog.entry(type);
        if (entry != null) {
            entry.addTo(stack, power);
        }
    }

    static boolean isBiomeModifier(MapItemType type) {
        return type == MapItemType.PRISM_ATTUNEMENT || type == MapItemType.VERDANT_ATTUNEMENT
                || type == MapItemType.ASHEN_ATTUNEMENT || type == MapItemType.GILDED_ATTUNEMENT
                || type == MapItemType.VIOLET_ATTUNEMENT;
    }

    /**
     * At character depth 7 a baseDepth 25 portal clamps to 10, so the attunement is refused even
     * though the stored depth is 25.
     */
    static boolean canApplyBiomeModifier(MapItemStack stack, int currentDepth) {
        // Portals targeting every tenth depth refuse biome attunements.
        return stack != null && clampedTargetDepth(stack, currentDepth) % 10 != 0;
    }

    /**
     * Tooltip text built from modifierPower, so every figure is the base amount. The hazard lines
     * use double arithmetic and show as 1.2 and 0.2. Types not matched below get an empty string.
     */
    static String modifierEffectSummary(MapItemType type, Rarity rarity) {
        int power = modifierPower(rarity);
        if (type == MapItemType.ELITE_MOD) {
            return "+" + (4 * power) + "% solo elite chance\n"
                    + "+" + (8 * power) + "% elite pack chance";
        }
        if (type == MapItemType.PACK_MOD) {
            return "+" + power + " enemy per generated pack\nLarger enemy packs";
        }
        if (type == MapItemType.RARITY_MOD) {
            return "+" + (14 * power) + " portal reward score\nImproves gear rarity rolls";
        }
        if (type == MapItemType.HAZARD_MOD) {
            return "+" + (20 * power) + "% enemy Shape\n"
                    + "Allows more enemy reinforcements\n"
                    + "+" + (1.2 * power) + "% modifier drop chance\n"
                    + "+" + (0.2 * power) + "% extra Portal drop chance";
        }
        if (type == MapItemType.SIZE_MOD) {
            return "+" + (8 * power) + " generated rooms\nLarger map footprint";
        }
        if (type == MapItemType.CLUTTER_MOD) {
            return "+" + (10 * power) + " portal reward score\nMore breakable caches and clutter";
        }
        if (type == MapItemType.TESSERA_MOD) {
            return "+" + (power) + " guarded Tessera\n+" + (14 * power) + " portal reward score";
        }
        if (type == MapItemType.EVENT_MOD) {
            return "+" + (12 * power) + " portal reward score\nHigher event spawn chance";
        }
        if (isBiomeModifier(type)) {
            MapModifierCatalog.Entry entry = MapModifierCatalog.entry(type);
            // Uses a generic place name when the attunement has no catalog entry.
            String place = entry == null ? "the selected biome" : entry.place;
            return "Guarantees " + place + "\nReplaces another biome attunement";
        }

        if (type == MapItemType.ENVIRONMENT_MOD) {
            return "+" + power + " Signal Fault rating\n"
                + "Stronger and more frequent Signal Fault intrusions\n"
                + "The biome influences which fault occurs";
        }

        if (type == MapItemType.MINIBOSS_SIGIL) {
            return "Siphons color to expose a miniboss chamber\n"
                    + "+" + (18 * power) + " portal reward score\n"
                    + "S+ clears become S++";
        }
        return "";
    }

    /**
     * With no stored depth, a character at depth 3 gets target 4 and is refused; at depth 4 the
     * target is 5 and it passes.
     */
    static boolean canApplyTesseraModifier(MapItemStack stack, int currentDepth) {
        // Tessera modifiers need a portal that targets at least the minimum Tessera depth.
        return stack != null && clampedTargetDepth(stack, currentDepth) >= TESSERA_MIN_TARGET_DEPTH;
    }

    static boolean canGenerateNaturalTessera(int depth) {
        // Natural Tessera rolls share the modifier's minimum depth.
        return depth >= TESSERA_MIN_TARGET_DEPTH;
    }

    /**
     * Integer form of "risk is at least 80% of reward", which avoids division: a reward of 50
     * needs a risk of 40 or more. Stacks whose reward is zero or negative always pass.
     */
    static boolean isRiskRewardAllowed(MapItemStack stack, int currentDepth) {
        int rewardScore = reward(stack, currentDepth);
        if (rewardScore <= 0) return true;
        return risk(stack, currentDepth) * 5 >= rewardScore * 4;
    }

    /**
     * Depth adds (depth - 1) / 2, so 11 gives 5. Each catalog entry then adds its count on the
     * stack times its riskWeight.
     */
    static int risk(MapItemStack stack, int currentDepth) {
        int depth = clampedTargetDepth(stack, currentDepth);
        int score = depth <= 1 ? 0 : Math.max(0, (depth - 1) / 2);
        for (MapModifierCatalog.Entry entry : MapModifierCatalog.entries()) {
            score += entry.value(stack) * entry.riskWeight;
        }
        return score;
    }

    /**
     * Same shape as risk, but depth counts a third: 11 gives 3. Entries add their count times
     * rewardWeight.
     */
    static int reward(MapItemStack stack, int currentDepth) {
        int depth = clampedTargetDepth(stack, currentDepth);
        int score = depth <= 1 ? 0 : Math.max(0, (depth - 1) / 3);
        for (MapModifierCatalog.Entry entry : MapModifierCatalog.entries()) {
            score += entry.value(stack) * entry.rewardWeight;
        }
        return score;
    }

    /**
     * Overload taking explicit counts with fixed weights; it scores no signal charges.
     */
    static int risk(int targetDepth, int packs, int elites, int density,
                    int map, int hazard, int treasure) {
        return risk(targetDepth, packs, elites, density, map, hazard, treasure, 0);
    }

    /**
     * Example: depth 11 with one pack and one hazard gives 5 + 12 + 12 = 29.
     */
    static int risk(int targetDepth, int packs, int elites, int density,
                    int map, int hazard, int treasure, int signalCharges) {
        int depthRisk = targetDepth <= 1 ? 0 : Math.max(0, (targetDepth - 1) / 2);
        return depthRisk + packs * 12 + elites * 9 + density * 15
                + map * 4 + hazard * 12 + treasure * 7
                + signalCharges * 28;
    }

    /**
     * Scores no attunements.
     */
    static int reward(int targetDepth, int treasure, int quantity, int quality,
                      int map, int density, int treasureMood, int tessera, int event) {
        return reward(targetDepth, treasure, quantity, quality, map, density,
                treasureMood, tessera, event, 0);
    }

    /**
     * Example: depth 11 with one quality and one attunement gives 3 + 14 + 18 = 35. Under the
     * isRiskRewardAllowed ratio that reward would call for a risk of at least 28.
     */
    static int reward(int targetDepth, int treasure, int quantity, int quality,
                      int map, int density, int treasureMood, int tessera, int event,
                      int attunements) {
        int depthReward = targetDepth <= 1 ? 0 : Math.max(0, (targetDepth - 1) / 3);
        return depthReward + quality * 14 + treasureMood * 10 + tessera * 14
                + event * 12 + map * 8 + density * 5 + treasure * 4
                + quantity * 4 + attunements * 18;
    }

    /**
     * Sorts the list in place, so it must be mutable. The order is modded portals, plain portals,
     * modifiers, then others. Ties go by type ordinal, then portals by clamped depth ascending,
     * then higher rarity and more mods first. Last comes the destination name, or the type label
     * when there is none, alphabetically.
     */
    static void sortInventory(List<MapItemStack> items, int currentDepth) {
        items.sort(Comparator
                .comparingInt((MapItemStack s) -> sortGroup(s))
                .thenComparingInt(s -> s.type.ordinal())
                .thenComparingInt(s -> s.type == MapItemType.PORTAL ? clampedTargetDepth(s, currentDepth) : 0)
                .thenComparing(s -> -s.rarity.ordinal())
                .thenComparing(s -> -s.totalMods())
                .thenComparing(s -> s.destinationName == null ? s.type.label() : s.destinationName));
    }

    static PortalScrapReward scrapReward(MapItemStack stack, int currentDepth) {
        // Taking the max undoes the clamp, so a baseDepth 25 portal scrapped at depth 7 still pays
        // for depth 25.
        int depth = Math.max(stack.baseDepth, clampedTargetDepth(stack, currentDepth));
        int mods = stack.totalMods();
        int arcaneDust = 2 + stack.rarity.multiplier + Math.max(0, depth / 5);
        // Example at depth 25 with rarity ordinal 2 and 4 mods: shards are 2 + 2 + 2 = 6, prisms 1
        // + 1 = 2 and glass 17/8 + 4/3 = 3.
        int worldShards = Math.max(0, depth / 10) + stack.rarity.ordinal() + mods / 2;
        int riftPrisms = Math.max(0, stack.rarity.ordinal() - 1) + mods / 4;
        // Depths below 16 add no glass from depth.
        int mosaicGlass = Math.max(0, (depth - 8) / 8) + mods / 3;
        return new PortalScrapReward(arcaneDust, worldShards, riftPrisms, mosaicGlass);
    }

    /**
     * Portals with any mods get 0 so they list before unmodded portals.
     */
    private static int sortGroup(MapItemStack stack) {
        if (stack.type == MapItemType.PORTAL) return stack.totalMods() > 0 ? 0 : 1;
        if (isModifier(stack.type)) return 2;
        return 3;
    }

    /**
     * Fixed amounts; dust, shards and prisms hold the arcaneDust, worldShards and riftPrisms
     * values from scrapReward.
     */
    static final class PortalScrapReward {
        final int dust;
        final int shards;
        final int prisms;
        final int mosaicGlass;
        PortalScrapReward(int dust, int shards, int prisms, int mosaicGlass) {
            this.dust = dust;
            this.shards = shards;
            this.prisms = prisms;
            this.mosaicGlass = mosaicGlass;
        }
    }

    static String generatedDestinationName(MapItemStack stack) {
        if (stack == null || stack.type != MapItemType.PORTAL || stack.totalMods() <= 0) {
            return "Unshaped Passage";
        }

        // One mood per catalog entry present on the stack, in catalog order, using the high mood
        // once its count reaches 3.
        List<String> names = new ArrayList<>();
        for (MapModifierCatalog.Entry entry : MapModifierCatalog.entries()) {
            int value = entry.value(stack);
            if (value <= 0) continue;
            names.add(value >= 3 ? entry.highMood : entry.lowMood);
        }

        String first = names.get(0);
        // Only the first and last moods are used, so middle ones are dropped; a single mood
        // appears once.
        String second = names.size() > 1 ? " " + names.get(names.size() - 1) : "";
        String place = "Gallery";
        // Because max starts below zero, the first catalog entry always sets place, so Gallery
        // stays only when the catalog is empty. Ties keep the earlier entry because the comparison
        // is strict.
        int max = -1;
        for (MapModifierCatalog.Entry entry : MapModifierCatalog.entries()) {
            int value = entry.value(stack);
            if (value > max) {
                max = value;
                place = entry.place;
            }
        }
        return first + second + " " + place;
    }
}
