/*
 * Encodes one command frame as a fixed 72-byte packet and decodes it back. encode writes the nine
 * frame fields as a big-endian payload, puts magic, version and length ints before it and a CRC32
 * after it. decode checks every part of that frame before reading the payload, then rebuilds the
 * frame through its constructor so the record's own checks also run.
 */
package dev.branolio.simulation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/** Self-contained fixed-size codec using Java primitives and CRC32; no serialization framework. */
public final class PlayerCommandPacketCodec {
    public static final int PROTOCOL_VERSION = 1;
    private static final int MAGIC = 0x454F434D; // EOCM
    /**
     * Three longs for id, tick and sequence, four ints for movement and aim, two longs for the
     * action masks: 24 + 16 + 16 = 56.
     */
    private static final int PAYLOAD_BYTES = 56;

    /**
     * Header probe only: checks the magic and nothing else.
     */
    public boolean recognizes(byte[] packet) {
        return packet != null && packet.length >= 4
            && java.nio.ByteBuffer.wrap(packet, 0, 4).getInt() == MAGIC;
    }

    public byte[] encode(PlayerCommandFrame frame) {
        if (frame == null) throw new IllegalArgumentException("player command is required");
        try {
            var payload = new ByteArrayOutputStream(PAYLOAD_BYTES);
            var out = new DataOutputStream(payload);
            out.writeLong(frame.playerId().value());
            out.writeLong(frame.tick());
            out.writeLong(frame.sequence());
            out.writeInt(frame.moveXQuantized());
            out.writeInt(frame.moveYQuantized());
            out.writeInt(frame.aimWorldXQuantized());
            out.writeInt(frame.aimWorldYQuantized());
            out.writeLong(frame.heldActions());
            out.writeLong(frame.pressedActions());
            out.flush();
            byte[] body = payload.toByteArray();
            var checksum = new CRC32();
            checksum.update(body);

            // The packet is 12 header bytes, the payload and a 4-byte checksum; the capacity is
            // only an initial buffer size.
            var packet = new ByteArrayOutputStream(body.length + 20);
            var packetOut = new DataOutputStream(packet);
            packetOut.writeInt(MAGIC);
            packetOut.writeInt(PROTOCOL_VERSION);
            packetOut.writeInt(body.length);
            packetOut.write(body);
            packetOut.writeInt((int) checksum.getValue());
            packetOut.flush();
            return packet.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("in-memory command encoding failed", exception);
        }
    }

    public PlayerCommandFrame decode(byte[] packet) {
        if (packet == null) throw new IllegalArgumentException("packet is required");
        try {
            var input = new DataInputStream(new ByteArrayInputStream(packet));
            if (input.readInt() != MAGIC) throw new IllegalArgumentException("invalid player-command packet magic");
            int version = input.readInt();
            // Only the current version is accepted, unlike the build snapshot codec.
            if (version != PROTOCOL_VERSION) {
                throw new IllegalArgumentException("unsupported multiplayer protocol version " + version);
            }
            int payloadLength = input.readInt();
            if (payloadLength != PAYLOAD_BYTES) {
                throw new IllegalArgumentException("invalid player-command payload length " + payloadLength);
            }
            byte[] payload = input.readNBytes(payloadLength);
            if (payload.length != payloadLength) throw new IllegalArgumentException("truncated player-command payload");
            int expectedChecksum = input.readInt();
            // Checked before the checksum, so extra bytes fail the packet even when the payload is
            // intact.
            if (input.available() != 0) throw new IllegalArgumentException("trailing player-command packet data");
            var checksum = new CRC32();
            checksum.update(payload);
            if ((int) checksum.getValue() != expectedChecksum) {
                throw new IllegalArgumentException("player-command checksum mismatch");
            }

            var payloadInput = new DataInputStream(new ByteArrayInputStream(payload));
            var playerId = new PlayerId(payloadInput.readLong());
            long tick = payloadInput.readLong();
            long sequence = payloadInput.readLong();
            int moveX = payloadInput.readInt();
            int moveY = payloadInput.readInt();
            int aimX = payloadInput.readInt();
            int aimY = payloadInput.readInt();
            long held = payloadInput.readLong();
            long pressed = payloadInput.readLong();
            // Widening to long matters because Math.abs(Integer.MIN_VALUE) is still negative as an
            // int. Out-of-range movement is rejected here rather than clamped as the constructor
            // would; aim has no range check.
            if (Math.abs((long) moveX) > PlayerCommandFrame.VECTOR_SCALE
                    || Math.abs((long) moveY) > PlayerCommandFrame.VECTOR_SCALE) {
                throw new IllegalArgumentException("player-command movement exceeds unit range");
            }
            // A non-positive id or a negative tick or sequence throws IllegalArgumentException
            // from the constructors.
            return new PlayerCommandFrame(
                playerId, tick, sequence, moveX, moveY, aimX, aimY, held, pressed);
        } catch (IOException exception) {
            // Reached when the stream ends early, for example an EOFException on a packet shorter
            // than its header.
            throw new IllegalArgumentException("malformed player-command packet", exception);
        }
    }
}
