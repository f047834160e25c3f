/**
 * Reads and consumes timed enemy statuses by id. The ids "slow", "viral", "sunder", "mark" and
 * "stun" each map to one frame counter on Enemy, and any other id reads as 0 frames and consumes
 * nothing. Entities use meetsRequirement to act only on enemies carrying a required status, then
 * consumeRequirement to take frames off it. Both go through statusFrames and consumeStatus, so
 * those two switches must list the same ids.
 */
final class SemanticTargetStatusService {
    private SemanticTargetStatusService() {
    }

    /**
     * Blank requirements always pass. With no enemy, the entity's targetStatusBossProxy flag is
     * the answer.
     */
    static boolean meetsRequirement(SemanticActionEntity entity, Enemy enemy){
        if (entity == null || entity.requiredTargetStatus.isBlank()) {
            return true;
        }
        return enemy == null
                ? entity.targetStatusBossProxy
                : statusFrames(enemy, entity.requiredTargetStatus) > 0;
    }

    /**
     * Consumes consumedTargetStatus, or the required status when that field is blank.
     */
    static void consumeRequirement(SemanticActionEntity entity, Enemy enemy){
        if (entity == null || enemy == null || entity.consumeTargetStatusFrames <= 0) {
            return;
        }
        consumeStatus(
                enemy,
                entity.consumedTargetStatus.isBlank()
                        ? entity.requiredTargetStatus
                        : entity.consumedTargetStatus,
                entity.consumeTargetStatusFrames);
    }

    static boolean hasStatus(Enemy enemy, String statusId){
        return enemy != null && statusFrames(enemy, statusId) > 0;
    }

    static boolean hasAnyStatus(Enemy enemy, String statuses){
        if (enemy == null || statuses == null || statuses.isBlank()) {
            return false;
        }
        // Takes a comma-separated list, trims each id, and returns true on the first status with
        // frames. "slow, mark" checks both.
        for (String status : statuses.split(",")) {
            if (hasStatus(enemy, status.trim())) {
                return true;
            }
        }
        return false;
    }

    static void consumeStatus(Enemy enemy, String statusId, int frames){
        if (enemy == null || statusId == null || statusId.isBlank() || frames <= 0) {
            return;
        }
        switch (statusId) {
            // Each counter stops at zero. For example, markTimer 50 minus 80 leaves 0.
            case "slow" -> enemy.slowTimer = Math.max(0, enemy.slowTimer - frames);
            case "viral" -> enemy.viralStatus.duration = Math.max(0, enemy.viralStatus.duration - frames);
            case "sunder" -> enemy.sunderTimer = Math.max(0, enemy.sunderTimer - frames);
            case "mark" -> enemy.markTimer = Math.max(0, enemy.markTimer - frames);
            case "stun" -> enemy.stunTimer = Math.max(0, enemy.stunTimer - frames);
            default -> {
            }
        }
    }

    /**
     * Expects a non-null enemy and id, because switching on a null String throws.
     */
    static int statusFrames(Enemy enemy, String statusId){
        return switch (statusId) {
            case "slow" -> enemy.slowTimer;
            case "viral" -> enemy.viralStatus.duration;
            case "sunder" -> enemy.sunderTimer;
            case "mark" -> enemy.markTimer;
            case "stun" -> enemy.stunTimer;
            default -> 0;
        };
    }
}
