/*
 * Builds the label text for the keys bound to a binding index, reading parallel primary and
 * alternate arrays and naming each key code through a caller-supplied function. `movement` uses a
 * direction's own binding when it has one. Otherwise it joins the distinct names of the equivalent
 * indices.
 */
package dev.branolio.input;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

/** Formats the names of the keys bound to actions for UI labels. */
public final class BindingDisplayService {
    private BindingDisplayService() {
    }

    /**
     * Returns "" for null inputs or an index outside either array. Zero counts as unbound. If
     * neither slot is bound, the label is whatever `keyName` returns for 0.
     */
    public static String action(int[] primary, int[] alternate, int index, IntFunction<String> keyName) {
        if (primary == null || alternate == null || keyName == null
                || index < 0 || index >= primary.length || index >= alternate.length) {
            return "";
        }
        int first = primary[index];
        int second = alternate[index];
        boolean hasFirst = first != 0;
        // An alternate equal to the primary is shown once: primary 65 with alternate 65 yields
        // just the name of 65.
        boolean hasSecond = second != 0 && second != first;
        if (hasFirst && hasSecond) {
            return keyName.apply(first) + " / " + keyName.apply(second);
        }
        return hasFirst ? keyName.apply(first) : keyName.apply(second);
    }

    public static String movement(int[] primary, int[] alternate, int negativeIndex,
                                  int[] equivalentIndices, IntFunction<String> keyName) {
        // Takes the negative index's own label only when at least one of its two slots is
        // non-zero.
        if (hasBinding(primary, alternate, negativeIndex)) {
            return action(primary, alternate, negativeIndex, keyName);
        }
        List<String> names = new ArrayList<>();
        if (equivalentIndices != null) {
            for (int index : equivalentIndices) {
                String name = action(primary, alternate, index, keyName);
                // Blank and repeated names are skipped. Two equivalent indices bound to the same
                // key therefore give one entry, kept in the order of `equivalentIndices`.
                if (!name.isBlank() && !names.contains(name)) {
                    names.add(name);
                }
            }
        }
        return String.join(" / ", names);
    }

    /**
     * The range check must come before the reads, so a short or null array yields false rather
     * than an exception.
     */
    private static boolean hasBinding(int[] primary, int[] alternate, int index) {
        return primary != null && alternate != null
                && index >= 0 && index < primary.length && index < alternate.length
                && (primary[index] != 0 || alternate[index] != 0);
    }
}
