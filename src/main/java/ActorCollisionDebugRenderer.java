/*
 * Draws debug outlines of collision shapes onto a Graphics2D, turning world positions into screen
 * positions by subtracting the camera origin screenX and screenY. drawBody outlines a circle when
 * given fewer than three sides and a rotated regular polygon otherwise, with the rotation snapped
 * to a bucket angle unless drawBodySmooth is used. drawSemanticEntity picks a shape from the
 * entity's flags and size: a kinetic body's polygon or box, an oriented box or triangle for sized
 * entities, a stretched box for projectiles, and a circle for everything else. Orientation comes
 * from a direction vector that is normalized inside the box and triangle helpers.
 */
import java.awt.Graphics2D;
import java.awt.geom.Path2D;

final class ActorCollisionDebugRenderer {
    private ActorCollisionDebugRenderer() {
    }

    /**
     * Zero rotation, snapped through the bucket path.
     */
    static void drawBody(Graphics2D g2d, double x, double y, double radius, int polygonSides, double screenX, double screenY) {
        drawBody(g2d, x, y, radius, polygonSides, 0, screenX, screenY);
    }

    static void drawBody(Graphics2D g2d, double x, double y, double radius, int polygonSides, double rotation, double screenX, double screenY) {
        drawBody(g2d, x, y, radius, polygonSides, rotation, screenX, screenY, true);
    }

    /**
     * Skips bucket snapping, so the outline follows the exact rotation passed in.
     */
    static void drawBodySmooth(Graphics2D g2d, double x, double y, double radius, int polygonSides, double rotation, double screenX, double screenY) {
        drawBody(g2d, x, y, radius, polygonSides, rotation, screenX, screenY, false);
    }

    private static void drawBody(Graphics2D g2d, double x, double y, double radius, int polygonSides, double rotation, double screenX, double screenY, boolean quantizeRotation) {
        double px = x - screenX;
        double py = y - screenY;
        // drawOval takes a top-left corner, so the rounded radius is subtracted; a radius of 4.6
        // draws a 10-pixel circle centered on the point.
        if (polygonSides < 3) {
            int r = (int) Math.round(radius);
            g2d.drawOval((int) Math.round(px) - r, (int) Math.round(py) - r, r * 2, r * 2);
            return;
        }

        Path2D.Double shape = new Path2D.Double();
        // When quantizing, the rotation is mapped to its bucket index and back, so the outline
        // shows that bucket's angle rather than the raw one.
        double actualRotation = quantizeRotation ? ActorCollisionGeometry.bucketAngle(ActorCollisionGeometry.rotationBucket(rotation)) : rotation;
        double cosine = Math.cos(actualRotation);
        double sine = Math.sin(actualRotation);
        for (int index = 0; index < polygonSides; index++) {
            double normalizedX = ActorCollisionGeometry.vertexX(polygonSides, index);
            double normalizedY = ActorCollisionGeometry.vertexY(polygonSides, index);
            // Rotates each unit vertex by the standard 2D rotation, scales it by radius and
            // offsets it to the screen center.
            double vertexX = px + (normalizedX * cosine - normalizedY * sine) * radius;
            double vertexY = py + (normalizedX * sine + normalizedY * cosine) * radius;
            if (index == 0) {
                shape.moveTo(vertexX, vertexY);
            } else {
                shape.lineTo(vertexX, vertexY);
            }
        }
        shape.closePath();
        g2d.draw(shape);
    }

    static void drawSemanticEntity(Graphics2D g2d, SemanticActionEntity entity, double screenX, double screenY) {
        // Entities that are null or have no life left are not drawn.
        if (entity == null || entity.life <= 0) {
            return;
        }
        if (entity.kineticBody) {
            int sides = SemanticKineticBodyPose.polygonSides(entity);
            // A polygon is drawn only when the pose says so and has at least three sides;
            // otherwise the kinetic body is shown as a box along its pose direction.
            if (SemanticKineticBodyPose.usesPolygonBody(entity) && sides >= 3) {
                double bucketRotation = ActorCollisionGeometry.bucketAngle(SemanticKineticBodyPose.rotationBucket(entity));
                drawBody(g2d, entity.x, entity.y, SemanticKineticBodyPose.polygonCollisionRadius(entity), sides, bucketRotation, screenX, screenY);
                return;
            }
            drawOrientedBox(g2d, entity.x, entity.y, SemanticKineticBodyPose.directionX(entity), SemanticKineticBodyPose.directionY(entity),
                    SemanticKineticBodyPose.width(entity), SemanticKineticBodyPose.depth(entity), screenX, screenY);
            return;
        }
        // Positive width and depth take precedence over kind. Only HITBOX entities whose
        // visualPrimitive is "TRIANGLE" get a triangle.
        if (entity.width > 0 && entity.depth > 0) {
            if (entity.kind == SemanticActionEntity.Kind.HITBOX && "TRIANGLE".equals(entity.visualPrimitive)) {
                drawOrientedTriangle(g2d, entity.x, entity.y, entity.dx, entity.dy, entity.width, entity.depth, screenX, screenY);
            } else {
                drawOrientedBox(g2d, entity.x, entity.y, entity.dx, entity.dy, entity.width, entity.depth, screenX, screenY);
            }
            return;
        }
        if (entity.kind == SemanticActionEntity.Kind.PROJECTILE) {
            // Projectiles without size get a box pushed forward by half of radius + 10 along dx,
            // dy. With radius 10 and a unit direction, the center moves 10 ahead, the depth is 36
            // and the width is max(16, 13) = 16.
            double depth = entity.radius + 26;
            drawOrientedBox(g2d, entity.x + entity.dx * (entity.radius + 10) * 0.5,
                    entity.y + entity.dy * (entity.radius + 10) * 0.5,
                    entity.dx, entity.dy, Math.max(16, entity.radius * 1.3), depth, screenX, screenY);
            return;
        }
        // Zero sides sends the call down the circle branch of drawBody.
        drawBody(g2d, entity.x, entity.y, entity.radius, 0, screenX, screenY);
    }

    private static void drawOrientedBox(Graphics2D g2d, double x, double y, double dx, double dy, double width, double depth, double screenX, double screenY) {
        double length = Math.hypot(dx, dy);
        // A near-zero direction falls back to facing +x, which avoids dividing by zero.
        double forwardX = length <= 0.0001 ? 1 : dx / length;
        double forwardY = length <= 0.0001 ? 0 : dy / length;
        // The side axis is forward turned 90 degrees, so width runs across the facing direction.
        double sideX = -forwardY;
        double sideY = forwardX;
        double halfDepth = depth * 0.5;
        double halfWidth = width * 0.5;
        double centerX = x - screenX;
        double centerY = y - screenY;

        Path2D.Double shape = new Path2D.Double();
        // The corners go front+side, front-side, back-side, back+side, which traces the rectangle
        // without crossing edges.
        shape.moveTo(centerX + forwardX * halfDepth + sideX * halfWidth, centerY + forwardY * halfDepth + sideY * halfWidth);
        shape.lineTo(centerX + forwardX * halfDepth - sideX * halfWidth, centerY + forwardY * halfDepth - sideY * halfWidth);
        shape.lineTo(centerX - forwardX * halfDepth - sideX * halfWidth, centerY - forwardY * halfDepth - sideY * halfWidth);
        shape.lineTo(centerX - forwardX * halfDepth + sideX * halfWidth, centerY - forwardY * halfDepth + sideY * halfWidth);
        shape.closePath();
        g2d.draw(shape);
    }

    // Apex sits at the back; the base spans the front edge.
    private static void drawOrientedTriangle(Graphics2D g2d, double x, double y, double dx, double dy, double width, double depth, double screenX, double screenY) {
        double length = Math.hypot(dx, dy);
        // Same zero-length fallback and side axis as drawOrientedBox.
        double forwardX = length <= 0.0001 ? 1 : dx / length;
        double forwardY = length <= 0.0001 ? 0 : dy / length;
        double sideX = -forwardY;
        double sideY = forwardX;
        double centerX = x - screenX;
        double centerY = y - screenY;
        double frontX = centerX + forwardX * (depth * 0.5);
        double frontY = centerY + forwardY * (depth * 0.5);
        double backX = centerX - forwardX * (depth * 0.5);
        double backY = centerY - forwardY * (depth * 0.5);
        // The base endpoints sit half the width to either side of the front point, so the base is
        // as wide as the box would be.
        double leftX = frontX + sideX * (width * 0.5);
        double leftY = frontY + sideY * (width * 0.5);
        double rightX = frontX - sideX * (width * 0.5);
        double rightY = frontY - sideY * (width * 0.5);

        Path2D.Double shape = new Path2D.Double();
        shape.moveTo(backX, backY);
        shape.lineTo(leftX, leftY);
        shape.lineTo(rightX, rightY);
        shape.closePath();
        g2d.draw(shape);
    }
}
