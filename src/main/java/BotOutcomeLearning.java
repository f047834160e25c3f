/*
 * Credits outcomes to up to six action slots and feeds the results into policy weights. The first
 * cast on a slot opens a 240-tick window; each cast charges a small cost penalty and adds the
 * decision's feature row. Damage dealt adds to the casting slot's reward, and damage taken is
 * shared as a penalty across all open slots. When a window expires (checked during cast or
 * advance) or finishAll runs, the slot's average reward is squashed with tanh and compared with a
 * running baseline, and that advantage goes to weights.observe together with the averaged features
 * when learning is on.
 */
import dev.branolio.simulation.autonomy.AutonomyPolicyWeights;

import java.util.Arrays;

final class BotOutcomeLearning {
    static final int WINDOW_TICKS = 240;
    private static final int SLOTS = 6;
    private static final int FEATURES = AutonomyPolicyWeights.Feature.values().length;

    private final long[] opened = new long[SLOTS];
    private final int[] casts = new int[SLOTS];
    private final double[] reward = new double[SLOTS];
    private final double[] baseline = new double[SLOTS];
    private final double[][] features = new double[SLOTS][FEATURES];
    /**
     * These count damage events that were credited to an open slot and those that were not.
     */
    long creditedHits;
    long uncreditedHits;

    void clear() {
        Arrays.fill(casts, 0);
        Arrays.fill(reward, 0.0);
        Arrays.fill(baseline, 0.0);
        for (double[] row : features) Arrays.fill(row, 0.0);
        uncreditedHits = 0L;
        creditedHits = 0L;
    }

    void cast(int slot, long tick, double cost, double[] rowFeatures,
              AutonomyPolicyWeights weights, boolean learn) {
        // Expired windows are closed first, so a slot whose window has lapsed reopens at this
        // tick.
        advance(tick, weights, learn);
        if (slot < 0 || slot >= SLOTS) return;
        if (casts[slot]++ == 0) opened[slot] = tick;
        // The penalty is 0.45 × cost, capped at 0.35, and a negative cost charges nothing. For
        // example, cost 0.5 charges 0.225 and cost 1 charges 0.35.
        reward[slot] -= Math.min(0.35, Math.max(0.0, cost) * 0.45);
        // rowFeatures needs at least FEATURES entries.
        for (int feature = 0; feature < FEATURES; feature++) features[slot][feature] += rowFeatures[feature];
    }

    void damage(int slot, double damage) {
        // Written as a negated comparison, so NaN is also rejected.
        if (!(damage > 0.0)) return;
        if ((slot >= 0 && slot < SLOTS) && casts[slot] != 0) {
            reward[slot] += damage;
            creditedHits++;
        } else {
            uncreditedHits++;
        }
    }

    void taken(double damage) {
        int active = 0;
        for (int count : casts) if (count > 0) active++;
        if (active == 0) return;
        for (int slot = 0; slot < SLOTS; slot++) {
            // The penalty is 0.72 × damage split evenly across open slots; for example, 10 damage
            // with two open slots takes 3.6 from each.
            if (casts[slot] > 0) reward[slot] -= Math.max(0.0, damage) * 0.72 / active;
        }
    }

    void advance(long tick, AutonomyPolicyWeights weights, boolean learn) {
        for (int slot = 0; slot < SLOTS; slot++) {
            if (casts[slot] > 0 && tick - opened[slot] >= WINDOW_TICKS) finish(slot, weights, learn);
        }
    }

    void finishAll(AutonomyPolicyWeights weights, boolean learn) {
        for (int slot = 0; slot < SLOTS; slot++) {
            if (casts[slot] > 0) finish(slot, weights, learn);
        }
    }
    private void finish(int slot, AutonomyPolicyWeights weights, boolean learn) {
        // For example, a reward of 2 over 4 casts averages 0.5, and tanh of that is about 0.462.
        // With a baseline of 0, the advantage is 0.462 and the baseline moves to about 0.058.
        double average = reward[slot] / casts[slot];
        double signal = Math.tanh(average);
        double advantage = signal - baseline[slot];
        // The baseline is a moving average with rate 1/8 that carries over from window to window
        // and is updated even when learning is off.
        baseline[slot] += advantage * (1.0 / 8.0);
        // The summed features are divided by the cast count, so observe receives the average
        // feature row for the window.
        for (int feature = 0; feature < FEATURES; feature++) features[slot][feature] /= casts[slot];
        if (learn) weights.observe(advantage, features[slot]);
        casts[slot] = 0;
        reward[slot] = 0.0;
        Arrays.fill(features[slot], 0.0);
    }
}
