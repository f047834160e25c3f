/*
 * Serializes a full player build snapshot into a checksummed packet and parses it back with a size
 * limit on every list and string. encode writes the fields in a fixed order into a payload, and
 * packet wraps it in a frame of magic, version and payload length ints, then the payload, then its
 * CRC32. decode lets body validate that frame and return the payload, then reads the fields in the
 * same order encode wrote them, so the two sequences must change together. Version 3 packets are
 * still accepted and carry no pickup list.
 */
package dev.branolio.simulation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Checksummed binary codec for complete build snapshots. Each binary string is
 * length-prefixed; malformed or truncated input fails with one stable exception.
 */
public final class PlayerBuildSnapshotPacketCodec {
    /**
     * Version written by encode; body also accepts version 3, which decode reads without a pickup
     * section.
     */
    public static final int PROTOCOL_VERSION = 4;
    public static final int MAX_PACKET_BYTES = 1_048_576;
    private static final int MAGIC = 0x454F4253; // EOBS
    /**
     * Only compares the first four bytes with MAGIC; version, length and checksum are checked by
     * decode.
     */
    public boolean recognizes(byte[] data) { return data != null && data.length >= 4 && java.nio.ByteBuffer.wrap(data, 0, 4).getInt() == MAGIC; }

    public byte[] encode(PlayerBuildSnapshot snapshot) {
        if (snapshot == null) throw new IllegalArgumentException("player build snapshot is required");
        try {
            var payload = new ByteArrayOutputStream();
            var out = new DataOutputStream(payload);
            // This order is the wire order; there are no tags or offsets, so decode must read
            // exactly these fields in this sequence.
            out.writeLong(snapshot.sessionId()); out.writeLong(snapshot.playerId().value()); out.writeLong(snapshot.revision());
            writeTexts(out, snapshot.inventoryItems()); writeTexts(out, snapshot.stashItems());
            writeText(out, snapshot.mapItems());
            writeTexts(out, snapshot.equippedItems()); writeText(out, snapshot.gearMods()); writeText(out, snapshot.craftingMaterials());
            out.writeInt(snapshot.actions().size());
            for (var action: snapshot.actions()) {
                // openedSockets and the modifier count each take one byte, so decode sees them as
                // 0 to 255 and then rejects more than 64 modifiers; each modifier keeps only its
                // low 16 bits and comes back as a signed short.
                writeText(out, action.actionId()); out.writeByte(action.openedSockets()); out.writeByte(action.socketModifiers().size());
                for (var modifier: action.socketModifiers()) out.writeShort(modifier);
            }
            writeTexts(out, snapshot.purchasedPassiveIds());
            writeText(out, snapshot.passiveAttunements());
            writeTexts(out, snapshot.discoveredRecipeIds());
            writeTexts(out, snapshot.recoveredShapeFragmentIds());
            out.writeInt(snapshot.pickups().size());
            for (var pickup: snapshot.pickups()) { out.writeLong(pickup.sequence()); writeText(out, pickup.label()); out.writeInt(pickup.count()); }
            // packet adds the frame and checksum, and throws IllegalArgumentException if the
            // payload is too large.
            out.flush(); return packet(payload.toByteArray());
        } catch (IOException exception) { throw new IllegalStateException("in-memory build snapshot encoding failed", exception); }
    }

    /**
     * Each limit below is checked before its list or string is read, so a bad length cannot force
     * a large allocation; a limit smaller than what encode writes would make such a snapshot
     * undecodable.
     */
    public PlayerBuildSnapshot decode(byte[] data) {
        var payload = body(data);
        try {
            var in = new DataInputStream(new ByteArrayInputStream(payload));
            long sessionId = in.readLong();
            var playerId = new PlayerId(in.readLong()); long revision = in.readLong();
            var inventory = readTexts(in, 512, 16_384); var stash = readTexts(in, 512, 16_384);
            var maps = readText(in, 256 * 1024);
            // readTexts already rejects more than 5 entries; this also rejects fewer, so exactly
            // five equipped slots are required.
            var equipment = readTexts(in, 5, 16_384); if (equipment.size() != 5) throw new IllegalArgumentException("invalid equipped build slot count");
            var mods = readText(in, 256 * 1024); var materials = readText(in, 256 * 1024);
            // At most 6 actions; the list is presized only after count has checked the value.
            int actionCount = count(in.readInt(), 6); var actions = new ArrayList<PlayerBuildSnapshot.ActionState>(actionCount);
            for (int index = 0; index < actionCount; index++) {
                // Action ids are capped at 64 UTF-16 units (at most 3 UTF-8 bytes each), and each
                // action may hold at most 64 socket modifiers.
                var actionId = readText(in, 64 * 3); int openedSockets = in.readUnsignedByte(); int modCount = count(in.readUnsignedByte(), 64);
                var modifiers = new ArrayList<Integer>(modCount); for (int mod = 0; mod < modCount; mod++) modifiers.add((int) in.readShort());
                actions.add(new PlayerBuildSnapshot.ActionState(actionId, openedSockets, modifiers));
            }
            // Ids are limited to 96 UTF-16 units, and each unit takes at most 3 UTF-8 bytes.
            var passives = readTexts(in, 1024, 96 * 3); var attunements = readText(in, 256 * 1024);
            var recipes = readTexts(in, 1024, 96 * 3); var shapes = readTexts(in, 1024, 96 * 3);
            var pickups = new ArrayList<PlayerBuildSnapshot.PickupReceipt>();
            // Rereads the version from header bytes 4 to 7, which body has already limited to 3 or
            // 4; only version 4 payloads carry the pickup count and receipts.
            if (java.nio.ByteBuffer.wrap(data, 4, 4).getInt() >= 4) {
                int pickupCount = count(in.readInt(), 32);
                // Java evaluates constructor arguments left to right, so sequence, label (up to
                // 2048 bytes) and count are read in wire order.
                for (int pickup = 0; pickup < pickupCount; pickup++) pickups.add(new PlayerBuildSnapshot.PickupReceipt(in.readLong(), readText(in, 2048), in.readInt()));
            }
            // Bytes left after the last field are rejected, so a version 3 header on a payload
            // that still has pickups fails here.
            if (in.available() != 0) throw new IllegalArgumentException("trailing build snapshot data");
            return new PlayerBuildSnapshot(sessionId, playerId, revision, inventory, stash, maps, equipment, mods, materials, actions,
                passives, attunements, recipes, shapes, pickups);
        } catch (IOException exception) { throw new IllegalArgumentException("malformed build snapshot", exception); }
    }

    private static byte[] packet(byte[] payload) throws IOException {
        // Subtracting the 16 framing bytes keeps the whole packet within MAX_PACKET_BYTES, the
        // bound body enforces on decode.
        if (payload.length > MAX_PACKET_BYTES - 16) throw new IllegalArgumentException("build snapshot exceeds packet limit");
        var checksum = new CRC32(); checksum.update(payload);
        var buffer = new ByteArrayOutputStream(payload.length + 16); var out = new DataOutputStream(buffer);
        // The CRC32 value is held in a long; the cast writes its low four bytes, and body compares
        // against the same cast.
        out.writeInt(MAGIC); out.writeInt(PROTOCOL_VERSION); out.writeInt(payload.length); out.write(payload); out.writeInt((int) checksum.getValue()); out.flush();
        return buffer.toByteArray();
    }

    private static byte[] body(byte[] data) {
        // 16 bytes is the smallest frame: three header ints and the checksum around an empty
        // payload.
        if (data == null || data.length < 16 || data.length > MAX_PACKET_BYTES) throw new IllegalArgumentException("invalid build snapshot packet size");
        try {
            var in = new DataInputStream(new ByteArrayInputStream(data));
            if (in.readInt() != MAGIC) throw new IllegalArgumentException("unsupported build snapshot packet");
            int version = in.readInt(); if (version != 3 && version != PROTOCOL_VERSION) throw new IllegalArgumentException("unsupported build snapshot packet");
            int length = in.readInt();
            // The declared length must match every byte between header and checksum; a 116-byte
            // packet must declare 100.
            if (length < 0 || length != data.length - 16) throw new IllegalArgumentException("invalid build snapshot payload length");
            byte[] payload = in.readNBytes(length); int expected = in.readInt();
            var checksum = new CRC32(); checksum.update(payload);
            if ((int) checksum.getValue() != expected || in.available() != 0) throw new IllegalArgumentException("invalid build snapshot checksum");
            return payload;
        } catch (IOException exception) { throw new IllegalArgumentException("malformed build snapshot packet", exception); }
    }

    private static void writeTexts(DataOutputStream out, List<String> values) throws IOException {
        out.writeInt(values.size()); for (var value: values) writeText(out, value);
    }
    private static List<String> readTexts(DataInputStream in, int maxEntries, int maxTextBytes) throws IOException {
        int count = count(in.readInt(), maxEntries); var result = new ArrayList<String>(count);
        for (int index = 0; index < count; index++) result.add(readText(in, maxTextBytes)); return result;
    }
    private static void writeText(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8); out.writeInt(bytes.length); out.write(bytes);
    }
    /**
     * A negative or oversized length is refused before allocating; readNBytes returns fewer bytes
     * at end of stream, which is reported as truncation. Limits count UTF-8 bytes, not characters.
     */
    private static String readText(DataInputStream in, int maxBytes) throws IOException {
        int length = in.readInt(); if (length < 0 || length > maxBytes) throw new IllegalArgumentException("build snapshot text exceeds limit");
        byte[] bytes = in.readNBytes(length); if (bytes.length != length) throw new IllegalArgumentException("truncated build snapshot text");
        return new String(bytes, StandardCharsets.UTF_8);
    }
    /**
     * Returns the value so callers can read and check a count in one expression.
     */
    private static int count(int count, int maximum) {
        if (count < 0 || count > maximum) throw new IllegalArgumentException("build snapshot count exceeds limit"); return count;
    }
}
