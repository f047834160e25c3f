/*
 * An immutable snapshot of a dedicated server's state: session, world, tick, depth, run and pause
 * flags, join code, telemetry text, network counters, players and pending join requests. The
 * compact constructors normalise input, turning nulls and blanks into defaults, stripping names
 * and copying lists, so readers never meet null fields. The shorter constructors fill in the
 * default world name and an empty pending-join list. The label and summary methods format fields
 * into single-line text.
 */
import dev.branolio.multiplayer.HostPacketTelemetry;

import java.util.List;

record DedicatedServerStatus(
        long sessionId,
        String worldName,
        long tick,
        int depth,
        boolean paused,
        boolean runStarted,
        String joinCode,
        String telemetry,
        Network network,
        List<Player> players,
        List<PendingJoin> pendingJoins
) {
    record Network(long totalRxBytes, long totalTxBytes, HostPacketTelemetry.Snapshot packets) {
        /**
         * Byte totals are cumulative counters and must be non-negative; a null packet snapshot
         * becomes the empty one.
         */
        Network {
            if (totalRxBytes < 0L || totalTxBytes < 0L)
                throw new IllegalArgumentException("network byte totals cannot be negative");
            packets = packets == null ? HostPacketTelemetry.Snapshot.empty() : packets;
        }

        Network(long totalRxBytes, long totalTxBytes) {
            this(totalRxBytes, totalTxBytes, HostPacketTelemetry.Snapshot.empty());
        }
    }

    record Player(long id, String displayName, String shapeId, boolean ready, boolean connected, long roundTripMillis) {
        Player {
            // A null or blank name falls back to the id, so player 7 with name "  " becomes "P7";
            // otherwise surrounding whitespace is stripped.
            displayName = displayName == null || displayName.isBlank()
                    ? "P" + id
                    : displayName.strip();
            shapeId = shapeId == null || shapeId.isBlank() ? "UNSELECTED" : shapeId.strip();
        }

        String label() {
            // A negative round trip means no measurement and prints "--"; 42 prints "42 ms".
            String rtt = roundTripMillis < 0L ? "--" : roundTripMillis + " ms";
            return "P" + id
                    + "  " + displayName
                    + "  " + shapeId
                    + "  " + (connected ? "connected" : "disconnected")
                    + "  " + (ready ? "ready" : "not ready")
                    + "  " + rtt;
        }
    }

    record PendingJoin(String requestId, String displayName, String profileId, long waitingSeconds) {
        PendingJoin {
            // Only the request id is mandatory; a negative wait is clamped to 0, so -3 prints
            // "waiting 0s".
            if (requestId == null || requestId.isBlank()) throw new IllegalArgumentException("join request id is required");
            displayName = displayName == null || displayName.isBlank() ? "Unknown player" : displayName.strip();
            profileId = profileId == null ? "" : profileId.strip();
            waitingSeconds = Math.max(0L, waitingSeconds);
        }

        String label() {
            return requestId + "  " + displayName + "  waiting " + waitingSeconds + "s";
        }
    }

    DedicatedServerStatus {
        worldName = worldName == null || worldName.isBlank() ? "default" : worldName.strip();
        joinCode = joinCode == null ? "" : joinCode;
        telemetry = telemetry == null ? "" : telemetry;
        network = network == null ? new Network(0L, 0L) : network;
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
        // leak in; it rejects null elements.
        players = players == null ? List.of() : List.copyOf(players);
        pendingJoins = pendingJoins == null ? List.of() : List.copyOf(pendingJoins);
    }

    /**
     * Used when the caller has no world name or join queue; the world becomes "default" and
     * pending joins are empty.
     */
    DedicatedServerStatus(
            long sessionId,
            long tick,
            int depth,
            boolean paused,
            boolean runStarted,
            String joinCode,
            String telemetry,
            Network network,
            List<Player> players
    ) {
        this(sessionId, "default", tick, depth, paused, runStarted, joinCode, telemetry, network, players,
                List.of());
    }

    /**
     * Same as above but keeps the given world name, which the canonical constructor still
     * normalises.
     */
    DedicatedServerStatus(
            long sessionId,
            String worldName,
            long tick,
            int depth,
            boolean paused,
            boolean runStarted,
            String joinCode,
            String telemetry,
            Network network,
            List<Player> players
    ) {
        this(sessionId, worldName, tick, depth, paused, runStarted, joinCode, telemetry, network, players,
                List.of());
    }

    String summary() {
        // A run not yet started reads LOBBY even if paused is set; pause only matters once the run
        // has started.
        String state = !runStarted ? "LOBBY" : paused ? "PAUSED" : "RUNNING";
        // Counts only connected players, while pending is the full size of the join queue.
        long connected = players.stream().filter(Player::connected).count();
        return "world=" + worldName + " session=" + sessionId
                + " state=" + state + " depth=" + depth + " tick=" + tick
                + " players=" + connected + " pending=" + pendingJoins.size();
    }
}
