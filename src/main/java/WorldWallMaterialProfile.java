/*
 * Tints a wall colour toward the colour catalogued for its floor property, returning it unchanged
 * for null input or INERT.
 */
import dev.branolio.ui.UiTheme;

import java.awt.Color;

final class WorldWallMaterialProfile {
    private WorldWallMaterialProfile() {
    }

    static Color body(Color base, WorldFloorSubstrate.Property property, boolean shaded) {
        if (base == null || property == null || property == WorldFloorSubstrate.Property.INERT) {
            return base;
        }
        Color tint = WorldFloorInteractionCatalog.forProperty(property).color();
        // Shaded walls take 24% tint, others 34%, plus 4% when overgrown, e.g. 28% shaded and
        // overgrown; the base alpha is kept.
        double amount = shaded ? 0.24 : 0.34;
        if (property == WorldFloorSubstrate.Property.OVERGROWN) {
            amount += 0.04;
        }
        Color mixed = UiTheme.mix(base, tint, amount);
        return new Color(mixed.getRed(), mixed.getGreen(), mixed.getBlue(), base.getAlpha());
    }
}
