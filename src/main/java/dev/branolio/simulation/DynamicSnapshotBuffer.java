/*
 * Keeps only the last two snapshots pushed, in strictly increasing tick order, and blends
 * positions between them. Lookups scan the snapshot lists by id: something present only in the
 * newer snapshot is returned unblended, and anything absent from it gives null. Entity rotation is
 * blended as an angle the short way round, while player rotation comes from the blended facing
 * vector.
 */
package dev.branolio.simulation;

/** Interpolates entity and player positions between the two most recent snapshots. */
public final class DynamicSnapshotBuffer {
    public record Position(double x, double y, double rotation) {
    }

    private DynamicWorldSnapshot previous;
    private DynamicWorldSnapshot current;

    public void push(final DynamicWorldSnapshot snapshot) {
        // A null snapshot or a tick that is not newer is rejected; the first push only fills
        // current.
        if (snapshot == null || current != null && snapshot.tick() <= current.tick()) {
            throw new IllegalArgumentException("snapshots must be buffered in order");
        }
        previous = current;
        current = snapshot;
    }

    public DynamicWorldSnapshot current() {
        return current;
    }

    public boolean ready() {
        return current != null;
    }

    public Position entityPosition(final EntityId entityId, final double alpha) {
        if (current == null || entityId == null) {
            return null;
        }
        final DynamicWorldSnapshot.EntityState currentEntity = entity(current, entityId);
        if (currentEntity == null) {
            return null;
        }
        final DynamicWorldSnapshot.EntityState previousEntity = previous == null ? null : entity(previous, entityId);
        // An entity that has just appeared is shown at its current state with no blending.
        if (previousEntity == null) {
            return new Position(currentEntity.x(), currentEntity.y(), currentEntity.rotation());
        }
        // Alpha outside 0 to 1 is pinned, so 0 gives the previous state, 1 the current one, and
        // nothing is extrapolated.
        final double blend = clamp(alpha);
        return new Position(
                lerp(previousEntity.x(), currentEntity.x(), blend),
                lerp(previousEntity.y(), currentEntity.y(), blend),
                lerpAngle(previousEntity.rotation(), currentEntity.rotation(), blend));
    }

    public Position playerPosition(final PlayerId playerId, final double alpha) {
        if (current == null || playerId == null) {
            return null;
        }
        final DynamicWorldSnapshot.PlayerState currentPlayer = player(current, playerId);
        if (currentPlayer == null) {
            return null;
        }
        final DynamicWorldSnapshot.PlayerState previousPlayer = previous == null ? null : player(previous, playerId);
        if (previousPlayer == null) {
            return new Position(currentPlayer.x(), currentPlayer.y(), Math.atan2(currentPlayer.facingY(), currentPlayer.facingX()));
        }
        final double blend = clamp(alpha);
        // Blending the facing components before atan2 avoids angle wraparound, and atan2 ignores
        // the vector's length.
        return new Position(
                lerp(previousPlayer.x(), currentPlayer.x(), blend),
                lerp(previousPlayer.y(), currentPlayer.y(), blend),
                Math.atan2(
                        lerp(previousPlayer.facingY(), currentPlayer.facingY(), blend),
                        lerp(previousPlayer.facingX(), currentPlayer.facingX(), blend)));
    }

    private static DynamicWorldSnapshot.EntityState entity(final DynamicWorldSnapshot snapshot, final EntityId entityId) {
        for (final DynamicWorldSnapshot.EntityState state : snapshot.entities()) {
            if (state.entityId().equals(entityId)) {
                return state;
            }
        }
        return null;
    }

    private static DynamicWorldSnapshot.PlayerState player(final DynamicWorldSnapshot snapshot, final PlayerId playerId) {
        for (final DynamicWorldSnapshot.PlayerState state : snapshot.players()) {
            if (state.playerId().equals(playerId)) {
                return state;
            }
        }
        return null;
    }

    private static double lerp(final double first, final double second, final double alpha) {
        return first + (second - first) * alpha;
    }

    private static double lerpAngle(final double first, final double second, final double alpha) {
        // IEEEremainder maps the difference into [-π, π]: from 3.0 to -3.0 the raw difference -6.0
        // becomes about 0.28, so halfway lands near 3.14 rather than 0. The result is not wrapped
        // back and may pass π.
        final double delta = Math.IEEEremainder(second - first, 2.0D * Math.PI);
        return first + delta * alpha;
    }

    private static double clamp(final double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
