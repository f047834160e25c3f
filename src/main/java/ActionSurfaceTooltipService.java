/*
 * Builds tooltip lines that summarize the floor surfaces a list of runtime commands would leave.
 * Commands naming the same surface are folded into one SurfaceMetric by taking the larger value of
 * each field. Each metric then becomes one localized line prefixed with @metric|. Missing or
 * unparsable parameters fall back to defaults, and the deposit factor defaults according to the
 * command type.
 */
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ActionSurfaceTooltipService {
    private ActionSurfaceTooltipService() {
    }

    static List<String> metricLines(List<ActionRuntimeCommand> commands) {
        if (commands == null || commands.isEmpty()) {
            return List.of();
        }
        Map<String, SurfaceMetric> metrics = new LinkedHashMap<>();
        for (ActionRuntimeCommand command : commands) {
            // Commands without a floorSurface, or with only whitespace in it, add nothing; the
            // trimmed name is the merge key and is compared case-sensitively.
            String surfaceName = command.parameters().getOrDefault("floorSurface", "").trim();
            if (surfaceName.isEmpty()) {
                continue;
            }
            // merge keeps first-seen order in the LinkedHashMap and combines repeated surfaces
            // field by field through stronger.
            metrics.merge(
                surfaceName,
                new SurfaceMetric(
                    displayName(surfaceName),
                    integer(command, "floorSurfaceIntensity", 0),
                    decimal(command, "floorSurfaceDepositFactor", defaultDepositFactor(command.type)),
                    integer(command, "floorSurfaceSpread", 0),
                    integer(command, "floorSurfaceDuration", integer(command, "duration", 0))
                ),
                SurfaceMetric::stronger
            );
        }
        List<String> lines = new ArrayList<>(metrics.size());
        for (SurfaceMetric metric : metrics.values()) {
            // Example: intensity 80 with factor 0.5 gives min(1.0, 0.4) = 0.4, shown as 40; any
            // product above 1.0 is capped, so the result tops out at 100.
            int depositedPercent = (int) Math.round(Math.min(1.0, metric.intensity * 0.01 * metric.depositFactor) * 100.0);
            // Targeting weight is the deposited share raised by half, capped at 100.
            int targetingPercent = Math.min(100, (int) Math.round(depositedPercent * 1.5));
            // Duration is divided by 60 and printed with one decimal under Locale.ROOT, so the
            // separator is always a dot; for example, 150 becomes 2.5.
            lines.add("@metric|" + Text.f("skill.surface.metric",
                metric.name,
                metric.intensity,
                depositedPercent,
                targetingPercent,
                metric.spread,
                String.format(Locale.ROOT, "%.1f", metric.duration / 60.0)));
        }
        return lines;
    }

    /**
     * Falls back when the key is absent, is mapped to null or is not an integer, since
     * NumberFormatException is a RuntimeException.
     */
    private static int integer(ActionRuntimeCommand command, String key, int fallback) {
        try {
            return Integer.parseInt(command.parameters().getOrDefault(key, String.valueOf(fallback)));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static double decimal(ActionRuntimeCommand command, String key, double fallback) {
        try {
            return Double.parseDouble(command.parameters().getOrDefault(key, String.valueOf(fallback)));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Maps the command type to the matching entity kind to ask the factory for that kind's default
     * deposit factor; types with no entity counterpart use the FIELD default.
     */
    private static double defaultDepositFactor(ActionRuntimeCommand.Type type) {
        SemanticActionEntity.Kind kind = switch (type) {
            case CREATE_HITBOX -> SemanticActionEntity.Kind.HITBOX;
            case SPAWN_PROJECTILE -> SemanticActionEntity.Kind.PROJECTILE;
            case CREATE_FIELD -> SemanticActionEntity.Kind.FIELD;
            case CREATE_SUMMON -> SemanticActionEntity.Kind.SUMMON;
            case CREATE_TRAP -> SemanticActionEntity.Kind.TRAP;
            default -> SemanticActionEntity.Kind.FIELD;
        };
        return SemanticActionEntityFactory.defaultFloorSurfaceDepositFactor(kind);
    }

    /**
     * Lower-cases with Locale.ROOT and capitalizes only the first character, so ASH_CLOUD becomes
     * Ash_cloud.
     */
    private static String displayName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.isEmpty() ? name : Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    private record SurfaceMetric(String name, int intensity, double depositFactor, int spread, int duration) {
        /**
         * Keeps the first metric's name and takes each number's maximum independently, so a merged
         * line can pair the intensity of one command with the duration of another.
         */
        private static SurfaceMetric stronger(SurfaceMetric current, SurfaceMetric other) {
            return new SurfaceMetric(
                current.name,
                Math.max(current.intensity, other.intensity),
                Math.max(current.depositFactor, other.depositFactor),
                Math.max(current.spread, other.spread),
                Math.max(current.duration, other.duration)
            );
        }
    }
}
