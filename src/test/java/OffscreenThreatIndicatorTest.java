import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Which telegraphs the readability layer marks at the view's edge (OffscreenThreatIndicatorRenderer). */
class OffscreenThreatIndicatorTest {

    private static EnemyTelegraph telegraph(Enemy source, double x, double y, int windup) {
        return new EnemyTelegraph(source, BossTelegraphType.CIRCLE, 0, x, y, 0.0, 0, 0, 60, windup, 10.0,
                new Color(255, 90, 80));
    }

    @Test
    void onlyImminentThreatsOutOfSightAreMarkedAndAtMostThree() {
        // The view is the square 0..1000 around the origin.
        OffscreenThreatIndicatorRenderer.Visibility view = (x, y, r) -> x + r >= 0 && x - r <= 1000 && y + r >= 0
                && y - r <= 1000;
        // The caster stands at x = 3000, outside the 0..1000 view.
        Enemy caster = new Enemy(3000, 500, 30, 1, 100, 1, 1, 1, ShapeChoice.SQUARE, Affinity.values()[0], false, 0.0);
        List<OffscreenThreatIndicatorRenderer.Target> targets = new ArrayList<>();
        Set<Enemy> marked = new HashSet<>();
        OffscreenThreatIndicatorRenderer.collectTelegraphThreats(targets, marked, List.of(
                telegraph(null, 500, 500, 10),      // in sight: no marker
                telegraph(null, -2000, 500, 60),    // out of sight but not imminent: no marker
                telegraph(null, -2000, 500, 20),    // out of sight, no caster: THREAT at the telegraph
                telegraph(caster, 500, 500, 20)),   // in sight, caster out of sight: marked at the caster
                0, 0, view);
        // The in-sight telegraph and the windup-60 one are dropped; windup 20 counts as imminent.
        assertEquals(2, targets.size());
        assertEquals("THREAT", targets.get(0).label());
        assertEquals(-2000, targets.get(0).screenX());
        assertTrue(targets.get(1).label().startsWith("CASTER"));
        assertEquals(3000, targets.get(1).screenX());
        assertTrue(marked.contains(caster));

        // Four more imminent off-screen threats on top of the two collected would make six, but
        // the list stops at three.
        for (int i = 0; i < 4; i++) {
            OffscreenThreatIndicatorRenderer.collectTelegraphThreats(targets, marked,
                    List.of(telegraph(null, 5000, 5000, 0)), 0, 0, view);
        }
        assertEquals(3, targets.size());
        // The marker sits on the inset edge toward the target.
        OffscreenThreatIndicatorRenderer.Marker marker = OffscreenThreatIndicatorRenderer.marker(500, 500, -2000, 500,
                1000, 1000, 34);
        assertEquals(34, marker.x());
        assertEquals(500, marker.y());
    }
}
