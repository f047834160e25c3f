/*
 * Holds an immutable bundle of tags, mechanic facts, named scalars and sources, and derives icon
 * search terms, weighted top tags, a "Favors" line and a cache key from it. The constructor copies
 * every input and turns null into empty. Tags, fact labels, scalar keys and alias categories all
 * pass through clean so that mixed-case or underscored names compare as readable words.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SemanticDescriptor {
    static final SemanticDescriptor EMPTY = new SemanticDescriptor(
            List.of(), List.of(), Map.of(), List.of());

    final List<String> tags;
    final List<ChipService.MechanicFact> facts;
    final Map<String, Double> scalars;
    final List<String> sources;

    /**
     * Copies each input into an unmodifiable collection. A LinkedHashMap keeps scalar insertion
     * order, and that order shows up in cacheKey.
     */
    SemanticDescriptor(List<String> tags, List<ChipService.MechanicFact> facts,
            Map<String, Double> scalars, List<String> sources) {
        this.tags = Collections.unmodifiableList(new ArrayList<>(tags == null ? List.of() : tags));
        this.facts = Collections.unmodifiableList(new ArrayList<>(facts == null ? List.of() : facts));
        this.scalars = Collections.unmodifiableMap(new LinkedHashMap<>(scalars == null ? Map.of() : scalars));
        this.sources = Collections.unmodifiableList(new ArrayList<>(sources == null ? List.of() : sources));
    }

    /**
     * Sources are ignored, so a descriptor holding only sources counts as empty.
     */
    boolean isEmpty() {
        return tags.isEmpty() && facts.isEmpty() && scalars.isEmpty();
    }

    /**
     * Tags are added raw and may repeat. Fact labels, chip labels and scalar keys are cleaned and
     * skipped if already present.
     */
    List<String> iconTerms() {
        List<String> terms = new ArrayList<>();
        terms.addAll(tags);
        for (ChipService.MechanicFact fact : facts) {
            add(terms, fact.label);
            add(terms, fact.chipLabel());
        }
        for (String key : scalars.keySet()) {
            add(terms, key);
        }
        return terms;
    }

    /**
     * Scores each cleaned name by summing weights: 1.0 per tag, max(1, count) + max(0, value) *
     * 0.02 per fact plus its alias category, and max(0.5, |value|) per scalar. Results sort by
     * score descending, then by name. Example: a fact with count 2 and value 50 scores 3.0. The
     * size check runs after adding, so a limit of zero or less still returns one tag when any
     * exist.
     */
    List<String> topTags(int limit) {
        Map<String, Double> scores = new LinkedHashMap<>();
        for (String tag : tags) {
            addWeight(scores, clean(tag), 1.0);
        }
        for (ChipService.MechanicFact fact : facts) {
            addWeight(scores, clean(fact.label), Math.max(1.0, fact.count) + Math.max(0.0, fact.value) * 0.02);
            addMechanicAliases(scores, fact);
        }
        for (Map.Entry<String, Double> scalar : scalars.entrySet()) {
            addWeight(scores, clean(scalar.getKey()), Math.max(0.5, Math.abs(scalar.getValue())));
        }

        List<Map.Entry<String, Double>> ranked = new ArrayList<>(scores.entrySet());
        ranked.sort((a, b) -> {
            int cmp = Double.compare(b.getValue(), a.getValue());
            return cmp != 0 ? cmp : a.getKey().compareTo(b.getKey());
        });
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, Double> entry : ranked) {
            if (!entry.getKey().isBlank()) {
                result.add(entry.getKey());
            }
            if (result.size() >= limit) {
                break;
            }
        }
        return result;
    }

    String favorsLine(int limit) {
        List<String> top = topTags(limit);
        return top.isEmpty() ? "Favors: direct stats" : "Favors: " + String.join(", ", top);
    }

    /**
     * Sources are left out, so descriptors differing only in sources share a key.
     */
    String cacheKey() {
        return "tags=" + tags + "|facts=" + factKey() + "|scalars=" + scalars;
    }

    private String factKey() {
        StringBuilder key = new StringBuilder();
        for (ChipService.MechanicFact fact : facts) {
            key.append(fact.type).append(':').append(fact.label).append(':')
                    .append(fact.value).append(':').append(fact.count).append(';');
        }
        return key.toString();
    }

    /**
     * Facts of related types add weight to one shared category name, so several such facts raise
     * that category together.
     */
    private static void addMechanicAliases(Map<String, Double> scores, ChipService.MechanicFact fact) {
        switch (fact.type) {
            case AREA_EFFECT, RADIUS, PULSE_SIZE, TRAIL_SIZE -> addWeight(scores, "Area Size", 2.0);
            case VENOM_CHANCE, VENOM_RANGE, VENOM_STACK, VENOM_DETONATE, POISON_APPLY ->
                    addWeight(scores, "Viral Spread", 2.0);
            case NO_COLOR_COST, COLOR_COST -> addWeight(scores, "Color Economy", 2.0);
            case COOLDOWN_FRAMES, ECHO_CHANCE, ECHO_REVERSAL -> addWeight(scores, "Cooldown Flow", 1.7);
            case SHIELD_CAPACITY, SHAPE_RESTORE, DAMAGE_REDUCTION, NEGATE_CHANCE,
                    DAMAGE_ABSORB, PROJECTILE_ABSORB, DEFENSE -> addWeight(scores, "Survival", 1.7);
            case PROJECTILE, TRIGGERED_PROJECTILE, FORK_COUNT, CHAIN_COUNT, PIERCE_COUNT,
                    NOVA -> addWeight(scores, "Projectile Routing", 1.8);
            case CRIT_CHANCE, REGEN_CRIT -> addWeight(scores, "Criticality", 1.8);
            case SUNDER_APPLY, SUNDER_CHANCE, SUNDER_DAMAGE -> addWeight(scores, "Rupture", 1.5);
            case SLOW_APPLY, SLOW_CHANCE, PULL, CONTROL -> addWeight(scores, "Control", 1.5);
            default -> {
            }
        }
    }

    private static void add(List<String> values, String value) {
        String clean = clean(value);
        if (!clean.isBlank() && !values.contains(clean)) {
            values.add(clean);
        }
    }

    private static void addWeight(Map<String, Double> scores, String key, double weight) {
        if (!key.isBlank()) {
            scores.merge(key, weight, Double::sum);
        }
    }

    /**
     * Drops "+", turns underscores into spaces, inserts a space before an uppercase letter that
     * follows a character that is neither a space nor uppercase, and capitalizes the first
     * character. Example: "critChance" becomes "Crit Chance", while "AREA_EFFECT" becomes "AREA
     * EFFECT".
     */
    private static String clean(String value) {
        if (value == null) {
            return "";
        }
        String out = value.replace("+", "").replace("_", " ").trim();
        if (out.isBlank()) {
            return "";
        }
        StringBuilder readable = new StringBuilder();
        char previous = 0;
        for (char c : out.toCharArray()) {
            if (Character.isUpperCase(c) && previous != 0 && previous != ' '
                    && !Character.isUpperCase(previous)) {
                readable.append(' ');
            }
            readable.append(readable.length() == 0 ? Character.toUpperCase(c) : c);
            previous = c;
        }
        return readable.toString();
    }
}
