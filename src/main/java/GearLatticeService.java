/*
 * Keeps the lattice slot stored on each GearItem consistent. Every change is made through
 * setLatticeSlot on the listed items, and no state is kept here. Normalizing resolves out-of-range
 * and duplicate slots. Move-or-swap exchanges two items' slots. Compaction renumbers by list
 * order. Slot lookups scan the list each time.
 */
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Pure lattice reconciliation so moves, compaction, and selection share one spatial contract. */
final class GearLatticeService {
    private GearLatticeService() {}

    /** Assigns first-available slots to out-of-range or duplicate entries while preserving valid layouts. */
    static void normalize(List<GearItem> items, int slotCount) {
        // A null list or a non-positive slot count leaves every item untouched.
        if (items == null || slotCount <= 0) return;
        Set<Integer> occupied = new HashSet<>();
        boolean[] kept = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            int slot = items.get(i).latticeSlot();
            // An item keeps its slot only if the slot is in range and it claims it first. For
            // example, slots [2, 2, 9] with slotCount 5 keep only the first item. The second pass
            // then moves the other two to 0 and 1.
            kept[i] = slot >= 0 && slot < slotCount && occupied.add(slot);
        }
        for (int i = 0; i < items.size(); i++) {
            GearItem item = items.get(i);
            if (!kept[i]) {
                // Searches from 0 each time. When the lattice is full, the item receives -1.
                int openSlot = firstOpenSlot(occupied, slotCount);
                item.setLatticeSlot(openSlot);
                if (openSlot >= 0) occupied.add(openSlot);
            }
        }
    }

    /**
     * Ignores out-of-range slots, so they never block a real slot.
     */
    static int firstOpenSlot(List<GearItem> items, int slotCount) {
        Set<Integer> occupied = new HashSet<>();
        if (items != null) {
            for (GearItem item : items) if (item.latticeSlot() >= 0 && item.latticeSlot() < slotCount)
                occupied.add(item.latticeSlot());
        }
        return firstOpenSlot(occupied, slotCount);
    }

    static int itemIndexAtSlot(List<GearItem> items, int slot) {
        if (items == null || slot < 0) return -1;
        // Returns the first match in list order, or -1 for a negative slot.
        for (int i = 0; i < items.size(); i++) if (items.get(i).latticeSlot() == slot) return i;
        return -1;
    }

    /** Moves to an open slot or swaps with the occupant; returns whether anything moved. */
    static boolean moveOrSwap(List<GearItem> items, int sourceIndex, int targetSlot, int slotCount) {
        // A bad index or out-of-range target changes nothing and returns false.
        if (items == null || sourceIndex < 0 || sourceIndex >= items.size()
            || targetSlot < 0 || targetSlot >= slotCount) return false;
        GearItem source = items.get(sourceIndex);
        int sourceSlot = source.latticeSlot();
        // The occupant is found before the source's slot changes, so the source is not mistaken
        // for it.
        int occupantIndex = itemIndexAtSlot(items, targetSlot);
        source.setLatticeSlot(targetSlot);
        // The occupant takes the source's old slot, even if that slot was out of range.
        if (occupantIndex >= 0 && occupantIndex != sourceIndex) items.get(occupantIndex).setLatticeSlot(sourceSlot);
        return sourceSlot != targetSlot;
    }

    /** Compacts list order into slots 0..n-1. */
    static void compact(List<GearItem> items) {
        if (items == null) return;
        // Discards the old layout. Item i always lands in slot i.
        for (int i = 0; i < items.size(); i++) items.get(i).setLatticeSlot(i);
    }

    private static int firstOpenSlot(Set<Integer> occupied, int slotCount) {
        // Linear scan from slot 0. It returns -1 when every slot is taken.
        for (int slot = 0; slot < slotCount; slot++) if (!occupied.contains(slot)) return slot;
        return -1;
    }
}
