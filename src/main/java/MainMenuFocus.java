/*
 * Moves menu focus to the best-placed button in an arrow key's direction, or keeps the current
 * index when none lies that way.
 */
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

final class MainMenuFocus {
    static int move(Rectangle[] bounds, int current, int keyCode) {
        Rectangle from = bounds[current];
        int best = current;
        double bestScore = Double.POSITIVE_INFINITY;
        boolean horizontal = keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_RIGHT;
        // Keys other than left and right count as vertical, and keys other than left and up count
        // as positive, so any other key acts like down.
        int sign = keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_UP ? -1 : 1;
        for (int i = 0; i < bounds.length; i++) {
            if (i == current || bounds[i].isEmpty()) continue;
            double distance = horizontal
                    ? bounds[i].getCenterX() - from.getCenterX()
                    : bounds[i].getCenterY() - from.getCenterY();
            double directed = distance * sign;
            // A candidate must lie more than one unit ahead. From (100,100), pressing right,
            // (200,100) scores 100 and beats (150,140), which scores 50 + 120 = 170.
            if (directed <= 1) continue;
            double orthogonal = Math.abs(horizontal
                    ? bounds[i].getCenterY() - from.getCenterY()
                    : bounds[i].getCenterX() - from.getCenterX());
            // Off-axis offset weighs three times as much as distance along the key direction.
            double score = directed + orthogonal * 3.0;
            if (score < bestScore) {
                bestScore = score;
                best = i;
            }
        }
        return best;
    }
}
