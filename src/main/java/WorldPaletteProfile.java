/*
 * Holds the seven colours a map is painted with and derives per-tile shades from them. The
 * two-argument forMap uses the biome's own colours unless the biome is PRISM_GALLERY with a
 * non-BASE palette, in which case one of three fixed colour sets takes their place. The
 * three-argument overload can then pull that result toward a second biome's colours. The instance
 * methods turn the stored bases into floor, wall, overlay and texture colours.
 */
import dev.branolio.ui.UiTheme;

import java.awt.Color;

record WorldPaletteProfile(Color floorBase, Color wallBase, Color floorLine, Color wallLine,
                           Color wallInset, Color wallOverlayLine, Color wallOverlayInset) {
    /**
     * A null biome resolves to PRISM_GALLERY and a null palette to BASE. Only PRISM_GALLERY
     * honours the alternate palettes; any other biome returns its own colours whatever palette is
     * passed.
     */
    static WorldPaletteProfile forMap(MapBiome biome, MapLayoutDialect.Palette palette) {
        MapBiome resolvedBiome = biome == null ? MapBiome.PRISM_GALLERY : biome;
        MapLayoutDialect.Palette resolvedPalette = palette == null
                ? MapLayoutDialect.Palette.BASE
                : palette;
        if (resolvedBiome != MapBiome.PRISM_GALLERY || resolvedPalette == MapLayoutDialect.Palette.BASE) {
            return fromBiome(resolvedBiome);
        }
        return switch (resolvedPalette) {
            case AMBER_SEAM -> new WorldPaletteProfile(
                    new Color(39, 34, 29),
                    new Color(75, 61, 48),
                    new Color(65, 55, 46),
                    new Color(134, 110, 82),
                    new Color(29, 23, 17, 112),
                    new Color(154, 126, 92, 220),
                    new Color(27, 21, 16, 128));
            case VIOLET_REFRACTION -> new WorldPaletteProfile(
                    new Color(34, 29, 43),
                    new Color(65, 50, 78),
                    new Color(59, 48, 70),
                    new Color(114, 91, 135),
                    new Color(25, 18, 31, 112),
                    new Color(133, 105, 154, 220),
                    new Color(23, 17, 30, 128));
            case COOL_GLASS -> new WorldPaletteProfile(
                    new Color(25, 34, 43),
                    new Color(47, 65, 78),
                    new Color(42, 61, 72),
                    new Color(91, 119, 139),
                    new Color(17, 25, 32, 110),
                    new Color(101, 131, 151, 220),
                    new Color(16, 24, 31, 126));
            // BASE is already handled by the check above. This arm keeps the switch expression
            // exhaustive.
            case BASE -> fromBiome(resolvedBiome);
        };
    }

    /**
     * Base colours move 28% toward the target biome, line colours 42% and insets 36%. Blending is
     * skipped when blendBiome is null, is ECHO_NEXUS, or is the same as the raw biome argument.
     */
    static WorldPaletteProfile forMap(MapBiome biome, MapLayoutDialect.Palette palette,
                                      MapBiome blendBiome) {
        WorldPaletteProfile profile = forMap(biome, palette);
        if (blendBiome == null || blendBiome == biome || blendBiome == MapBiome.ECHO_NEXUS) {
            return profile;
        }
        // The target always comes from the plain biome colours, so a palette never affects the
        // colour being blended toward.
        WorldPaletteProfile target = fromBiome(blendBiome);
        return new WorldPaletteProfile(
                blend(profile.floorBase, target.floorBase, 0.28),
                blend(profile.wallBase, target.wallBase, 0.28),
                blend(profile.floorLine, target.floorLine, 0.42),
                blend(profile.wallLine, target.wallLine, 0.42),
                blend(profile.wallInset, target.wallInset, 0.36),
                blend(profile.wallOverlayLine, target.wallOverlayLine, 0.42),
                blend(profile.wallOverlayInset, target.wallOverlayInset, 0.36));
    }

    /**
     * The biome must be non-null, since it is dereferenced directly. forMap resolves null before
     * reaching here.
     */
    static WorldPaletteProfile fromBiome(MapBiome biome) {
        return new WorldPaletteProfile(
                biome.floor(0),
                biome.wall(0),
                biome.floorLine,
                biome.wallLine,
                biome.wallInset,
                biome.wallOverlayLine,
                biome.wallOverlayInset);
    }

    /**
     * Floor and wall shades are fully opaque, while wallOverlay uses alpha 242.
     */
    Color floor(int shade) {
        return variant(floorBase, shade, 255);
    }

    Color wall(int shade) {
        return variant(wallBase, shade, 255);
    }

    Color wallOverlay(int shade) {
        return variant(wallBase, shade, 242);
    }

    Color wallTexture(int index) {
        // Even indexes mix toward floorLine and odd indexes toward wallLine. floorMod keeps
        // negative indexes in range.
        Color line = Math.floorMod(index, 2) == 0 ? floorLine : wallLine;
        // The amount cycles from 0.09 to 0.17 over nine indexes. For example, index 11 mixes 0.11
        // toward wallLine, and index -1 mixes 0.17.
        double amount = 0.09 + Math.floorMod(index, 9) / 100.0;
        Color mixed = UiTheme.mix(wallBase, line, amount);
        return new Color(mixed.getRed(), mixed.getGreen(), mixed.getBlue(), 50);
    }

    /**
     * Only brightens: a negative shade counts as 0 and each channel is capped at 255. For example,
     * shade 30 on (240, 10, 10) gives (255, 40, 40).
     */
    private static Color variant(Color color, int shade, int alpha) {
        int max = Math.max(0, shade);
        return new Color(
                Math.min(255, color.getRed() + max),
                Math.min(255, color.getGreen() + max),
                Math.min(255, color.getBlue() + max),
                alpha);
    }

    // Mixes the colour channels but keeps the first colour's alpha.
    private static Color blend(Color color, Color other, double amount) {
        Color mixed = UiTheme.mix(color, other, amount);
        return new Color(mixed.getRed(), mixed.getGreen(), mixed.getBlue(), color.getAlpha());
    }
}
