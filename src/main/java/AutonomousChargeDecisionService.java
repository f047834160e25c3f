/*
 * Returns true only when no threat is near the player. The player is checked against targeted
 * enemy telegraphs due within the next 8 ticks, boss telegraphs, static scheduled hazards, and
 * autonomy hazards by plain distance. Any hit returns false at once, as does a null player.
 */
import java.util.List;

/** Decides whether a charge may finish without nearby or incoming hostile telegraphs and hazards. */
final class AutonomousChargeDecisionService {
    private AutonomousChargeDecisionService() {}

    static boolean canFinish(PlayerRuntimeState player, int tick,
                             List<EnemyTelegraph> enemyTelegraphs,
                             List<BossTelegraph> bossTelegraphs,
                             List<SemanticActionEntity> staticSchedules) {
        if (player == null) return false;
        // Negative ticks count as 0, so at tick 100 telegraphs with a windup up to 108 count.
        int window = Math.max(0, tick) + 8;
        for (EnemyTelegraph telegraph : enemyTelegraphs) {
            if (player.id.equals(telegraph.targetPlayerId) && telegraph.windup <= window
                    && near(player, telegraph.x, telegraph.y, telegraph.radius,
                    telegraph.width, telegraph.length)) return false;
        }
        for (BossTelegraph telegraph : bossTelegraphs) {
            // Boss areas are padded by the player's bounding radius plus 16; the static hazards
            // below get plus 24.
            if (BotBossWarningResponse.contains(telegraph, player.x, player.y,
                    ActorCollisionGeometry.boundingRadius(24.0,
                            player.collisionSides()) + 16.0)) return false;
        }
        for (SemanticActionEntity hazard : staticSchedules) {
            if (BotBossWarningResponse.contains(hazard, player.x, player.y,
                    ActorCollisionGeometry.boundingRadius(24.0,
                            player.collisionSides()) + 24.0)) return false;
        }
        for (SemanticActionEntity hazard : staticSchedules) {
            // A separate distance check for autonomy hazards, reaching at least 48 px, or the
            // hazard radius plus 34 if that is larger.
            if (PlayerRuntimeState.isAutonomyHazard(hazard)
                    && Math.hypot(hazard.x - player.x, hazard.y - player.y)
                    <= Math.max(48.0, hazard.radius + 34.0)) return false;
        }
        return true;
    }

    private static boolean near(PlayerRuntimeState player, double x, double y,
                                int radius, int width, int length) {
        // Reach is the largest of radius, half the width and 0.55 of the length, plus 42: radius
        // 20, width 60 and length 100 give 55 + 42 = 97.
        return Math.hypot(x - player.x, y - player.y)
                <= Math.max(radius, Math.max(width * 0.5, length * 0.55)) + 42.0;
    }
}
