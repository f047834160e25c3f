/*
 * Converts a DynamicWorldSnapshot to and from a big-endian binary payload for the authority
 * transport, capped at 2 MiB in both directions. encode writes a magic number and version, then
 * the session header, then each player with its skills, gear and activity, then each entity with
 * its presentation. decode reads the same fields in the same order and rebuilds the snapshot.
 * Paired write and read helpers for gear, activity, presentation and text must change together,
 * since any mismatch shifts every later field. decode reports every malformed input as
 * IllegalArgumentException, including truncated streams, out-of-range counts and trailing bytes.
 */
package dev.branolio.simulation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Encodes the separated dynamic world as a bounded in-memory authoritative payload. */
public final class DynamicWorldSnapshotCodec {
    /**
     * Marks a payload as this format. recognizes looks only at this value, while decode also
     * requires VERSION to match.
     */
    private static final int MAGIC = 0x454F4457;
    /**
     * decode accepts only this exact value, so a payload written with any other version number is
     * refused.
     */
    private static final int VERSION = 26;

    /**
     * Reads the first four bytes big-endian, the same byte order DataOutputStream uses to write
     * MAGIC. A null or shorter array is not recognized, and the version is not examined.
     */
    public boolean recognizes(byte[] payload) {
        return payload != null && payload.length >= Integer.BYTES
                && ByteBuffer.wrap(payload, 0, Integer.BYTES).getInt() == MAGIC;
    }

    public byte[] encode(DynamicWorldSnapshot world) {
        if (world == null) {
            throw new IllegalArgumentException("dynamic world is required");
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeInt(MAGIC);
            data.writeInt(VERSION);
            data.writeLong(world.sessionId());
            data.writeLong(world.tick());
            data.writeInt(world.worldWidth());
            data.writeInt(world.worldHeight());
            // The player count is written as a full int here, but decode accepts only 1 to 4.
            data.writeInt(world.players().size());
            for (DynamicWorldSnapshot.PlayerState player : world.players()) {
                data.writeLong(player.playerId().value());
                // writeByte keeps only the low 8 bits; decode reads form and level back as
                // unsigned bytes in 0..255.
                data.writeByte(player.form());
                writeDoubles(data, player.x(), player.y(), player.facingX(),
                        player.facingY(), player.shapeResource(),
                        player.maxShape(), player.colorResource(),
                        player.maxColor());
                data.writeByte(player.level());
                // Skill and gear counts are single bytes; decode accepts at most 6 skills and 5
                // gear items.
                data.writeByte(player.skills().size());
                for (DynamicWorldSnapshot.SkillState skill : player.skills()) {
                    writeText(data, skill.actionId());
                    data.writeInt(skill.cooldownTicks());
                    data.writeInt(skill.cooldownMaxTicks());
                    data.writeBoolean(skill.unlocked());
                }
                data.writeByte(player.gear().size());
                for (DynamicWorldSnapshot.GearState gear : player.gear()) {
                    writeGear(data, gear);
                }
                writeActivity(data, player.activity());
                data.writeInt(player.flags());
                data.writeLong(player.acknowledgedCommandSequence());
            }
            data.writeInt(world.entities().size());
            for (DynamicWorldSnapshot.EntityState entity : world.entities()) {
                data.writeLong(entity.entityId().value());
                // The kind is sent as its ordinal in one byte, so decoding depends on the Kind
                // constants having the same order on both ends.
                data.writeByte(entity.kind().ordinal());
                writeText(data, entity.typeId());
                data.writeLong(entity.ownerPlayerId());
                writeDoubles(data, entity.x(), entity.y(), entity.velocityX(),
                        entity.velocityY(), entity.radius(), entity.rotation(),
                        entity.health(), entity.maxHealth());
                data.writeInt(entity.flags());
                writePresentation(data, entity.presentation());
            }
            // Makes sure every byte written through the DataOutputStream is in the
            // ByteArrayOutputStream before toByteArray.
            data.flush();
            byte[] encoded = bytes.toByteArray();
            // The size is known only after the full encode. 2 * 1024 * 1024 is 2,097,152 bytes,
            // the same ceiling decode applies.
            if (encoded.length > 2 * 1024 * 1024) {
                throw new IllegalArgumentException(
                        "dynamic world payload exceeds limit");
            }
            return encoded;
        } catch (IOException exception) {
            // Reported as IllegalStateException, whereas decode reports its failures as
            // IllegalArgumentException.
            throw new IllegalStateException(
                    "in-memory dynamic world encoding failed", exception);
        }
    }

    public DynamicWorldSnapshot decode(byte[] payload) {
        // 36 bytes is the fixed header: magic 4, version 4, session 8, tick 8, width 4, height 4
        // and player count 4.
        if (payload == null || payload.length < 36
                || payload.length > 2 * 1024 * 1024) {
            throw new IllegalArgumentException(
                    "invalid dynamic world payload size");
        }
        try {
            DataInputStream data = new DataInputStream(
                    new ByteArrayInputStream(payload));
            if (data.readInt() != MAGIC || data.readInt() != VERSION) {
                throw new IllegalArgumentException(
                        "unsupported dynamic world format");
            }
            long sessionId = data.readLong();
            long tick = data.readLong();
            int worldWidth = data.readInt();
            int worldHeight = data.readInt();
            // Counts are range-checked before they are used as list capacities, so a corrupt count
            // cannot request a huge allocation.
            int playerCount = boundedCount(data.readInt(), 1, 4, "player");
            List<DynamicWorldSnapshot.PlayerState> players =
                    new ArrayList<>(playerCount);
            for (int index = 0; index < playerCount; index++) {
                PlayerId playerId = new PlayerId(data.readLong());
                int form = data.readUnsignedByte();
                double x = data.readDouble();
                double y = data.readDouble();
                double facingX = data.readDouble();
                double facingY = data.readDouble();
                double shapeResource = data.readDouble();
                double maxShape = data.readDouble();
                double colorResource = data.readDouble();
                double maxColor = data.readDouble();
                int level = data.readUnsignedByte();
                int skillCount = boundedCount(
                        data.readUnsignedByte(), 0, 6, "skill");
                List<DynamicWorldSnapshot.SkillState> skills =
                        new ArrayList<>(skillCount);
                // Java evaluates constructor arguments left to right, so the text, the two ints
                // and the boolean are read in the order encode wrote them.
                for (int skill = 0; skill < skillCount; skill++) {
                    skills.add(new DynamicWorldSnapshot.SkillState(
                            readText(data), data.readInt(), data.readInt(),
                            data.readBoolean()));
                }
                int gearCount = boundedCount(
                        data.readUnsignedByte(), 0, 5, "gear");
                List<DynamicWorldSnapshot.GearState> gear =
                        new ArrayList<>(gearCount);
                for (int item = 0; item < gearCount; item++) {
                    gear.add(readGear(data));
                }
                DynamicWorldSnapshot.PlayerActivityState activity =
                        readActivity(data);
                // Flags and the acknowledged command sequence are read last, after activity,
                // matching the order in encode.
                players.add(new DynamicWorldSnapshot.PlayerState(
                        playerId, form, x, y, facingX, facingY, shapeResource,
                        maxShape, colorResource, maxColor, level, skills,
                        gear, activity, data.readInt(), data.readLong()));
            }
            int entityCount = boundedCount(data.readInt(), 0, 16_384, "entity");
            List<DynamicWorldSnapshot.EntityState> entities =
                    new ArrayList<>(entityCount);
            DynamicWorldSnapshot.Kind[] kinds =
                    DynamicWorldSnapshot.Kind.values();
            for (int index = 0; index < entityCount; index++) {
                EntityId entityId = new EntityId(data.readLong());
                // Read unsigned so the byte gives 0..255, then checked against the number of Kind
                // constants before indexing.
                int kindOrdinal = data.readUnsignedByte();
                if (kindOrdinal >= kinds.length) {
                    throw new IllegalArgumentException(
                            "invalid dynamic entity kind");
                }
                String typeId = readText(data);
                long ownerPlayerId = data.readLong();
                // The eight doubles follow encode's order: x, y, velocityX, velocityY, radius,
                // rotation, health, maxHealth. Flags and presentation come after them.
                entities.add(new DynamicWorldSnapshot.EntityState(
                        entityId, kinds[kindOrdinal], typeId, ownerPlayerId,
                        data.readDouble(), data.readDouble(),
                        data.readDouble(), data.readDouble(),
                        data.readDouble(), data.readDouble(),
                        data.readDouble(), data.readDouble(), data.readInt(),
                        readPresentation(data)));
            }
            // For a ByteArrayInputStream, available returns the count of unread bytes, so any
            // bytes beyond the last entity fail the decode.
            if (data.available() != 0) {
                throw new IllegalArgumentException(
                        "trailing dynamic world data");
            }
            return new DynamicWorldSnapshot(sessionId, tick, worldWidth,
                    worldHeight, players, entities);
        } catch (IOException exception) {
            throw new IllegalArgumentException(
                    "malformed dynamic world payload", exception);
        }
    }

    /**
     * Inclusive on both ends: with a range of 1..4, a count of 0 or 5 throws, naming the label in
     * the message.
     */
    private static int boundedCount(
            int value,
            int minimum,
            int maximum,
            String label) {
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException(
                    "invalid dynamic " + label + " count");
        }
        return value;
    }

    private static void writeDoubles(
            DataOutputStream data,
            double... values) throws IOException {
        for (double value : values) {
            data.writeDouble(value);
        }
    }

    private static void writeGear(
            DataOutputStream data,
            DynamicWorldSnapshot.GearState gear) throws IOException {
        // The slot is written as one byte and read back signed by readGear.
        data.writeByte(gear.slot());
        writeText(data, gear.itemName());
        writeText(data, gear.typeId());
        writeText(data, gear.rarityId());
        data.writeInt(gear.colorArgb());
        data.writeInt(gear.itemLevel());
        data.writeBoolean(gear.etched());
        writeText(data, gear.visualId());
        writeText(data, gear.dyeLattice());
        writeText(data, gear.patternKey());
    }

    private static DynamicWorldSnapshot.GearState readGear(
            DataInputStream data) throws IOException {
        // Argument order here is the wire order of writeGear: slot, item name, type, rarity,
        // colour, item level, etched, visual id, dye lattice, pattern key.
        return new DynamicWorldSnapshot.GearState(
                data.readByte(),
                readText(data),
                readText(data),
                readText(data),
                data.readInt(),
                data.readInt(),
                data.readBoolean(),
                readText(data),
                readText(data),
                readText(data));
    }

    private static void writeActivity(
            DataOutputStream data,
            DynamicWorldSnapshot.PlayerActivityState activity) throws IOException {
        // Field order must stay in step with readActivity; movementSpeed travels on the wire
        // between dashInvulnerabilityTicks and dashSequence.
        data.writeByte(activity.chargingSkillSlot());
        data.writeInt(activity.chargeTicks());
        data.writeInt(activity.chargeMaxTicks());
        data.writeInt(activity.dashTicks());
        data.writeInt(activity.dashMaxTicks());
        data.writeDouble(activity.dashVelocityX());
        data.writeDouble(activity.dashVelocityY());
        data.writeInt(activity.dashTrailTicks());
        data.writeInt(activity.dashInvulnerabilityTicks());
        data.writeDouble(activity.movementSpeed());
        data.writeLong(activity.dashSequence());
        data.writeLong(activity.actionSequence());
        data.writeByte(activity.actionSlot());
        data.writeInt(activity.actionMovementLockTicks());
    }

    private static DynamicWorldSnapshot.PlayerActivityState readActivity(
            DataInputStream data) throws IOException {
        // The charging skill slot and the action slot come back signed through readByte.
        return new DynamicWorldSnapshot.PlayerActivityState(
                data.readByte(),
                data.readInt(),
                data.readInt(),
                data.readInt(),
                data.readInt(),
                data.readDouble(),
                data.readDouble(),
                data.readInt(),
                data.readInt(),
                data.readDouble(),
                data.readLong(),
                data.readLong(),
                data.readByte(),
                data.readInt());
    }

    private static void writePresentation(
            DataOutputStream data,
            DynamicWorldSnapshot.EntityPresentation presentation)
            throws IOException {
        writeText(data, presentation.actionId());
        writeText(data, presentation.componentId());
        writeText(data, presentation.primitive());
        writeText(data, presentation.material());
        writeText(data, presentation.visualRole());
        writeText(data, presentation.particleFactory());
        data.writeInt(presentation.primaryArgb());
        data.writeInt(presentation.secondaryArgb());
        data.writeInt(presentation.width());
        data.writeInt(presentation.depth());
        data.writeInt(presentation.visualLife());
        data.writeInt(presentation.visualMaxLife());
        data.writeInt(presentation.delay());
        // Alphas are written as 16-bit shorts and read back signed by readPresentation.
        data.writeShort(presentation.fillAlpha());
        data.writeShort(presentation.strokeAlpha());
        data.writeInt(presentation.flags());
        // The enemy attack and chromatic link sub-records are written by their own codecs and must
        // be read back in this same order.
        EnemyAttackStateCodec.write(data, presentation.enemyAttack());
        EnemyChromaticLinkCodec.write(data, presentation.chromaticLink());
    }

    private static DynamicWorldSnapshot.EntityPresentation readPresentation(
            DataInputStream data) throws IOException {
        // Reads six text fields, seven ints, two shorts and an int, then the two sub-records,
        // matching writePresentation's order.
        return new DynamicWorldSnapshot.EntityPresentation(
                readText(data), readText(data), readText(data), readText(data),
                readText(data), readText(data), data.readInt(), data.readInt(),
                data.readInt(), data.readInt(), data.readInt(), data.readInt(),
                data.readInt(), data.readShort(), data.readShort(),
                data.readInt(),
                EnemyAttackStateCodec.read(data),
                EnemyChromaticLinkCodec.read(data));
    }

    /**
     * All text on this wire goes through DynamicWireText, so both directions share one string
     * encoding.
     */
    private static void writeText(
            DataOutputStream data,
            String value) throws IOException {
        DynamicWireText.write(data, value);
    }

    private static String readText(DataInputStream data) throws IOException {
        return DynamicWireText.read(data);
    }
}
