/*
 * Keeps each map modifier type in a fixed cell of a 32-slot grid, so existing modifiers keep their
 * place as the set changes. ensure brings the map in line with the current modifier list, move
 * swaps two cells, and encode/decode store the layout as comma-separated NAME:slot pairs. ensure
 * and decode each let a slot hold at most one type.
 */
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PortalModifierLattice
{
    static final int COLUMNS = 8;
    static final int ROWS = 4;
    static final int SLOT_COUNT = COLUMNS * ROWS;
    // The lattice always has 32 fixed slots.
    static final int CARD_SIZE = 128;
    static final int GAP = 10;

    /**
     * An EnumMap iterates in enum declaration order. That sets the order of encode's output and
     * which entry typeAt finds first.
     */
    private final Map<MapItemType, Integer> slots = new EnumMap<>(MapItemType.class);

    void ensure(List<MapItemType> modifiers)
    {
        Set<Integer> used = new HashSet<>(slots.values());
        // Types no longer listed lose their slots, and the used set is then rebuilt from the slots
        // that remain.
        slots.keySet().removeIf(type -> !modifiers.contains(type));
        used.clear();
        used.addAll(slots.values());
        for(MapItemType type : modifiers)
        {
            Integer existing = slots.get(type);
            // A type keeps a valid slot it already has; otherwise it takes the lowest free slot.
            // With more than 32 modifiers, the extra ones get no slot and slotOf reports -1.
            if(existing != null && existing >= 0 && existing < SLOT_COUNT) continue;
            for(int slot = 0; slot < SLOT_COUNT; slot++)
            {
                if(used.add(slot))
                {
                    slots.put(type, slot);
                    break;
                }
            }
        }
    }

    int slotOf(MapItemType type)
    {
        return slots.getOrDefault(type, -1);
    }

    MapItemType typeAt(int slot)
    {
        for(Map.Entry<MapItemType, Integer> entry : slots.entrySet())
            if(entry.getValue() == slot) return entry.getKey();
        return null;
    }

    /**
     * Swaps the type with whatever occupies the target slot, or just moves it there if the slot is
     * empty. An unassigned type, a same-slot move or an out-of-range slot returns false with no
     * change.
     */
    boolean move(MapItemType type, int slot)
    {
        if(type == null || slot < 0 || slot >= SLOT_COUNT) return false;
        int from = slotOf(type);
        if(from < 0 || from == slot) return false;
        MapItemType occupant = typeAt(slot);
        slots.put(type, slot);
        if(occupant != null) slots.put(occupant, from);
        return true;
    }

    String encode()
    {
        StringBuilder out = new StringBuilder();
        for(Map.Entry<MapItemType, Integer> entry : slots.entrySet())
        {
            if(out.length() > 0) out.append(',');
            out.append(entry.getKey().name()).append(':').append(entry.getValue());
        }
        return out.toString();
    }

    /**
     * Clears first, so bad input leaves an empty or partial layout. Pairs are skipped when the
     * colon is missing, the name is unknown, the number is not numeric (NumberFormatException is
     * an IllegalArgumentException), the type is not a modifier, the slot is out of range, or the
     * slot was already taken. When two pairs name the same slot, the earlier one wins.
     */
    void decode(String encoded)
    {
        slots.clear();
        if(encoded == null || encoded.isBlank()) return;
        Set<Integer> seen = new HashSet<>();
        for(String part : encoded.split(","))
        {
            String[] pair = part.split(":", 2);
            if(pair.length != 2) continue;
            try
            {
                MapItemType type = MapItemType.valueOf(pair[0]);
                int slot = Integer.parseInt(pair[1]);
                if(PortalService.isModifier(type) && slot >= 0 && slot < SLOT_COUNT
                    && seen.add(slot))
                    slots.put(type, slot);
            }
            catch(IllegalArgumentException ignored) {}
        }
    }
}
