/**
 * Derives an action entity's collision pose: its facing angle, box size and broad-phase radius,
 * plus a regular-polygon shape chosen from the visual primitive for awakenable world objects.
 * Other entities are treated as oriented boxes. intersectsBody and outwardSurfaceNormal choose
 * between the polygon and box models with the same usesPolygonBody test, and hand the polygon
 * geometry to ActorCollisionGeometry.
 */
final class SemanticKineticBodyPose {
    record SurfaceNormal(double x, double y) {}

    private SemanticKineticBodyPose() {}

    /**
     * Kinetic bodies with a finite stored rotation use it; otherwise the angle follows the motion
     * vector, and null or nearly still entities face 0, along +x.
     */
    static double angle(SemanticActionEntity entity) {
        if (entity != null && entity.kineticBody && Double.isFinite(entity.kineticRotation)) return entity.kineticRotation;
        if (entity == null || Math.hypot(entity.dx, entity.dy) < 0.001) return 0.0;
        return Math.atan2(entity.dy, entity.dx);
    }

    static double directionX(SemanticActionEntity entity) {
        return Math.cos(angle(entity));
    }

    static double directionY(SemanticActionEntity entity) {
        return Math.sin(angle(entity));
    }

    static int polygonSides(SemanticActionEntity entity) {
        if (entity == null || !usesPolygonBody(entity)) return 0;
        // String.valueOf turns a null primitive into "null", which falls to the default of 0
        // sides.
        return switch (String.valueOf(entity.visualPrimitive)) {
            case "TRIANGLE" -> 3;
            case "DIAMOND", "SQUARE" -> 4;
            case "HEXAGON" -> 6;
            case "HEPTAGON" -> 7;
            default -> 0;
        };
    }

    static int rotationBucket(SemanticActionEntity entity) {
        // Diamonds are squares turned by 45 degrees.
        double orientation = angle(entity);
        // Diamonds take a quarter-turn offset so they share the square's 4-sided shape.
        if (entity != null && "DIAMOND".equals(entity.visualPrimitive)) {
            orientation += Math.PI / 4.0;
        }
        return ActorCollisionGeometry.rotationBucket(orientation);
    }

    static boolean usesPolygonBody(SemanticActionEntity entity) {
        return entity != null && entity.awakenableWorldObject && !entity.worldObjectArchetypeId.isBlank();
    }

    static double width(SemanticActionEntity entity) {
        // Falls back to twice the radius, at least 16, then multiplies by the collision scale; a
        // null entity gets an unscaled 16.
        double value = entity != null && entity.width > 0 ? entity.width : Math.max(16.0, entity == null ? 16.0 : entity.radius * 2.0);
        return entity == null ? value : value * entity.kineticCollisionScale;
    }

    static double depth(SemanticActionEntity entity) {
        double value = entity != null && entity.depth > 0 ? entity.depth : Math.max(16.0, entity == null ? 16.0 : entity.radius * 2.0);
        return entity == null ? value : value * entity.kineticCollisionScale;
    }

    /**
     * Polygon bodies use their radius, at least 8; boxes use half the diagonal, so 30 × 40 gives
     * 25.
     */
    static double broadRadius(SemanticActionEntity entity) {
        if (usesPolygonBody(entity)) {
            return Math.max(8.0, entity.radius);
        }
        return Math.hypot(width(entity), depth(entity)) * 0.5;
    }

    static double polygonCollisionRadius(SemanticActionEntity entity) {
        if (entity == null) return 0.0;
        return switch (String.valueOf(entity.visualPrimitive)) {
            // Square-like shapes divide the radius by √2, so radius 10 becomes about 7.07.
            case "SQUARE", "DIAMOND" -> entity.radius / Math.sqrt(2.0);
            default -> entity.radius;
        };
    }

    static boolean intersectsBody(SemanticActionEntity entity,
                                  double x,
                                  double y,
                                  double radius,
                                  int minBucket,
                                  int maxBucket) {
        if (usesPolygonBody(entity)) {
            int sides = polygonSides(entity);
            // An unrecognized primitive has fewer than 3 sides and is tested as a circle of the
            // entity's radius.
            if (sides < 3) {
                return ActorCollisionGeometry.circleIntersectsBody(
                        entity.x, entity.y, entity.radius, x, y, radius, minBucket, maxBucket);
            }
            return ActorCollisionGeometry.bodiesIntersect(
                    entity.x, entity.y, polygonCollisionRadius(entity), sides, rotationBucket(entity), x, y, radius, minBucket, maxBucket);
        }
        return ActorCollisionGeometry.orientedBoxIntersectsBody(
                entity.x, entity.y, directionX(entity), directionY(entity), width(entity), depth(entity), x, y, radius, minBucket, maxBucket);
    }

    /**
     * For boxes, the normal runs from the closest box point to the query point. A query inside the
     * box falls back to the center-to-point direction, and a query at the center returns (1, 0).
     */
    static SurfaceNormal outwardSurfaceNormal(SemanticActionEntity entity, double x, double y) {
        if (usesPolygonBody(entity)) {
            double[] normal = ActorCollisionGeometry.regularPolygonSurfaceNormal(
                    entity.x, entity.y, polygonCollisionRadius(entity),
                    polygonSides(entity), rotationBucket(entity), x, y);
            return new SurfaceNormal(normal[0], normal[1]);
        }
        double dx = directionX(entity);
        double dy = directionY(entity);
        double lx = -dy;
        double ly = dx;
        double px = x - entity.x;
        double py = y - entity.y;
        double localX = px * dx + py * dy;
        double localY = px * lx + py * ly;
        // Depth bounds the facing axis and width bounds the lateral axis.
        localX = clamp(localX, -depth(entity) * 0.5, depth(entity) * 0.5);
        localY = clamp(localY, -width(entity) * 0.5, width(entity) * 0.5);
        double nearestX = dx * localX + lx * localY;
        double nearestY = dy * localX + ly * localY;
        double normalX = px - nearestX;
        double normalY = py - nearestY;
        double length = Math.hypot(normalX, normalY);
        if (length <= 0.0001) {
            normalX = px;
            normalY = py;
            length = Math.hypot(normalX, normalY);
        }
        if (length <= 0.0001) return new SurfaceNormal(1.0, 0.0);
        return new SurfaceNormal(normalX / length, normalY / length);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
