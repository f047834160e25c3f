/*
 * Defines nine palette colors per map theme and derives per-tile shades from them. Floor, wall and
 * doodad colors brighten a base by an integer variant, channel by channel. Texture colors blend a
 * base toward the accent, the secondary color or white by a variant-chosen weight, with a low
 * fixed alpha.
 */
import java.awt.Color;

enum MapBiome {
    PRISM_GALLERY(
            new Color(27, 32, 39),
            new Color(50, 61, 72),
            new Color(42, 50, 58),
            new Color(79, 93, 109),
            new Color(18, 22, 28, 110),
            new Color(86, 102, 119, 220),
            new Color(18, 22, 28, 126),
            new Color(111, 224, 255),
            new Color(185, 205, 225)
    ),
    VERDANT_MOSAIC(
            new Color(21, 35, 31),
            new Color(43, 69, 58),
            new Color(38, 70, 62),
            new Color(99, 143, 118),
            new Color(11, 27, 22, 118),
            new Color(118, 168, 137, 218),
            new Color(10, 25, 20, 132),
            new Color(106, 214, 143),
            new Color(174, 116, 255)
    ),
    ASHEN_VECTOR(
            new Color(32, 31, 34),
            new Color(67, 49, 51),
            new Color(58, 54, 56),
            new Color(132, 92, 86),
            new Color(20, 18, 20, 122),
            new Color(160, 105, 98, 216),
            new Color(18, 15, 17, 136),
            new Color(255, 142, 116),
            new Color(247, 205, 92)
    ),
    GILDED_FRACTAL(
            new Color(34, 31, 24),
            new Color(73, 63, 39),
            new Color(70, 62, 42),
            new Color(156, 130, 72),
            new Color(24, 20, 12, 118),
            new Color(190, 156, 82, 218),
            new Color(20, 16, 10, 132),
            new Color(247, 205, 92),
            new Color(132, 231, 188)
    ),
    VIOLET_DEPTHS(
            new Color(26, 25, 39),
            new Color(58, 45, 79),
            new Color(46, 45, 72),
            new Color(118, 91, 154),
            new Color(16, 15, 28, 122),
            new Color(142, 112, 186, 216),
            new Color(14, 12, 25, 138),
            new Color(174, 116, 255),
            new Color(111, 224, 255)
    ),
    ECHO_NEXUS(
            new Color(28, 29, 40),
            new Color(61, 52, 81),
            new Color(54, 57, 78),
            new Color(111, 112, 149),
            new Color(18, 18, 30, 112),
            new Color(128, 131, 170, 218),
            new Color(16, 16, 28, 130),
            new Color(132, 231, 188),
            new Color(247, 205, 92)
    );

    private final Color floorBase;
    private final Color wallBase;
    /**
     * These line and inset colors are stored as given and never pass through the variant helpers
     * here.
     */
    final Color floorLine;
    final Color wallLine;
    final Color wallInset;
    final Color wallOverlayLine;
    final Color wallOverlayInset;
    private final Color accent;
    private final Color secondary;

    MapBiome(
            Color floorBase,
            Color wallBase,
            Color floorLine,
            Color wallLine,
            Color wallInset,
            Color wallOverlayLine,
            Color wallOverlayInset,
            Color accent,
            Color secondary
    ) {
        this.floorBase = floorBase;
        this.wallBase = wallBase;
        this.floorLine = floorLine;
        this.wallLine = wallLine;
        this.wallInset = wallInset;
        this.wallOverlayLine = wallOverlayLine;
        this.wallOverlayInset = wallOverlayInset;
        this.accent = accent;
        this.secondary = secondary;
    }

    Color floor(int variant) {
        return variantColor(floorBase, variant, 1, 1, 1, 255);
    }

    Color wall(int variant) {
        return variantColor(wallBase, variant, 1, 1, 1, 255);
    }

    Color wallOverlay(int variant) {
        // The same shade as wall, but at alpha 242 instead of opaque.
        return variantColor(wallBase, variant, 1, 1, 1, 242);
    }

    Color floorTexture(int variant) {
        // Floor texture alpha 18 is far fainter than the wall texture's 50.
        return textureColor(floorBase, variant, 18);
    }

    Color wallTexture(int variant) {
        return textureColor(wallBase, variant, 50);
    }

    Color doodadColor(int variant, boolean bright) {
        // Bright doodads start from the accent, gain red fastest and use alpha 190. Dim ones start
        // from the secondary, gain green and blue fastest and use alpha 92.
        return variantColor(bright ? accent : secondary, variant, bright ? 3 : 2, bright ? 2 : 3, bright ? 2 : 3, bright ? 190 : 92);
    }

    Color accent() {
        return accent;
    }

    // Blends the base toward accent, secondary or white, chosen and weighted by the variant.
    private Color textureColor(Color base, int variant, int alpha) {
        // floorMod keeps both choices in range for negative variants. Variant -1 picks white at
        // the top weight of 0.18.
        Color accentMix = Math.floorMod(variant, 3) == 0 ? accent
                : Math.floorMod(variant, 3) == 1 ? secondary
                : Color.WHITE;
        // The weight runs from 0.08 to 0.18. For PRISM_GALLERY's floor at variant 4, the secondary
        // (185,205,225) blended at 0.12 over (27,32,39) gives (46,53,61).
        double mix = 0.08 + (Math.floorMod(variant, 11) / 100.0);
        int r = (int) Math.round(base.getRed() * (1.0 - mix) + accentMix.getRed() * mix);
        int g = (int) Math.round(base.getGreen() * (1.0 - mix) + accentMix.getGreen() * mix);
        int b = (int) Math.round(base.getBlue() * (1.0 - mix) + accentMix.getBlue() * mix);
        return new Color(Math.min(255, r), Math.min(255, g), Math.min(255, b), alpha);
    }

    private Color variantColor(Color base, int variant, int red, int green, int blue, int alpha) {
        // Negative variants count as 0 and each channel stops at 255. PRISM_GALLERY's floor at
        // variant 5 gives (32,37,44).
        int shift = Math.max(0, variant);
        return new Color(
                Math.min(255, base.getRed() + shift * red),
                Math.min(255, base.getGreen() + shift * green),
                Math.min(255, base.getBlue() + shift * blue),
                alpha
        );
    }
}
