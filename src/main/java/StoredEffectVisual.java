/*
 * Describes a stored effect's badge: its category, shape name, aspect bucket and three colors.
 */
import java.awt.Color;

record StoredEffectVisual(
    Category category,
    String primitive,
    int aspectBucket,
    Color color,
    Color secondaryColor,
    Color accentColor
) {
    enum Category { FIELD, CONSTRUCT, TRAP, OTHER }
}
