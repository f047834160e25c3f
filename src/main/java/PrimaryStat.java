/*
 * Six stats, each pairing a display label with an RGB colour. colorValues returns a new array
 * holding only the first four, without PRISMATIC and COMMON.
 */
import java.awt.Color;

enum PrimaryStat {
    RED("Red", new Color(224, 82, 98)),
    GREEN("Green", new Color(106, 214, 143)),
    BLUE("Blue", new Color(73, 148, 240)),
    YELLOW("Yellow", new Color(247, 205, 92)),
    PRISMATIC("Prismatic", new Color(228, 236, 255)),
    COMMON("Common", new Color(214, 222, 226));

    final String label;
    final Color color;

    PrimaryStat(String label, Color color) {
        this.label = label;
        this.color = color;
    }

    static PrimaryStat[] colorValues() {
        return new PrimaryStat[]{RED, GREEN, BLUE, YELLOW};
    }
}
