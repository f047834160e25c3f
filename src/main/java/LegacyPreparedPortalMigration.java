/*
 * Removes, in place from a mutable list, each portal stack whose destination name is set, that is
 * not a free node attempt and that the predicate reports as unknown. Each one is replaced by a
 * plain portal stack of the same rarity and count, plus one stack per nonzero modifier it carried,
 * scaled by that count. Replacements are gathered during the scan and only then merged into
 * matching stacks or appended. The result counts recovered portals and modifier items.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Turns portals bound to an unknown destination back into plain portals plus their modifier items. */
final class LegacyPreparedPortalMigration {
    record Result(int portalsRecovered, int modifiersRecovered) {
        /**
         * Reports a change only when portals were recovered, since modifiers are only recovered
         * from removed portals.
         */
        boolean changed() { return portalsRecovered > 0; }
    }

    private LegacyPreparedPortalMigration() {}

    static Result migrate(List<MapItemStack> items, Predicate<String> destinationKnown) {
        if (items == null || items.isEmpty()) return new Result(0, 0);
        List<MapItemStack> recovered = new ArrayList<>();
        int portals = 0;
        int modifiers = 0;
        // Walks backwards so remove(i) never shifts an index that has not yet been visited.
        for (int i = items.size() - 1; i >= 0; i--) {
            MapItemStack stack = items.get(i);
            if (stack.type != MapItemType.PORTAL || stack.destinationName == null || stack.freeNodeAttempt
                || destinationKnown.test(stack.destinationName)) continue;
            items.remove(i);
            // A count of zero or less is treated as one portal.
            int count = Math.max(1, stack.count);
            MapItemStack portal = new MapItemStack(MapItemType.PORTAL, stack.rarity, count);
            portal.portalTier = PortalService.normalizedTier(stack, stack.baseDepth);
            // The depth is reset to the tier's minimum, so recovered portals of one tier and
            // rarity share a base depth when merging.
            portal.baseDepth = PortalService.tierMinimumDepth(portal.portalTier);
            recovered.add(portal);
            portals += count;
            for (MapModifierCatalog.Entry entry : MapModifierCatalog.entries()) {
                // For example, a modifier value of 2 on a stack of 3 yields 6 modifier items.
                int value = Math.max(0, entry.value(stack)) * count;
                if (value <= 0) continue;
                recovered.add(new MapItemStack(entry.type, MapItemStack.CANONICAL_MODIFIER_RARITY, value));
                modifiers += value;
            }
        }
        // Merging happens after the scan, so appended stacks are never re-examined. Later
        // recovered stacks can merge into ones appended earlier.
        for (MapItemStack stack : recovered) addOrMerge(items, stack);
        return new Result(portals, modifiers);
    }

    private static void addOrMerge(List<MapItemStack> items, MapItemStack incoming) {
        for (MapItemStack existing : items) {
            if (existing.canStackWith(incoming.type, incoming.rarity, incoming.baseDepth)) {
                existing.count += incoming.count;
                return;
            }
        }
        items.add(incoming);
    }
}
