/*
 * Runs a fixed number of headless episodes one after another and tallies their outcomes and tick
 * counts. For each index, run derives a seed from the base seed with episodeSeed, asks the
 * caller's factory for an Episode, drives it through one shared HeadlessSessionRunner and records
 * an EpisodeResult. Completed, stopped and tick-limited counts plus the summed ticks go into the
 * batch Result, which computes its throughput and completion rate on request.
 */
package dev.branolio.simulation;

import java.util.ArrayList;
import java.util.List;

/** Runs bounded, independent headless episodes and aggregates their deterministic evidence. */
public final class HeadlessBatchRunner {
    /**
     * Bundles the three inputs HeadlessSessionRunner.run needs, and rejects any null so run can
     * pass them straight through.
     */
    public record Episode<S>(
            AuthoritativeGameSession<S> session,
            HeadlessSessionRunner.Scenario scenario,
            HeadlessSessionRunner.Options options
    ) {
        public Episode {
            if (session == null || scenario == null || options == null) {
                throw new IllegalArgumentException("complete headless episode configuration is required");
            }
        }
    }

    @FunctionalInterface
    public interface EpisodeFactory<S> {
        /**
         * Receives the index and the seed produced by episodeSeed; returning null makes run throw
         * IllegalStateException for that index.
         */
        Episode<S> create(int episodeIndex, long episodeSeed);
    }

    public record EpisodeResult(
            int episodeIndex,
            long episodeSeed,
            HeadlessSessionRunner.Result result
    ) {
        public EpisodeResult {
            // Only the index sign and the result are checked; any seed value is accepted.
            if (episodeIndex < 0 || result == null) throw new IllegalArgumentException("valid episode result is required");
        }
    }

    public record Result(
            long baseSeed,
            List<EpisodeResult> episodes,
            int completed,
            int stopped,
            int tickLimits,
            long totalTicks,
            long elapsedNanos
    ) {
        public Result {
            // List.copyOf makes the list unmodifiable and throws NullPointerException on a null
            // list or element.
            episodes = List.copyOf(episodes);
        }

        public double ticksPerSecond() {
            // Example: 6_000 ticks over 2_000_000_000 ns gives 3000.0 ticks per second; run always
            // passes at least 1 ns.
            return elapsedNanos <= 0 ? 0.0 : totalTicks * 1_000_000_000.0 / elapsedNanos;
        }

        public double completionRate() {
            // Example: 3 completed out of 4 episodes gives 0.75; an empty list gives 0.0 instead
            // of NaN.
            return episodes.isEmpty() ? 0.0 : completed / (double) episodes.size();
        }
    }

    public <S> Result run(
            long baseSeed,
            int episodeCount,
            EpisodeFactory<S> factory
    ) {
        if (episodeCount <= 0) {
            throw new IllegalArgumentException("episode count must be positive");
        }
        if (factory == null) {
            throw new IllegalArgumentException("episode factory is required");
        }

        List<EpisodeResult> results = new ArrayList<>(episodeCount);
        // HeadlessSessionRunner has no instance fields, so reusing one runner carries nothing from
        // one episode to the next.
        HeadlessSessionRunner runner = new HeadlessSessionRunner();
        int completed = 0;
        int stopped = 0;
        int tickLimits = 0;
        long totalTicks = 0;
        // The timer spans factory calls as well as stepping, so episode construction cost is
        // included in the batch throughput.
        long started = System.nanoTime();
        for (int index = 0; index < episodeCount; index++) {
            long seed = episodeSeed(baseSeed, index);
            Episode<S> episode = factory.create(index, seed);
            if (episode == null) {
                throw new IllegalStateException("episode factory returned null at index " + index);
            }
            HeadlessSessionRunner.Result result = runner.run(
                    episode.session(),
                    episode.scenario(),
                    episode.options()
            );
            results.add(new EpisodeResult(index, seed, result));
            // addExact throws ArithmeticException instead of wrapping if the summed ticks overflow
            // a long.
            totalTicks = Math.addExact(totalTicks, result.advancedTicks());
            // Each episode bumps exactly one counter, so completed + stopped + tickLimits always
            // equals episodeCount.
            switch (result.outcome()) {
                case COMPLETED -> completed++;
                case STOPPED -> stopped++;
                case TICK_LIMIT -> tickLimits++;
            }
        }
        // Clamped to at least 1 ns so ticksPerSecond never divides by zero or a negative span.
        long elapsedNanos = Math.max(1L, System.nanoTime() - started);
        return new Result(
                baseSeed,
                results,
                completed,
                stopped,
                tickLimits,
                totalTicks,
                elapsedNanos
        );
    }

    /**
     * Mixes the base seed and then the index into a fresh DeterministicStateHash state, so each
     * seed depends only on those two values and any single episode can be rebuilt without running
     * the others.
     */
    public static long episodeSeed(long baseSeed, int episodeIndex) {
        if (episodeIndex < 0) {
            throw new IllegalArgumentException("episode index must not be negative");
        }
        long state = DeterministicStateHash.begin();
        state = DeterministicStateHash.mix(state, baseSeed);
        return DeterministicStateHash.mix(state, episodeIndex);
    }
}
