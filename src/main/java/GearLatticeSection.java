/*
 * Holds a named, coloured group of lattice slots together with a filter rule, and converts it to
 * and from one string with '~' separators. The constructor fills defaults for a blank name, a null
 * rule and null slots. decode turns any parse failure into null.
 */
import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Operational part of a saved lattice: the slots themselves, not merely marker cells. */
final class GearLatticeSection {
    final String name;
    final int colorRgb;
    final GearFilterRule rule;
    /**
     * A mutable insertion-ordered set. Its order is the order encode writes slots in.
     */
    final Set<Integer> slots;

    GearLatticeSection(String name, int colorRgb, GearFilterRule rule, Set<Integer> slots) {
        this.name = name == null || name.isBlank() ? "Section" : name.trim();
        this.colorRgb = colorRgb;
        this.rule = rule == null ? GearFilterRule.any() : rule;
        // Copied, so later changes to the caller's set do not reach this section.
        this.slots = new LinkedHashSet<>(slots == null ? Set.of() : slots);
    }

    /**
     * The true flag makes the top byte of colorRgb the alpha channel.
     */
    Color color() { return new Color(colorRgb, true); }

    /**
     * Writes the packed name, colour, encoded rule and comma-separated slots, joined by '~'. For
     * example, slots {3, 7} end the string with "~3,7". No slots leave the last field empty.
     */
    String encode() {
        List<String> parts = new ArrayList<>();
        for (int slot : slots) parts.add(String.valueOf(slot));
        return GearFilterRule.pack(name) + "~" + colorRgb + "~" + rule.encode()
            + "~" + String.join(",", parts);
    }

    static GearLatticeSection decode(String encoded) {
        try {
            // The -1 limit keeps a trailing empty field. A string with only three fields still
            // decodes, with no slots.
            String[] split = encoded.split("~", -1);
            Set<Integer> slots = new LinkedHashSet<>();
            if (split.length > 3 && !split[3].isBlank()) {
                for (String part : split[3].split(",")) slots.add(Integer.parseInt(part));
            }
            return new GearLatticeSection(
                GearFilterRule.unpack(split[0]),
                Integer.parseInt(split[1]),
                GearFilterRule.decode(split[2]),
                slots
            );
        } catch (RuntimeException ignored) {
            // A null input, fewer than three fields or a bad number all land here and yield null.
            return null;
        }
    }
}
