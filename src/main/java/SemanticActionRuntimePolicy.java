/*
 * Decides whether an action, given as its list of runtime commands, may echo, and with what chance
 * and damage scale, reading the commands' string parameters. An action is echoable only if no
 * command sets echoable to false and at least one command creates a hitbox, field, summon or trap,
 * or spawns a projectile. The chance and the damage scale take the largest parsed value across
 * commands, never below a fallback. shouldEcho compares a clamped roll against the combined
 * chance.
 */
import java.util.List;

final class SemanticActionRuntimePolicy {

    private SemanticActionRuntimePolicy() {
    }

    static boolean echoable(List<ActionRuntimeCommand> commands) {
        if (commands == null || commands.isEmpty()) {
            return false;
        }
        boolean hasEchoableSurface = false;
        for (ActionRuntimeCommand command : commands) {
            // Null commands are skipped and count toward neither rule.
            if (command == null) {
                continue;
            }
            // A missing or blank value counts as true; any other text that isn't "true" in any
            // case, such as "no", turns echoing off for the whole action.
            if (!booleanParameter(command, "echoable", true)) {
                return false;
            }
            // The flag stays true once any creating command has been seen, while the loop goes on
            // checking every later command for echoable false.
            hasEchoableSurface |= switch (command.type) {
                case CREATE_HITBOX, CREATE_FIELD, CREATE_SUMMON, CREATE_TRAP, SPAWN_PROJECTILE -> true;
                default -> false;
            };
        }
        return hasEchoableSurface;
    }

    static double echoChance(List<ActionRuntimeCommand> commands) {
        return maximumParameter(commands, "echoChance", 0.0);
    }

    static double echoDamageScale(List<ActionRuntimeCommand> commands) {
        // The fallback acts as a floor: a command setting 0.2 still yields 0.35.
        return maximumParameter(commands, "echoDamageScale", 0.35);
    }

    static double combinedEchoChance(List<ActionRuntimeCommand> commands, double playerBonusChance) {
        if (!echoable(commands)) {
            return 0.0;
        }
        // Example: a bonus of 0.3 plus a chance of 0.9 caps at 1.0; a negative bonus counts as 0.
        return Math.max(0.0, Math.min(1.0, Math.max(0.0, playerBonusChance) + echoChance(commands)));
    }

    static boolean shouldEcho(List<ActionRuntimeCommand> commands, double playerBonusChance, double roll) {
        // The roll is clamped to 0 to 1, and the strict comparison means a roll of 1.0 never
        // echoes, even at chance 1.0.
        return Math.max(0.0, Math.min(1.0, roll)) < combinedEchoChance(commands, playerBonusChance);
    }

    private static double maximumParameter(
        List<ActionRuntimeCommand> commands,
        String key,
        double fallback
    ) {
        double result = fallback;
        if (commands == null) {
            return result;
        }
        for (ActionRuntimeCommand command : commands) {
            if (command == null || !command.parameters().containsKey(key)) {
                continue;
            }
            try {
                // Values that fail to parse, or null values under a present key, throw and are
                // skipped, leaving the running maximum unchanged.
                result = Math.max(result, Double.parseDouble(command.parameters().get(key).trim()));
            } catch (RuntimeException ignored) {
                // Malformed values are ignored.
            }
        }
        return result;
    }

    private static boolean booleanParameter(ActionRuntimeCommand command, String key, boolean fallback) {
        String value = command.parameters().get(key);
        return value == null || value.isBlank() ? fallback : Boolean.parseBoolean(value.trim());
    }
}
