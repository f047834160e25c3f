/*
 * Builds, once at class load, a fixed catalog of action glyphs by walking every modifier of every
 * skill slot of the square, circle and triangle shape templates, and records each glyph's tags and
 * key/value semantics. Semantics come from the effect registry's "key=value" summary strings when
 * the registry reports the glyph as implemented; otherwise the stored list is empty. Entries are
 * sorted by shape name, slot and glyph position, and a name index keeps the first entry per glyph
 * name. Lookups by name ask the registry first and fall back to the stored entry.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ActionGlyphSemanticCatalog {
    /**
     * Static fields initialize in textual order, so ENTRIES must stay above BY_NAME; swapped,
     * buildByName would receive null and class loading would fail.
     */
    private static final List<Entry> ENTRIES = buildEntries();
    private static final Map<String, Entry> BY_NAME = buildByName(ENTRIES);

    private ActionGlyphSemanticCatalog() {
    }

    static List<Entry> entries() {
        return ENTRIES;
    }

    /**
     * Returns null both for a null name and for a name absent from the catalog. When a name occurs
     * in several entries, the result is the earliest one in sorted order.
     */
    static Entry entry(String glyphName) {
        if (glyphName == null) {
            return null;
        }
        return BY_NAME.get(glyphName);
    }

    /**
     * The registry is checked first, so a glyph it reports as implemented gets fresh semantics
     * even if the catalog has no entry for it. Otherwise the cached entry's list is used, and an
     * unknown name yields an empty list rather than null.
     */
    static List<Semantic> semanticsFor(String glyphName) {
        if (ActionGlyphEffectRegistry.isImplemented(glyphName)) {
            return semanticStrings(ActionGlyphEffectRegistry.semanticSummaries(glyphName));
        }
        Entry entry = entry(glyphName);
        return entry == null ? List.of() : entry.semantics();
    }

    /**
     * Builds a new mutable list on every call, keeping the order of semanticsFor.
     */
    static List<String> semanticSummaries(String glyphName) {
        List<String> summaries = new ArrayList<>();
        for (Semantic semantic : semanticsFor(glyphName)) {
            summaries.add(semantic.summary());
        }
        return summaries;
    }

    /**
     * For semantics area.radiusScale=up and duration.scale=up this yields "area.radiusScale=up;
     * duration.scale=up"; a glyph with no semantics yields an empty string.
     */
    static String semanticSummary(String glyphName) {
        return String.join("; ", semanticSummaries(glyphName));
    }

    /**
     * Collects names per entry in sorted catalog order, so a glyph name shared by several empty
     * entries appears once for each of them.
     */
    static List<String> missingSemanticGlyphs() {
        List<String> names = new ArrayList<>();
        for (Entry entry : ENTRIES) {
            if (entry.semantics().isEmpty()) {
                names.add(entry.glyphName());
            }
        }
        return names;
    }

    private static List<Entry> buildEntries() {
        List<Entry> entries = new ArrayList<>();
        for (ShapeChoice shape : List.of(ShapeChoice.SQUARE, ShapeChoice.CIRCLE, ShapeChoice.TRIANGLE)) {
            ShapeTemplate template = ShapeTemplates.get(shape);
            // The slot count comes from the template's skill templates, and each slot's modifiers
            // then determine how many glyph entries that slot produces.
            for (int slotIndex = 0; slotIndex < template.skillTemplates.length; slotIndex++) {
                ActiveSkillBalanceConfig.ActiveSkillId actionId = ActiveSkillBalanceConfig.actionIdForSlot(shape, slotIndex);
                String[] branchNames = template.modifiersFor(slotIndex);
                ActiveSkillModifier[] modifiers = template.modifierDetailsFor(slotIndex);
                for (int glyphIndex = 0; glyphIndex < modifiers.length; glyphIndex++) {
                    ActiveSkillModifier modifier = modifiers[glyphIndex];
                    String glyphName = modifier.name;
                    // Falls back to the glyph name when branchIndex is outside the branch-name
                    // array; with two branch names, an index of -1 or 2 gives the glyph name,
                    // while 1 gives the second branch name.
                    String label = modifier.branchIndex >= 0 && modifier.branchIndex < branchNames.length
                        ? branchNames[modifier.branchIndex]
                        : glyphName;
                    List<String> tags = ActionGlyphEffectRegistry.tagsFor(glyphName);
                    List<Semantic> semantics = semanticsFor(glyphName, tags, modifier.tier, label);
                    // Tags are copied into a new list before wrapping, so later changes to the
                    // list the registry returned do not reach the entry.
                    entries.add(new Entry(
                        shape,
                        actionId,
                        slotIndex,
                        glyphIndex,
                        modifier.tier,
                        modifier.branchIndex,
                        glyphName,
                        Collections.unmodifiableList(new ArrayList<>(tags)),
                        Collections.unmodifiableList(semantics)
                    ));
                }
            }
        }
        // Shapes are compared by enum constant name as text, not by declaration order, so the
        // result runs CIRCLE, SQUARE, TRIANGLE, then by slot and glyph index within each shape.
        entries.sort(Comparator
            .comparing((Entry entry) -> entry.shape().name())
            .thenComparingInt(Entry::slotIndex)
            .thenComparingInt(Entry::glyphIndex));
        // The sorted list is wrapped unmodifiable because entries() hands this same instance to
        // every caller.
        return Collections.unmodifiableList(entries);
    }

    private static Map<String, Entry> buildByName(List<Entry> entries) {
        Map<String, Entry> byName = new LinkedHashMap<>();
        for (Entry entry : entries) {
            // putIfAbsent keeps the first entry in sorted order for a repeated glyph name; the
            // LinkedHashMap preserves that sorted insertion order.
            byName.putIfAbsent(entry.glyphName(), entry);
        }
        return Collections.unmodifiableMap(byName);
    }

    private static List<Semantic> semanticsFor(String glyphName, List<String> tags, int tier, String label) {
        if (ActionGlyphEffectRegistry.isImplemented(glyphName)) {
            return semanticStrings(ActionGlyphEffectRegistry.semanticSummaries(glyphName));
        }
        return List.of();
    }

    // Parses "key=value" summaries, skipping blanks and entries without a key or value.
    private static List<Semantic> semanticStrings(List<String> summaries) {
        ArrayList<Semantic> result = new ArrayList<>();
        for (String summary : summaries) {
            if (summary == null || summary.isBlank()) {
                continue;
            }
            // Splits at the first '='. For "tier=2" the separator is at 4 and the length is 6,
            // giving key "tier" and value "2". For "a=b=c" the value is "b=c". A leading '='
            // (separator 0) or a trailing '=' (separator length - 1) fails the check and the
            // summary is dropped.
            int separator = summary.indexOf('=');
            if (separator > 0 && separator < summary.length() - 1) {
                // Routed through add so that an identical pair repeated in the registry's
                // summaries is kept only once.
                add(result, summary.substring(0, separator), summary.substring(separator + 1));
            }
        }
        return Collections.unmodifiableList(result);
    }

    private static void addTagSemantic(List<Semantic> semantics, String tag) {
        switch (tag) {
        case "+Area" -> add(semantics, "area.radiusScale", "up");
        case "+Duration" -> add(semantics, "duration.scale", "up");
        case "+Sunder" -> add(semantics, "status.apply", "sunder");
        case "+Burst" -> add(semantics, "damage.burstScale", "up");
        case "+Heal" -> add(semantics, "payload.healScale", "up");
        case "+Shield" -> add(semantics, "shield.gainOrCapacity", "up");
        case "+Viral" -> add(semantics, "status.apply", "viral");
        case "+DoT" -> add(semantics, "field.tickDamage", "up");
        case "+Stacks" -> add(semantics, "state.stackCapacity", "up");
        case "+Crit" -> add(semantics, "trigger.onCrit", "stack");
        case "+Mobility" -> add(semantics, "movement.phaseOrBlink", "up");
        case "+Mark" -> add(semantics, "status.apply", "mark");
        case "+Projectile" -> add(semantics, "projectile.payloadOrCount", "up");
        case "+Cooldown" -> add(semantics, "cooldown.refund", "conditional");
        case "+Fork" -> add(semantics, "projectile.fork", "add");
        case "+Leech" -> add(semantics, "payload.leech", "up");
        case "+Stun" -> add(semantics, "status.apply", "stun");
        case "+Slow" -> add(semantics, "status.apply", "slow");
        case "+Nova" -> add(semantics, "projectile.formation", "radial");
        case "+Chain" -> add(semantics, "projectile.chain", "up");
        case "+Pierce" -> add(semantics, "projectile.pierce", "up");
        case "+Ricochet" -> add(semantics, "projectile.ricochet", "add");
        case "+Spread" -> add(semantics, "status.spread", "up");
        case "+Defense" -> add(semantics, "defense.mitigationOrAbsorb", "up");
        case "+Control" -> add(semantics, "control.force", "up");
        case "+Tier II" -> add(semantics, "tier", "2");
        default -> {
        }
        }
    }

    private static void addKeywordSemantics(List<Semantic> semantics, String text) {
        String lower = text == null ? "" : text.toLowerCase(Locale.ROOT);
        if (containsAny(lower, "wider", "expanded", "geometry", "edge", "reach", "anchor")) {
            add(semantics, "area.radiusScale", "up");
        }
        if (containsAny(lower, "longer", "lingering", "lockstep")) {
            add(semantics, "duration.scale", "up");
        }
        if (containsAny(lower, "sunder", "guard break")) {
            add(semantics, "status.apply", "sunder");
        }
        if (containsAny(lower, "marking", "marked", "rift")) {
            add(semantics, "status.apply", "mark");
        }
        if (containsAny(lower, "viral", "infection", "bloom", "contagion")) {
            add(semantics, "status.apply", "viral");
        }
        if (containsAny(lower, "leech", "siphon", "sanguine", "blood")) {
            add(semantics, "payload.leech", "up");
        }
        if (containsAny(lower, "chain")) {
            add(semantics, "projectile.chain", "up");
        }
        if (containsAny(lower, "fork", "split")) {
            add(semantics, "projectile.fork", "add");
        }
        if (containsAny(lower, "piercing", "pierce")) {
            add(semantics, "projectile.pierce", "up");
        }
        if (containsAny(lower, "shield", "guard", "aegis", "ward", "reservoir", "bastion", "fortress", "citadel")) {
            add(semantics, "defense.mitigationOrAbsorb", "up");
        }
        if (containsAny(lower, "cooldown", "tempo", "reset")) {
            add(semantics, "cooldown.refund", "conditional");
        }
        if (containsAny(lower, "critical", "crit", "magazine", "stacks")) {
            add(semantics, "state.stackCapacity", "up");
        }
        if (containsAny(lower, "pull", "undertow", "vortex", "maelstrom", "horizon")) {
            add(semantics, "control.pull", "up");
        }
        if (containsAny(lower, "execute", "execution", "bossbreaker", "center")) {
            add(semantics, "execute.condition", "marked_or_slowed");
        }
        if (containsAny(lower, "projectile", "shard", "meteor", "dart", "needle", "spear", "seeker")) {
            add(semantics, "projectile.payloadOrCount", "up");
        }
        if (containsAny(lower, "phase", "blink", "escape", "mirage", "seed")) {
            add(semantics, "movement.phaseOrBlink", "up");
        }
        if (containsAny(lower, "detonation", "detonate", "fallout", "aftershock", "impact", "retaliation", "punitive", "burst")) {
            add(semantics, "trigger.release", "payload");
        }
        if (containsAny(lower, "stun")) {
            add(semantics, "status.apply", "stun");
        }
        if (containsAny(lower, "heavy", "velocity", "amplifier", "compression", "convergent", "convergence", "crushing", "caustic", "molten")) {
            add(semantics, "damage.scale", "up");
        }
        if (containsAny(lower, "cadence", "rhythm", "third pulse", "nourishing", "conversion")) {
            add(semantics, "payload.healScale", "up");
        }
        if (containsAny(lower, "ring", "chorus", "antiphon", "orbit", "needle reach")) {
            add(semantics, "repeat.formation", "radial");
        }
    }

    /**
     * Deduplicates by exact key and value with a linear scan, keeping first-seen order. The same
     * key with different values, such as status.apply=sunder and status.apply=mark, is stored as
     * two separate semantics.
     */
    private static void add(List<Semantic> semantics, String key, String value) {
        for (Semantic semantic : semantics) {
            if (semantic.key().equals(key) && semantic.value().equals(value)) {
                return;
            }
        }
        semantics.add(new Semantic(key, value));
    }

    private static boolean containsAny(String text, String... terms) {
        for (String term : terms) {
            if (text.contains(term)) {
                return true;
            }
        }
        return false;
    }

    private static String normalize(String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
    }

    /**
     * One key/value effect. summary reproduces the "key=value" form that semanticStrings splits,
     * so a pair whose key contains no '=' converts back to the same string.
     */
    record Semantic(String key, String value) {
        String summary() {
            return key + "=" + value;
        }
    }

    /**
     * One glyph occurrence at a given shape, slot and position. buildEntries wraps tags and
     * semantics as unmodifiable lists, so callers cannot alter the shared catalog through an
     * entry.
     */
    record Entry(
        ShapeChoice shape,
        ActiveSkillBalanceConfig.ActiveSkillId actionId,
        int slotIndex,
        int glyphIndex,
        int tier,
        int branchIndex,
        String glyphName,
        List<String> tags,
        List<Semantic> semantics
    ) {
        /**
         * Joins tags with ", ", for example "+Area, +Duration"; an empty tag list gives an empty
         * string.
         */
        String tagSummary() {
            return String.join(", ", tags);
        }

        /**
         * Formats the semantics stored at build time, joined with "; ". The catalog's static
         * semanticSummary asks the registry again, so the two can differ if the registry's answer
         * changes after the catalog is built.
         */
        String semanticSummary() {
            List<String> summaries = new ArrayList<>();
            for (Semantic semantic : semantics) {
                summaries.add(semantic.summary());
            }
            return String.join("; ", summaries);
        }
    }
}
