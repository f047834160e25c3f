/*
 * Packs a run record, or a free recap text, into a HUD_STATE entity by cutting the text into six
 * 96-character presentation slots and storing the text length in the slot read back as width. The
 * reader takes the first entity whose kind and type id match, joins the six slots, cuts them to
 * that length, and for records decodes the result. Records and recaps use different entity ids and
 * type ids, so each reader finds only its own entity.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.util.List;

final class PortalRunSummaryProjection {
    private static final long ENTITY_ID = 9_738_000_000_000_000L;
    private static final String TYPE_ID = "PORTAL_RUN_SUMMARY";
    private static final int CHUNK_LENGTH = 96;
    private static final int CHUNK_COUNT = 6;

    private PortalRunSummaryProjection() {
    }

    static DynamicWorldSnapshot.EntityState recapSnapshot(String recap) {
        if (recap == null || recap.isBlank()) return null;
        // A recap may fill only five chunks, 480 characters, so 481 characters already throw. The
        // sixth slot always holds a placeholder.
        if (recap.length() > CHUNK_LENGTH * 5) {
            throw new IllegalArgumentException("board recap exceeds replication capacity");
        }
        String[] chunks = split(recap);
        DynamicWorldSnapshot.EntityPresentation presentation = new DynamicWorldSnapshot.EntityPresentation(
                chunks[0], chunks[1], chunks[2], chunks[3], chunks[4], chunks[5],
                -1, -1, recap.length(), 0, 1, 1, 0, -1, -1, 1);
        return new DynamicWorldSnapshot.EntityState(
                new EntityId(ENTITY_ID + 1), DynamicWorldSnapshot.Kind.HUD_STATE,
                "PORTAL_BOARD_RECAP", 0L, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                0.0, 0.0, 1, presentation);
    }

    static String recapView(List<DynamicWorldSnapshot.EntityState> snapshot) {
        if (snapshot == null) return "";
        for (DynamicWorldSnapshot.EntityState state : snapshot) {
            if (state.kind() != DynamicWorldSnapshot.Kind.HUD_STATE
                    || !"PORTAL_BOARD_RECAP".equals(state.typeId())) continue;
            DynamicWorldSnapshot.EntityPresentation p = state.presentation();
            // The joined text includes placeholder dashes. Clamping the stored width to between
            // zero and the text length keeps substring from throwing.
            String text = p.actionId() + p.componentId() + p.primitive()
                    + p.material() + p.visualRole() + p.particleFactory();
            return text.substring(0, Math.max(0, Math.min(p.width(), text.length())));
        }
        return "";
    }

    static DynamicWorldSnapshot.EntityState multiplayerSnapshot(PortalRunRecord record) {
        if (record == null) return null;
        String encoded = record.encode();
        if (encoded.length() > CHUNK_LENGTH * CHUNK_COUNT) {
            // The fixed projection never truncates; oversized summaries are rejected.
            throw new IllegalArgumentException("portal run summary exceeds replication capacity");
        }
        String[] chunks = split(encoded);
        // The rank ordinal goes in the slot after the length. view never reads it, because decode
        // recomputes the rank.
        DynamicWorldSnapshot.EntityPresentation presentation = new DynamicWorldSnapshot.EntityPresentation(
                chunks[0], chunks[1], chunks[2], chunks[3], chunks[4], chunks[5],
                -1, -1, encoded.length(), record.rank.ordinal(), 1, 1, 0, -1, -1, 1);
        return new DynamicWorldSnapshot.EntityState(
                new EntityId(ENTITY_ID), DynamicWorldSnapshot.Kind.HUD_STATE,
                TYPE_ID, 0L, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                0.0, 0.0, 1, presentation);
    }

    static PortalRunRecord view(List<DynamicWorldSnapshot.EntityState> snapshot) {
        if (snapshot == null) return null;
        for (DynamicWorldSnapshot.EntityState state : snapshot) {
            if (state.kind() != DynamicWorldSnapshot.Kind.HUD_STATE
                    || !TYPE_ID.equals(state.typeId())) continue;
            DynamicWorldSnapshot.EntityPresentation p = state.presentation();
            String text = p.actionId() + p.componentId() + p.primitive()
                    + p.material() + p.visualRole() + p.particleFactory();
            // A malformed payload makes decode return null.
            return PortalRunRecord.decode(
                    text.substring(0, Math.max(0, Math.min(p.width(), text.length()))));
        }
        return null;
    }

    /**
     * Cuts the text into consecutive 96-character pieces and writes "-" for each piece past the
     * end. For example, 100 characters give one full piece, a 4-character piece and four dashes,
     * and the stored length of 100 trims the dashes off again.
     */
    private static String[] split(String encoded) {
        String[] result = new String[CHUNK_COUNT];
        for (int i = 0; i < result.length; i++) {
            int start = Math.min(encoded.length(), i * CHUNK_LENGTH);
            int end = Math.min(encoded.length(), start + CHUNK_LENGTH);
            result[i] = start == end ? "-" : encoded.substring(start, end);
        }
        return result;
    }
}
