/*
 * Tests whether a point, widened into a circle of the given margin, comes too close to any circuit
 * terminal, circuit component, corridor dressing or unbroken clutter item. The short overload
 * passes an empty clutter list. The long one checks the four groups in that order and returns true
 * at the first hit, using the shared distance test in near.
 */
import java.util.List;

final class WorldHardwareClearanceService {
    private WorldHardwareClearanceService() {
    }

    static boolean overlaps(
            double point_x,
            double point_y,
            double margin,
            WorldCircuitNetwork circuitry,
            List<WorldCorridorDressing> dressings
    ) {
        return overlaps(point_x, point_y, margin, circuitry, dressings, List.of());
    }

    static boolean overlaps(
            double point_x,
            double point_y,
            double margin,
            WorldCircuitNetwork circuitry,
            List<WorldCorridorDressing> dressings,
            List<MapClutter> clutter
    ) {
        // A negative margin is clamped to zero, so the point itself still has to clear each
        // object's own clearance.
        double radius = Math.max(0.0, margin);
        WorldCircuitNetwork network = circuitry == null ? WorldCircuitNetwork.empty() : circuitry;
        for (WorldCircuitNetwork.Terminal terminal : network.terminals()) {
            // Example: with margin 10, a terminal 40 units away blocks when it is primary (40 <
            // 44) but not otherwise (40 < 30 fails).
            double terminal_clearance = terminal.primary() ? 34.0 : 20.0;
            if (near(point_x, point_y, terminal.anchor().x(), terminal.anchor().y(), radius + terminal_clearance)) {
                return true;
            }
        }
        for (WorldCircuitNetwork.Component component : network.components()) {
            if (near(point_x, point_y, component.anchor().x(), component.anchor().y(), radius + 20.0)) {
                return true;
            }
        }
        if (dressings != null) {
            for (WorldCorridorDressing dressing : dressings) {
                if (dressing == null) {
                    continue;
                }
                // Dressings and clutter use half their size as their own clearance, so a size of
                // 30 adds 15 to the margin.
                double half_extent = dressing.size() * 0.50;
                if (near(point_x, point_y, dressing.x(), dressing.y(), radius + half_extent)) {
                    return true;
                }
            }
        }
        if (clutter != null) {
            for (MapClutter object : clutter) {
                if (object == null || object.broken) {
                    continue;
                }
                if (near(point_x, point_y, object.x, object.y, radius + object.size * 0.50)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean near(
            double x,
            double y,
            double other_x,
            double other_y,
            double radius
    ) {
        // The test is strict less-than, so a point exactly at the combined radius counts as clear.
        return Math.hypot(x - other_x, y - other_y) < radius;
    }
}
