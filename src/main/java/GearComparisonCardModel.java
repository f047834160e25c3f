/*
 * Builds a comparison Card for a candidate item against the equipped one, with one signed,
 * labelled delta per changed stat in a fixed order and unchanged stats left out. A null equipped
 * item counts as all zeros, so the deltas equal the candidate's own stats and the equipped name
 * reads "Empty slot".
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

/** Immutable derived comparison summary. */
final class GearComparisonCardModel {
    record Delta(String label, String value, boolean gain) {}
    record Card(String candidate, String equipped, List<Delta> deltas) {}

    private GearComparisonCardModel() {}

    static Card compare(GearItem item, GearItem equipped) {
        // A null candidate gives a null card, and the renderer's draw returns early on null.
        if (item == null) return null;
        ArrayList<Delta> deltas = new ArrayList<>();
        add(deltas, "Red", item.red - value(equipped, e -> e.red));
        add(deltas, "Green", item.green - value(equipped, e -> e.green));
        add(deltas, "Blue", item.blue - value(equipped, e -> e.blue));
        add(deltas, "Yellow", item.yellow - value(equipped, e -> e.yellow));
        add(deltas, "Shape", item.maxShape - value(equipped, e -> e.maxShape));
        add(deltas, "Color", item.maxColor - value(equipped, e -> e.maxColor));
        add(deltas, "Physical", item.physical - value(equipped, e -> e.physical));
        add(deltas, "Magic", item.magic - value(equipped, e -> e.magic));
        add(deltas, "Passive points", item.skillPoints - value(equipped, e -> e.skillPoints));
        add(deltas, "Glyph points", item.activeSkillPoints - value(equipped, e -> e.activeSkillPoints));
        addPercent(deltas, "Cooldown reduction", item.cooldownReduction - doubleValue(equipped, e -> e.cooldownReduction));
        addPercent(deltas, "Move speed", item.movementSpeed - doubleValue(equipped, e -> e.movementSpeed));
        // List.copyOf makes the delta list unmodifiable.
        return new Card(item.name, equipped == null ? "Empty slot" : equipped.name, List.copyOf(deltas));
    }

    private static void add(List<Delta> deltas, String label, int delta) {
        // Only positive values get an explicit "+"; a negative int already prints its "-", e.g. -3
        // becomes "-3" with gain false.
        if (delta != 0) deltas.add(new Delta(label, (delta > 0 ? "+" : "") + delta, delta > 0));
    }

    private static void addPercent(List<Delta> deltas, String label, double delta) {
        // Differences below the tolerance are skipped. Fractions are shown as percentages, e.g.
        // 0.05 becomes "+5.0%", and Locale.ROOT keeps '.' as the decimal mark.
        if (Math.abs(delta) < 0.0001) return;
        deltas.add(new Delta(label, (delta > 0 ? "+" : "") + String.format(Locale.ROOT, "%.1f%%", delta * 100.0), delta > 0));
    }

    private static int value(GearItem item, ToIntFunction<GearItem> extractor) {
        return item == null ? 0 : extractor.applyAsInt(item);
    }

    private static double doubleValue(GearItem item, ToDoubleFunction<GearItem> extractor) {
        return item == null ? 0.0 : extractor.applyAsDouble(item);
    }
}
