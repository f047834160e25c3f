/*
 * Converts a dynamic world delta to and from a compact big-endian binary frame, and rejects
 * malformed frames on the way back. encode writes a fixed header, then the players, the
 * changed-gear and changed-skill player id sets, the entity upserts and the despawned ids; decode
 * reads the same fields in the same order. Each write helper has a read twin, so any layout change
 * must touch both sides and VERSION. Real numbers travel as scaled ints through writeFixed and
 * readFixed. Counts are checked against fixed bounds on decode, and leftover bytes are rejected.
 */
package dev.branolio.simulation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class DynamicWorldDeltaCodec {
    /**
     * recognizes tests only these four bytes, while decode also demands VERSION. A frame with the
     * right magic but another version is recognized and then rejected by decode.
     */
    private static final int MAGIC = 0x454F444C;              // EODL
    /**
     * No field is tagged or skippable, so a reader can only parse the exact layout that this
     * number names.
     */
    private static final int VERSION = 26;
    /**
     * Checked on both sides: encode refuses to return a larger frame, and decode refuses one
     * before parsing.
     */
    private static final int MAX_PAYLOAD_BYTES = 2 * 1024 * 1024;
    /**
     * Shared by upserts and despawns: decode caps their combined count at this value.
     */
    private static final int MAX_ENTITIES = 16_384;
    private static final int MAX_PLAYERS = 4;
    /**
     * Fixed-point factors: a value is stored as value × scale rounded to an int. World values
     * therefore have a resolution of 1/256, and rotation has a resolution of 1/4096.
     */
    private static final double WORLD_SCALE = 256.0D;
    private static final double ROTATION_SCALE = 4096.0D;
    private static final double RESOURCE_SCALE = 256.0D;
    private static final double FACING_SCALE = 1024.0D;

    public boolean recognizes(byte[] payload) {
        // The length test keeps ByteBuffer.getInt from running past a payload shorter than four
        // bytes.
        return payload != null && payload.length >= 4 && ByteBuffer.wrap(payload, 0, 4).getInt() == MAGIC;
    }

    public byte[] encode(DynamicWorldDelta delta) {
        if (delta == null) {
            throw new IllegalArgumentException("dynamic delta is required");
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            output.writeInt(MAGIC);
            output.writeInt(VERSION);
            output.writeLong(delta.sessionId());
            output.writeLong(delta.baseTick());
            output.writeLong(delta.tick());
            output.writeInt(delta.worldWidth());
            output.writeInt(delta.worldHeight());
            // Written as an int, but decode accepts only 1 to MAX_PLAYERS.
            output.writeInt(delta.players().size());
            for (DynamicWorldSnapshot.PlayerState player : delta.players()) {
                writePlayer(output, player);
            }
            writePlayerIds(output, delta.gearChangedPlayers());
            writePlayerIds(output, delta.skillsChangedPlayers());
            output.writeInt(delta.upserts().size());
            for (DynamicWorldSnapshot.EntityState entity : delta.upserts()) {
                // Only upserts whose id is in presentationChangedEntities carry a presentation
                // block, and this flag tells the reader whether one follows. Ids in that set that
                // are not upserted are not carried at all.
                boolean full = delta.presentationChangedEntities().contains(entity.entityId());
                output.writeBoolean(full);
                writeEntity(output, entity, full);
            }
            output.writeInt(delta.despawns().size());
            for (EntityId id : delta.despawns()) {
                output.writeLong(id.value());
            }
            output.flush();
            // The limit is tested only after the whole frame is built, so an oversized delta is
            // fully serialized before it is refused.
            byte[] payload = buffer.toByteArray();
            if (payload.length > MAX_PAYLOAD_BYTES) {
                throw new IllegalArgumentException("dynamic delta payload exceeds limit");
            }
            return payload;
        } catch (IOException e) {
            // The streams write to memory, so an IOException here is reported as an internal
            // failure rather than as bad input.
            throw new IllegalStateException("in-memory dynamic delta encoding failed", e);
        }
    }

    public DynamicWorldDelta decode(byte[] payload) {
        // A cheap first check on the payload size. Input that is still too short for its fields
        // fails later with an EOFException, which is wrapped below.
        if (payload == null || payload.length < 50 || payload.length > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("invalid dynamic delta payload size");
        }
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
            // Thanks to short-circuiting, the version is read only when the magic matches.
            if (input.readInt() != MAGIC || input.readInt() != VERSION) {
                throw new IllegalArgumentException("unsupported dynamic delta format");
            }
            long sessionId = input.readLong();
            long baseTick = input.readLong();
            long tick = input.readLong();
            int width = input.readInt();
            int height = input.readInt();
            int playerCount = count(input.readInt(), 1, MAX_PLAYERS);
            List<DynamicWorldSnapshot.PlayerState> players = new ArrayList<>(playerCount);
            for (int i = 0; i < playerCount; i++) {
                players.add(readPlayer(input));
            }
            // Each id set is bounded by the number of players just read, so a frame with 2 players
            // cannot list 3 gear changes.
            Set<PlayerId> gearChanged = readPlayerIds(input, playerCount);
            Set<PlayerId> skillsChanged = readPlayerIds(input, playerCount);
            int upsertCount = count(input.readInt(), 0, MAX_ENTITIES);
            List<DynamicWorldSnapshot.EntityState> upserts = new ArrayList<>(upsertCount);
            // Rebuilt from the per-entity flags rather than read as its own list.
            Set<EntityId> presentationChanged = new HashSet<>();
            for (int i = 0; i < upsertCount; i++) {
                boolean full = input.readBoolean();
                DynamicWorldSnapshot.EntityState entity = readEntity(input, full);
                upserts.add(entity);
                if (full) {
                    presentationChanged.add(entity.entityId());
                }
            }
            // The remaining budget depends on the upserts. For example, 16,000 upserts leave room
            // for at most 384 despawns.
            int despawnCount = count(input.readInt(), 0, MAX_ENTITIES - upsertCount);
            List<EntityId> despawns = new ArrayList<>(despawnCount);
            for (int i = 0; i < despawnCount; i++) {
                despawns.add(new EntityId(input.readLong()));
            }
            // ByteArrayInputStream reports its exact remaining byte count, so any non-zero value
            // means the frame carries bytes beyond the last despawn.
            if (input.available() != 0) {
                throw new IllegalArgumentException("trailing dynamic delta data");
            }
            return new DynamicWorldDelta(
                    sessionId,
                    baseTick,
                    tick,
                    width,
                    height,
                    players,
                    gearChanged,
                    skillsChanged,
                    upserts,
                    presentationChanged,
                    despawns);
        } catch (IOException e) {
            // Truncation and the nested readers' IOExceptions surface as IllegalArgumentException,
            // the same type that the size and count checks throw.
            throw new IllegalArgumentException("malformed dynamic delta payload", e);
        }
    }

    private static void writePlayerIds(DataOutputStream output, Set<PlayerId> ids) throws IOException {
        // writeByte keeps only the low 8 bits of the size, and the reader treats that byte as
        // unsigned, 0 to 255.
        output.writeByte(ids.size());
        for (PlayerId id : ids) {
            output.writeLong(id.value());
        }
    }

    private static Set<PlayerId> readPlayerIds(DataInputStream input, int maximum) throws IOException {
        int count = count(input.readUnsignedByte(), 0, maximum);
        Set<PlayerId> ids = new HashSet<>();
        for (int i = 0; i < count; i++) {
            ids.add(new PlayerId(input.readLong()));
        }
        return ids;
    }

    private static void writePlayer(DataOutputStream output, DynamicWorldSnapshot.PlayerState player) throws IOException {
        output.writeLong(player.playerId().value());
        // Read back unsigned, so form and level come back in the range 0 to 255.
        output.writeByte(player.form());
        writeFixed(output, WORLD_SCALE, player.x(), player.y());
        writeFixed(output, FACING_SCALE, player.facingX(), player.facingY());
        writeFixed(output, RESOURCE_SCALE, player.shapeResource(), player.maxShape(), player.colorResource(), player.maxColor());
        output.writeByte(player.level());
        output.writeByte(player.skills().size());
        for (DynamicWorldSnapshot.SkillState skill : player.skills()) {
            writeText(output, skill.actionId());
            output.writeInt(skill.cooldownTicks());
            output.writeInt(skill.cooldownMaxTicks());
            output.writeBoolean(skill.unlocked());
        }
        output.writeByte(player.gear().size());
        for (DynamicWorldSnapshot.GearState gear : player.gear()) {
            writeGear(output, gear);
        }
        writeActivity(output, player.activity());
        output.writeInt(player.flags());
        output.writeLong(player.acknowledgedCommandSequence());
    }

    private static DynamicWorldSnapshot.PlayerState readPlayer(DataInputStream input) throws IOException {
        PlayerId playerId = new PlayerId(input.readLong());
        int form = input.readUnsignedByte();
        double x = readFixed(input, WORLD_SCALE);
        double y = readFixed(input, WORLD_SCALE);
        double facingX = readFixed(input, FACING_SCALE);
        double facingY = readFixed(input, FACING_SCALE);
        double shape = readFixed(input, RESOURCE_SCALE);
        double maxShape = readFixed(input, RESOURCE_SCALE);
        double color = readFixed(input, RESOURCE_SCALE);
        double maxColor = readFixed(input, RESOURCE_SCALE);
        int level = input.readUnsignedByte();
        // The reader accepts at most 6 skills and 5 gear entries per player.
        int skillCount = count(input.readUnsignedByte(), 0, 6);
        List<DynamicWorldSnapshot.SkillState> skills = new ArrayList<>(skillCount);
        for (int i = 0; i < skillCount; i++) {
            // Java evaluates arguments left to right, so the order of these reads is the wire
            // order: action id, cooldown, max cooldown, unlocked.
            skills.add(new DynamicWorldSnapshot.SkillState(
                    readText(input), input.readInt(), input.readInt(), input.readBoolean()));
        }
        int gearCount = count(input.readUnsignedByte(), 0, 5);
        List<DynamicWorldSnapshot.GearState> gear = new ArrayList<>(gearCount);
        for (int i = 0; i < gearCount; i++) {
            gear.add(readGear(input));
        }
        // readActivity, flags and the acknowledged sequence are read in that order as the last
        // three arguments, matching the tail of writePlayer.
        return new DynamicWorldSnapshot.PlayerState(
                playerId, form, x, y, facingX, facingY, shape, maxShape, color, maxColor, level,
                skills, gear, readActivity(input), input.readInt(), input.readLong());
    }

    private static void writeEntity(
            DataOutputStream output,
            DynamicWorldSnapshot.EntityState entity,
            boolean presentation) throws IOException {
        output.writeLong(entity.entityId().value());
        // The kind travels as its enum ordinal. Reordering the Kind constants changes what every
        // stored byte means.
        output.writeByte(entity.kind().ordinal());
        writeText(output, entity.typeId());
        output.writeLong(entity.ownerPlayerId());
        // Position, velocity and radius share WORLD_SCALE and are read back in this same order.
        writeFixed(output, WORLD_SCALE, entity.x(), entity.y(), entity.velocityX(), entity.velocityY(), entity.radius());
        writeFixed(output, ROTATION_SCALE, entity.rotation());
        writeFixed(output, RESOURCE_SCALE, entity.health(), entity.maxHealth());
        output.writeInt(entity.flags());
        if (presentation) {
            writePresentation(output, entity.presentation());
        }
    }

    private static DynamicWorldSnapshot.EntityState readEntity(DataInputStream input, boolean presentation)
            throws IOException {
        EntityId entityId = new EntityId(input.readLong());
        int ordinal = input.readUnsignedByte();
        // Rejects unknown ordinals before indexing values(), so a bad byte becomes an
        // IllegalArgumentException rather than an array index error.
        if (ordinal >= DynamicWorldSnapshot.Kind.values().length) {
            throw new IllegalArgumentException("invalid dynamic delta entity kind");
        }
        String typeId = readText(input);
        // Constructor arguments are evaluated left to right, which keeps the owner, fixed-point
        // fields, flags and optional presentation in wire order. Without a presentation block, the
        // entity gets EntityPresentation.NONE.
        return new DynamicWorldSnapshot.EntityState(
                entityId,
                DynamicWorldSnapshot.Kind.values()[ordinal],
                typeId,
                input.readLong(),
                readFixed(input, WORLD_SCALE),
                readFixed(input, WORLD_SCALE),
                readFixed(input, WORLD_SCALE),
                readFixed(input, WORLD_SCALE),
                readFixed(input, WORLD_SCALE),
                readFixed(input, ROTATION_SCALE),
                readFixed(input, RESOURCE_SCALE),
                readFixed(input, RESOURCE_SCALE),
                input.readInt(),
                presentation ? readPresentation(input) : DynamicWorldSnapshot.EntityPresentation.NONE);
    }

    /**
     * Any count outside the inclusive range fails the whole decode. Because the range is checked
     * before lists are sized, a hostile count cannot force a huge allocation.
     */
    private static int count(int value, int minimum, int maximum) {
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException("invalid dynamic delta count");
        }
        return value;
    }

    private static void writeText(DataOutputStream output, String value) throws IOException {
        // All strings go through DynamicWireText, so its format is part of this frame's layout.
        DynamicWireText.write(output, value);
    }

    private static void writeGear(DataOutputStream output, DynamicWorldSnapshot.GearState gear)
            throws IOException {
        output.writeByte(gear.slot());
        writeText(output, gear.itemName());
        writeText(output, gear.typeId());
        writeText(output, gear.rarityId());
        output.writeInt(gear.colorArgb());
        output.writeInt(gear.itemLevel());
        output.writeBoolean(gear.etched());
        writeText(output, gear.visualId());
        writeText(output, gear.dyeLattice());
        writeText(output, gear.patternKey());
    }

    private static DynamicWorldSnapshot.GearState readGear(DataInputStream input) throws IOException {
        return new DynamicWorldSnapshot.GearState(
                input.readByte(),
                readText(input),
                readText(input),
                readText(input),
                input.readInt(),
                input.readInt(),
                input.readBoolean(),
                readText(input),
                readText(input),
                readText(input));
    }

    private static void writeActivity(
            DataOutputStream output,
            DynamicWorldSnapshot.PlayerActivityState activity) throws IOException {
        output.writeByte(activity.chargingSkillSlot());
        output.writeInt(activity.chargeTicks());
        output.writeInt(activity.chargeMaxTicks());
        output.writeInt(activity.dashTicks());
        output.writeInt(activity.dashMaxTicks());
        writeFixed(output, WORLD_SCALE, activity.dashVelocityX(), activity.dashVelocityY());
        output.writeInt(activity.dashTrailTicks());
        output.writeInt(activity.dashInvulnerabilityTicks());
        writeFixed(output, WORLD_SCALE, activity.movementSpeed());
        output.writeLong(activity.dashSequence());
        output.writeLong(activity.actionSequence());
        output.writeByte(activity.actionSlot());
        output.writeInt(activity.actionMovementLockTicks());
    }

    private static DynamicWorldSnapshot.PlayerActivityState readActivity(DataInputStream input)
            throws IOException {
        // Mirrors writeActivity field for field. Both slot bytes are read signed, and dash
        // velocity and movement speed are scaled by WORLD_SCALE.
        return new DynamicWorldSnapshot.PlayerActivityState(
                input.readByte(),
                input.readInt(),
                input.readInt(),
                input.readInt(),
                input.readInt(),
                readFixed(input, WORLD_SCALE),
                readFixed(input, WORLD_SCALE),
                input.readInt(),
                input.readInt(),
                readFixed(input, WORLD_SCALE),
                input.readLong(),
                input.readLong(),
                input.readByte(),
                input.readInt());
    }

    private static void writePresentation(DataOutputStream output, DynamicWorldSnapshot.EntityPresentation value)
            throws IOException {
        writeText(output, value.actionId());
        writeText(output, value.componentId());
        writeText(output, value.primitive());
        writeText(output, value.material());
        writeText(output, value.visualRole());
        writeText(output, value.particleFactory());
        output.writeInt(value.primaryArgb());
        output.writeInt(value.secondaryArgb());
        output.writeInt(value.width());
        output.writeInt(value.depth());
        output.writeInt(value.visualLife());
        output.writeInt(value.visualMaxLife());
        output.writeInt(value.delay());
        // writeShort keeps only the low 16 bits, and readShort sign-extends, so alphas outside
        // -32768 to 32767 do not survive a round trip.
        output.writeShort(value.fillAlpha());
        output.writeShort(value.strokeAlpha());
        output.writeInt(value.flags());
        // The nested codecs share this stream and must each read exactly what they write, or every
        // later field shifts.
        EnemyAttackStateCodec.write(output, value.enemyAttack());
        EnemyChromaticLinkCodec.write(output, value.chromaticLink());
    }

    private static DynamicWorldSnapshot.EntityPresentation readPresentation(DataInputStream input)
            throws IOException {
        return new DynamicWorldSnapshot.EntityPresentation(
                readText(input),
                readText(input),
                readText(input),
                readText(input),
                readText(input),
                readText(input),
                input.readInt(),
                input.readInt(),
                input.readInt(),
                input.readInt(),
                input.readInt(),
                input.readInt(),
                input.readInt(),
                input.readShort(),
                input.readShort(),
                input.readInt(),
                EnemyAttackStateCodec.read(input),
                EnemyChromaticLinkCodec.read(input));
    }

    private static String readText(DataInputStream input) throws IOException {
        return DynamicWireText.read(input);
    }

    private static void writeFixed(DataOutputStream output, double scale, double... values) throws IOException {
        for (double value : values) {
            // Math.rint rounds halves to even. For example, x = 12.3 at scale 256 gives 3148.8,
            // which is stored as 3149 and decodes to 12.30078125.
            double scaled = Math.rint(value * scale);
            // NaN slips through the range comparisons, so the isFinite test is what rejects it. At
            // WORLD_SCALE the accepted span is roughly ±8,388,607.
            if (!Double.isFinite(value) || scaled < Integer.MIN_VALUE || scaled > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("dynamic fixed-point value is outside range");
            }
            output.writeInt((int) scaled);
        }
    }

    private static double readFixed(DataInputStream input, double scale) throws IOException {
        // Returns the stored int divided by the scale, so the original value is recovered only to
        // the nearest step of the scale.
        return input.readInt() / scale;
    }
}
