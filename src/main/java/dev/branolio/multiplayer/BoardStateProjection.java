/*
 * Turns a board document into HUD_STATE entities and back. publish gzips the UTF-8 text,
 * Base64url-encodes it without padding, and cuts it into 288-character chunks. Each chunk is
 * stored as three 96-character fields on an entity tagged with the document's CRC32, its index and
 * the chunk count. receive filters and orders those entities, checks that they form one complete
 * set, then reassembles, decompresses and accepts the document only if its checksum matches. Each
 * side remembers the last document it handled, so repeats return the cached list or null.
 */
package dev.branolio.multiplayer;

import dev.branolio.simulation.DynamicWorldSnapshot.EntityPresentation;
import dev.branolio.simulation.DynamicWorldSnapshot.EntityState;
import dev.branolio.simulation.DynamicWorldSnapshot.Kind;
import dev.branolio.simulation.EntityId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Splits a compressed board document into HUD-state entity chunks and reassembles it. */
public final class BoardStateProjection {
    /**
     * Chunk entity ids are BASE plus the chunk index, and receive sorts by id to restore chunk
     * order.
     */
    private static final long BASE = 9_739_000_000_000_000L;
    private static final int WIDTH = 288, LIMIT = 1_000_000;
    private String published = "", received = "";
    private List<EntityState> cached = List.of();

    public void reset() { published = ""; received = ""; cached = List.of(); }

    public List<EntityState> publish(String document) {
        // An unchanged document returns the same cached list without recompressing.
        if(document.equals(published)) return cached;
        if(document.length() > LIMIT) throw new IllegalArgumentException("board transfer exceeds limit");
        try {
            var bytes = new ByteArrayOutputStream();
            try(var gzip = new GZIPOutputStream(bytes)) { gzip.write(document.getBytes(StandardCharsets.UTF_8)); }
            var payload = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.toByteArray());
            var checksum = checksum(document);
            // Ceiling division: a 700-character payload gives (700 + 287) / 288 = 3 chunks of 288,
            // 288 and 124 characters.
            var count = (payload.length() + WIDTH - 1) / WIDTH;
            var out = new ArrayList<EntityState>();
            for(int index = 0; index < count; index++) {
                var part = payload.substring(index * WIDTH, Math.min(payload.length(), (index + 1) * WIDTH));
                // The checksum goes in actionId, the index in componentId and the count in
                // primitive, which is where receive reads them back.
                var presentation = new EntityPresentation(checksum, Integer.toString(index), Integer.toString(count),
                        chunk(part, 0), chunk(part, 96), chunk(part, 192), 0, 0, 0, 0, 0, 1, 0, 0, 0, 0);
                out.add(new EntityState(new EntityId(BASE + index), Kind.HUD_STATE, "RECURSION_BOARD", 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, presentation));
            }
            published = document; cached = List.copyOf(out); return cached;
        } catch(IOException exception) { throw new UncheckedIOException(exception); }
    }

    public String receive(List<EntityState> values) {
        var chunks = values.stream().filter(value -> value.kind() == Kind.HUD_STATE && value.typeId().equals("RECURSION_BOARD"))
                .sorted(Comparator.comparingLong(value -> value.entityId().value())).toList();
        if(chunks.isEmpty()) return null;
        // Number parse errors, which are IllegalArgumentExceptions, along with malformed Base64
        // and gzip errors, are all caught and yield null instead of throwing.
        try {
            var revision = chunks.getFirst().presentation().actionId();
            // The revision is the checksum of the document. Matching the last accepted one returns
            // null, so each document is delivered only once.
            if(revision.equals(received)) return null;
            var count = Integer.parseInt(chunks.getFirst().presentation().primitive());
            // A count that differs from the number of chunks present means the set is incomplete
            // or mixed, so nothing is returned yet. Counts above 4096 are rejected outright.
            if(count != chunks.size() || count > 4096) return null;
            var payload = new StringBuilder();
            for(int index = 0; index < count; index++) {
                var value = chunks.get(index).presentation();
                if(!revision.equals(value.actionId()) || Integer.parseInt(value.componentId()) != index
                        || Integer.parseInt(value.primitive()) != count) return null;
                // "~" marks an empty field and is outside the Base64url alphabet. For example, a
                // 124-character last chunk fills material with 96 characters and visualRole with
                // 28, and leaves particleFactory as "~".
                for(var part : List.of(value.material(), value.visualRole(), value.particleFactory()))
                    if(!part.equals("~")) payload.append(part);
            }
            try(var gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.getUrlDecoder().decode(payload.toString())))) {
                // Reading one byte past the limit detects an over-long document without
                // decompressing all of it.
                var bytes = gzip.readNBytes(LIMIT + 1);
                if(bytes.length > LIMIT) return null;
                var document = new String(bytes, StandardCharsets.UTF_8);
                if(!revision.equals(checksum(document))) return null;
                received = revision; return document;
            }
        } catch(IOException | IllegalArgumentException ignored) { return null; }
    }

    private static String chunk(String value, int index) {
        return index >= value.length() ? "~" : value.substring(index, Math.min(index + 96, value.length()));
    }
    private static String checksum(String value) {
        var checksum = new CRC32();
        checksum.update(value.getBytes(StandardCharsets.UTF_8));
        // Produces lowercase hex without leading zeros. Both sides use this same method, so their
        // strings compare equal.
        return Long.toHexString(checksum.getValue());
    }
}
