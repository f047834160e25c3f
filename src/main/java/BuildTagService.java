/*
 * Turns a gear item into an ordered list of build tags with no duplicates, and scores one mechanic
 * fact against such a tag list and a shape choice. gearBuildTags first tags the item's positive
 * stats, then passes the item's facts from ChipService.gearMechanics to addMechanicBuildTags,
 * which appends to the same list. mechanicScore uses hasAnyTag on the caller's tag list to pick
 * one multiplier per family (defense, projectile, DoT, sunder, slow) before it switches on the
 * fact type. The class keeps no state, and its private constructor prevents instances.
 */
import java.util.ArrayList;
import java.util.List;

final class BuildTagService {
    private BuildTagService() {
    }

    /**
     * A null item yields an empty, still mutable list. Tags appear in check order: colors, damage
     * kinds, Shape/Color, Cooldown/Mobility, then mechanic tags, and a repeat such as Shape from
     * both maxShape and DAMAGE_REDUCTION keeps only its first position.
     */
    static List<String> gearBuildTags(GearItem item) {
        List<String> tags = new ArrayList<>();
        if (item == null) {
            return tags;
        }
        if (item.red > 0) {
            addTag(tags, "Red");
        }
        if (item.green > 0) {
            addTag(tags, "Green");
        }
        if (item.blue > 0) {
            addTag(tags, "Blue");
        }
        if (item.yellow > 0) {
            addTag(tags, "Yellow");
        }
        if (item.physical > 0) {
            addTag(tags, "Physical");
        }
        if (item.magic > 0) {
            addTag(tags, "Magic");
        }
        if (item.maxShape > 0) {
            addTag(tags, "Shape");
        }
        if (item.maxColor > 0) {
            addTag(tags, "Color");
        }
        // The two fractional stats use a 0.0001 threshold rather than > 0, so a residue at or
        // below it adds no tag.
        if (item.cooldownReduction > 0.0001) {
            addTag(tags, "Cooldown");
        }
        if (item.movementSpeed > 0.0001) {
            addTag(tags, "Mobility");
        }
        // Mechanic tags come last, and addTag suppresses overlaps: an item with movementSpeed and
        // a MOVE_SPEED fact still gets one Mobility tag.
        addMechanicBuildTags(tags, ChipService.gearMechanics(item));
        return tags;
    }

    /**
     * Mutates the caller's list in place. A fact type may add several tags, and types with no case
     * here, such as DEBUFF_MITIGATION, add nothing even though mechanicScore scores them.
     */
    static void addMechanicBuildTags(List<String> tags, List<ChipService.MechanicFact> facts) {
        for (ChipService.MechanicFact fact : facts) {
            switch (fact.type) {
                case DAMAGE_REDUCTION, SHIELD_CAPACITY, BARRIER_EFFICIENCY, GLANCING_CHARGE, NEGATE_CHANCE -> {
                    addTag(tags, "Defense");
                    addTag(tags, "Shape");
                }
                case SHAPE_RESTORE -> {
                    addTag(tags, "Heal");
                    addTag(tags, "Regen");
                    addTag(tags, "Shape");
                }
                case VENOM_RANGE, VENOM_CHANCE -> {
                    addTag(tags, "Viral");
                    addTag(tags, "Spread");
                }
                case DOT_DAMAGE -> addTag(tags, "DoT");
                case SUNDER_CHANCE, SUNDER_APPLY, SUNDER_DAMAGE -> addTag(tags, "Sunder");
                case SLOW_CHANCE, SLOW_APPLY -> addTag(tags, "Slow");
                case MARK_APPLY -> addTag(tags, "Mark");
                case CRIT_CHANCE, REGEN_CRIT -> addTag(tags, "Crit");
                case RARE_FIND -> addTag(tags, "Find");
                case MOVE_SPEED -> addTag(tags, "Mobility");
                case ECHO_CHANCE, ECHO_REVERSAL -> addTag(tags, "Echo");
                case SKILL_DAMAGE, NEXT_SKILL_DAMAGE -> addTag(tags, "Damage");
                case FORK_COUNT -> {
                    addTag(tags, "Fork");
                    addTag(tags, "Projectile");
                }
                case TRIGGERED_PROJECTILE, NOVA -> addTag(tags, "Projectile");
                case AEGIS_STEP, PULSE_SIZE -> {
                    addTag(tags, "Defense");
                    addTag(tags, "Area");
                }
                case RAZOR_WAKE, TRAIL_SIZE, TRAIL_DAMAGE, TRAIL_DURATION, PHASE_THREAD, CUT -> {
                    addTag(tags, "Mobility");
                    addTag(tags, "Area");
                }
                default -> {
                }
            }
        }
    }

    /**
     * Example: DAMAGE_REDUCTION with value 10 and a "Defense" tag present gives 10 × 0.42 × 1.35 =
     * 5.67. With an empty tag list it gives 10 × 0.42 × 1.0 = 4.2.
     */
    static double mechanicScore(
        ChipService.MechanicFact fact,
        BuildProfile profile,
        List<String> tags,
        ShapeChoice choice
    ) {
        // A zero or negative value counts as 1.0, so a fact with no magnitude still scores as one
        // unit.
        double base = fact.value > 0.0 ? fact.value : 1.0;
        double defenseBoost = hasAnyTag(tags, "Shield", "Ripple Shield", "Defense", "Heal", "Regen", "Shape", "Barrier") ? 1.35 : 1.0;
        // Unlike defenseBoost, these families drop below 1.0 when no matching tag is present
        // (0.85, 0.65, 0.75, 0.90), which penalizes mechanics the build does not support.
        double projectileBoost = hasAnyTag(tags, "Projectile", "Fork", "Chain", "Pierce", "Nova") ? 1.35 : 0.85;
        double dotBoost = hasAnyTag(tags, "Viral", "Poison", "DoT", "Spread") ? 1.45 : 0.65;
        double sunderBoost = hasAnyTag(tags, "Sunder", "Physical", "Projectile") ? 1.30 : 0.75;
        double slowBoost = hasAnyTag(tags, "Slow", "Pull", "Zone", "Defense") ? 1.20 : 0.90;
        return switch (fact.type) {
            case DAMAGE_REDUCTION -> base * 0.42 * defenseBoost;
            case SHIELD_CAPACITY -> base * 0.20 * defenseBoost;
            case BARRIER_EFFICIENCY -> base * 0.24 * defenseBoost;
            case GLANCING_CHARGE -> base * (choice == ShapeChoice.TRIANGLE ? 0.24 : 0.17) * defenseBoost;
            case NEGATE_CHANCE -> base * 0.48 * defenseBoost;
            // The 2.5 floor dominates until the value exceeds 20.8: value 10 gives max(2.5, 1.2) =
            // 2.5, and value 50 gives 6.0, before the defense multiplier.
            case SHAPE_RESTORE -> Math.max(2.5, base * 0.12) * defenseBoost;
            case VENOM_RANGE, VENOM_CHANCE, DOT_DAMAGE -> base * 0.22 * dotBoost;
            case SUNDER_CHANCE -> base * 0.25 * sunderBoost;
            // SUNDER_APPLY, SLOW_APPLY, MARK_APPLY, TRIGGERED_PROJECTILE, NOVA, AEGIS_STEP and
            // PULSE_SIZE ignore the value and score a fixed constant.
            case SUNDER_APPLY -> 5.5 * sunderBoost;
            case SUNDER_DAMAGE -> base * 0.32 * sunderBoost;
            case SLOW_CHANCE -> base * 0.14 * slowBoost;
            case SLOW_APPLY -> 3.5 * slowBoost;
            case MARK_APPLY -> 4.0 * (choice == ShapeChoice.TRIANGLE ? 1.35 : 0.9);
            case CRIT_CHANCE, REGEN_CRIT -> base * (choice == ShapeChoice.CIRCLE ? 0.22 : 0.28);
            case RARE_FIND -> base * 0.12;
            case MOVE_SPEED -> base * 0.08 + profile.movementWeight * 0.004;
            case ECHO_CHANCE -> base * 0.30 * projectileBoost;
            // The projectile multiplier is added here, not multiplied, so these types score only
            // 4.35 or 3.85.
            case ECHO_REVERSAL, RAZOR_WAKE, TRAIL_SIZE, TRAIL_DAMAGE, TRAIL_DURATION, PHASE_THREAD, CUT -> 3.0 + projectileBoost;
            case SKILL_DAMAGE -> base * 0.24;
            case NEXT_SKILL_DAMAGE -> base * 0.16 * (hasAnyTag(tags, "Mobility", "Blink") ? 1.25 : 1.0);
            // Scales linearly with count: 2 forks with a projectile tag gives 9 × 2 × 1.35 = 24.3.
            case FORK_COUNT -> 9.0 * base * projectileBoost;
            case TRIGGERED_PROJECTILE -> 5.5 * projectileBoost;
            case NOVA -> 6.5 * projectileBoost;
            case AEGIS_STEP, PULSE_SIZE -> 3.5 * defenseBoost;
            case DEBUFF_MITIGATION -> base * 0.11 * slowBoost;
            // Types with no case score zero.
            default -> 0.0;
        };
    }

    /**
     * A linear contains check keeps both insertion order and uniqueness. Each call costs O(n),
     * which is small for these short lists.
     */
    private static void addTag(List<String> tags, String tag) {
        if (!tags.contains(tag)) {
            tags.add(tag);
        }
    }

    /**
     * A null or empty list matches nothing. Otherwise one matching candidate is enough.
     */
    private static boolean hasAnyTag(List<String> tags, String... candidates) {
        if (tags == null || tags.isEmpty()) {
            return false;
        }
        for (String candidate : candidates) {
            if (tags.contains(candidate)) {
                return true;
            }
        }
        return false;
    }
}
