/*
 * Accumulates counters for one portal run and turns them into an immutable stats record once.
 * start resets everything and sets whether the run records at all. tick and the record methods
 * count only while the run is active, not yet finalized and not paused. finalizeRun then freezes
 * the run and returns a snapshot with damage rounded to whole numbers.
 */
package dev.branolio.portal;

import java.util.function.BooleanSupplier;

public final class PortalRunTracker {
    private boolean active;
    private boolean finalized;
    private int elapsedFrames;
    private int idleFrames;
    private int enemiesKilled;
    private int eventsCompleted;
    private int clutterDestroyed;
    private double damageDealt;
    private double damageTaken;

    public void start(boolean active) {
        this.active = active;
        finalized = false;
        elapsedFrames = 0;
        idleFrames = 0;
        enemiesKilled = 0;
        eventsCompleted = 0;
        clutterDestroyed = 0;
        damageDealt = 0;
        damageTaken = 0;
    }
    public boolean active() { return active; }
    public boolean finalized() { return finalized; }
    public int elapsedFrames() { return elapsedFrames; }
    public int enemiesKilled() { return enemiesKilled; }
    public int damageDealt() { return (int)Math.round(damageDealt); }
    public int damageTaken() { return (int)Math.round(damageTaken); }
    /**
     * Each recording frame adds to elapsedFrames, and also counts as idle when recoveryAvailable
     * reports false; the supplier is not called while recording is off.
     */
    public void tick(boolean paused, BooleanSupplier recoveryAvailable) {
        if (!recording(paused)) return;
        elapsedFrames++;
        if (!recoveryAvailable.getAsBoolean()) idleFrames++;
    }
    public void recordEnemyKilled(boolean paused) { if (recording(paused)) enemiesKilled++; }
    public void recordEventCompleted(boolean paused) { if (recording(paused)) eventsCompleted++; }
    public void recordClutterDestroyed(boolean paused) { if (recording(paused)) clutterDestroyed++; }
    /**
     * Zero and negative amounts are ignored, so the damage totals never decrease.
     */
    public void recordDamageDealt(double amount, boolean paused) {
        if (amount > 0 && recording(paused)) damageDealt += amount;
    }
    public void recordDamageTaken(double amount, boolean paused) {
        if (amount > 0 && recording(paused)) damageTaken += amount;
    }
    /**
     * Returns null when the run is inactive, already finalized or paused, so only the first
     * unpaused call yields stats. After it, tick and every record method stop counting until start
     * runs again. Damage is rounded half up, so 12.5 dealt becomes 13.
     */
    public PortalRunStats finalizeRun(int clutterRemaining, boolean paused) {
        if (!active || finalized || paused) return null;
        finalized = true;
        return new PortalRunStats(elapsedFrames, idleFrames, enemiesKilled, eventsCompleted, clutterDestroyed,
                clutterRemaining, (int)Math.round(damageDealt), (int)Math.round(damageTaken));
    }
    private boolean recording(boolean paused) { return active && !finalized && !paused; }
    public record PortalRunStats(
            int elapsedFrames,
            int idleFrames,
            int enemiesKilled,
            int eventsCompleted,
            int clutterDestroyed,
            int clutterRemaining,
            int damageDealt,
            int damageTaken
    ) {}
}
