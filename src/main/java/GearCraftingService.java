/*
 * Defines the crafting catalogue and the cost arithmetic behind it. nexusRecipes builds the full
 * recipe list. filteredNexusRecipes narrows it by whether a recipe is revealed and by tab. The
 * cost helpers read each recipe's cost array by material index, matching the order of
 * materialNames. Nothing is cached, so every call rebuilds the recipes and repeats the Text
 * lookups.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

class GearCraftingService {
    private GearCraftingService() {
    }

    /**
     * Returns a new array on every call, so a caller may reorder or change it without affecting
     * later calls. Each cost array is indexed like materialNames. Shorter arrays leave the
     * remaining materials at zero, because recipeCost treats indexes past the end as free. For
     * example, {0, 4, 1, 0, 6} costs 4 of the second material, 1 of the third and 6 of the fifth.
     */
    static NexusCraftRecipe[] nexusRecipes() {
        return new NexusCraftRecipe[]{
                new NexusCraftRecipe(GearModType.RED_DYE.label(), GearModType.RED_DYE, Rarity.COMMON, new int[]{8, 0, 0, 0}, Text.t("craft.recipe.gearmod.red")),
                new NexusCraftRecipe(GearModType.GREEN_DYE.label(), GearModType.GREEN_DYE, Rarity.COMMON, new int[]{8, 0, 0, 0}, Text.t("craft.recipe.gearmod.green")),
                new NexusCraftRecipe(GearModType.BLUE_DYE.label(), GearModType.BLUE_DYE, Rarity.UNCOMMON, new int[]{6, 2, 0, 0}, Text.t("craft.recipe.gearmod.blue")),
                new NexusCraftRecipe(GearModType.YELLOW_DYE.label(), GearModType.YELLOW_DYE, Rarity.UNCOMMON, new int[]{4, 4, 0, 0}, Text.t("craft.recipe.gearmod.yellow")),
                new NexusCraftRecipe(GearModType.NULL_INK.label(), GearModType.NULL_INK, Rarity.UNCOMMON, new int[]{0, 5, 1, 0}, Text.t("craft.recipe.gearmod.nullInk")),
                new NexusCraftRecipe(GearModType.LATTICE_SEAL.label(), GearModType.LATTICE_SEAL, Rarity.RARE, new int[]{0, 4, 3, 0}, Text.t("craft.recipe.gearmod.latticeSeal")),
                new NexusCraftRecipe(GearModType.REFINEMENT_SPARK.label(), GearModType.REFINEMENT_SPARK, Rarity.RARE, new int[]{0, 10, 1, 0}, Text.t("craft.recipe.gearmod.refinement")),
                new NexusCraftRecipe(GearModType.PRISMATIC_SOLVENT.label(), GearModType.PRISMATIC_SOLVENT, Rarity.RARE, new int[]{0, 7, 3, 0}, Text.t("craft.recipe.gearmod.prismaticSolvent"), "recipe.prismaticSolvent"),
                new NexusCraftRecipe(GearModType.FOUNDATION_PRISM.label(), GearModType.FOUNDATION_PRISM, Rarity.RARE, new int[]{0, 6, 4, 0}, Text.t("craft.recipe.gearmod.foundationPrism"), "recipe.foundationPrism"),
                new NexusCraftRecipe(GearModType.TANGENT_ETCH.label(), GearModType.TANGENT_ETCH, Rarity.LEGENDARY, new int[]{0, 0, 8, 2}, Text.t("craft.recipe.gearmod.tangentEtch")),
                new NexusCraftRecipe(MapItemType.ELITE_MOD.label(), MapItemType.ELITE_MOD, Rarity.UNCOMMON, new int[]{6, 2, 0, 0}, Text.t("craft.recipe.mapitem.elite")),
                new NexusCraftRecipe(MapItemType.PACK_MOD.label(), MapItemType.PACK_MOD, Rarity.UNCOMMON, new int[]{8, 1, 0, 0}, Text.t("craft.recipe.mapitem.pack")),
                new NexusCraftRecipe(MapItemType.RARITY_MOD.label(), MapItemType.RARITY_MOD, Rarity.RARE, new int[]{0, 6, 2, 0}, Text.t("craft.recipe.mapitem.rarity")),
                new NexusCraftRecipe(MapItemType.HAZARD_MOD.label(), MapItemType.HAZARD_MOD, Rarity.RARE, new int[]{0, 5, 2, 0}, Text.t("craft.recipe.mapitem.hazard")),
                new NexusCraftRecipe(MapItemType.SIZE_MOD.label(), MapItemType.SIZE_MOD, Rarity.UNCOMMON, new int[]{10, 3, 0, 0}, Text.t("craft.recipe.mapitem.size")),
                new NexusCraftRecipe(MapItemType.CLUTTER_MOD.label(), MapItemType.CLUTTER_MOD, Rarity.UNCOMMON, new int[]{7, 3, 0, 0}, Text.t("craft.recipe.mapitem.clutter")),
                new NexusCraftRecipe(MapItemType.TESSERA_MOD.label(), MapItemType.TESSERA_MOD, Rarity.RARE, new int[]{0, 4, 1, 0, 6}, Text.t("craft.recipe.mapitem.tessera"), "recipe.mosaicTile"),
                new NexusCraftRecipe(MapItemType.EVENT_MOD.label(), MapItemType.EVENT_MOD, Rarity.RARE, new int[]{0, 6, 2, 0, 5, 1}, Text.t("craft.recipe.mapitem.event"), "recipe.eventCompass"),
                new NexusCraftRecipe(MapItemType.ENVIRONMENT_MOD.label(), MapItemType.ENVIRONMENT_MOD, Rarity.RARE, new int[]{0, 6, 3, 0, 4, 0}, MapItemType.ENVIRONMENT_MOD.description()),
                new NexusCraftRecipe(MapItemType.PRISM_ATTUNEMENT.label(), MapItemType.PRISM_ATTUNEMENT, Rarity.RARE, new int[]{4, 3, 1, 0}, MapItemType.PRISM_ATTUNEMENT.description()),
                new NexusCraftRecipe(MapItemType.VERDANT_ATTUNEMENT.label(), MapItemType.VERDANT_ATTUNEMENT, Rarity.RARE, new int[]{4, 3, 1, 0}, MapItemType.VERDANT_ATTUNEMENT.description()),
                new NexusCraftRecipe(MapItemType.ASHEN_ATTUNEMENT.label(), MapItemType.ASHEN_ATTUNEMENT, Rarity.RARE, new int[]{4, 3, 1, 0}, MapItemType.ASHEN_ATTUNEMENT.description()),
                new NexusCraftRecipe(MapItemType.GILDED_ATTUNEMENT.label(), MapItemType.GILDED_ATTUNEMENT, Rarity.RARE, new int[]{4, 3, 1, 0}, MapItemType.GILDED_ATTUNEMENT.description()),
                new NexusCraftRecipe(MapItemType.VIOLET_ATTUNEMENT.label(), MapItemType.VIOLET_ATTUNEMENT, Rarity.RARE, new int[]{4, 3, 1, 0}, MapItemType.VIOLET_ATTUNEMENT.description()),
                NexusCraftRecipe.lattice(Text.t("lattice.echo.name"), Rarity.RARE, new int[]{0, 8, 3, 0, 8, 0, 2}, Text.t("craft.recipe.lattice.echo"), "recipe.echoLattice")
        };
    }

    /**
     * Builds the whole catalogue again, then filters it while keeping catalogue order. A tab value
     * other than 0, 1 or 2 matches nothing and yields an empty array.
     */
    static NexusCraftRecipe[] filteredNexusRecipes(int tab, Predicate<String> isRevealed) {
        List<NexusCraftRecipe> result = new ArrayList<>();
        for (NexusCraftRecipe recipe : nexusRecipes()) {
            // A recipe with a null recipeId skips the reveal check. One with an id is dropped
            // unless the predicate accepts it.
            if (recipe.recipeId != null && !isRevealed.test(recipe.recipeId)) {
                continue;
            }
            if (recipeMatchesTab(recipe, tab)) {
                result.add(recipe);
            }
        }
        return result.toArray(new NexusCraftRecipe[0]);
    }

    // Tab 0 lists gear mods, tab 1 map items, tab 2 lattice unlocks.
    private static boolean recipeMatchesTab(NexusCraftRecipe recipe, int tab) {
        return tab == 0 && recipe.gearModType != null
                || tab == 1 && recipe.mapItemType != null
                || tab == 2 && recipe.latticeUnlock;
    }

    /**
     * Eight localized names, in the index order used by every recipe cost array.
     */
    static String[] materialNames() {
        return new String[]{
                Text.t("material.dust"),
                Text.t("material.shards"),
                Text.t("material.prisms"),
                Text.t("material.cores"),
                Text.t("material.mosaicGlass"),
                Text.t("material.bossFragment"),
                Text.t("material.latticeStick"),
                Text.t("material.minibossComponent")
        };
    }

    /**
     * Parallel to materialNames: entry i is the rarity of the material named at entry i. Both
     * arrays have eight entries.
     */
    static Rarity[] materialRarities() {
        return new Rarity[]{
                Rarity.COMMON,
                Rarity.UNCOMMON,
                Rarity.RARE,
                Rarity.LEGENDARY,
                Rarity.RARE,
                Rarity.LEGENDARY,
                Rarity.RARE,
                Rarity.RARE
        };
    }

    /**
     * A negative index, or one past the end of the recipe's cost array, counts as zero cost rather
     * than throwing.
     */
    static int recipeCost(NexusCraftRecipe recipe, int materialIndex) {
        return materialIndex >= 0 && materialIndex < recipe.costs.length ? recipe.costs[materialIndex] : 0;
    }

    /**
     * Lists only the materials with a positive cost, separated by three spaces. For {6, 2, 0, 0}
     * this gives the first material name followed by 6, three spaces, then the second name
     * followed by 2. A recipe whose costs are all zero or negative shows "No cost".
     */
    static String recipeCostText(NexusCraftRecipe recipe) {
        String[] names = materialNames();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            int cost = recipeCost(recipe, i);
            if (cost <= 0) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append("   ");
            }
            builder.append(names[i]).append(" ").append(cost);
        }
        return builder.length() == 0 ? "No cost" : builder.toString();
    }

    /**
     * A non-default recipe always reports zero. Otherwise the result is the smallest whole number
     * of crafts any costed material allows.
     */
    static int craftableCount(NexusCraftRecipe recipe, int[] materials, boolean isDefaultRecipe) {
        if (!isDefaultRecipe) {
            return 0;
        }
        int count = Integer.MAX_VALUE;
        boolean hasCost = false;
        // The loop runs over the supplied materials, so any cost at an index beyond
        // materials.length is ignored.
        for (int i = 0; i < materials.length; i++) {
            int cost = recipeCost(recipe, i);
            if (cost <= 0) {
                continue;
            }
            hasCost = true;
            // Integer division rounds down. With materials {20, 5} and costs {6, 2}, this gives
            // min(20/6, 5/2) = min(3, 2) = 2 crafts.
            count = Math.min(count, materials[i] / cost);
        }
        if (!hasCost) {
            // When no positive cost falls inside the materials range, the recipe counts as free
            // and is capped at 99.
            count = 99;
        }
        // The outer max clamps negative stock to zero; for example, -3 / 2 = -1 becomes 0.
        return Math.max(0, count == Integer.MAX_VALUE ? 0 : count);
    }
}
