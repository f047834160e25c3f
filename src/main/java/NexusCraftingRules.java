/*
 * Holds crafting rules: tab constants, a per-tab cache of filtered recipe lists, and checks of
 * whether a recipe can be crafted. A recipe is craftable when the owned materials cover its costs
 * and its output has room. Material data, costs and craftable counts come from
 * GearCraftingService. Output space is reported by an OutputAvailability callback.
 */
import java.util.Arrays;
import java.util.function.Predicate;

final class NexusCraftingRules {
    static final int TAB_GEAR = 0;
    static final int TAB_PORTAL_MODS = 1;
    static final int TAB_SPECIAL = 2;
    static final int TAB_COUNT = 3;

    /**
     * There is one slot per tab, and a null slot means that tab's list has not been computed yet.
     */
    private final NexusCraftRecipe[][] filteredRecipeCache = new NexusCraftRecipe[TAB_COUNT][];

    NexusCraftRecipe[] recipes() {
        return GearCraftingService.nexusRecipes();
    }

    /**
     * The tab is clamped into 0..TAB_COUNT-1, so 5 becomes 2 and -1 becomes 0. The matcher is used
     * only when the slot is empty. A cached list therefore ignores a different matcher until
     * invalidate() clears every slot.
     */
    NexusCraftRecipe[] filteredRecipes(int tab, Predicate<String> matcher) {
        int safeTab = Math.max(0, Math.min(filteredRecipeCache.length - 1, tab));
        NexusCraftRecipe[] recipes = filteredRecipeCache[safeTab];
        if (recipes == null) {
            recipes = GearCraftingService.filteredNexusRecipes(safeTab, matcher);
            filteredRecipeCache[safeTab] = recipes;
        }
        return recipes;
    }

    void invalidate() {
        Arrays.fill(filteredRecipeCache, null);
    }

    String[] materialNames() {
        return GearCraftingService.materialNames();
    }

    Rarity[] materialRarities() {
        return GearCraftingService.materialRarities();
    }

    /**
     * An index outside the recipe array yields false rather than an exception.
     */
    boolean canCraftSelected(NexusCraftRecipe[] recipes, int selectedRecipeIndex, int[] buffer, OutputAvailability output) {
        return selectedRecipeIndex >= 0
                && selectedRecipeIndex < recipes.length
                && canCraft(recipes[selectedRecipeIndex], buffer, output);
    }

    /**
     * Materials are checked first. Output space is asked for only once every material cost is
     * covered.
     */
    boolean canCraft(NexusCraftRecipe recipe, int[] buffer, OutputAvailability output) {
        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] < cost(recipe, i)) {
                return false;
            }
        }
        return outputAvailable(recipe, output);
    }

    /**
     * A lattice unlock needs the inventory lattice count to be strictly below its maximum. Other
     * recipes ask by gear mod type when one is set, and otherwise by map item type, each with the
     * recipe's rarity.
     */
    boolean outputAvailable(NexusCraftRecipe recipe, OutputAvailability output) {
        if (recipe.latticeUnlock) {
            return output.inventoryLatticeTabs() < output.maxInventoryLatticeTabs();
        }
        return recipe.gearModType != null
                ? output.canAcceptGearMod(recipe.gearModType, recipe.rarity)
                : output.canAcceptMapItem(recipe.mapItemType, recipe.rarity);
    }

    int craftableCount(NexusCraftRecipe recipe, int[] buffer, OutputAvailability output) {
        return GearCraftingService.craftableCount(recipe, buffer, outputAvailable(recipe, output));
    }

    String costText(NexusCraftRecipe recipe) {
        return GearCraftingService.recipeCostText(recipe);
    }

    int cost(NexusCraftRecipe recipe, int materialIndex) {
        return GearCraftingService.recipeCost(recipe, materialIndex);
    }

    interface OutputAvailability {
        int inventoryLatticeTabs();

        int maxInventoryLatticeTabs();

        boolean canAcceptGearMod(GearModType type, Rarity rarity);

        boolean canAcceptMapItem(MapItemType type, Rarity rarity);
    }
}
