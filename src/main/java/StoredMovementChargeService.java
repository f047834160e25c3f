/*
 * Turns repeated hits into stored charges per placement id, and spends those charges to place
 * spatial gates through a Source callback. recordHit turns each full run of hitsPerCharge hits
 * into a charge, up to maxCharges. spendFirstReady takes one charge from the earliest-registered
 * id that has one and emits a gate, pulse, label and sound at the aimed point. State stays in an
 * insertion-ordered map until clear.
 */
import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

final class StoredMovementChargeService {
    interface Source {
        void addSpatialGate(double x, double y, double directionX, double directionY, int radius, int duration, Color color, String sourceId, String visualPrimitive, int maxGroupNodes);
        void addPlacementPulse(double x, double y, int radius, int duration, Color color, String visualPrimitive);
        void addPlacementText(String text, double x, double y, Color color);
        void playPlacementSound(boolean advanced);
    }

    record SpatialPlacement(String id, String label, int hitsPerCharge, int maxCharges, double maxRange, int radius, int life, Color color, String sourceId, String visualPrimitive, int maxGroupNodes) {
        /**
         * Counts, range, radius and life are raised to at least 1. Null strings become empty, and
         * a null shape becomes TRIANGLE. maxGroupNodes passes through unchanged.
         */
        SpatialPlacement {
            hitsPerCharge = Math.max(1, hitsPerCharge);
            maxCharges = Math.max(1, maxCharges);
            maxRange = Math.max(1, maxRange);
            radius = Math.max(1, radius);
            life = Math.max(1, life);
            color = color == null ? Color.WHITE : color;
            id = id == null ? "" : id;
            label = label == null ? "" : label;
            sourceId = sourceId == null ? "" : sourceId;
            visualPrimitive = visualPrimitive == null ? "TRIANGLE" : visualPrimitive;
        }
    }

    private static final class State {
        final SpatialPlacement placement;
        int progress;
        int charges;

        State(SpatialPlacement placement) {
            this.placement = placement;
        }
    }

    /**
     * Insertion order follows each id's first hit, and that order decides which id spendFirstReady
     * drains first.
     */
    private final Map<String, State> states = new LinkedHashMap<>();

    /**
     * State keeps the placement from the first hit for each id, while the thresholds here come
     * from each call's argument. At the cap, a hit is dropped without advancing progress. With
     * hitsPerCharge 3, the first two hits return false; the third returns true and resets progress
     * to 0.
     */
    boolean recordHit(SpatialPlacement placement) {
        State state = states.computeIfAbsent(placement.id(), ignored -> new State(placement));
        if (state.charges >= placement.maxCharges()) return false;
        state.progress++;
        if (state.progress < placement.hitsPerCharge()) return false;
        state.progress = 0;
        state.charges++;
        return true;
    }

    /**
     * Spends at most one charge per call, and returns false when no id holds a charge.
     */
    boolean spendFirstReady(Source source, double originX, double originY, double targetX, double targetY) {
        for (State state : states.values()) {
            if (state.charges <= 0) continue;
            SpatialPlacement placement = state.placement;
            double directionX = targetX - originX;
            double directionY = targetY - originY;
            double directionLength = Math.hypot(directionX, directionY);
            // A near-zero aim defaults to +x, and the distance stays near zero, so the gate lands
            // at the origin.
            if (directionLength < 0.001D) {
                directionX = 1.0D;
                directionY = 0.0D;
            } else {
                directionX /= directionLength;
                directionY /= directionLength;
            }
            // The gate sits at the target, but no farther than maxRange. For origin (0,0), target
            // (300,400) and range 200, the length is 500, the unit vector is (0.6,0.8) and the
            // gate lands at (120,160).
            double distance = Math.min(directionLength, placement.maxRange());
            double x = originX + directionX * distance;
            double y = originY + directionY * distance;
            source.addSpatialGate(x, y, directionX, directionY, placement.radius(), placement.life(), placement.color(), placement.sourceId(), placement.visualPrimitive(), placement.maxGroupNodes());
            // The pulse ring's radius is 28 more than the gate's, and the label sits 20 above the
            // gate's top edge.
            source.addPlacementPulse(x, y, placement.radius() + 28, 24, placement.color(), placement.visualPrimitive());
            source.addPlacementText(placement.label(), x, y - placement.radius() - 20.0D, placement.color());
            source.playPlacementSound(false);
            state.charges--;
            return true;
        }
        return false;
    }

    /**
     * Unknown ids report 0 without creating state.
     */
    int charges(String id) {
        State state = states.get(id);
        return state == null ? 0 : state.charges;
    }

    int progress(String id) {
        State state = states.get(id);
        return state == null ? 0 : state.progress;
    }

    void clear() {
        states.clear();
    }
}
