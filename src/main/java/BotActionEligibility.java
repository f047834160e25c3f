/*
 * Static checks used when choosing bot actions: whether an action shows a cooldown glyph and
 * whether it counts as a retreat move.
 */
import dev.branolio.simulation.autonomy.AutonomousCombatEvaluator;

import java.util.List;

final class BotActionEligibility {
    static boolean cooldownGlyph(int cooldown, List<ActionRuntimeCommand> commands) {
        // Besides an active cooldown, any APPLY_STATE command whose regenInterval or rearmCooldown
        // is above 1 also counts. A value of 1, or a missing parameter (defaulting to 0), does
        // not.
        if (cooldown > 0) return true;
        for (ActionRuntimeCommand command : commands) {
            if (command.type == ActionRuntimeCommand.Type.APPLY_STATE
                    && (command.intParameter("regenInterval", 0) > 1
                    || command.intParameter("rearmCooldown", 0) > 1)) return true;
        }
        return false;
    }

    static boolean retreat(AutonomousCombatEvaluator.ActionProfile profile, int cooldown) {
        // The action must be ready (cooldown at or below 0) and score at least 0.35 in defense or
        // in mobility; a null profile never qualifies.
        return profile != null && cooldown <= 0 && (profile.defense() >= 0.35 || profile.mobility() >= 0.35);
    }
}
