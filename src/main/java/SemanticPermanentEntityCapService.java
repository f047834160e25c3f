/*
 * Picks an existing entity to displace when adding a glyph-made permanent entity would exceed its
 * per-action cap. It counts live, player-side permanent entities that share the candidate's
 * actionId across both lists, current list first.
 */
import java.util.List;

final class SemanticPermanentEntityCapService {
    private SemanticPermanentEntityCapService() {
    }

    static SemanticActionEntity replacementFor(SemanticActionEntity candidate,
                                              List<SemanticActionEntity> currentEntities,
                                              List<SemanticActionEntity> pendingEntities) {
        // Non-permanent candidates, and caps of zero or less, are never limited.
        if (candidate == null
                || !candidate.permanentByGlyph
                || candidate.permanentEntityCap <= 0) {
            return null;
        }
        int count = 0;
        SemanticActionEntity oldest = null;
        for (SemanticActionEntity runtime : currentEntities) {
            if (!matches(candidate, runtime)) continue;
            count++;
            if (oldest == null) oldest = runtime;
        }
        for (SemanticActionEntity runtime : pendingEntities) {
            if (!matches(candidate, runtime)) continue;
            count++;
            if (oldest == null) oldest = runtime;
        }
        // At or over the cap, the first match found is returned; with cap 3, three matches return
        // the first of them and two matches return null.
        return count >= candidate.permanentEntityCap ? oldest : null;
    }

    private static boolean matches(SemanticActionEntity candidate,
                                   SemanticActionEntity runtime) {
        return runtime != null
                && runtime.life > 0
                && runtime.permanentByGlyph
                && !runtime.hostileToPlayer
                && runtime.actionId.equals(candidate.actionId);
    }
}
