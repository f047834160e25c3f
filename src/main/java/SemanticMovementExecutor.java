/*
 * Runs the blink movements in a batch of action commands through a caller-supplied context, which
 * gives the aim direction, performs the move and records progress, and returns how many blinks
 * ran.
 */
import java.util.List;

final class SemanticMovementExecutor {
    private SemanticMovementExecutor() {
    }

    /**
     * Only MOVE_ACTOR commands marked as blink with a positive distance run. Distance comes from
     * "distance", then "length", else 0; a zero aim vector blinks along +x.
     */
    static int execute(List<ActionRuntimeCommand> movementCommands, Context context) {
        if (movementCommands == null || movementCommands.isEmpty()) return 0;
        int executed = 0;
        for (ActionRuntimeCommand command : movementCommands) {
            if (command.type != ActionRuntimeCommand.Type.MOVE_ACTOR) continue;
            if (!isBlink(command)) continue;
            double distance = doubleParam(command, "distance", doubleParam(command, "length", 0.0));
            if (distance <= 0.0) continue;
            double[] direction = normalizedDirection(context.aimX(), context.aimY());
            context.blink(direction[0], direction[1], distance, command);
            // The requested distance is what gets recorded as progress.
            context.record(command.componentId, distance);
            executed++;
        }
        return executed;
    }

    private static boolean isBlink(ActionRuntimeCommand command) {
        return "blink".equals(command.componentId) || "blink".equals(command.parameters().get("motion"));
    }

    private static double[] normalizedDirection(double x, double y) {
        double length = Math.sqrt(x * x + y * y);
        if (length <= 0.0001) return new double[]{1.0, 0.0};
        return new double[]{x / length, y / length};
    }

    /**
     * A missing key yields an empty string, which fails to parse and returns the fallback, as
     * malformed values do.
     */
    private static double doubleParam(ActionRuntimeCommand command, String key, double fallback) {
        try {
            return Double.parseDouble(command.parameters().getOrDefault(key, "").trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Same fallback rule as doubleParam, for whole numbers.
     */
    static int intParam(ActionRuntimeCommand command, String key, int fallback) {
        try {
            return Integer.parseInt(command.parameters().getOrDefault(key, "").trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    interface Context {
        double aimX();

        double aimY();

        void blink(double dirX, double dirY, double distance, ActionRuntimeCommand command);

        void record(String componentId, double progress);
    }
}
