/*
 * Turns self-targeted, cast-triggered APPLY_STATUS commands whose effect is movementSpeed into a
 * timed player state with an optional slow cleanse, and describes them; supports gates both apply
 * and description, and speedBonus reads the state's magnitude back, or 0 while none is held.
 */
import java.util.List;
import java.util.Locale;

/** Compiles supported mobility powers to an expiring self state. */
final class SemanticSelfMobilityService {
    static final String STATE = "movementSpeed";

    static boolean supports(ActionRuntimeCommand command) {
        return command.type == ActionRuntimeCommand.Type.APPLY_STATUS
                && "self".equals(command.target) && "cast".equals(command.trigger)
                && STATE.equals(command.parameters().get("effect"));
    }

    static void apply(List<ActionRuntimeCommand> commands, PlayerRuntimeState player) {
        for (ActionRuntimeCommand command : commands) {
            if (!supports(command)) continue;
            player.semanticStates.grant(STATE, 1, 1, 1, Math.max(1, command.duration),
                    command.doubleParameter("movementSpeedBonus", 0));
            // Only the text "true", in any letter case, clears the slow timer; a missing key
            // counts as false.
            if (Boolean.parseBoolean((String) command.parameters().getOrDefault("cleanseSlow", "false")))
                player.condition.slowTimer = 0;
        }
    }

    static double speedBonus(PlayerSemanticStateService states) {
        return states.count(STATE) > 0 ? states.magnitude(STATE) : 0;
    }

    static String description(ActionRuntimeCommand command) {
        if (!supports(command)) return "";
        // The bonus prints as a rounded percent and the duration is divided by 60 with one
        // decimal, so 0.25 and 90 read 25 and 1.5.
        String result = Text.f("skill.semantic.mobility.onCast",
                Math.round(command.doubleParameter("movementSpeedBonus", 0) * 100),
                String.format(Locale.ROOT, "%.1f", command.duration / 60.0));
        if (Boolean.parseBoolean((String) command.parameters().getOrDefault("cleanseSlow", "false")))
            result += " " + Text.t("skill.semantic.mobility.cleanseSlow");
        return result;
    }
}
