/*
 * Each end of the path is a point on its rectangle's edge facing the other rectangle. When the two
 * ends share neither x nor y, the path bends twice at the midpoint of the wider gap, giving four
 * points instead of two. The result is an unmodifiable copy.
 */
package dev.branolio.tutorial;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Produces a short orthogonal path between two screen rectangles.
 *
 * Missing or empty rectangles give an empty path.
 */
public final class HudCalloutConnectorRouter {
    public List<Point> route(Rectangle from, Rectangle to) {
        if (!usable(from) || !usable(to)) return List.of();
        Point start = nearestBoundaryPoint(from, to);
        Point end = nearestBoundaryPoint(to, from);
        ArrayList<Point> path = new ArrayList<>(4);
        path.add(start);
        if (start.x != end.x && start.y != end.y) {
            // The bend crosses the larger distance: from (100, 50) to (300, 120), dx 200 beats dy
            // 70, so midX is 200 and the added points are (200, 50) and (200, 120).
            if (Math.abs(end.x - start.x) >= Math.abs(end.y - start.y)) {
                int midX = start.x + (end.x - start.x) / 2;
                path.add(new Point(midX, start.y));
                path.add(new Point(midX, end.y));
            } else {
                int midY = start.y + (end.y - start.y) / 2;
                path.add(new Point(start.x, midY));
                path.add(new Point(end.x, midY));
            }
        }
        path.add(end);
        return List.copyOf(path);
    }

    private Point nearestBoundaryPoint(Rectangle source, Rectangle opposite) {
        int left = source.x, right = source.x + source.width;
        int top = source.y, bottom = source.y + source.height;
        int oppositeLeft = opposite.x, oppositeRight = opposite.x + opposite.width;
        int oppositeTop = opposite.y, oppositeBottom = opposite.y + opposite.height;
        // On each axis, an opposite rectangle lying wholly past one edge selects that edge;
        // otherwise the coordinate is the middle of the shared span.
        int x = oppositeLeft > right ? right : oppositeRight < left ? left
                : midpointOfOverlap(left, right, oppositeLeft, oppositeRight);
        int y = oppositeTop > bottom ? bottom : oppositeBottom < top ? top
                : midpointOfOverlap(top, bottom, oppositeTop, oppositeBottom);
        // Both axes overlapped, so the point lies inside; it is pushed to the nearest edge, with
        // ties resolved in the order left, right, top, bottom.
        if (strictlyInside(source, x, y)) {
            int leftDistance = Math.abs(x - left), rightDistance = Math.abs(right - x);
            int topDistance = Math.abs(y - top), bottomDistance = Math.abs(bottom - y);
            int nearest = Math.min(Math.min(leftDistance, rightDistance),
                    Math.min(topDistance, bottomDistance));
            if (nearest == leftDistance) x = left;
            else if (nearest == rightDistance) x = right;
            else if (nearest == topDistance) y = top;
            else y = bottom;
        }
        return new Point(x, y);
    }

    /**
     * For [0, 100] and [60, 200], the overlap runs from 60 to 100, giving 80; a gap counts as zero
     * width, so the later start is returned.
     */
    private int midpointOfOverlap(int firstStart, int firstEnd, int secondStart, int secondEnd) {
        int start = Math.max(firstStart, secondStart);
        return start + Math.max(0, Math.min(firstEnd, secondEnd) - start) / 2;
    }

    /**
     * Points on the border do not count as inside.
     */
    private boolean strictlyInside(Rectangle rectangle, int x, int y) {
        return x > rectangle.x && x < rectangle.x + rectangle.width
                && y > rectangle.y && y < rectangle.y + rectangle.height;
    }

    private boolean usable(Rectangle rectangle) {
        return rectangle != null && rectangle.width > 0 && rectangle.height > 0;
    }
}
