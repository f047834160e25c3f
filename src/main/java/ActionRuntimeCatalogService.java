/**
 * Holds the action runtime built from the current recipe catalog; reload rebuilds it from a
 * freshly reloaded catalog and replaces the held instance.
 */
final class ActionRuntimeCatalogService {
    private ActionRuntimeGameSystem runtime = ActionRuntimeGameSystem.fromCatalog(ActionRecipeCatalogService.currentCatalog());

    ActionRuntimeGameSystem currentRuntime() {
        return runtime;
    }

    ActionRuntimeGameSystem reload() {
        runtime = ActionRuntimeGameSystem.fromCatalog(ActionRecipeCatalogService.reloadCatalog());
        return runtime;
    }
}
