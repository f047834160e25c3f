/*
 * Pure static helpers for moving a selection around a board from keys or an analog stick. They
 * pick the next node in a requested direction, reduce stick input to one axis step, step the zoom
 * within fixed bounds, and decide when a selected point is far enough from the viewport centre to
 * recenter on it. No state is kept, so each result depends only on the arguments. In
 * directionalIndex, a module socket may first jump inward to its module's major node; otherwise
 * every other node is scored by distance and by how far it lies off the direction.
 */
import java.awt.Rectangle;

final class PassiveBoardKeyboardNavigation {
    /**
     * Zoom stays in [MIN_ZOOM, MAX_ZOOM] and moves by ZOOM_STEP per call. For example, 1.80
     * stepped up gives 1.88, which is clamped to 1.85.
     */
    static final double MIN_ZOOM = 0.10;
    static final double MAX_ZOOM = 1.85;
    static final double ZOOM_STEP = 0.08;

    private PassiveBoardKeyboardNavigation() {
    }

    /**
     * Returns -1 for a bad array, index or focused node. Returns focusedIndex when the direction
     * is almost zero or nothing lies ahead. Otherwise returns the index with the lowest score.
     */
    static int directionalIndex(SkillNode[] nodes, int focusedIndex, double dx, double dy) {
        if (nodes == null || nodes.length == 0 || focusedIndex < 0
                || focusedIndex >= nodes.length || nodes[focusedIndex] == null) {
            return -1;
        }

        double length = Math.hypot(dx, dy);
        // A direction shorter than 0.001 counts as no input, so the focus stays where it is.
        if (length < 0.001) {
            return focusedIndex;
        }

        double unitX = dx / length;
        double unitY = dy / length;
        SkillNode focused = nodes[focusedIndex];
        // A matching inward major node takes precedence over the geometric scoring below.
        int inwardModuleMajor = inwardModuleMajorIndex(nodes, focusedIndex, focused, unitX, unitY);
        if (inwardModuleMajor >= 0) {
            return inwardModuleMajor;
        }

        int best = -1;
        double bestScore = Double.POSITIVE_INFINITY;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int i = 0; i < nodes.length; i++) {
            if (i == focusedIndex || nodes[i] == null) {
                continue;
            }
            double candidateDx = nodes[i].x - focused.x;
            double candidateDy = nodes[i].y - focused.y;
            double distance = Math.hypot(candidateDx, candidateDy);
            // Nodes on top of the focused one are skipped, which also keeps the division by
            // distance below safe.
            if (distance < 0.001) {
                continue;
            }
            // forward is the candidate offset projected on the unit direction, so only candidates
            // strictly ahead pass the next check.
            double forward = candidateDx * unitX + candidateDy * unitY;
            if (forward <= 0.001) {
                continue;
            }
            // Distance grows with how far the candidate lies off the requested direction.
            double score = distance * (1.0 + (1.0 - forward / distance) * 2.75);
            // Example: a node 100 ahead on the axis scores 100, while a node 60 away at 60 degrees
            // scores 60 × (1 + 0.5 × 2.75) = 142.5, so the farther straight node wins. Scores
            // within 0.001 of each other fall back to the shorter distance and then to the lower
            // index, so the result is deterministic.
            if (score < bestScore - 0.001
                    || (Math.abs(score - bestScore) <= 0.001 && distance < bestDistance - 0.001)
                    || (Math.abs(score - bestScore) <= 0.001
                    && Math.abs(distance - bestDistance) <= 0.001
                    && i < best)) {
                best = i;
                bestScore = score;
                bestDistance = distance;
            }
        }
        return best < 0 ? focusedIndex : best;
    }

    /**
     * Applies only when the focused node is a MODULE_SOCKET with a module id. Returns the first
     * MODULE_MAJOR in array order with the same module id that lies within 60 degrees of the
     * direction (cosine at least 0.5) or at the same spot.
     */
    private static int inwardModuleMajorIndex(SkillNode[] nodes, int focusedIndex, SkillNode focused,
                                              double unitX, double unitY) {
        if (focused.passiveRole != PassiveNodeRole.MODULE_SOCKET || focused.passiveModuleId.isBlank()) {
            return -1;
        }
        for (int i = 0; i < nodes.length; i++) {
            SkillNode candidate = nodes[i];
            if (i == focusedIndex || candidate == null
                    || candidate.passiveRole != PassiveNodeRole.MODULE_MAJOR
                    || !focused.passiveModuleId.equals(candidate.passiveModuleId)) {
                continue;
            }
            double dx = candidate.x - focused.x;
            double dy = candidate.y - focused.y;
            double distance = Math.hypot(dx, dy);
            if (distance < 0.001 || (dx * unitX + dy * unitY) / distance >= 0.5) {
                return i;
            }
        }
        return -1;
    }

    /**
     * X and Y split the stick into one dominant axis; when |x| equals |y|, X wins. Example: (0.5,
     * -0.7) with dead zone 0.2 has magnitude 0.86, so X returns 0 and Y returns -1.
     */
    static int stickDirectionX(double x, double y, double deadZone) {
        double magnitude = Math.hypot(x, y);
        if (magnitude < deadZone || Math.abs(x) < Math.abs(y)) {
            return 0;
        }
        return (int) Math.signum(x);
    }

    static int stickDirectionY(double x, double y, double deadZone) {
        double magnitude = Math.hypot(x, y);
        if (magnitude < deadZone || Math.abs(x) >= Math.abs(y)) {
            return 0;
        }
        return (int) Math.signum(y);
    }

    /**
     * Only the sign of directionY counts, so any positive value raises the zoom by exactly one
     * step.
     */
    static double adjustedZoom(double zoom, int directionY) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom + Integer.signum(directionY) * ZOOM_STEP));
    }

    static boolean shouldCenterSelection(Rectangle viewport, double nodeX, double nodeY) {
        if (viewport == null || viewport.width <= 0 || viewport.height <= 0) {
            return false;
        }
        // Example: a viewport at x 0 and width 800 has centre 400 and tolerance 200. A node at x
        // 650 is 250 off centre, so this returns true.
        double toleranceX = viewport.width * 0.25;
        double toleranceY = viewport.height * 0.25;
        return Math.abs(nodeX - viewport.getCenterX()) > toleranceX
                || Math.abs(nodeY - viewport.getCenterY()) > toleranceY;
    }
}
