/*
 * Keeps a non-negative count for each material id in a fixed-size array indexed by id. Reads of an
 * out-of-range id return zero, and writes to one are ignored. Spending is all-or-nothing, both for
 * a single id and for a whole cost vector.
 */
import java.util.Arrays;

final class CraftingMaterialWallet {
    private final int[] counts;

    CraftingMaterialWallet(int size) {
        // A negative size yields an empty wallet, in which every id is invalid.
        this.counts = new int[Math.max(0, size)];
    }

    int size() {
        return counts.length;
    }

    int count(int materialId) {
        return valid(materialId) ? counts[materialId] : 0;
    }

    void add(int materialId, int amount) {
        if (!valid(materialId) || amount <= 0) return;
        counts[materialId] = Math.max(0, counts[materialId] + amount);
    }

    boolean spend(int materialId, int amount) {
        // A shortfall or a negative amount returns false and leaves the count unchanged; spending
        // 0 always succeeds for a valid id.
        if (!valid(materialId) || amount < 0 || counts[materialId] < amount) return false;
        counts[materialId] -= amount;
        return true;
    }

    void spendCosts(int[] costs) {
        if (costs == null) return;
        // The first pass checks that every cost is covered before any is deducted, so a failure
        // leaves all counts untouched. Entries past the shorter of the two arrays are ignored.
        for (int index = 0; index < counts.length && index < costs.length; index++) {
            if (costs[index] < 0 || counts[index] < costs[index]) return;
        }
        for (int index = 0; index < counts.length && index < costs.length; index++) {
            spend(index, costs[index]);
        }
    }

    void addToAll(int amount) {
        if (amount <= 0) return;
        for (int index = 0; index < counts.length; index++) add(index, amount);
    }

    void restore(String raw) {
        clear();
        // Clearing first means any id the saved data does not cover stays at zero.
        SaveGameCodec.restoreIntArray(raw, counts);
    }

    void clear() {
        Arrays.fill(counts, 0);
    }

    int[] snapshot() {
        // The snapshot is a copy, while rawCounts hands out the live array, so writes through it
        // change the wallet.
        return counts.clone();
    }

    int[] rawCounts() {
        return counts;
    }

    private boolean valid(int materialId) {
        return materialId >= 0 && materialId < counts.length;
    }
}
