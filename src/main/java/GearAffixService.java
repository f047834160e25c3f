/*
 * Builds and changes gear items: it picks prefix and suffix affixes from tables scaled by rarity,
 * rolls base stats by core shape or peripheral slot, and applies crafting mods such as dyes,
 * seals, rerolls and etches. Each successful change builds a new GearItem through
 * buildGearCopyWithBase, which sums base, prefix, suffix, etched and structural-dye stats, picks
 * rarity, name and color, and copies runtime metadata and the lattice slot. The part helpers turn
 * an item's stored fields back into GearNamePart values, so unchanged pieces round-trip through
 * that rebuild. All randomness comes from the caller's Random, so for a seeded generator the order
 * of draws fixes the outcome.
 */
import java.awt.Color;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps no state of its own and works only through static methods.
 */
final class GearAffixService {
    /**
     * Private so the class is never instantiated.
     */
    private GearAffixService() {
    }

    /**
     * Prefix roll without a peripheral slot, so the slot-specific branch in
     * rollSpecializedPeripheralAffix never fires.
     */
    static GearNamePart rollPrefix(Random rng, Affinity affinity, Rarity rarity, GearType type, int power) {
        return rollPrefix(rng, affinity, rarity, type, null, power);
    }

    /**
     * selectPrefix chooses a template, then it goes with the power to
     * GearRollRangeService.rollAffix. The template draws happen before any draws rollAffix makes
     * on the same Random.
     */
    static GearNamePart rollPrefix(Random rng, Affinity affinity, Rarity rarity, GearType type, PeripheralSlot slot, int power) {
        return GearRollRangeService.rollAffix(rng, selectPrefix(rng, affinity, rarity, type, slot, power), power);
    }

    /**
     * Picks one prefix template. A slot-specific affix comes first if one is rolled; otherwise it
     * is a uniform pick from the pool for the affinity, and any affinity other than PHYSICAL,
     * MAGIC or VITAL falls to the yellow pool. GearNamePart arguments are label, effect text, red,
     * green, blue, yellow, physical, magic, max Shape, max Color, skill points, active skill
     * points, cooldown reduction and, when present, movement speed.
     */
    private static GearNamePart selectPrefix(Random rng, Affinity affinity, Rarity rarity, GearType type, PeripheralSlot slot, int power) {
        // The rarity multiplier is floored at 1, so a zero or negative multiplier still gives
        // non-zero rolls. With scale 2, Serrated gives 12 physical and Crimson gives 3 Red plus 6
        // physical.
        int scale = Math.max(1, rarity.multiplier);
        // Cores, or any item at power 20 or more, unlock Fleet in the yellow pool. The flag is
        // read only there.
        boolean advanced = type == GearType.CORE || power >= 20;
        // Runs before the affinity pools, so a slotted peripheral gets a slot affix about 36% of
        // the time and the pools below are skipped.
        GearNamePart specialized = rollSpecializedPeripheralAffix(rng, slot, scale, true);
        if (specialized != null) {
            return specialized;
        }
        if (affinity == Affinity.PHYSICAL) {
            GearNamePart[] choices = {
                new GearNamePart("Serrated", "Adds a large physical damage roll.", 0, 0, 0, 0, scale * 6, 0, 0, 0, 0, 0, 0.0),
                new GearNamePart("Crimson", "Adds Red and physical damage.", scale + 1, 0, 0, 0, scale * 3, 0, 0, 0, 0, 0, 0.0),
                new GearNamePart("Rupturing", "Adds Red and physical damage.", scale + 2, 0, 0, 0, scale * 2, 0, 0, 0, 0, 0, 0.0),
                new GearNamePart("Warded", "Adds Green and max Shape.", 0, scale + 1, 0, 0, 0, 0, scale * 5, 0, 0, 0, 0.0)
            };
            // Uniform pick, so each of the four physical templates has a 1 in 4 chance.
            return choices[rng.nextInt(choices.length)];
        }
        if (affinity == Affinity.MAGIC) {
            GearNamePart[] choices = {
                new GearNamePart("Lucid", "Adds Blue and magic damage.", 0, 0, scale + 1, 0, 0, scale * 3, 0, scale * 2, 0, 0, 0.0),
                new GearNamePart("Singing", "Adds a large magic damage roll.", 0, 0, 0, 0, 0, scale * 6, 0, scale, 0, 0, 0.0),
                new GearNamePart("Azure", "Adds Blue and max Color.", 0, 0, scale + 2, 0, 0, scale * 2, 0, scale * 3, 0, 0, 0.0),
                new GearNamePart("Viridian", "Adds Blue. Viral spreads 18% farther and damage-over-time effects deal " + (3 + scale) + "% increased damage.", 0, 0, scale + 1, 0, 0, scale * 2, 0, scale, 0, 0, 0.0)
                    .withStat(GearRuntimeStatId.VIRAL_SPREAD_RANGE, 0.18)
                    .withStat(GearRuntimeStatId.DOT_DAMAGE_BONUS, (3 + scale) / 100.0)
            };
            // Viridian attaches two runtime stats with withStat. Its text is built from the same 3
            // + scale value, so at scale 2 it reads 5% and stores 0.05.
            return choices[rng.nextInt(choices.length)];
        }
        // This Warded differs from the physical one: it also carries incoming damage reduction of
        // (2 + scale) percent, stored as 0.04 at scale 2.
        if (affinity == Affinity.VITAL) {
            GearNamePart[] choices = {
                new GearNamePart("Living", "Adds Green and a large max Shape bonus.", 0, scale + 2, 0, 0, 0, 0, scale * 6, 0, 0, 0, 0.0),
                new GearNamePart("Verdant", "Adds Green, max Shape, and max Color.", 0, scale + 1, 0, 0, 0, 0, scale * 4, scale * 2, 0, 0, 0.0),
                new GearNamePart("Rooted", "Adds Green and physical damage.", 0, scale + 1, 0, 0, scale * 2, 0, scale * 4, 0, 0, 0, 0.0),
                new GearNamePart("Warded", "Adds Green. Reduces incoming damage by " + (2 + scale) + "%.", 0, scale + 2, 0, 0, 0, 0, scale * 3, 0, 0, 0, 0.0)
                    .withStat(GearRuntimeStatId.INCOMING_DAMAGE_REDUCTION, (2 + scale) / 100.0)
            };
            // Uniform pick among the four vital templates.
            return choices[rng.nextInt(choices.length)];
        }
        // Half-strength roll used by Bright on all four colors. Integer division is floored at 1,
        // so scale 1 or 2 gives 1 and scale 4 gives 2.
        int smallScale = Math.max(1, scale / 2);
        // The advanced pool adds Fleet, so each template drops from a 1 in 3 chance to a 1 in 4
        // chance. Fleet's movement speed is 0.012 + 0.006 per scale, which is 0.024 at scale 2.
        GearNamePart[] choices = advanced
            ? new GearNamePart[] {
                new GearNamePart("Gilded", "Adds Yellow. Increases rare gear drop chance by " + (2 + scale) + "%.", 0, 0, 0, scale + 2, 0, 0, 0, 0, 0, 0, 0.0)
                    .withStat(GearRuntimeStatId.RARE_DROP_BONUS, (2 + scale) / 100.0),
                new GearNamePart("Fated", "Adds Yellow, Blue, and cooldown recovery.", 0, 0, scale, scale + 1, 0, 0, 0, 0, 0, 0, 0.004 * scale),
                new GearNamePart("Bright", "Adds a small roll to each primary color.", smallScale, smallScale, smallScale, smallScale, 0, 0, 0, 0, 0, 0, 0.0),
                new GearNamePart("Fleet", "Core or item level 20+. Adds Yellow and movement speed.", 0, 0, 0, scale + 1, 0, 0, 0, 0, 0, 0, 0.0, 0.012 + scale * 0.006)
            }
            : new GearNamePart[] {
                new GearNamePart("Gilded", "Adds Yellow. Increases rare gear drop chance by " + (2 + scale) + "%.", 0, 0, 0, scale + 2, 0, 0, 0, 0, 0, 0, 0.0)
                    .withStat(GearRuntimeStatId.RARE_DROP_BONUS, (2 + scale) / 100.0),
                new GearNamePart("Fated", "Adds Yellow, Blue, and cooldown recovery.", 0, 0, scale, scale + 1, 0, 0, 0, 0, 0, 0, 0.004 * scale),
                new GearNamePart("Bright", "Adds a small roll to each primary color.", smallScale, smallScale, smallScale, smallScale, 0, 0, 0, 0, 0, 0, 0.0)
            };
        // Gilded stores (2 + scale)/100 as RARE_DROP_BONUS (0.04 at scale 2), matching the percent
        // in its text. Fated adds 0.004 cooldown reduction per scale point.
        return choices[rng.nextInt(choices.length)];
    }

    /**
     * Suffix roll without a slot, so only the general pool and the type and rarity overrides
     * apply.
     */
    static GearNamePart rollSuffix(Random rng, GearType type, Rarity rarity, int power) {
        return rollSuffix(rng, type, null, rarity, power);
    }

    /**
     * Same flow as rollPrefix: selectSuffix picks the template, and GearRollRangeService.rollAffix
     * receives it with the power.
     */
    static GearNamePart rollSuffix(Random rng, GearType type, PeripheralSlot slot, Rarity rarity, int power) {
        return GearRollRangeService.rollAffix(rng, selectSuffix(rng, type, slot, rarity, power), power);
    }

    /**
     * Picks a suffix template. It is slot-specific when one is rolled; otherwise it is a uniform
     * pick from five general suffixes, which a chain of chance checks may replace.
     */
    private static GearNamePart selectSuffix(Random rng, GearType type, PeripheralSlot slot, Rarity rarity, int power) {
        int scale = Math.max(1, rarity.multiplier);
        // Enables the 18% Momentum override below. Cores qualify at any power.
        boolean advanced = type == GearType.CORE || power >= 20;
        // Passing false selects the suffix variant of each slot affix.
        GearNamePart specialized = rollSpecializedPeripheralAffix(rng, slot, scale, false);
        if (specialized != null) {
            return specialized;
        }
        GearNamePart[] choices = {
            new GearNamePart("of Echoes", "Adds Yellow and reduces active skill cooldowns.", 0, 0, 0, scale + 1, 0, 0, 0, 0, 0, 0, 0.008 * scale),
            new GearNamePart("of Rupture", "Adds physical damage.", 0, 0, 0, 0, scale * 6, 0, 0, 0, 0, 0, 0.0),
            new GearNamePart("of Flow", "Adds Blue, max Color, and cooldown recovery.", 0, 0, scale + 1, 0, 0, 0, 0, scale * 3, 0, 0, 0.005 * scale),
            new GearNamePart("of Blooming", "Adds Green and max Shape.", 0, scale + 1, 0, 0, 0, 0, scale * 5, 0, 0, 0, 0.0),
            new GearNamePart("of the Bulwark", "Adds Green. Increases Shield capacity by " + (5 + scale * 2) + "%.", 0, scale + 1, 0, 0, 0, 0, scale * 4, 0, 0, 0, 0.0)
                .withStat(GearRuntimeStatId.SHIELD_CAPACITY, (5 + scale * 2) / 100.0)
        };
        // This draw happens before the overrides, so it uses up a value from the Random even when
        // an override replaces the pick.
        GearNamePart selected = choices[rng.nextInt(choices.length)];
        // Overrides are tried in order and the first hit wins. Each nextDouble is drawn only when
        // the type check before it passes. For a core at RARE or above the odds are 0.28
        // Quickening, 0.72 × 0.18 ≈ 0.13 Momentum and 0.72 × 0.82 × 0.4 ≈ 0.24 Inner Star, leaving
        // about 0.35 for the general pick.
        if (type == GearType.CORE && rng.nextDouble() < 0.28) {
            // Quickening's speed is 0.035 + 0.015 per scale (0.065 at scale 2), and it adds scale
            // + 2 Yellow.
            return new GearNamePart("of Quickening", "Core only. Adds Yellow and movement speed.", 0, 0, 0, scale + 2, 0, 0, 0, 0, 0, 0, 0.0, 0.035 + scale * 0.015);
        }
        // Reached by cores that missed Quickening and by non-core items at power 20 or more.
        if (advanced && rng.nextDouble() < 0.18) {
            return new GearNamePart("of Momentum", "Core or item level 20+. Adds Yellow, movement speed, and cooldown recovery.", 0, 0, 0, scale + 1, 0, 0, 0, 0, 0, 0, 0.002 * scale, 0.010 + scale * 0.005);
        }
        // The rarity gates compare enum ordinals, so any rarity declared at or after RARE
        // qualifies.
        if (type == GearType.CORE && rarity.ordinal() >= Rarity.RARE.ordinal() && rng.nextDouble() < 0.4) {
            return new GearNamePart("of the Inner Star", "Core only. Adds Blue, Yellow, and cooldown reduction.", 0, 0, scale + 1, scale + 1, 0, 0, 0, 0, 0, 0, 0.0040 * scale);
        }
        // Peripherals at RARE or above get a 35% Quick Hands override. The core-only checks never
        // draw for peripherals, so only the Momentum check can draw before this one.
        if (type == GearType.PERIPHERAL && rarity.ordinal() >= Rarity.RARE.ordinal() && rng.nextDouble() < 0.35) {
            return new GearNamePart("of Quick Hands", "Peripheral only. Adds Red, Yellow, and cooldown reduction.", scale + 1, 0, 0, scale + 1, 0, 0, 0, 0, 0, 0, 0.0040 * scale);
        }
        // No override fired, so the uniform pick stands.
        return selected;
    }

    /**
     * Returns a slot-only affix or null. The 36% roll is drawn only when a slot is given, so
     * slotless calls leave the Random untouched here. prefix true picks the first template of each
     * slot case and false picks the second.
     */
    private static GearNamePart rollSpecializedPeripheralAffix(Random rng, PeripheralSlot slot, int scale, boolean prefix) {
        if (slot == null || rng.nextDouble() >= 0.36) {
            return null;
        }
        // Each slot case builds a prefix or suffix variant whose text percentages match the stored
        // runtime stats. At scale 2, Evasive shows 11%, stores 0.11 as INCOMING_DEBUFF_REDUCTION
        // and adds 0.028 movement speed.
        return switch (slot) {
            case VERTEX -> prefix
                ? new GearNamePart("Evasive", "Vertex only. Adds Yellow and movement speed. Incoming debuffs last " + (5 + scale * 3) + "% less time.", 0, 0, 0, scale + 1, 0, 0, 0, 0, 0, 0, 0.0, 0.016 + scale * 0.006)
                    .withStat(GearRuntimeStatId.INCOMING_DEBUFF_REDUCTION, (5 + scale * 3) / 100.0)
                : new GearNamePart("of Sidepaths", "Vertex only. After dashing, gain " + (8 + scale * 4) + "% movement speed for a short time.", 0, 0, 0, scale, 0, 0, 0, 0, 0, 0, 0.0, 0.010 + scale * 0.004)
                    .withStat(GearRuntimeStatId.DASH_MOVEMENT_SPEED, (8 + scale * 4) / 100.0);
            // Vector: Glancing stores (2 + 2·scale)/100 as negate chance, 0.06 at scale 2. of
            // Deflection stores the same (2 + scale)/100, 0.04 at scale 2, as both damage
            // reduction and negate chance.
            case VECTOR -> prefix
                ? new GearNamePart("Glancing", "Vector only. " + (2 + scale * 2) + "% chance when hit to negate all damage.", 0, scale, 0, scale, 0, 0, scale * 2, 0, 0, 0, 0.0)
                    .withStat(GearRuntimeStatId.NEGATE_CHANCE, (2 + scale * 2) / 100.0)
                : new GearNamePart("of Deflection", "Vector only. Reduces incoming damage by " + (2 + scale) + "%. " + (2 + scale) + "% chance when hit to negate all damage.", 0, scale, 0, 0, 0, 0, scale * 3, 0, 0, 0, 0.0)
                    .withStat(GearRuntimeStatId.INCOMING_DAMAGE_REDUCTION, (2 + scale) / 100.0)
                    .withStat(GearRuntimeStatId.NEGATE_CHANCE, (2 + scale) / 100.0);
            // Arc: Insulated adds Blue, magic, max Color and 0.004·scale cooldown, with (6 +
            // 3·scale)% debuff reduction. of Refraction's SHIELDED_DAMAGE_REDUCTION is (4 +
            // 2·scale)/100, which is 0.08 at scale 2.
            case ARC -> prefix
                ? new GearNamePart("Insulated", "Arc only. Adds Blue and cooldown recovery. Incoming debuffs last " + (6 + scale * 3) + "% less time.", 0, 0, scale + 1, 0, 0, scale * 2, 0, scale, 0, 0, 0.004 * scale)
                    .withStat(GearRuntimeStatId.INCOMING_DEBUFF_REDUCTION, (6 + scale * 3) / 100.0)
                : new GearNamePart("of Refraction", "Arc only. While you have a shield, reduces incoming damage by " + (4 + scale * 2) + "%.", 0, 0, scale, 0, 0, scale, 0, scale * 2, 0, 0, 0.003 * scale)
                    .withStat(GearRuntimeStatId.SHIELDED_DAMAGE_REDUCTION, (4 + scale * 2) / 100.0);
            // Chord: of Anchoring attaches shield capacity (6 + 3·scale)/100 and debuff reduction
            // (4 + 2·scale)/100, which are 0.12 and 0.08 at scale 2.
            case CHORD -> prefix
                ? new GearNamePart("Braced", "Chord only. Adds Green and max Shape. Reduces incoming damage by " + (2 + scale) + "%.", 0, scale + 1, 0, 0, 0, 0, scale * 5, 0, 0, 0, 0.0)
                    .withStat(GearRuntimeStatId.INCOMING_DAMAGE_REDUCTION, (2 + scale) / 100.0)
                : new GearNamePart("of Anchoring", "Chord only. Increases Shield capacity by " + (6 + scale * 3) + "%. Incoming debuffs last " + (4 + scale * 2) + "% less time.", 0, scale + 1, 0, 0, 0, 0, scale * 4, 0, 0, 0, 0.0)
                    .withStat(GearRuntimeStatId.SHIELD_CAPACITY, (6 + scale * 3) / 100.0)
                    .withStat(GearRuntimeStatId.INCOMING_DEBUFF_REDUCTION, (4 + scale * 2) / 100.0);
        };
    }

    /**
     * Reports whether a mod can act on an item, with one check per mod type. A null item or mod
     * gives false. A mod that is neither named here nor a dye is tested by affix family: it is
     * allowed if neither affix already belongs to that family and some side is still writable.
     */
    static boolean canApplyMod(GearItem item, GearModStack mod) {
        if (item == null || mod == null) {
            return false;
        }
        // Null Ink removes a dye, so the lattice must hold at least one.
        if (mod.type == GearModType.NULL_INK) {
            return !item.dyeLattice().isEmpty();
        }
        // Refinement Spark rerolls an existing etch, so the item must already carry a non-blank
        // etched name.
        if (mod.type == GearModType.REFINEMENT_SPARK) {
            return item.etchedAffix != null && !item.etchedAffix.isBlank();
        }
        // Tangent Etch needs RARE or higher by ordinal and no permanent etch yet.
        if (mod.type == GearModType.TANGENT_ETCH) {
            return item.rarity.ordinal() >= Rarity.RARE.ordinal() && !hasPermanentEtch(item);
        }
        if (mod.type == GearModType.LATTICE_SEAL) {
            return sealableAffixCount(item) > 0;
        }
        // With no affixes at all, the solvent clears dyes, so it needs a dye. Otherwise it
        // rerolls, so at least one side must be unsealed. A blank but unsealed side also counts.
        if (mod.type == GearModType.PRISMATIC_SOLVENT) {
            return item.prefix.isBlank() && item.suffix.isBlank()
                ? !item.dyeLattice().isEmpty()
                : !item.prefixSealed || !item.suffixSealed;
        }
        // Foundation Prism rerolls base stats and has no precondition.
        if (mod.type == GearModType.FOUNDATION_PRISM) {
            return true;
        }
        // Dyes ask the lattice whether this dye type fits at the item's level.
        if (mod.type.isColorDye()) {
            return item.dyeLattice().canAdd(mod.type, item.itemLevel);
        }
        // Only the four dye types map to a family. Every other type maps to NONE and is allowed.
        AffixFamily target = familyForGearMod(mod.type);
        if (target == AffixFamily.NONE) {
            return true;
        }
        // Both labels go through affixFamily, so a keyword in either label can block the mod. When
        // no keyword matches, that side's stats decide.
        return affixFamily(item, true) != target
            && affixFamily(item, false) != target
            && writableAffixCount(item) > 0;
    }

    /**
     * Applies a mod and returns the new item, or null when the mod has nothing to act on or its
     * type is not matched. Both item and mod are dereferenced before any check, so neither may be
     * null. canApplyMod holds the matching checks.
     */
    static GearItem applyMod(Random rng, GearItem item, GearModStack mod) {
        double areaScale = Math.max(1, Math.min(12, item.itemLevel / 4 + 1));
        // Dyes return before the other branches, so a dye never reaches the later checks.
        if (mod.type.isColorDye()) {
            return applyDye(item, mod.type);
        }
        if (mod.type == GearModType.REFINEMENT_SPARK) {
            if (item.etchedAffix == null || item.etchedAffix.isBlank()) {
                return null;
            }
            // Rerolls the etch at power 1, passing whether the current etch is permanent as the
            // secondPermanentEtch flag. addEtchedStats then replaces the old etch name, effect and
            // stats as a whole.
            EtchRoll etch = rollEtch(rng, item, hasPermanentEtch(item), 1);
            return addEtchedStats(item, etch.name, etch.effect, etch.stats, item.rarity);
        }
        if (mod.type == GearModType.NULL_INK) {
            // removeRandomDye returns null itself when there is no dye to remove.
            return removeRandomDye(rng, item);
        }
        if (mod.type == GearModType.LATTICE_SEAL) {
            // sealRandomAffix returns null when no affix is sealable.
            return sealRandomAffix(rng, item);
        }
        if (mod.type == GearModType.PRISMATIC_SOLVENT) {
            // The affix reroll uses areaScale 1, which gives rerollAffixes a 0.115 chance to blank
            // the prefix and a 0.135 chance to blank the suffix.
            return item.prefix.isBlank() && item.suffix.isBlank() ? clearDyes(item) : rerollAffixes(rng, item, 1);
        }
        if (mod.type == GearModType.FOUNDATION_PRISM) {
            // Base reroll at areaScale 1. Affixes, etch and seals carry over.
            return rerollBaseStats(rng, item, 1);
        }
        if (mod.type == GearModType.TANGENT_ETCH) {
            // The same gate as canApplyMod, so a direct call cannot etch a low-rarity item or add
            // a second permanent etch.
            if (item.rarity.ordinal() < Rarity.RARE.ordinal() || hasPermanentEtch(item)) {
                return null;
            }
            // Rolls at power 2 with the flag set, unlike the refinement reroll above.
            EtchRoll etch = rollEtch(rng, item, true, 2);
            return addEtchedStats(item, etch.name, etch.effect, etch.stats, item.rarity);
        }
        // Any type not matched above yields null, meaning no new item.
        return null;
    }

    /**
     * Offensive quality per rarity: a fixed 3.8 for LEGENDARY and 2.55 for RARE, otherwise the raw
     * rarity multiplier.
     */
    static double offensiveRarityScale(Rarity rarity) {
        if (rarity == Rarity.LEGENDARY) {
            return 3.8;
        }
        if (rarity == Rarity.RARE) {
            return 2.55;
        }
        return rarity.multiplier;
    }

    /**
     * Turns an etch effect that still holds a placeholder brace into finished localized text. The
     * name is stripped of its permanent marker, and each known etch name is tested with contains
     * in order; the first match wins. Most templates get the first integer found in the old text,
     * or a per-etch default. Null, blank and brace-free text are returned as they are.
     */
    static String normalizedEtchedEffect(String name, String effect) {
        if (effect == null || effect.isBlank() || !effect.contains("{")) {
            return effect;
        }
        String cleanName = normalizedEtchName(name);
        // Forkglass and Needlebrand take no number, so their localized text is used without
        // formatting.
        if (cleanName.contains(Text.t("etch.forkglass.name"))) {
            return Text.t("etch.forkglass.effect");
        }
        if (cleanName.contains(Text.t("etch.needlebrand.name"))) {
            return Text.t("etch.needlebrand.effect");
        }
        if (cleanName.contains(Text.t("etch.sunderglass.name"))) {
            // The number comes from the old text. For an effect such as "Gain 14% {value}" the
            // first integer is 14; with no digits, the default 10 is used.
            return Text.f("etch.sunderglass.effect", extractFirstNumberOrDefault(effect, 10));
        }
        if (cleanName.contains(Text.t("etch.hushwake.name"))) {
            return Text.f("etch.hushwake.effect", extractFirstNumberOrDefault(effect, 10));
        }
        if (cleanName.contains(Text.t("etch.mercyLattice.name"))) {
            return Text.f("etch.mercyLattice.effect", extractFirstNumberOrDefault(effect, 8));
        }
        if (cleanName.contains(Text.t("etch.prismEdge.name"))) {
            return Text.f("etch.prismEdge.effect", extractFirstNumberOrDefault(effect, 8));
        }
        // Echo Mark also matches its literal English name, so an etch stored under that name is
        // found even when the localized name differs.
        if (cleanName.contains(Text.t("etch.echoMark.name")) || cleanName.contains("Echo Mark")) {
            return Text.f("etch.echoMark.effect", extractFirstNumberOrDefault(effect, 10));
        }
        if (cleanName.contains(Text.t("etch.gleamVector.name"))) {
            return Text.f("etch.gleamVector.effect", extractFirstNumberOrDefault(effect, 8));
        }
        if (cleanName.contains(Text.t("etch.quicksilverTrace.name"))) {
            return Text.f("etch.quicksilverTrace.effect", extractFirstNumberOrDefault(effect, 11));
        }
        if (cleanName.contains(Text.t("etch.resonantWard.name"))) {
            return Text.f("etch.resonantWard.effect", extractFirstNumberOrDefault(effect, 6));
        }
        if (cleanName.contains(Text.t("etch.venomLens.name"))) {
            // Venom Lens defaults to 24 when the text holds no integer.
            int percent = extractFirstNumberOrDefault(effect, 24);
            return Text.f("etch.venomLens.effect", percent);
        }
        if (cleanName.contains(Text.t("etch.sunderIndex.name"))) {
            return Text.f("etch.sunderIndex.effect", extractFirstNumberOrDefault(effect, 10));
        }
        if (cleanName.contains(Text.t("etch.afterimageThread.name"))) {
            return Text.f("etch.afterimageThread.effect", extractFirstNumberOrDefault(effect, 11));
        }
        // Unknown etch names keep their own text, with a literal {0} shown as "?". Other braces
        // stay.
        return effect.replace("{0}", "?");
    }

    /**
     * Gives a legendary item a natural etch when it has no permanent etch. Any other item, or
     * null, comes back unchanged rather than as null.
     */
    static GearItem addNaturalLegendaryEtch(Random rng, GearItem item) {
        if (item == null || item.rarity != Rarity.LEGENDARY || hasPermanentEtch(item)) {
            return item;
        }
        // The roll is not flagged as a second permanent etch, and its power is the rarity
        // multiplier floored at 1.
        EtchRoll etch = rollEtch(rng, item, false, Math.max(1, item.rarity.multiplier));
        return addEtchedStats(item, etch.name, etch.effect, etch.stats, item.rarity);
    }

    /**
     * The name overloads delegate to GearNamingService.displayName with as many base details as
     * the caller has.
     */
    static String gearName(String prefix, GearType type, String suffix, String etchedAffix) {
        return GearNamingService.displayName(prefix, type, suffix, etchedAffix);
    }

    static String gearName(String prefix, GearType type, PeripheralSlot slot, String suffix, String etchedAffix) {
        return GearNamingService.displayName(prefix, type, slot, suffix, etchedAffix);
    }

    static String gearName(String prefix, GearType type, CoreShape shape, PeripheralSlot slot, String suffix, String etchedAffix) {
        return GearNamingService.displayName(prefix, type, shape, slot, suffix, etchedAffix);
    }

    /**
     * Label for the item's base, taken from its type, core shape and peripheral slot.
     */
    static String gearBaseLabel(GearItem item) {
        return gearBaseLabel(item.type, item.coreShape, item.peripheralSlot);
    }

    static String gearBaseLabel(GearType type, PeripheralSlot slot) {
        return gearBaseLabel(type, null, slot);
    }

    /**
     * The most specific label wins: the slot for a slotted peripheral, the shape for a shaped
     * core, otherwise the type label. A slot on a core or a shape on a peripheral is ignored.
     */
    static String gearBaseLabel(GearType type, CoreShape coreShape, PeripheralSlot slot) {
        if (type == GearType.PERIPHERAL && slot != null) {
            return slot.label;
        }
        if (type == GearType.CORE && coreShape != null) {
            return coreShape.label;
        }
        return type.label;
    }

    /**
     * Rerolls each unsealed affix side. A sealed side is copied back from the item. Otherwise a
     * chance roll may blank the side, or a new affix is rolled from the item's dominant affinity,
     * rarity, type, slot and item level. All prefix draws happen before the suffix's.
     */
    private static GearItem rerollAffixes(Random rng, GearItem i, int areaScale) {
        Affinity affinity = dominantGearAffinity(i);
        // Blank chances fall by 0.025 per areaScale, with a floor of 0.03. At areaScale 1 they are
        // 0.115 and 0.135. The prefix chance reaches the floor from areaScale 5 and the suffix
        // chance from areaScale 6.
        double removeName = Math.max(0.03, 0.14 - areaScale * 0.025);
        double removeDesc = Math.max(0.03, 0.16 - areaScale * 0.025);
        GearNamePart prefix = i.prefixSealed ? prefixPart(i)
            : rng.nextDouble() < removeName ? GearNamePart.nonePrefix()
            : rollPrefix(rng, affinity, i.rarity, i.type, i.peripheralSlot, i.itemLevel);
        GearNamePart suffix = i.suffixSealed ? suffixPart(i)
            : rng.nextDouble() < removeDesc ? GearNamePart.noneSuffix()
            : rollSuffix(rng, i.type, i.peripheralSlot, i.rarity, i.itemLevel);
        // Sealed sides pass through as prefixPart or suffixPart copies. replaceAffixes sees these
        // as unchanged, so their seals survive.
        return replaceAffixes(i, prefix, suffix, i.rarity, null);
    }

    /**
     * Rerolls base stats under a uniformly random affinity, not the item's current one, and keeps
     * affixes, etch and seals. The item's color becomes that affinity's color unless a dye lattice
     * sets it during the rebuild.
     */
    private static GearItem rerollBaseStats(Random rng, GearItem i, int areaScale) {
        Affinity affinity = Affinity.values()[rng.nextInt(Affinity.values().length)];
        GearNamePart base = rollBaseStats(rng, i.type, i.coreShape, i.peripheralSlot, i.rarity, i.itemLevel, affinity, areaScale);
        GearNamePart prefix = prefixPart(i);
        GearNamePart suffix = suffixPart(i);
        // The effect is normalized once and reused for both the stored text and the etched part.
        String effect = normalizedEtchedEffect(i.etchedAffix, i.etchedEffect);
        GearNamePart etched = etchedPart(i, effect);
        return buildGearCopyWithBase(i, i.rarity, base, prefix, suffix, i.etchedAffix, effect, etched, affinity.color);
    }

    /**
     * Rolls base stats. A primary value scaled by level, rarity and areaScale goes into the
     * identity color, and a core shape or peripheral slot adds cooldown and movement speed.
     * Physical, magic, max Shape and max Color are always 0 here. Peripherals also get a defense
     * profile as metadata, and the part then goes through GearRollRangeService.rollBase with the
     * power.
     */
    static GearNamePart rollBaseStats(Random rng, GearType type, CoreShape coreShape, PeripheralSlot slot, Rarity rarity, int power, Affinity affinity, int areaScale) {
        int level = Math.max(1, power);
        double quality = offensiveRarityScale(rarity);
        int scale = Math.max(1, rarity.multiplier);
        int baseScale = Math.max(1, level / 5 + areaScale);
        PrimaryStat identity = preferredBaseStat(type, coreShape, slot, affinity);
        // For a rarity with multiplier 2 at level 24 and areaScale 1, this is 2 + 2 + 0 plus
        // nextInt(4), so 4 to 7. The bound is floored at 1, so nextInt never receives zero.
        int primary = Math.max(1, scale + level / 12 + areaScale / 2 + rng.nextInt(Math.max(1, scale + level / 18 + 1)));

        int red = 0;
        int green = 0;
        int blue = 0;
        int yellow = 0;
        if (type == GearType.CORE) {
            // Cores scale primary by 1.35 from level 20 and by 1.15 below, rounded and floored at
            // 1, so 7 becomes 9 at level 24. Circle cores switch to PRISMATIC here, overriding
            // preferredBaseStat.
            primary = Math.max(1, (int) Math.round(primary * (level >= 20 ? 1.35 : 1.15)));
            if (coreShape == CoreShape.CIRCLE) {
                identity = PrimaryStat.PRISMATIC;
            }
        } else {
            // Non-cores use 0.95 only when slotted at level 20 or more, else 0.62, so 7 becomes 7
            // or 4.
            primary = Math.max(1, (int) Math.round(primary * (level >= 20 && slot != null ? 0.95 : 0.62)));
        }
        double cooldown = 0.0;
        double speed = 0.0;
        // A single-color identity puts all of primary into that color. PRISMATIC, or any other
        // value, splits it so each color gets primary / 2, at least 1; a primary of 9 gives 4 to
        // each.
        switch (identity) {
            case RED -> red = primary;
            case GREEN -> green = primary;
            case BLUE -> blue = primary;
            case YELLOW -> yellow = primary;
            default -> {
                red = Math.max(1, primary / 2);
                green = Math.max(1, primary / 2);
                blue = Math.max(1, primary / 2);
                yellow = Math.max(1, primary / 2);
            }
        }
        int physical = 0;
        int magic = 0;
        int shape = 0;
        int colorPool = 0;
        if (type == GearType.CORE && coreShape != null) {
            // Core scale grows with rarity, level and areaScale. Multiplier 2, level 24 and
            // areaScale 1 give 2 + 23/22 + 0.2 ≈ 3.25, so a Hexagon gets 0.0025 + 3.25 × 0.0014 ≈
            // 0.0070 cooldown.
            double coreScale = Math.max(1, scale) + Math.max(0, level - 1) / 22.0 + areaScale * 0.2;
            switch (coreShape) {
                case CIRCLE -> {
                    cooldown += 0.0015 + coreScale * 0.0007;
                    speed += 0.0025 + coreScale * 0.0010;
                }
                // Pentagon's fixed term scales with the rarity multiplier instead of being a
                // constant.
                case PENTAGON -> cooldown += 0.0035 * scale + coreScale * 0.0008;
                case HEXAGON -> cooldown += 0.0025 + coreScale * 0.0014;
                case STAR -> {
                    cooldown += 0.0010 + coreScale * 0.0005;
                    speed += 0.0060 + coreScale * 0.0020;
                }
                case OCTAGON -> speed += 0.0040 + coreScale * 0.0016;
            }
        }
        if (type == GearType.PERIPHERAL && slot != null) {
            // Same idea for slots, with a gentler level term and 0.25 per areaScale. The same
            // inputs give about 3.21, so a Vertex gets 0.014 + 3.21 × 0.0035 ≈ 0.025 movement
            // speed.
            double peripheralScale = Math.max(1, scale) + Math.max(0, level - 1) / 24.0 + areaScale * 0.25;
            switch (slot) {
                case VERTEX -> speed += 0.0140 + peripheralScale * 0.0035;
                case VECTOR -> {
                    cooldown += 0.0025 + peripheralScale * 0.0010;
                    speed += 0.0080 + peripheralScale * 0.0025;
                }
                case ARC -> cooldown += 0.0045 + peripheralScale * 0.0015;
                case CHORD -> cooldown += 0.0020 + peripheralScale * 0.0008;
            }
        }
        // The label stays blank so the base never adds to the name. The description is the
        // Foundation Prism text.
        GearNamePart base = new GearNamePart("", Text.t("gearmod.foundationPrism.description"), red, green, blue, yellow,
            physical, magic, shape, colorPool, 0, 0, cooldown, speed);
        // The defense profile is rolled before rollBase, so its draws come first. Non-peripherals
        // pass the plain part.
        return GearRollRangeService.rollBase(
            rng,
            type == GearType.PERIPHERAL ? base.withMetadata(PeripheralDefenseProfile.roll(rng, slot, rarity, power)) : base,
            power
        );
    }

    /**
     * A null item or part has identity COMMON and value 0. Otherwise these read the four base
     * colors.
     */
    static PrimaryStat baseIdentity(GearItem item) {
        return item == null
            ? PrimaryStat.COMMON
            : baseIdentity(item.baseRed, item.baseGreen, item.baseBlue, item.baseYellow);
    }

    static PrimaryStat baseIdentity(GearNamePart part) {
        return part == null
            ? PrimaryStat.COMMON
            : baseIdentity(part.red, part.green, part.blue, part.yellow);
    }

    static int baseIdentityValue(GearItem item) {
        return item == null
            ? 0
            : baseIdentityValue(item.baseRed, item.baseGreen, item.baseBlue, item.baseYellow);
    }

    static int baseIdentityValue(GearNamePart part) {
        return part == null
            ? 0
            : baseIdentityValue(part.red, part.green, part.blue, part.yellow);
    }

    /**
     * An item whose base has no positive color needs no attunement.
     */
    static int attunementRequirement(GearItem item) {
        return item == null || baseIdentity(item) == PrimaryStat.COMMON
            ? 0
            : attunementRequirement(item.itemLevel, item.rarity);
    }

    /**
     * The requirement is 4, plus one per 12 item levels, plus two per rarity ordinal, and at least
     * 4. Level 30 with a rarity of ordinal 2 gives 4 + 2 + 4 = 10. A null rarity adds nothing, and
     * a negative level counts as 0.
     */
    static int attunementRequirement(int itemLevel, Rarity rarity) {
        int rarityBonus = rarity == null ? 0 : rarity.ordinal() * 2;
        return Math.max(4, 4 + Math.max(0, itemLevel) / 12 + rarityBonus);
    }

    /**
     * The bonus applies only when attuned and the item has a color identity.
     */
    static int attunementBonus(GearItem item, boolean attuned) {
        if (!attuned || item == null || baseIdentity(item) == PrimaryStat.COMMON) {
            return 0;
        }
        return attunementBonus(baseIdentityValue(item));
    }

    /**
     * A quarter of the top base color, rounded and at least 1. A value of 6 gives 2; 2 gives 1
     * because 0.5 rounds up; 1 gives 1 through the floor.
     */
    static int attunementBonus(int baseIdentityValue) {
        if (baseIdentityValue <= 0) {
            return 0;
        }
        return Math.max(1, (int) Math.round(baseIdentityValue * 0.25));
    }

    /**
     * The identity is the color holding the highest value. A tie at the top gives PRISMATIC, and a
     * top of 0 or less gives COMMON. Red 6 with blue 3 gives RED; red 5 with green 5 gives
     * PRISMATIC.
     */
    private static PrimaryStat baseIdentity(int red, int green, int blue, int yellow) {
        int top = baseIdentityValue(red, green, blue, yellow);
        if (top <= 0) {
            return PrimaryStat.COMMON;
        }
        int matches = 0;
        if (red == top) {
            matches++;
        }
        if (green == top) {
            matches++;
        }
        if (blue == top) {
            matches++;
        }
        if (yellow == top) {
            matches++;
        }
        if (matches > 1) {
            return PrimaryStat.PRISMATIC;
        }
        if (red == top) {
            return PrimaryStat.RED;
        }
        if (green == top) {
            return PrimaryStat.GREEN;
        }
        if (blue == top) {
            return PrimaryStat.BLUE;
        }
        return PrimaryStat.YELLOW;
    }

    /**
     * Highest of the four color values, which may be 0 or negative.
     */
    private static int baseIdentityValue(int red, int green, int blue, int yellow) {
        return Math.max(Math.max(red, green), Math.max(blue, yellow));
    }

    /**
     * The preferred color is a core shape's own stat unless that stat is PRISMATIC. Next comes a
     * slot's fixed color, then the affinity's color. A core with a PRISMATIC or missing shape
     * therefore falls back to the affinity.
     */
    private static PrimaryStat preferredBaseStat(GearType type, CoreShape coreShape, PeripheralSlot slot, Affinity affinity) {
        if (type == GearType.CORE && coreShape != null && coreShape.preferredStat != PrimaryStat.PRISMATIC) {
            return coreShape.preferredStat;
        }
        if (type == GearType.PERIPHERAL && slot != null) {
            return switch (slot) {
                case VERTEX -> PrimaryStat.RED;
                case VECTOR -> PrimaryStat.YELLOW;
                case ARC -> PrimaryStat.BLUE;
                case CHORD -> PrimaryStat.GREEN;
            };
        }
        return switch (affinity) {
            case PHYSICAL -> PrimaryStat.RED;
            case VITAL -> PrimaryStat.GREEN;
            case MAGIC -> PrimaryStat.BLUE;
            case HYBRID -> PrimaryStat.YELLOW;
        };
    }

    /**
     * Delegates to the current GearEtchCatalog.
     */
    private static EtchRoll rollEtch(Random rng, GearItem item, boolean secondPermanentEtch, int power) {
        return GearEtchCatalog.current().roll(rng, item, secondPermanentEtch, power);
    }

    /**
     * Adds one dye when the lattice accepts it at the item's level, otherwise returns null. Base,
     * affixes, etch, color and seals are copied. The rebuild then compiles structural stats from
     * the new lattice, and since the lattice is no longer empty, it takes name and color from
     * GearStructuralDyeService.
     */
    static GearItem applyDye(GearItem item, GearModType dyeType) {
        if (item == null || dyeType == null || !item.dyeLattice().canAdd(dyeType, item.itemLevel)) {
            return null;
        }
        GearNamePart basePart = basePart(item);
        return buildGearCopyWithBase(
            item,
            item.rarity,
            basePart,
            prefixPart(item),
            suffixPart(item),
            item.etchedAffix,
            normalizedEtchedEffect(item.etchedAffix, item.etchedEffect),
            etchedPart(item, normalizedEtchedEffect(item.etchedAffix, item.etchedEffect)),
            item.color,
            item.prefixSealed,
            item.suffixSealed,
            item.dyeLattice().add(dyeType)
        );
    }

    /**
     * Removes one dye chosen with the Random. Returns null when there is no dye.
     */
    static GearItem removeRandomDye(Random rng, GearItem item) {
        if (item == null || item.dyeLattice().isEmpty()) {
            return null;
        }
        GearDyeLattice lattice = item.dyeLattice().removeRandom(rng);
        // When the last dye goes, clearDyes resets the color to the fixed grey. The item's old
        // lattice was non-empty, so clearDyes' own check passes.
        if (lattice.isEmpty()) {
            return clearDyes(item);
        }
        return buildGearCopyWithBase(
            item,
            item.rarity,
            basePart(item),
            prefixPart(item),
            suffixPart(item),
            item.etchedAffix,
            normalizedEtchedEffect(item.etchedAffix, item.etchedEffect),
            etchedPart(item, normalizedEtchedEffect(item.etchedAffix, item.etchedEffect)),
            item.color,
            item.prefixSealed,
            item.suffixSealed,
            lattice
        );
    }

    /**
     * Drops every dye and sets the fixed grey color. With the lattice empty, the rebuild names the
     * item from its affixes again. An item with no dyes gives null.
     */
    static GearItem clearDyes(GearItem item) {
        if (item == null || item.dyeLattice().isEmpty()) {
            return null;
        }
        GearNamePart basePart = basePart(item);
        return buildGearCopyWithBase(
            item,
            item.rarity,
            basePart,
            prefixPart(item),
            suffixPart(item),
            item.etchedAffix,
            normalizedEtchedEffect(item.etchedAffix, item.etchedEffect),
            etchedPart(item, normalizedEtchedEffect(item.etchedAffix, item.etchedEffect)),
            new Color(164, 174, 184),
            item.prefixSealed,
            item.suffixSealed,
            GearDyeLattice.EMPTY
        );
    }

    /**
     * Writes a family affix into the first open side, in this order: blank prefix, blank suffix,
     * unsealed prefix, unsealed suffix. With both sides filled and sealed it returns null. The
     * other side is passed as null, so replaceAffixes keeps it and its seal.
     */
    private static GearItem applyFamilyAffix(Random rng, GearItem item, GearModType type, int power) {
        if (item.prefix.isBlank()) {
            return replaceAffixes(item, familyAffixPart(rng, type, power, true), null, item.rarity, null);
        }
        if (item.suffix.isBlank()) {
            return replaceAffixes(item, null, familyAffixPart(rng, type, power, false), item.rarity, null);
        }
        if (!item.prefixSealed) {
            return replaceAffixes(item, familyAffixPart(rng, type, power, true), null, item.rarity, null);
        }
        if (!item.suffixSealed) {
            return replaceAffixes(item, null, familyAffixPart(rng, type, power, false), item.rarity, null);
        }
        return null;
    }

    /**
     * Uniform pick among the three templates for the type and side. The power argument is used as
     * the scale.
     */
    private static GearNamePart familyAffixPart(Random rng, GearModType type, int scale, boolean prefix) {
        GearNamePart[] choices = familyAffixParts(type, scale, prefix);
        return choices[rng.nextInt(choices.length)];
    }

    /**
     * Three templates per dye color and side. The two sides share stats and effect keys and differ
     * only in the label key, so a family affix rolls the same numbers as a prefix or a suffix. Any
     * type other than the red, green and blue dyes gets the yellow set.
     */
    private static GearNamePart[] familyAffixParts(GearModType type, int scale, boolean prefix) {
        if (type == GearModType.RED_DYE) {
            return prefix ? new GearNamePart[] {
                new GearNamePart(Text.t("gearmod.result.red.prefix.0"), Text.t("gearmod.result.red.effect.0"), scale + 1, 0, 0, 0, scale * 3, 0, 0, 0, 0, 0, 0.0),
                new GearNamePart(Text.t("gearmod.result.red.prefix.1"), Text.t("gearmod.result.red.effect.1"), 0, 0, 0, 0, scale * 7, 0, 0, 0, 0, 0, 0.0),
                new GearNamePart(Text.t("gearmod.result.red.prefix.2"), Text.t("gearmod.result.red.effect.2"), scale + 2, 0, 0, 0, scale * 2, 0, scale * 2, 0, 0, 0, 0.0)
            } : new GearNamePart[] {
                new GearNamePart(Text.t("gearmod.result.red.suffix.0"), Text.t("gearmod.result.red.effect.0"), scale + 1, 0, 0, 0, scale * 3, 0, 0, 0, 0, 0, 0.0),
                new GearNamePart(Text.t("gearmod.result.red.suffix.1"), Text.t("gearmod.result.red.effect.1"), 0, 0, 0, 0, scale * 7, 0, 0, 0, 0, 0, 0.0),
                new GearNamePart(Text.t("gearmod.result.red.suffix.2"), Text.t("gearmod.result.red.effect.2"), scale + 2, 0, 0, 0, scale * 2, 0, scale * 2, 0, 0, 0, 0.0)
            };
        }
        if (type == GearModType.GREEN_DYE) {
            return prefix ? new GearNamePart[] {
                new GearNamePart(Text.t("gearmod.result.green.prefix.0"), Text.t("gearmod.result.green.effect.0"), 0, scale + 2, 0, 0, 0, 0, scale * 5, 0, 0, 0, 0.0),
                new GearNamePart(Text.t("gearmod.result.green.prefix.1"), Text.t("gearmod.result.green.effect.1"), 0, scale + 1, 0, 0, 0, 0, scale * 4, scale * 2, 0, 0, 0.0),
                new GearNamePart(Text.t("gearmod.result.green.prefix.2"), Text.t("gearmod.result.green.effect.2"), 0, scale + 2, 0, 0, scale * 2, 0, scale * 3, 0, 0, 0, 0.0)
            } : new GearNamePart[] {
                new GearNamePart(Text.t("gearmod.result.green.suffix.0"), Text.t("gearmod.result.green.effect.0"), 0, scale + 2, 0, 0, 0, 0, scale * 5, 0, 0, 0, 0.0),
                new GearNamePart(Text.t("gearmod.result.green.suffix.1"), Text.t("gearmod.result.green.effect.1"), 0, scale + 1, 0, 0, 0, 0, scale * 4, scale * 2, 0, 0, 0.0),
                new GearNamePart(Text.t("gearmod.result.green.suffix.2"), Text.t("gearmod.result.green.effect.2"), 0, scale + 2, 0, 0, scale * 2, 0, scale * 3, 0, 0, 0, 0.0)
            };
        }
        if (type == GearModType.BLUE_DYE) {
            return prefix ? new GearNamePart[] {
                new GearNamePart(Text.t("gearmod.result.blue.prefix.0"), Text.t("gearmod.result.blue.effect.0"), 0, 0, scale + 1, 0, 0, scale * 3, 0, scale * 2, 0, 0, 0.0),
                new GearNamePart(Text.t("gearmod.result.blue.prefix.1"), Text.t("gearmod.result.blue.effect.1"), 0, 0, 0, 0, 0, scale * 7, 0, scale, 0, 0, 0.0),
                new GearNamePart(Text.t("gearmod.result.blue.prefix.2"), Text.t("gearmod.result.blue.effect.2"), 0, 0, scale + 1, 0, 0, scale * 2, 0, scale * 2, 0, 0, 0.003 * scale)
            } : new GearNamePart[] {
                new GearNamePart(Text.t("gearmod.result.blue.suffix.0"), Text.t("gearmod.result.blue.effect.0"), 0, 0, scale + 1, 0, 0, scale * 3, 0, scale * 2, 0, 0, 0.0),
                new GearNamePart(Text.t("gearmod.result.blue.suffix.1"), Text.t("gearmod.result.blue.effect.1"), 0, 0, 0, 0, 0, scale * 7, 0, scale, 0, 0, 0.0),
                new GearNamePart(Text.t("gearmod.result.blue.suffix.2"), Text.t("gearmod.result.blue.effect.2"), 0, 0, scale + 1, 0, 0, scale * 2, 0, scale * 2, 0, 0, 0.003 * scale)
            };
        }
        // Yellow template 0 adds scale to every color and pool stat, with one extra Yellow.
        // Template 2 adds movement speed of 0.010 + 0.004 per scale, which is 0.018 at scale 2.
        return prefix ? new GearNamePart[] {
            new GearNamePart(Text.t("gearmod.result.yellow.prefix.0"), Text.t("gearmod.result.yellow.effect.0"), scale, scale, scale, scale + 1, scale, scale, scale, scale, 0, 0, 0.0),
            new GearNamePart(Text.t("gearmod.result.yellow.prefix.1"), Text.t("gearmod.result.yellow.effect.1"), 0, 0, scale, scale + 2, 0, scale * 2, 0, scale, 0, 0, 0.004 * scale),
            new GearNamePart(Text.t("gearmod.result.yellow.prefix.2"), Text.t("gearmod.result.yellow.effect.2"), 0, 0, 0, scale + 2, 0, 0, 0, 0, 0, 0, 0.0, 0.010 + scale * 0.004)
        } : new GearNamePart[] {
            new GearNamePart(Text.t("gearmod.result.yellow.suffix.0"), Text.t("gearmod.result.yellow.effect.0"), scale, scale, scale, scale + 1, scale, scale, scale, scale, 0, 0, 0.0),
            new GearNamePart(Text.t("gearmod.result.yellow.suffix.1"), Text.t("gearmod.result.yellow.effect.1"), 0, 0, scale, scale + 2, 0, scale * 2, 0, scale, 0, 0, 0.004 * scale),
            new GearNamePart(Text.t("gearmod.result.yellow.suffix.2"), Text.t("gearmod.result.yellow.effect.2"), 0, 0, 0, scale + 2, 0, 0, 0, 0, 0, 0, 0.0, 0.010 + scale * 0.004)
        };
    }

    /**
     * A permanent etch is found by either the localized permanent prefix or the literal word
     * Permanent at the start of the name.
     */
    private static boolean hasPermanentEtch(GearItem item) {
        return item.etchedAffix != null && (item.etchedAffix.startsWith(Text.t("etch.permanentPrefix")) || item.etchedAffix.startsWith("Permanent"));
    }

    /**
     * True only when both labels are non-null and non-blank.
     */
    private static boolean hasBothAffixes(GearItem item) {
        return item != null && item.prefix != null && !item.prefix.isBlank()
            && item.suffix != null && !item.suffix.isBlank();
    }

    /**
     * Maps the four dye types to their affix families; everything else is NONE.
     */
    private static AffixFamily familyForGearMod(GearModType type) {
        if (type == GearModType.RED_DYE) {
            return AffixFamily.RED;
        }
        if (type == GearModType.GREEN_DYE) {
            return AffixFamily.GREEN;
        }
        if (type == GearModType.BLUE_DYE) {
            return AffixFamily.BLUE;
        }
        if (type == GearModType.YELLOW_DYE) {
            return AffixFamily.YELLOW;
        }
        return AffixFamily.NONE;
    }

    /**
     * Sealable means filled and not yet sealed, so the count is 0 to 2.
     */
    private static int sealableAffixCount(GearItem item) {
        int count = 0;
        if (!item.prefix.isBlank() && !item.prefixSealed) {
            count++;
        }
        if (!item.suffix.isBlank() && !item.suffixSealed) {
            count++;
        }
        return count;
    }

    /**
     * Writable means blank or unsealed, so a blank side counts even if its sealed flag is set.
     */
    private static int writableAffixCount(GearItem item) {
        int count = 0;
        if (item.prefix.isBlank() || !item.prefixSealed) {
            count++;
        }
        if (item.suffix.isBlank() || !item.suffixSealed) {
            count++;
        }
        return count;
    }

    /**
     * Seals one sealable side. If only one side is sealable, that side is chosen. If both are,
     * nextInt(2) picks the prefix on 0, and that draw happens only in this case.
     */
    private static GearItem sealRandomAffix(Random rng, GearItem item) {
        int sealable = sealableAffixCount(item);
        if (sealable <= 0) {
            return null;
        }
        boolean sealPrefix = !item.prefix.isBlank() && !item.prefixSealed
            && (item.suffix.isBlank() || item.suffixSealed || rng.nextInt(sealable) == 0);
        // When sealPrefix is false the suffix is sealed. A positive sealable count then means the
        // suffix is the sealable side. The OR keeps existing seals.
        return buildGearCopy(
            item,
            item.rarity,
            prefixPart(item),
            suffixPart(item),
            item.etchedAffix,
            normalizedEtchedEffect(item.etchedAffix, item.etchedEffect),
            etchedPart(item, normalizedEtchedEffect(item.etchedAffix, item.etchedEffect)),
            sealPrefix || item.prefixSealed,
            !sealPrefix || item.suffixSealed
        );
    }

    /**
     * Classifies one affix side by keywords in its lowercased label. The families are checked red,
     * green, blue, yellow, so the first family with a match wins. Locale.ROOT keeps lowercasing
     * independent of the default locale. Labels with no keyword fall back to that side's stats, so
     * Rupturing, with physical above magic, reads as RED.
     */
    private static AffixFamily affixFamily(GearItem item, boolean prefix) {
        String label = prefix ? item.prefix : item.suffix;
        if (label == null || label.isBlank()) {
            return AffixFamily.NONE;
        }
        String l = label.toLowerCase(Locale.ROOT);
        if (l.contains("red") || l.contains("serrated") || l.contains("weighted") || l.contains("crimson")
            || l.contains("pressure") || l.contains("impact") || l.contains("mass")) {
            return AffixFamily.RED;
        }
        if (l.contains("green") || l.contains("living") || l.contains("verdant") || l.contains("rooted")
            || l.contains("blooming") || l.contains("growth") || l.contains("warded") || l.contains("bulwark")) {
            return AffixFamily.GREEN;
        }
        if (l.contains("blue") || l.contains("lensed") || l.contains("lens") || l.contains("lucid")
            || l.contains("lucidity") || l.contains("singing") || l.contains("azure") || l.contains("viridian")
            || l.contains("flow") || l.contains("refraction") || l.contains("inner star")) {
            return AffixFamily.BLUE;
        }
        if (l.contains("yellow") || l.contains("thread") || l.contains("gilded") || l.contains("fated")
            || l.contains("fate") || l.contains("prism") || l.contains("bright") || l.contains("echoes")
            || l.contains("quickening") || l.contains("quick hands") || l.contains("fleet") || l.contains("momentum")) {
            return AffixFamily.YELLOW;
        }
        int physical = prefix ? item.prefixPhysical : item.suffixPhysical;
        int magic = prefix ? item.prefixMagic : item.suffixMagic;
        int shape = prefix ? item.prefixMaxShape : item.suffixMaxShape;
        int color = prefix ? item.prefixMaxColor : item.suffixMaxColor;
        double cdr = prefix ? item.prefixCooldownReduction : item.suffixCooldownReduction;
        double speed = prefix ? item.prefixMovementSpeed : item.suffixMovementSpeed;
        return affixFamilyFromStats(physical, magic, shape, color, cdr, speed);
    }

    /**
     * Stat fallback: any cooldown or speed means YELLOW. Next, RED if physical beats magic and
     * reaches half of max Shape (at least 1). Then GREEN if shape beats physical and reaches
     * color, then BLUE for any magic or color, otherwise NONE. Physical 4 with shape 10 fails RED
     * (4 < 5) and gives GREEN.
     */
    private static AffixFamily affixFamilyFromStats(int physical, int magic, int shape, int color, double cdr, double speed) {
        if (cdr > 0.0 || speed > 0.0) {
            return AffixFamily.YELLOW;
        }
        if (physical > magic && physical >= Math.max(1, shape / 2)) {
            return AffixFamily.RED;
        }
        if (shape > physical && shape >= color) {
            return AffixFamily.GREEN;
        }
        if (magic > 0 || color > 0) {
            return AffixFamily.BLUE;
        }
        return AffixFamily.NONE;
    }

    /**
     * Scores each affinity across all four stat sources. Color points weigh 5 (yellow weighs 6),
     * plus physical for red, magic and half of max Color for blue, and max Shape for green. Yellow
     * wins ties with red and blue and needs only half of green: yellow 4 (24), red 3 (15) and
     * green 2 (10) give HYBRID. With every score 0 the red test passes, giving PHYSICAL.
     */
    private static Affinity dominantGearAffinity(GearItem i) {
        int red = (i.baseRed + i.prefixRed + i.suffixRed + i.etchedRed) * 5
            + i.basePhysical + i.prefixPhysical + i.suffixPhysical + i.etchedPhysical;
        int blue = (i.baseBlue + i.prefixBlue + i.suffixBlue + i.etchedBlue) * 5
            + i.baseMagic + i.prefixMagic + i.suffixMagic + i.etchedMagic
            + (i.baseMaxColor + i.prefixMaxColor + i.suffixMaxColor + i.etchedMaxColor) / 2;
        int green = (i.baseGreen + i.prefixGreen + i.suffixGreen + i.etchedGreen) * 5
            + i.baseMaxShape + i.prefixMaxShape + i.suffixMaxShape + i.etchedMaxShape;
        int yellow = (i.baseYellow + i.prefixYellow + i.suffixYellow + i.etchedYellow) * 6;
        if (yellow > 0 && yellow >= red && yellow >= blue && yellow >= green / 2) {
            return Affinity.HYBRID;
        }
        if (red >= blue && red >= green / 2) {
            return Affinity.PHYSICAL;
        }
        if (blue >= red && blue >= green / 2) {
            return Affinity.MAGIC;
        }
        return green > 0 ? Affinity.VITAL : Affinity.HYBRID;
    }

    /**
     * Swaps in new affix parts, where null means keep the current side. A side keeps its seal only
     * when it is unchanged (null or equal to the current part), was sealed and still has a label.
     * A replaced side comes out unsealed.
     */
    private static GearItem replaceAffixes(GearItem i, GearNamePart prefix, GearNamePart suffix, Rarity rarity, GearNamePart etched) {
        GearNamePart outPrefix = prefix == null ? prefixPart(i) : prefix;
        GearNamePart outSuffix = suffix == null ? suffixPart(i) : suffix;
        String effect = normalizedEtchedEffect(i.etchedAffix, i.etchedEffect);
        GearNamePart outEtched = etched == null ? etchedPart(i, effect) : etched;
        boolean sealPrefix = (prefix == null || sameAffixPart(prefix, prefixPart(i))) && i.prefixSealed && !outPrefix.label.isBlank();
        boolean sealSuffix = (suffix == null || sameAffixPart(suffix, suffixPart(i))) && i.suffixSealed && !outSuffix.label.isBlank();
        return buildGearCopy(i, rarity, outPrefix, outSuffix, i.etchedAffix, effect, outEtched, sealPrefix, sealSuffix);
    }

    /**
     * Compares labels, effects and every stat field, with doubles compared through Double.compare.
     * Runtime metadata is not compared, and a null argument gives false.
     */
    private static boolean sameAffixPart(GearNamePart a, GearNamePart b) {
        return a != null && b != null
            && a.label.equals(b.label)
            && a.effect.equals(b.effect)
            && a.red == b.red
            && a.green == b.green
            && a.blue == b.blue
            && a.yellow == b.yellow
            && a.physical == b.physical
            && a.magic == b.magic
            && a.maxShape == b.maxShape
            && a.maxColor == b.maxColor
            && a.skillPoints == b.skillPoints
            && a.activeSkillPoints == b.activeSkillPoints
            && Double.compare(a.cooldownReduction, b.cooldownReduction) == 0
            && Double.compare(a.movementSpeed, b.movementSpeed) == 0;
    }

    /**
     * Replaces the etch name, effect and stats, keeping affixes and seals. The rarity is passed
     * on, but the rebuild makes the item LEGENDARY whenever it has an affix label and an etch
     * name.
     */
    private static GearItem addEtchedStats(GearItem i, String name, String effect, GearNamePart etched, Rarity rarity) {
        return buildGearCopy(i, rarity, prefixPart(i), suffixPart(i), name, normalizedEtchedEffect(name, effect), etched, i.prefixSealed, i.suffixSealed);
    }

    /**
     * Keeps the item's current seals.
     */
    private static GearItem buildGearCopy(GearItem i, Rarity rarity, GearNamePart prefix, GearNamePart suffix, String etchedAffix, String etchedEffect, GearNamePart etched) {
        return buildGearCopy(i, rarity, prefix, suffix, etchedAffix, etchedEffect, etched, i.prefixSealed, i.suffixSealed);
    }

    /**
     * Rebuilds the base part from the item's stored base fields and metadata, and keeps the item's
     * color and lattice.
     */
    private static GearItem buildGearCopy(GearItem i, Rarity rarity, GearNamePart prefix, GearNamePart suffix, String etchedAffix, String etchedEffect, GearNamePart etched, boolean prefixSealed, boolean suffixSealed) {
        GearNamePart base = new GearNamePart("", "", i.baseRed, i.baseGreen, i.baseBlue, i.baseYellow,
            i.basePhysical, i.baseMagic, i.baseMaxShape, i.baseMaxColor, i.baseSkillPoints, i.baseActiveSkillPoints,
            i.baseCooldownReduction, i.baseMovementSpeed).withMetadata(i.baseRuntimeMetadata());
        return buildGearCopyWithBase(i, rarity, base, prefix, suffix, etchedAffix, etchedEffect, etched, i.color, prefixSealed, suffixSealed);
    }

    private static GearItem buildGearCopyWithBase(GearItem i, Rarity rarity, GearNamePart base, GearNamePart prefix, GearNamePart suffix, String etchedAffix, String etchedEffect, GearNamePart etched, Color color) {
        return buildGearCopyWithBase(i, rarity, base, prefix, suffix, etchedAffix, etchedEffect, etched, color, i.prefixSealed, i.suffixSealed);
    }

    private static GearItem buildGearCopyWithBase(GearItem i, Rarity rarity, GearNamePart base, GearNamePart prefix, GearNamePart suffix, String etchedAffix, String etchedEffect, GearNamePart etched, Color color, boolean prefixSealed, boolean suffixSealed) {
        return buildGearCopyWithBase(i, rarity, base, prefix, suffix, etchedAffix, etchedEffect, etched, color, prefixSealed, suffixSealed, i.dyeLattice());
    }

    /**
     * The rebuild that every crafting path ends in. GearStructuralDyeService.compile turns base
     * and lattice into structural stats, which are added to the base, prefix, suffix and etch
     * totals. Skill points and active skill points sum only base, prefix and suffix. The
     * constructor takes the name and identity fields, then the totals, then per-source values for
     * base, prefix, suffix and etch in that order.
     */
    private static GearItem buildGearCopyWithBase(GearItem i, Rarity rarity, GearNamePart base, GearNamePart prefix, GearNamePart suffix, String etchedAffix, String etchedEffect, GearNamePart etched, Color color, boolean prefixSealed, boolean suffixSealed, GearDyeLattice lattice) {
        String cleanEffect = normalizedEtchedEffect(etchedAffix, etchedEffect);
        // With both affix labels blank, the passed rarity is kept. Otherwise craftedRarity
        // recomputes it from labels and etch, so a reroll that blanks one side of an unetched rare
        // item drops it to UNCOMMON.
        Rarity itemRarity = prefix.label.isBlank() && suffix.label.isBlank()
            ? rarity
            : craftedRarity(prefix, suffix, etchedAffix);
        GearNamePart structural = GearStructuralDyeService.compile(i, base, lattice);
        int red = base.red + prefix.red + suffix.red + etched.red + structural.red;
        int green = base.green + prefix.green + suffix.green + etched.green + structural.green;
        int blue = base.blue + prefix.blue + suffix.blue + etched.blue + structural.blue;
        int yellow = base.yellow + prefix.yellow + suffix.yellow + etched.yellow + structural.yellow;
        int maxShape = base.maxShape + prefix.maxShape + suffix.maxShape + etched.maxShape + structural.maxShape;
        int maxColor = base.maxColor + prefix.maxColor + suffix.maxColor + etched.maxColor + structural.maxColor;
        int physical = base.physical + prefix.physical + suffix.physical + etched.physical + structural.physical;
        int magic = base.magic + prefix.magic + suffix.magic + etched.magic + structural.magic;
        int skillPoints = base.skillPoints + prefix.skillPoints + suffix.skillPoints;
        int activeSkillPoints = base.activeSkillPoints + prefix.activeSkillPoints + suffix.activeSkillPoints;
        double cooldownReduction = base.cooldownReduction + prefix.cooldownReduction + suffix.cooldownReduction + etched.cooldownReduction + structural.cooldownReduction;
        double movementSpeed = base.movementSpeed + prefix.movementSpeed + suffix.movementSpeed + etched.movementSpeed + structural.movementSpeed;
        // An empty lattice names the item from its affixes and etch. Any dye makes
        // GearStructuralDyeService supply both name and color, and the color argument is not used.
        String name = lattice.isEmpty()
            ? gearName(prefix.label, i.type, i.coreShape, i.peripheralSlot, suffix.label, etchedAffix)
            : GearStructuralDyeService.displayName(i, lattice, etchedAffix);
        Color identityColor = lattice.isEmpty() ? color : GearStructuralDyeService.displayColor(i, lattice);
        GearItem out = new GearItem(name,
            i.type, i.coreShape, i.peripheralSlot, itemRarity, identityColor, prefix.label, suffix.label, prefix.effect, suffix.effect,
            prefixSealed, suffixSealed, i.itemLevel, etchedAffix, cleanEffect,
            red, green, blue, yellow, maxShape, maxColor, physical, magic,
            skillPoints, activeSkillPoints, cooldownReduction, movementSpeed,
            base.red, base.green, base.blue, base.yellow, base.maxShape, base.maxColor, base.physical, base.magic,
            base.skillPoints, base.activeSkillPoints, base.cooldownReduction, base.movementSpeed,
            prefix.red, prefix.green, prefix.blue, prefix.yellow, prefix.maxShape, prefix.maxColor, prefix.physical,
            prefix.magic, prefix.skillPoints, prefix.activeSkillPoints, prefix.cooldownReduction, prefix.movementSpeed,
            suffix.red, suffix.green, suffix.blue, suffix.yellow, suffix.maxShape, suffix.maxColor, suffix.physical,
            suffix.magic, suffix.skillPoints, suffix.activeSkillPoints, suffix.cooldownReduction, suffix.movementSpeed,
            etched.red, etched.green, etched.blue, etched.yellow, etched.maxShape, etched.maxColor, etched.physical,
            etched.magic, etched.cooldownReduction, etched.movementSpeed);
        // Metadata, lattice and lattice slot are set after construction. The new item takes the
        // original's lattice slot.
        out.initializeRuntimeMetadata(base.runtimeMetadata, prefix.runtimeMetadata, suffix.runtimeMetadata, etched.runtimeMetadata);
        out.initializeDyeLattice(lattice);
        out.setLatticeSlot(i.latticeSlot());
        return out;
    }

    /**
     * Any non-blank etch name gives LEGENDARY. Otherwise two labels give RARE, one gives UNCOMMON
     * and none gives COMMON.
     */
    private static Rarity craftedRarity(GearNamePart prefix, GearNamePart suffix, String etchedAffix) {
        if (etchedAffix != null && !etchedAffix.isBlank()) {
            return Rarity.LEGENDARY;
        }
        int names = 0;
        if (prefix != null && prefix.label != null && !prefix.label.isBlank()) {
            names++;
        }
        if (suffix != null && suffix.label != null && !suffix.label.isBlank()) {
            names++;
        }
        if (names >= 2) {
            return Rarity.RARE;
        }
        return names == 1 ? Rarity.UNCOMMON : Rarity.COMMON;
    }

    /**
     * Snapshot of the stored prefix fields and metadata as a part. An unchanged prefix can then be
     * passed back into a rebuild and compared with sameAffixPart.
     */
    private static GearNamePart prefixPart(GearItem item) {
        return new GearNamePart(item.prefix, item.prefixEffect,
            item.prefixRed, item.prefixGreen, item.prefixBlue, item.prefixYellow,
            item.prefixPhysical, item.prefixMagic, item.prefixMaxShape, item.prefixMaxColor,
            item.prefixSkillPoints, item.prefixActiveSkillPoints,
            item.prefixCooldownReduction, item.prefixMovementSpeed).withMetadata(item.prefixRuntimeMetadata());
    }

    /**
     * The same snapshot for base stats, with blank label and effect.
     */
    private static GearNamePart basePart(GearItem item) {
        return new GearNamePart("", "",
            item.baseRed, item.baseGreen, item.baseBlue, item.baseYellow,
            item.basePhysical, item.baseMagic, item.baseMaxShape, item.baseMaxColor,
            item.baseSkillPoints, item.baseActiveSkillPoints,
            item.baseCooldownReduction, item.baseMovementSpeed).withMetadata(item.baseRuntimeMetadata());
    }

    /**
     * The same snapshot for the suffix side.
     */
    private static GearNamePart suffixPart(GearItem item) {
        return new GearNamePart(item.suffix, item.suffixEffect,
            item.suffixRed, item.suffixGreen, item.suffixBlue, item.suffixYellow,
            item.suffixPhysical, item.suffixMagic, item.suffixMaxShape, item.suffixMaxColor,
            item.suffixSkillPoints, item.suffixActiveSkillPoints,
            item.suffixCooldownReduction, item.suffixMovementSpeed).withMetadata(item.suffixRuntimeMetadata());
    }

    /**
     * Etch snapshot. A null name or effect becomes an empty string, and skill points are passed as
     * 0.
     */
    private static GearNamePart etchedPart(GearItem item, String effect) {
        return new GearNamePart(item.etchedAffix == null ? "" : item.etchedAffix, effect == null ? "" : effect,
            item.etchedRed, item.etchedGreen, item.etchedBlue, item.etchedYellow,
            item.etchedPhysical, item.etchedMagic, item.etchedMaxShape, item.etchedMaxColor, 0, 0,
            item.etchedCooldownReduction, item.etchedMovementSpeed).withMetadata(item.etchedRuntimeMetadata());
    }

    /**
     * Removes the localized permanent prefix and the literal word Permanent wherever they occur,
     * then trims. Null gives an empty string.
     */
    private static String normalizedEtchName(String etchedAffix) {
        if (etchedAffix == null) {
            return "";
        }
        return etchedAffix.replace(Text.t("etch.permanentPrefix"), "").replace("Permanent", "").trim();
    }

    /**
     * First integer in the text, or the fallback.
     */
    private static int extractFirstNumberOrDefault(String text, int fallback) {
        return extractNumberOrDefault(text, fallback, 0);
    }

    /**
     * Second integer in the text, or the fallback.
     */
    private static int extractSecondNumberOrDefault(String text, int fallback) {
        return extractNumberOrDefault(text, fallback, 1);
    }

    /**
     * Returns the match at targetIndex, counting from 0, of an optional minus sign followed by
     * digits. Null text, too few matches or a value outside int range give the fallback. For "Gain
     * 12% for 3s", index 0 is 12 and index 1 is 3.
     */
    private static int extractNumberOrDefault(String text, int fallback, int targetIndex) {
        if (text == null) {
            return fallback;
        }
        Matcher matcher = Pattern.compile("-?\\d+").matcher(text);
        int seen = 0;
        while (matcher.find()) {
            if (seen == targetIndex) {
                try {
                    return Integer.parseInt(matcher.group());
                } catch (NumberFormatException ignored) {
                    return fallback;
                }
            }
            seen++;
        }
        return fallback;
    }

}
