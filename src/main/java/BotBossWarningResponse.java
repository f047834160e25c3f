/*
 * Steers a bot out of boss telegraphs and encounter hazards. update checks the risk at the bot's
 * position, and only if it is positive does it search 32 directions, stepping outward 16 units at
 * a time up to 384. It stores the unit vector of the best escape in moveX and moveY, which are
 * also read as the preferred heading on the next search. Risk adds up how deep a point lies inside
 * each padded shape, divided by the remaining windup or delay, so threats about to fire weigh
 * more; the static contains helpers reuse the same depth tests for yes/no checks.
 */
import java.util.List;

final class BotBossWarningResponse {
    double moveX;
    double moveY;

    boolean update(double x, double y, double radius, List<BossTelegraph> telegraphs) {
        return update(x, y, radius, telegraphs, List.of());
    }

    boolean update(double x, double y, double radius, List<BossTelegraph> telegraphs, List<SemanticActionEntity> hazards) {
        // Shapes are padded by the bot's radius plus 16, so a point that only grazes an edge still
        // counts as inside.
        double margin = radius + 16.0;
        // When the current spot is safe, this returns false and leaves moveX and moveY unchanged.
        if (risk(x, y, margin, telegraphs, hazards) <= 0.0) return false;
        double best = Double.POSITIVE_INFINITY;
        double bestX = 0.0;
        double bestY = 1.0;
        for (int direction = 0; direction < 32; direction++) {
            double angle = direction * Math.PI / 16.0;
            double cos = Math.cos(angle), sin = Math.sin(angle);
            for (int distance = 16; distance <= 384; distance += 16) {
                double risk = risk(x + cos * distance, y + sin * distance, margin, telegraphs, hazards);
                // Risk dominates the score through the 4096 factor, then travel distance adds to
                // it, then up to 16 is added for turning away from the last heading (0 when
                // straight ahead, 16 when opposite). A safe point 48 ahead and a safe point 32
                // behind both score 48, and the strict comparison keeps the earlier direction.
                double score = risk * 4096.0 + distance + (1.0 - (cos * moveX + sin * moveY)) * 8.0;
                if (score < best) {
                    best = score;
                    bestX = cos;
                    bestY = sin;
                }
                // Once a step on this ray is safe, farther steps only add distance, so the search
                // moves on to the next direction.
                if (risk <= 0.0) break;
            }
        }
        moveX = bestX;
        moveY = bestY;
        return true;
    }

    static boolean contains(BossTelegraph telegraph, double x, double y, double margin) {
        return depth(telegraph, x, y, margin) > 0.0;
    }

    private static double risk(double x, double y, double margin, List<BossTelegraph> telegraphs,
                               List<SemanticActionEntity> hazards) {
        double risk = 0.0;
        for (BossTelegraph telegraph : telegraphs) {
            // Telegraphs with no windup left are skipped. Dividing by the windup (at least 1)
            // weights imminent ones more: depth 20 with windup 10 adds 2, but with windup 1 it
            // adds 20.
            if (telegraph.windup <= 0) continue;
            risk += depth(telegraph, x, y, margin) / Math.max(1.0, telegraph.windup);
        }
        for (SemanticActionEntity hazard : hazards) {
            if (!activeEncounterHazard(hazard)) continue;
            // Hazards get 8 more units of padding than telegraphs, and their delay is floored at
            // 1.
            risk += entityDepth(hazard, x, y, margin + 8.0) / Math.max(1, hazard.delay);
        }
        return risk;
    }

    static boolean activeEncounterHazard(SemanticActionEntity hazard) {
        // The hazard must be owned by an encounter or spawned by a miniboss enemy. It must also
        // not be cancelled, must pass PlayerRuntimeState.isAutonomyHazard, and must not be a
        // projectile.
        return hazard != null && (hazard.encounterOwner != null
                || hazard.sourceEnemy != null && hazard.sourceEnemy.miniboss)
                && !hazard.encounterCancelled && PlayerRuntimeState.isAutonomyHazard(hazard)
                && hazard.kind != SemanticActionEntity.Kind.PROJECTILE;
    }

    static boolean contains(SemanticActionEntity hazard, double x, double y, double margin) {
        return activeEncounterHazard(hazard) && entityDepth(hazard, x, y, margin) > 0.0;
    }

    private static double entityDepth(SemanticActionEntity hazard, double x, double y, double margin) {
        // A HITBOX with positive size is treated as a rectangle centred on the hazard and aligned
        // with (dx, dy): depth runs along that direction and width across it. The distance floor
        // avoids dividing by zero when the direction is zero. The result is the distance to the
        // nearest padded edge, and any other hazard is treated as a circle of its radius.
        if (hazard.kind == SemanticActionEntity.Kind.HITBOX && hazard.depth > 0 && hazard.width > 0) {
            double distance = Math.max(.001, Math.hypot(hazard.dx, hazard.dy));
            double dx = hazard.dx / distance;
            double dy = hazard.dy / distance;
            double rx = x - hazard.x;
            double ry = y - hazard.y;
            double along = rx * dx + ry * dy;
            double across = Math.abs(-rx * dy + ry * dx);
            return Math.max(0.0, Math.min(hazard.depth * .5 + margin - Math.abs(along),
                    hazard.width * .5 + margin - across));
        }
        return Math.max(0.0, hazard.radius + margin - Math.hypot(x - hazard.x, y - hazard.y));
    }

    private static double depth(BossTelegraph telegraph, double x, double y, double margin) {
        double ox = x - telegraph.x, oy = y - telegraph.y;
        // Line-shaped telegraphs form a strip that starts at the telegraph's origin and runs
        // warningLength along its angle. A point more than margin behind the origin or past the
        // far end gets depth 0.
        if (telegraph.type == BossTelegraphType.LINE || telegraph.type == BossTelegraphType.RAY
                || telegraph.type == BossTelegraphType.TRIANGLE) {
            double cos = Math.cos(telegraph.angle), sin = Math.sin(telegraph.angle);
            double along = ox * cos + oy * sin;
            double across = Math.abs(-ox * sin + oy * cos);
            double width = telegraph.warningWidth() * .5;
            // A triangle's half-width grows linearly from 0 at the origin to full at the far end,
            // so halfway along it is half as wide.
            if (telegraph.type == BossTelegraphType.TRIANGLE) width *= Math.max(0, Math.min(1,
                    along / Math.max(1.0, telegraph.warningLength())));
            return Math.max(0.0, Math.min(Math.min(along + margin, telegraph.warningLength() + margin - along),
                    width + margin - across));
        }
        return Math.max(0.0, telegraph.radius + margin - Math.hypot(ox, oy));
    }
}
