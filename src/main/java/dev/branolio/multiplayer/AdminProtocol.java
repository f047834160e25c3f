/*
 * Encodes and decodes admin requests, responses and announcements as binary packets. Each packet
 * is a 4-byte magic int, a one-byte kind (1 request, 2 response, 3 announcement), then the fields
 * written with DataOutputStream. Text bounds live in the record constructors, so encoding and
 * decoding apply the same checks. Decoders reject any of these with IllegalArgumentException:
 * packets over the size cap, the wrong magic or kind, an out-of-range enum byte, or trailing
 * bytes.
 */
package dev.branolio.multiplayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Size-bounded online operator command protocol. */
public final class AdminProtocol {
    /**
     * MAX_BYTES caps both encoded packets and accepted input at 32768 bytes.
     */
    private static final int MAGIC = 0x454F4144, MAX_BYTES = 32 * 1024;
    public enum Role { PLAYER, MODERATOR, ADMIN }
    /**
     * Operation and Role are sent by ordinal, so reordering or inserting constants changes the
     * meaning of existing packets.
     */
    public enum Operation { STATUS, APPROVE, DENY, KICK, BAN, REVOKE, PAUSE, RESUME,
        SAVE, ANNOUNCE, RESYNC, MAINTENANCE, CANCEL_MAINTENANCE }
    public record Request(long sequence, Operation operation, String target, String reason) {
        public Request {
            if(sequence < 1 || operation == null) throw new IllegalArgumentException("Invalid admin request");
            // A null target or reason becomes the empty string, which writeUTF can then encode.
            target = bounded(target, 80);
            reason = bounded(reason, 160);
        }
    }
    public record Response(long sequence, Role role, String result, String report) {
        public Response {
            if(sequence < 1 || role == null) throw new IllegalArgumentException("Invalid admin response");
            result = bounded(result, 300);
            // The report does not go through bounded, so it may contain control characters such as
            // newlines. Its only limit is 8000 chars.
            report = report == null ? "" : report;
            if(report.length() > 8000) throw new IllegalArgumentException("Admin report too large");
        }
    }
    public record Announcement(String message) {
        public Announcement { message = bounded(message, 160); }
    }
    public static byte[] encode(Announcement value) { return write(out -> { out.writeByte(3); out.writeUTF(value.message()); }); }
    /**
     * Checks the kind byte right after the magic without decoding the body. The length test
     * guarantees that index 4 exists.
     */
    public static boolean isAnnouncement(byte[] data) { return recognizes(data) && data.length > 4 && data[4] == 3; }
    public static Announcement announcement(byte[] data) {
        try (var in = input(data, 3)) {
            var value = new Announcement(in.readUTF());
            // available() on a byte-array stream counts the unread bytes, so any trailing data
            // makes the announcement invalid.
            if(in.available() != 0) throw new IOException();
            return value;
        } catch(IOException exception) { throw new IllegalArgumentException("Invalid announcement"); }
    }

    private static String bounded(String value, int maximum) {
        var text = value == null ? "" : value;
        // The limit counts chars, not encoded bytes. For example, 80 non-ASCII characters pass
        // here but can take up to 240 bytes in writeUTF.
        if(text.length() > maximum || text.chars().anyMatch(Character::isISOControl)) throw new IllegalArgumentException("Invalid admin text");
        return text;
    }
    public static boolean recognizes(byte[] data) { return data != null && data.length >= 4 && ByteBuffer.wrap(data).getInt() == MAGIC; }
    public static byte[] encode(Request value) { return write(out -> { out.writeByte(1); out.writeLong(value.sequence()); out.writeByte(value.operation().ordinal()); out.writeUTF(value.target()); out.writeUTF(value.reason()); }); }
    public static byte[] encode(Response value) { return write(out -> { out.writeByte(2); out.writeLong(value.sequence()); out.writeByte(value.role().ordinal()); out.writeUTF(value.result()); out.writeUTF(value.report()); }); }
    public static Request request(byte[] data) {
        try (var in = input(data, 1)) {
            // The operation byte is read unsigned. With 13 operations, any byte from 13 to 255 is
            // rejected below.
            var sequence = in.readLong(); var operation = in.readUnsignedByte();
            if(operation >= Operation.values().length) throw new IOException();
            var value = new Request(sequence, Operation.values()[operation], in.readUTF(), in.readUTF());
            if(in.available() != 0) throw new IOException();
            return value;
        } catch(IOException exception) { throw new IllegalArgumentException("Invalid admin packet"); }
    }
    public static Response response(byte[] data) {
        try (var in = input(data, 2)) {
            var sequence = in.readLong(); var role = in.readUnsignedByte();
            if(role >= Role.values().length) throw new IOException();
            var value = new Response(sequence, Role.values()[role], in.readUTF(), in.readUTF());
            if(in.available() != 0) throw new IOException();
            return value;
        } catch(IOException exception) { throw new IllegalArgumentException("Invalid admin packet"); }
    }
    private static DataInputStream input(byte[] data, int kind) throws IOException {
        // Size is checked before any parsing. A missing or short header raises EOFException, which
        // is also an IOException and gives the same rejection.
        if(data == null || data.length > MAX_BYTES) throw new IOException();
        var in = new DataInputStream(new ByteArrayInputStream(data));
        if(in.readInt() != MAGIC || in.readUnsignedByte() != kind) throw new IOException();
        return in;
    }
    private interface Writer { void write(DataOutputStream output) throws IOException; }
    private static byte[] write(Writer writer) {
        try {
            var buffer = new ByteArrayOutputStream(); var out = new DataOutputStream(buffer);
            out.writeInt(MAGIC); writer.write(out); out.flush();
            // The size check happens after the whole packet is built in memory. Both an oversized
            // result and any write failure surface as the same IllegalArgumentException.
            if(buffer.size() > MAX_BYTES) throw new IOException();
            return buffer.toByteArray();
        } catch(IOException exception) { throw new IllegalArgumentException("Admin packet too large"); }
    }
}
