package dev.branolio.simulation;

import java.util.HashSet;
import java.util.Set;

/**
 * Acceptance check for a world topology against the negotiated run.
 * It applies session, seed, tile size, biome, extent and spawn checks, and throws on the first
 * failure; a topology that passes can seed a dynamic-world acceptance filter.
 */
public final class InitialWorldSnapshotAcceptance {
    private InitialWorldSnapshotAcceptance() {
    }

    /**
     * Throws IllegalArgumentException for the first check that fails, and returns normally only
     * when all of them pass.
     */
    public static void requireAccepted(
            InitialWorldSnapshot snapshot,
            MultiplayerSessionPacketCodec.RunBootstrap bootstrap,
            int expectedTileSize,
            Set<String> allowedBiomes) {
        // Both inputs are required, and a missing one is reported as invalid input.
        if (snapshot == null || bootstrap == null) {
            throw new IllegalArgumentException("initial world and run bootstrap are required");
        }
        // The topology must belong to this session and to the run the bootstrap seeded.
        if (snapshot.sessionId() != bootstrap.sessionId()
                || snapshot.runSeed() != bootstrap.runSeed()) {
            throw new IllegalArgumentException("initial world session or run seed mismatch");
        }
        // The tile size fixes the world extent both sides compute, so it must be the local one.
        if (snapshot.tileSize() != expectedTileSize) {
            throw new IllegalArgumentException("initial world tile size mismatch: "
                    + snapshot.tileSize() + " expected " + expectedTileSize);
        }
        // A null set allows no biome at all.
        if (allowedBiomes == null || !allowedBiomes.contains(snapshot.biomeId())) {
            throw new IllegalArgumentException("initial world biome is not allowed: "
                    + snapshot.biomeId());
        }
        // multiplyExact throws instead of wrapping, so an oversized grid is rejected here.
        double worldWidth;
        // Kept as double so the spawn coordinates can be compared directly. A 100-column grid with
        // 32-unit tiles gives a width of 3200.
        double worldHeight;
        try {
            worldWidth = Math.multiplyExact(snapshot.columns(), snapshot.tileSize());
            worldHeight = Math.multiplyExact(snapshot.rows(), snapshot.tileSize());
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("initial world extent overflows", exception);
        }
        Set<Long> spawned = new HashSet<>();
        for (InitialWorldSnapshot.PlayerSpawn spawn : snapshot.playerSpawns()) {
            // One spawn per player id. A repeated spawn is refused, not merged.
            if (!spawned.add(spawn.playerId().value())) {
                throw new IllegalArgumentException("initial world repeats a player spawn");
            }
            // Spawns get no slack: they lie within 0..width and 0..height inclusive, the same
            // bounds the dynamic filter applies to players.
            if (spawn.x() < 0.0d || spawn.y() < 0.0d
                    || spawn.x() > worldWidth || spawn.y() > worldHeight) {
                throw new IllegalArgumentException("initial world spawn lies outside world bounds: player "
                        + spawn.playerId().value() + " at " + spawn.x() + "," + spawn.y());
            }
        }
        // Every negotiated player needs a spawn. Extra spawns are tolerated, because a player
        // removed from the roster keeps its spawn in the topology already published.
        for (MultiplayerSessionPacketCodec.LobbyMember member : bootstrap.members()) {
            if (!spawned.contains(member.playerId().value())) {
                throw new IllegalArgumentException("initial world has no spawn for player "
                        + member.playerId().value());
            }
        }
    }
}
