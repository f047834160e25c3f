/*
 * Accumulates one player's autonomous-combat counters from a stream of record calls and turns them
 * into immutable snapshots and a text report. recordDecision or recordNavigationStall must run
 * first: until one of them sets the active flag, threat, cast, damage, damage-taken and defeat
 * records are ignored. Decisions feed running totals, six per-slot arrays and a 64-entry ring of
 * recent samples kept as parallel primitive arrays. Casts remember their slot and tick so that
 * later unattributed damage can be credited to them. snapshot copies all of this into records, and
 * formatParty prints a list of snapshots using the reward and ratios those records derive.
 */
package dev.branolio.simulation.autonomy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Decision and outcome ledger for autonomous combat. The records compare what
 * the planner predicted with what was actually spent in Color, escaped danger
 * or destroyed geometry.
 */
public final class AutonomousRewardTelemetry {
    /**
     * Valid slot indices are 0 to 5; decisions outside that range count as no-action, and casts
     * outside it are dropped.
     */
    private static final int ACTION_SLOTS = 6;
    private static final int RECENT_DECISIONS = 64;
    /**
     * Dedupe window in ticks: a repeated decision exactly 15 ticks after the last counted one is
     * counted again.
     */
    private static final long DECISION_SAMPLE_TICKS = 15L;
    /**
     * Damage with no slot arriving at most 240 ticks after the last cast is credited to that
     * cast's slot.
     */
    private static final long ACTION_CREDIT_TICKS = 8L * 30L;

    public record SlotSnapshot(
            int slot,
            long decisions,
            long casts,
            double predictedScore,
            double colorSpent,
            double damage,
            double geometryDamage
    ) {
        /**
         * Spend at or below 0.001 returns raw damage instead of dividing, e.g. 50 damage with 0
         * Color gives 50, and with 25 Color gives 2.
         */
        public double damagePerColor() {
            return colorSpent <= 0.001 ? damage : damage / colorSpent;
        }
    }

    /**
     * One entry of the recent-decision ring; health, Color and threat come back widened from the
     * floats they were stored as.
     */
    public record DecisionSample(
            long tick,
            int slot,
            double predictedScore,
            AutonomousCombatEvaluator.Stance stance,
            int reasons,
            double healthRatio,
            double colorRatio,
            double threatUrgency,
            int nearbyEnemies
    ) {}

    public record Snapshot(
            long playerId,
            long decisions,
            long noActionDecisions,
            long casts,
            long kiteDecisions,
            long retreatDecisions,
            long threatEscapes,
            long defeats,
            long combatEvaluations,
            long resourceBlockedEvaluations,
            long cooldownBlockedEvaluations,
            long navigationStalls,
            double predictedScore,
            double colorSpent,
            double damage,
            double geometryDamage,
            double damageTaken,
            List<SlotSnapshot> slots,
            List<DecisionSample> recent
    ) {
        /**
         * Copies both lists so a snapshot never shares the caller's lists; List.copyOf rejects
         * null lists and null elements.
         */
        public Snapshot {
            slots = List.copyOf(slots);
            recent = List.copyOf(recent);
        }

        /**
         * Geometry damage is already included in damage, so it weighs 1.55 in total. Example: 100
         * damage, 20 geometry, 1 escape, 50 Color, 30 taken, no defeats or stalls gives 100 + 11 +
         * 18 - 36 - 20.4 = 72.6.
         */
        public double realizedReward() {
            return damage + geometryDamage * 0.55 + threatEscapes * 18.0
                    - colorSpent * 0.72 - damageTaken * 0.68
                    - defeats * 140.0 - navigationStalls * 24.0;
        }

        public double damagePerColor() {
            return colorSpent <= 0.001 ? damage : damage / colorSpent;
        }

        /**
         * Fraction of evaluations blocked by resources, 0 when there were none.
         */
        public double resourcePressure() {
            return ratio(resourceBlockedEvaluations, combatEvaluations);
        }

        public double cooldownPressure() {
            return ratio(cooldownBlockedEvaluations, combatEvaluations);
        }
    }

    /**
     * Per-slot totals indexed by slot number, read back in snapshot.
     */
    private final long[] slotDecisions = new long[ACTION_SLOTS];
    private final long[] slotCasts = new long[ACTION_SLOTS];
    private final double[] slotPredictedScore = new double[ACTION_SLOTS];
    private final double[] slotColorSpent = new double[ACTION_SLOTS];
    private final double[] slotDamage = new double[ACTION_SLOTS];
    private final double[] slotGeometryDamage = new double[ACTION_SLOTS];

    /**
     * Parallel ring of recent decisions, written at recentWrite; stance, health, Color, threat and
     * enemy count are narrowed to save space.
     */
    private final long[] recentTick = new long[RECENT_DECISIONS];
    private final int[] recentSlot = new int[RECENT_DECISIONS];
    private final double[] recentScore = new double[RECENT_DECISIONS];
    private final byte[] recentStance = new byte[RECENT_DECISIONS];
    private final int[] recentReasons = new int[RECENT_DECISIONS];
    private final float[] recentHealth = new float[RECENT_DECISIONS];
    private final float[] recentColor = new float[RECENT_DECISIONS];
    private final float[] recentThreat = new float[RECENT_DECISIONS];
    private final short[] recentEnemies = new short[RECENT_DECISIONS];
    /**
     * Set by the first decision or navigation stall; gates the outcome recorders.
     */
    private boolean active;

    private long decisions;
    private long noActionDecisions;
    private long casts;
    private long kiteDecisions;
    private long retreatDecisions;
    private long threatEscapes;
    private long defeats;
    private long combatEvaluations;
    private long resourceBlockedEvaluations;
    private long cooldownBlockedEvaluations;
    private long navigationStalls;
    private double predictedScore;
    private double colorSpent;
    private double damage;
    private double geometryDamage;
    private double damageTaken;
    /**
     * Sentinels that no real decision signature or cast can match before the first record.
     */
    private long lastDecisionTick = Long.MIN_VALUE;
    private int lastDecisionSignature = Integer.MIN_VALUE;
    private long lastCastTick = Long.MIN_VALUE;
    private int lastCastSlot = -1;
    /**
     * Starts at 0, so the first threat reading can never count as an escape.
     */
    private double previousThreat;
    /**
     * Next ring slot to overwrite, and the number of valid entries, capped at 64.
     */
    private int recentWrite;
    private int recentSize;

    public void recordDecision(long tick, AutonomousCombatEvaluator.DecisionBuffer buffer) {
        if (buffer == null) return;
        active = true;
        // Evaluations and blocked counts are incremented before the dedupe check, so the pressure
        // ratios include repeats that are not counted as decisions.
        combatEvaluations++;
        if (buffer.resourceBlocked()) resourceBlockedEvaluations++;
        if (buffer.cooldownBlocked()) cooldownBlockedEvaluations++;
        int slot = buffer.slot();
        // Example: slot 2, stance ordinal 1 and reasons 4 give 62 + 17 + 4 = 83.
        int signature = slot * 31 + buffer.stance().ordinal() * 17 + buffer.reasons();
        // Identical decisions repeated within the sample window are only counted once.
        if (signature == lastDecisionSignature
                && tick - lastDecisionTick < DECISION_SAMPLE_TICKS) return;
        // The window runs from the last counted decision, so a decision repeated every tick is
        // counted at ticks 0, 15, 30 and so on.
        lastDecisionTick = tick;
        lastDecisionSignature = signature;
        decisions++;
        // Negative or out-of-range slots are no-action decisions and add no predicted score.
        if (slot >= 0 && slot < ACTION_SLOTS) {
            slotDecisions[slot]++;
            // finite turns NaN or infinite scores into 0 so the sums stay usable.
            slotPredictedScore[slot] += finite(buffer.score());
            predictedScore += finite(buffer.score());
        } else noActionDecisions++;
        switch (buffer.stance()) {
            case KITE -> kiteDecisions++;
            case RETREAT -> retreatDecisions++;
            default -> {}
        }
        // Once 64 entries exist, each write overwrites the oldest sample.
        recentTick[recentWrite] = tick;
        recentSlot[recentWrite] = slot;
        recentScore[recentWrite] = finite(buffer.score());
        // The stance ordinal is stored as a byte and turned back into a Stance in snapshot.
        recentStance[recentWrite] = (byte) buffer.stance().ordinal();
        recentReasons[recentWrite] = buffer.reasons();
        recentHealth[recentWrite] = (float) buffer.healthRatio();
        recentColor[recentWrite] = (float) buffer.colorRatio();
        recentThreat[recentWrite] = (float) buffer.threatUrgency();
        // Enemy counts above Short.MAX_VALUE are clamped before narrowing to short.
        recentEnemies[recentWrite] = (short) Math.min(Short.MAX_VALUE, buffer.nearbyEnemies());
        recentWrite = (recentWrite + 1) % RECENT_DECISIONS;
        recentSize = Math.min(RECENT_DECISIONS, recentSize + 1);
    }

    /**
     * An escape needs a clamped threat of at least 0.46 followed directly by one of at most 0.14:
     * 0.6 then 0.1 counts, while 0.6, 0.3, 0.1 does not.
     */
    public void recordThreat(long tick, double threat) {
        if (!active) return;
        double unit = unit(threat);
        if (previousThreat >= 0.46 && unit <= 0.14) threatEscapes++;
        previousThreat = unit;
    }

    public void recordCast(long tick, int slot, double colorCost) {
        if (!active || slot < 0 || slot >= ACTION_SLOTS) return;
        casts++;
        slotCasts[slot]++;
        // Negative or non-finite costs are recorded as zero spend, but the cast is still counted.
        double spent = Math.max(0.0, finite(colorCost));
        colorSpent += spent;
        slotColorSpent[slot] += spent;
        // Remembered so that recordDamage can credit unattributed damage to this slot.
        lastCastTick = tick;
        lastCastSlot = slot;
    }

    public void recordDamage(long tick, int slot, double amount, boolean geometry) {
        if (!active) return;
        double clamped = Math.max(0.0, finite(amount));
        // Zero, negative or non-finite damage is ignored entirely.
        if (clamped <= 0.0) return;
        // Unattributed damage shortly after a cast is credited to that cast's slot.
        if (slot < 0 && tick - lastCastTick <= ACTION_CREDIT_TICKS) slot = lastCastSlot;
        // Totals include all damage, even damage that ends up with no slot.
        damage += clamped;
        if (geometry) geometryDamage += clamped;
        if (slot >= 0 && slot < ACTION_SLOTS) {
            slotDamage[slot] += clamped;
            if (geometry) slotGeometryDamage[slot] += clamped;
        }
    }

    public void recordDamageTaken(double amount) {
        if (active) damageTaken += Math.max(0.0, finite(amount));
    }

    public void recordDefeat() {
        if (active) defeats++;
    }

    /**
     * A stall activates the ledger even if no decision was ever recorded, so later outcomes start
     * counting.
     */
    public void recordNavigationStall() {
        active = true;
        navigationStalls++;
    }

    public long combatEvaluations() {
        return combatEvaluations;
    }

    public double resourcePressure() {
        return ratio(resourceBlockedEvaluations, combatEvaluations);
    }

    public double cooldownPressure() {
        return ratio(cooldownBlockedEvaluations, combatEvaluations);
    }

    public Snapshot snapshot(long playerId) {
        ArrayList<SlotSnapshot> slotList = new ArrayList<>(ACTION_SLOTS);
        for (int i = 0; i < ACTION_SLOTS; i++) {
            slotList.add(new SlotSnapshot(
                    i,
                    slotDecisions[i],
                    slotCasts[i],
                    slotPredictedScore[i],
                    slotColorSpent[i],
                    slotDamage[i],
                    slotGeometryDamage[i]
            ));
        }
        ArrayList<DecisionSample> recentList = new ArrayList<>(recentSize);
        // Index of the oldest sample: with write 3 and size 64 it is 3; with write 5 and size 5 it
        // is 0.
        int start = Math.floorMod(recentWrite - recentSize, RECENT_DECISIONS);
        for (int i = 0; i < recentSize; i++) {
            int index = (start + i) % RECENT_DECISIONS;
            recentList.add(new DecisionSample(
                    recentTick[index],
                    recentSlot[index],
                    recentScore[index],
                    AutonomousCombatEvaluator.Stance.values()[recentStance[index]],
                    recentReasons[index],
                    recentHealth[index],
                    recentColor[index],
                    recentThreat[index],
                    recentEnemies[index]
            ));
        }
        return new Snapshot(
                playerId,
                decisions,
                noActionDecisions,
                casts,
                kiteDecisions,
                retreatDecisions,
                threatEscapes,
                defeats,
                combatEvaluations,
                resourceBlockedEvaluations,
                cooldownBlockedEvaluations,
                navigationStalls,
                predictedScore,
                colorSpent,
                damage,
                geometryDamage,
                damageTaken,
                slotList,
                recentList
        );
    }

    /**
     * Null or empty input gives a fixed message; otherwise one line per snapshot, with slot
     * details appended after the totals.
     */
    public static String formatParty(List<Snapshot> snapshots) {
        if (snapshots == null || snapshots.isEmpty()) return "No autonomous combat decisions recorded.";
        StringBuilder builder = new StringBuilder(512);
        for (Snapshot snapshot : snapshots) {
            if (builder.length() > 0) builder.append('\n');
            builder.append("P").append(snapshot.playerId())
                    .append(" decisions=").append(snapshot.decisions())
                    .append(" casts=").append(snapshot.casts())
                    .append(" reward=").append(decimal(snapshot.realizedReward()))
                    .append(" damage/color=").append(decimal(snapshot.damagePerColor()))
                    .append(" dealt=").append(decimal(snapshot.damage()))
                    .append(" geometry=").append(decimal(snapshot.geometryDamage()))
                    .append(" taken=").append(decimal(snapshot.damageTaken()))
                    .append(" escape=").append(snapshot.threatEscapes())
                    .append(" kite/retreat=").append(snapshot.kiteDecisions()).append('/').append(snapshot.retreatDecisions())
                    .append(" resource/cooldown=").append(decimal(snapshot.resourcePressure())).append('/').append(decimal(snapshot.cooldownPressure()))
                    .append(" stalls=").append(snapshot.navigationStalls())
                    .append(" deaths=").append(snapshot.defeats());
            for (SlotSnapshot slotSnapshot : snapshot.slots()) {
                // Slots never cast are left out, and slot labels are 1-based.
                if (slotSnapshot.casts() <= 0L) continue;
                builder.append(" | s").append(slotSnapshot.slot() + 1)
                        .append(" c").append(slotSnapshot.casts())
                        .append(" dpc=").append(decimal(slotSnapshot.damagePerColor()))
                        .append(" geom=").append(decimal(slotSnapshot.geometryDamage()));
            }
        }
        return builder.toString();
    }

    private static String decimal(double value) {
        // Locale.ROOT keeps '.' as the decimal separator whatever the default locale.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static double ratio(long numerator, long denominator) {
        // A zero or negative denominator yields 0 rather than NaN or infinity.
        return denominator <= 0L ? 0.0 : (double) numerator / denominator;
    }

    /**
     * Clamps to [0, 1], with non-finite input treated as 0.
     */
    private static double unit(double value) {
        return Math.max(0.0, Math.min(1.0, finite(value)));
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }
}
