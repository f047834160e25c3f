/*
 * Tests the binary codec for initial world snapshots and the checks that accept a snapshot for a
 * given run. world() builds a 10 by 5 map in which every topology list has entries. It is used to
 * check that encode and decode preserve each field and that re-encoding yields the same bytes. The
 * tests also check that payloads one byte too short or too long are refused. Further tests run
 * snapshots through InitialWorldSnapshotAcceptance and DynamicWorldSnapshotAcceptance against a
 * RunBootstrap, an expected tile size and a set of allowed biomes, so mismatched tile size, biome
 * or player set are rejected.
 */
package dev.branolio.simulation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class InitialWorldSnapshotCodecTest {
    /**
     * These constants are shared by world() and the assertions, so decoded values can be compared
     * with them directly.
     */
    private static final long SESSION = 41L;
    private static final long RUN_SEED = 9_001L;
    private static final int TILE = 32;

    /**
     * With JUnit's default per-method lifecycle, each test gets its own codec instance.
     */
    private final InitialWorldSnapshotCodec codec = new InitialWorldSnapshotCodec();

    @Test
    void roundTripKeepsEveryTopologyField() {
        InitialWorldSnapshot world = world(TILE, "PRISM_FIELD");

        byte[] payload = codec.encode(world);
        // recognizes must accept its own payload and refuse an encoded dynamic world snapshot, so
        // the two kinds of payload can be told apart.
        assertTrue(codec.recognizes(payload));
        assertFalse(codec.recognizes(new DynamicWorldSnapshotCodec().encode(new DynamicWorldSnapshot(
                SESSION, 1L, 10 * TILE, 5 * TILE, List.of(player(1L)), List.of()))));
        InitialWorldSnapshot decoded = codec.decode(payload);

        // depth is widened to long so that all four values fit in one List<Long>.
        assertEquals(List.of(SESSION, RUN_SEED, -77L, 3L),
                List.of(decoded.sessionId(), decoded.runSeed(), decoded.mapSeed(), (long) decoded.depth()));
        assertEquals(List.of("PRISM_FIELD", "VERDANT"), List.of(decoded.biomeId(), decoded.biomeInfluenceId()));
        assertEquals(List.of(10, 5, TILE), List.of(decoded.columns(), decoded.rows(), decoded.tileSize()));
        // Fifty tiles do not fill the last packed byte, so the padding path is covered as well.
        assertArrayEquals(world.blockedTiles(), decoded.blockedTiles());
        assertArrayEquals(world.tileVariants(), decoded.tileVariants());
        assertEquals(world.rooms(), decoded.rooms());
        assertEquals(world.playerSpawns(), decoded.playerSpawns());
        assertEquals(world.circuitTerminals(), decoded.circuitTerminals());
        assertEquals(world.circuitRoomProfiles(), decoded.circuitRoomProfiles());
        assertEquals(world.circuitComponents(), decoded.circuitComponents());
        assertEquals(world.circuitBuses(), decoded.circuitBuses());
        assertEquals(world.corridorDressings(), decoded.corridorDressings());
        assertEquals(world.substrateResidues(), decoded.substrateResidues());
        // Re-encoding the decoded snapshot must give byte-for-byte the same payload, so the
        // encoding has a single form for this data.
        assertArrayEquals(payload, codec.encode(decoded));
    }

    @Test
    void truncatedOrTrailingPayloadsAreMalformed() {
        byte[] payload = codec.encode(world(TILE, "PRISM_FIELD"));

        // Arrays.copyOf drops the last byte in the first case and appends one zero byte in the
        // second; both must be refused as malformed.
        assertThrows(IllegalArgumentException.class,
                () -> codec.decode(Arrays.copyOf(payload, payload.length - 1)));
        assertThrows(IllegalArgumentException.class,
                () -> codec.decode(Arrays.copyOf(payload, payload.length + 1)));
    }

    @Test
    void topologyThatDoesNotMatchTheRunIsRejected() {
        // The two members have player ids 1 and 2, matching the two spawns that world() places.
        MultiplayerSessionPacketCodec.RunBootstrap bootstrap = new MultiplayerSessionPacketCodec.RunBootstrap(
                SESSION, RUN_SEED, List.of(
                        new MultiplayerSessionPacketCodec.LobbyMember(new PlayerId(1L), "Ada", "SQUARE", true),
                        new MultiplayerSessionPacketCodec.LobbyMember(new PlayerId(2L), "Bo", "CIRCLE", true)));
        Set<String> biomes = Set.of("PRISM_FIELD");

        // A snapshot that matches the run passes even after a round trip through the codec.
        assertDoesNotThrow(() -> InitialWorldSnapshotAcceptance.requireAccepted(
                codec.decode(codec.encode(world(TILE, "PRISM_FIELD"))), bootstrap, TILE, biomes));
        // The tile size is doubled against the expected TILE, so the topology is refused.
        assertThrows(IllegalArgumentException.class, () -> InitialWorldSnapshotAcceptance.requireAccepted(
                world(TILE * 2, "PRISM_FIELD"), bootstrap, TILE, biomes));
        // This biome is not in the allowed set.
        assertThrows(IllegalArgumentException.class, () -> InitialWorldSnapshotAcceptance.requireAccepted(
                world(TILE, "ASH_WASTE"), bootstrap, TILE, biomes));
        // The dynamic filter takes its topology through the same check.
        MultiplayerSessionPacketCodec.RunBootstrap thirdPlayer = new MultiplayerSessionPacketCodec.RunBootstrap(
                SESSION, RUN_SEED, List.of(
                        new MultiplayerSessionPacketCodec.LobbyMember(new PlayerId(1L), "Ada", "SQUARE", true),
                        new MultiplayerSessionPacketCodec.LobbyMember(new PlayerId(3L), "Cy", "TRIANGLE", true)));
        // The members here are players 1 and 3, while world() has spawns for players 1 and 2, and
        // the constructor throws.
        assertThrows(IllegalArgumentException.class,
                () -> new DynamicWorldSnapshotAcceptance(thirdPlayer, world(TILE, "PRISM_FIELD")));
    }

    /**
     * Builds a map with negative and large values, several record types and points that match
     * between lists. This exercises signed and wide encodings.
     */
    private static InitialWorldSnapshot world(int tileSize, String biome) {
        int columns = 10;
        int rows = 5;
        boolean[] blocked = new boolean[columns * rows];
        int[] variants = new int[columns * rows];
        for (int index = 0; index < blocked.length; index++) {
            // Every third tile is blocked, and the last one is added explicitly because index 49
            // gives 49 % 3 == 1.
            blocked[index] = index % 3 == 0 || index == blocked.length - 1;
            // Variants run from -7 at index 0 to 49,000,140 at index 49, covering both negative
            // values and values above 16 bits.
            variants[index] = index * 1_000_003 - 7;
        }
        return new InitialWorldSnapshot(SESSION, RUN_SEED, -77L, 3, biome, columns, rows, tileSize,
                blocked, variants,
                List.of(new InitialWorldSnapshot.Room(1, 1, 3, 2), new InitialWorldSnapshot.Room(5, 2, 4, 3)),
                List.of(new InitialWorldSnapshot.PlayerSpawn(new PlayerId(1L), 48.5, 40.0),
                        new InitialWorldSnapshot.PlayerSpawn(new PlayerId(2L), 64.0, 40.25)),
                List.of(new InitialWorldSnapshot.CircuitTerminal(0, 40.0, 41.0, "ANCHOR", 2, -1, 11L, true)),
                List.of(new InitialWorldSnapshot.CircuitRoomProfile(1, "HUB", 3, 12L)),
                List.of(new InitialWorldSnapshot.CircuitComponent(1, 200.0, 90.5, "CAPACITOR", 2, 3, 0, 13L)),
                List.of(new InitialWorldSnapshot.CircuitBus(7, List.of(
                        new InitialWorldSnapshot.CircuitPoint(40.0, 41.0),
                        new InitialWorldSnapshot.CircuitPoint(200.0, 90.5)), 2, 0, 1, -1, 0, 14L)),
                List.of(new InitialWorldSnapshot.CorridorDressing(100.0, 60.0, 12, "CRACK", "RESIN",
                        "LATTICE", "NONE", 1, 4, 15L)),
                List.of(new InitialWorldSnapshot.SubstrateResidue(120.0, 70.0, 8, 1, "MINERAL", "SHARD",
                        2, 16L, 0x80FF2040)),
                "VERDANT");
    }

    /**
     * This minimal player state only serves to build a dynamic snapshot payload for the recognizes
     * check.
     */
    private static DynamicWorldSnapshot.PlayerState player(long id) {
        return new DynamicWorldSnapshot.PlayerState(new PlayerId(id), 0, 48.0, 40.0, 1.0, 0.0,
                5.0, 10.0, 5.0, 10.0, 1, List.of(), List.of(),
                DynamicWorldSnapshot.PlayerActivityState.NONE, 0, 0L);
    }
}
