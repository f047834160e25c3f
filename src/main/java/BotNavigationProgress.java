/*
 * Flags travel that stays stuck in place. While travelling, stalled anchors a position and
 * revision and counts ticks; moving 96 units or more from the anchor, or a revision change,
 * re-anchors and restarts the count. After 240 ticks near the anchor with at least one objective
 * recorded (up to 32 kept), it returns true, and any call with travelling false clears the count.
 */
import java.util.LinkedHashSet;
import java.util.Set;

final class BotNavigationProgress {
    private final Set<Long> objectives = new LinkedHashSet<>();
    private double anchorX;
    private double anchorY;
    private long progressRevision;
    private int ticks;

    void clear() {
        ticks = 0;
        objectives.clear();
    }

    boolean stalled(double x, double y, long revision, long objective, boolean travelling) {
        if (!travelling) {
            clear();
            return false;
        }
        // ticks is 0 right after clear, so the first travelling call always sets an anchor. For
        // example, from an anchor at (0,0), reaching (60,80) is a distance of 100 and resets the
        // window.
        if (ticks == 0 || revision != progressRevision || Math.hypot(x - anchorX, y - anchorY) >= 96.0) {
            clear();
            anchorX = x;
            anchorY = y;
            progressRevision = revision;
        }
        if (objective >= 0L && objectives.size() < 32) objectives.add(objective);
        ticks++;
        return ticks >= 240 && !objectives.isEmpty();
    }

    Set<Long> objectives() { return objectives; }
}
