/*
 * Picks and remembers a retreat point for a bot, in world units, away from live enemies and an
 * optional priority target. select reuses the remembered point while it is still available and is
 * either more than 42 units away or out of every threat's sight. Otherwise it scores room centers,
 * and if none is chosen it probes eight headings around the direction away from the threats.
 * score, nearest and breaksSight all read the priority field that select stores first, so they are
 * meaningful only inside a select call. clear drops the remembered point so that the next select
 * chooses afresh.
 */
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.List;

final class BotRetreatPlanner {
    /**
     * NaN marks "no remembered destination"; select tests for it with Double.isFinite.
     */
    private double destinationX = Double.NaN;
    private double destinationY = Double.NaN;
    /**
     * Number of further calls that may reuse a valid, distant, still-visible destination before it
     * is re-scored; set to 15 on every fresh choice.
     */
    private int reevaluateTicks;
    /**
     * Overwritten on each select call (null through the short overload) and read by nearest and
     * breaksSight, so it keeps the last call's value between calls.
     */
    private PlayerRuntimeState.AutonomousHostileTarget priority;

    /**
     * priority is left as is, because select overwrites it before any use.
     */
    void clear() {
        destinationX = Double.NaN;
        destinationY = Double.NaN;
        reevaluateTicks = 0;
    }

    double[] select(WorldCollisionSystem collision,
                    List<Rectangle> rooms,
                    List<Enemy> enemies,
                    BotObjectiveCooldowns cooldowns,
                    double fromX,
                    double fromY,
                    double faceX,
                    double faceY,
                    int cellSize,
                    double actorRadius,
                    int collisionMask) {
        // Same selection with no priority target, so only the enemy list counts as threats.
        return select(collision, rooms, enemies, cooldowns, fromX, fromY,
                faceX, faceY, cellSize, actorRadius, collisionMask, null);
    }

    double[] select(WorldCollisionSystem collision,
                    List<Rectangle> rooms,
                    List<Enemy> enemies,
                    BotObjectiveCooldowns cooldowns,
                    double fromX,
                    double fromY,
                    double faceX,
                    double faceY,
                    int cellSize,
                    double actorRadius,
                    int collisionMask,
                    PlayerRuntimeState.AutonomousHostileTarget priority) {
        this.priority = priority;
        // A remembered point stays valid only while it is finite, not on retreat cooldown and not
        // blocked for this radius and mask.
        boolean valid = Double.isFinite(destinationX)
                && available(collision, cooldowns, destinationX, destinationY, actorRadius, collisionMask);
        // Sight counts as broken only when the nearest threat is at least five cells away (160
        // units with cellSize 32). With no enemies and no active priority, nearest gives 2000 and
        // breaksSight gives true, so a valid point is then kept indefinitely.
        boolean losBroken = nearest(enemies, fromX, fromY) >= cellSize * 5.0
                && breaksSight(collision, enemies, fromX, fromY, actorRadius);
        // Within 42 units of a still-visible point, valid becomes false and a new point is chosen.
        // The post-decrement lets 15 calls reuse the point, and the 16th re-scores it.
        if (valid && (Math.hypot(destinationX - fromX, destinationY - fromY) > 42.0 || losBroken)) {
            if (reevaluateTicks-- > 0 || losBroken) return new double[]{destinationX, destinationY};
        } else valid = false;
        reevaluateTicks = 15;
        // When the timer runs out on a still-valid point, that point is the incumbent and a room
        // must beat it by max(2 cells, 15% of its score). For example, score -200 with cellSize 32
        // gives max(64, 30) = 64.
        double bestX = valid ? destinationX : Double.NaN;
        double bestY = valid ? destinationY : Double.NaN;
        double bestScore = valid ? score(collision, rooms, enemies, fromX, fromY,
                bestX, bestY, cellSize, actorRadius, collisionMask) : Double.NEGATIVE_INFINITY;
        double requiredGain = valid ? Math.max(cellSize * 2.0, Math.abs(bestScore) * 0.15) : 0.0;
        if (rooms != null) for (Rectangle room : rooms) {
            // Room rectangles are in grid cells, so their centers are scaled by cellSize into
            // world units.
            double centerX = room.getCenterX() * cellSize;
            double centerY = room.getCenterY() * cellSize;
            double openRange = Math.hypot(centerX - fromX, centerY - fromY);
            // A room is skipped if its center is not at least one cell farther from an active
            // priority target than the bot is, if it is nearer than 1.5 cells or beyond 18 cells,
            // or if it is unavailable.
            if ((priority != null && priority.active() && Math.hypot(centerX - priority.x(), centerY - priority.y())
                    < Math.hypot(fromX - priority.x(), fromY - priority.y()) + cellSize)
                    || openRange < cellSize * 1.5 || openRange > cellSize * 18.0
                    || !available(collision, cooldowns, centerX, centerY, actorRadius, collisionMask)) continue;
            double score = score(collision, rooms, enemies, fromX, fromY, centerX, centerY,
                    cellSize, actorRadius, collisionMask);
            if (score > bestScore + requiredGain) {
                bestScore = score;
                bestX = centerX;
                bestY = centerY;
                // After the first win, the extra margin drops to zero, so later rooms need only
                // beat the new best.
                requiredGain = 0.0;
            }
        }
        // The heading probe runs only when no room was chosen and there was no valid incumbent.
        if (!Double.isFinite(bestX)) {
            double awayX = 0.0;
            double awayY = 0.0;
            if (priority != null && priority.active()) {
                // Unit vectors pointing away from each threat are summed, with the range floored
                // at 1 so that a threat on the bot's position does not divide by zero.
                double range = Math.max(1.0, Math.hypot(fromX - priority.x(), fromY - priority.y()));
                awayX = (fromX - priority.x()) / range;
                awayY = (fromY - priority.y()) / range;
            }
            for (Enemy enemy : enemies) if (enemy != null && !enemy.dead && !(enemy.shapeValue <= 0.0)) {
                double range = Math.max(1.0, Math.hypot(fromX - enemy.x, fromY - enemy.y));
                awayX += (fromX - enemy.x) / range;
                awayY += (fromY - enemy.y) / range;
            }
            // If the threats cancel out or there are none, the bot retreats opposite to where it
            // faces.
            if (Math.hypot(awayX, awayY) < 0.01) {
                awayX = -faceX;
                awayY = -faceY;
            }
            double base = Math.atan2(awayY, awayX);
            // Tries the away heading first, then alternates sides in 45-degree steps, ending with
            // the heading straight back toward the threats (+180 degrees).
            int[] offsets = {0, 1, -1, 2, -2, 3, -3, 4};
            for (int offset : offsets) {
                double angle = base + offset * Math.PI / 4.0;
                // Walks inward from six cells to half a cell in half-cell steps. The break keeps
                // only the farthest point on each heading that is available and reachable in a
                // straight line, so at most eight points are scored.
                for (double distance = cellSize * 6.0; distance >= cellSize * 0.5; distance -= cellSize * 0.5) {
                    double x = fromX + Math.cos(angle) * distance;
                    double y = fromY + Math.sin(angle) * distance;
                    if (!available(collision, cooldowns, x, y, actorRadius, collisionMask)
                            || !collision.clearRouteSegment(fromX, fromY, x, y, actorRadius, collisionMask)) continue;
                    double score = score(collision, rooms, enemies, fromX, fromY, x, y,
                            cellSize, actorRadius, collisionMask);
                    if (score > bestScore) {
                        bestScore = score;
                        bestX = x;
                        bestY = y;
                    }
                    break;
                }
            }
        }
        // If nothing qualified, the bot's own position becomes the remembered destination.
        destinationX = Double.isFinite(bestX) ? bestX : fromX;
        destinationY = Double.isFinite(bestY) ? bestY : fromY;
        return new double[]{destinationX, destinationY};
    }

    private static boolean available(WorldCollisionSystem collision, BotObjectiveCooldowns cooldowns,
                                     double x, double y, double actorRadius, int collisionMask) {
        return !cooldowns.contains(BotObjectiveCooldowns.key(BotObjectiveCooldowns.Kind.RETREAT, x, y))
                && !collision.isBlockedNavigationPoint(x, y, actorRadius, collisionMask);
    }

    /**
     * Higher is better. For example, a threat 300 away, a point 100 away that breaks sight, lies
     * in another room and is reachable, with cellSize 32: 405 - 22 + 160 = 543.
     */
    private double score(WorldCollisionSystem collision, List<Rectangle> rooms, List<Enemy> enemies,
                         double fromX, double fromY, double x, double y,
                         int cellSize, double actorRadius, int collisionMask) {
        boolean sameRoom = false;
        // Both positions are divided by cellSize so they can be tested against room rectangles in
        // cell coordinates.
        if (rooms != null) for (Rectangle room : rooms) if (room.contains(fromX / cellSize, fromY / cellSize)
                && room.contains(x / cellSize, y / cellSize)) {
            sameRoom = true;
            break;
        }
        boolean reachable = collision.clearRouteSegment(fromX, fromY, x, y, actorRadius, collisionMask);
        return nearest(enemies, x, y) * 1.35
                - Math.hypot(x - fromX, y - fromY) * 0.22
                + (breaksSight(collision, enemies, x, y, actorRadius) ? cellSize * 5.0 : 0.0)
                - (sameRoom ? cellSize * 4.0 : 0.0)
                - (reachable ? 0.0 : cellSize * 8.0);
    }

    private double nearest(List<Enemy> enemies, double x, double y) {
        // An active priority is measured to its edge (radius subtracted, floored at 0), while
        // enemies are measured center to center. Without an active priority the result starts at
        // 2000, which caps the distance.
        double result = priority != null && priority.active()
                ? Math.max(0.0, Math.hypot(priority.x() - x, priority.y() - y) - priority.radius())
                : 2000.0;
        for (Enemy enemy : enemies) if (enemy != null && !enemy.dead && enemy.shapeValue > 0.0)
            result = Math.min(result, Math.hypot(enemy.x - x, enemy.y - y));
        return result;
    }

    /**
     * True only when static geometry blocks the line to every threat, swept with a width of max(3,
     * 0.2 of the radius). With no threats it returns true.
     */
    private boolean breaksSight(WorldCollisionSystem collision, List<Enemy> enemies, double x, double y,
                                double actorRadius) {
        if (priority != null && priority.active() && collision.clearStaticSegment(
                x, y, priority.x(), priority.y(), Math.max(3.0, actorRadius * 0.2),
                3)) return false;
        for (Enemy enemy : enemies) if (enemy != null && !enemy.dead && enemy.shapeValue > 0.0
                && collision.clearStaticSegment(x, y, enemy.x, enemy.y,
                Math.max(3.0, actorRadius * 0.2), 3)) return false;
        return true;
    }
}
