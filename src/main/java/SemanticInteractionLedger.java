/*
 * Keeps per-target memory keyed by object identity, so equal but distinct objects are separate
 * targets, plus one counterweight pool shared by the whole ledger. Entries are created lazily by
 * the mutating calls through state, while lastHit and targetCount only read. Entries last until
 * clearTarget or clear, and clear also empties the counterweight pool.
 */
import java.util.IdentityHashMap;
import java.util.Map;

/** Conservative per-target memory for semantic state contrast and battlefield debt. */
final class SemanticInteractionLedger {
    enum ProtectionKind { GUARD, SHIELD, ANTIBODY, GLANCING_DEFENSE }

    record HitMemory(String actionId, SemanticPayloadTransferService.Payload payload) {
        static final HitMemory EMPTY =
                new HitMemory("", SemanticPayloadTransferService.Payload.EMPTY);

        boolean present() {
            return actionId != null && !actionId.isBlank()
                    && payload != null && !payload.empty();
        }
    }

    private static final class TargetState {
        HitMemory lastHit = HitMemory.EMPTY;
        long saturationReadyTick;
        int branchCharges;
        double displacementDebt;
    }

    private final Map<Object, TargetState> targets = new IdentityHashMap<>();
    private int counterweightCharges;

    /**
     * Always records the new hit, replacing a null payload with EMPTY. It returns the previous hit
     * only if that hit was present and came from a different action. Hits A then B return A's
     * memory, while A then A returns EMPTY.
     */
    HitMemory rememberHit(Object target, String actionId,
                          SemanticPayloadTransferService.Payload payload) {
        if (target == null || actionId == null || actionId.isBlank()) return HitMemory.EMPTY;
        TargetState state = state(target);
        HitMemory previous = state.lastHit;
        state.lastHit = new HitMemory(actionId,
                payload == null ? SemanticPayloadTransferService.Payload.EMPTY : payload);
        return previous.present() && !previous.actionId().equals(actionId)
                ? previous : HitMemory.EMPTY;
    }

    HitMemory lastHit(Object target) {
        if (target == null) return HitMemory.EMPTY;
        TargetState state = targets.get(target);
        return state == null ? HitMemory.EMPTY : state.lastHit;
    }

    /**
     * A fresh target's ready tick is 0, so its first claim at any non-negative tick succeeds.
     * After a claim at tick 100 with cooldown 20, claims fail until tick 120. A cooldown of 0
     * still blocks the same tick.
     */
    boolean claimSaturation(Object target, long tick, int cooldown) {
        if (target == null) return false;
        TargetState state = state(target);
        if (tick < state.saturationReadyTick) return false;
        state.saturationReadyTick = tick + Math.max(1, cooldown);
        return true;
    }

    /**
     * The kind is only checked for null. Each call adds one charge up to the limit, and a smaller
     * limit than the current count lowers it, so 5 charges with limit 3 become 3.
     */
    int storeCounterweight(ProtectionKind kind, int limit) {
        if (kind == null || limit <= 0) return counterweightCharges;
        counterweightCharges = Math.min(limit, counterweightCharges + 1);
        return counterweightCharges;
    }

    boolean consumeCounterweight() {
        if (counterweightCharges <= 0) return false;
        counterweightCharges--;
        return true;
    }

    int counterweightCharges() {
        return counterweightCharges;
    }

    /**
     * Invalid amount or limit returns the current count, still creating an entry for a non-null
     * target. The cap behaves like the counterweight cap.
     */
    int storeBranches(Object target, int amount, int limit) {
        if (target == null || amount <= 0 || limit <= 0) {
            return target == null ? 0 : state(target).branchCharges;
        }
        TargetState state = state(target);
        state.branchCharges = Math.min(limit, state.branchCharges + amount);
        return state.branchCharges;
    }

    /**
     * Returns how many charges were actually removed, never more than were stored.
     */
    int consumeBranches(Object target, int amount) {
        if (target == null || amount <= 0) return 0;
        TargetState state = state(target);
        int min = Math.min(amount, state.branchCharges);
        state.branchCharges -= min;
        return min;
    }

    /**
     * Accumulates displacement and pays it out in whole units, keeping the remainder. With unit
     * 2.0, adding 1.5 returns 0, and then adding 3.0 returns 2, leaving 0.5.
     */
    int addDisplacementDebt(Object target, double displacement, double unit) {
        if (target == null || displacement <= 0.0 || unit <= 0.0) return 0;
        TargetState state = state(target);
        state.displacementDebt += displacement;
        int units = (int) Math.floor(state.displacementDebt / unit);
        if (units > 0) state.displacementDebt -= units * unit;
        return units;
    }

    void clearTarget(Object target) {
        if (target != null) targets.remove(target);
    }

    void clear() {
        targets.clear();
        counterweightCharges = 0;
    }

    int targetCount() {
        return targets.size();
    }

    private TargetState state(Object target) {
        return targets.computeIfAbsent(target, key -> new TargetState());
    }
}
