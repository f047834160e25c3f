import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * One action's ordered component list, identified by owner type, owner id and action id. The
 * components are kept sorted by their order; equal orders keep the order they were given in.
 */
final class ActionRecipe {
    final ActionComponentBalanceConfig.OwnerType ownerType;
    final String ownerId;
    final String actionId;
    private final List<ActionComponent> components;

    ActionRecipe(ActionComponentBalanceConfig.OwnerType ownerType, String ownerId, String actionId,
            List<ActionComponent> components) {
        this.ownerType = ownerType;
        this.ownerId = ownerId;
        this.actionId = actionId;
        List<ActionComponent> sorted = new ArrayList<>(components);
        // List.sort is stable, which is what keeps equal orders in their given order. A null
        // component throws here.
        sorted.sort(Comparator.comparingInt(component -> component.order));
        // This is an unmodifiable copy, so components() can hand it out without copying again.
        this.components = List.copyOf(sorted);
    }

    static String key(ActionComponentBalanceConfig.OwnerType ownerType, String ownerId, String actionId) {
        // ActionRecipeCatalog both indexes and looks up recipes with this exact string, so both
        // sides must build it here.
        return ownerType.name() + "|" + ownerId + "|" + actionId;
    }

    List<ActionComponent> components() {
        return components;
    }

    /**
     * The first component of the type in recipe order, or null when the recipe has none.
     */
    ActionComponent firstComponent(ActionComponentBalanceConfig.ComponentType type) {
        for (ActionComponent component : components) {
            if (component.type == type) {
                return component;
            }
        }
        return null;
    }

    String key() {
        return key(ownerType, ownerId, actionId);
    }

    @Override
    public String toString() {
        return key() + " " + components.size() + " components";
    }
}
