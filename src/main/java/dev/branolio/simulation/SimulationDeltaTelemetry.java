/*
 * Keeps the latest frame's per-channel spawned, changed and despawned counts, plus running totals
 * across every recorded frame, and renders them as one profiler line. Each record call overwrites
 * the per-tick fields and adds to the totals. The frame must already be bound, or its count
 * lookups throw.
 */
package dev.branolio.simulation;

/** Platform-independent profiler summary for each channel. */
public final class SimulationDeltaTelemetry {
    private long tick = -1L;
    private int enemySpawned;
    private int enemyChanged;
    private int enemyDespawned;
    private int semanticSpawned;
    private int semanticChanged;
    private int semanticDespawned;
    /**
     * The totals are long so that int counts summed over many ticks can keep growing past the int
     * range.
     */
    private long totalSpawned;
    private long totalChanged;
    private long totalDespawned;

    public void record(SimulationDeltaFrame frame) {
        if (frame == null) throw new IllegalArgumentException("delta frame is required");
        tick = frame.tick();
        enemySpawned = frame.spawnedCount(SimulationDeltaFrame.Channel.ENEMY);
        enemyChanged = frame.changedCount(SimulationDeltaFrame.Channel.ENEMY);
        enemyDespawned = frame.despawnedCount(SimulationDeltaFrame.Channel.ENEMY);
        semanticSpawned = frame.spawnedCount(SimulationDeltaFrame.Channel.SEMANTIC_ACTION);
        semanticChanged = frame.changedCount(SimulationDeltaFrame.Channel.SEMANTIC_ACTION);
        semanticDespawned = frame.despawnedCount(SimulationDeltaFrame.Channel.SEMANTIC_ACTION);
        // With 3 enemy spawns and 2 semantic spawns this tick, totalSpawned grows by 5.
        totalSpawned += enemySpawned + semanticSpawned;
        totalChanged += enemyChanged + semanticChanged;
        totalDespawned += enemyDespawned + semanticDespawned;
    }

    public String profilerText() {
        // Prints spawned/changed/despawned per group, e.g. "tick=7 enemy=3/1/0 semantic=2/0/1
        // total=40/12/9"; before any record it shows tick=-1 and zero counts.
        return "tick=" + tick
            + " enemy=" + enemySpawned + "/" + enemyChanged + "/" + enemyDespawned
            + " semantic=" + semanticSpawned + "/" + semanticChanged + "/" + semanticDespawned
            + " total=" + totalSpawned + "/" + totalChanged + "/" + totalDespawned;
    }
}
