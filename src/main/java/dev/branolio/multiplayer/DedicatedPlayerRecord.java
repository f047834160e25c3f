/*
 * Holds one player's saved character (shape, level, experience, two point pools and a build) and
 * converts it to a Base64 string and back. The compact constructor checks every field, so direct
 * construction and decode reject the same out-of-range data. encode writes a version marker, the
 * fixed fields and a length-prefixed build blob, and decode reads them back in that same order.
 */
package dev.branolio.multiplayer;

import dev.branolio.simulation.PlayerBuildSnapshot;
import dev.branolio.simulation.PlayerBuildSnapshotPacketCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.Set;

public record DedicatedPlayerRecord(
    String shape, int level, int experience, int passivePoints, int actionPoints,
    PlayerBuildSnapshot build) {

  public DedicatedPlayerRecord {
    // Shape must be one of three upper-case names, level runs from 1 to 1000 inclusive, and the
    // three counters may be zero but not negative.
    if (!Set.of("SQUARE", "CIRCLE", "TRIANGLE").contains(shape)
        || level < 1 || level > 1000
        || experience < 0 || passivePoints < 0 || actionPoints < 0
        || build == null) {
      throw new IllegalArgumentException("invalid dedicated character record");
    }
  }
  public String encode() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Format version 1. decode refuses any other leading int, so a layout change needs a new
      // number both here and in decode.
      out.writeInt(1);
      out.writeUTF(shape);
      out.writeInt(level); out.writeInt(experience);
      out.writeInt(passivePoints); out.writeInt(actionPoints);
      byte[] buildBytes = new PlayerBuildSnapshotPacketCodec().encode(build);
      // The length goes before the build bytes so decode can bound and check it before reading
      // them.
      out.writeInt(buildBytes.length); out.write(buildBytes);
      return Base64.getEncoder().encodeToString(bytes.toByteArray());
    } catch (IOException exception) { throw new UncheckedIOException(exception); }
  }
  public static DedicatedPlayerRecord decode(String encoded) {
    // The cap applies to the Base64 text before decoding. Malformed Base64 makes the decoder throw
    // IllegalArgumentException itself, outside the IOException wrapper below.
    if (encoded == null || encoded.length() > 1_500_000)
      throw new IllegalArgumentException("character record too large");
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(
          Base64.getDecoder().decode(encoded)));
      if (in.readInt() != 1) throw new IOException("unsupported character record");
      String shape = in.readUTF();
      int level = in.readInt(), experience = in.readInt();
      int passivePoints = in.readInt(), actionPoints = in.readInt();
      int buildLength = in.readInt();
      // The build must fill exactly the rest of the stream, because available() on a byte-array
      // stream is the count of unread bytes. Trailing bytes and short data both fail.
      if (buildLength < 1 || buildLength > 1_048_576 || buildLength != in.available())
        throw new IOException("invalid character build length");
      // This goes through the compact constructor, so decoded values get the same range checks.
      return new DedicatedPlayerRecord(shape, level, experience, passivePoints,
          actionPoints, new PlayerBuildSnapshotPacketCodec().decode(in.readNBytes(buildLength)));
    } catch (IOException exception) {
      // Truncated input (EOFException) and the checks above all surface to callers as
      // IllegalArgumentException.
      throw new IllegalArgumentException("invalid character record", exception);
    }
  }
}
