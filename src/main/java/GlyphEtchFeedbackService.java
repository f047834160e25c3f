/*
 * Chooses the sound identity for a glyph etch by searching its lower-cased text for keywords,
 * falling back to ECHO when none match. Checks run in a fixed order and the first match wins.
 */
import java.util.Locale;

final class GlyphEtchFeedbackService {
    private GlyphEtchFeedbackService() {}

    /**
     * Null becomes empty text and so yields ECHO. Lower-casing uses Locale.ROOT, so the result
     * does not depend on the system locale.
     */
    static SemanticSfxEvent.Identity identity(String etchText) {
        String text = etchText == null ? "" : etchText.toLowerCase(Locale.ROOT);
        // Matching is by substring anywhere in the text, so a word that merely contains a keyword
        // also matches. The autonomy keywords are checked before every other keyword, so "viral
        // relay" yields AUTONOMY rather than VIRAL.
        if (containsAny(text, "autonomy", "autonomous", "relay", "custodian",
                "vector", "minion", "host")) {
            return SemanticSfxEvent.Identity.AUTONOMY;
        }
        // Order matters for text with several keywords: "slow mark" yields SLOW because slow is
        // tested before mark.
        if (text.contains("sunder")) return SemanticSfxEvent.Identity.SUNDER;
        if (text.contains("viral")) return SemanticSfxEvent.Identity.VIRAL;
        if (text.contains("slow")) return SemanticSfxEvent.Identity.SLOW;
        if (text.contains("mark")) return SemanticSfxEvent.Identity.MARK;
        if (text.contains("filament")) return SemanticSfxEvent.Identity.FILAMENT;
        if (text.contains("solvent")) return SemanticSfxEvent.Identity.SOLVENT;
        if (text.contains("resin")) return SemanticSfxEvent.Identity.RESIN;
        if (text.contains("pigment")) return SemanticSfxEvent.Identity.PIGMENT;
        if (text.contains("lattice")) return SemanticSfxEvent.Identity.LATTICE;
        if (text.contains("leech") || text.contains("siphon")) return SemanticSfxEvent.Identity.LEECH;
        if (text.contains("heal")) return SemanticSfxEvent.Identity.HEAL;
        if (text.contains("guard") || text.contains("shield")) return SemanticSfxEvent.Identity.GUARD;
        if (text.contains("pull") || text.contains("tether")) return SemanticSfxEvent.Identity.PULL;
        if (text.contains("knockback")) return SemanticSfxEvent.Identity.KNOCKBACK;
        return SemanticSfxEvent.Identity.ECHO;
    }

    private static boolean containsAny(String text, String... tokens) {
        for (String token : tokens) {
            if (text.contains(token)) return true;
        }
        return false;
    }
}
