/*
 * Selects targets for targeting turrets and manages turret networks, which are entities sharing a
 * source player and a network id. selectTargets keeps live enemies with a positive shape value
 * inside the turret's range, and, when the turret is a network field, only those inside its field
 * triangle. It orders them with priority-status enemies first and then nearest first, trims them
 * to the turret's maximum, and records their offsets for drawing. enforceNetworkLimit and
 * networkAtLimit cap how many members of a network are alive. updateNetworkLinks stores offsets to
 * linked members and returns a damage multiplier, and those stored offsets are what
 * containsNetworkField and isNetworkFieldLeader read.
 */
import dev.branolio.simulation.PlayerId;

import java.util.Comparator;
import java.util.List;

final class SemanticTargetTurretService {
    private SemanticTargetTurretService() {
    }

    /**
     * The returned list is the turret's own reused buffer, so the next call for the same turret
     * clears and refills it. Null input or a non-targeting turret gives an immutable empty list
     * instead.
     */
    static List<Enemy> selectTargets(SemanticActionEntity turret, List<Enemy> enemies) {
        if (turret == null || !turret.targetTurret || enemies == null) {
            return List.of();
        }
        // Comparing squared distances avoids a square root. With range 100 the limit is 10000, so
        // an enemy offset by (60, 80) gives 3600 + 6400 = 10000 and is kept, because the test uses
        // <=.
        double rangeSquared = turret.targetTurretRange * turret.targetTurretRange;
        List<Enemy> candidates = turret.targetTurretCandidateBuffer;
        candidates.clear();
        for (Enemy enemy : enemies) {
            double dx = enemy.x - turret.x;
            double dy = enemy.y - turret.y;
            // The comparisons are negated so that a NaN shape value or a NaN distance fails them
            // and the enemy is skipped.
            if (enemy.dead || !(enemy.shapeValue > 0.0) || !(dx * dx + dy * dy <= rangeSquared)) {
                continue;
            }
            // A field turret accepts only enemies inside the triangle formed by its two stored
            // link offsets. With fewer than two links it accepts no enemy at all.
            if (!turret.turretNetworkField || containsNetworkField(turret, enemy.x, enemy.y)) {
                candidates.add(enemy);
            }
        }
        // Boolean keys sort false before true, so enemies that have any priority status come
        // first. Ties within each group go to the nearer enemy.
        candidates.sort(Comparator
            .comparing((Enemy enemy) -> !SemanticTargetStatusService.hasAnyStatus(enemy, turret.targetTurretPriorityStatuses))
            .thenComparingDouble(enemy -> distanceSquared(turret, enemy))
        );
        // Clearing the tail sublist trims the buffer in place and keeps the best
        // targetTurretMaxTargets entries. A limit of 0 empties it.
        if (candidates.size() > turret.targetTurretMaxTargets) {
            candidates.subList(turret.targetTurretMaxTargets, candidates.size()).clear();
        }
        updateVisualTargets(turret, candidates);
        return candidates;
    }

    /**
     * Only the count is reset. The offset arrays keep their old values but are no longer read past
     * the count.
     */
    static void clearVisualTargets(SemanticActionEntity turret) {
        if (turret != null) {
            turret.targetTurretCount = 0;
        }
    }

    /**
     * Counts live members of the candidate's network, including the candidate if it is already in
     * the list. When the count reaches the cap, the member with the least remaining life gets life
     * 0. For example, with a cap of 3 and lives 40, 90 and 15, the member at 15 expires. The
     * strict < keeps the first of equal lives.
     */
    static void enforceNetworkLimit(SemanticActionEntity candidate, List<SemanticActionEntity> entities) {
        if (!hasNetwork(candidate) || entities == null) {
            return;
        }
        int count = 0;
        SemanticActionEntity oldest = null;
        for (SemanticActionEntity entity : entities) {
            if (!sameNetwork(candidate, entity) || entity.life <= 0) {
                continue;
            }
            count++;
            if (oldest == null || entity.life < oldest.life) {
                oldest = entity;
            }
        }
        if (count >= candidate.turretNetworkMaxActive && oldest != null) {
            oldest.life = 0;
        }
    }

    /**
     * Check made before spawning. For each command with a non-blank networkId and a positive
     * networkMaxActive, it counts that player's live entities in the network and returns true at
     * the first network already at its cap. A missing or unparseable cap reads as 0, and the
     * command is skipped.
     */
    static boolean networkAtLimit(List<ActionRuntimeCommand> commands, List<SemanticActionEntity> entities, PlayerId sourcePlayer) {
        if (commands == null || entities == null || sourcePlayer == null) {
            return false;
        }
        for (ActionRuntimeCommand command : commands) {
            String networkId = command.parameters().getOrDefault("networkId", "").trim();
            int maxActive = intParam(command.parameters().get("networkMaxActive"));
            if (networkId.isBlank() || maxActive <= 0) {
                continue;
            }
            int activeCount = 0;
            for (SemanticActionEntity entity : entities) {
                if (entity.life > 0
                    && sourcePlayer.equals(entity.sourcePlayerId)
                    && networkId.equals(entity.turretNetworkId)) {
                    activeCount++;
                }
            }
            if (activeCount >= maxActive) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refreshes the link offsets every call. The result is 1 + links × per-link bonus, so 2 links
     * at 0.15 give 1.3. A turret without a network gets a link count of 0 and 1.0.
     */
    static double updateNetworkLinks(SemanticActionEntity turret, List<SemanticActionEntity> entities) {
        if (!hasNetwork(turret) || entities == null) {
            turret.turretNetworkCount = 0;
            return 1.0;
        }
        int count = 0;
        double rangeSquared = turret.turretNetworkLinkRange * turret.turretNetworkLinkRange;
        for (SemanticActionEntity entity : entities) {
            if (entity == turret || !sameNetwork(turret, entity) || entity.life <= 0) {
                continue;
            }
            double dx = entity.x - turret.x;
            double dy = entity.y - turret.y;
            // Links beyond the capacity of turretNetworkX are dropped. turretNetworkY must be at
            // least as long as turretNetworkX.
            if (dx * dx + dy * dy > rangeSquared || count >= turret.turretNetworkX.length) {
                continue;
            }
            // Offsets are stored relative to the turret, which is the frame containsNetworkField
            // uses.
            turret.turretNetworkX[count] = dx;
            turret.turretNetworkY[count] = dy;
            count++;
        }
        turret.turretNetworkCount = count;
        return 1.0 + count * turret.turretNetworkDamagePerLink;
    }

    private static void updateVisualTargets(SemanticActionEntity turret, List<Enemy> candidates) {
        // The count is bounded by both arrays and by the number of candidates, so writes never
        // overrun either array.
        turret.targetTurretCount = Math.min(
            candidates.size(),
            Math.min(turret.targetTurretX.length, turret.targetTurretY.length)
        );
        for (int index = 0; index < turret.targetTurretCount; index++) {
            turret.targetTurretX[index] = candidates.get(index).x - turret.x;
            turret.targetTurretY[index] = candidates.get(index).y - turret.y;
        }
    }

    private static double distanceSquared(SemanticActionEntity turret, Enemy enemy) {
        double dx = enemy.x - turret.x;
        double dy = enemy.y - turret.y;
        return dx * dx + dy * dy;
    }

    private static boolean hasNetwork(SemanticActionEntity entity) {
        // A network needs a non-blank id and a positive active cap. Without both, the network
        // methods treat the entity as unnetworked.
        return entity != null && !entity.turretNetworkId.isBlank() && entity.turretNetworkMaxActive > 0;
    }

    private static boolean sameNetwork(SemanticActionEntity left, SemanticActionEntity right) {
        return right != null
            && left.sourcePlayerId.equals(right.sourcePlayerId)
            && left.turretNetworkId.equals(right.turretNetworkId);
    }

    /**
     * The leader is the live field of its network with the lowest creationSeed. Only a field with
     * at least two links can lead. A null list makes it leader, and equal seeds let both count as
     * leader.
     */
    static boolean isNetworkFieldLeader(SemanticActionEntity field, List<SemanticActionEntity> entities) {
        if (field == null || !field.turretNetworkField || field.turretNetworkCount < 2) {
            return false;
        }
        if (entities == null) {
            return true;
        }
        for (SemanticActionEntity entity : entities) {
            if (entity == field || entity.life <= 0 || !sameNetwork(field, entity)) {
                continue;
            }
            if (entity.creationSeed < field.creationSeed) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tests the point against the triangle formed by the turret (at the origin), link A and link
     * B, using one cross product per edge: O→A, A→B and B→O. The point is inside when no two signs
     * disagree, and a zero on an edge counts as inside. Example: A = (10, 0), B = (0, 10), P = (2,
     * 2) gives −20, −60 and −20, all one sign, so P is inside.
     */
    static boolean containsNetworkField(SemanticActionEntity field, double x, double y) {
        if (field == null || field.turretNetworkCount < 2) {
            return false;
        }
        double px = x - field.x;
        double py = y - field.y;
        double ax = field.turretNetworkX[0];
        double ay = field.turretNetworkY[0];
        double bx = field.turretNetworkX[1];
        double by = field.turretNetworkY[1];
        double cross1 = cross(px, py, ax, ay);
        double cross2 = cross(px - ax, py - ay, bx - ax, by - ay);
        double cross3 = cross(px - bx, py - by, -bx, -by);
        boolean positive = cross1 < 0.0 || cross2 < 0.0 || cross3 < 0.0;
        boolean negative = cross1 > 0.0 || cross2 > 0.0 || cross3 > 0.0;
        return !(positive && negative);
    }

    private static double cross(double ax, double ay, double bx, double by) {
        return ax * by - ay * bx;
    }

    /**
     * Null, blank or malformed text gives 0, which networkAtLimit treats as no cap.
     */
    private static int intParam(String value) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (RuntimeException ignored) {
            return 0;
        }
    }
}
