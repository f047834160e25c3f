/*
 * Steers enemies sharing a packId into a formation around their target. update runs at most once
 * per 12 units of now. It resets every pack's tallies and sums live members' positions, lowest
 * health and support count. It then derives each pack's centre and direction toward the target,
 * and gives every member an anchor point plus support-needed and cast-ready flags. adjustMovement
 * later blends an enemy's movement direction toward its anchor. Pack states are kept between
 * updates and dropped once a pack has no live members.
 */
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class EnemyPackTacticalCoordinator {
    /**
     * Measured in units of now: an update at 100 makes calls before 112 return at once.
     */
    private static final int UPDATE_CADENCE = 12;
    private final Map<Integer, PackState> states = new HashMap<>();
    /**
     * The MIN_VALUE sentinel makes the first call always run.
     */
    private long lastUpdate = Long.MIN_VALUE;

    /** Where an enemy's target stands; a pack closes on the target of its first active member. */
    interface TargetPosition {
        double of(Enemy enemy);
    }

    void update(List<Enemy> enemies, TargetPosition targetX, TargetPosition targetY, long now) {
        if (lastUpdate != Long.MIN_VALUE && now - lastUpdate < UPDATE_CADENCE) {
            return;
        }
        lastUpdate = now;
        // States are reset, not cleared, so packs reuse their objects; packs left with no members
        // are removed below.
        for (PackState state : states.values()) {
            state.reset();
        }
        for (Enemy enemy : enemies) {
            if (!active(enemy) || enemy.packId < 0) {
                continue;
            }
            PackState state = states.computeIfAbsent(enemy.packId, ignored -> new PackState());
            // The first active member in list order fixes the pack's target for this update.
            if (state.count == 0) {
                state.playerX = targetX.of(enemy);
                state.playerY = targetY.of(enemy);
            }
            state.include(enemy);
        }
        Iterator<Map.Entry<Integer, PackState>> iterator = states.entrySet().iterator();
        while (iterator.hasNext()) {
            PackState state = iterator.next().getValue();
            // Removing empty packs keeps activePackCount to packs that still have live members.
            if (state.count == 0) {
                iterator.remove();
                continue;
            }
            state.finish(state.playerX, state.playerY, now);
        }
        // Inactive and packless enemies have their anchor invalidated, so adjustMovement ignores a
        // stale one.
        for (Enemy enemy : enemies) {
            if (!active(enemy) || enemy.packId < 0) {
                if (enemy != null) {
                    enemy.tacticalAnchorValid = false;
                }
                continue;
            }
            PackState state = states.get(enemy.packId);
            if (state != null) {
                state.assign(enemy, state.playerX, state.playerY, now);
            }
        }
    }

    /**
     * Treats movement as a direction and leaves it alone within 28 units of the anchor. Example:
     * movement (1, 0), anchor straight along +y, pull 0.52 gives (0.48, 0.52), normalized to about
     * (0.678, 0.735). The result is unit length, and a blend of length 0.05 or less, from nearly
     * opposite directions, leaves movement unchanged.
     */
    void adjustMovement(Enemy enemy, MutableVector2 movement) {
        if (enemy == null || movement == null || !enemy.tacticalAnchorValid) {
            return;
        }
        double dx = enemy.tacticalAnchorX - enemy.x;
        double dy = enemy.tacticalAnchorY - enemy.y;
        double distance = Math.hypot(dx, dy);
        if (distance < 28.0) {
            return;
        }
        double pull = switch (enemy.partyRole) {
            case FRONTLINE -> enemy.packGoal == EnemyPackGoal.PROTECTION ? 0.68 : 0.52;
            case STRIKER -> enemy.packGoal == EnemyPackGoal.PURSUIT ? 0.64 : 0.48;
            case SUPPORT -> 0.62;
            case ARTILLERY -> enemy.packGoal == EnemyPackGoal.CROSSFIRE ? 0.68 : 0.55;
        };
        double nx = movement.x * (1.0 - pull) + (dx / distance) * pull;
        double ny = movement.y * (1.0 - pull) + (dy / distance) * pull;
        double length = Math.hypot(nx, ny);
        if (length > 0.05) {
            movement.set(nx / length, ny / length);
        }
    }

    int activePackCount() {
        return states.size();
    }

    /**
     * Alive and with positive shapeValue; only these count toward a pack.
     */
    private static boolean active(Enemy enemy) {
        return enemy != null && !enemy.dead && enemy.shapeValue > 0.0;
    }

    /**
     * count through lowestHealth are the tallies update resets, the centre, direction and selected
     * support come from finish, and playerX/Y come from the pack's first member.
     */
    private static final class PackState {
        int count;
        int supportCount;
        int supportOrdinal;
        double sumX;
        double sumY;
        /**
         * Starts at 1.0, so only shapePercent values below 1 lower it.
         */
        double lowestHealth = 1.0;
        double centerX;
        double centerY;
        double towardPlayerX;
        double towardPlayerY;
        int selectedSupportOrdinal;
        double playerX;
        double playerY;

        void reset() {
            count = 0;
            supportCount = 0;
            supportOrdinal = 0;
            sumX = 0.0;
            sumY = 0.0;
            lowestHealth = 1.0;
        }

        void include(Enemy enemy) {
            count++;
            sumX += enemy.x;
            sumY += enemy.y;
            lowestHealth = Math.min(lowestHealth, enemy.shapePercent());
            if (enemy.partyRole == EnemyPartyRole.SUPPORT) {
                supportCount++;
            }
        }

        /**
         * distance is floored at 1, so a target on the centre gives a zero direction instead of
         * dividing by zero. The chosen support rotates every 90 units of now: at now 450 with 3
         * supports, 5 mod 3 = 2 picks the third.
         */
        void finish(double playerX, double playerY, long now) {
            centerX = sumX / Math.max(1, count);
            centerY = sumY / Math.max(1, count);
            double dx = playerX - centerX;
            double dy = playerY - centerY;
            double distance = Math.max(1.0, Math.hypot(dx, dy));
            towardPlayerX = dx / distance;
            towardPlayerY = dy / distance;
            selectedSupportOrdinal = supportCount == 0
                    ? -1 : Math.floorMod((int) (now / 90L), supportCount);
        }

        /**
         * Odd partySlot puts the enemy on the +side, even on the −side, and spread is 72, 106 or
         * 140 from partySlot % 3. Slot 4 gives side −1 and spread 106. Anchors sit back from the
         * target on the pack's side: frontline 92, striker 118, artillery 342, support 126 behind
         * the centre.
         */
        void assign(Enemy enemy, double playerX, double playerY, long now) {
            double sideX = -towardPlayerY;
            double sideY = towardPlayerX;
            double side = (enemy.partySlot & 1) == 0 ? -1.0 : 1.0;
            double spread = 72 + (enemy.partySlot % 3) * 34;
            switch (enemy.partyRole) {
                case FRONTLINE -> {
                    enemy.tacticalAnchorX = playerX
                            - towardPlayerX * 92.0 + side * sideX * spread * 0.32;
                    enemy.tacticalAnchorY = playerY
                            - towardPlayerY * 92.0 + side * sideY * spread * 0.32;
                }
                case STRIKER -> {
                    double pursuit = enemy.packGoal == EnemyPackGoal.PURSUIT ? 174.0 : 142.0;
                    enemy.tacticalAnchorX = playerX - towardPlayerX * 118.0 + side * sideX * pursuit;
                    enemy.tacticalAnchorY = playerY - towardPlayerY * 118.0 + side * sideY * pursuit;
                }
                case SUPPORT -> {
                    // Support anchors trail behind the pack centre rather than the player.
                    enemy.tacticalAnchorX = centerX - towardPlayerX * 126.0
                            + side * sideX * spread * 0.46;
                    enemy.tacticalAnchorY = centerY - towardPlayerY * 126.0
                            + side * sideY * spread * 0.46;
                }
                case ARTILLERY -> {
                    double offset = enemy.packGoal == EnemyPackGoal.CROSSFIRE ? 190.0 : 112.0;
                    enemy.tacticalAnchorX = playerX - towardPlayerX * 342.0 + side * sideX * offset;
                    enemy.tacticalAnchorY = playerY - towardPlayerY * 342.0 + side * sideY * offset;
                }
                default -> throw new IllegalStateException("Unhandled party role");
            }
            // Anchors are computed for every member but take effect only in packs of two or more
            // live members with a goal other than MONOCULTURE.
            enemy.tacticalAnchorValid = count > 1 && enemy.packGoal != EnemyPackGoal.MONOCULTURE;
            // Compares the pack's lowest shapePercent against 0.94 for ATTRITION or 0.82
            // otherwise.
            enemy.tacticalSupportNeeded = lowestHealth < (enemy.packGoal == EnemyPackGoal.ATTRITION ? 0.94 : 0.82);
            if (enemy.partyRole == EnemyPartyRole.SUPPORT) {
                // The assign loop visits supports in the same order as include counted them, so
                // exactly one support per pack is cast-ready.
                enemy.tacticalCastReady = supportOrdinal == selectedSupportOrdinal;
                supportOrdinal++;
            } else {
                // Non-supports are ready for 28 of every 42 units, phase-shifted by 11 ×
                // partySlot. At now 100, slot 2 gives 122 % 42 = 38, so not ready.
                enemy.tacticalCastReady = ((now + enemy.partySlot * 11L) % 42L) < 28L;
            }
        }
    }
}
