/*
 * Four damage affinities, each pairing a display label with an RGB color.
 */
import java.awt.Color;

enum Affinity {
    PHYSICAL("Physical", new Color(228, 83, 77)),
    MAGIC("Magic", new Color(81, 146, 236)),
    VITAL("Vital", new Color(93, 205, 126)),
    HYBRID("Hybrid", new Color(173, 116, 233));

    final String label;
    final Color color;

    Affinity(String label, Color color) {
        this.label = label;
        this.color = color;
    }
}
