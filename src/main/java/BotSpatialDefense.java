/*
 * Adjusts a bot's movement intent when it wants defensive movement: it follows a nearby traversal
 * whose exit lies ahead, or commits to a placement that targets a point 256 units along a free
 * heading. A placement plan lasts up to 30 further calls and is stored in the instance fields
 * between calls. Each step of the plan compares the current panic charges with those recorded when
 * the plan began. safeExit is a separate static test that a point keeps a 40-unit margin from
 * blocked navigation, enemies, winding-up telegraphs, puddles and hazard actions.
 */
import dev.branolio.simulation.AuthoritativeBotController;
import dev.branolio.simulation.PlayerCommandFrame;

import java.util.List;

final class BotSpatialDefense {
    /**
     * Panic charges at the moment the current plan started, used to count how many have been spent
     * since.
     */
    private int initialCharges;
    private int remainingPlanTicks;
    private double exitX;
    private double exitY;

    AuthoritativeBotController.Intent defend(
            PlayerRuntimeState state,
            AuthoritativeBotController.Intent intent,
            int panicCharges,
            SemanticWorldInteractorService semanticWorldService,
            SemanticWorldInteractorService.PlayerPositionValidator positionValidator) {
        // Dropping out of defensive mode, being defeated or reviving cancels any running plan.
        if (!state.wantsDefensiveMovement(intent.hasCombatTarget())
                || state.defeated || intent.revive()) {
            remainingPlanTicks = 0;
            return intent;
        }
        double length = Math.hypot(intent.moveX(), intent.moveY());
        // A near-zero move vector gives no heading to plan along; any running plan is left
        // untouched.
        if (length < 0.1) return intent;
        double directionX = intent.moveX() / length;
        double directionY = intent.moveY() / length;
        SemanticWorldInteractorService.PlayerTraversal currentRoom =
                semanticWorldService.previewPlayerNearby(
                        state.x, state.y, directionX, directionY, 24.0, positionValidator);
        // The dot product measures how far the traversal exit lies along the movement direction.
        // More than 100 units ahead replaces the intent with one that has zero movement and aims
        // 256 units ahead, and it cancels the plan.
        if (currentRoom != null && ((currentRoom.exitX() - state.x) * directionX
                + (currentRoom.exitY() - state.y) * directionY) > 100.0) {
            remainingPlanTicks = 0;
            return new AuthoritativeBotController.Intent(0.0, 0.0,
                    state.x + directionX * 256.0, state.y + directionY * 256.0,
                    false, 0L, false, true, false);
        }
        if (remainingPlanTicks > 0) {
            remainingPlanTicks--;
            // The plan continues only while at most one charge has been spent and the exit is
            // still occupiable. With no charge spent it aims at the exit; after one it aims at the
            // bot itself. For example, starting at 3 charges: 3 aims at the exit, 2 aims at the
            // bot, and 1 ends the plan.
            if (panicCharges >= initialCharges - 1 && positionValidator.canOccupy(exitX, exitY)) {
                return placement(intent,
                        panicCharges == initialCharges ? exitX : state.x,
                        panicCharges == initialCharges ? exitY : state.y);
            }
            remainingPlanTicks = 0;
            return intent;
        }
        // Starting a new plan needs at least two charges, so that one can be spent while the plan
        // still holds.
        if (panicCharges < 2) return intent;
        for (int candidate = 0; candidate < 7; candidate++) {
            // Candidates 0 to 6 map to indices 0, 1, -1, 2, -2, 3, -3, giving offsets of 0, ±22.5,
            // ±45 and ±67.5 degrees from the movement direction.
            int index = candidate == 0 ? 0 : (candidate + 1) / 2 * (candidate % 2 == 0 ? -1 : 1);
            double angle = index * Math.PI / 8.0;
            double cosine = Math.cos(angle);
            double sine = Math.sin(angle);
            // Rotates the unit movement direction by angle, so the candidate heading stays unit
            // length.
            double candidateDirectionX = directionX * cosine - directionY * sine;
            double candidateDirectionY = directionX * sine + directionY * cosine;
            double centerX = state.x + candidateDirectionX * 256.0;
            double centerY = state.y + candidateDirectionY * 256.0;
            // Both the landing point and a point 52 units past it must be occupiable.
            if (!positionValidator.canOccupy(centerX, centerY)
                    || !positionValidator.canOccupy(
                            centerX + candidateDirectionX * 52.0,
                            centerY + candidateDirectionY * 52.0)) continue;
            exitX = centerX;
            exitY = centerY;
            initialCharges = panicCharges;
            remainingPlanTicks = 30;
            return placement(intent, centerX, centerY);
        }
        return intent;
    }

    /**
     * Keeps the source move vector and dash, aims at the target, and sets action 21 on an
     * otherwise empty action value.
     */
    private static AuthoritativeBotController.Intent placement(
            AuthoritativeBotController.Intent source, double targetX, double targetY) {
        return new AuthoritativeBotController.Intent(source.moveX(), source.moveY(),
                targetX, targetY, false, PlayerCommandFrame.setAction(
                        0L, 21), source.dash(), false, false);
    }

    static boolean safeExit(PlayerRuntimeState state, double x, double y,
                            WorldCollisionSystem collision, List<Enemy> enemies,
                            List<EnemyTelegraph> enemyTelegraphs,
                            List<BossTelegraph> bossTelegraphs,
                            List<DamagePuddle> damagePuddles,
                            List<SemanticActionEntity> actions) {
        int margin = 40;
        // A point blocked for a 24-unit radius on the bot's collision sides fails at once; every
        // later hazard check is widened by margin.
        if (collision.isBlockedNavigationPoint(x, y, 24.0, state.collisionSides())) return false;
        for (Enemy enemy : enemies) {
            // Enemies count only while shapeValue is positive, using their size plus the margin.
            if (enemy.shapeValue > 0.0 && Math.hypot(x - enemy.x, y - enemy.y) < enemy.size + margin) {
                return false;
            }
        }
        for (BossTelegraph telegraph : bossTelegraphs) {
            if (telegraph.windup > 0
                    && BotBossWarningResponse.contains(telegraph, x, y, margin)) return false;
        }
        for (EnemyTelegraph telegraph : enemyTelegraphs) {
            if (telegraph.windup <= 0) continue;
            double dx = x - telegraph.x;
            double dy = y - telegraph.y;
            if (telegraph.type == BossTelegraphType.LINE
                    || telegraph.type == BossTelegraphType.RAY
                    || telegraph.type == BossTelegraphType.TRIANGLE) {
                // Projects the offset onto the telegraph's facing and its normal. For example,
                // with angle 0, length 200 and width 40, the point (230, 25) is unsafe (forward
                // 230 ≤ 240, side 25 ≤ 60), but (250, 10) passes.
                double forward = dx * Math.cos(telegraph.angle) + dy * Math.sin(telegraph.angle);
                double side = Math.abs(-dx * Math.sin(telegraph.angle)
                        + dy * Math.cos(telegraph.angle));
                if (forward >= -margin && forward <= telegraph.length + margin
                        && side <= telegraph.width * 0.5 + margin) return false;
            } else if (Math.hypot(dx, dy) < telegraph.radius + margin) return false;
        }
        for (DamagePuddle puddle : damagePuddles) {
            if (Math.hypot(x - puddle.x, y - puddle.y) < puddle.radius + margin) return false;
        }
        for (SemanticActionEntity action : actions) {
            if (!PlayerRuntimeState.isAutonomyHazard(action)) continue;
            if (BotBossWarningResponse.contains(action, x, y, margin)) return false;
            // The larger of the action's radius and half the diagonal of its width by depth gives
            // a circle covering its footprint.
            double radius = Math.max(action.radius, Math.hypot(action.width, action.depth) * 0.5);
            if (Math.hypot(x - action.x, y - action.y) < radius + margin) return false;
        }
        return true;
    }
}
