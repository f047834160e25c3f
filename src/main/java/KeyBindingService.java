/*
 * Sorts binding indices into three columns and gives each one a row for a grid layout. It also
 * edits the p and s key arrays, which are indexed by binding, with 0 meaning unbound. setBinding
 * clears conflicting copies of a key according to InterfaceBindings.conflicts and stores the
 * cleared indices in reassigned, which cacheKey includes. Binding the move button wipes the first
 * four bindings, and normalize applies the same conflict rules to a whole loaded layout.
 */
import dev.branolio.input.InterfaceBindings;

import java.util.ArrayList;
import java.util.List;

/** Keyboard-binding taxonomy and conflict rules. */
final class KeyBindingService {
    /**
     * Replaced on every setBinding call, and empty if that call cleared nothing.
     */
    private List<Integer> reassigned = List.of();
    private final int moveButtonIndex, primarySkillIndex, secondarySkillIndex, movementEffectIndex,
            nexusBuildIndex, bindingCount;

    List<Integer> reassignedBindings() {
        return reassigned;
    }

    KeyBindingService(int moveButtonIndex, int primarySkillIndex, int secondarySkillIndex,
                      int movementEffectIndex, int bindingCount) {
        this(moveButtonIndex, primarySkillIndex, secondarySkillIndex, movementEffectIndex,
                -1, bindingCount);
    }

    KeyBindingService(int moveButtonIndex, int primarySkillIndex, int secondarySkillIndex,
                      int movementEffectIndex, int nexusBuildIndex, int bindingCount) {
        this.moveButtonIndex = moveButtonIndex;
        this.primarySkillIndex = primarySkillIndex;
        this.secondarySkillIndex = secondarySkillIndex;
        this.bindingCount = bindingCount;
        this.movementEffectIndex = movementEffectIndex;
        this.nexusBuildIndex = nexusBuildIndex;
    }

    /**
     * s must be at least as long as p, since it is read at each index of p.
     */
    String cacheKey(int[] p, int[] s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < p.length; i++) {
            sb.append('|').append(p[i]).append('/').append(s[i]);
        }
        return sb.append("|reassigned=").append(reassigned).toString();
    }

    /**
     * Check order matters. Indices 25 and up are always column 2, even past movementEffectIndex,
     * and 0–3 and the move button are column 0. With movementEffectIndex 20, binding 22 lands in
     * column 1 and binding 10 in column 2.
     */
    int category(int binding) {
        if (binding >= 25) return 2;
        if (binding < 4 || binding == moveButtonIndex) return 0;
        if (binding == nexusBuildIndex) return 2;
        if (binding < 8 || binding == primarySkillIndex || binding == secondarySkillIndex
                || binding >= movementEffectIndex) return 1;
        return 2;
    }

    /**
     * Counts earlier indices in the same column, calling category twice for each of them.
     */
    int row(int binding) {
        int row = 0;
        for (int i = 0; i < binding; i++) {
            if (category(i) == category(binding)) row++;
        }
        return row;
    }

    int categoryCount(int category) {
        int count = 0;
        for (int i = 0; i < bindingCount; i++) if (category(i) == category) count++;
        return count;
    }

    /**
     * Returns the row-th index in the column. A row past the end gives the column's last index,
     * and an empty column gives 0.
     */
    int indexFor(int category, int row) {
        int fallback = 0;
        for (int i = 0; i < bindingCount; i++) {
            if (category(i) != category) continue;
            fallback = i;
            if (row-- <= 0) return i;
        }
        return fallback;
    }

    boolean separatorBefore(int binding) {
        return binding == movementEffectIndex;
    }

    int adjacentColumnIndex(int binding, boolean forward) {
        int category = category(binding);
        int row = row(binding);
        // Backward adds 2 modulo 3, so column 0 steps to column 2. The row is clamped to the
        // target column's length.
        int target = (category + (forward ? 1 : 2)) % 3;
        return indexFor(target, Math.min(row, categoryCount(target) - 1));
    }

    void setBinding(int[] p, int[] s, int index, int slot, int key) {
        if (index < 0 || index >= p.length) return;
        ArrayList<Integer> changed = new ArrayList<>();
        // Key 0 clears a binding and never takes part in conflicts.
        if (key != 0) {
            for (int i = 0; i < p.length; i++) {
                if (i != index && InterfaceBindings.conflicts(i, index)
                        && p[i] == key) {
                    if (!changed.contains(i)) changed.add(i);
                    p[i] = 0;
                }
                if (i != index && InterfaceBindings.conflicts(i, index)
                        && s[i] == key) {
                    if (!changed.contains(i)) changed.add(i);
                    s[i] = 0;
                }
            }
        }
        // A key never sits in both slots of one binding: writing it to one slot removes it from
        // the other.
        if (slot == 0) { p[index] = key; if (s[index] == key) s[index] = 0; }
        else { s[index] = key; if (p[index] == key) p[index] = 0; }

        // Binding the move button clears the directional movement keys; report those that were set.
        if (index == moveButtonIndex && key != 0) {
            // Only movement bindings that actually held a key are reported before they are wiped.
            for (int i = 0; i < 4 && i < p.length; i++) {
                if (p[i] != 0 || s[i] != 0) {
                    if (!changed.contains(i)) changed.add(i);
                }
            }
            clearMovementKeys(p, s);
        }
        reassigned = List.copyOf(changed);
    }

    void clearBinding(int[] p, int[] s, int index, int slot) {
        // This also resets reassigned to empty, because no conflict scan runs for key 0.
        setBinding(p, s, index, slot, 0);
    }

    /**
     * For each conflicting pair the lower index keeps the key and the later one is cleared. A key
     * duplicated across one binding's slots survives only as primary.
     */
    void normalize(int[] p, int[] s) {
        for (int i = 0; i < p.length; i++) {
            for (int j = 0; j < i; j++) {
                if (InterfaceBindings.conflicts(i, j)) {
                    if (p[i] == p[j] || p[i] == s[j]) p[i] = 0;
                    if (s[i] == p[j] || s[i] == s[j]) s[i] = 0;
                }
            }
            if (p[i] == s[i]) s[i] = 0;
        }
        if (p[moveButtonIndex] != 0 || s[moveButtonIndex] != 0) {
            clearMovementKeys(p, s);
        }
    }

    boolean matches(int[] p, int[] s, int index, int key) {
        // Key 0 and out-of-range indices never match.
        return index >= 0 && index < p.length && key != 0
                && (key == p[index] || key == s[index]);
    }

    boolean isMoveButtonBinding(int[] p, int[] s, int key) {
        return matches(p, s, moveButtonIndex, key);
    }

    private void clearMovementKeys(int[] p, int[] s) {
        for (int i = 0; i < 4 && i < p.length; i++) { p[i] = 0; s[i] = 0; }
    }
}
