/*
 * Tracks which of the six action-bar slots, numbered 0 to 5, each shared technique occupies,
 * storing NO_SLOT for an unequipped one. Every id gets an entry from construction on, and equip
 * moves out any previous occupant, so a slot holds at most one technique. The drag helpers check
 * whether the origin slot holds a technique to decide if base actions swap. encode and restore
 * save the placement as an id:slot list.
 */
import java.util.EnumMap;
import java.util.Map;

/**
 * Owns free placement for shared techniques on the common six action-bar
 * slots.
 */
final class SharedActionLoadoutState {
    static final int ACTION_BAR_SLOTS = 6;
    static final int NO_SLOT = -1;

    /**
     * Reports whether the drop was allowed, whether the caller should swap base actions (false
     * when dropped on its own origin slot), and whether a technique was unequipped.
     */
    record DisplacedBaseActionDrop(boolean accepted, boolean swapBaseActions, boolean loadoutChanged) {
        static DisplacedBaseActionDrop rejected() {
            return new DisplacedBaseActionDrop(false, false, false);
        }
    }

    private final Map<SharedTechniqueCatalog.Id, Integer> techniqueSlots =
            new EnumMap<>(SharedTechniqueCatalog.Id.class);

    SharedActionLoadoutState() {
        clear();
    }

    int slot(SharedTechniqueCatalog.Id id) {
        return id == null ? NO_SLOT : techniqueSlots.getOrDefault(id, NO_SLOT);
    }

    boolean equipped(SharedTechniqueCatalog.Id id) {
        return slot(id) >= 0;
    }

    boolean inSlot(SharedTechniqueCatalog.Id id, int slotIndex) {
        return id != null && slotIndex == slot(id);
    }

    /**
     * Linear scan over the ids in declaration order; returns null for an empty slot or an index
     * outside 0 to 5.
     */
    SharedTechniqueCatalog.Id techniqueInSlot(int slotIndex) {
        if (!validSlot(slotIndex)) {
            return null;
        }
        for (SharedTechniqueCatalog.Id id : SharedTechniqueCatalog.Id.values()) {
            if (inSlot(id, slotIndex)) {
                return id;
            }
        }
        return null;
    }

    /**
     * The base actions swap for a drag only when the origin slot holds no
     * shared technique.
     */
    boolean swapsBaseActionsForActiveDrag(int slotIndex) {
        return techniqueInSlot(slotIndex) == null;
    }

    /**
     * A displaced base action can be dropped only when its origin slot now
     * holds a shared technique and both slots are on the action bar.
     */
    boolean canDropDisplacedBaseAction(int fromSlot, int toSlot) {
        return validSlot(fromSlot) && validSlot(toSlot) && techniqueInSlot(fromSlot) != null;
    }

    /**
     * The technique already in the target slot is unequipped to make room. Example: slot 1 holds
     * CONCORDANT_PULSE and slot 3 holds RESERVE_LATTICE; dropping from 1 to 3 unequips
     * RESERVE_LATTICE and returns all three flags true.
     */
    DisplacedBaseActionDrop dropDisplacedBaseAction(int fromSlot, int toSlot) {
        if (!canDropDisplacedBaseAction(fromSlot, toSlot)) {
            return DisplacedBaseActionDrop.rejected();
        }
        SharedTechniqueCatalog.Id displaced = techniqueInSlot(toSlot);
        boolean changed = displaced != null && unequip(displaced);
        return new DisplacedBaseActionDrop(true, fromSlot != toSlot, changed);
    }

    /**
     * Returns whether anything changed, and an out-of-range slot means removal. Example: A is in 2
     * and B is in 4; equip(A, 4) sets B to NO_SLOT and moves A to 4, returning true, and repeating
     * the call returns false.
     */
    boolean equip(SharedTechniqueCatalog.Id id, int slotIndex) {
        if (id == null) {
            return false;
        }
        if (!validSlot(slotIndex)) {
            return unequip(id);
        }
        boolean changed = false;
        SharedTechniqueCatalog.Id displaced = techniqueInSlot(slotIndex);
        if (displaced != null && displaced != id) {
            techniqueSlots.put(displaced, NO_SLOT);
            changed = true;
        }
        if (slot(id) != slotIndex) {
            techniqueSlots.put(id, slotIndex);
            changed = true;
        }
        return changed;
    }

    boolean unequip(SharedTechniqueCatalog.Id id) {
        if (id == null || !equipped(id)) {
            return false;
        }
        techniqueSlots.put(id, NO_SLOT);
        return true;
    }

    void clear() {
        for (SharedTechniqueCatalog.Id id : SharedTechniqueCatalog.Id.values()) {
            techniqueSlots.put(id, NO_SLOT);
        }
    }

    /**
     * When only one of the two slots holds a technique it simply moves; two empty slots leave the
     * state unchanged.
     */
    void swapSlots(int fromSlot, int toSlot) {
        if (!validSlot(fromSlot) || !validSlot(toSlot) || fromSlot == toSlot) {
            return;
        }
        SharedTechniqueCatalog.Id from = techniqueInSlot(fromSlot);
        SharedTechniqueCatalog.Id to = techniqueInSlot(toSlot);
        if (from != null) {
            techniqueSlots.put(from, toSlot);
        }
        if (to != null) {
            techniqueSlots.put(to, fromSlot);
        }
    }

    /**
     * Entries appear in enum order and unequipped ids are skipped, for example
     * CONCORDANT_PULSE:0,LASTING_GEOMETRY:3; with nothing equipped the result is an empty string.
     */
    String encode() {
        StringBuilder value = new StringBuilder();
        for (SharedTechniqueCatalog.Id id : SharedTechniqueCatalog.Id.values()) {
            if (!equipped(id)) {
                continue;
            }
            if (!value.isEmpty()) {
                value.append(',');
            }
            value.append(id.name()).append(':').append(slot(id));
        }
        return value.toString();
    }

    void restore(String encoded) {
        clear();
        if (encoded == null || encoded.isBlank()) {
            return;
        }
        String value = encoded.trim();
        try {
            // A bare integer is the single-technique form. "2" puts CONCORDANT_PULSE in slot 2,
            // while "7" leaves everything cleared and skips list parsing.
            int legacySlot = Integer.parseInt(value);
            if (validSlot(legacySlot)) {
                equip(SharedTechniqueCatalog.Id.CONCORDANT_PULSE, legacySlot);
            }
            return;
        } catch (NumberFormatException ignored) {
            // Not a single slot number; parse the id:slot list below.
        }
        for (String entry : value.split(",")) {
            // Limit -1 keeps empty trailing fields, so "LASTING_GEOMETRY:" still gives two parts
            // and then fails parseInt. Entries with extra colons are skipped. Because each entry
            // goes through equip, a later entry for the same slot displaces an earlier one.
            String[] parts = entry.trim().split(":", -1);
            if (parts.length != 2) {
                continue;
            }
            try {
                SharedTechniqueCatalog.Id id = SharedTechniqueCatalog.Id.valueOf(parts[0].trim());
                int slot = Integer.parseInt(parts[1].trim());
                if (validSlot(slot)) {
                    equip(id, slot);
                }
            } catch (RuntimeException ignored) {
                // Discard a corrupt entry without disturbing other state.
            }
        }
    }

    private boolean validSlot(int slotIndex) {
        return slotIndex >= 0 && slotIndex < ACTION_BAR_SLOTS;
    }
}
