/*
 * Immutable record of one queued player action with its targeting, damage and runtime commands.
 */
import java.util.List;

record PendingPlayerSemanticAction(
        ActiveSkillBalanceConfig.ActiveSkillId actionId,
        String semanticActionId,
        int slotIndex,
        double targetX,
        double targetY,
        double aimX,
        double aimY,
        double damage,
        double chargeRatio,
        boolean critical,
        List<ActionRuntimeCommand> commands) {
    /**
     * A null list becomes empty; List.copyOf also rejects null elements.
     */
    PendingPlayerSemanticAction {
        commands = List.copyOf(commands == null ? List.of() : commands);
    }
}
