/*
 * Wraps a PortalRunTracker that counts a run's frames, kills, events, clutter and damage, and
 * keeps the latest finished record, the completion recap and whether the summary is shown.
 * Counting calls go straight to the tracker. finish asks the tracker to finalize, and if it
 * returns stats, builds a PortalRunRecord from them plus the caller's PortalRunMetadata.
 * toggleSummary only acts once a record exists and the tracker reports the run finalized.
 */
import dev.branolio.portal.PortalRunTracker;

import java.util.function.BooleanSupplier;

final class PortalRunSessionService {
    private final PortalRunTracker tracker = new PortalRunTracker();
    private PortalRunRecord latestRecord;
    private boolean summaryVisible;
    private String completionRecap = "";

    String completionRecap() { return completionRecap; }

    /**
     * Stores null as an empty string, so completionRecap never returns null.
     */
    void setCompletionRecap(String text) { completionRecap = text == null ? "" : text; }

    /**
     * Only a materialized entry clears the previous record, recap and summary flag. Other starts
     * restart the tracker and keep those values.
     */
    void start(boolean materializedEntry) {
        tracker.start(materializedEntry);
        if (materializedEntry) {
            latestRecord = null;
            completionRecap = "";
            summaryVisible = false;
        }
    }

    boolean active() { return tracker.active(); }

    boolean finalized() { return tracker.finalized(); }

    int elapsedFrames() { return tracker.elapsedFrames(); }

    int enemiesKilled() { return tracker.enemiesKilled(); }

    int damageDealt() { return tracker.damageDealt(); }

    int damageTaken() { return tracker.damageTaken(); }

    PortalRunRecord latestRecord() { return latestRecord; }

    boolean summaryVisible() { return summaryVisible; }

    void tick(boolean active, BooleanSupplier moved) {
        tracker.tick(active, moved);
    }

    void recordEnemyKilled(boolean clutter) { tracker.recordEnemyKilled(clutter); }

    void recordEventCompleted(boolean activeMaterializedPortal) {
        tracker.recordEventCompleted(activeMaterializedPortal);
    }

    void recordClutterDestroyed(boolean activeMaterializedPortal) {
        tracker.recordClutterDestroyed(activeMaterializedPortal);
    }

    void recordDamageDealt(double amount, boolean activePortal) {
        tracker.recordDamageDealt(amount, activePortal);
    }

    void recordDamageTaken(double amount, boolean activePortal) {
        tracker.recordDamageTaken(amount, activePortal);
    }

    /**
     * When the tracker yields no stats this returns null and leaves the previous latestRecord in
     * place. Otherwise counted values come from the stats, the other values come from metadata,
     * and the record constructor clamps both.
     */
    PortalRunRecord finish(
            PortalRunMetadata metadata,
            int clutterRemaining,
            boolean success) {
        PortalRunTracker.PortalRunStats stats = tracker.finalizeRun(clutterRemaining, success);
        if (stats == null) return null;
        latestRecord = new PortalRunRecord(
                metadata.areaName(), metadata.depth(),
                stats.elapsedFrames(), stats.idleFrames(),
                stats.enemiesKilled(), stats.eventsCompleted(),
                stats.clutterDestroyed(), stats.clutterRemaining(),
                stats.damageDealt(), stats.damageTaken(),
                metadata.risk(), metadata.reward(), metadata.eliteMods(),
                metadata.packMods(), metadata.rarityMods(),
                metadata.hazardMods(), metadata.sizeMods(),
                metadata.clutterMods(), metadata.tesseraMods(),
                metadata.eventMods(), metadata.minibossMods(),
                metadata.environmentMods(), metadata.preservation());
        return latestRecord;
    }

    boolean toggleSummary() {
        // Does nothing and returns false when there is no record or the run is not finalized.
        if (latestRecord == null || !tracker.finalized()) return false;
        summaryVisible = !summaryVisible;
        return true;
    }

    /**
     * Bundles the area, depth, risk, reward, modifier counts and preservation result that finish
     * cannot get from the tracker.
     */
    record PortalRunMetadata(
            String areaName, int depth, int risk, int reward,
            int eliteMods, int packMods, int rarityMods, int hazardMods,
            int sizeMods, int clutterMods, int tesseraMods, int eventMods,
            int minibossMods, int environmentMods,
            PortalPreservationResult preservation) { }
}
