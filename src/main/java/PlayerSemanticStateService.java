/*
 * Keeps one stack record per named effect, with count, cap, regen timer, duration and magnitude.
 * updateStacking reads a command's string parameters on each call: it seeds the starting stacks
 * once and then regrows stacks on an interval. grant and addStacks add stacks with a duration,
 * which the tick methods count down until they remove the record, and spend takes stacks and holds
 * regen back. An effect with no record reads as zero, and activeStates gives a name-sorted
 * snapshot of records that have stacks or time left.
 */
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Applies semantic player-state verbs as a scoped service. */
final class PlayerSemanticStateService {
    record ActiveState(String effect, int count, int maxStacks, int duration, int maxDuration,
                       int regenTimer, double magnitude) { }

    private static final class StackState {
        private int count;
        private int maxStacks;
        private int regenTimer;
        private int duration;
        private int maxDuration;
        private double magnitude;
        /**
         * Set once startingStacks has been applied, or by grant, so a later updateStacking doesn't
         * overwrite the count.
         */
        private boolean initialized;
    }

    private final Map<String, StackState> stacksByEffect = new HashMap<>();

    static String stateKey(ActionRuntimeCommand command) {
        if (command == null) return "";
        String state = command.parameters().getOrDefault("state", "").trim();
        // A non-blank "state" parameter wins; otherwise the trimmed componentId is used. A null
        // command, or a null id when there is no state, gives "".
        return state.isBlank() ? (command.componentId == null ? "" : command.componentId.trim()) : state;
    }

    void updateStacking(String effect, ActionRuntimeCommand command) {
        if (effect == null || effect.isBlank()) return;
        // A null command drops the effect's record completely.
        if (command == null) { stacksByEffect.remove(effect); return; }
        StackState state = stacksByEffect.computeIfAbsent(effect, ignored -> new StackState());
        int maxStacks = Math.max(1, intParameter(command, "maxStacks", 1));
        int interval = Math.max(1, intParameter(command, "regenInterval", 120));
        state.maxStacks = maxStacks;
        // maxDuration only ever grows.
        state.maxDuration = Math.max(state.maxDuration, intParameter(command, "duration", 0));
        // A missing parameter falls back to the stored magnitude, so the stored value is kept.
        state.magnitude = doubleParameter(command, "mitigationPerStack", state.magnitude);
        // Lowering maxStacks trims an existing count to the new cap.
        state.count = Math.min(state.count, maxStacks);
        if (!state.initialized) {
            state.count = Math.min(maxStacks, Math.max(0, intParameter(command, "startingStacks", 0)));
            state.regenTimer = interval; state.initialized = true;
        }
        // While full, the timer is held at the interval, so regrowth starts a full interval after
        // the count drops.
        if (state.count >= maxStacks) { state.regenTimer = interval; return; }
        // Example: with interval 120, the 120th call below the cap adds regenAmount stacks (at
        // least 1), capped at maxStacks, and rearms the timer.
        state.regenTimer = Math.max(0, state.regenTimer - 1);
        if (state.regenTimer <= 0) {
            state.count = Math.min(maxStacks, state.count + Math.max(1, intParameter(command, "regenAmount", 1)));
            state.regenTimer = interval;
        }
    }

    int count(String effect) { StackState s = stacksByEffect.get(effect); return s == null ? 0 : s.count; }
    int regenTimer(String effect) { StackState s = stacksByEffect.get(effect); return s == null ? 0 : s.regenTimer; }
    int duration(String effect) { StackState s = stacksByEffect.get(effect); return s == null ? 0 : s.duration; }
    int maxStacks(String effect) { StackState s = stacksByEffect.get(effect); return s == null ? 0 : s.maxStacks; }
    int maxDuration(String effect) { StackState s = stacksByEffect.get(effect); return s == null ? 0 : s.maxDuration; }
    double magnitude(String effect) { StackState s = stacksByEffect.get(effect); return s == null ? 0.0 : s.magnitude; }

    void tickDuration(String effect) {
        StackState s = stacksByEffect.get(effect);
        if (s == null || s.duration <= 0) return;
        // A duration of 0 means the record never expires, so ticking leaves it alone.
        if (--s.duration == 0) stacksByEffect.remove(effect);
    }

    void tickDurations() {
        Iterator<Map.Entry<String, StackState>> it = stacksByEffect.entrySet().iterator();
        while (it.hasNext()) {
            StackState s = it.next().getValue();
            if (s.duration <= 0) continue;
            // Removing through the iterator lets entries go without breaking the loop.
            if (--s.duration == 0) it.remove();
        }
    }

    void addStacks(String effect, int amount, int max, int duration) {
        grant(effect, amount, amount, max, duration, 0.0);
    }

    void grant(String effect, int amount, int freshAmount, int max, int duration, double magnitude) {
        if (effect == null || effect.isBlank()) return;
        StackState s = stacksByEffect.computeIfAbsent(effect, ignored -> new StackState());
        // A record is fresh when it has no stacks or no time left; then freshAmount is used if it
        // is larger. Example: amount 1 and freshAmount 3 give 3 on an empty record but only +1 on
        // a live one.
        boolean fresh = s.count <= 0 || s.duration <= 0; s.initialized = true;
        s.maxStacks = Math.max(1, max); s.maxDuration = Math.max(s.maxDuration, Math.max(0, duration));
        // Magnitude and duration only ever grow. A regrant refreshes the timer to the longer value
        // and never shortens it.
        s.magnitude = Math.max(s.magnitude, Math.max(0.0, magnitude));
        int requested = fresh ? Math.max(amount, freshAmount) : amount;
        s.count = Math.min(s.maxStacks, Math.max(0, s.count + Math.max(0, requested)));
        s.duration = Math.max(s.duration, Math.max(0, duration));
    }

    void clear(String effect) { stacksByEffect.remove(effect); }

    boolean spend(String effect, int cost, int delay) {
        StackState s = stacksByEffect.get(effect);
        // The cost is at least 1. The delay only extends the regen timer and never cuts it short.
        int required = Math.max(1, cost);
        if (s == null || s.count < required) return false;
        s.count -= required; s.regenTimer = Math.max(s.regenTimer, Math.max(1, delay)); return true;
    }

    double mitigation(String effect, ActionRuntimeCommand command, double damage) {
        int count = count(effect);
        // Reads the per-stack value from the command, not from the stored magnitude, and never
        // blocks more than the damage. Example: 3 stacks × 4 = 12 against damage 10 blocks 10.
        return count <= 0 || command == null ? 0.0
                : Math.min(Math.max(0.0, damage), count * doubleParameter(command, "mitigationPerStack", 0.0));
    }

    void clear() { stacksByEffect.clear(); }

    /**
     * Empty records, with no stacks and no time left, are left out. Sorting by key gives a stable
     * order.
     */
    List<ActiveState> activeStates() {
        return stacksByEffect.entrySet().stream()
                .filter(entry -> entry.getValue().count > 0 || entry.getValue().duration > 0)
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> {
                    StackState s = entry.getValue();
                    return new ActiveState(entry.getKey(), s.count, s.maxStacks,
                            s.duration, s.maxDuration, s.regenTimer, s.magnitude);
                })
                .toList();
    }

    private static int intParameter(ActionRuntimeCommand command, String key, int fallback) {
        // A missing key parses the fallback's text. Text that doesn't parse, such as "1.5" for an
        // int, also gives the fallback.
        try { return Integer.parseInt(command.parameters().getOrDefault(key, String.valueOf(fallback))); }
        catch (NumberFormatException e) { return fallback; }
    }

    private static double doubleParameter(ActionRuntimeCommand command, String key, double fallback) {
        try { return Double.parseDouble(command.parameters().getOrDefault(key, String.valueOf(fallback))); }
        catch (NumberFormatException e) { return fallback; }
    }
}
