/*
 * Tracks an attack's presentation phase and a short recovery countdown, and turns them into a
 * progress value and a quantized squash amount for rendering. On the authoring side, begin,
 * release, cancel and the per-tick observe drive the state, and snapshot or fingerprint export it.
 * synchronize switches the object into replica mode. After that, observe only ages the last
 * applied state, and windup reports replicaWindup instead of the caller's local value. A replica
 * older than 30 observed ticks, or one interrupted by a stun, shows no wind-up and no recovery
 * until the next sync.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;

/** Quantized attack deformation; it contains no changing wall-clock state. */
final class EnemyAttackPresentation {
    private int maximumWindup;
    private int recovery;
    private int replicaWindup;
    private int anchorAge;
    private long sequence;
    private long anchorTick = Long.MIN_VALUE;
    private DynamicWorldSnapshot.EnemyAttackState.Phase phase =
            DynamicWorldSnapshot.EnemyAttackState.Phase.NONE;
    private boolean replica;
    private boolean interrupted;

    void observe(int localWindup, boolean stunned) {
        if (replica) {
            // Capped at 31, just past the 30-tick staleness limit tested by windup and
            // visibleRecovery, so the counter cannot grow without bound.
            anchorAge = Math.min(31, anchorAge + 1);
            if (stunned) { interrupted = true; recovery = 0; replicaWindup = 0; return; }
            // The replica wind-up counts down but stops at 1, so only a stun, a stale anchor or a
            // new sync hides it.
            if (replicaWindup > 1) replicaWindup--;
            recovery = Math.max(0, recovery - 1);
            return;
        }
        if (stunned) { cancel(); return; }
        recovery = Math.max(0, recovery - 1);
        // A local wind-up whose actor timer has run out ends as CANCELED unless release ran first.
        if (phase == DynamicWorldSnapshot.EnemyAttackState.Phase.WINDUP && localWindup <= 0) cancel();
    }

    void begin(int maximumTicks) {
        // Bumping sequence marks a new attempt for receivers; the wind-up maximum is clamped to
        // 1..8192.
        sequence++;
        maximumWindup = Math.max(1, Math.min(8192, maximumTicks));
        recovery = 0;
        phase = DynamicWorldSnapshot.EnemyAttackState.Phase.WINDUP;
        interrupted = false;
    }

    void cancel() {
        // CANCELED is set only when a wind-up or recovery was showing; a NONE phase or a finished
        // release keeps its phase.
        if (phase == DynamicWorldSnapshot.EnemyAttackState.Phase.WINDUP || recovery > 0) {
            phase = DynamicWorldSnapshot.EnemyAttackState.Phase.CANCELED;
        }
        recovery = 0;
    }

    void release() {
        phase = DynamicWorldSnapshot.EnemyAttackState.Phase.RELEASED;
        // Recovery lasts 12 ticks, the same span deformation divides by.
        recovery = 12;
    }

    DynamicWorldSnapshot.EnemyAttackState snapshot() {
        return new DynamicWorldSnapshot.EnemyAttackState(sequence, phase, maximumWindup, recovery);
    }

    long fingerprint() {
        // Combines the four exported fields by multiply-and-add; a wind-up clamped by begin stays
        // below the 8193 factor.
        return (((sequence * 31L + phase.ordinal()) * 8_193L + maximumWindup) * 13L + recovery);
    }

    /** Clears the remote attempt baseline. */
    void resetReplica() {
        replica = false;
        anchorTick = Long.MIN_VALUE;
        phase = DynamicWorldSnapshot.EnemyAttackState.Phase.NONE;
        replicaWindup = recovery = maximumWindup = 0;
        sequence = 0;
        interrupted = false;
    }

    /** Applies an authoritative sync without letting delayed packets grow a telegraph. */
    void synchronize(DynamicWorldSnapshot.EnemyAttackState state, int localWindup, long authoredTick) {
        // Once in replica mode, states authored at or before the last applied tick are dropped.
        if (replica && authoredTick <= anchorTick) return;
        boolean fresh = !replica;
        boolean sameAttempt = replica && sequence == state.sequence() && phase == state.phase();
        int sanitizedRecovery = state.recoveryTicks();
        // A new attempt arriving RELEASED with zero recovery within 30 ticks of the last anchor
        // gets the full 12 ticks. For example, anchor 100 and a release at tick 120 gives 12.
        if (!fresh && !sameAttempt && state.phase() == DynamicWorldSnapshot.EnemyAttackState.Phase.RELEASED
                && sanitizedRecovery == 0 && authoredTick - anchorTick <= 30L) sanitizedRecovery = 12;
        // Within the same attempt, recovery can only shrink: a local 5 and a packet 9 give 5.
        if (sameAttempt && state.phase() == DynamicWorldSnapshot.EnemyAttackState.Phase.RELEASED) {
            sanitizedRecovery = Math.min(recovery, sanitizedRecovery);
        }
        // Wind-up is bounded by both the local timer and the packet, and is at least 1 while in
        // WINDUP: a local 20 and a packet 25 give 20, and a local 0 gives 1.
        int sanitizedWindup = state.phase() == DynamicWorldSnapshot.EnemyAttackState.Phase.WINDUP
                ? Math.max(1, Math.min(localWindup, state.windupTicks())) : 0;
        // Within the same wind-up, the replica value never grows: a stored 8 against 14 stays 8.
        if (sameAttempt && phase == DynamicWorldSnapshot.EnemyAttackState.Phase.WINDUP) {
            sanitizedWindup = Math.min(replicaWindup, sanitizedWindup);
        }
        replica = true;
        sequence = state.sequence();
        phase = state.phase();
        maximumWindup = state.windupTicks();
        replicaWindup = sanitizedWindup;
        recovery = sanitizedRecovery;
        anchorTick = authoredTick;
        anchorAge = 0;
        interrupted = false;
    }

    int windup(int localWindup) {
        // A replica reports its own countdown unless it is interrupted or stale; otherwise the
        // local wind-up counts only during the WINDUP phase.
        if (replica) return !interrupted && anchorAge <= 30 ? replicaWindup : 0;
        return phase == DynamicWorldSnapshot.EnemyAttackState.Phase.WINDUP ? localWindup : 0;
    }

    /** True while a wind-up or visible post-attack recovery is in progress. */
    boolean active(int actorWindup) {
        return windup(actorWindup) > 0 || visibleRecovery() > 0;
    }

    private int visibleRecovery() {
        return replica && (interrupted || anchorAge > 30) ? 0 : recovery;
    }

    double progress(int actorWindup) {
        int value = windup(actorWindup);
        // The denominator is at least value, so progress stays in 0..1: value 15 with a maximum of
        // 60 gives 0.75.
        return value <= 0 ? 0.0 : 1.0 - value / (double) Math.max(value, maximumWindup);
    }

    double deformation(int actorWindup) {
        // During wind-up the squash deepens from -0.10 to -0.32 as progress rises; recovery then
        // eases from 0.30 at 12 ticks to 0. Progress 0.75 gives -0.265.
        double raw = windup(actorWindup) > 0
                ? -(0.10 + 0.22 * progress(actorWindup))
                : 0.30 * visibleRecovery() / 12.0;
        // Rounds to steps of 1/40: -0.265 × 40 = -10.6 rounds to -11, giving -0.275.
        return Math.rint(raw * 40.0) / 40.0;
    }
}
