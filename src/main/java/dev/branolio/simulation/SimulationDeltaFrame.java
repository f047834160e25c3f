/*
 * Binds one tick's enemy and semantic-action journals into a reusable view, and forwards count and
 * id lookups to whichever journal a channel selects. bind checks that both journals report the
 * frame's tick before storing them, so a bound frame never mixes ticks. Every lookup fails until
 * the first successful bind. Because bind returns this, one instance can be rebound each tick.
 */
package dev.branolio.simulation;

/**
 * Tick-bound pair of enemy and semantic-action lifecycle journals.
 */
public final class SimulationDeltaFrame {
    public enum Channel { ENEMY, SEMANTIC_ACTION }

    /**
     * -1 marks a frame that has never been bound; journal() checks it before every lookup.
     */
    private long tick = -1L;
    private EntityLifecycleJournal enemies;
    private EntityLifecycleJournal semanticActions;

    public SimulationDeltaFrame bind(long tick, EntityLifecycleJournal enemies,
            EntityLifecycleJournal semanticActions) {
        if (tick < 0L) throw new IllegalArgumentException("tick cannot be negative");
        requireTick(enemies, tick, "enemy");
        requireTick(semanticActions, tick, "semantic action");
        // Fields are assigned only after every check passes, so a rejected bind leaves any earlier
        // binding in place.
        this.tick = tick;
        this.enemies = enemies;
        this.semanticActions = semanticActions;
        return this;
    }

    public long tick() { return tick; }
    public int spawnedCount(Channel channel) { return journal(channel).spawnedCount(); }
    public int changedCount(Channel channel) { return journal(channel).changedCount(); }
    public int despawnedCount(Channel channel) { return journal(channel).despawnedCount(); }
    public long spawnedIdAt(Channel channel, int index) { return journal(channel).spawnedIdValueAt(index); }
    public long changedIdAt(Channel channel, int index) { return journal(channel).changedIdValueAt(index); }
    public long despawnedIdAt(Channel channel, int index) { return journal(channel).despawnedIdValueAt(index); }

    private EntityLifecycleJournal journal(Channel channel) {
        if (tick < 0L) throw new IllegalStateException("delta frame is not bound");
        if (channel == null) throw new IllegalArgumentException("channel is required");
        // Any channel other than ENEMY selects the semantic-action journal.
        return channel == Channel.ENEMY ? enemies : semanticActions;
    }

    private static void requireTick(EntityLifecycleJournal journal, long expectedTick, String label) {
        if (journal == null) throw new IllegalArgumentException(label + " journal is required");
        // A journal from another tick is rejected. For example, a journal at tick 9 bound at tick
        // 10 gives "enemy journal tick 9 != 10".
        if (journal.tick() != expectedTick) {
            throw new IllegalArgumentException(label + " journal tick "
                + journal.tick() + " != " + expectedTick);
        }
    }
}
