/**
 * Builds the fixed vector recipes for map-modifier icons, each a ProceduralIconRecipe with an id
 * string plus layered fill and stroke shapes in ACCENT, HIGHLIGHT or DARK roles. Every coordinate
 * below lies between -0.5 and 0.5 around a shared origin, so all icons share one box. Each call
 * returns a new recipe and the class keeps no state. Only biome() takes arguments, and it computes
 * its polygon vertices instead of listing them, with one id per suffix.
 */
final class MapModifierIconRecipes {
    /**
     * Short aliases for the recipe enums so each shape call fits on one or two lines; they add no
     * behavior.
     */
    private static final ProceduralIconRecipe.Kind POLYGON = ProceduralIconRecipe.Kind.POLYGON;
    private static final ProceduralIconRecipe.Kind OVAL = ProceduralIconRecipe.Kind.OVAL;
    private static final ProceduralIconRecipe.Kind LINE = ProceduralIconRecipe.Kind.LINE;
    private static final ProceduralIconRecipe.Kind RECT = ProceduralIconRecipe.Kind.RECT;
    private static final ProceduralIconRecipe.Kind ARC = ProceduralIconRecipe.Kind.ARC;
    private static final ProceduralIconRecipe.PaintRole ACCENT = ProceduralIconRecipe.PaintRole.ACCENT;
    private static final ProceduralIconRecipe.PaintRole HIGHLIGHT = ProceduralIconRecipe.PaintRole.HIGHLIGHT;
    private static final ProceduralIconRecipe.PaintRole DARK = ProceduralIconRecipe.PaintRole.DARK;

    /**
     * Never instantiated; callers use the static factories.
     */
    private MapModifierIconRecipes() {
    }

    /**
     * The first polygon has seven x,y pairs, a crown outline closed from (0.5, 0.5) back to (-0.5,
     * 0.5); the three HIGHLIGHT lines follow, the vertical one stroked thicker at 0.09 than the
     * two crossbars at 0.07.
     */
    static ProceduralIconRecipe elite() {
        return new ProceduralIconRecipe(
                "map.elite.v1",
                ProceduralIconRecipe.fill(POLYGON, ACCENT, -0.5, 0.5,
                        -0.5, -0.2, -0.25, 0.0, 0.0, -0.5, 0.25, 0.0, 0.5, -0.2, 0.5, 0.5),
                ProceduralIconRecipe.stroke(LINE, HIGHLIGHT, 0.09, 0.0, -0.32, 0.0, 0.32),
                ProceduralIconRecipe.stroke(LINE, HIGHLIGHT, 0.07, -0.25, -0.12, 0.25, -0.12),
                ProceduralIconRecipe.stroke(LINE, HIGHLIGHT, 0.07, -0.2, 0.14, 0.2, 0.14));
    }

    /**
     * The dots' offsets plus half their 0.14 size land on the line endpoints: -0.29 + 0.07 and
     * -0.02 + 0.07 give (-0.22, 0.05), and -0.07 + 0.07, -0.27 + 0.07 give (0.0, -0.20), so each
     * dot caps a joint of the two strokes.
     */
    static ProceduralIconRecipe pack() {
        return new ProceduralIconRecipe(
                "map.pack.v1",
                ProceduralIconRecipe.fill(OVAL, ACCENT, -0.5, -0.2, 0.6, 0.6),
                ProceduralIconRecipe.fill(OVAL, ACCENT, -0.3, -0.5, 0.6, 0.6),
                ProceduralIconRecipe.fill(OVAL, ACCENT, -0.1, -0.2, 0.6, 0.6),
                ProceduralIconRecipe.stroke(LINE, HIGHLIGHT, 0.06, -0.22, 0.05, 0.0, -0.20),
                ProceduralIconRecipe.stroke(LINE, HIGHLIGHT, 0.06, 0.0, -0.20, 0.22, 0.05),
                ProceduralIconRecipe.fill(OVAL, HIGHLIGHT, -0.29, -0.02, 0.14, 0.14),
                ProceduralIconRecipe.fill(OVAL, HIGHLIGHT, -0.07, -0.27, 0.14, 0.14),
                ProceduralIconRecipe.fill(OVAL, HIGHLIGHT, 0.15, -0.02, 0.14, 0.14));
    }

    /**
     * The diamond's four vertices touch the box edge at each axis, and the ring and cross, offset
     * -0.25 with extent 0.5 and arms of ±0.25, share its center at the origin.
     */
    static ProceduralIconRecipe rarity() {
        return new ProceduralIconRecipe(
                "map.rarity.v1",
                ProceduralIconRecipe.fill(POLYGON, ACCENT, 0.0, -0.5, 0.5, 0.0, 0.0, 0.5, -0.5, 0.0),
                ProceduralIconRecipe.stroke(OVAL, HIGHLIGHT, 0.07, -0.25, -0.25, 0.5, 0.5),
                ProceduralIconRecipe.stroke(LINE, HIGHLIGHT, 0.06, -0.25, 0.0, 0.25, 0.0),
                ProceduralIconRecipe.stroke(LINE, HIGHLIGHT, 0.06, 0.0, -0.25, 0.0, 0.25));
    }

    /**
     * The inner stroked triangle repeats the outer one at about 0.6 scale, and the bar (-0.025 +
     * 0.05 / 2 = 0) and dot (-0.04 + 0.08 / 2 = 0) both center on x = 0.
     */
    static ProceduralIconRecipe hazard() {
        return new ProceduralIconRecipe(
                "map.hazard.v1",
                ProceduralIconRecipe.fill(POLYGON, ACCENT, 0.0, -0.48, 0.5, 0.5, -0.5, 0.5),
                ProceduralIconRecipe.stroke(POLYGON, HIGHLIGHT, 0.06, 0.0, -0.30, 0.30, 0.28, -0.30, 0.28),
                ProceduralIconRecipe.fill(RECT, HIGHLIGHT, -0.025, -0.13, 0.05, 0.25),
                ProceduralIconRecipe.fill(OVAL, HIGHLIGHT, -0.04, 0.20, 0.08, 0.08));
    }

    /**
     * All four ovals use offset equal to minus half the extent (-0.5/1.0, -0.25/0.5, -0.34/0.68),
     * so they are concentric on the origin; the DARK disc and the 0.06 ring share the same bounds.
     */
    static ProceduralIconRecipe rooms() {
        return new ProceduralIconRecipe(
                "map.rooms.v1",
                ProceduralIconRecipe.fill(OVAL, ACCENT, -0.5, -0.5, 1.0, 1.0),
                ProceduralIconRecipe.fill(OVAL, DARK, -0.25, -0.25, 0.5, 0.5),
                ProceduralIconRecipe.stroke(OVAL, HIGHLIGHT, 0.06, -0.25, -0.25, 0.5, 0.5),
                ProceduralIconRecipe.stroke(OVAL, HIGHLIGHT, 0.05, -0.34, -0.34, 0.68, 0.68));
    }

    /**
     * Three ACCENT blocks of size 0.34 and a triangle are scattered, and each HIGHLIGHT square of
     * 0.12 sits inside one block, e.g. -0.32 to -0.20 within -0.5 to -0.16 horizontally.
     */
    static ProceduralIconRecipe clutter() {
        return new ProceduralIconRecipe(
                "map.clutter.v1",
                ProceduralIconRecipe.fill(RECT, ACCENT, -0.5, -0.32, 0.34, 0.34),
                ProceduralIconRecipe.fill(OVAL, ACCENT, -0.16, -0.50, 0.34, 0.34),
                ProceduralIconRecipe.fill(POLYGON, ACCENT, 0.05, 0.50, 0.50, 0.0, 0.34, 0.50),
                ProceduralIconRecipe.fill(RECT, ACCENT, -0.18, 0.18, 0.34, 0.34),
                ProceduralIconRecipe.fill(RECT, HIGHLIGHT, -0.32, -0.12, 0.12, 0.12),
                ProceduralIconRecipe.fill(RECT, HIGHLIGHT, -0.04, -0.32, 0.12, 0.12),
                ProceduralIconRecipe.fill(RECT, HIGHLIGHT, 0.20, 0.08, 0.12, 0.12));
    }

    /**
     * Eight polygon pairs form an octagon with edges at ±0.5 and corners cut at ±0.2, crossed by
     * two HIGHLIGHT lines of half-length 0.33.
     */
    static ProceduralIconRecipe tessera() {
        return new ProceduralIconRecipe(
                "map.tessera.v1",
                ProceduralIconRecipe.fill(POLYGON, ACCENT, -0.2, -0.5, 0.2, -0.5, 0.5, -0.2,
                        0.5, 0.2, 0.2, 0.5, -0.2, 0.5, -0.5, 0.2, -0.5, -0.2),
                ProceduralIconRecipe.stroke(LINE, HIGHLIGHT, 0.06, -0.33, 0.0, 0.33, 0.0),
                ProceduralIconRecipe.stroke(LINE, HIGHLIGHT, 0.06, 0.0, -0.33, 0.0, 0.33));
    }

    /**
     * All four parts use ACCENT, and the ring, the two crossing lines and the 0.2 dot are centered
     * on the origin.
     */
    static ProceduralIconRecipe event() {
        return new ProceduralIconRecipe(
                "map.event.v1",
                ProceduralIconRecipe.stroke(OVAL, ACCENT, 0.07, -0.5, -0.5, 1.0, 1.0),
                ProceduralIconRecipe.stroke(LINE, ACCENT, 0.07, 0.0, -0.45, 0.0, 0.45),
                ProceduralIconRecipe.stroke(LINE, ACCENT, 0.07, -0.45, 0.0, 0.45, 0.0),
                ProceduralIconRecipe.fill(OVAL, ACCENT, -0.1, -0.1, 0.2, 0.2));
    }

    /**
     * The hexagon uses radius 0.5 (0.43 ≈ 0.5·cos 30°, 0.25 = 0.5·sin 30°); the stroked pentagon
     * uses radius 0.30 starting at the top, e.g. 0.285 ≈ 0.30·cos 18° and 0.243 ≈ 0.30·sin 54°.
     */
    static ProceduralIconRecipe miniboss() {
        return new ProceduralIconRecipe(
                "map.miniboss.v1",
                ProceduralIconRecipe.fill(POLYGON, ACCENT, 0.0, -0.5, 0.43, -0.25, 0.43, 0.25,
                        0.0, 0.5, -0.43, 0.25, -0.43, -0.25),
                ProceduralIconRecipe.stroke(POLYGON, HIGHLIGHT, 0.07,
                        0.0, -0.30, 0.285, -0.093, 0.176, 0.243, -0.176, 0.243, -0.285, -0.093),
                ProceduralIconRecipe.stroke(OVAL, HIGHLIGHT, 0.06, -0.2, -0.2, 0.4, 0.4));
    }

    /**
     * Two ARC strokes with different roles and widths surround a small ACCENT dot of size 0.16
     * centered on the origin.
     */
    static ProceduralIconRecipe environment() {
        return new ProceduralIconRecipe(
                "map.environment.v1",
                ProceduralIconRecipe.stroke(ARC, ACCENT, 0.08, -0.48, -0.34, 0.72, 0.48, 200.0, 250.0),
                ProceduralIconRecipe.stroke(ARC, HIGHLIGHT, 0.07, -0.22, -0.12, 0.68, 0.46, 20.0, 230.0),
                ProceduralIconRecipe.fill(OVAL, ACCENT, -0.08, -0.08, 0.16, 0.16));
    }

    /**
     * Fewer than three sides is raised to three, so minSides 0 draws a triangle; the id embeds
     * suffix directly, so a null suffix yields "map.biome.null.v1".
     */
    static ProceduralIconRecipe biome(String suffix, int minSides) {
        int sides = Math.max(3, minSides);
        double[] points = new double[sides * 2];
        // Vertices go into points as interleaved x,y on radius 0.48, starting at angle -π/2; for
        // minSides 4 they are (0, -0.48), (0.48, 0), (0, 0.48), (-0.48, 0).
        for (int k = 0; k < sides; k++) {
            double angle = -Math.PI / 2.0 + k * Math.PI * 2.0 / sides;
            points[k * 2] = Math.cos(angle) * 0.48;
            points[k * 2 + 1] = Math.sin(angle) * 0.48;
        }
        return new ProceduralIconRecipe(
                "map.biome." + suffix + ".v1",
                ProceduralIconRecipe.stroke(POLYGON, ACCENT, 0.08, points),
                ProceduralIconRecipe.stroke(OVAL, HIGHLIGHT, 0.06, -0.28, -0.28, 0.56, 0.56),
                ProceduralIconRecipe.fill(OVAL, HIGHLIGHT, -0.08, -0.08, 0.16, 0.16));
    }
}
