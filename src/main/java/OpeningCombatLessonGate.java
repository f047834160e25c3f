/** Holds the opening combat lesson back until a few ticks after the first playable entry. */
final class OpeningCombatLessonGate {
    static final int PLAYABLE_ENTRY_DELAY_FRAMES = 8;
    private boolean armed;
    /**
     * Long.MAX_VALUE means no playable entry has been seen since the gate was last armed or reset.
     */
    private long earliestTick=Long.MAX_VALUE;
    void reset(){armed=false;earliestTick=Long.MAX_VALUE;}
    /**
     * Re-arming clears any pending entry, so the delay is always counted from the next playable
     * entry.
     */
    void arm(boolean enabled){armed=enabled;earliestTick=Long.MAX_VALUE;}
    /**
     * Only the first playable entry after arming sets the ready tick. For example, an entry at
     * tick 100 makes the gate ready from tick 108.
     */
    void observePlayableEntry(long tick,boolean playable){if(!armed||!playable||earliestTick!=Long.MAX_VALUE)return;earliestTick=tick+PLAYABLE_ENTRY_DELAY_FRAMES;}
    boolean ready(long tick){return armed&&earliestTick!=Long.MAX_VALUE&&tick>=earliestTick;}
    /**
     * Resets the gate fully, so the lesson fires at most once per arm.
     */
    void consume(){reset();}
}
