/*
 * Works out where keyboard focus moves next in the workbench. It covers three areas: switching
 * between zones, stepping through the inventory lattice, the modifier list and on-screen control
 * rectangles, and finding slots and stacks. The methods are static and keep no state. Each takes
 * the current index or ordinal and a direction and returns the new one, which the caller stores.
 * Only the sign of each direction value is used, so any press moves at most one step per axis.
 * Inventory and control moves score the candidates that lie on the pressed side and keep the
 * current index when none qualify.
 */
import java.awt.Rectangle;
import java.util.List;

/** Pure keyboard navigation decisions for the Gear Methodization workbench. */
final class GearKeyboardNavigation {
    /**
     * Declaration order matters, because cycled steps through ordinals and wraps from the last
     * zone to the first.
     */
    enum Zone { INVENTORY, MODIFIERS, CONTROLS }

    private GearKeyboardNavigation() {}

    /**
     * Steps one zone forward, so CONTROLS wraps back to INVENTORY.
     */
    static Zone toggled(Zone current) {
        return cycled(current, 1);
    }

    /**
     * A null current counts as ordinal 0, and floorMod makes backward steps wrap. For example,
     * INVENTORY with direction -5 gives step -1, and floorMod(-1, 3) = 2, which is CONTROLS. A
     * direction of 0 returns the current zone.
     */
    static Zone cycled(Zone current, int direction) {
        Zone[] zones = Zone.values();
        int currentIndex = current == null ? 0 : current.ordinal();
        int step = Integer.signum(direction);
        return zones[Math.floorMod(currentIndex + step, zones.length)];
    }

    /**
     * Lays the range from minimumSlot up to maximumSlotExclusive out row by row, slotsPerRow wide,
     * and clamps at the edges instead of wrapping. For example, with min 10, max 17 and 3 per row
     * there are 7 slots in 3 rows. From slot 16 (row 2, column 0), moving right gives index 7,
     * which is capped to 6, so the result stays 16.
     */
    static int moveSlot(int currentSlot, int dx, int dy, int slotsPerRow, int minimumSlot, int maximumSlotExclusive) {
        int columns = Math.max(1, slotsPerRow);
        int count = Math.max(1, maximumSlotExclusive - minimumSlot);
        // An out-of-range current slot is pulled to the nearest end of the range before moving.
        int local = Math.max(0, Math.min(count - 1, currentSlot - minimumSlot));
        int row = local / columns;
        int column = local % columns;
        // Ceiling division, so a partial last row still counts as a row.
        int rows = Math.max(1, (count + columns - 1) / columns);
        int nextColumn = Math.max(0, Math.min(columns - 1, column + Integer.signum(dx)));
        int nextRow = Math.max(0, Math.min(rows - 1, row + Integer.signum(dy)));
        // The cap keeps a move into the missing cells of a short last row on its last real slot.
        return minimumSlot + Math.min(count - 1, nextRow * columns + nextColumn);
    }

    static int moveInventory(List<GearItem> items, int currentIndex, int dx, int dy, int hexColumns) {
        // An empty list or a zero direction returns currentIndex as given, even when it is out of
        // range.
        if (items == null || items.isEmpty() || (dx == 0 && dy == 0)) return currentIndex;
        int columns = Math.max(1, hexColumns);
        // An invalid index starts the search from the item with the lowest slot. If nothing
        // qualifies, that item is returned.
        int current = currentIndex >= 0 && currentIndex < items.size() ? currentIndex : firstBySlot(items);
        int currentSlot = items.get(current).latticeSlot();
        int currentColumn = Math.floorMod(currentSlot, columns);
        int currentRow = Math.max(0, currentSlot / columns);

        int best = current;
        long bestScore = Long.MAX_VALUE;
        for (int i = 0; i < items.size(); i++) {
            if (i == current) continue;
            int slot = items.get(i).latticeSlot();
            int column = Math.floorMod(slot, columns);
            int row = Math.max(0, slot / columns);
            int columnDelta = column - currentColumn;
            int rowDelta = row - currentRow;
            // A candidate must be strictly on the pressed side of every nonzero axis, so a
            // diagonal press needs both. An item in the same column never qualifies for a
            // horizontal press.
            if (dx != 0 && Integer.signum(columnDelta) != Integer.signum(dx)) continue;
            if (dy != 0 && Integer.signum(rowDelta) != Integer.signum(dy)) continue;
            int primary = dx != 0 ? Math.abs(columnDelta) : Math.abs(rowDelta);
            int secondary = dx != 0 ? Math.abs(rowDelta) : Math.abs(columnDelta);
            // Distance along the pressed axis dominates. For example, pressing right from column
            // 2, row 3: column 3, row 5 scores 10000 + 320 + 3 = 10323, which beats column 4, row
            // 3 at 20000 + 0 + 2 = 20002.
            long score = primary * 10_000L + secondary * 160L + Math.abs(columnDelta) + Math.abs(rowDelta);
            // The strict comparison means the earlier list index wins a tied score.
            if (score < bestScore) {
                bestScore = score;
                best = i;
            }
        }
        return best;
    }

    /**
     * Vertical presses move between workbench zones 0 and 1 at the same row position and take
     * precedence over dx. Horizontal presses walk the current zone's list, clamped at both ends.
     */
    static int moveModifier(int currentOrdinal, int dx, int dy) {
        GearModType current = typeForOrdinal(currentOrdinal);
        // An unknown ordinal is treated as zone 0, row 0.
        int currentZone = current == null ? 0 : current.workbenchZone;
        GearModType[] sameZone = GearModType.workbenchTypes(currentZone);
        int row = indexOf(sameZone, current);
        if (row < 0) row = 0;
        if (dy != 0) {
            // The target zone is clamped to 0..1, and the row is capped to the target's length.
            // For example, row 4 moving into a zone of 3 types lands on index 2.
            int targetZone = Math.max(0, Math.min(1, currentZone + Integer.signum(dy)));
            GearModType[] target = GearModType.workbenchTypes(targetZone);
            return target.length == 0 ? currentOrdinal : target[Math.min(row, target.length - 1)].ordinal();
        }
        if (sameZone.length == 0) return currentOrdinal;
        return sameZone[Math.max(0, Math.min(sameZone.length - 1, row + Integer.signum(dx)))].ordinal();
    }

    static int moveControl(List<Rectangle> controls, int currentIndex, int dx, int dy) {
        if (controls == null || controls.isEmpty() || (dx == 0 && dy == 0)) return currentIndex;
        // Unlike moveInventory, an invalid index is clamped to the nearest end of the list.
        int current = Math.max(0, Math.min(controls.size() - 1, currentIndex));
        Rectangle currentBounds = controls.get(current);
        int currentX = currentBounds.x + currentBounds.width / 2;
        int currentY = currentBounds.y + currentBounds.height / 2;

        int best = current;
        long bestScore = Long.MAX_VALUE;
        for (int i = 0; i < controls.size(); i++) {
            if (i == current) continue;
            Rectangle bounds = controls.get(i);
            int deltaX = bounds.x + bounds.width / 2 - currentX;
            int deltaY = bounds.y + bounds.height / 2 - currentY;
            if (dx != 0 && Integer.signum(deltaX) != Integer.signum(dx)) continue;
            if (dy != 0 && Integer.signum(deltaY) != Integer.signum(dy)) continue;
            int primary = dx != 0 ? Math.abs(deltaX) : Math.abs(deltaY);
            int secondary = dx != 0 ? Math.abs(deltaY) : Math.abs(deltaX);
            // Unlike inventory scoring, the off-axis offset weighs far more, so focus stays in
            // line. For example, pressing right from centre (100, 50): (300, 50) scores 36000 +
            // 200 = 36200, which beats (130, 60) at 5400 + 100000 + 40 = 105440.
            long score = primary * 180L + secondary * 10_000L + Math.abs(deltaX) + Math.abs(deltaY);
            if (score < bestScore) {
                bestScore = score;
                best = i;
            }
        }
        return best;
    }

    static int firstModifierOrdinal() {
        GearModType[] types = GearModType.workbenchTypes(0);
        // Returns -1 when zone 0 has no types.
        return types.length == 0 ? -1 : types[0].ordinal();
    }

    static GearModType typeForOrdinal(int ordinal) {
        GearModType[] values = GearModType.values();
        // Out-of-range ordinals, including negative ones, give null.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }

    static int inventoryIndexForType(List<GearModStack> stacks, GearModType type) {
        if (stacks == null || type == null) return -1;
        for (int i = 0; i < stacks.size(); i++) {
            GearModStack stack = stacks.get(i);
            // Only the first matching stack with a positive count is chosen. Empty stacks of that
            // type are skipped.
            if (stack.type == type && stack.count > 0) return i;
        }
        return -1;
    }

    /**
     * Ties keep the earlier index. It is only called on a non-empty list.
     */
    private static int firstBySlot(List<GearItem> items) {
        int best = 0;
        int bestSlot = Integer.MAX_VALUE;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).latticeSlot() < bestSlot) {
                best = i;
                bestSlot = items.get(i).latticeSlot();
            }
        }
        return best;
    }

    private static int indexOf(GearModType[] types, GearModType type) {
        if (type == null) return -1;
        // Compares by identity and returns -1 for null or a type that is not present.
        for (int i = 0; i < types.length; i++) if (types[i] == type) return i;
        return -1;
    }
}
