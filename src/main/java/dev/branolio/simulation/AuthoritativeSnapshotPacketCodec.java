/*
 * Turns snapshot envelopes into byte packets and back. encode writes a body of session id, tick,
 * state hash, a compression flag, the raw and stored lengths and the stored bytes. It deflates the
 * payload only when that saves more than 16 bytes, then frames the body with magic, version, body
 * length and a trailing CRC32. decode checks the frame, checksum and every length before
 * inflating, and reports malformed input as IllegalArgumentException. recognizes is a cheap
 * magic-only check for routing packets.
 */
package dev.branolio.simulation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** Compact checksummed snapshot codec with lossless adaptive compression. */
public final class AuthoritativeSnapshotPacketCodec {
    /**
     * decode rejects any other version number outright.
     */
    public static final int PROTOCOL_VERSION = 2;
    /**
     * Two mebibytes, applied both to the raw payload and to the stored bytes.
     */
    public static final int MAX_PAYLOAD_BYTES = 2_097_152;

    private static final int MAGIC = 0x454F4350;

    /**
     * Reads the first four bytes big-endian, the same order DataOutputStream writes; nothing after
     * them is checked.
     */
    public boolean recognizes(byte[] packet) {
        return packet != null && packet.length >= Integer.BYTES
                && ByteBuffer.wrap(packet, 0, Integer.BYTES).getInt() == MAGIC;
    }

    public byte[] encode(AuthoritativeSnapshotEnvelope snapshot) {
        if (snapshot == null) {
            throw new IllegalArgumentException("snapshot is required");
        }
        byte[] payload = snapshot.payload();
        if (payload.length > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("snapshot payload exceeds limit");
        }
        try {
            // Compression is always attempted, even for payloads too small to benefit.
            byte[] compressed = compress(payload);
            // Compressed data must beat the raw size by more than 16 bytes: for a 100-byte
            // payload, 90 compressed bytes give 106, so raw is kept, while 80 give 96 and
            // compression is used.
            boolean useCompression = compressed.length + 16 < payload.length;
            byte[] stored = useCompression ? compressed : payload;
            // 33 is the fixed body header: three longs (24 bytes), one flag byte and two int
            // lengths (8 bytes).
            ByteArrayOutputStream body = new ByteArrayOutputStream(33 + stored.length);
            DataOutputStream data = new DataOutputStream(body);
            data.writeLong(snapshot.sessionId());
            data.writeLong(snapshot.tick());
            data.writeLong(snapshot.stateHash());
            // Bit 0 is the only flag; decode refuses any other bit.
            data.writeByte(useCompression ? 1 : 0);
            data.writeInt(payload.length);
            data.writeInt(stored.length);
            data.write(stored);
            data.flush();
            byte[] encodedBody = body.toByteArray();
            CRC32 checksum = new CRC32();
            // The CRC covers only the body, not the magic, version or length fields.
            checksum.update(encodedBody);
            // 16 bytes of framing: magic, version, body length and checksum.
            ByteArrayOutputStream output = new ByteArrayOutputStream(16 + encodedBody.length);
            DataOutputStream packet = new DataOutputStream(output);
            packet.writeInt(MAGIC);
            packet.writeInt(PROTOCOL_VERSION);
            packet.writeInt(encodedBody.length);
            packet.write(encodedBody);
            // Only the low 32 bits are stored, and decode casts its computed value the same way
            // before comparing.
            packet.writeInt((int) checksum.getValue());
            packet.flush();
            return output.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("in-memory snapshot encoding failed", exception);
        }
    }

    public AuthoritativeSnapshotEnvelope decode(byte[] packet) {
        // A quick size bound before parsing; exact lengths are checked further down.
        if (packet == null || packet.length < 44
                || packet.length > MAX_PAYLOAD_BYTES + 44) {
            throw new IllegalArgumentException("invalid snapshot packet size");
        }
        try {
            DataInputStream packetInput = new DataInputStream(new ByteArrayInputStream(packet));
            if (packetInput.readInt() != MAGIC) {
                throw new IllegalArgumentException("invalid snapshot packet magic");
            }
            int version = packetInput.readInt();
            if (version != PROTOCOL_VERSION) {
                throw new IllegalArgumentException("unsupported snapshot protocol version " + version);
            }
            int bodyLength = packetInput.readInt();
            // The body must hold at least the 33-byte header and at most that header plus the
            // payload limit.
            if (bodyLength < Long.BYTES * 3 + 1 + Integer.BYTES * 2
                    || bodyLength > Long.BYTES * 3 + 1 + Integer.BYTES * 2 + MAX_PAYLOAD_BYTES) {
                throw new IllegalArgumentException("invalid snapshot body length");
            }
            byte[] body = packetInput.readNBytes(bodyLength);
            if (body.length != bodyLength) {
                throw new IllegalArgumentException("truncated snapshot body");
            }
            int expectedChecksum = packetInput.readInt();
            // The checksum must be the last four bytes; anything after it rejects the packet.
            if (packetInput.available() != 0) {
                throw new IllegalArgumentException("trailing snapshot packet data");
            }
            CRC32 checksum = new CRC32();
            checksum.update(body);
            if ((int) checksum.getValue() != expectedChecksum) {
                throw new IllegalArgumentException("snapshot checksum mismatch");
            }
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(body));
            long sessionId = data.readLong();
            long tick = data.readLong();
            long stateHash = data.readLong();
            int flags = data.readUnsignedByte();
            int rawLength = data.readInt();
            int storedLength = data.readInt();
            // Both lengths must be at least 1 and within the limit, and the stored length must
            // match exactly the bytes left in the body.
            if ((flags & ~0x01) != 0 || rawLength < 1 || rawLength > MAX_PAYLOAD_BYTES
                    || storedLength < 1 || storedLength > MAX_PAYLOAD_BYTES
                    || storedLength != data.available()) {
                throw new IllegalArgumentException("invalid snapshot payload length");
            }
            byte[] stored = data.readNBytes(storedLength);
            // Uncompressed payloads are used as read; compressed ones are inflated into a buffer
            // of exactly rawLength bytes.
            byte[] raw = (flags & 0x01) == 0 ? stored : decompress(stored, rawLength);
            // For uncompressed data this compares the stored length with the declared raw length.
            if (raw.length != rawLength) {
                throw new IllegalArgumentException("snapshot payload length mismatch");
            }
            return new AuthoritativeSnapshotEnvelope(sessionId, tick, stateHash, raw);
        } catch (IOException exception) {
            // A short read in either stream is reported as a malformed packet rather than an I/O
            // failure.
            throw new IllegalArgumentException("malformed snapshot packet", exception);
        }
    }

    private static byte[] compress(byte[] input) {
        // BEST_SPEED trades compression ratio for encode time; decode does not depend on the
        // level.
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try {
            deflater.setInput(input);
            deflater.finish();
            ByteArrayOutputStream output = new ByteArrayOutputStream(input.length);
            byte[] buffer = new byte[8192];
            while (!deflater.finished()) {
                // Each pass appends only the byte count that deflate reported, reusing one 8 KB
                // buffer.
                output.write(buffer, 0, deflater.deflate(buffer));
            }
            return output.toByteArray();
        } finally {
            // end releases the deflater's native resources even if compression throws.
            deflater.end();
        }
    }

    private static byte[] decompress(byte[] input, int expectedLength) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(input);
            // The output size comes from the declared raw length, so inflation can never write
            // more than that.
            byte[] output = new byte[expectedLength];
            int offset = 0;
            while (!inflater.finished() && offset < output.length) {
                int inflated = inflater.inflate(output, offset, output.length - offset);
                // If the inflater makes no progress while it wants more input or a dictionary, the
                // loop stops rather than spinning; the check below then rejects the payload.
                if (inflated == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                offset += inflated;
            }
            // The stream must end exactly at the declared length with no leftover compressed
            // bytes; 10 bytes inflated against a declared 12 is rejected.
            if (!inflater.finished() || offset != expectedLength || inflater.getRemaining() != 0) {
                throw new IllegalArgumentException("invalid compressed snapshot payload");
            }
            return output;
        } catch (DataFormatException exception) {
            throw new IllegalArgumentException("malformed compressed snapshot payload", exception);
        } finally {
            inflater.end();
        }
    }
}
