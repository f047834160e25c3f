/*
 * Rates how strongly a build's semantic descriptor leans on each color stat, compares that with
 * the player's current stat spread, and scores gear against a build profile. evaluate starts every
 * color at relevance 2, adds baseline, tag and mechanic-fact points, turns relevance into marginal
 * weights, and flags colors whose share of current stats lags their share of weight.
 * Evaluation.applyColorWeights writes weights derived from those marginal weights into a
 * BuildProfile, whose color weights gearScore then multiplies with gear stats.
 */
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class BuildEvaluationService {
    private BuildEvaluationService() {}

    static Evaluation evaluate(SemanticDescriptor descriptor, Map<PrimaryStat, Integer> currentStats) {
        // A null descriptor is read as EMPTY, so the tag and fact loops simply run over nothing.
        SemanticDescriptor safe = descriptor == null ? SemanticDescriptor.EMPTY : descriptor;
        Map<PrimaryStat, Integer> relevance = new EnumMap<>(PrimaryStat.class);
        Map<PrimaryStat, List<CharacterBuildInsight.Signal>> reasons = new EnumMap<>(PrimaryStat.class);
        // Every assessed color gets an entry here, so later relevance.get and reasons.get calls
        // for these stats find one.
        for (PrimaryStat stat : PrimaryStat.colorValues()) {
            relevance.put(stat, 2);
            reasons.put(stat, new ArrayList<>());
        }
        // Each of the four colors ends with a baseline of 3 points and one default signal, before
        // any tags or facts.
        add(relevance, reasons, PrimaryStat.RED, 1, CharacterBuildInsight.Signal.DAMAGE);
        add(relevance, reasons, PrimaryStat.GREEN, 1, CharacterBuildInsight.Signal.DEFENSE);
        add(relevance, reasons, PrimaryStat.BLUE, 1, CharacterBuildInsight.Signal.COLOR_FLOW);
        add(relevance, reasons, PrimaryStat.YELLOW, 1, CharacterBuildInsight.Signal.CRITICAL);
        for (String tag : safe.tags) addTag(tag, relevance, reasons);
        for (ChipService.MechanicFact fact : safe.facts) addFact(fact.type, relevance, reasons);

        double currentTotal = 0.0;
        double relevanceTotal = 0.0;
        // Starting at 1 keeps the opportunity threshold from resting on a zero maximum.
        int maxRelevance = 1;
        for (PrimaryStat stat : PrimaryStat.colorValues()) {
            currentTotal += Math.max(0, value(currentStats, stat));
            relevanceTotal += marginalWeight(stat, relevance.get(stat));
            maxRelevance = Math.max(maxRelevance, relevance.get(stat));
        }
        List<ColorAssessment> colors = new ArrayList<>();
        for (PrimaryStat stat : PrimaryStat.colorValues()) {
            int current = value(currentStats, stat);
            int relevanceValue = relevance.get(stat);
            double weight = marginalWeight(stat, relevanceValue);
            // target is this color's share of the summed marginal weights and actual is its share
            // of current stats; either falls back to 0.25 when its total is zero.
            double target = relevanceTotal <= 0.0 ? 0.25 : weight / relevanceTotal;
            double actual = currentTotal <= 0.0 ? 0.25 : current / currentTotal;
            // Worked example for the four colors, with RED at relevance 9 and the rest at 3. The
            // weights are RED 5.88, GREEN 3.16, BLUE 3.16 and YELLOW 3.01, so RED's target is
            // about 0.387 and the threshold is max(4, 7) = 7. With equal stats RED's actual is
            // 0.25, and 0.325 < 0.387 makes it an opportunity.
            boolean opportunity = relevanceValue >= Math.max(4, (int) Math.ceil(maxRelevance * 0.68))
                    && actual + 0.075 < target;
            // capped is always false in assessments built here.
            colors.add(new ColorAssessment(stat, relevanceValue, current, weight, opportunity,
                    false, reasons.get(stat)));
        }
        // Opportunities come first, then higher marginal weight, with enum order breaking ties so
        // the order is stable.
        colors.sort((left, right) -> {
            if (left.opportunity != right.opportunity) return left.opportunity ? -1 : 1;
            int weight = Double.compare(right.marginalWeight, left.marginalWeight);
            return weight != 0 ? weight : left.stat.compareTo(right.stat);
        });
        return new Evaluation(colors);
    }

    static double gearScore(GearItem item, BuildProfile profile, List<String> tags, ShapeChoice shape) {
        return gearScore(item, profile, tags, shape, true);
    }

    static double gearScore(GearItem item, BuildProfile profile, List<String> tags, ShapeChoice shape,
                            boolean includeMechanics) {
        // A missing item or profile scores 0 instead of failing.
        if (item == null || profile == null) return 0.0;
        double score = item.red * profile.redWeight
                + item.green * profile.greenWeight
                + item.blue * profile.blueWeight
                + item.yellow * profile.yellowWeight
                + item.physical * profile.physicalWeight
                + item.magic * profile.magicWeight
                + item.maxShape * profile.shapeWeight
                + item.maxColor * profile.colorWeight
                + item.cooldownReduction * profile.cooldownWeight
                + item.movementSpeed * profile.movementWeight;
        // Mechanic bonuses come from the item's own descriptor facts and can be switched off; null
        // tags are passed on as an empty list.
        if (includeMechanics) for (ChipService.MechanicFact fact : SemanticDescriptorService.forGear(item).facts) {
            score += BuildTagService.mechanicScore(fact, profile, tags == null ? List.of() : tags, shape);
        }
        return score;
    }

    /**
     * Each relevance point adds 0.42 to a per-color base; stats outside the four colors have base
     * 0. For example, RED at relevance 3 gives 2.10 + 1.26 = 3.36.
     */
    private static double marginalWeight(PrimaryStat stat, int relevance) {
        double base = switch (stat) {
            case RED -> 2.10;
            case YELLOW -> 1.75;
            case GREEN -> 1.90;
            case BLUE -> 1.90;
            default -> 0.0;
        };
        return base + relevance * 0.42;
    }

    private static void addTag(String rawTag, Map<PrimaryStat, Integer> relevance,
                               Map<PrimaryStat, List<CharacterBuildInsight.Signal>> reasons) {
        // Tags are trimmed and lowercased with the ROOT locale, so matching ignores case and
        // surrounding spaces; unrecognized tags add nothing.
        String tag = rawTag == null ? "" : rawTag.trim().toLowerCase(Locale.ROOT);
        // Each recognized tag adds 2 points to one color and picks the signal that names the
        // reason.
        switch (tag) {
            case "damage", "physical", "melee", "sunder", "knockback", "geometry" ->
                    add(relevance, reasons, PrimaryStat.RED, 2, tag.equals("sunder")
                            ? CharacterBuildInsight.Signal.SUNDER : CharacterBuildInsight.Signal.DAMAGE);
            case "defense", "shield", "shape", "regen", "leech", "heal", "barrier", "minion", "duration", "autonomy" ->
                    add(relevance, reasons, PrimaryStat.GREEN, 2, tag.equals("leech")
                            ? CharacterBuildInsight.Signal.LEECH : tag.equals("regen") || tag.equals("heal")
                            ? CharacterBuildInsight.Signal.REGEN : CharacterBuildInsight.Signal.DEFENSE);
            case "color", "cooldown", "echo", "magic", "field", "area", "surface" ->
                    add(relevance, reasons, PrimaryStat.BLUE, 2, tag.equals("cooldown") || tag.equals("echo")
                            ? CharacterBuildInsight.Signal.COOLDOWN : tag.equals("magic")
                            ? CharacterBuildInsight.Signal.MAGIC : CharacterBuildInsight.Signal.COLOR_FLOW);
            case "crit", "criticality", "mark", "fork", "chain", "pierce", "projectile" ->
                    add(relevance, reasons, PrimaryStat.YELLOW, 2, tag.equals("crit") || tag.equals("criticality")
                            ? CharacterBuildInsight.Signal.CRITICAL : tag.equals("mark")
                            ? CharacterBuildInsight.Signal.MARK : tag.equals("projectile")
                            ? CharacterBuildInsight.Signal.PROJECTILE : CharacterBuildInsight.Signal.BRANCHING);
            default -> {}
        }
    }

    private static void addFact(ChipService.MechanicType type, Map<PrimaryStat, Integer> relevance,
                                Map<PrimaryStat, List<CharacterBuildInsight.Signal>> reasons) {
        // Facts weigh more than tags: most add 3 points, CRIT_CHANCE adds 4 and projectile-style
        // facts add 2.
        switch (type) {
            case DAMAGE_HIT, SKILL_DAMAGE, NEXT_SKILL_DAMAGE, PHYSICAL ->
                    add(relevance, reasons, PrimaryStat.RED, 3, CharacterBuildInsight.Signal.DAMAGE);
            case SUNDER_APPLY, SUNDER_CHANCE, SUNDER_DAMAGE ->
                    add(relevance, reasons, PrimaryStat.RED, 3, CharacterBuildInsight.Signal.SUNDER);
            case DAMAGE_REDUCTION, SHIELD_CAPACITY, BARRIER_EFFICIENCY, GLANCING_CHARGE,
                    NEGATE_CHANCE, DAMAGE_ABSORB, PROJECTILE_ABSORB, DEFENSE ->
                    add(relevance, reasons, PrimaryStat.GREEN, 3, CharacterBuildInsight.Signal.DEFENSE);
            case SHAPE_RESTORE, REGEN_CRIT ->
                    add(relevance, reasons, PrimaryStat.GREEN, 3, type == ChipService.MechanicType.REGEN_CRIT
                            ? CharacterBuildInsight.Signal.REGEN : CharacterBuildInsight.Signal.LEECH);
            case COLOR_COST, NO_COLOR_COST ->
                    add(relevance, reasons, PrimaryStat.BLUE, 3, CharacterBuildInsight.Signal.COLOR_FLOW);
            case COOLDOWN_FRAMES, ECHO_CHANCE, ECHO_REVERSAL ->
                    add(relevance, reasons, PrimaryStat.BLUE, 3, CharacterBuildInsight.Signal.COOLDOWN);
            case MAGIC -> add(relevance, reasons, PrimaryStat.BLUE, 3, CharacterBuildInsight.Signal.MAGIC);
            case CRIT_CHANCE -> add(relevance, reasons, PrimaryStat.YELLOW, 4, CharacterBuildInsight.Signal.CRITICAL);
            case MARK_APPLY -> add(relevance, reasons, PrimaryStat.YELLOW, 3, CharacterBuildInsight.Signal.MARK);
            case FORK_COUNT, CHAIN_COUNT, PIERCE_COUNT ->
                    add(relevance, reasons, PrimaryStat.YELLOW, 3, CharacterBuildInsight.Signal.BRANCHING);
            case PROJECTILE, TRIGGERED_PROJECTILE, NOVA ->
                    add(relevance, reasons, PrimaryStat.YELLOW, 2, CharacterBuildInsight.Signal.PROJECTILE);
            default -> {}
        }
    }

    private static void add(Map<PrimaryStat, Integer> relevance,
                            Map<PrimaryStat, List<CharacterBuildInsight.Signal>> reasons,
                            PrimaryStat stat, int points, CharacterBuildInsight.Signal signal) {
        // Points accumulate, while each signal is recorded once per color in first-seen order.
        relevance.merge(stat, points, Integer::sum);
        if (!reasons.get(stat).contains(signal)) reasons.get(stat).add(signal);
    }

    private static int value(Map<PrimaryStat, Integer> stats, PrimaryStat stat) {
        // A null map, a missing entry and a negative value all read as 0.
        return stats == null ? 0 : Math.max(0, stats.getOrDefault(stat, 0));
    }

    record ColorAssessment(PrimaryStat stat, int relevance, int currentValue,
                           double marginalWeight, boolean opportunity, boolean capped,
                           List<CharacterBuildInsight.Signal> signals) {
        ColorAssessment {
            // Stored as an unmodifiable copy, with a null list becoming empty.
            signals = List.copyOf(signals == null ? List.of() : signals);
        }
    }

    record Evaluation(List<ColorAssessment> colors) {
        Evaluation {
            colors = List.copyOf(colors == null ? List.of() : colors);
        }

        /**
         * An absent color yields a zero assessment, so gearWeight then gives its floor of 2.4.
         */
        ColorAssessment color(PrimaryStat stat) {
            for (ColorAssessment color : colors) if (color.stat == stat) return color;
            return new ColorAssessment(stat, 0, 0, 0.0, false, false, List.of());
        }

        void applyColorWeights(BuildProfile profile) {
            if (profile == null) return;
            profile.redWeight = gearWeight(color(PrimaryStat.RED));
            profile.greenWeight = gearWeight(color(PrimaryStat.GREEN));
            profile.blueWeight = gearWeight(color(PrimaryStat.BLUE));
            profile.yellowWeight = gearWeight(color(PrimaryStat.YELLOW));
        }

        private static double gearWeight(ColorAssessment color) {
            // For example, marginal weight 5.88 maps to 2.4 + 4.23 ≈ 6.63, and a baseline RED
            // weight of 3.36 maps to about 4.82.
            return 2.4 + color.marginalWeight * 0.72;
        }
    }
}
