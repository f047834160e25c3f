/*
 * Picks a biome's lighting: a fixed dark ambient tint, a neutral light mixed from a pale base and
 * the biome accent, and a darkness alpha that a recall nexus overrides with 64 and high-contrast
 * mode lowers. A null biome is treated as PRISM_GALLERY.
 */
import dev.branolio.ui.UiTheme;

import java.awt.Color;

record BiomeLightingProfile(Color ambientTint, int darknessAlpha, Color neutralLight) {
    static BiomeLightingProfile forBiome(MapBiome biome, boolean recallNexus) {
        MapBiome resolved = biome == null ? MapBiome.PRISM_GALLERY : biome;
        Color tint = switch (resolved) {
            case PRISM_GALLERY -> new Color(8, 14, 24);
            case VERDANT_MOSAIC -> new Color(7, 20, 15);
            case ASHEN_VECTOR -> new Color(24, 11, 10);
            case GILDED_FRACTAL -> new Color(24, 19, 7);
            case VIOLET_DEPTHS -> new Color(16, 9, 28);
            case ECHO_NEXUS -> new Color(12, 11, 25);
        };
        Color neutralLight = UiTheme.mix(new Color(224, 232, 240), resolved.accent(), 0.32);
        int alpha = recallNexus ? 64 : switch (resolved) {
            case PRISM_GALLERY -> 150;
            case VERDANT_MOSAIC -> 158;
            case ASHEN_VECTOR -> 168;
            case GILDED_FRACTAL -> 154;
            case VIOLET_DEPTHS -> 174;
            case ECHO_NEXUS -> 88;
        };
        if (AccessibilitySettings.highContrast()) {
            // High contrast subtracts 24 but keeps a floor, so VIOLET_DEPTHS goes from 174 to 150,
            // ECHO_NEXUS at 88 is raised to 104, and a recall nexus drops from 64 to 46.
            alpha = Math.max(recallNexus ? 46 : 104, alpha - 24);
        }
        return new BiomeLightingProfile(tint, alpha, neutralLight);
    }
}
