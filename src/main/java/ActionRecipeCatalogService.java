/**
 * Holds the catalog the game currently uses. It is loaded once on first use and replaced as a
 * whole by reloadCatalog, so tooltips and descriptors read through playerRecipe follow a reload.
 */
final class ActionRecipeCatalogService {
    /**
     * The field is volatile so that the unlocked read in currentCatalog sees a fully built
     * catalog.
     */
    private static volatile ActionRecipeCatalog current;

    private ActionRecipeCatalogService() {
    }

    static ActionRecipeCatalog currentCatalog() {
        ActionRecipeCatalog catalog = current;
        if (catalog == null) {
            synchronized (ActionRecipeCatalogService.class) {
                // It is read again under the lock so that concurrent first callers load the file
                // only once.
                catalog = current;
                if (catalog == null) {
                    catalog = ActionRecipeCatalog.fromDataFile();
                    current = catalog;
                }
            }
        }
        return catalog;
    }

    /**
     * Reload shares the class lock with the first load, so the two never run together. Readers
     * keep any catalog they already hold.
     */
    static synchronized ActionRecipeCatalog reloadCatalog() {
        ActionRecipeCatalog catalog = ActionRecipeCatalog.fromDataFile();
        current = catalog;
        return catalog;
    }

    /**
     * The player recipe of the skill for the shape, or null when there is none.
     */
    static ActionRecipe playerRecipe(ShapeChoice shape, ActiveSkillBalanceConfig.ActiveSkillId actionId) {
        if (shape == null || actionId == null) {
            return null;
        }
        // Player recipes are keyed by the enum names of the shape and the skill.
        return currentCatalog().recipe(ActionComponentBalanceConfig.OwnerType.PLAYER, shape.name(), actionId.name());
    }
}
