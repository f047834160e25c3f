/*
 * Converts NativePresentationEventBatch values to and from a big-endian packet. It uses the same
 * 30-byte header layout as the audio codec but its own magic and version. Each event takes 26
 * bytes: type ordinal, entity id, x and y as 1/16-unit fixed point, size, shape, role shifted by
 * one, visual sides and flags. encode and decode must list the fields in the same order.
 */
package dev.branolio.simulation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class NativePresentationEventPacketCodec {
  private static final int MAGIC = 0x454F4356; // EOCV
  private static final int VERSION = 2;
  /**
   * Positions are stored as round(value * 16). For example, x = 10.03 becomes 160.48, rounds to
   * 160 and decodes as 10.0.
   */
  private static final double WORLD_SCALE = 16.0;
  /**
   * A full batch of 64 events needs 30 + 64 * 26 = 1694 bytes, which is within this limit.
   */
  public static final int MAX_PACKET_BYTES = 2 * 1024;

  public boolean recognizes(byte[] payload) {
    return payload != null && payload.length >= Integer.BYTES
        && (((payload[0] & 0xff) << 24)
        | ((payload[1] & 0xff) << 16)
        | ((payload[2] & 0xff) << 8)
        | (payload[3] & 0xff)) == MAGIC;
  }

  public byte[] encode(NativePresentationEventBatch batch) {
    if (batch == null) {
      throw new IllegalArgumentException("presentation event batch is required");
    }
    try {
      // Only a capacity hint; the stream grows if it needs to.
      var output = new ByteArrayOutputStream(32 + batch.events().size() * 28);
      var data = new DataOutputStream(output);
      data.writeInt(MAGIC);
      data.writeByte(VERSION);
      data.writeLong(batch.sessionId());
      data.writeLong(batch.sequence());
      data.writeLong(batch.tick());
      data.writeByte(batch.events().size());
      for (var event : batch.events()) {
        data.writeByte(event.type().ordinal());
        data.writeLong(event.entityId());
        data.writeInt(fixed(event.x()));
        data.writeInt(fixed(event.y()));
        data.writeShort(event.size());
        data.writeByte(event.shape());
        // Shifts role from -1..31 to 0..32 so it fits an unsigned byte; decode subtracts one.
        data.writeByte(event.role() + 1);
        data.writeByte(event.visualSides());
        data.writeInt(event.flags());
      }
      data.flush();
      var payload = output.toByteArray();
      if (payload.length > MAX_PACKET_BYTES) {
        throw new IllegalArgumentException("presentation event payload exceeds limit");
      }
      return payload;
    } catch (IOException exception) {
      throw new IllegalStateException("in-memory presentation event encoding failed", exception);
    }
  }

  public NativePresentationEventBatch decode(byte[] payload) {
    if (payload == null || payload.length < 31 || payload.length > MAX_PACKET_BYTES) {
      throw new IllegalArgumentException("invalid presentation event payload size");
    }
    try {
      var data = new DataInputStream(new ByteArrayInputStream(payload));
      if (data.readInt() != MAGIC || data.readUnsignedByte() != VERSION) {
        throw new IllegalArgumentException("unsupported presentation event format");
      }
      var sessionId = data.readLong();
      var sequence = data.readLong();
      var tick = data.readLong();
      var count = data.readUnsignedByte();
      if (count < 1 || count > NativePresentationEventBatch.MAX_EVENTS) {
        throw new IllegalArgumentException("invalid presentation event count");
      }
      var events = new ArrayList<NativePresentationEvent>(count);
      var types = NativePresentationEvent.Type.values();
      for (var index = 0; index < count; index++) {
        var typeIndex = data.readUnsignedByte();
        if (typeIndex >= types.length) {
          throw new IllegalArgumentException("invalid presentation event type");
        }
        // Arguments are evaluated left to right, matching the write order. Dividing by WORLD_SCALE
        // undoes the fixed-point scaling.
        events.add(new NativePresentationEvent(types[typeIndex], data.readLong(),
            data.readInt() / WORLD_SCALE, data.readInt() / WORLD_SCALE,
            data.readUnsignedShort(), data.readUnsignedByte(),
            data.readUnsignedByte() - 1, data.readUnsignedByte(), data.readInt()));
      }
      // Rejects any bytes left after the declared number of events.
      if (data.available() != 0) {
        throw new IllegalArgumentException("trailing presentation event data");
      }
      return new NativePresentationEventBatch(sessionId, sequence, tick, events);
    } catch (IOException exception) {
      throw new IllegalArgumentException("malformed presentation event payload", exception);
    }
  }

  /**
   * Scales to fixed point and rejects NaN, infinities and values outside int range before casting.
   * Math.round rounds halves toward positive infinity, so a scaled -2.5 becomes -2.
   */
  private static int fixed(double value) {
    var scaled = value * WORLD_SCALE;
    if (!Double.isFinite(scaled)
        || scaled < Integer.MIN_VALUE || scaled > Integer.MAX_VALUE) {
      throw new IllegalArgumentException("presentation event position is out of range");
    }
    return (int) Math.round(scaled);
  }
}
