/*
 * Runs a configured number of headless attempts, each with its own seed and a fresh host from the
 * factory. Each host is stepped until the attempt fails, reaches the target depth, loses the party
 * or exhausts the tick budget. After every advance a snapshot is read; a depth split is logged on
 * each depth change, and a stall record is logged when a 6000-tick window passes on one depth with
 * under 12 units of player movement. Per-attempt results and the run total are then wrapped in
 * immutable records that derive outcome counts, success rate and ticks per second.
 */
package dev.branolio.simulation;

import java.util.ArrayList;
import java.util.List;

/** Runs complete authoritative attempts headlessly and summarizes their outcomes. */
public final class HeadlessAttemptRunner {
    /**
     * TICK_LIMIT is the starting outcome, kept when the loop ends because the snapshot tick
     * reached maxTicks.
     */
    public enum Outcome { TARGET_REACHED, PARTY_DEFEATED, FAILED, TICK_LIMIT }

    public record Options(long baseSeed, int attempts, long maxTicks, int targetDepth,
                          int partySize, AuthoritativeBotController.BotShape shape,
                          AuthoritativeBotController.AiStrength strength,
                          AuthoritativeBotController.Personality personality) {
        /**
         * Uses one default bot profile: square shape, average strength and the survivor
         * personality.
         */
        public Options(long baseSeed, int attempts, long maxTicks, int targetDepth, int partySize) {
            this(baseSeed, attempts, maxTicks, targetDepth, partySize,
                AuthoritativeBotController.BotShape.SQUARE, AuthoritativeBotController.AiStrength.AVERAGE,
                AuthoritativeBotController.Personality.SURVIVOR);
        }

        public Options {
            if (attempts <= 0) throw new IllegalArgumentException("attempt count must be positive");
            if (maxTicks <= 0L) throw new IllegalArgumentException("tick budget must be positive");
            if (targetDepth <= 0) throw new IllegalArgumentException("target depth must be positive");
            // Accepts 1 to 4 players inclusive.
            if (partySize <= 0 || partySize > 4) {
                throw new IllegalArgumentException("party size must be between 1 and 4");
            }
            if (shape == null || strength == null || personality == null) {
                throw new IllegalArgumentException("attempt bot profile is required");
            }
        }

        /**
         * One attempt with a one-player party and the default bot profile.
         */
        public static Options single(long seed, long maxTicks, int targetDepth) {
            return new Options(seed, 1, maxTicks, targetDepth, 1);
        }
    }

    public record Snapshot(long tick, long stateHash, int depth, int level, int livingPlayers,
                           int defeatedPlayers, int enemies, boolean mapComplete,
                           boolean partyDefeated, String failure,
                           double playerX, double playerY, String navigation, String build) {
        /**
         * Short form for hosts that report no position or text detail: position becomes 0.0, 0.0
         * and the navigation and build strings are empty.
         */
        public Snapshot(long tick, long stateHash, int depth, int level, int livingPlayers,
                        int defeatedPlayers, int enemies, boolean mapComplete,
                        boolean partyDefeated, String failure) {
            this(tick, stateHash, depth, level, livingPlayers, defeatedPlayers, enemies,
                mapComplete, partyDefeated, failure, 0.0, 0.0, "", "");
        }

        public Snapshot {
            // Depth and level start at 1, and the tick and the counts may not be negative.
            if (tick < 0L || depth < 1 || level < 1
                || livingPlayers < 0 || defeatedPlayers < 0 || enemies < 0) {
                throw new IllegalArgumentException("attempt snapshot values are invalid");
            }
            // Null text becomes empty and all text is stripped, so failure().isEmpty() in run
            // means no failure was reported.
            failure = failure == null ? "" : failure.strip();
            navigation = navigation == null ? "" : navigation.strip();
            build = build == null ? "" : build.strip();
        }
    }

    /** Position evidence captured only when an authoritative depth stalls. */
    public record StallSnapshot(long tick, int depth, int enemies, boolean mapComplete,
                                double playerX, double playerY, String navigation) { }

    /** Arrival at a depth with the level and build observed at that moment. */
    public record DepthSplit(int depth, long tick, int level, String build) { }

    /** Host adapter driving one attempt; closed when the attempt ends. */
    public interface Host extends AutoCloseable {
        SimulationStepResult advance();

        Snapshot snapshot();

        @Override
        default void close() { }
    }

    @FunctionalInterface
    public interface HostFactory {
        Host create(int attemptIndex, long seed, Options options);
    }

    public record AttemptResult(int attemptIndex, long seed, Outcome outcome, Snapshot snapshot,
                                long elapsedNanos, List<StallSnapshot> stalls,
                                List<DepthSplit> depthSplits) {
        public AttemptResult {
            if (attemptIndex < 0 || outcome == null || snapshot == null) {
                throw new IllegalArgumentException("complete attempt result is required");
            }
            // The lists are copied, so later changes to the runner's working lists do not reach
            // the result.
            stalls = stalls == null ? List.of() : List.copyOf(stalls);
            depthSplits = depthSplits == null ? List.of() : List.copyOf(depthSplits);
        }

        public double ticksPerSecond() {
            // Uses the attempt's final snapshot tick; e.g. 3000 ticks over 500,000,000 ns gives
            // 6000 ticks per second.
            return elapsedNanos <= 0L ? 0.0 : snapshot.tick() * 1_000_000_000.0 / elapsedNanos;
        }
    }

    public record Result(Options options, List<AttemptResult> attempts,
                         long totalTicks, long elapsedNanos) {
        public Result {
            attempts = List.copyOf(attempts);
        }

        public long count(Outcome outcome) {
            return attempts.stream().filter(attempt -> attempt.outcome() == outcome).count();
        }

        public double successRate() {
            // Gives the share of attempts ending in TARGET_REACHED; e.g. 3 of 4 gives 0.75.
            return attempts.isEmpty() ? 0.0 : count(Outcome.TARGET_REACHED) / (double) attempts.size();
        }

        public double ticksPerSecond() {
            // run always passes at least 1 ns, so this zero guard only matters for results built
            // elsewhere.
            return elapsedNanos <= 0L ? 0.0 : totalTicks * 1_000_000_000.0 / elapsedNanos;
        }
    }

    public Result run(Options options, HostFactory hostFactory) {
        if (options == null) throw new IllegalArgumentException("attempt options are required");
        if (hostFactory == null) {
            throw new IllegalArgumentException("attempt host factory is required");
        }
        var attempts = new ArrayList<AttemptResult>(options.attempts());
        long totalTicks = 0L;
        long runStarted = System.nanoTime();
        for (int index = 0; index < options.attempts(); index++) {
            // Each attempt's seed is derived from the base seed and the attempt index by
            // HeadlessBatchRunner.episodeSeed.
            long seed = HeadlessBatchRunner.episodeSeed(options.baseSeed(), index);
            long attemptStarted = System.nanoTime();
            var stalls = new ArrayList<StallSnapshot>();
            var splits = new ArrayList<DepthSplit>();
            Outcome outcome = Outcome.TICK_LIMIT;
            Snapshot snapshot;
            // The host is closed when the attempt ends, including when a step throws; a null host
            // has nothing to close and is reported on the next line.
            try (Host host = hostFactory.create(index, seed, options)) {
                if (host == null) throw new IllegalStateException("attempt host factory returned null");
                // An exception from the host ends the whole run, not just this attempt.
                snapshot = requireSnapshot(host.snapshot());
                // Reference point for stall detection: the tick, depth and position at the start
                // of the current window.
                long progressTick = snapshot.tick();
                int progressDepth = snapshot.depth();
                double progressX = snapshot.playerX();
                double progressY = snapshot.playerY();
                int observedDepth = snapshot.depth();
                // Record the starting depth before the first step.
                splits.add(new DepthSplit(observedDepth, snapshot.tick(),
                    snapshot.level(), snapshot.build()));
                // If the starting snapshot is already at or past maxTicks, no step runs and the
                // outcome stays TICK_LIMIT.
                while (snapshot.tick() < options.maxTicks()) {
                    SimulationStepResult step = host.advance();
                    snapshot = requireSnapshot(host.snapshot());
                    // Failure is checked before target and defeat, so a step that both fails and
                    // completes the target counts as FAILED.
                    if (step == SimulationStepResult.FAILED || !snapshot.failure().isEmpty()) {
                        outcome = Outcome.FAILED;
                        break;
                    }
                    // With targetDepth 3, entering depth 4 counts at once, while depth 3 counts
                    // only when its map is complete.
                    if (snapshot.depth() > options.targetDepth()
                            || (snapshot.depth() == options.targetDepth() && snapshot.mapComplete())) {
                        outcome = Outcome.TARGET_REACHED;
                        break;
                    }
                    if (snapshot.partyDefeated()) {
                        outcome = Outcome.PARTY_DEFEATED;
                        break;
                    }
                    // Record each change of depth.
                    if (snapshot.depth() != observedDepth) {
                        // This runs after the exit checks, so the step that ends the attempt adds
                        // no split.
                        observedDepth = snapshot.depth();
                        splits.add(new DepthSplit(observedDepth, snapshot.tick(),
                            snapshot.level(), snapshot.build()));
                    }
                    // A window closes at the first snapshot at least 6000 ticks after its start,
                    // so window lengths depend on how far each advance moves the tick.
                    if (snapshot.tick() - progressTick >= 6_000L) {
                        double movement = Math.hypot(snapshot.playerX() - progressX,
                            snapshot.playerY() - progressY);
                        // A stall is a full window on the same depth with almost no movement.
                        if (snapshot.depth() == progressDepth && movement < 12.0) {
                            stalls.add(new StallSnapshot(snapshot.tick(), snapshot.depth(),
                                snapshot.enemies(), snapshot.mapComplete(),
                                snapshot.playerX(), snapshot.playerY(), snapshot.navigation()));
                        }
                        // The window restarts whether or not a stall was recorded, so a long stall
                        // yields one record per window.
                        progressTick = snapshot.tick();
                        progressDepth = snapshot.depth();
                        progressX = snapshot.playerX();
                        progressY = snapshot.playerY();
                    }
                }
            }
            // Each attempt adds its final snapshot tick, which includes any starting tick;
            // addExact throws instead of wrapping on overflow.
            totalTicks = Math.addExact(totalTicks, snapshot.tick());
            attempts.add(new AttemptResult(index, seed, outcome, snapshot,
                Math.max(1L, System.nanoTime() - attemptStarted), stalls, splits));
        }
        // Elapsed time is clamped to at least 1 ns here, as it is for each attempt.
        return new Result(options, attempts, totalTicks, Math.max(1L, System.nanoTime() - runStarted));
    }

    private static Snapshot requireSnapshot(Snapshot snapshot) {
        if (snapshot == null) throw new IllegalStateException("attempt host returned no snapshot");
        return snapshot;
    }
}
