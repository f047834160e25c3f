/*
 * Chooses a bot's next combat action and, alongside it, a stance (engage, kite or retreat), a
 * distance to keep from the target and a fraction of color to hold in reserve. The evaluate path
 * takes an immutable CombatSnapshot plus a Candidate list and returns a Decision. The evaluateInto
 * path reads a reusable RuntimeContext with per-slot flag arrays and writes into a DecisionBuffer,
 * adding per-slot scores and states, reason bits, blocked flags and a pursuit-dash hint. Both
 * paths share the stance, colorReserve and score math through the private CombatView interface.
 * evaluateInto reads the stance the buffer held from its previous call, so one buffer should stay
 * with one bot across ticks.
 */
package dev.branolio.simulation.autonomy;

import dev.branolio.simulation.AuthoritativeBotController.AiStrength;
import dev.branolio.simulation.AuthoritativeBotController.Personality;

import java.util.List;

public final class AutonomousCombatEvaluator {
    /**
     * Bit flags combined into DecisionBuffer.reasons. The field, telegraph and entity pressure
     * bits are only tested here, never set, so they reach the mask only through the caller's
     * threatReasons value.
     */
    public static final int REASON_LOW_HEALTH = 1 << 0;
    public static final int REASON_FIELD_PRESSURE = 1 << 1;
    public static final int REASON_TELEGRAPH_PRESSURE = 1 << 2;
    public static final int REASON_ENTITY_PRESSURE = 1 << 3;
    public static final int REASON_HOSTILE_STATUS = 1 << 4;
    public static final int REASON_COLOR_RESERVE = 1 << 5;
    public static final int REASON_DENSE_PACK = 1 << 6;
    public static final int REASON_PRIORITY_TARGET = 1 << 7;
    public static final int REASON_GEOMETRY_OPPORTUNITY = 1 << 8;
    public static final int REASON_NO_ACTION = 1 << 9;
    public static final int REASON_GENERIC_PRESSURE = 1 << 10;
    public static final int REASON_STANCE_COMMITMENT = 1 << 11;

    /**
     * Chosen by stance() from effective survivability, threat urgency and crowd size, then
     * smoothed by stabilizedStance on the reusable path.
     */
    public enum Stance {
        ENGAGE,
        KITE,
        RETREAT
    }

    /**
     * actionState() checks the conditions from LOCKED down to RANGE in this order, and the first
     * one that fails decides the label. SELECTED is written only afterward, onto the slot that
     * evaluateInto picked.
     */
    public enum ActionState {
        LOCKED,
        NON_COMBAT,
        COOLDOWN,
        COLOR,
        COLOR_RESERVE,
        RANGE,
        AVAILABLE,
        SELECTED
    }

    public record ActionVerdict(
            long playerId,
            int slot,
            String actionName,
            double score,
            ActionState state
    ) {
        public ActionVerdict {
            // A null or blank name becomes a one-based label, so slot 0 reads "Skill 1".
            String cleanName = actionName == null || actionName.isBlank() ? "Skill " + (slot + 1) : actionName;
            actionName = cleanName;
        }

        public boolean worthUsing() {
            return state == ActionState.AVAILABLE || state == ActionState.SELECTED;
        }
    }

    /**
     * Because CombatView's defaults apply here, a snapshot has no defense buffer, no renewable
     * defense, no dash and no threat reasons, so its effective survivability is just healthRatio.
     */
    public record CombatSnapshot(
            double healthRatio,
            double colorRatio,
            double threatUrgency,
            double targetDistance,
            int nearbyEnemies,
            boolean priorityTarget,
            boolean hostileStatus,
            double geometryOpportunity,
            double geometryBuildAffinity,
            double knockbackBuildAffinity
    ) implements CombatView {
        public CombatSnapshot {
            // Ratios are clamped into 0..1, and NaN or infinite inputs become 0, so an infinite
            // urgency reads as no urgency.
            healthRatio = unit(healthRatio);
            colorRatio = unit(colorRatio);
            threatUrgency = unit(threatUrgency);
            targetDistance = nonNegative(targetDistance);
            // At least one enemy is assumed, so the (enemies - 1) pressure terms later never go
            // negative. An input of 0 is treated as 1.
            nearbyEnemies = Math.max(1, nearbyEnemies);
            geometryOpportunity = unit(geometryOpportunity);
            geometryBuildAffinity = unit(geometryBuildAffinity);
            knockbackBuildAffinity = unit(knockbackBuildAffinity);
        }
    }

    /**
     * Read-only view shared by the snapshot record and the mutable context, so stance, reserve and
     * score run the same code on either. The defaults cover the survivability and threat-reason
     * values that only RuntimeContext supplies.
     */
    private interface CombatView {
        double healthRatio();

        double colorRatio();

        double threatUrgency();

        double targetDistance();

        int nearbyEnemies();

        boolean priorityTarget();

        boolean hostileStatus();

        double geometryOpportunity();

        double geometryBuildAffinity();

        double knockbackBuildAffinity();

        default double defenseBuffer() {
            return 0;
        }

        default double renewableDefense() {
            return 0;
        }

        default boolean dashReady() {
            return false;
        }

        default int threatReasons() {
            return 0;
        }
    }

    /**
     * Static description of one action slot. Feature strengths are clamped to 0..3 and the color
     * cost to 0..1 in the compact constructor.
     */
    public record ActionProfile(
            int slot,
            boolean combatAction,
            double range,
            double colorCostRatio,
            double damage,
            double area,
            double defense,
            double control,
            double mobility,
            double knockback,
            double geometry,
            double firingLane,
            double persistence,
            double setup
    ) {
        /**
         * Shorter form that sets firingLane, persistence and setup to 0, so those terms drop out
         * of score().
         */
        public ActionProfile(
                int slot,
                boolean combatAction,
                double range,
                double colorCostRatio,
                double damage,
                double area,
                double defense,
                double control,
                double mobility,
                double knockback,
                double geometry
        ) {
            this(
                    slot,
                    combatAction,
                    range,
                    colorCostRatio,
                    damage,
                    area,
                    defense,
                    control,
                    mobility,
                    knockback,
                    geometry,
                    0,
                    0,
                    0
            );
        }

        public ActionProfile {
            // Only negative slots are rejected here. The upper bound is enforced against
            // RuntimeContext's array length, and slots past it read as not ready, not affordable
            // and not in range.
            if (slot < 0) {
                throw new IllegalArgumentException("action slot must not be negative");
            }
            range = nonNegative(range);
            colorCostRatio = unit(colorCostRatio);
            damage = feature(damage);
            area = feature(area);
            defense = feature(defense);
            control = feature(control);
            mobility = feature(mobility);
            knockback = feature(knockback);
            geometry = feature(geometry);
            firingLane = feature(firingLane);
            persistence = feature(persistence);
            setup = feature(setup);
        }

        public boolean free() {
            // A cost at or below 1e-4 counts as free. Free actions skip the cost penalty, earn a
            // flat +0.4 in score(), and stay usable when color spending is disabled.
            return colorCostRatio <= 1.0e-4;
        }
    }

    public record Candidate(ActionProfile profile, boolean ready, boolean affordable, boolean inRange) {
        public Candidate {
            if (profile == null) {
                throw new IllegalArgumentException("action profile is required");
            }
        }

        public boolean available() {
            // All four conditions must hold; a non-combat action is never available, whatever its
            // flags.
            return profile.combatAction() && ready && affordable && inRange;
        }
    }

    public record Decision(int slot, double score, double preferredRange, double colorReserve, Stance stance) {
        public static Decision none(double preferredRange, double colorReserve, Stance stance) {
            // A slot of -1 signals "no action", and negative infinity loses to any real score.
            return new Decision(-1, Double.NEGATIVE_INFINITY, preferredRange, colorReserve, stance);
        }

        public boolean hasAction() {
            return slot >= 0;
        }
    }

    /**
     * Mutable per-bot state, reused across evaluations. update() resets survivability and
     * allowColorSpend, so survivability() and allowColorSpend() must be called after it on each
     * tick. threatReasons and the per-slot arrays are not reset and keep their last values until
     * they are set again.
     */
    public static final class RuntimeContext implements CombatView {
        private final boolean[] ready;
        private final boolean[] unlocked;
        private final boolean[] affordable;
        private final boolean[] inRange;
        private double healthRatio;
        private double colorRatio;
        private double threatUrgency;
        private double targetDistance;
        private int nearbyEnemies;
        private boolean priorityTarget;
        private boolean hostileStatus;
        private double geometryOpportunity;
        private double geometryBuildAffinity;
        private double knockbackBuildAffinity;
        private double defenseBuffer;
        private double renewableDefense;
        private boolean dashReady;
        private int threatReasons;
        private boolean allowColorSpend = true;

        public RuntimeContext(int actionCount) {
            if (actionCount <= 0) {
                throw new IllegalArgumentException("action count must be positive");
            }
            // The arrays are sized once, and every slot passed to actionState must be below this
            // count.
            ready = new boolean[actionCount];
            unlocked = new boolean[actionCount];
            affordable = new boolean[actionCount];
            inRange = new boolean[actionCount];
        }

        public RuntimeContext update(
                double healthRatio,
                double colorRatio,
                double threatUrgency,
                double targetDistance,
                int nearbyEnemies,
                boolean priorityTarget,
                boolean hostileStatus,
                double geometryOpportunity,
                double geometryBuildAffinity,
                double knockbackBuildAffinity
        ) {
            this.healthRatio = unit(healthRatio);
            this.colorRatio = unit(colorRatio);
            this.threatUrgency = unit(threatUrgency);
            this.targetDistance = nonNegative(targetDistance);
            this.nearbyEnemies = Math.max(1, nearbyEnemies);
            this.priorityTarget = priorityTarget;
            this.hostileStatus = hostileStatus;
            this.geometryOpportunity = unit(geometryOpportunity);
            this.geometryBuildAffinity = unit(geometryBuildAffinity);
            this.knockbackBuildAffinity = unit(knockbackBuildAffinity);
            // The extra survivability inputs and the spend permission go back to defaults on every
            // update.
            this.defenseBuffer = 0;
            this.renewableDefense = 0;
            this.dashReady = false;
            this.allowColorSpend = true;
            return this;
        }

        public RuntimeContext survivability(double defenseBuffer, double renewableDefense, boolean dashReady) {
            // Both values are clamped to 0..1 like the other ratios.
            this.defenseBuffer = unit(defenseBuffer);
            this.renewableDefense = unit(renewableDefense);
            this.dashReady = dashReady;
            return this;
        }

        public RuntimeContext threatReasons(int threatReasons) {
            this.threatReasons = threatReasons;
            return this;
        }

        public RuntimeContext allowColorSpend(boolean allowColorSpend) {
            this.allowColorSpend = allowColorSpend;
            return this;
        }

        public void actionState(int slot, boolean ready, boolean affordable, boolean inRange) {
            // This overload treats the slot as unlocked.
            actionState(slot, true, ready, affordable, inRange);
        }

        public void actionState(int slot, boolean unlocked, boolean ready, boolean affordable, boolean inRange) {
            // An out-of-range slot throws instead of being ignored, so a bad slot index fails at
            // once.
            if (slot < 0 || slot >= this.ready.length) {
                throw new IllegalArgumentException("action slot is out of range");
            }
            this.unlocked[slot] = unlocked;
            this.ready[slot] = ready;
            this.affordable[slot] = affordable;
            this.inRange[slot] = inRange;
        }

        /**
         * Selection needs the slot ready, affordable and in range. When spending is disallowed, it
         * also needs the action to be free.
         */
        private boolean available(ActionProfile profile) {
            int slot = profile.slot();
            return slot < ready.length
                    && profile.combatAction()
                    && ready[slot]
                    && affordable[slot]
                    && inRange[slot]
                    && (allowColorSpend || profile.free());
        }

        private boolean usableForPositioning(ActionProfile profile) {
            int slot = profile.slot();
            // A free action with range of at least 160 or firingLane of at least 0.25 still counts
            // for positioning while it is on cooldown.
            boolean preparableLane = profile.free()
                    && (profile.range() >= 160.0 || profile.firingLane() >= 0.25);
            // Range is not required here, so an out-of-range action can still pull the preferred
            // distance toward its own reach.
            return slot < ready.length
                    && profile.combatAction()
                    && unlocked[slot]
                    && (ready[slot] || preparableLane)
                    && affordable[slot]
                    && (allowColorSpend || profile.free());
        }

        private double positioningAvailability(ActionProfile profile) {
            // A ready action weighs fully in the range average, and a free action still cooling
            // down weighs 0.82.
            if (ready(profile)) {
                return 1.0;
            }
            return profile.free() ? 0.82 : 0.48;
        }

        /**
         * Any unlocked combat action counts here, ready or not, so the burst estimate reflects the
         * whole kit.
         */
        private boolean partOfCombatKit(ActionProfile profile) {
            return profile.slot() < unlocked.length && profile.combatAction() && unlocked[profile.slot()];
        }

        private boolean ready(ActionProfile profile) {
            // Slots beyond the array read as false, so a profile slot the context was not sized
            // for is never ready.
            return profile.slot() < ready.length && ready[profile.slot()];
        }

        private boolean affordable(ActionProfile profile) {
            return profile.slot() < affordable.length && affordable[profile.slot()];
        }

        private boolean inRange(ActionProfile profile) {
            return profile.slot() < inRange.length && inRange[profile.slot()];
        }

        @Override
        public double healthRatio() {
            return healthRatio;
        }

        @Override
        public double colorRatio() {
            return colorRatio;
        }

        @Override
        public double threatUrgency() {
            return threatUrgency;
        }

        @Override
        public double targetDistance() {
            return targetDistance;
        }

        @Override
        public int nearbyEnemies() {
            return nearbyEnemies;
        }

        @Override
        public boolean priorityTarget() {
            return priorityTarget;
        }

        @Override
        public boolean hostileStatus() {
            return hostileStatus;
        }

        @Override
        public double geometryOpportunity() {
            return geometryOpportunity;
        }

        @Override
        public double geometryBuildAffinity() {
            return geometryBuildAffinity;
        }

        @Override
        public double knockbackBuildAffinity() {
            return knockbackBuildAffinity;
        }

        @Override
        public double defenseBuffer() {
            return defenseBuffer;
        }

        @Override
        public double renewableDefense() {
            return renewableDefense;
        }

        @Override
        public boolean dashReady() {
            return dashReady;
        }

        @Override
        public int threatReasons() {
            return threatReasons;
        }
    }

    /**
     * Reusable output. The stance field survives between calls and is the "previous" stance passed
     * to stabilizedStance, starting at ENGAGE.
     */
    public static final class DecisionBuffer {
        /**
         * Only the first 16 slots get per-slot scores and states. The chosen slot itself is not
         * limited by this.
         */
        private static final int MAX_ACTIONS = 16;

        private int slot = -1;
        private double score = Double.NEGATIVE_INFINITY;
        private double preferredRange;
        private double colorReserve;
        private Stance stance = Stance.ENGAGE;
        private int reasons;
        private double healthRatio;
        private double colorRatio;
        private double threatUrgency;
        private int nearbyEnemies;
        private boolean resourceBlocked;
        private boolean cooldownBlocked;
        private boolean pursuitDashRecommended;
        private final double[] actionScores = new double[MAX_ACTIONS];
        private final ActionState[] actionStates = new ActionState[MAX_ACTIONS];
        private int actionCount;

        public int slot() {
            return slot;
        }

        public double score() {
            return score;
        }

        public double preferredRange() {
            return preferredRange;
        }

        public double colorReserve() {
            return colorReserve;
        }

        public Stance stance() {
            return stance;
        }

        public int reasons() {
            return reasons;
        }

        public double healthRatio() {
            return healthRatio;
        }

        public double colorRatio() {
            return colorRatio;
        }

        public double threatUrgency() {
            return threatUrgency;
        }

        public int nearbyEnemies() {
            return nearbyEnemies;
        }

        public boolean resourceBlocked() {
            return resourceBlocked;
        }

        public boolean cooldownBlocked() {
            return cooldownBlocked;
        }

        public boolean pursuitDashRecommended() {
            return pursuitDashRecommended;
        }

        public boolean hasAction() {
            return slot >= 0;
        }

        public int actionCount() {
            return actionCount;
        }

        public double actionScore(int index) {
            // Indexes outside the tracked range report negative infinity, the same value as an
            // unscored slot.
            return index >= 0 && index < actionCount ? actionScores[index] : Double.NEGATIVE_INFINITY;
        }

        public ActionState actionState(int index) {
            return index >= 0 && index < actionCount ? actionStates[index] : ActionState.NON_COMBAT;
        }

        private void beginActions(int count) {
            // The count is clamped to 0..16. Each tracked entry is reset, so slots with no
            // profile, or skipped before scoring, report NON_COMBAT or negative infinity. Entries
            // are indexed by slot, so a profile whose slot is at or above the array length is not
            // recorded.
            actionCount = Math.min(Math.max(0, count), MAX_ACTIONS);
            for (int i = 0; i < actionCount; i++) {
                actionScores[i] = Double.NEGATIVE_INFINITY;
                actionStates[i] = ActionState.NON_COMBAT;
            }
        }
    }

    private AutonomousCombatEvaluator() {
    }

    /**
     * Rejects any null argument. It then derives the raw stance (no smoothing) and the reserve,
     * and scores every available candidate. The preferred range is best.range × stance factor,
     * capped at the personality's base range and floored at 48. Example: BALANCED engaging with a
     * best range of 150 gives 150 × 0.68 = 102, which stays under 132 and over 48.
     */
    public static Decision evaluate(
            CombatSnapshot snapshot,
            List<Candidate> candidates,
            AiStrength strength,
            Personality personality
    ) {
        if (snapshot == null || candidates == null || strength == null || personality == null) {
            throw new IllegalArgumentException("complete autonomous combat context is required");
        }
        Stance stance = stance(snapshot, personality);
        double reserve = colorReserve(snapshot, personality, stance);
        ActionProfile best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (Candidate candidate : candidates) {
            if (candidate == null || !candidate.available()) {
                continue;
            }
            double score = score(snapshot, candidate.profile(), personality, stance, reserve);
            int tie;
            // A score must beat the best by more than 1e-6 to win outright. Scores within 1e-6 go
            // to the lower slot, which keeps the choice independent of list order.
            if (score > bestScore + 1.0e-6) {
                tie = 1;
            } else {
                tie = Math.abs(score - bestScore) <= 1.0e-6
                        && (best == null || candidate.profile().slot() < best.slot()) ? 1 : 0;
            }
            if (tie != 0) {
                best = candidate.profile();
                bestScore = score;
            }
        }
        double defaultRange = basePreferredRange(personality);
        // With nothing available, the Decision still carries the personality's default range, the
        // reserve and the stance, so movement can continue.
        if (best == null) {
            return Decision.none(defaultRange, reserve, stance);
        }
        double stanceFactor = switch (stance) {
            case ENGAGE -> personality == Personality.VANGUARD ? 0.54 : 0.68;
            case KITE -> 0.82;
            case RETREAT -> 0.96;
        };
        double preferredRange = Math.max(
                48.0,
                Math.min(
                        basePreferredRange(personality),
                        best.range() * stanceFactor
                )
        );
        // Retreating always keeps at least 164 units of distance, even when the chosen action is
        // short ranged.
        if (stance == Stance.RETREAT) {
            preferredRange = Math.max(preferredRange, 164.0);
        }
        return new Decision(best.slot(), bestScore, preferredRange, reserve, stance);
    }

    /**
     * Builds a fresh policy from the personality on each call.
     */
    public static void evaluateInto(
            RuntimeContext context,
            ActionProfile[] profiles,
            AiStrength strength,
            Personality personality,
            DecisionBuffer output
    ) {
        evaluateInto(
                context,
                profiles,
                strength,
                personality,
                new AutonomyPolicyWeights(personality),
                output
        );
    }

    /**
     * Computes the raw stance, smooths it against the buffer's previous stance, and derives the
     * reserve from the smoothed one. One pass over the profiles records per-slot states and
     * scores, estimates close-range burst, accumulates a weighted range average and picks the best
     * available action. A second pass sets the blocked flags. All results overwrite the buffer.
     */
    public static void evaluateInto(
            RuntimeContext context,
            ActionProfile[] profiles,
            AiStrength strength,
            Personality personality,
            AutonomyPolicyWeights policy,
            DecisionBuffer output
    ) {
        if (
                context == null
                        || profiles == null
                        || strength == null
                        || personality == null
                        || output == null
        ) {
            throw new IllegalArgumentException("complete reusable autonomous combat context is required");
        }
        Stance stance = stance(context, personality);
        // Smoothing stops the stance from flipping on every small change, and the reserve and
        // scores below use this stabilized value.
        Stance activeStance = stabilizedStance(context, personality, output.stance, stance);
        double reserve = colorReserve(context, personality, activeStance);
        ActionProfile best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        // Per-slot entries must be cleared before the loop, because only the slots seen this call
        // get written.
        output.beginActions(profiles.length);
        double representativeRange = 0;
        double representativeWeight = 0;
        double bestBurst = 0;
        double bestControl = 0;
        for (ActionProfile profile : profiles) {
            if (profile == null) {
                continue;
            }
            int slot = profile.slot();
            // A state is recorded even for profiles that are later skipped, so callers can see why
            // a slot was not used.
            if (slot < output.actionCount) {
                output.actionStates[slot] = actionState(context, profile);
            }
            // Only close-range actions (range 140 or less) in the unlocked kit feed the burst and
            // control estimates. Example: damage 1 and area 0.5 give a burst of 0.65 + 0.4 = 1.05,
            // which clears the 0.85 dash threshold.
            if (context.partOfCombatKit(profile) && profile.range() <= 140.0) {
                double burst = profile.damage() * 0.65
                        + profile.area() * 0.8
                        + profile.control() * 0.35
                        + profile.defense() * 0.5
                        + profile.knockback() * 0.15;
                bestBurst = Math.max(bestBurst, burst);
                bestControl = Math.max(
                        bestControl,
                        profile.area() * 0.8
                                + profile.control() * 0.35
                                + profile.defense() * 0.5
                                + profile.knockback() * 0.15
                );
            }
            // Profiles that fail this check keep their score at negative infinity and add nothing
            // to the range average.
            if (!context.usableForPositioning(profile)) {
                continue;
            }
            double score = score(
                    context,
                    profile,
                    personality,
                    activeStance,
                    reserve,
                    policy
            );
            if (slot < output.actionCount) {
                output.actionScores[slot] = score;
            }
            double availability = context.positioningAvailability(profile);
            // Weight = clamp(score + 1.5, 0.1, 8) × availability. A ready action scoring 0.9
            // weighs 2.4, so with range 200 it adds 480 to the sum. Low scorers still pull
            // slightly through the 0.1 floor.
            double preference = Math.max(0.1, Math.min(8.0, score + 1.5)) * availability;
            representativeRange += profile.range() * preference;
            representativeWeight += preference;
            // Selection uses the same 1e-6 tie rule as evaluate but also requires full
            // availability. An action that only shapes positioning is never chosen.
            boolean tie = Math.abs(score - bestScore) <= 1.0e-6
                    && (best == null || profile.slot() < best.slot());
            if (context.available(profile) && (score > bestScore + 1.0e-6 || tie)) {
                best = profile;
                bestScore = score;
            }
        }
        output.slot = best == null ? -1 : best.slot();
        if (output.slot >= 0 && output.slot < output.actionCount) {
            output.actionStates[output.slot] = ActionState.SELECTED;
        }
        output.score = bestScore;
        output.colorReserve = reserve;
        output.stance = activeStance;
        // The representative range is the weighted mean of usable action ranges, or the base range
        // when nothing was usable.
        double representative = representativeWeight <= 0
                ? basePreferredRange(personality)
                : representativeRange / representativeWeight;
        // Without any usable action the base range is used directly, so no 164 retreat floor
        // applies in that case.
        output.preferredRange = representativeWeight <= 0
                ? representative
                : preferredRange(representative, personality, activeStance);
        // Outside retreat, the bot keeps slightly inside its actions' reach, at no more than
        // representative - 8 and no less than 40. Example: BALANCED engaging at representative 50
        // gives 52.95 from preferredRange, which is capped to 42.
        if (activeStance != Stance.RETREAT && representativeWeight > 0) {
            output.preferredRange = Math.min(
                    output.preferredRange,
                    Math.max(40, representative - 8)
            );
        }
        // A dash is suggested only when engaging and healthy (survivability of at least 0.55),
        // under low threat (below 0.28), holding strong close-range burst, and facing at most two
        // enemies unless the kit has enough crowd control.
        output.pursuitDashRecommended = context.dashReady()
                && activeStance == Stance.ENGAGE
                && effectiveSurvivability(context) >= 0.55
                && context.threatUrgency() < 0.28
                && bestBurst >= 0.85
                && (context.nearbyEnemies() <= 2 || bestControl >= 0.55);
        output.reasons = decisionReasons(context, reserve, best);
        // Flags turns where smoothing held a stance different from what the raw thresholds gave.
        if (activeStance != stance) output.reasons |= REASON_STANCE_COMMITMENT;
        output.healthRatio = context.healthRatio();
        output.colorRatio = context.colorRatio();
        output.threatUrgency = context.threatUrgency();
        output.nearbyEnemies = context.nearbyEnemies();
        // The blocked flags are recomputed every call. Among in-range combat actions, cooldown
        // takes precedence, and resource blocking is flagged only for ready, paid actions that are
        // unaffordable.
        output.resourceBlocked = false;
        output.cooldownBlocked = false;
        for (ActionProfile profile : profiles) {
            if (profile == null || !profile.combatAction() || !context.inRange(profile)) {
                continue;
            }
            if (!context.ready(profile)) {
                output.cooldownBlocked = true;
            } else if (!profile.free() && !context.affordable(profile)) {
                output.resourceBlocked = true;
            }
        }
    }

    /**
     * A slot past the context arrays, or one not unlocked, reads as LOCKED before its combat flag
     * is even checked.
     */
    private static ActionState actionState(
            RuntimeContext context,
            ActionProfile profile
    ) {
        int slot = profile.slot();
        if (slot < 0 || slot >= context.unlocked.length || !context.unlocked[slot]) {
            return ActionState.LOCKED;
        }
        if (!profile.combatAction()) {
            return ActionState.NON_COMBAT;
        }
        if (!context.ready[slot]) {
            return ActionState.COOLDOWN;
        }
        if (!context.affordable[slot]) {
            return ActionState.COLOR;
        }
        if (!context.allowColorSpend && !profile.free()) {
            return ActionState.COLOR_RESERVE;
        }
        if (!context.inRange[slot]) {
            return ActionState.RANGE;
        }
        return ActionState.AVAILABLE;
    }

    /**
     * Adds hysteresis. From ENGAGE, or with no previous stance, the raw stance is returned.
     * Leaving RETREAT needs survivability above the retreat line + crowd + 0.08 and urgency below
     * 0.62, instead of 0.82, and it can drop straight to ENGAGE. From KITE, only a raw RETREAT
     * overrides kiting.
     */
    private static Stance stabilizedStance(
            CombatView snapshot,
            Personality personality,
            Stance previous,
            Stance raw
    ) {
        if (previous == null || previous == Stance.ENGAGE) {
            return raw;
        }
        double retreat = personality == Personality.SURVIVOR ? 0.38 : 0.29;
        double kite = kiteHealth(personality);
        // Each enemy beyond the first adds a fifth of the weight, up to six enemies. The weight is
        // 0.07 with a dash ready and 0.18 without, so three enemies without a dash pad by 0.072.
        double crowd = unit((snapshot.nearbyEnemies() - 1.0) / 5.0) * (snapshot.dashReady() ? 0.07 : 0.18);
        double survivability = effectiveSurvivability(snapshot);
        if (previous == Stance.RETREAT) {
            return survivability <= retreat + crowd + 0.08
                    || snapshot.threatUrgency() >= 0.62
                    ? Stance.RETREAT
                    : survivability <= kite + crowd + 0.06
                    || snapshot.threatUrgency() >= 0.30
                    ? Stance.KITE
                    : Stance.ENGAGE;
        }
        if (raw == Stance.RETREAT) {
            return Stance.RETREAT;
        }
        // Keep kiting until survivability and threat clear a wider margin than the raw thresholds.
        return survivability <= kite + crowd + 0.06
                || snapshot.threatUrgency() >= 0.30
                ? Stance.KITE
                : Stance.ENGAGE;
    }

    /**
     * Starts from the caller's threat mask and adds situational bits using fixed thresholds. The
     * color test depends on the reserve computed for this decision.
     */
    private static int decisionReasons(CombatView snapshot, double colorReserve, ActionProfile selected) {
        int mask = snapshot.threatReasons();
        if (snapshot.healthRatio() <= 0.58) mask |= REASON_LOW_HEALTH;
        // Generic pressure is reported only when urgency is noticeable and no specific pressure
        // source is already flagged.
        if (snapshot.threatUrgency() >= 0.14 && (mask & (REASON_FIELD_PRESSURE | REASON_TELEGRAPH_PRESSURE | REASON_ENTITY_PRESSURE)) == 0) {
            mask |= REASON_GENERIC_PRESSURE;
        }
        if (snapshot.hostileStatus()) mask |= REASON_HOSTILE_STATUS;
        // Color counts as low once it is within 0.08 of the reserve line.
        if (snapshot.colorRatio() <= colorReserve + 0.08) mask |= REASON_COLOR_RESERVE;
        if (snapshot.nearbyEnemies() >= 4) mask |= REASON_DENSE_PACK;
        if (snapshot.priorityTarget()) mask |= REASON_PRIORITY_TARGET;
        if (snapshot.geometryOpportunity() >= 0.25) mask |= REASON_GEOMETRY_OPPORTUNITY;
        if (selected == null) mask |= REASON_NO_ACTION;
        return mask;
    }

    private static double preferredRange(
            ActionProfile profile,
            Personality personality,
            Stance stance
    ) {
        return preferredRange(profile.range(), personality, stance);
    }

    /**
     * evaluateInto passes the representative action range here, not the target distance. The
     * result is 85% of range × stance factor plus 15% of the personality's base range, at least
     * 48. Example: BALANCED engaging at 100 gives 66.3 + 19.8 = 86.1.
     */
    private static double preferredRange(
            double targetDistance,
            Personality personality,
            Stance stance
    ) {
        double factor = switch (stance) {
            case ENGAGE -> personality == Personality.VANGUARD ? 0.58 : 0.78;
            case KITE -> 0.9;
            case RETREAT -> 1.0;
        };
        double personalityRange = basePreferredRange(personality);
        double adaptiveRange = Math.max(48.0, targetDistance * factor * 0.85 + personalityRange * 0.15);
        if (stance == Stance.RETREAT) {
            adaptiveRange = Math.max(adaptiveRange, 164.0);
        }
        return adaptiveRange;
    }

    /**
     * Used by evaluate, which builds a fresh policy for each candidate.
     */
    private static double score(
            CombatView snapshot,
            ActionProfile action,
            Personality personality,
            Stance stance,
            double colorReserve
    ) {
        return score(
                snapshot,
                action,
                personality,
                stance,
                colorReserve,
                new AutonomyPolicyWeights(personality)
        );
    }

    /**
     * Starts at 0.35 and adds each feature × policy weight × a situational factor, with setup
     * subtracted under threat. Color-cost penalties follow, then the free or priority bonus, then
     * a personality bonus. The result is unbounded and can be negative.
     */
    private static double score(
            CombatView snapshot,
            ActionProfile action,
            Personality personality,
            Stance stance,
            double colorReserve,
            AutonomyPolicyWeights policy
    ) {
        // Enemy pressure is 0 with one enemy, 1 with five or more, and 0.5 with three.
        double enemyPressure = unit((snapshot.nearbyEnemies() - 1.0) / 4.0);
        // Example: survivability 0.5, urgency 0.2, no hostile status gives 0.41 + 0.144 = 0.554.
        double danger = unit(
                (1.0 - effectiveSurvivability(snapshot)) * 0.82
                        + snapshot.threatUrgency() * 0.72
                        + (snapshot.hostileStatus() ? 0.18 : 0.0)
        );
        double priority = snapshot.priorityTarget() ? 1.0 : 0.0;
        double score = 0.35
                + action.damage()
                * policy.value(AutonomyPolicyWeights.Feature.DAMAGE)
                * (0.92 + priority * 0.42)
                + action.area()
                * policy.value(AutonomyPolicyWeights.Feature.AREA)
                * enemyPressure
                * 1.72
                + action.defense()
                * policy.value(AutonomyPolicyWeights.Feature.DEFENSE)
                * (0.30 + danger * 2.35 + enemyPressure * 0.90 + (snapshot.hostileStatus() ? 0.85 : 0.0))
                + action.control()
                * policy.value(AutonomyPolicyWeights.Feature.CONTROL)
                * (0.28 + danger * 0.82 + enemyPressure * 0.42)
                + action.mobility()
                * policy.value(AutonomyPolicyWeights.Feature.MOBILITY)
                * (snapshot.threatUrgency() * 1.75 + (stance == Stance.RETREAT ? 0.85 : 0))
                + action.knockback()
                * policy.value(AutonomyPolicyWeights.Feature.KNOCKBACK)
                * (0.22 + snapshot.geometryOpportunity() * (1.05 + snapshot.knockbackBuildAffinity() * 1.35))
                + action.geometry()
                * policy.value(AutonomyPolicyWeights.Feature.GEOMETRY)
                * (0.18 + snapshot.geometryBuildAffinity() * 0.88 + enemyPressure * 0.34)
                + action.firingLane()
                * policy.value(AutonomyPolicyWeights.Feature.FIRING_LANE)
                * 0.12
                + action.persistence()
                * policy.value(AutonomyPolicyWeights.Feature.PERSISTENCE)
                * (0.12 + enemyPressure * 0.28 + priority * 0.38)
                - action.setup()
                * policy.value(AutonomyPolicyWeights.Feature.SETUP)
                * snapshot.threatUrgency()
                * 0.38;

        // Scarcity grows from 1.1 on a full bar to 3.7 on an empty one. At half color, a cost of
        // 0.2 yields a penalty of 0.48 before the efficiency weight.
        double remaining = snapshot.colorRatio() - action.colorCostRatio();
        double scarcity = 1.1 + (1.0 - snapshot.colorRatio()) * 2.6;
        double costPenalty = action.colorCostRatio() * scarcity;
        if (!action.free()) {
            score -= costPenalty * policy.value(AutonomyPolicyWeights.Feature.EFFICIENCY);
        }
        // Area actions are discouraged against one or two enemies without a priority target. Area
        // 0.6 at cost 0.2 loses 0.68 + 0.192 = 0.872.
        if (!snapshot.priorityTarget() && snapshot.nearbyEnemies() <= 2 && action.area() > 0.45) {
            score -= action.colorCostRatio() * 3.4 + action.area() * 0.32;
        }
        // Spending below the reserve costs extra unless the action is clearly defensive or mobile.
        // Example: reserve 0.24, color 0.3 and cost 0.2 leave 0.1 remaining, for a penalty of 0.14
        // × 5 + 0.42 = 1.12.
        if (remaining < colorReserve
                && action.defense() < 0.55
                && action.mobility() < 0.55) {
            score -= (colorReserve - remaining) * 5.0 + 0.42;
        }
        // While retreating, actions that neither protect nor move are pushed down.
        if (stance == Stance.RETREAT && action.defense() < 0.35 && action.mobility() < 0.35) {
            score -= action.colorCostRatio() * 2.4 + 0.28;
        }
        // Free actions get a flat bonus, so they win over similar paid ones.
        if (action.free()) {
            score += 0.4;
        } else if (snapshot.priorityTarget() && snapshot.colorRatio() >= 0.72) {
            // With a well-filled color bar, costly actions against a priority target are rewarded.
            score += action.colorCostRatio() * 2.2
                    + Math.min(0.45, action.persistence() * 0.12);
        }
        // The switch must cover every personality, so adding one requires a case here and in each
        // switch below.
        score += switch (personality) {
            case SURVIVOR -> action.defense() * 0.52 + action.control() * 0.22;
            case BALANCED -> (action.damage() + action.defense() + action.control()) * 0.10;
            case VANGUARD -> action.damage() * 0.34 + action.knockback() * 0.28;
            case SKIRMISHER -> action.mobility() * 0.42 + action.control() * 0.18;
        };
        return score;
    }

    /**
     * Retreat when survivability is at or below the retreat line plus crowd padding, or urgency is
     * at least 0.82. Kite at the kite line plus padding, or urgency of at least 0.46. Example:
     * SURVIVOR with one enemy and health 0.45 kites, since 0.45 is above 0.38 but at most 0.52.
     */
    private static Stance stance(CombatView snapshot, Personality personality) {
        double retreatAt = personality == Personality.SURVIVOR ? 0.38 : 0.29;
        double kiteAt = kiteHealth(personality);
        double crowdPadding = unit((snapshot.nearbyEnemies() - 1.0) / 5.0) * (snapshot.dashReady() ? 0.07 : 0.18);
        double survivability = effectiveSurvivability(snapshot);
        return survivability <= retreatAt + crowdPadding
                || snapshot.threatUrgency() >= 0.82
                ? Stance.RETREAT
                : survivability <= kiteAt + crowdPadding
                || snapshot.threatUrgency() >= 0.46
                ? Stance.KITE
                : Stance.ENGAGE;
    }

    /**
     * Shared by stance() and stabilizedStance, so changing a value moves both the raw and the held
     * kite thresholds.
     */
    private static double kiteHealth(Personality personality) {
        return switch (personality) {
            case SURVIVOR -> 0.52;
            case BALANCED -> 0.42;
            case VANGUARD -> 0.30;
            case SKIRMISHER -> 0.46;
        };
    }

    /**
     * Health plus 0.85 × buffer plus a renewable share (0.20 with a dash, 0.12 without), capped at
     * 1. Example: 0.4 + 0.17 + 0.1 = 0.67.
     */
    private static double effectiveSurvivability(CombatView snapshot) {
        double renewableWeight = snapshot.dashReady() ? 0.20 : 0.12;
        return unit(
                snapshot.healthRatio()
                        + snapshot.defenseBuffer() * 0.85
                        + snapshot.renewableDefense() * renewableWeight
        );
    }

    /**
     * The base reserve rises with kiting or retreat and with hostile status. Priority-target and
     * crowd discounts apply only when no hostile status is active. Example: VANGUARD retreating
     * while hostile gives 0.14 + 0.18 + 0.12 = 0.44.
     */
    private static double colorReserve(
            CombatView snapshot,
            Personality personality,
            Stance stance
    ) {
        double reserve = switch (personality) {
            case SURVIVOR -> 0.34;
            case BALANCED -> 0.24;
            case VANGUARD -> 0.14;
            case SKIRMISHER -> 0.22;
        };
        if (stance == Stance.KITE) {
            reserve += 0.08;
        }
        if (stance == Stance.RETREAT) {
            reserve += 0.18;
        }
        if (snapshot.hostileStatus()) {
            reserve += 0.12;
        } else {
            if (snapshot.priorityTarget()) {
                reserve -= 0.10;
            }
            if (snapshot.nearbyEnemies() >= 5) {
                reserve -= 0.06;
            }
        }
        return unit(reserve);
    }

    /**
     * Default distances, used when no action is chosen or usable and blended into preferredRange.
     */
    private static double basePreferredRange(Personality personality) {
        return switch (personality) {
            case SURVIVOR -> 168;
            case BALANCED -> 132;
            case VANGUARD -> 86;
            case SKIRMISHER -> 196;
        };
    }

    /**
     * NaN and both infinities map to 0, so +infinity does not clamp to 1.
     */
    private static double unit(double value) {
        return Double.isFinite(value) ? Math.max(0.0, Math.min(1.0, value)) : 0;
    }

    /**
     * Feature strengths are limited to 0..3, and non-finite values become 0.
     */
    private static double feature(double value) {
        return Double.isFinite(value) ? Math.max(0.0, Math.min(3.0, value)) : 0;
    }

    /**
     * Non-finite values become 0; there is no upper limit.
     */
    private static double nonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0, value) : 0;
    }
}
