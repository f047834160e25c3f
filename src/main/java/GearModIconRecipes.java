/** Data-only icon definitions for each gear modifier. */
final class GearModIconRecipes {
    /**
     * Short aliases keep the recipe coordinate lists readable.
     */
    private static final ProceduralIconRecipe.Kind POLYGON = ProceduralIconRecipe.Kind.POLYGON;
    private static final ProceduralIconRecipe.Kind OVAL = ProceduralIconRecipe.Kind.OVAL;
    private static final ProceduralIconRecipe.Kind LINE = ProceduralIconRecipe.Kind.LINE;
    private static final ProceduralIconRecipe.Kind RECT = ProceduralIconRecipe.Kind.RECT;
    private static final ProceduralIconRecipe.Kind ARC = ProceduralIconRecipe.Kind.ARC;

    private static final ProceduralIconRecipe.PaintRole ACCENT = ProceduralIconRecipe.PaintRole.ACCENT;
    private static final ProceduralIconRecipe.PaintRole HIGHLIGHT = ProceduralIconRecipe.PaintRole.HIGHLIGHT;
    private static final ProceduralIconRecipe.PaintRole DARK = ProceduralIconRecipe.PaintRole.DARK;

    private GearModIconRecipes() {}

    /**
     * The caller supplies the id, so dye variants share one shape. GearModIconRenderer keys
     * sprites by recipe id, size and colour, so distinct ids keep their sprites apart. Coordinates
     * in these recipes stay within -0.50..0.50, and polygon values are x, y pairs.
     */
    static ProceduralIconRecipe dye(String id) {
        return new ProceduralIconRecipe(id,
                ProceduralIconRecipe.fill(POLYGON, ACCENT,
                        -0.50, 0.30, -0.34, -0.12, -0.12, -0.20, 0.0, -0.48,
                        0.15, -0.18, 0.38, -0.08, 0.50, 0.30),
                ProceduralIconRecipe.fill(POLYGON, HIGHLIGHT,
                        -0.18, 0.18, -0.08, -0.28, 0.22, -0.12, 0.32, 0.25),
                ProceduralIconRecipe.fill(OVAL, HIGHLIGHT, -0.40, 0.05, 0.13, 0.13),
                ProceduralIconRecipe.fill(OVAL, HIGHLIGHT, 0.26, 0.08, 0.11, 0.11),
                ProceduralIconRecipe.fill(OVAL, HIGHLIGHT, -0.08, -0.45, 0.10, 0.10),
                ProceduralIconRecipe.stroke(LINE, HIGHLIGHT, 0.045, -0.28, 0.12, 0.25, 0.22)
        );
    }

    /**
     * An eight-point star with tips at 0.50 and inner corners at 0.12. The final outline repeats
     * the fill's vertex list exactly, so it traces the same edge.
     */
    static ProceduralIconRecipe refinement() {
        return new ProceduralIconRecipe("gear.refinement.v1",
                ProceduralIconRecipe.fill(POLYGON, ACCENT,
                        0.0, -0.50, 0.12, -0.12, 0.50, 0.0, 0.12, 0.12,
                        0.0, 0.50, -0.12, 0.12, -0.50, 0.0, -0.12, -0.12),
                ProceduralIconRecipe.fill(POLYGON, HIGHLIGHT,
                        0.0, -0.36, 0.10, 0.0, 0.0, 0.18, -0.10, 0.0),
                ProceduralIconRecipe.stroke(POLYGON, HIGHLIGHT, 0.055,
                        0.0, -0.50, 0.12, -0.12, 0.50, 0.0, 0.12, 0.12,
                        0.0, 0.50, -0.12, 0.12, -0.50, 0.0, -0.12, -0.12)
        );
    }

    /**
     * The dark oval sits inside the accent shape, and a highlight line runs diagonally from
     * (-0.34, 0.34) to (0.34, -0.26).
     */
    static ProceduralIconRecipe nullInk() {
        return new ProceduralIconRecipe("gear.nullInk.v1",
                ProceduralIconRecipe.fill(POLYGON, ACCENT,
                        0.0, -0.50, 0.18, -0.20, 0.38, 0.12, 0.32, 0.42,
                        0.0, 0.50, -0.32, 0.42, -0.38, 0.12, -0.18, -0.20),
                ProceduralIconRecipe.fill(OVAL, DARK, -0.08, -0.05, 0.34, 0.22),
                ProceduralIconRecipe.stroke(LINE, HIGHLIGHT, 0.055, -0.34, 0.34, 0.34, -0.26)
        );
    }

    /**
     * A hexagon whose side vertices sit at x = ±0.43, about 0.50 × cos 30°, so all six corners lie
     * near radius 0.50. Three highlight lines cross at the centre, where a small oval spanning
     * -0.08 to 0.08 sits.
     */
    static ProceduralIconRecipe latticeSeal() {
        return new ProceduralIconRecipe("gear.latticeSeal.v1",
                ProceduralIconRecipe.fill(POLYGON, ACCENT,
                        0.0, -0.50, 0.43, -0.25, 0.43, 0.25,
                        0.0, 0.50, -0.43, 0.25, -0.43, -0.25),
                ProceduralIconRecipe.stroke(LINE, HIGHLIGHT, 0.055, -0.34, 0.0, 0.34, 0.0),
                ProceduralIconRecipe.stroke(LINE, HIGHLIGHT, 0.055, -0.17, -0.34, 0.17, 0.34),
                ProceduralIconRecipe.stroke(LINE, HIGHLIGHT, 0.055, 0.17, -0.34, -0.17, 0.34),
                ProceduralIconRecipe.fill(OVAL, HIGHLIGHT, -0.08, -0.08, 0.16, 0.16)
        );
    }

    /**
     * A narrow neck from x = -0.12 to 0.12 widens to ±0.42. The outline reuses the same eight
     * vertices, and two small stroked ovals sit over the accent band.
     */
    static ProceduralIconRecipe solvent() {
        return new ProceduralIconRecipe("gear.solvent.v1",
                ProceduralIconRecipe.fill(POLYGON, HIGHLIGHT,
                        -0.12, -0.50, 0.12, -0.50, 0.12, -0.18, 0.42, 0.12,
                        0.32, 0.50, -0.32, 0.50, -0.42, 0.12, -0.12, -0.18),
                ProceduralIconRecipe.fill(OVAL, ACCENT, -0.31, 0.08, 0.62, 0.34),
                ProceduralIconRecipe.stroke(POLYGON, HIGHLIGHT, 0.050,
                        -0.12, -0.50, 0.12, -0.50, 0.12, -0.18, 0.42, 0.12,
                        0.32, 0.50, -0.32, 0.50, -0.42, 0.12, -0.12, -0.18),
                ProceduralIconRecipe.stroke(OVAL, HIGHLIGHT, 0.035, -0.18, 0.14, 0.12, 0.12),
                ProceduralIconRecipe.stroke(OVAL, HIGHLIGHT, 0.035, 0.08, 0.28, 0.10, 0.10)
        );
    }

    /**
     * Three quads meet at (0, 0.12): the top is highlight, the left accent and the right dark. A
     * highlight line along y = 0.34 runs across the lower part.
     */
    static ProceduralIconRecipe foundation() {
        return new ProceduralIconRecipe("gear.foundation.v1",
                ProceduralIconRecipe.fill(POLYGON, HIGHLIGHT, 0.0, -0.50, 0.50, -0.16, 0.0, 0.12, -0.50, -0.16),
                ProceduralIconRecipe.fill(POLYGON, ACCENT, -0.50, -0.16, 0.0, 0.12, 0.0, 0.50, -0.50, 0.16),
                ProceduralIconRecipe.fill(POLYGON, DARK, 0.50, -0.16, 0.0, 0.12, 0.0, 0.50, 0.50, 0.16),
                ProceduralIconRecipe.stroke(LINE, HIGHLIGHT, 0.045, -0.34, 0.34, 0.34, 0.34)
        );
    }

    /**
     * The arc's box runs from -0.50 to 0.50 on both axes. The small triangle lies near the (0.34,
     * -0.34) end of the accent line.
     */
    static ProceduralIconRecipe tangent() {
        return new ProceduralIconRecipe("gear.tangent.v1",
                ProceduralIconRecipe.stroke(ARC, ACCENT, 0.065, -0.50, -0.50, 1.0, 1.0, 30.0, 285.0),
                ProceduralIconRecipe.stroke(LINE, ACCENT, 0.070, -0.38, 0.25, 0.34, -0.34),
                ProceduralIconRecipe.stroke(LINE, HIGHLIGHT, 0.045, -0.25, 0.17, 0.25, -0.25),
                ProceduralIconRecipe.fill(POLYGON, HIGHLIGHT, 0.40, -0.40, 0.16, -0.28, 0.28, -0.14)
        );
    }
}
