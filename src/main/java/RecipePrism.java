/*
 * Holds one collectible recipe marker at a fixed world position and turns it into an entity
 * snapshot for multiplayer sync. The constructor fixes position, recipe id, label and color. The
 * collected flag is the only mutable state. multiplayerSnapshot writes that flag as 1 or 0 into
 * both the presentation record and the entity state, so both sides of the snapshot read the same
 * collected value.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.awt.Color;

class RecipePrism {
    /**
     * Network ids for prisms are this base plus the caller's index, so each index yields its own
     * id in a range set apart by this large offset.
     */
    private static final long NETWORK_ID_BASE = 8_400_000_000_000_000L;

    final double x;
    final double y;
    final String recipeId;
    final String label;
    final Color color;
    boolean collected;

    RecipePrism(double x, double y, String recipeId, String label, Color color) {
        this.x = x;
        this.y = y;
        this.recipeId = recipeId;
        this.label = label;
        this.color = color;
    }

    /**
     * A null or blank label becomes "Unknown". Any other label is cut to at most 96 characters, so
     * a 120-character label keeps its first 96.
     */
    DynamicWorldSnapshot.EntityState multiplayerSnapshot(int index) {
        String safeLabel = label == null || label.isBlank()
                ? "Unknown" : label.substring(0, Math.min(96, label.length()));
        DynamicWorldSnapshot.EntityPresentation presentation =
                new DynamicWorldSnapshot.EntityPresentation(
                        recipeId,
                        safeLabel,
                        "PRISM",
                        "world",
                        "recipe",
                        "default",
                        color.getRGB(),
                        color.getRGB(),
                        0,
                        0,
                        1,
                        1,
                        0,
                        -1,
                        -1,
                        collected ? 1 : 0);
        // The Kind tag marks this as a recipe prism, and the position is copied straight from x
        // and y. The collected flag is repeated here as 1 or 0, alongside the presentation's copy.
        return new DynamicWorldSnapshot.EntityState(
                new EntityId(NETWORK_ID_BASE + index),
                DynamicWorldSnapshot.Kind.RECIPE_PRISM,
                recipeId,
                0L,
                x,
                y,
                0d,
                0d,
                38d,
                0d,
                0d,
                0d,
                collected ? 1 : 0,
                presentation);
    }
}
