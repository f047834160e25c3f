/*
 * Converts NativeAudioCueBatch values to and from a big-endian binary packet. The packet holds a
 * four-byte magic, a version byte, session id, sequence and tick, a cue count, then each cue's
 * fields followed by its layers. encode and decode walk the fields in the same order, so adding or
 * moving a field must change both methods together. decode checks size, header, counts and enum
 * indexes before building objects, and the batch constructor then applies its own rules again.
 * Failures surface as IllegalArgumentException, apart from an in-memory I/O error while encoding.
 */
package dev.branolio.simulation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class NativeAudioCuePacketCodec {
  private static final int MAGIC = 0x454F4341; // EOCA
  private static final int VERSION = 1;
  public static final int MAX_PACKET_BYTES = 16 * 1024;

  /**
   * Compares only the first four bytes, read big-endian, with MAGIC. The version and the rest are
   * not checked, so a recognized payload can still be rejected by decode.
   */
  public boolean recognizes(byte[] payload) {
    return payload != null && payload.length >= Integer.BYTES
        && (((payload[0] & 0xff) << 24) | ((payload[1] & 0xff) << 16)
        | ((payload[2] & 0xff) << 8) | (payload[3] & 0xff)) == MAGIC;
  }

  public byte[] encode(NativeAudioCueBatch batch) {
    if (batch == null) {
      throw new IllegalArgumentException("native audio batch is required");
    }
    try {
      var output = new ByteArrayOutputStream(512);
      var data = new DataOutputStream(output);
      data.writeInt(MAGIC);
      data.writeByte(VERSION);
      data.writeLong(batch.sessionId());
      data.writeLong(batch.sequence());
      data.writeLong(batch.tick());
      // The count fits one byte because the batch constructor limits it to 1..MAX_CUES.
      data.writeByte(batch.cues().size());
      for (var cue : batch.cues()) {
        // Kinds travel as enum ordinals, so reordering or inserting NativeAudioCue.Kind constants
        // changes the meaning of existing packets.
        data.writeByte(cue.kind().ordinal());
        // writeShort keeps only the low 16 bits, and decode reads them back unsigned, so 0..65535
        // round-trips.
        data.writeShort(cue.durationMs());
        // Double fields are narrowed to float here and come back with only float precision after
        // decoding.
        data.writeFloat((float) cue.volume());
        data.writeByte(cue.priority());
        data.writeByte(cue.bus());
        data.writeFloat((float) cue.pan());
        data.writeFloat((float) cue.startHz());
        data.writeFloat((float) cue.endHz());
        data.writeFloat((float) cue.noise());
        data.writeByte(cue.layers().size());
        for (var layer : cue.layers()) {
          data.writeByte(layer.wave());
          data.writeFloat((float) layer.startHz());
          data.writeFloat((float) layer.endHz());
          data.writeFloat((float) layer.volume());
          data.writeFloat((float) layer.attack());
          data.writeFloat((float) layer.decay());
          data.writeFloat((float) layer.releasePower());
          data.writeFloat((float) layer.noise());
          data.writeFloat((float) layer.noiseDecayPower());
          data.writeFloat((float) layer.noiseSmoothing());
          data.writeShort(layer.noiseHoldSamples());
          data.writeFloat((float) layer.startPortion());
          data.writeFloat((float) layer.durationPortion());
        }
      }
      data.flush();
      var payload = output.toByteArray();
      // The limit is checked only after the whole batch has been serialized.
      if (payload.length > MAX_PACKET_BYTES) {
        throw new IllegalArgumentException("native audio payload exceeds limit");
      }
      return payload;
    } catch (IOException exception) {
      throw new IllegalStateException("in-memory native audio encoding failed", exception);
    }
  }

  public NativeAudioCueBatch decode(byte[] payload) {
    // The fixed header is 30 bytes (4 magic, 1 version, three 8-byte longs, 1 count), so 31
    // demands at least one byte past it. Truncated cue data is caught later as an EOF.
    if (payload == null || payload.length < 31 || payload.length > MAX_PACKET_BYTES) {
      throw new IllegalArgumentException("invalid native audio payload size");
    }
    try {
      var data = new DataInputStream(new ByteArrayInputStream(payload));
      if (data.readInt() != MAGIC || data.readUnsignedByte() != VERSION) {
        throw new IllegalArgumentException("unsupported native audio format");
      }
      var sessionId = data.readLong();
      var sequence = data.readLong();
      var tick = data.readLong();
      var cueCount = data.readUnsignedByte();
      if (cueCount < 1 || cueCount > NativeAudioCueBatch.MAX_CUES) {
        throw new IllegalArgumentException("invalid native audio cue count");
      }
      var cues = new ArrayList<NativeAudioCue>(cueCount);
      for (var index = 0; index < cueCount; index++) {
        var kind = data.readUnsignedByte();
        // Bounds-check before indexing values(); otherwise an unknown ordinal would throw
        // ArrayIndexOutOfBoundsException instead of a format error.
        if (kind >= NativeAudioCue.Kind.values().length) {
          throw new IllegalArgumentException("invalid native audio cue kind");
        }
        var durationMs = data.readUnsignedShort();
        var volume = data.readFloat();
        var priority = data.readUnsignedByte();
        var bus = data.readUnsignedByte();
        var pan = data.readFloat();
        var startHz = data.readFloat();
        var endHz = data.readFloat();
        var noise = data.readFloat();
        var layerCount = data.readUnsignedByte();
        if (layerCount > 16) {
          throw new IllegalArgumentException("native audio cue has too many layers");
        }
        var layers = new ArrayList<NativeAudioCue.Layer>(layerCount);
        for (var layerIndex = 0; layerIndex < layerCount; layerIndex++) {
          // Java evaluates arguments left to right, so these reads consume bytes in the same order
          // encode wrote the layer fields.
          layers.add(new NativeAudioCue.Layer(data.readUnsignedByte(), data.readFloat(),
              data.readFloat(), data.readFloat(), data.readFloat(), data.readFloat(),
              data.readFloat(), data.readFloat(), data.readFloat(), data.readFloat(),
              data.readUnsignedShort(), data.readFloat(), data.readFloat()));
        }
        cues.add(new NativeAudioCue(NativeAudioCue.Kind.values()[kind], durationMs, volume,
            priority, bus, pan, startHz, endHz, noise, layers));
      }
      // On a ByteArrayInputStream, available() is the count of unread bytes, so any bytes left
      // after the last cue reject the packet.
      if (data.available() != 0) {
        throw new IllegalArgumentException("trailing native audio data");
      }
      return new NativeAudioCueBatch(sessionId, sequence, tick, cues);
    } catch (IOException exception) {
      throw new IllegalArgumentException("malformed native audio payload", exception);
    }
  }
}
