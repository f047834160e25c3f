/*
 * Drives one AuthoritativeGameSession tick by tick from a Scenario, without a UI or network. Each
 * tick, the scenario submits commands through a CommandSink bound to session.submit, the session
 * steps, the state hash is read and possibly sampled, and scenario.afterTick decides whether to
 * continue, complete or stop. The loop ends on a terminal decision or after maxTicks advanced
 * ticks, and a step that does not advance throws instead of returning. Hash samples are kept by a
 * bounded HashSampler holding the first sample plus a ring of the newest ones. A replay overload
 * wraps a CommandReplay as a scenario that completes on its last scheduled tick.
 */
package dev.branolio.simulation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** Deterministically drives one authoritative session without a UI or network. */
public final class HeadlessSessionRunner {
    /**
     * COMPLETED and STOPPED come only from scenario decisions; TICK_LIMIT means maxTicks ticks
     * advanced with no terminal decision.
     */
    public enum Outcome {
        COMPLETED,
        STOPPED,
        TICK_LIMIT
    }

    public enum Decision {
        CONTINUE,
        COMPLETE,
        STOP
    }

    public record StopDecision(Decision decision, String reason) {
        /**
         * One shared instance with an empty reason, returned by every keepRunning call.
         */
        private static final StopDecision CONTINUE = new StopDecision(Decision.CONTINUE, "");

        public StopDecision {
            if (decision == null) {
                throw new IllegalArgumentException("decision is required");
            }
            // Null becomes empty and the reason is stripped first, so a blank reason such as "  "
            // for COMPLETE or STOP is rejected.
            reason = reason == null ? "" : reason.strip();
            if (decision != Decision.CONTINUE && reason.isEmpty()) {
                throw new IllegalArgumentException("terminal reason is required");
            }
        }

        public static StopDecision keepRunning() {
            return CONTINUE;
        }

        public static StopDecision complete(String reason) {
            return new StopDecision(Decision.COMPLETE, reason);
        }

        public static StopDecision stop(String reason) {
            return new StopDecision(Decision.STOP, reason);
        }
    }

    @FunctionalInterface
    public interface CommandSink {
        /**
         * Returns the session's Submission; the replay scenario below ignores it.
         */
        PlayerCommandBuffer.Submission submit(PlayerCommandFrame command);
    }

    public interface Scenario {
        void submitCommands(long tick, CommandSink sink);

        /**
         * The default never ends the run, so a scenario that only overrides submitCommands runs to
         * the tick limit.
         */
        default StopDecision afterTick(long tick, long advancedTicks, long stateHash) {
            return StopDecision.keepRunning();
        }
    }

    public record Options(
            long firstTick,
            long maxTicks,
            int hashSampleInterval,
            int maxHashSamples
    ) {
        public Options {
            if (firstTick < 0) {
                throw new IllegalArgumentException("first tick must not be negative");
            }
            if (maxTicks <= 0) {
                throw new IllegalArgumentException("max ticks must be positive");
            }
            if (hashSampleInterval <= 0) {
                throw new IllegalArgumentException("hash sample interval must be positive");
            }
            if (maxHashSamples <= 0) {
                throw new IllegalArgumentException("hash sample budget must be positive");
            }
            // The last tick is firstTick + maxTicks - 1, and this keeps it within Long.MAX_VALUE;
            // with maxTicks 1, firstTick may be Long.MAX_VALUE. Since maxTicks is positive, the
            // right side itself cannot overflow.
            if (firstTick > Long.MAX_VALUE - maxTicks + 1L) {
                throw new IllegalArgumentException("tick range overflows");
            }
        }

        public static Options bounded(long firstTick, long maxTicks) {
            final int sampleBudget = 256;
            // Aims for at most 256 samples. Example: maxTicks 1000 gives targetSamples 256 and
            // interval ceil(1000/256) = 4; maxTicks 100 gives 100 and interval 1.
            long targetSamples = Math.min(sampleBudget, maxTicks);
            long interval = Math.max(1L, (maxTicks + targetSamples - 1L) / targetSamples);
            return new Options(
                    firstTick,
                    maxTicks,
                    (int) interval,
                    sampleBudget
            );
        }
    }

    public record HashSample(long tick, long stateHash) {}

    public record Result(
            long firstTick,
            long lastTick,
            long advancedTicks,
            Outcome outcome,
            String reason,
            long finalStateHash,
            List<HashSample> hashSamples,
            long elapsedNanos
    ) {
        public Result {
            if (outcome == null) {
                throw new IllegalArgumentException("outcome is required");
            }
            reason = reason == null ? "" : reason;
            // Stored as an unmodifiable copy; a null list throws NullPointerException.
            hashSamples = List.copyOf(hashSamples);
        }

        public double ticksPerSecond() {
            // Example: 500 advanced ticks in 250_000_000 ns gives 2000.0 ticks per second.
            return elapsedNanos <= 0 ? 0.0 : advancedTicks * 1_000_000_000.0 / elapsedNanos;
        }
    }

    /** Replays a finite command schedule and stops on the final schedule tick. */
    public <S> Result run(
            AuthoritativeGameSession<S> session,
            CommandReplay replay,
            long firstTick,
            long lastTickInclusive
    ) {
        // The tick limit equals the inclusive range length, so the limit and the final afterTick
        // coincide. Example: ticks 10 to 14 give maxTicks 5, and tick 14 returns COMPLETE.
        if (replay == null) {
            throw new IllegalArgumentException("command replay is required");
        }
        if (firstTick < 0 || lastTickInclusive < firstTick) {
            throw new IllegalArgumentException("tick range is invalid");
        }
        return run(session, new Scenario() {
            @Override
            public void submitCommands(long tick, CommandSink sink) {
                // Every command scheduled for the tick is submitted in replay order, and each
                // submission result is discarded.
                for (PlayerCommandFrame command : replay.commandsAt(tick)) {
                    sink.submit(command);
                }
            }

            @Override
            public StopDecision afterTick(long tick, long advancedTicks, long stateHash) {
                return tick == lastTickInclusive
                        ? StopDecision.complete("replay exhausted")
                        : StopDecision.keepRunning();
            }
        }, Options.bounded(firstTick, lastTickInclusive - firstTick + 1L));
    }

    public <S> Result run(
            AuthoritativeGameSession<S> session,
            Scenario scenario,
            Options options
    ) {
        if (session == null) {
            throw new IllegalArgumentException("session is required");
        }
        if (scenario == null) {
            throw new IllegalArgumentException("scenario is required");
        }
        if (options == null) {
            throw new IllegalArgumentException("options are required");
        }

        HashSampler samples = new HashSampler(options.maxHashSamples());
        // The method reference binds the sink to this session, so scenario commands go straight to
        // session.submit.
        CommandSink sink = session::submit;
        long started = System.nanoTime();
        long advanced = 0L;
        // Because maxTicks is positive, the loop runs at least once and either advances or throws,
        // so these placeholder values are always overwritten before the Result is built.
        long lastTick = options.firstTick() - 1L;
        long finalHash = 0L;
        // These defaults survive only when the loop exits through its while condition.
        Outcome outcome = Outcome.TICK_LIMIT;
        String reason = "tick limit reached";
        while (advanced < options.maxTicks()) {
            long tick = options.firstTick() + advanced;
            // Commands are submitted before the session steps this same tick.
            scenario.submitCommands(tick, sink);
            SimulationStepResult step = session.step(tick);
            // Any result other than ADVANCED aborts the whole run with an exception carrying the
            // session's failure as its cause when there is one; no partial Result is returned.
            if (step != SimulationStepResult.ADVANCED) {
                IllegalStateException failure = new IllegalStateException(
                        "headless session did not advance tick " + tick + ": " + step
                );
                if (session.failure() != null) {
                    failure.initCause(session.failure());
                }
                throw failure;
            }

            advanced++;
            lastTick = tick;
            finalHash = session.stateHash();
            // The first tick is always sampled, then every interval-th advanced count. Example:
            // interval 4 samples at advanced counts 1, 4, 8, 12.
            if (advanced == 1L || Math.floorMod(advanced, options.hashSampleInterval()) == 0L) {
                samples.add(new HashSample(tick, finalHash));
            }
            // The scenario sees the tick just stepped, the advanced count including it, and the
            // hash after the step.
            StopDecision decision = scenario.afterTick(tick, advanced, finalHash);
            if (decision == null) {
                throw new IllegalStateException("scenario returned no stop decision");
            }
            if (decision.decision() != Decision.CONTINUE) {
                outcome = decision.decision() == Decision.COMPLETE
                        ? Outcome.COMPLETED
                        : Outcome.STOPPED;
                reason = decision.reason();
                break;
            }
        }
        // Appends the final tick unless it is already the first or newest sample, so the last
        // reached state always ends up in the samples.
        samples.finish(new HashSample(lastTick, finalHash));
        long elapsedNanos = Math.max(1L, System.nanoTime() - started);
        return new Result(
                options.firstTick(),
                lastTick,
                advanced,
                outcome,
                reason,
                finalHash,
                samples.values(),
                elapsedNanos
        );
    }

    /** Retains the start and a newest-value ring so terminal state is observable at a fixed memory cost. */
    private static final class HashSampler {
        /**
         * Total sample budget: the first sample plus up to maximum - 1 recent ones.
         */
        private final int maximum;
        /**
         * Set by the first add and then kept, except when maximum is 1 or less, where every add
         * replaces it.
         */
        private HashSample first;
        /**
         * Ring of the newest samples, oldest at the front, evicted from the front when full.
         */
        private final ArrayDeque<HashSample> recent = new ArrayDeque<>();

        HashSampler(int maximum) {
            this.maximum = maximum;
        }

        /**
         * Example with maximum 3: adding ticks A, B, C, D leaves first = A and recent = [C, D].
         */
        void add(HashSample sample) {
            if (first == null) {
                first = sample;
                return;
            }
            int recentCapacity = maximum - 1;
            if (recentCapacity <= 0) {
                first = sample;
                return;
            }
            if (recent.size() == recentCapacity) {
                recent.removeFirst();
            }
            recent.addLast(sample);
        }

        /**
         * Duplicates are detected by tick against only the first and the newest sample, which is
         * enough because samples arrive in increasing tick order.
         */
        void finish(HashSample sample) {
            if (sample == null
                    || (first != null && first.tick() == sample.tick())
                    || (!recent.isEmpty() && recent.getLast().tick() == sample.tick())) {
                return;
            }
            add(sample);
        }

        /**
         * Empty when nothing was added; otherwise the first sample followed by the recent ones
         * from oldest to newest, as an unmodifiable list.
         */
        List<HashSample> values() {
            if (first == null) {
                return List.of();
            }
            ArrayList<HashSample> values = new ArrayList<>(1 + recent.size());
            values.add(first);
            values.addAll(recent);
            return List.copyOf(values);
        }
    }
}
