/*
 * Tracks named statuses that each count down in frames, keyed by id in first-applied order. apply
 * creates or strengthens an entry, tick ages every entry by one frame and drops expired ones, and
 * the query methods read the current values or an immutable list of snapshots.
 */
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TimedStatusCollection {
    /**
     * maxFrames records the longest duration seen since the entry was created, so it can serve as
     * the denominator for a remaining-time fraction.
     */
    record Snapshot(String statusId, int remainingFrames, int maxFrames, double strength, int stacks) {
    }

    private static final class State {
        int remainingFrames;
        int maxFrames;
        double strength;
        int stacks;
    }

    /**
     * A LinkedHashMap keeps snapshots in the order ids were first applied, and reapplying an id
     * keeps its place.
     */
    private final Map<String, State> states = new LinkedHashMap<>();

    // Reapplying keeps the larger of the old and new values for each field.
    void apply(String statusId, int durationFrames, double strength, int stacks) {
        // Null or blank ids and durations of zero or less are ignored, so no entry is created.
        if (statusId == null || statusId.isBlank() || durationFrames <= 0) {
            return;
        }
        State state = states.computeIfAbsent(statusId, ignored -> new State());
        state.remainingFrames = Math.max(state.remainingFrames, durationFrames);
        // maxFrames never drops: 100 frames applied, 60 ticks, then 50 applied leaves 50 remaining
        // with maxFrames 100.
        state.maxFrames = Math.max(state.maxFrames, state.remainingFrames);
        // Negative strength and stacks are floored at 0, and a weaker reapply never lowers them.
        state.strength = Math.max(state.strength, Math.max(0.0, strength));
        state.stacks = Math.max(state.stacks, Math.max(0, stacks));
    }

    void tick() {
        // Every entry is decremented before the sweep, so a status applied with 1 frame is gone
        // after a single tick.
        states.values().forEach(state -> state.remainingFrames--);
        states.entrySet().removeIf(entry -> entry.getValue().remainingFrames <= 0);
    }

    boolean active(String statusId) {
        State state = states.get(statusId);
        return state != null && state.remainingFrames > 0;
    }

    double strength(String statusId) {
        State state = states.get(statusId);
        // An unknown or expired id reads as 0.0 instead of null.
        return state == null ? 0.0 : state.strength;
    }

    List<Snapshot> snapshots() {
        List<Snapshot> snapshots = new ArrayList<>(states.size());
        for (Map.Entry<String, State> entry : states.entrySet()) {
            State state = entry.getValue();
            if (state.remainingFrames > 0) {
                snapshots.add(new Snapshot(entry.getKey(), state.remainingFrames, state.maxFrames, state.strength, state.stacks));
            }
        }
        // Returns an immutable copy, so callers cannot alter the list.
        return List.copyOf(snapshots);
    }
}
