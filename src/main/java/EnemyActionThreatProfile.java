/*
 * Folds a list of runtime commands into two flags: whether the action launches projectiles and
 * whether it creates fields. A null list or null entries are skipped, which leaves both flags
 * false.
 */
import java.util.List;

record EnemyActionThreatProfile(boolean projectile, boolean field) {
    static EnemyActionThreatProfile from(List<ActionRuntimeCommand> commands) {
        boolean projectile = false;
        boolean field = false;
        if (commands != null) {
            for (ActionRuntimeCommand command : commands) {
                if (command == null) continue;
                // Because && binds tighter than ||, the payloadLayer test applies only to
                // ATTACH_PAYLOAD commands; the field flag below follows the same pattern.
                projectile |= command.type == ActionRuntimeCommand.Type.SPAWN_PROJECTILE ||
                        command.type == ActionRuntimeCommand.Type.ATTACH_PAYLOAD &&
                                "PROJECTILE".equals(command.parameters().get("payloadLayer"));
                field |= command.type == ActionRuntimeCommand.Type.CREATE_FIELD ||
                        command.type == ActionRuntimeCommand.Type.ATTACH_PAYLOAD &&
                                "FIELD".equals(command.parameters().get("payloadLayer"));
            }
        }
        return new EnemyActionThreatProfile(projectile, field);
    }
}
