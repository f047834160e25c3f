/*
 * Forwards each new pickup in a player build snapshot to notifications once, by remembering the
 * highest sequence already reported.
 */
import dev.branolio.simulation.PlayerBuildSnapshot;

final class OwnerPickupHistory {
    private long sessionId = -1L;
    private long sourceId = -1L;
    private long highestSequence;

    void accept(PlayerBuildSnapshot playerBuild, ContextualNotificationService notifications) {
        // A different session or player resets the mark to 0.
        if (sessionId != playerBuild.sessionId() || sourceId != playerBuild.playerId().value()) {
            sessionId = playerBuild.sessionId();
            sourceId = playerBuild.playerId().value();
            highestSequence = 0L;
        }
        for (PlayerBuildSnapshot.PickupReceipt pickup : playerBuild.pickups()) {
            // Pickups must arrive in rising sequence order, because anything at or below the last
            // reported sequence is skipped.
            if (pickup.sequence() <= highestSequence) {
                continue;
            }
            notifications.recordPickup(pickup.label(), pickup.count());
            highestSequence = pickup.sequence();
        }
    }
}
