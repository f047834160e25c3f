/*
 * Writes and reads a UTF-8 string of 1 to 288 bytes behind a two-byte unsigned length prefix, and
 * both sides check the same bounds.
 */
package dev.branolio.simulation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class DynamicWireText {
    static final int MAX_BYTES = 288;

    private DynamicWireText() {
    }

    static void write(final DataOutputStream output, final String value) throws IOException {
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The limit counts encoded bytes, not chars, so 100 three-byte chars make 300 bytes and
        // are rejected.
        if (bytes.length < 1 || bytes.length > MAX_BYTES) {
            throw new IllegalArgumentException("dynamic text exceeds UTF-8 byte limit: " + bytes.length);
        }
        output.writeShort(bytes.length);
        output.write(bytes);
    }

    static String read(final DataInputStream input) throws IOException {
        final int length = input.readUnsignedShort();
        // Checked before any bytes are read, so a corrupt prefix never makes a larger buffer.
        if (length < 1 || length > MAX_BYTES) {
            throw new IllegalArgumentException("invalid dynamic text byte length: " + length);
        }
        final byte[] bytes = input.readNBytes(length);
        // At end of stream, readNBytes returns fewer bytes instead of throwing.
        if (bytes.length != length) {
            throw new IllegalArgumentException("truncated dynamic text");
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
