/*
 * Detects a bot that keeps busy without making exploration or combat progress. On each stalled
 * call the supplied revisions are compared with the last ones seen, and any change restarts the
 * window. Productive ticks collect up to 128 distinct objective ids, and after 1800 productive
 * ticks (30 × 60) with at least one id it reports a stall; objectives() exposes the live set.
 */
import java.util.LinkedHashSet;
import java.util.Set;

final class BotExplorationProgress {
    static final int WINDOW_TICKS = 30 * 60;

    private final Set<Long> objectives = new LinkedHashSet<>();
    private long explorationRevision = -1L;
    private long combatRevision = -1L;
    private int ticks;

    void clear() {
        objectives.clear();
        ticks = 0;
        combatRevision = -1L;
        explorationRevision = -1L;
    }

    boolean stalled(long explorationRevision, long combatRevision, long objective, boolean productive) {
        // A negative exploration revision means none is known: it neither counts as progress nor
        // replaces the stored value. The combat revision is always compared, so the first call
        // after clear counts as progress unless the combat revision is -1.
        boolean progressed = explorationRevision >= 0L && explorationRevision != this.explorationRevision
                || combatRevision != this.combatRevision;
        if (progressed) {
            objectives.clear();
            ticks = 0;
        }
        if (explorationRevision >= 0L) this.explorationRevision = explorationRevision;
        this.combatRevision = combatRevision;
        // Unproductive ticks neither advance nor reset the window.
        if (!productive) return false;
        if (objective >= 0L && objectives.size() < 128) objectives.add(objective);
        ticks++;
        return ticks >= WINDOW_TICKS && !objectives.isEmpty();
    }

    Set<Long> objectives() { return objectives; }
}
