/*
 * Lists the dash upgrade options in a fixed order, each with a display label, description text and
 * theme colour. NONE is declared first, so it has ordinal 0, and DashSilhouetteCatalog maps
 * ordinals to silhouettes, so reordering these constants changes which silhouette each option
 * gets.
 */
import java.awt.Color;

enum DashUpgradeChoice {
    /**
     * NONE is also what DashSilhouetteCatalog substitutes for a null choice; its grey colour marks
     * it as the unselected state.
     */
    NONE(
            "None",
            "No level 10 dash upgrade selected.",
            new Color(142, 150, 160)),
    AEGIS_STEP(
            "Aegis Step",
            "Turn dash into a shielded breach. The guard window lasts longer, and the first prevented "
                    + "hit arms a delayed protective pulse that knocks enemies away and punishes reckless pursuit.",
            new Color(132, 231, 188)),
    RAZOR_WAKE(
            "Razor Wake",
            "Turn dash into an attack route. Your movement carves a damaging wake through the ground, "
                    + "letting repositioning double as area denial and pack damage.",
            new Color(255, 142, 116)),
    PHASE_THREAD(
            "Phase Thread",
            "Turn dash into a phasing cut. You travel farther with a slimmer collision profile, "
                    + "threading through enemies and small obstructions to escape traps or reach sharper angles.",
            new Color(174, 138, 255)),
    ECHO_REVERSAL(
            "Echo Reversal",
            "Turn dash into a two-step gambit. Your starting point becomes an unstable echo; press dash "
                    + "again before it fades to snap back and detonate it, or let it expire as a delayed blast.",
            new Color(247, 205, 92));

    /**
     * The fields are final and package-visible, so callers can read them directly or through the
     * accessors below, which return the same values.
     */
    final String label;
    final String description;
    final Color color;

    DashUpgradeChoice(String label, String description, Color color) {
        this.label = label;
        this.description = description;
        this.color = color;
    }

    String label() {
        return label;
    }

    String description() {
        return description;
    }

    Color color() {
        return color;
    }
}
