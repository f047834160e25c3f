/*
 * Converts an InitialWorldSnapshot to and from one binary layout, written with DataOutputStream
 * and read back with DataInputStream in the same field order. encode writes the magic and version,
 * three identity longs, the depth, two texts and the grid size. It then writes the blocked tiles
 * packed as bits and one int per tile variant, followed by each list behind its own count. decode
 * reads the same sequence, checks every count against a fixed range and refuses bytes left over at
 * the end. Both directions enforce the size ceiling of AuthoritativeSnapshotPacketCodec, and
 * recognizes looks only at the first four bytes, so a payload can be routed before it is decoded.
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

/** Encodes the seed and forced topology of a generated world as a bounded in-memory payload. */
public final class InitialWorldSnapshotCodec {
    /**
     * The magic number is also the first four bytes that recognizes() tests, so a topology payload
     * can be told apart from dynamic payloads before a full decode.
     */
    private static final int MAGIC = 0x454F4957; // EOIW
    /**
     * decode accepts only this exact value; a payload carrying any other version is refused as
     * unsupported even when its magic matches.
     */
    private static final int VERSION = 1;
    /** Magic, version, three longs, depth, two shortest texts and the three grid ints. */
    private static final int MINIMUM_BYTES = 4 + 4 + 8 + 8 + 8 + 4 + 3 + 3 + 4 + 4 + 4;

    /**
     * ByteBuffer reads big-endian by default, the same order DataOutputStream.writeInt uses. Null
     * or fewer than four bytes gives false, and only the magic is tested, so a true result does
     * not mean decode will succeed.
     */
    public boolean recognizes(byte[] payload) {
        return payload != null && payload.length >= Integer.BYTES
                && ByteBuffer.wrap(payload, 0, Integer.BYTES).getInt() == MAGIC;
    }

    /**
     * Encoding fails with IllegalArgumentException for a null world, a null text field or an
     * oversized result. The stream API declares IOException, but here it can only be wrapped as an
     * IllegalStateException.
     */
    public byte[] encode(InitialWorldSnapshot world) {
        if (world == null) {
            throw new IllegalArgumentException("initial world is required");
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            // The magic comes before the version because decode checks them in that order and
            // stops at the first mismatch.
            data.writeInt(MAGIC);
            data.writeInt(VERSION);
            // The three longs are written in this order, and decode assigns them back in the same
            // order to sessionId, runSeed and mapSeed.
            data.writeLong(world.sessionId());
            data.writeLong(world.runSeed());
            data.writeLong(world.mapSeed());
            data.writeInt(world.depth());
            writeText(data, world.biomeId());
            writeText(data, world.biomeInfluenceId());
            // decode multiplies the column and row counts to size both tile arrays, so these ints
            // must come before the packed bits and variants.
            data.writeInt(world.columns());
            data.writeInt(world.rows());
            data.writeInt(world.tileSize());
            // Blocked tiles are packed eight to a byte, lowest bit first; the counts come from the
            // grid size, which the snapshot already ties to both array lengths.
            data.write(packBits(world.blockedTiles()));
            // One four-byte int is written per tile. For a 10 by 8 grid that is 80 tiles: 10
            // packed bytes followed by 320 variant bytes.
            for (int variant : world.tileVariants()) {
                data.writeInt(variant);
            }
            // Each list count is written as a short and read back unsigned; for rooms, decode
            // accepts 0 to 512.
            data.writeShort(world.rooms().size());
            for (InitialWorldSnapshot.Room room : world.rooms()) {
                data.writeInt(room.x());
                data.writeInt(room.y());
                data.writeInt(room.width());
                data.writeInt(room.height());
            }
            // The spawn count takes a single byte, and decode accepts only 1 to 4 spawns.
            data.writeByte(world.playerSpawns().size());
            for (InitialWorldSnapshot.PlayerSpawn spawn : world.playerSpawns()) {
                data.writeLong(spawn.playerId().value());
                data.writeDouble(spawn.x());
                data.writeDouble(spawn.y());
            }
            // decode allows at most 2,048 terminals; the text purpose sits between the coordinates
            // and the importance.
            data.writeShort(world.circuitTerminals().size());
            for (InitialWorldSnapshot.CircuitTerminal terminal : world.circuitTerminals()) {
                data.writeInt(terminal.roomIndex());
                data.writeDouble(terminal.x());
                data.writeDouble(terminal.y());
                writeText(data, terminal.purpose());
                data.writeInt(terminal.importance());
                data.writeInt(terminal.nodeIndex());
                data.writeLong(terminal.seed());
                data.writeBoolean(terminal.primary());
            }
            data.writeShort(world.circuitRoomProfiles().size());
            for (InitialWorldSnapshot.CircuitRoomProfile profile : world.circuitRoomProfiles()) {
                data.writeInt(profile.roomIndex());
                writeText(data, profile.role());
                data.writeInt(profile.importance());
                data.writeLong(profile.seed());
            }
            data.writeShort(world.circuitComponents().size());
            for (InitialWorldSnapshot.CircuitComponent component : world.circuitComponents()) {
                data.writeInt(component.roomIndex());
                data.writeDouble(component.x());
                data.writeDouble(component.y());
                writeText(data, component.kind());
                data.writeInt(component.scale());
                data.writeInt(component.orientation());
                data.writeInt(component.nodeIndex());
                data.writeLong(component.seed());
            }
            // Each bus carries its own point list, with a short count that decode bounds at 256.
            // The points come before the bus's lanes, room, node and seed fields.
            data.writeShort(world.circuitBuses().size());
            for (InitialWorldSnapshot.CircuitBus bus : world.circuitBuses()) {
                data.writeInt(bus.id());
                data.writeShort(bus.points().size());
                for (InitialWorldSnapshot.CircuitPoint point : bus.points()) {
                    data.writeDouble(point.x());
                    data.writeDouble(point.y());
                }
                data.writeInt(bus.lanes());
                data.writeInt(bus.fromRoomIndex());
                data.writeInt(bus.toRoomIndex());
                data.writeInt(bus.fromNodeIndex());
                data.writeInt(bus.toNodeIndex());
                data.writeLong(bus.seed());
            }
            // The four texts go in the order kind, substrate, motif, infection, and the
            // constructor call in decode repeats that order.
            data.writeShort(world.corridorDressings().size());
            for (InitialWorldSnapshot.CorridorDressing dressing : world.corridorDressings()) {
                data.writeDouble(dressing.x());
                data.writeDouble(dressing.y());
                data.writeInt(dressing.size());
                writeText(data, dressing.kind());
                writeText(data, dressing.substrate());
                writeText(data, dressing.motif());
                writeText(data, dressing.infection());
                data.writeInt(dressing.orientation());
                data.writeInt(dressing.variant());
                data.writeLong(dressing.seed());
            }
            // The residue colour is written last, after the seed, which matches the final argument
            // decode passes.
            data.writeShort(world.substrateResidues().size());
            for (InitialWorldSnapshot.SubstrateResidue residue : world.substrateResidues()) {
                data.writeDouble(residue.x());
                data.writeDouble(residue.y());
                data.writeInt(residue.size());
                data.writeInt(residue.roomIndex());
                writeText(data, residue.family());
                writeText(data, residue.kind());
                data.writeInt(residue.variant());
                data.writeLong(residue.seed());
                data.writeInt(residue.colorArgb());
            }
            // The stream is flushed before the array is copied out, so the copy holds every byte
            // written.
            data.flush();
            byte[] encoded = bytes.toByteArray();
            // The topology travels inside a snapshot envelope, so it must fit the envelope's
            // payload ceiling; the check here makes an oversized world fail at the sender.
            if (encoded.length > AuthoritativeSnapshotPacketCodec.MAX_PAYLOAD_BYTES) {
                throw new IllegalArgumentException("initial world payload exceeds limit");
            }
            return encoded;
        } catch (IOException exception) {
            // Reached only through the stream API's declared IOException; nothing here does I/O
            // outside memory.
            throw new IllegalStateException("in-memory initial world encoding failed", exception);
        }
    }

    /**
     * The payload length is checked before any read, then the fields are read in sequence. Every
     * malformed case surfaces as IllegalArgumentException, including a truncated payload, whose
     * EOFException is caught below.
     */
    public InitialWorldSnapshot decode(byte[] payload) {
        if (payload == null || payload.length < MINIMUM_BYTES
                || payload.length > AuthoritativeSnapshotPacketCodec.MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("invalid initial world payload size");
        }
        try {
            // With a ByteArrayInputStream underneath, available() reports exactly the unread
            // bytes, which the trailing-data check depends on.
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(payload));
            // Because of short-circuit evaluation, the version is read only when the magic
            // matches.
            if (data.readInt() != MAGIC || data.readInt() != VERSION) {
                throw new IllegalArgumentException("unsupported initial world format");
            }
            long sessionId = data.readLong();
            long runSeed = data.readLong();
            long mapSeed = data.readLong();
            int depth = data.readInt();
            String biomeId = readText(data);
            String biomeInfluenceId = readText(data);
            int columns = data.readInt();
            int rows = data.readInt();
            int tileSize = data.readInt();
            // Zero or negative sizes are refused, which also keeps the tile count positive for the
            // size check that follows.
            if (columns < 1 || rows < 1) {
                throw new IllegalArgumentException("invalid initial world grid");
            }
            // Each tile needs at least four variant bytes, so a grid larger than a quarter of the
            // payload is forged and is refused before any array is sized from it.
            long tileCount = (long) columns * rows;
            // The product is computed in long arithmetic, so a huge grid cannot wrap to a small
            // int. For example, a 4,000-byte payload allows at most 1,000 tiles, so a 40 by 30
            // grid of 1,200 tiles is refused.
            if (tileCount > payload.length / Integer.BYTES) {
                throw new IllegalArgumentException("initial world grid exceeds payload");
            }
            // The cast cannot overflow, since tileCount is at most payload.length / 4.
            int tiles = (int) tileCount;
            // This rounds up to whole bytes: 80 tiles need 10 bytes and 81 tiles need 11.
            byte[] packed = new byte[(tiles + 7) / 8];
            // readFully throws EOFException when the payload is too short, and the handler below
            // reports it as malformed.
            data.readFully(packed);
            boolean[] blockedTiles = unpackBits(packed, tiles);
            int[] tileVariants = new int[tiles];
            for (int index = 0; index < tiles; index++) {
                tileVariants[index] = data.readInt();
            }
            // The count is validated before any list is allocated, so a forged count cannot force
            // a large capacity.
            int roomCount = boundedCount(data.readUnsignedShort(), 0, 512, "room");
            List<InitialWorldSnapshot.Room> rooms = new ArrayList<>(roomCount);
            for (int index = 0; index < roomCount; index++) {
                rooms.add(new InitialWorldSnapshot.Room(
                        data.readInt(), data.readInt(), data.readInt(), data.readInt()));
            }
            // A payload with no spawn is refused here, as is one with more than four.
            int spawnCount = boundedCount(data.readUnsignedByte(), 1, 4, "spawn");
            List<InitialWorldSnapshot.PlayerSpawn> spawns = new ArrayList<>(spawnCount);
            for (int index = 0; index < spawnCount; index++) {
                spawns.add(new InitialWorldSnapshot.PlayerSpawn(
                        new PlayerId(data.readLong()), data.readDouble(), data.readDouble()));
            }
            int terminalCount = boundedCount(data.readUnsignedShort(), 0, 2_048, "circuit terminal");
            List<InitialWorldSnapshot.CircuitTerminal> terminals = new ArrayList<>(terminalCount);
            for (int index = 0; index < terminalCount; index++) {
                // Constructor arguments evaluate left to right, matching the write order.
                terminals.add(new InitialWorldSnapshot.CircuitTerminal(
                        data.readInt(), data.readDouble(), data.readDouble(), readText(data),
                        data.readInt(), data.readInt(), data.readLong(), data.readBoolean()));
            }
            int profileCount = boundedCount(data.readUnsignedShort(), 0, 512, "circuit room profile");
            List<InitialWorldSnapshot.CircuitRoomProfile> profiles = new ArrayList<>(profileCount);
            for (int index = 0; index < profileCount; index++) {
                profiles.add(new InitialWorldSnapshot.CircuitRoomProfile(
                        data.readInt(), readText(data), data.readInt(), data.readLong()));
            }
            int componentCount = boundedCount(data.readUnsignedShort(), 0, 4_096, "circuit component");
            List<InitialWorldSnapshot.CircuitComponent> components = new ArrayList<>(componentCount);
            for (int index = 0; index < componentCount; index++) {
                components.add(new InitialWorldSnapshot.CircuitComponent(
                        data.readInt(), data.readDouble(), data.readDouble(), readText(data),
                        data.readInt(), data.readInt(), data.readInt(), data.readLong()));
            }
            int busCount = boundedCount(data.readUnsignedShort(), 0, 4_096, "circuit bus");
            List<InitialWorldSnapshot.CircuitBus> buses = new ArrayList<>(busCount);
            for (int index = 0; index < busCount; index++) {
                int id = data.readInt();
                // The point count is bounded for each bus, so across 4,096 buses the points stay
                // limited per bus.
                int pointCount = boundedCount(data.readUnsignedShort(), 0, 256, "circuit point");
                List<InitialWorldSnapshot.CircuitPoint> points = new ArrayList<>(pointCount);
                for (int point = 0; point < pointCount; point++) {
                    points.add(new InitialWorldSnapshot.CircuitPoint(data.readDouble(), data.readDouble()));
                }
                // Arguments evaluate left to right, so lanes, the from and to rooms, the from and
                // to nodes, and the seed are read in the order encode wrote them.
                buses.add(new InitialWorldSnapshot.CircuitBus(id, points, data.readInt(),
                        data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readLong()));
            }
            int dressingCount = boundedCount(data.readUnsignedShort(), 0, 8_192, "corridor dressing");
            List<InitialWorldSnapshot.CorridorDressing> dressings = new ArrayList<>(dressingCount);
            for (int index = 0; index < dressingCount; index++) {
                // The positions, size, four texts, orientation, variant and seed follow the write
                // order exactly.
                dressings.add(new InitialWorldSnapshot.CorridorDressing(
                        data.readDouble(), data.readDouble(), data.readInt(), readText(data),
                        readText(data), readText(data), readText(data), data.readInt(),
                        data.readInt(), data.readLong()));
            }
            int residueCount = boundedCount(data.readUnsignedShort(), 0, 8_192, "substrate residue");
            List<InitialWorldSnapshot.SubstrateResidue> residues = new ArrayList<>(residueCount);
            for (int index = 0; index < residueCount; index++) {
                // The last readInt is the ARGB colour, matching its final position in encode.
                residues.add(new InitialWorldSnapshot.SubstrateResidue(
                        data.readDouble(), data.readDouble(), data.readInt(), data.readInt(),
                        readText(data), readText(data), data.readInt(), data.readLong(),
                        data.readInt()));
            }
            // Leftover bytes reject the payload, so each valid topology has a single encoding.
            if (data.available() != 0) {
                throw new IllegalArgumentException("trailing initial world data");
            }
            // The constructor repeats the identity, dimension and count checks of any snapshot.
            return new InitialWorldSnapshot(sessionId, runSeed, mapSeed, depth, biomeId, columns,
                    rows, tileSize, blockedTiles, tileVariants, rooms, spawns, terminals, profiles,
                    components, buses, dressings, residues, biomeInfluenceId);
        } catch (IOException exception) {
            // An EOFException lands here when a count or text promises more bytes than the payload
            // holds.
            throw new IllegalArgumentException("malformed initial world payload", exception);
        }
    }

    /**
     * Tile i goes to byte i >>> 3 at bit i & 7. For example, tile 10 sets bit 2 of byte 1, which
     * is value 4. Unused tail bits stay zero, so encoded output passes the padding check in
     * unpackBits.
     */
    private static byte[] packBits(boolean[] values) {
        byte[] packed = new byte[(values.length + 7) / 8];
        for (int index = 0; index < values.length; index++) {
            if (values[index]) {
                packed[index >>> 3] |= (byte) (1 << (index & 7));
            }
        }
        return packed;
    }

    /**
     * The packed array must hold (count + 7) / 8 bytes, which decode guarantees by sizing it from
     * the same count.
     */
    private static boolean[] unpackBits(byte[] packed, int count) {
        boolean[] values = new boolean[count];
        for (int index = 0; index < count; index++) {
            values[index] = (packed[index >>> 3] & (1 << (index & 7))) != 0;
        }
        // Padding bits past the last tile must be clear, or two payloads would decode alike.
        if ((count & 7) != 0 && (packed[packed.length - 1] & 0xFF) >>> (count & 7) != 0) {
            // With 10 tiles, only the two low bits of the last byte may be set. 0x03 shifts to 0
            // and passes, while 0x07 shifts to 1 and is refused.
            throw new IllegalArgumentException("initial world tile padding is not clear");
        }
        return values;
    }

    /**
     * Both bounds are inclusive, and an accepted value is returned unchanged.
     */
    private static int boundedCount(int value, int minimum, int maximum, String label) {
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException("invalid initial world " + label + " count");
        }
        return value;
    }

    /**
     * A null text is refused here with IllegalArgumentException, which encode does not catch, so
     * it reaches the caller.
     */
    private static void writeText(DataOutputStream data, String value) throws IOException {
        if (value == null) {
            throw new IllegalArgumentException("initial world text is required");
        }
        DynamicWireText.write(data, value);
    }

    /**
     * Any IOException raised while reading is caught in decode and turned into a malformed-payload
     * error.
     */
    private static String readText(DataInputStream data) throws IOException {
        return DynamicWireText.read(data);
    }
}
