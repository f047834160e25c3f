/*
 * Keeps a bounded, in-memory journal of Chroma Operand awards and Siphon assemblies, along with
 * two flags that record whether each kind has ever been seen, and round-trips it through a compact
 * text form. recordOperandAward and recordSiphonAssembly append entries through add, which drops
 * the oldest entries past 64. Each returns a Milestone that says whether that call was the first
 * of its kind. serialize writes entries oldest-first as kind,count,title,reason records joined by
 * semicolons, with title and reason in unpadded URL-safe Base64 so their text cannot break the
 * split. restore parses that form back and skips malformed records.
 */
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/** Bounded Chroma progression journal. */
final class ChromaProgressionLedger {
    private static final int MAX_ENTRIES = 64;

    enum Kind { OPERAND_AWARD, SIPHON_ASSEMBLY }

    /**
     * The compact constructor raises a count below 1 to 1 and turns a null title or reason into an
     * empty string, so encode in serialize never receives null.
     */
    record Entry(Kind kind, int count, String title, String reason) {
        Entry {
            count = Math.max(1, count);
            title = title == null ? "" : title;
            reason = reason == null ? "" : reason;
        }
    }

    /**
     * Each record method sets only its own flag, so a returned milestone has at most one flag
     * true.
     */
    record Milestone(boolean firstOperandAward, boolean firstSiphonAssembly) {
        static Milestone none() { return new Milestone(false, false); }
    }

    private final List<Entry> entries = new ArrayList<>();
    private boolean operandIntroSeen;
    private boolean siphonIntroSeen;

    /**
     * A null run or a count of zero or less returns none and leaves the intro flag untouched.
     * first is true only if no award was recorded before, so two awards in a row return (true,
     * false) and then (false, false).
     */
    Milestone recordOperandAward(PortalRunRecord run, int count) {
        if (run == null || count <= 0) return Milestone.none();
        boolean first = !operandIntroSeen;
        operandIntroSeen = true;
        String title = run.areaName + " · Depth " + run.depth + " · Rank " + run.rank.label;
        add(new Entry(Kind.OPERAND_AWARD, count, title, operandReason(run, count)));
        return new Milestone(first, false);
    }

    Milestone recordSiphonAssembly(int siphonsCreated) {
        if (siphonsCreated <= 0) return Milestone.none();
        boolean first = !siphonIntroSeen;
        siphonIntroSeen = true;
        // For siphonsCreated = 2 the title reads "2 Chromatic Siphons assembled" and the reason
        // starts with 6, from three per Siphon.
        add(new Entry(Kind.SIPHON_ASSEMBLY, siphonsCreated,
                siphonsCreated == 1 ? "Chromatic Siphon assembled" : siphonsCreated + " Chromatic Siphons assembled",
                siphonsCreated * 3 + " Chroma Operands automatically combined at three per Siphon."));
        return new Milestone(false, first);
    }

    /**
     * Returns a reversed copy wrapped as unmodifiable, so callers cannot alter the ledger through
     * it, and later records do not appear in a list already returned.
     */
    List<Entry> entriesNewestFirst() {
        ArrayList<Entry> ordered = new ArrayList<>(entries);
        Collections.reverse(ordered);
        return Collections.unmodifiableList(ordered);
    }

    boolean operandIntroSeen() { return operandIntroSeen; }
    boolean siphonIntroSeen() { return siphonIntroSeen; }

    void reset() {
        entries.clear();
        operandIntroSeen = false;
        siphonIntroSeen = false;
    }

    /**
     * A positive operandTotal forces the operand flag on even if no entry survives. Each entry
     * that parses also turns on the flag of its kind, so a stored false flag becomes true.
     */
    void restore(String encodedEntries, boolean operandSeen, boolean siphonSeen, int operandTotal) {
        entries.clear();
        operandIntroSeen = operandSeen || operandTotal > 0;
        siphonIntroSeen = siphonSeen;
        if (encodedEntries == null || encodedEntries.isBlank()) return;
        String[] serializedEntries = encodedEntries.split(";");
        for (String serialized : serializedEntries) {
            // The limit of -1 keeps trailing empty fields, so a record whose last field is empty
            // still splits into four parts.
            String[] fields = serialized.split(",", -1);
            if (fields.length != 4) continue;
            // Kind.valueOf, Integer.parseInt (whose NumberFormatException extends
            // IllegalArgumentException) and the Base64 decoder all throw IllegalArgumentException
            // on bad input, so one catch skips any bad record. Entries pass through add, so only
            // the last 64 parsed records are kept.
            try {
                Entry entry = new Entry(Kind.valueOf(fields[0]), Integer.parseInt(fields[1]),
                        decode(fields[2]), decode(fields[3]));
                add(entry);
                operandIntroSeen |= entry.kind() == Kind.OPERAND_AWARD;
                siphonIntroSeen |= entry.kind() == Kind.SIPHON_ASSEMBLY;
            } catch (IllegalArgumentException ignored) {
                // Malformed ledger entries are skipped.
            }
        }
    }

    String serialize() {
        StringBuilder value = new StringBuilder();
        for (Entry entry : entries) {
            if (value.length() > 0) value.append(';');
            value.append(entry.kind().name()).append(',')
                    .append(entry.count()).append(',')
                    .append(encode(entry.title())).append(',')
                    .append(encode(entry.reason()));
        }
        return value.toString();
    }

    /**
     * Example: depth 30, risk 400, rank S_PLUS_PLUS and count 5 give depthBonus 2 and riskBonus 2,
     * which produce "5 Operands: S+ clear, +2 from depth, +2 from risk, +1 for S++." Math.max
     * keeps a negative depth or risk from showing a negative bonus. The count comes from the
     * caller and is not computed from these bonuses.
     */
    static String operandReason(PortalRunRecord run, int count) {
        List<String> reasons = new ArrayList<>();
        reasons.add("S+ clear");
        int depthBonus = Math.max(0, run.depth / 12);
        int riskBonus = Math.max(0, run.risk / 160);
        if (depthBonus > 0) reasons.add("+" + depthBonus + " from depth");
        if (riskBonus > 0) reasons.add("+" + riskBonus + " from risk");
        if (run.rank == PortalRunRank.S_PLUS_PLUS) reasons.add("+1 for S++");
        return count + (count == 1 ? " Operand: " : " Operands: ") + String.join(", ", reasons) + ".";
    }

    /**
     * Removes from the front, so the oldest entries go first. The 65th add evicts entry 0.
     */
    private void add(Entry entry) {
        entries.add(entry);
        while (entries.size() > MAX_ENTRIES) entries.remove(0);
    }

    /**
     * Encodes the UTF-8 bytes in the URL-safe alphabet without '=' padding. That alphabet has no
     * comma or semicolon, so the separators used by serialize stay unambiguous.
     */
    private static String encode(String value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String value) {
        return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }
}
