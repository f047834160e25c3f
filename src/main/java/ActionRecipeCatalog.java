import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All action recipes, grouped from the component rows of ActionComponentBalanceConfig. Recipes
 * keep the order in which their first row appears.
 */
final class ActionRecipeCatalog {
    private final List<ActionRecipe> recipes;
    private final Map<String, ActionRecipe> recipesByKey;

    private ActionRecipeCatalog(List<ActionRecipe> recipes) {
        this.recipes = List.copyOf(recipes);
        Map<String, ActionRecipe> byKey = new LinkedHashMap<>();
        for (ActionRecipe recipe : recipes) {
            // A later recipe with the same key would replace an earlier one. fromRows groups rows
            // by key, so it never passes two.
            byKey.put(recipe.key(), recipe);
        }
        // It is not wrapped because it is only read through recipe.
        this.recipesByKey = byKey;
    }

    /**
     * Reads the data file on every call, so a later call sees edits; a missing or invalid file
     * gives the built-in rows.
     */
    static ActionRecipeCatalog fromDataFile() {
        return fromRows(ActionComponentBalanceConfig.loadRows());
    }

    /**
     * Rows must be valid (see ActionComponentBalanceConfig.validateRows); an invalid row throws.
     */
    static ActionRecipeCatalog fromRows(List<String[]> rows) {
        Map<String, ActionComponentBalanceConfig.ComponentRow> owners = new LinkedHashMap<>();
        Map<String, List<ActionComponent>> components = new LinkedHashMap<>();
        int rowNumber = 0;
        for (String[] fields : rows) {
            // The count starts at 1 and is handed to parseRow with the fields.
            rowNumber++;
            ActionComponentBalanceConfig.ComponentRow row = ActionComponentBalanceConfig.parseRow(fields, rowNumber);
            String key = ActionRecipe.key(row.ownerType(), row.ownerId(), row.actionId());
            // The first row of a key fixes the recipe's owner fields and its place in the catalog.
            // Later rows only add components.
            owners.putIfAbsent(key, row);
            // Components are appended in row order. ActionRecipe then sorts them by order, so ties
            // keep row order.
            components.computeIfAbsent(key, ignored -> new ArrayList<>()).add(row.component());
        }
        List<ActionRecipe> recipes = new ArrayList<>();
        owners.forEach((key, row) -> recipes.add(
                new ActionRecipe(row.ownerType(), row.ownerId(), row.actionId(), components.get(key))));
        return new ActionRecipeCatalog(recipes);
    }

    List<ActionRecipe> recipes() {
        return recipes;
    }

    /**
     * Null when the catalog holds no such recipe.
     */
    ActionRecipe recipe(ActionComponentBalanceConfig.OwnerType ownerType, String ownerId, String actionId) {
        if (ownerType == null || ownerId == null || actionId == null) {
            // A null part returns null before key is built, because ownerType.name() would throw
            // on a null type.
            return null;
        }
        return recipesByKey.get(ActionRecipe.key(ownerType, ownerId, actionId));
    }
}
