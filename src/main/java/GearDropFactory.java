import java.awt.Color;
import java.util.Random;

final class GearDropFactory {
    private GearDropFactory() {
    }

    static GearItem createGear(Random random, Enemy killedBy, Rarity forcedRarity, int biomeIndex, int luck, int rollCount) {
        return createGear(random, killedBy, forcedRarity, biomeIndex, luck, rollCount, 0.0);
    }

    /**
     * The Random passed in drives every roll, so a seeded generator reproduces the same item.
     * Roughly 32% of drops are cores and the rest are peripherals.
     */
    static GearItem createGear(Random random, Enemy killedBy, Rarity forcedRarity, int biomeIndex, int luck, int rollCount, double rarityRollBonus) {
        GearType type = random.nextDouble() < 0.32 ? GearType.CORE : GearType.PERIPHERAL;
        Rarity rarity = rollRarity(random, killedBy, biomeIndex, luck, rollCount, rarityRollBonus);
        // The forced rarity acts as a floor by enum ordinal. A higher rolled rarity is kept.
        if (rarity.ordinal() < forcedRarity.ordinal()) {
            rarity = forcedRarity;
        }
        int enemyLevel = Math.max(1, killedBy.level);
        // The biome adds at least 1, and an elite adds 2 more. For a level 10 elite in biome 7,
        // this gives 10 + max(1, 7/3) + 2 = 14.
        int itemLevel = Math.max(1, killedBy.level + Math.max(1, biomeIndex / 3) + (killedBy.elite ? 2 : 0));
        CoreShape coreShape = rollCoreShape(random, type, itemLevel, killedBy.affinity);
        PeripheralSlot peripheralSlot = rollPeripheralSlot(random, type);
        GearNamePart baseStats = GearAffixService.rollBaseStats(random, type, coreShape, peripheralSlot, rarity, itemLevel, killedBy.affinity, Math.max(0, enemyLevel / 14));
        // Both extra rolls start as the none prefix and none suffix. Each stat total below is
        // therefore the base stats plus these two parts, and the parts are also stored separately
        // in the constructor call.
        GearNamePart roll1 = GearNamePart.nonePrefix();
        GearNamePart roll2 = GearNamePart.noneSuffix();
        int red = baseStats.red + roll1.red + roll2.red;
        int green = baseStats.green + roll1.green + roll2.green;
        int blue = baseStats.blue + roll1.blue + roll2.blue;
        int yellow = baseStats.yellow + roll1.yellow + roll2.yellow;
        int maxShape = baseStats.maxShape + roll1.maxShape + roll2.maxShape;
        int maxColor = baseStats.maxColor + roll1.maxColor + roll2.maxColor;
        int physicalModifier = baseStats.physical + roll1.physical + roll2.physical;
        int magicModifier = baseStats.magic + roll1.magic + roll2.magic;
        int skillPointModifier = baseStats.skillPoints + roll1.skillPoints + roll2.skillPoints;
        int activeSkillPointModifier = baseStats.activeSkillPoints + roll1.activeSkillPoints + roll2.activeSkillPoints;
        double skillCooldownReductionModifier = baseStats.cooldownReduction + roll1.cooldownReduction + roll2.cooldownReduction;
        double movementSpeedModifier = baseStats.movementSpeed + roll1.movementSpeed + roll2.movementSpeed;
        String gearName = GearAffixService.gearName(roll1.label, type, coreShape, peripheralSlot, roll2.label, null);
        GearItem created = new GearItem(gearName, type, coreShape, peripheralSlot, rarity, new Color(164, 174, 184), roll1.label, roll2.label, roll1.effect, roll2.effect, false, false, itemLevel, null, null, red, green, blue, yellow, maxShape, maxColor, physicalModifier, magicModifier, skillPointModifier, activeSkillPointModifier, skillCooldownReductionModifier, movementSpeedModifier, baseStats.red, baseStats.green, baseStats.blue, baseStats.yellow, baseStats.maxShape, baseStats.maxColor, baseStats.physical, baseStats.magic, baseStats.skillPoints, baseStats.activeSkillPoints, baseStats.cooldownReduction, baseStats.movementSpeed, roll1.red, roll1.green, roll1.blue, roll1.yellow, roll1.maxShape, roll1.maxColor, roll1.physical, roll1.magic, roll1.skillPoints, roll1.activeSkillPoints, roll1.cooldownReduction, roll1.movementSpeed, roll2.red, roll2.green, roll2.blue, roll2.yellow, roll2.maxShape, roll2.maxColor, roll2.physical, roll2.magic, roll2.skillPoints, roll2.activeSkillPoints, roll2.cooldownReduction, roll2.movementSpeed, 0, 0, 0, 0, 0, 0, 0, 0, 0.0, 0.0);
        created.initializeRuntimeMetadata(baseStats.runtimeMetadata, roll1.runtimeMetadata, roll2.runtimeMetadata, GearRuntimeMetadata.EMPTY);
        // One dye per rarity ordinal step, capped at three. The first dye follows the killer's
        // affinity and the others are picked at random.
        int dyeCount = Math.min(3, rarity.ordinal());
        for (int i = 0; i < dyeCount; i++) {
            // applyDye returns a new item, so the variable is replaced on each pass rather than
            // changed in place.
            created = GearAffixService.applyDye(created, i == 0 ? dyeForAffinity(killedBy.affinity) : randomDye(random));
        }
        return GearAffixService.addNaturalLegendaryEtch(random, created);
    }

    static GearItem commonBase(CoreShape shape, PeripheralSlot slot, int level) {
        GearType type = shape == null ? GearType.PERIPHERAL : GearType.CORE;
        // The fixed seed 731 makes the same shape, slot and level always produce identical base
        // stats. A null shape means the item is a peripheral.
        GearNamePart baseStats = GearAffixService.rollBaseStats(new Random(731), type, shape, slot, Rarity.COMMON, level, Affinity.HYBRID, 0);
        GearItem item = new GearItem(GearAffixService.gearName("", type, shape, slot, "", null), type, shape, slot, Rarity.COMMON, new Color(164, 174, 184), "", "", "", "", false, false, level, null, null, baseStats.red, baseStats.green, baseStats.blue, baseStats.yellow, baseStats.maxShape, baseStats.maxColor, baseStats.physical, baseStats.magic, baseStats.skillPoints, baseStats.activeSkillPoints, baseStats.cooldownReduction, baseStats.movementSpeed, baseStats.red, baseStats.green, baseStats.blue, baseStats.yellow, baseStats.maxShape, baseStats.maxColor, baseStats.physical, baseStats.magic, baseStats.skillPoints, baseStats.activeSkillPoints, baseStats.cooldownReduction, baseStats.movementSpeed, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.0, 0.0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.0, 0.0, 0, 0, 0, 0, 0, 0, 0, 0, 0.0, 0.0);
        item.initializeRuntimeMetadata(baseStats.runtimeMetadata, GearRuntimeMetadata.EMPTY, GearRuntimeMetadata.EMPTY, GearRuntimeMetadata.EMPTY);
        return item;
    }

    static GearItem createCacheGear(Random random, Affinity affinity, Rarity rarity, int biomeIndex, int luck, int rollCount) {
        return createCacheGear(random, affinity, rarity, biomeIndex, luck, rollCount, 0.0);
    }

    static GearItem createCacheGear(Random random, Affinity affinity, Rarity rarity, int biomeIndex, int luck, int rollCount, double rarityRollBonus) {
        int cacheLevel = Math.max(1, biomeIndex + 1);
        Enemy template = new Enemy(0, 0, 32, 0, 1.0, 0.0, cacheLevel, 0, ShapeChoice.SQUARE, affinity == null ? Affinity.HYBRID : affinity, false, 0.0);
        return createGear(random, template, rarity, biomeIndex, luck, rollCount, rarityRollBonus);
    }

    private static GearModType dyeForAffinity(Affinity affinity) {
        return switch (affinity) {
            case PHYSICAL -> GearModType.RED_DYE;
            case VITAL -> GearModType.GREEN_DYE;
            case MAGIC -> GearModType.BLUE_DYE;
            case HYBRID -> GearModType.YELLOW_DYE;
        };
    }

    private static GearModType randomDye(Random random) {
        GearModType[] dyes = {
                GearModType.RED_DYE,
                GearModType.GREEN_DYE,
                GearModType.BLUE_DYE,
                GearModType.YELLOW_DYE
        };
        return dyes[random.nextInt(dyes.length)];
    }

    /**
     * Weighted pick. Below level 20, circle weighs 5. The enemy's affinity lifts its matching
     * shape to 4, while the others keep 1.4, or 1.2 for star. For a level 10 MAGIC enemy the total
     * is 5 + 1.4 + 4 + 1.4 + 1.2 = 13, so a circle comes up about 38% of the time.
     */
    private static CoreShape rollCoreShape(Random random, GearType type, int itemLevel, Affinity enemyAffinity) {
        if (type != GearType.CORE) {
            return null;
        }
        double circle = itemLevel < 20 ? 5.0 : 2.0;
        double pentagon = enemyAffinity == Affinity.VITAL ? 4.0 : 1.4;
        double hexagon = enemyAffinity == Affinity.MAGIC ? 4.0 : 1.4;
        double octagon = enemyAffinity == Affinity.PHYSICAL ? 4.0 : 1.4;
        double star = enemyAffinity == Affinity.HYBRID ? 4.0 : 1.2;
        // From level 20, circle drops to 2 and every other shape gains 1.4, moving weight away
        // from circles.
        if (itemLevel >= 20) {
            pentagon += 1.4;
            hexagon += 1.4;
            octagon += 1.4;
            star += 1.4;
        }
        // The roll is shifted down by each weight in turn, and the first shape that takes it below
        // zero wins. STAR takes whatever is left.
        double roll = random.nextDouble() * (circle + pentagon + hexagon + octagon + star) - circle;
        if (roll < 0) {
            return CoreShape.CIRCLE;
        }
        roll -= pentagon;
        if (roll < 0) {
            return CoreShape.PENTAGON;
        }
        roll -= hexagon;
        if (roll < 0) {
            return CoreShape.HEXAGON;
        }
        roll -= octagon;
        if (roll < 0) {
            return CoreShape.OCTAGON;
        }
        return CoreShape.STAR;
    }

    private static PeripheralSlot rollPeripheralSlot(Random random, GearType type) {
        if (type != GearType.PERIPHERAL) {
            return null;
        }
        PeripheralSlot[] slots = PeripheralSlot.values();
        return slots[random.nextInt(slots.length)];
    }

    private static Rarity rollRarity(Random random, Enemy killedBy, int biomeIndex, int luck, int rollCount, double rarityRollBonus) {
        double safeLuck = Math.max(0, luck);
        // The bonus is clamped to between 0 and 2, giving a multiplier of 1 to 3. It scales only
        // the legendary and rare chances.
        double rollMultiplier = 1.0 + Math.max(0.0, Math.min(2.0, rarityRollBonus));
        // Before biome 10, the legendary chance is a flat 0.2% that no bonus changes.
        double legendary = biomeIndex < 10
                ? 0.002
                : Math.min(0.12, (0.006 + Math.max(0, biomeIndex - 10) * 0.0025 + safeLuck * 0.00045 + rollCount * 0.008 + (killedBy.elite ? 0.02 : 0)) * rollMultiplier);
        double rare = Math.min(0.38, (0.055 + Math.max(0, biomeIndex - 3) * 0.007 + safeLuck * 0.001 + rollCount * 0.026 + (killedBy.elite ? 0.085 : 0)) * rollMultiplier);
        // The caps add up to 0.12 + 0.38 + 0.46 = 0.96, so common always keeps at least a 4%
        // share.
        double uncommon = Math.min(0.46, 0.14 + biomeIndex * 0.006 + safeLuck * 0.0007 + (killedBy.elite ? 0.05 : 0));
        // One uniform roll is checked against cumulative bands. In biome 4 with no luck, rolls or
        // elite, the bands are 0.002 legendary, 0.062 rare and 0.164 uncommon. Common takes any
        // roll of 0.228 or above.
        double roll = random.nextDouble();
        if (roll < legendary) {
            return Rarity.LEGENDARY;
        }
        if (roll < legendary + rare) {
            return Rarity.RARE;
        }
        if (roll < legendary + rare + uncommon) {
            return Rarity.UNCOMMON;
        }
        return Rarity.COMMON;
    }
}
