/*
 * Runs headless bot attempts from command-line arguments and prints the results as key=value
 * lines. options turns the prefixed arguments into one HeadlessAttemptRunner.Options. run uses
 * that profile once or, with --headless-matrix, repeats it for every bot shape and personality.
 * For each profile, runProfile gives the runner a factory that builds and wraps a GamePanel per
 * attempt, then prints each attempt with its depth splits and stalls, followed by a summary.
 */
import dev.branolio.simulation.AuthoritativeBotController;
import dev.branolio.simulation.HeadlessAttemptRunner;
import dev.branolio.simulation.SimulationStepResult;

/** Command-line dispatch for headless attempts run through GamePanel. */
final class ProductionHeadlessLauncher {
    private ProductionHeadlessLauncher() {}

    /**
     * True when any argument is exactly --headless or starts with --headless-, so a lone
     * --headless-seed=5 also selects headless mode; a null array or null entries count as absent.
     */
    static boolean requested(String[] args) {
        if (args == null) return false;
        for (String arg : args) {
            if (arg != null && (arg.equals("--headless") || arg.startsWith("--headless-"))) return true;
        }
        return false;
    }

    static void run(String[] args) {
        HeadlessAttemptRunner.Options options = options(args);
        if (!flag(args, "--headless-matrix")) {
            runProfile(options);
            return;
        }
        // Shapes form the outer loop and personalities the inner one, so each pair runs once. Any
        // --headless-shape or --headless-personality value is replaced, while seed, attempts, tick
        // limit, target depth, party size and strength carry over to every run.
        for (AuthoritativeBotController.BotShape shape : AuthoritativeBotController.BotShape.values()) {
            for (AuthoritativeBotController.Personality personality : AuthoritativeBotController.Personality.values()) {
                runProfile(new HeadlessAttemptRunner.Options(options.baseSeed(), options.attempts(),
                        options.maxTicks(), options.targetDepth(), options.partySize(), shape,
                        options.strength(), personality));
            }
        }
    }

    /**
     * An absent argument takes the default shown, but a present argument with an unparsable value
     * throws instead of falling back.
     */
    static HeadlessAttemptRunner.Options options(String[] args) {
        long seed = longOption(args, "--headless-seed=", 1L);
        int attempts = intOption(args, "--headless-attempts=", 1);
        long maxTicks = longOption(args, "--headless-max-ticks=", 600_000L);
        int target = intOption(args, "--headless-target-depth=", 10);
        int partySize = intOption(args, "--headless-party-size=", 1);
        return new HeadlessAttemptRunner.Options(seed, attempts, maxTicks, target, partySize,
                enumOption(args, "--headless-shape=", AuthoritativeBotController.BotShape.class,
                        AuthoritativeBotController.BotShape.SQUARE),
                enumOption(args, "--headless-strength=", AuthoritativeBotController.AiStrength.class,
                        AuthoritativeBotController.AiStrength.AVERAGE),
                enumOption(args, "--headless-personality=", AuthoritativeBotController.Personality.class,
                        AuthoritativeBotController.Personality.SURVIVOR));
    }

    private static void runProfile(HeadlessAttemptRunner.Options options) {
        HeadlessAttemptRunner.Result result = new HeadlessAttemptRunner().run(options,
                (index, seed, attemptOptions) -> {
                    // Each attempt builds its own GamePanel from the seed the runner supplies;
                    // party size, shape, strength and personality come from the profile options
                    // captured by the lambda.
                    GamePanel panel = new GamePanel(true, seed);
                    panel.startHeadlessAttempt(options.partySize(), options.shape(),
                            options.strength(), options.personality());
                    return new Host(panel);
                });
        for (HeadlessAttemptRunner.AttemptResult attempt : result.attempts()) {
            HeadlessAttemptRunner.Snapshot s = attempt.snapshot();
            // Locale.ROOT keeps '.' as the decimal point. Spaces in free text become underscores
            // so each key=value stays one whitespace-separated token, and an empty failure prints
            // as '-'.
            System.out.printf(java.util.Locale.ROOT,
                    "headlessAttempt shape=%s strength=%s personality=%s index=%d seed=%d outcome=%s ticks=%d depth=%d level=%d living=%d defeated=%d enemies=%d mapComplete=%s hash=%d ticksPerSecond=%.1f failure=%s build=%s%n", options.shape(), options.strength(), options.personality(), attempt.attemptIndex(), attempt.seed(),
                    attempt.outcome(), s.tick(), s.depth(), s.level(), s.livingPlayers(),
                    s.defeatedPlayers(), s.enemies(), s.mapComplete(), s.stateHash(),
                    attempt.ticksPerSecond(), s.failure().isEmpty() ? "-" : s.failure().replace(' ', '_'),
                    s.build().replace(' ', '_'));
            for (HeadlessAttemptRunner.DepthSplit split : attempt.depthSplits()) {
                System.out.printf(java.util.Locale.ROOT,
                        "headlessDepth index=%d depth=%d tick=%d level=%d build=%s%n",
                        attempt.attemptIndex(), split.depth(), split.tick(), split.level(),
                        split.build().replace(' ', '_'));
            }
            for (HeadlessAttemptRunner.StallSnapshot stall : attempt.stalls()) {
                System.out.printf(java.util.Locale.ROOT,
                        "headlessStall index=%d tick=%d depth=%d enemies=%d mapComplete=%s position=%.1f,%.1f navigation=%s%n",
                        attempt.attemptIndex(), stall.tick(), stall.depth(), stall.enemies(),
                        stall.mapComplete(), stall.playerX(), stall.playerY(),
                        stall.navigation().replace(' ', '_'));
            }
        }
        System.out.printf(java.util.Locale.ROOT,
                "headlessSummary shape=%s strength=%s personality=%s attempts=%d targetReached=%d partyDefeated=%d failed=%d tickLimits=%d successRate=%.3f ticks=%d ticksPerSecond=%.1f%n", options.shape(), options.strength(), options.personality(), result.attempts().size(),
                result.count(HeadlessAttemptRunner.Outcome.TARGET_REACHED),
                result.count(HeadlessAttemptRunner.Outcome.PARTY_DEFEATED),
                result.count(HeadlessAttemptRunner.Outcome.FAILED),
                result.count(HeadlessAttemptRunner.Outcome.TICK_LIMIT),
                result.successRate(), result.totalTicks(), result.ticksPerSecond());
    }

    private static int intOption(String[] args, String prefix, int fallback) {
        // Parses as a long so values outside int range are rejected, not wrapped:
        // --headless-attempts=3000000000 exceeds Integer.MAX_VALUE and throws
        // IllegalArgumentException.
        long value = longOption(args, prefix, fallback);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(prefix + " value is out of range");
        }
        return (int) value;
    }

    private static long longOption(String[] args, String prefix, long fallback) {
        if (args != null) {
            // The first matching argument wins. The prefix includes '=', so a bare --headless-seed
            // is ignored, while --headless-seed= with nothing after it makes Long.parseLong throw
            // NumberFormatException; the value is not trimmed.
            for (String a : args) if (a != null && a.startsWith(prefix)) {
                return Long.parseLong(a.substring(prefix.length()));
            }
        }
        return fallback;
    }

    private static boolean flag(String[] args, String name) {
        // Exact match only, so --headless-matrix=true does not count; calling equals on the
        // non-null name tolerates null entries.
        if (args != null) for (String a : args) if (name.equals(a)) return true;
        return false;
    }

    private static <E extends Enum<E>> E enumOption(
            String[] args, String prefix, Class<E> type, E fallback) {
        if (args != null) {
            for (String arg : args) {
                if (arg != null && arg.startsWith(prefix)) {
                    // The value is stripped and upper-cased with Locale.ROOT, so --headless-shape=
                    // square resolves to SQUARE; a name with no matching constant makes
                    // Enum.valueOf throw IllegalArgumentException.
                    return Enum.valueOf(type,
                            arg.substring(prefix.length()).strip().toUpperCase(java.util.Locale.ROOT));
                }
            }
        }
        return fallback;
    }

    /**
     * Adapts a GamePanel to the runner's Host interface by forwarding each call to the panel's
     * matching headless-attempt method.
     */
    private record Host(GamePanel panel) implements HeadlessAttemptRunner.Host {
        @Override public SimulationStepResult advance() { return panel.advanceHeadlessAttempt(); }
        @Override public HeadlessAttemptRunner.Snapshot snapshot() { return panel.headlessAttemptSnapshot(); }
        @Override public void close() { panel.closeHeadlessAttempt(); }
    }
}
