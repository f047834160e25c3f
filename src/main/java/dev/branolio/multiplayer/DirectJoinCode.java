/*
 * Packs an IPv4 address, port and 16-byte admission token into a short code a person can type, and
 * unpacks it again. encode builds a 24-byte record with a version byte first and a checksum last.
 * It writes the record in a 32-symbol alphabet at 5 bits per character and groups the 39
 * characters in fours with hyphens. decode strips hyphens and uppercases, converts back, then
 * checks length, version, checksum and a nonzero port before building an Endpoint.
 */
package dev.branolio.multiplayer;

import java.util.HexFormat;
import java.util.Locale;

public final class DirectJoinCode {
  /**
   * One symbol per 5-bit value. I, O, 0 and 1 are left out.
   */
  private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
  /**
   * Stored in the first byte; decode rejects codes with any other value.
   */
  private static final int VERSION = 2;
  private DirectJoinCode() {}

  public static String encode(String host, int port, String accessToken) {
    if (port < 1 || port > 65_535) throw new IllegalArgumentException("Invalid port");
    byte[] token;
    try {
      // The token must be hex for exactly 16 bytes. parseHex accepts either case, while decode
      // rebuilds it in lowercase as Endpoint requires.
      token = HexFormat.of().parseHex(accessToken);
    } catch (RuntimeException invalid) {
      throw new IllegalArgumentException("Invalid admission token", invalid);
    }
    if (token.length != 16)
      throw new IllegalArgumentException("Invalid admission token");
    int[] octets = parseIpv4(host);
    // Layout: version, 4 address octets, 2 port bytes, 16 token bytes, checksum
    byte[] data = new byte[24];
    data[0] = VERSION;
    for (int index = 0; index < 4; index++) data[index + 1] = (byte) octets[index];
    // Big-endian port, e.g. 8080 is stored as 0x1F then 0x90.
    data[5] = (byte) (port >>> 8);
    data[6] = (byte) port;
    System.arraycopy(token, 0, data, 7, token.length);
    // The checksum covers bytes 0 to 22.
    data[23] = checksum(data, 23);
    // 24 bytes (192 bits) make 38 full characters plus one padded, 39 in all. The regex puts a
    // hyphen after each fourth character that has a successor, giving nine groups of four and a
    // last group of three.
    return base32(data).replaceAll("(.{4})(?=.)", "$1-");
  }

  public static Endpoint decode(String code) {
    // Hyphens are removed before strip, which only trims the ends, so spaces inside a code fail
    // the alphabet check.
    byte[] data = unbase32((code == null ? "" : code).replace("-", "")
        .strip().toUpperCase(Locale.ROOT));
    if (data.length != 24 || Byte.toUnsignedInt(data[0]) != VERSION
        || data[23] != checksum(data, 23))
      throw new IllegalArgumentException("Invalid join code");
    String host = Byte.toUnsignedInt(data[1]) + "."
        + Byte.toUnsignedInt(data[2]) + "." + Byte.toUnsignedInt(data[3]) + "."
        + Byte.toUnsignedInt(data[4]);
    int port = (Byte.toUnsignedInt(data[5]) << 8)
        | Byte.toUnsignedInt(data[6]);
    // Port 0 can pass the checksum but is refused here. Endpoint checks the range again.
    if (port == 0) throw new IllegalArgumentException("Invalid join code");
    return new Endpoint(host, port, HexFormat.of().formatHex(data, 7, 23));
  }

  private static int[] parseIpv4(String value) {
    // The -1 limit keeps empty parts, so "1.2.3." still yields four parts and then fails parsing.
    String[] parts = (value == null ? new String[0] : value.strip().split("\\.", -1));
    if (parts.length != 4)
      throw new IllegalArgumentException("Direct join codes require IPv4");
    int[] octets = new int[4];
    for (int index = 0; index < 4; index++) {
      try {
        octets[index] = Integer.parseInt(parts[index]);
      } catch (NumberFormatException invalid) {
        throw new IllegalArgumentException("Invalid IPv4 address");
      }
      // Besides the 0 to 255 range, the round-trip string check rejects leading zeros and signs,
      // e.g. "010" or "+1".
      if (octets[index] < 0 || octets[index] > 255
          || !Integer.toString(octets[index]).equals(parts[index]))
        throw new IllegalArgumentException("Invalid IPv4 address");
    }
    return octets;
  }

  private static byte checksum(byte[] data, int length) {
    // Each byte is XORed in, then each of its eight bits shifts value left, XORing with 0x1d
    // whenever bit 7 was set. Bits above the low eight only move upward, so they never affect the
    // returned byte.
    int value = 0xa7;
    for (int index = 0; index < length; index++) {
      value ^= Byte.toUnsignedInt(data[index]);
      for (int bit = 0; bit < 8; bit++)
        value = (value & 0x80) == 0 ? value << 1 : (value << 1) ^ 0x1d;
    }
    return (byte) value;
  }

  private static String base32(byte[] data) {
    // 13 is only an initial capacity; the builder grows to 39 characters.
    StringBuilder output = new StringBuilder(13);
    long buffer = 0;
    int bits = 0;
    for (byte value : data) {
      // Each read masks the five bits just above the unread count, so older bits shifted past the
      // top of the long do no harm.
      buffer = (buffer << 8) | Byte.toUnsignedInt(value);
      bits += 8;
      while (bits >= 5) {
        bits -= 5;
        output.append(ALPHABET.charAt((int) ((buffer >>> bits) & 0x1f)));
      }
    }
    // The last 2 leftover bits (192 mod 5) are left-aligned with three zero bits below them.
    if (bits > 0)
      output.append(ALPHABET.charAt((int) ((buffer << (5 - bits)) & 0x1f)));
    return output.toString();
  }

  private static byte[] unbase32(String value) {
    // 39 characters are exactly what 24 bytes encode to.
    if (value.length() != 39)
      throw new IllegalArgumentException("Invalid join code");
    byte[] output = new byte[24];
    long buffer = 0;
    int bits = 0, count = 0;
    for (int index = 0; index < value.length(); index++) {
      int digit = ALPHABET.indexOf(value.charAt(index));
      if (digit < 0) throw new IllegalArgumentException("Invalid join code");
      buffer = (buffer << 5) | digit;
      bits += 5;
      if (bits >= 8 && count < output.length) {
        bits -= 8;
        output[count++] = (byte) (buffer >>> bits);
      }
    }
    // 39 digits give 195 bits, of which 24 bytes use 192. The remaining three must be the zero
    // padding, so each 24-byte record has exactly one accepted spelling.
    if (count != output.length || bits != 3 || (buffer & 7) != 0)
      throw new IllegalArgumentException("Invalid join code");
    return output;
  }

  public record Endpoint(String host, int port, String admissionToken) {
    public Endpoint {
      // The token must be exactly 32 lowercase hex digits.
      if (host == null || host.isBlank() || port < 1 || port > 65_535
          || admissionToken == null || !admissionToken.matches("[0-9a-f]{32}"))
        throw new IllegalArgumentException("Invalid endpoint");
    }
  }
}
