/*
 * Describes an immutable test for gear items, combining kind, exact rarity, dominant affinity,
 * etch state and a minimum roll percentile; any null criterion becomes ANY. matches requires every
 * set criterion to hold, and specificity scores how narrow a rule is so that tighter rules can
 * claim slots first. encode and decode store the five enum names separated by commas, and summary
 * builds a display line.
 */
import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class GearFilterRule {
    /**
     * PERIPHERAL is left out of SELECTABLE, but it still decodes and matches.
     */
    enum Kind {
        ANY, CORE, @Deprecated PERIPHERAL, VERTEX, VECTOR, ARC, CHORD;

        private static final Kind[] SELECTABLE = {
                ANY, CORE, VERTEX, VECTOR, ARC, CHORD
        };

        /**
         * Returns a copy so callers cannot change the shared array.
         */
        static Kind[] selectableValues() { return SELECTABLE.clone(); }

        /**
         * PERIPHERAL, or any kind not in the selectable list, maps to index 0, which is ANY.
         */
        static int selectableIndex(Kind kind) {
            for (int i = 0; i < SELECTABLE.length; i++)
                if (SELECTABLE[i] == kind) return i;
            return 0;
        }
    }
    enum Affinity { ANY, RED, GREEN, BLUE, YELLOW }
    enum Etch { ANY, ETCHED, UNETCHED }

    enum Quality {
        ANY(0, "Any"),
        PERCENT_25(25, "25%+"),
        PERCENT_50(50, "50%+"),
        PERCENT_75(75, "75%+"),
        PERCENT_90(90, "90%+");

        final int minimumPercentile;
        final String label;

        Quality(int minimumPercentile, String label) {
            this.minimumPercentile = minimumPercentile;
            this.label = label;
        }
    }

    /** Exact-rarity predicate; one rarity cannot select several tiers. */
    enum RarityMatch {
        ANY(null, "Any"),
        COMMON(Rarity.COMMON, Rarity.COMMON.label),
        UNCOMMON(Rarity.UNCOMMON, Rarity.UNCOMMON.label),
        RARE(Rarity.RARE, Rarity.RARE.label),
        LEGENDARY(Rarity.LEGENDARY, Rarity.LEGENDARY.label);

        final Rarity rarity;
        final String label;

        RarityMatch(Rarity rarity, String label) {
            this.rarity = rarity;
            this.label = label;
        }

        /**
         * Maps a rarity to the constant of the same name; a Rarity whose name has no constant here
         * makes valueOf throw.
         */
        static RarityMatch exact(Rarity rarity) {
            return rarity == null ? ANY : RarityMatch.valueOf(rarity.name());
        }
    }

    final Kind kind;
    final RarityMatch rarity;
    final Affinity affinity;
    final Etch etch;
    final Quality quality;

    GearFilterRule(Kind kind, Rarity rarity, Affinity affinity, Etch etch) {
        this(kind, RarityMatch.exact(rarity), affinity, etch, Quality.ANY);
    }

    GearFilterRule(Kind kind, RarityMatch rarity, Affinity affinity, Etch etch) {
        this(kind, rarity, affinity, etch, Quality.ANY);
    }

    GearFilterRule(Kind kind, RarityMatch rarity, Affinity affinity, Etch etch,
                   Quality quality) {
        this.kind = kind == null ? Kind.ANY : kind;
        this.rarity = rarity == null ? RarityMatch.ANY : rarity;
        this.affinity = affinity == null ? Affinity.ANY : affinity;
        this.etch = etch == null ? Etch.ANY : etch;
        this.quality = quality == null ? Quality.ANY : quality;
    }

    static GearFilterRule any() {
        return new GearFilterRule(Kind.ANY, RarityMatch.ANY, Affinity.ANY, Etch.ANY);
    }

    /**
     * A null item matches nothing. The checks are rarity, kind, affinity, etch and then quality,
     * and each one can only reject.
     */
    boolean matches(GearItem item) {
        if (item == null) return false;
        if (rarity.rarity != null && item.rarity != rarity.rarity) return false;
        if (!matchesKind(item) || !matchesAffinity(item)) return false;
        // An item counts as etched only when etchedAffix is non-null and non-blank.
        boolean etched = item.etchedAffix != null && !item.etchedAffix.isBlank();
        if (etch == Etch.ETCHED && !etched) return false;
        if (etch == Etch.UNETCHED && etched) return false;
        // Quality is an additional predicate, never a relaxation of the above.
        return quality == Quality.ANY
                || GearRollRangeService.overallPercentile(item)
                >= quality.minimumPercentile;
    }

    /**
     * Scores each set criterion, with kind worth 3, or 2 for PERIPHERAL. Example: CORE plus RARE
     * scores 5, and RED plus ETCHED scores 3, so the CORE rule's section is placed first. The
     * maximum is 10.
     */
    int specificity() {
        int score = 0;
        if (kind != Kind.ANY) score += kind == Kind.PERIPHERAL ? 2 : 3;
        if (rarity != RarityMatch.ANY) score += 2;
        if (affinity != Affinity.ANY) score += 2;
        if (etch != Etch.ANY) score += 1;
        if (quality != Quality.ANY) score += 2;
        return score;
    }

    private boolean matchesKind(GearItem item) {
        return switch (kind) {
            case ANY -> true;
            case CORE -> item.type == GearType.CORE;
            // PERIPHERAL matches only peripherals that have no slot assigned.
            case PERIPHERAL -> item.type == GearType.PERIPHERAL
                    && item.peripheralSlot == null;
            case VERTEX -> item.peripheralSlot == PeripheralSlot.VERTEX;
            case VECTOR -> item.peripheralSlot == PeripheralSlot.VECTOR;
            case ARC -> item.peripheralSlot == PeripheralSlot.ARC;
            case CHORD -> item.peripheralSlot == PeripheralSlot.CHORD;
        };
    }

    /**
     * Adds the dye lattice to the item's base hues and requires the chosen hue to be positive and
     * not exceeded by any other hue. Ties pass: hues {3,3,1,0} match both RED and GREEN, while all
     * zeros match nothing. ordinal()-1 maps RED..YELLOW to 0..3 and depends on the enum order
     * matching the hues array.
     */
    private boolean matchesAffinity(GearItem item) {
        if (affinity == Affinity.ANY) return true;
        GearDyeLattice dye = item.dyeLattice();
        int[] hues = {item.red + dye.red(), item.green + dye.green(),
                item.blue + dye.blue(), item.yellow + dye.yellow()};
        int selected = affinity.ordinal() - 1;
        for (int i = 0; i < hues.length; i++)
            if (hues[i] > hues[selected]) return false;
        return hues[selected] > 0;
    }

    String encode() {
        return kind + "," + rarity + "," + affinity + "," + etch + "," + quality;
    }

    /**
     * A four-part string with no quality decodes as Quality.ANY. Any bad part returns the
     * match-anything rule instead of null.
     */
    static GearFilterRule decode(String encoded) {
        try {
            String[] part = encoded.split(",", -1);
            Quality quality = part.length >= 5
                    ? Quality.valueOf(part[4]) : Quality.ANY;
            return new GearFilterRule(Kind.valueOf(part[0]),
                    RarityMatch.valueOf(part[1]), Affinity.valueOf(part[2]),
                    Etch.valueOf(part[3]), quality);
        } catch (RuntimeException ignored) { return any(); }
    }

    /**
     * Example: kind ANY, rarity ANY, RED, etch ANY and PERCENT_50 give "Any gear · Any · RED /
     * Roll 50%+".
     */
    String summary() {
        StringBuilder text = new StringBuilder(kind == Kind.ANY ? "Any gear" : kind.name());
        text.append(" · ").append(rarity.label);
        if (affinity != Affinity.ANY) text.append(" · ").append(affinity.name());
        if (etch != Etch.ANY) text.append(" · ").append(etch == Etch.ETCHED ? "Etched" : "Unetched");
        if (quality != Quality.ANY) text.append(" / Roll ").append(quality.label);
        return text.toString();
    }

    /**
     * pack and unpack round-trip a string through unpadded URL-safe Base64 of its UTF-8 bytes.
     */
    static String pack(String value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    static String unpack(String value) {
        return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }

}
