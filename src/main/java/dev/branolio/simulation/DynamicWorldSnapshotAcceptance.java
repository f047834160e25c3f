/*
 * Checks each dynamic-world snapshot against the session, roster and world size fixed at
 * construction, and remembers the highest tick it has accepted. Both public entry points go
 * through one private accept. It runs the session and tick checks, then the world extent check,
 * then the player and entity checks, and finally compares the envelope's hash with stateHash of
 * the world. Every failure throws IllegalArgumentException before lastTick moves, so a rejected
 * snapshot leaves the filter as it was. Snapshots must arrive in strictly rising tick order, and
 * the filter has no synchronization of its own.
 */
package dev.branolio.simulation;

import java.util.HashSet;
import java.util.Set;

/**
 * Acceptance filter for the separate dynamic-world authority transport.
 * It applies session, tick ordering, hash, roster, entity, and world-bounds checks.
 */
public final class DynamicWorldSnapshotAcceptance {
    /**
     * Largest tick gap allowed between consecutive non-checkpoint snapshots: with lastTick 100,
     * tick 700 passes and tick 701 is refused with an advance of 601.
     */
    public static final long MAX_TICK_ADVANCE = 600L;
    private final long sessionId;
    private final int worldWidth;
    private final int worldHeight;
    private final int columns;
    private final int rows;
    /**
     * Player ids taken from the bootstrap members; snapshot players must match this set exactly,
     * and owned entities must name an id in it.
     */
    private final Set<Long> roster;
    /**
     * Highest accepted tick. It starts at 0, so the first snapshot must carry a tick of at least
     * 1, and it is written only after every check has passed.
     */
    private long lastTick;

    /** Creates a filter from a run bootstrap and its accepted initial world topology. */
    public DynamicWorldSnapshotAcceptance(
            MultiplayerSessionPacketCodec.RunBootstrap bootstrap,
            InitialWorldSnapshot topology) {
        // Runs before any field is set, so if it throws, no filter is built. The topology's own
        // tile size and biome are passed as the allowed values.
        InitialWorldSnapshotAcceptance.requireAccepted(
                topology, bootstrap, topology.tileSize(), Set.of(topology.biomeId()));
        sessionId = bootstrap.sessionId();
        columns = topology.columns();
        rows = topology.rows();
        // World extent in world units: for example, 100 columns of 32-unit tiles gives 3200.
        // multiplyExact throws ArithmeticException instead of wrapping on int overflow.
        worldWidth = Math.multiplyExact(columns, topology.tileSize());
        worldHeight = Math.multiplyExact(rows, topology.tileSize());
        roster = new HashSet<>();
        // Duplicate member ids collapse into a single roster entry.
        for (MultiplayerSessionPacketCodec.LobbyMember member : bootstrap.members()) {
            roster.add(member.playerId().value());
        }
    }

    /** Atomically accepts an authoritative snapshot, enforcing the tick-advance limit. */
    public void accept(
            AuthoritativeSnapshotEnvelope envelope,
            DynamicWorldSnapshot world) {
        accept(envelope, world, false);
    }

    /** Atomically accepts a checkpoint snapshot without the tick-advance limit. */
    public void acceptCheckpoint(
            AuthoritativeSnapshotEnvelope envelope,
            DynamicWorldSnapshot world) {
        accept(envelope, world, true);
    }

    private void accept(
            AuthoritativeSnapshotEnvelope envelope,
            DynamicWorldSnapshot world,
            boolean checkpoint) {
        // Envelope and world must both belong to this session and name the same tick, since the
        // hash check at the end ties the envelope's hash to this particular world.
        if (envelope == null || world == null
                || envelope.sessionId() != sessionId
                || world.sessionId() != sessionId
                || envelope.tick() != world.tick()) {
            throw new IllegalArgumentException(
                    "dynamic snapshot session or tick mismatch");
        }
        // Rejects replays and out-of-order delivery; a tick equal to the last accepted one also
        // counts as a replay.
        if (world.tick() <= lastTick) {
            throw new IllegalArgumentException(
                    "dynamic snapshot tick replayed: current="
                            + world.tick() + " accepted=" + lastTick);
        }
        // Skipped for checkpoints and for the first snapshot, while lastTick is still 0, so either
        // of these may jump any distance forward.
        if (!checkpoint && lastTick != 0L
                && world.tick() - lastTick > MAX_TICK_ADVANCE) {
            throw new IllegalArgumentException(
                    "dynamic snapshot tick advance implausible: current="
                            + world.tick() + " accepted=" + lastTick
                            + " advance=" + (world.tick() - lastTick));
        }
        // The snapshot must report exactly the extent derived from topology columns, rows and tile
        // size.
        if (world.worldWidth() != worldWidth
                || world.worldHeight() != worldHeight) {
            throw new IllegalArgumentException(
                    "dynamic snapshot world extent changed");
        }
        // Players are collected by id, so their order in the snapshot does not matter for the
        // roster match. Each player gets a zero-slack bounds check, so it must lie within
        // 0..worldWidth and 0..worldHeight inclusive.
        Set<Long> players = new HashSet<>();
        for (DynamicWorldSnapshot.PlayerState player : world.players()) {
            players.add(player.playerId().value());
            requirePosition(player.x(), player.y(), 0.0d,
                    "player " + player.playerId().value());
        }
        if (!players.equals(roster)) {
            throw new IllegalArgumentException(
                    "dynamic players do not match negotiated roster");
        }
        for (DynamicWorldSnapshot.EntityState entity : world.entities()) {
            // Owner 0 marks an entity with no owning player and skips the roster lookup.
            if (entity.ownerPlayerId() != 0L
                    && !roster.contains(entity.ownerPlayerId())) {
                throw new IllegalArgumentException(
                        "dynamic entity owner is not in roster");
            }
            if (entity.kind() == DynamicWorldSnapshot.Kind.WORLD_SURFACE) {
                requireWorldSurface(entity);
            }
            // Presentation-only kinds get 4096 units of slack. Other spatial kinds use their own
            // radius, which requirePosition caps at 4096.
            if (isSpatial(entity.kind())) {
                requirePosition(entity.x(), entity.y(),
                        presentationOnly(entity.kind())
                                ? 4_096.0d
                                : entity.radius(),
                        entity.kind() + " " + entity.entityId().value());
            }
        }
        // The envelope carries the hash computed by the sender; any difference in a hashed field,
        // or in the order of players or entities, fails here.
        if (envelope.stateHash() != stateHash(world)) {
            throw new IllegalArgumentException(
                    "dynamic snapshot state hash mismatch");
        }
        // Reached only when every check above has passed, which is what makes acceptance
        // all-or-nothing.
        lastTick = world.tick();
    }

    /** Returns the last authoritative tick accepted by this filter. */
    public long lastTick() {
        return lastTick;
    }

    /** Whether an entity kind carries a world position that is bounds-checked. */
    private static boolean isSpatial(DynamicWorldSnapshot.Kind kind) {
        // Besides the non-positional kinds, WORLD_SURFACE is excluded because requireWorldSurface
        // checks it by tile row and column instead of by position.
        return kind != DynamicWorldSnapshot.Kind.HUD_STATE
                && kind != DynamicWorldSnapshot.Kind.SIGNAL_HUNT
                && kind != DynamicWorldSnapshot.Kind.MAP_HISTORY
                && kind != DynamicWorldSnapshot.Kind.ENVIRONMENT
                && kind != DynamicWorldSnapshot.Kind.WORLD_SURFACE;
    }

    /** Presentation-only kinds get the maximum bounds slack instead of their radius. */
    private static boolean presentationOnly(DynamicWorldSnapshot.Kind kind) {
        return kind == DynamicWorldSnapshot.Kind.FLOATING_TEXT
                || kind == DynamicWorldSnapshot.Kind.COMBAT_PULSE
                || kind == DynamicWorldSnapshot.Kind.VENOM_CHAIN;
    }

    /**
     * Reads the tile row from the presentation actionId and the column from componentId as decimal
     * integers; with 50 rows, row 49 passes and row 50 throws. Unparsable text is rethrown as
     * IllegalArgumentException, so callers see one exception type for every rejection.
     */
    private void requireWorldSurface(DynamicWorldSnapshot.EntityState entity) {
        try {
            int row = Integer.parseInt(entity.presentation().actionId());
            int column = Integer.parseInt(entity.presentation().componentId());
            if (row < 0 || row >= rows || column < 0 || column >= columns) {
                throw new IllegalArgumentException(
                        "world surface tile lies outside topology: " + row + ","
                                + column + " extent=" + rows + "x" + columns);
            }
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException(
                    "world surface tile coordinates are malformed", exception);
        }
    }

    /**
     * Lets a position lie up to slack units outside the world rectangle on every side, where slack
     * is the radius capped at 4096. Example: worldWidth 3200 with radius 16 admits x from -16 to
     * 3216, while a player's radius of 0 admits exactly 0 to 3200.
     */
    private void requirePosition(
            double x,
            double y,
            double radius,
            String owner) {
        double slack = Math.min(4_096.0d, radius);
        if (x < -slack || y < -slack
                || x > worldWidth + slack || y > worldHeight + slack) {
            throw new IllegalArgumentException(
                    "dynamic position lies outside world bounds: "
                            + owner + " at " + x + "," + y
                            + " extent=" + worldWidth + "x" + worldHeight);
        }
    }

    /** Computes the deterministic state hash of a dynamic world snapshot. */
    public static long stateHash(DynamicWorldSnapshot world) {
        // Public so the producer of a snapshot can compute the same value for its envelope. Mixing
        // order is part of the result: session, tick, each player in list order, then each entity
        // in list order, so reordering either list changes the hash.
        long hash = DeterministicStateHash.begin();
        hash = DeterministicStateHash.mix(hash, world.sessionId());
        hash = DeterministicStateHash.mix(hash, world.tick());
        for (DynamicWorldSnapshot.PlayerState player : world.players()) {
            hash = DeterministicStateHash.mix(hash, player.playerId().value());
            hash = DeterministicStateHash.mix(hash, player.form());
            // Doubles go through mixQuantized with a per-field scale: 256 for positions, resources
            // and velocities, 1024 for facing, and 4096 for rotation.
            hash = mixQuantized(hash, 256.0d, player.x(), player.y());
            hash = mixQuantized(hash, 1_024.0d, player.facingX(),
                    player.facingY());
            hash = mixQuantized(hash, 256.0d, player.shapeResource(),
                    player.maxShape(), player.colorResource(),
                    player.maxColor());
            hash = DeterministicStateHash.mix(hash, player.level());
            for (DynamicWorldSnapshot.SkillState skill : player.skills()) {
                hash = DeterministicStateHash.mix(hash, skill.actionId());
                hash = DeterministicStateHash.mix(hash, skill.cooldownTicks());
                hash = DeterministicStateHash.mix(hash, skill.cooldownMaxTicks());
                hash = DeterministicStateHash.mix(hash, skill.unlocked());
            }
            for (DynamicWorldSnapshot.GearState gear : player.gear()) {
                hash = DeterministicStateHash.mix(hash, gear.slot());
                hash = DeterministicStateHash.mix(hash, gear.itemName());
                hash = DeterministicStateHash.mix(hash, gear.typeId());
                hash = DeterministicStateHash.mix(hash, gear.rarityId());
                hash = DeterministicStateHash.mix(hash, gear.colorArgb());
                hash = DeterministicStateHash.mix(hash, gear.itemLevel());
                hash = DeterministicStateHash.mix(hash, gear.etched());
                hash = DeterministicStateHash.mix(hash, gear.visualId());
                hash = DeterministicStateHash.mix(hash, gear.dyeLattice());
                hash = DeterministicStateHash.mix(hash, gear.patternKey());
            }
            DynamicWorldSnapshot.PlayerActivityState activity =
                    player.activity();
            hash = DeterministicStateHash.mix(hash,
                    activity.chargingSkillSlot());
            hash = DeterministicStateHash.mix(hash, activity.chargeTicks());
            hash = DeterministicStateHash.mix(hash,
                    activity.chargeMaxTicks());
            hash = DeterministicStateHash.mix(hash, activity.dashTicks());
            hash = DeterministicStateHash.mix(hash, activity.dashMaxTicks());
            hash = mixQuantized(hash, 256.0d, activity.dashVelocityX(),
                    activity.dashVelocityY());
            hash = DeterministicStateHash.mix(hash,
                    activity.dashTrailTicks());
            hash = DeterministicStateHash.mix(hash,
                    activity.dashInvulnerabilityTicks());
            hash = DeterministicStateHash.mix(hash, activity.dashSequence());
            hash = DeterministicStateHash.mix(hash, activity.actionSequence());
            hash = DeterministicStateHash.mix(hash, activity.actionSlot());
            hash = DeterministicStateHash.mix(hash,
                    activity.actionMovementLockTicks());
            hash = DeterministicStateHash.mix(hash, player.flags());
            hash = DeterministicStateHash.mix(
                    hash, player.acknowledgedCommandSequence());
        }
        for (DynamicWorldSnapshot.EntityState entity : world.entities()) {
            hash = DeterministicStateHash.mix(hash, entity.entityId().value());
            // Mixes the enum ordinal, so reordering the Kind constants changes every hash of a
            // snapshot that has entities.
            hash = DeterministicStateHash.mix(hash, entity.kind().ordinal());
            hash = DeterministicStateHash.mix(hash, entity.typeId());
            hash = DeterministicStateHash.mix(hash, entity.ownerPlayerId());
            hash = mixQuantized(hash, 256.0d, entity.x(), entity.y(),
                    entity.velocityX(), entity.velocityY(), entity.radius());
            hash = mixQuantized(hash, 4_096.0d, entity.rotation());
            hash = mixQuantized(hash, 256.0d, entity.health(),
                    entity.maxHealth());
            // Entity presentation fields are not mixed in, so they play no part in the hash
            // comparison.
            hash = DeterministicStateHash.mix(hash, entity.flags());
        }
        return hash;
    }

    /**
     * Mixes each value in argument order, all with the same scale.
     */
    private static long mixQuantized(
            long hash,
            double scale,
            double... values) {
        for (double value : values) {
            hash = DeterministicStateHash.mixQuantized(hash, value, scale);
        }
        return hash;
    }
}
