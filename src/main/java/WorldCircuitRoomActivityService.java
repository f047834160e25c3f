/*
 * Rebuilds, on each update call, one flag per room index that marks rooms still holding a primary
 * node that is not stabilized, or a living enemy or idle boss. Call update before unsettled;
 * between updates the flags keep the last result.
 */
import java.util.Arrays;
import java.util.List;

/** Tracks which rooms still hold unstabilized primary nodes or living enemies. */
final class WorldCircuitRoomActivityService {
    /**
     * Indexed by room index; starts empty, so unsettled returns false until the first update.
     */
    private boolean[] unsettledRooms = new boolean[0];

    void update(WorldCircuitNetwork network, List<Enemy> enemies, Boss boss, boolean bossActive) {
        if (network == null || network.roomProfiles().isEmpty()) {
            unsettledRooms = new boolean[0];
            return;
        }
        // Sized to the highest room index plus one, so indices 0 and 2 give three slots, and the
        // gap at 1 stays false.
        int roomCount = 0;
        for (WorldCircuitNetwork.RoomProfile profile : network.roomProfiles()) {
            roomCount = Math.max(roomCount, profile.roomIndex() + 1);
        }
        // The array is reused and cleared when the room count is unchanged, and reallocated
        // otherwise.
        if (unsettledRooms.length != roomCount) {
            unsettledRooms = new boolean[roomCount];
        } else {
            Arrays.fill(unsettledRooms, false);
        }

        for (WorldCircuitNetwork.Terminal terminal : network.terminals()) {
            ChromaticNode node = terminal.node();
            if (terminal.primary() && node != null && node.state != ChromaticNode.State.STABILIZED) {
                mark(terminal.roomIndex());
            }
        }
        if (enemies != null) {
            for (Enemy enemy : enemies) {
                // Dead enemies and those with shapeValue at or below zero leave their room
                // settled.
                if (enemy == null || enemy.dead || enemy.shapeValue <= 0.0) {
                    continue;
                }
                markRoomContaining(network.roomProfiles(), enemy.x, enemy.y);
            }
        }
        // The boss marks a room only while bossActive is false and its shapeValue is positive.
        if (boss != null && !bossActive && boss.shapeValue > 0.0) {
            markRoomContaining(network.roomProfiles(), boss.x, boss.y);
        }
    }

    boolean unsettled(int roomIndex) {
        return roomIndex >= 0 && roomIndex < unsettledRooms.length && unsettledRooms[roomIndex];
    }

    /**
     * Only the first profile whose rectangle contains the point is marked, so overlapping rooms
     * mark the earlier one.
     */
    private void markRoomContaining(List<WorldCircuitNetwork.RoomProfile> profiles, double x, double y) {
        for (WorldCircuitNetwork.RoomProfile profile : profiles) {
            if (profile.room().contains(x, y)) {
                mark(profile.roomIndex());
                return;
            }
        }
    }

    /**
     * Indices outside the array are ignored instead of throwing.
     */
    private void mark(int roomIndex) {
        if (roomIndex >= 0 && roomIndex < unsettledRooms.length) {
            unsettledRooms[roomIndex] = true;
        }
    }
}
