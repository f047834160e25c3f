/**
 * The four peripheral equipment slots. The ordinal is the equipped-slot index and the constant
 * names are stored in saves, so neither the order nor the names may change. Labels match the
 * "gear.slot.*" texts, which the empty-slot icon lookup compares against.
 */
enum PeripheralSlot {
    VERTEX("Vertex"),
    VECTOR("Vector"),
    ARC("Arc"),
    CHORD("Chord");

    /**
     * values() returns a new array on every call, so one copy is kept for the index lookups.
     */
    private static final PeripheralSlot[] SLOTS = values();

    final String label;

    PeripheralSlot(String label) {
        this.label = label;
    }

    /**
     * Maps a peripheral equipment index to its slot; the core slot (-1) and any index past the
     * last slot give null.
     */
    static PeripheralSlot fromEquipmentSlot(int slot) {
        // Negative and too-large indices both give null, so callers never index past the four
        // slots.
        return slot >= 0 && slot < SLOTS.length ? SLOTS[slot] : null;
    }
}
