/*
 * Wraps a PlayerBuildCommand's text form in a binary packet. The packet is a 4-byte magic number,
 * the protocol version, the payload length, the UTF-8 payload, and a CRC32 of the payload. The
 * frame adds 16 bytes, and the whole packet is at most 512 bytes. decode checks size, header,
 * length and checksum in turn before it passes the text to PlayerBuildCommand.decode.
 */
package dev.branolio.simulation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public final class PlayerBuildCommandPacketCodec {
    public static final int PROTOCOL_VERSION = 1;
    private static final int MAGIC = 0x454F424D;
    private static final int MAX_PACKET_BYTES = 512;

    /**
     * Only compares the first four bytes with the magic number, as a quick test of packet type.
     * The rest of the packet is checked in decode.
     */
    public boolean recognizes(byte[] packet) {
        return packet != null && packet.length >= 4 && ByteBuffer.wrap(packet, 0, 4).getInt() == MAGIC;
    }

    public byte[] encode(PlayerBuildCommand command) {
        if (command == null) throw new IllegalArgumentException("build command is required");
        var payload = command.encode().getBytes(StandardCharsets.UTF_8);
        // The 16 bytes are the three header ints plus the trailing checksum, so a payload may be
        // up to 496 bytes.
        if (payload.length > MAX_PACKET_BYTES - 16) {
            throw new IllegalArgumentException("build command exceeds packet limit");
        }
        try {
            var checksum = new CRC32();
            checksum.update(payload);
            var output = new ByteArrayOutputStream(16 + payload.length);
            try (var data = new DataOutputStream(output)) {
                data.writeInt(MAGIC);
                data.writeInt(PROTOCOL_VERSION);
                data.writeInt(payload.length);
                data.write(payload);
                // CRC32 returns a 32-bit value in a long. The cast keeps the low 32 bits, and
                // decode compares using the same cast.
                data.writeInt((int) checksum.getValue());
            }
            return output.toByteArray();
        } catch (IOException ex) {
            // ByteArrayOutputStream does not fail on write, so reaching this is treated as a state
            // error, not bad input.
            throw new IllegalStateException("in-memory build command encoding failed", ex);
        }
    }

    public PlayerBuildCommand decode(byte[] packet) {
        if (packet == null || packet.length < 16 || packet.length > MAX_PACKET_BYTES) {
            throw new IllegalArgumentException("invalid build command packet size");
        }
        try (var input = new DataInputStream(new ByteArrayInputStream(packet))) {
            if (input.readInt() != MAGIC || input.readInt() != PROTOCOL_VERSION) {
                throw new IllegalArgumentException("unsupported build command packet");
            }
            int payloadLength = input.readInt();
            // The declared length must equal exactly the bytes left after the 16-byte frame. For
            // example, a 100-byte packet must declare 84. A zero-length payload is rejected.
            if (payloadLength < 1 || payloadLength != packet.length - 16) {
                throw new IllegalArgumentException("invalid build command payload length");
            }
            byte[] payload = input.readNBytes(payloadLength);
            int expectedChecksum = input.readInt();
            var checksum = new CRC32();
            checksum.update(payload);
            // Also requires the stream to be fully consumed after the checksum.
            if ((int) checksum.getValue() != expectedChecksum || input.available() != 0) {
                throw new IllegalArgumentException("invalid build command checksum");
            }
            return PlayerBuildCommand.decode(new String(payload, StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new IllegalArgumentException("malformed build command packet", ex);
        }
    }
}
