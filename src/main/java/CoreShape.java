/**
 * Lists the core shapes, each pairing a display label with the primary stat that shape prefers.
 */
enum CoreShape {
    CIRCLE("Circle Core", PrimaryStat.PRISMATIC),
    PENTAGON("Pentagon Core", PrimaryStat.GREEN),
    HEXAGON("Hexagon Core", PrimaryStat.BLUE),
    OCTAGON("Octagon Core", PrimaryStat.RED),
    STAR("Star Core", PrimaryStat.YELLOW);

    final String label;
    final PrimaryStat preferredStat;

    CoreShape(String label, PrimaryStat preferredStat) {
        this.label = label;
        this.preferredStat = preferredStat;
    }
}
