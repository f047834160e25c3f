/*
 * Describes one piece of gear: identity, rarity, affix texts, and a final stat profile kept both
 * as totals and as separate base, prefix, suffix and etched contributions. The overloaded
 * constructors fill in defaults for what they omit, such as item level 1, no etch, unsealed
 * affixes or zero color stats, and chain down to one full constructor. That constructor also
 * resolves the core shape and the peripheral slot. Mutable state sits apart: runtime metadata
 * layers set after construction, a dye lattice whose compiled metadata forms a fifth layer, and a
 * bag lattice position.
 */
import java.awt.Color;

class GearItem {
    /**
     * Also feeds the inferred peripheral slot and the peripheral defense profile, so two
     * peripherals that differ only in name can get different slots.
     */
    final String name;
    final GearType type;
    /**
     * Set only for CORE gear (CIRCLE when none is given) and null for every other type.
     */
    final CoreShape coreShape;
    /**
     * Null for non-peripheral gear. For PERIPHERAL gear it is never null, because a missing slot
     * is inferred from name and item level.
     */
    final PeripheralSlot peripheralSlot;
    /**
     * Its ordinal drives sort order and scrap-drop chance in GearInventoryService, so the enum's
     * order matters.
     */
    final Rarity rarity;
    final Color color;
    /**
     * Affix display names; a null or blank prefix or suffix can never be marked sealed.
     */
    final String prefix;
    final String suffix;
    final String prefixEffect;
    final String suffixEffect;
    /**
     * True only when a seal was requested and the matching affix name is non-null and non-blank.
     */
    final boolean prefixSealed;
    final boolean suffixSealed;
    /**
     * The constructors do not clamp it; only the presentation factory raises it to at least 1. It
     * seeds peripheral slot inference and the defense profile.
     */
    final int itemLevel;
    /**
     * Both etch strings are null from the level-1 constructors, which take no etch parameters. The
     * other constructors store whatever the caller passes.
     */
    final String etchedAffix;
    final String etchedEffect;
    /**
     * Total stat values. The four color totals are zero whenever a constructor without color
     * parameters is used, since the chain inserts zeros for them.
     */
    final int red;
    final int green;
    final int blue;
    final int yellow;
    final int maxShape;
    final int maxColor;
    final int physical;
    final int magic;
    final int skillPoints;
    final int activeSkillPoints;
    /**
     * Fractional stats kept as doubles; the shortest constructor fixes movement speed at 0.0.
     */
    final double cooldownReduction;
    final double movementSpeed;
    /**
     * Base-layer contribution, stored as given; nothing checks that the layers add up to the
     * totals.
     */
    final int baseRed;
    final int baseGreen;
    final int baseBlue;
    final int baseYellow;
    final int baseMaxShape;
    final int baseMaxColor;
    final int basePhysical;
    final int baseMagic;
    final int baseSkillPoints;
    final int baseActiveSkillPoints;
    final double baseCooldownReduction;
    final double baseMovementSpeed;
    /**
     * Prefix-layer contribution, with the same twelve stats as the base layer.
     */
    final int prefixRed;
    final int prefixGreen;
    final int prefixBlue;
    final int prefixYellow;
    final int prefixMaxShape;
    final int prefixMaxColor;
    final int prefixPhysical;
    final int prefixMagic;
    final int prefixSkillPoints;
    final int prefixActiveSkillPoints;
    final double prefixCooldownReduction;
    final double prefixMovementSpeed;
    /**
     * Suffix-layer contribution, shaped like the prefix layer.
     */
    final int suffixRed;
    final int suffixGreen;
    final int suffixBlue;
    final int suffixYellow;
    final int suffixMaxShape;
    final int suffixMaxColor;
    final int suffixPhysical;
    final int suffixMagic;
    final int suffixSkillPoints;
    final int suffixActiveSkillPoints;
    final double suffixCooldownReduction;
    final double suffixMovementSpeed;
    /**
     * Etched-layer contribution. Unlike the other layers it has no skill point or active skill
     * point entries, so this layer carries none of those.
     */
    final int etchedRed;
    final int etchedGreen;
    final int etchedBlue;
    final int etchedYellow;
    final int etchedMaxShape;
    final int etchedMaxColor;
    final int etchedPhysical;
    final int etchedMagic;
    final double etchedCooldownReduction;
    final double etchedMovementSpeed;
    /**
     * For peripherals, the constructor replaces this with a defense profile, and
     * initializeRuntimeMetadata will not overwrite that profile with an empty base.
     */
    private GearRuntimeMetadata baseRuntimeMetadata = GearRuntimeMetadata.EMPTY;
    /**
     * Starts empty and is set only through initializeRuntimeMetadata, as are the suffix and etched
     * layers.
     */
    private GearRuntimeMetadata prefixRuntimeMetadata = GearRuntimeMetadata.EMPTY;
    private GearRuntimeMetadata suffixRuntimeMetadata = GearRuntimeMetadata.EMPTY;
    private GearRuntimeMetadata etchedRuntimeMetadata = GearRuntimeMetadata.EMPTY;
    /**
     * Derived from the lattice: only initializeDyeLattice assigns it, so it stays EMPTY until that
     * method runs.
     */
    private GearRuntimeMetadata dyeRuntimeMetadata = GearRuntimeMetadata.EMPTY;
    /**
     * The factory always sets this, but the constructors leave it EMPTY.
     */
    private GearDyeLattice dyeLattice = GearDyeLattice.EMPTY;
    /**
     * Position in the bag lattice. It is -1 until set, for example by GearInventoryService when
     * gear is moved into the bag.
     */
    private int latticeSlot = -1;

    /**
     * Build a presentation-only item without stats; etched items get
     * placeholder etch text.
     */
    static GearItem authoritativePresentationView(String name, GearType type, Rarity rarity,
            Color color, int itemLevel, boolean etched, GearDyeLattice lattice) {
        // Uses the constructor with level and etch but no peripheral slot, so a peripheral's slot
        // is inferred and its defense profile is built from the name and clamped level. All stats
        // are zero and the affix strings are empty, so nothing can be sealed. An item level of 0
        // or below becomes 1.
        GearItem gear = new GearItem(name, type, rarity, color, "", "", "", "",
                Math.max(1, itemLevel), etched ? "Etched" : null,
                etched ? "Authoritative presentation" : null,
                0, 0, 0, 0, 0, 0, 0.0, 0.0,
                0, 0, 0, 0, 0, 0, 0.0, 0.0,
                0, 0, 0, 0, 0, 0, 0.0, 0.0,
                0, 0, 0, 0, 0, 0, 0.0, 0.0,
                0, 0, 0, 0, 0.0, 0.0);
        // Runs after construction because the dye compiler receives the finished item.
        gear.initializeDyeLattice(lattice);
        return gear;
    }

    /** Item level 1; the given stats count both as totals and as base stats. */
    GearItem(String name, GearType type, Rarity rarity, Color color, String prefix,
             String suffix, String prefixEffect, String suffixEffect, int maxShape, int maxColor,
             int physical, int magic, int skillPoints, int activeSkillPoints, double cooldownReduction) {
        // Delegates with no peripheral slot, unsealed affixes, level 1, null etch strings and
        // movement speed 0.0. All prefix, suffix and etched stats are zero, and the color stats
        // become zero further down the chain.
        this(name, type, null, rarity, color, prefix, suffix, prefixEffect, suffixEffect, false, false, 1,
                null, null, maxShape, maxColor, physical, magic, skillPoints, activeSkillPoints, cooldownReduction,
                0.0, maxShape, maxColor, physical, magic, skillPoints, activeSkillPoints, cooldownReduction, 0.0,
                0, 0, 0, 0, 0, 0, 0.0, 0.0,
                0, 0, 0, 0, 0, 0, 0.0, 0.0,
                0, 0, 0, 0, 0.0, 0.0);
    }

    /** Non-etched constructor at item level 1. */
    GearItem(String name, GearType type, Rarity rarity, Color color, String prefix,
             String suffix, String prefixEffect, String suffixEffect, int maxShape, int maxColor,
             int physical, int magic, int skillPoints, int activeSkillPoints,
             double cooldownReduction, double movementSpeed, int baseMaxShape,
             int baseMaxColor, int basePhysical, int baseMagic, int baseSkillPoints,
             int baseActiveSkillPoints, double baseCooldownReduction, double baseMovementSpeed,
             int prefixMaxShape, int prefixMaxColor, int prefixPhysical, int prefixMagic,
             int prefixSkillPoints, int prefixActiveSkillPoints, double prefixCooldownReduction,
             double prefixMovementSpeed, int suffixMaxShape, int suffixMaxColor,
             int suffixPhysical, int suffixMagic, int suffixSkillPoints,
             int suffixActiveSkillPoints, double suffixCooldownReduction, double suffixMovementSpeed) {
        // Fixes level 1, unsealed affixes and null etch strings, and zeroes every etched stat. The
        // peripheral slot is left null for inference.
        this(name, type, null, rarity, color, prefix, suffix, prefixEffect, suffixEffect, false, false, 1,
                null, null, maxShape, maxColor, physical, magic, skillPoints,
                activeSkillPoints, cooldownReduction, movementSpeed,
                baseMaxShape, baseMaxColor, basePhysical, baseMagic, baseSkillPoints,
                baseActiveSkillPoints, baseCooldownReduction, baseMovementSpeed,
                prefixMaxShape, prefixMaxColor, prefixPhysical, prefixMagic,
                prefixSkillPoints, prefixActiveSkillPoints, prefixCooldownReduction,
                prefixMovementSpeed, suffixMaxShape, suffixMaxColor, suffixPhysical,
                suffixMagic, suffixSkillPoints, suffixActiveSkillPoints,
                suffixCooldownReduction, suffixMovementSpeed,
                0, 0, 0, 0, 0.0, 0.0);
    }

    /** Constructor with item level and etch, without an explicit peripheral slot. */
    GearItem(String name, GearType type, Rarity rarity, Color color, String prefix,
             String suffix, String prefixEffect, String suffixEffect, int itemLevel,
             String etchedAffix, String etchedEffect, int maxShape, int maxColor,
             int physical, int magic, int skillPoints, int activeSkillPoints,
             double cooldownReduction, double movementSpeed, int baseMaxShape,
             int baseMaxColor, int basePhysical, int baseMagic, int baseSkillPoints,
             int baseActiveSkillPoints, double baseCooldownReduction,
             double baseMovementSpeed, int prefixMaxShape, int prefixMaxColor,
             int prefixPhysical, int prefixMagic, int prefixSkillPoints,
             int prefixActiveSkillPoints, double prefixCooldownReduction,
             double prefixMovementSpeed, int suffixMaxShape, int suffixMaxColor,
             int suffixPhysical, int suffixMagic, int suffixSkillPoints,
             int suffixActiveSkillPoints, double suffixCooldownReduction,
             double suffixMovementSpeed, int etchedMaxShape, int etchedMaxColor,
             int etchedPhysical, int etchedMagic, double etchedCooldownReduction,
             double etchedMovementSpeed) {
        // Adds only a null peripheral slot and unsealed affixes; everything else passes straight
        // through.
        this(name, type, null, rarity, color, prefix, suffix, prefixEffect, suffixEffect, false, false,
                itemLevel, etchedAffix, etchedEffect,
                maxShape, maxColor, physical, magic, skillPoints, activeSkillPoints,
                cooldownReduction, movementSpeed,
                baseMaxShape, baseMaxColor, basePhysical, baseMagic, baseSkillPoints,
                baseActiveSkillPoints, baseCooldownReduction, baseMovementSpeed,
                prefixMaxShape, prefixMaxColor, prefixPhysical, prefixMagic,
                prefixSkillPoints, prefixActiveSkillPoints, prefixCooldownReduction,
                prefixMovementSpeed, suffixMaxShape, suffixMaxColor, suffixPhysical,
                suffixMagic, suffixSkillPoints, suffixActiveSkillPoints,
                suffixCooldownReduction, suffixMovementSpeed,
                etchedMaxShape, etchedMaxColor, etchedPhysical, etchedMagic,
                etchedCooldownReduction, etchedMovementSpeed);
    }

    /** Unsealed peripheral constructor; a null slot is inferred from name and item level. */
    GearItem(String name, GearType type, PeripheralSlot peripheralSlot, Rarity rarity,
             Color color, String prefix, String suffix, String prefixEffect, String suffixEffect,
             int itemLevel, String etchedAffix, String etchedEffect, int maxShape, int maxColor,
             int physical, int magic, int skillPoints, int activeSkillPoints,
             double cooldownReduction, double movementSpeed, int baseMaxShape,
             int baseMaxColor, int basePhysical, int baseMagic, int baseSkillPoints,
             int baseActiveSkillPoints, double baseCooldownReduction,
             double baseMovementSpeed, int prefixMaxShape, int prefixMaxColor,
             int prefixPhysical, int prefixMagic, int prefixSkillPoints,
             int prefixActiveSkillPoints, double prefixCooldownReduction,
             double prefixMovementSpeed, int suffixMaxShape, int suffixMaxColor,
             int suffixPhysical, int suffixMagic, int suffixSkillPoints,
             int suffixActiveSkillPoints, double suffixCooldownReduction,
             double suffixMovementSpeed, int etchedMaxShape, int etchedMaxColor,
             int etchedPhysical, int etchedMagic, double etchedCooldownReduction,
             double etchedMovementSpeed) {
        // Passes false for both sealed flags; every other argument passes through unchanged.
        this(name, type, peripheralSlot, rarity, color, prefix, suffix, prefixEffect, suffixEffect,
                false, false, itemLevel, etchedAffix, etchedEffect, maxShape, maxColor,
                physical, magic, skillPoints, activeSkillPoints, cooldownReduction, movementSpeed,
                baseMaxShape, baseMaxColor, basePhysical, baseMagic, baseSkillPoints,
                baseActiveSkillPoints, baseCooldownReduction, baseMovementSpeed,
                prefixMaxShape, prefixMaxColor, prefixPhysical, prefixMagic,
                prefixSkillPoints, prefixActiveSkillPoints, prefixCooldownReduction,
                prefixMovementSpeed, suffixMaxShape, suffixMaxColor, suffixPhysical,
                suffixMagic, suffixSkillPoints, suffixActiveSkillPoints,
                suffixCooldownReduction, suffixMovementSpeed, etchedMaxShape, etchedMaxColor,
                etchedPhysical, etchedMagic, etchedCooldownReduction, etchedMovementSpeed);
    }

    /** Constructor without color stats; every color contribution is zero. */
    GearItem(String name, GearType type, PeripheralSlot peripheralSlot, Rarity rarity,
             Color color, String prefix, String suffix, String prefixEffect,
             String suffixEffect, boolean prefixSealed, boolean suffixSealed,
             int itemLevel, String etchedAffix, String etchedEffect, int maxShape,
             int maxColor, int physical, int magic, int skillPoints,
             int activeSkillPoints, double cooldownReduction, double movementSpeed,
             int baseMaxShape, int baseMaxColor, int basePhysical, int baseMagic,
             int baseSkillPoints, int baseActiveSkillPoints,
             double baseCooldownReduction, double baseMovementSpeed,
             int prefixMaxShape, int prefixMaxColor, int prefixPhysical,
             int prefixMagic, int prefixSkillPoints, int prefixActiveSkillPoints,
             double prefixCooldownReduction, double prefixMovementSpeed,
             int suffixMaxShape, int suffixMaxColor, int suffixPhysical,
             int suffixMagic, int suffixSkillPoints, int suffixActiveSkillPoints,
             double suffixCooldownReduction, double suffixMovementSpeed,
             int etchedMaxShape, int etchedMaxColor, int etchedPhysical,
             int etchedMagic, double etchedCooldownReduction,
             double etchedMovementSpeed) {
        // Inserts zero red, green, blue and yellow ahead of each of the five stat groups (total,
        // base, prefix, suffix, etched), matching the full constructor's argument order.
        this(name, type, peripheralSlot, rarity, color, prefix, suffix, prefixEffect, suffixEffect,
                prefixSealed, suffixSealed, itemLevel, etchedAffix, etchedEffect,
                0, 0, 0, 0, maxShape, maxColor, physical, magic,
                skillPoints, activeSkillPoints, cooldownReduction, movementSpeed,
                0, 0, 0, 0, baseMaxShape, baseMaxColor, basePhysical,
                baseMagic, baseSkillPoints, baseActiveSkillPoints,
                baseCooldownReduction, baseMovementSpeed,
                0, 0, 0, 0, prefixMaxShape, prefixMaxColor,
                prefixPhysical, prefixMagic, prefixSkillPoints,
                prefixActiveSkillPoints, prefixCooldownReduction,
                prefixMovementSpeed, 0, 0, 0, 0, suffixMaxShape,
                suffixMaxColor, suffixPhysical, suffixMagic,
                suffixSkillPoints, suffixActiveSkillPoints,
                suffixCooldownReduction, suffixMovementSpeed,
                0, 0, 0, 0, etchedMaxShape, etchedMaxColor,
                etchedPhysical, etchedMagic, etchedCooldownReduction,
                etchedMovementSpeed);
    }

    /** Constructor with the full stat profile; the core shape uses its default. */
    GearItem(String name, GearType type, PeripheralSlot peripheralSlot, Rarity rarity,
             Color color, String prefix, String suffix, String prefixEffect,
             String suffixEffect, boolean prefixSealed, boolean suffixSealed,
             int itemLevel, String etchedAffix, String etchedEffect, int red, int green,
             int blue, int yellow, int maxShape, int maxColor, int physical,
             int magic, int skillPoints, int activeSkillPoints,
             double cooldownReduction, double movementSpeed, int baseRed,
             int baseGreen, int baseBlue, int baseYellow, int baseMaxShape,
             int baseMaxColor, int basePhysical, int baseMagic, int baseSkillPoints,
             int baseActiveSkillPoints, double baseCooldownReduction,
             double baseMovementSpeed, int prefixRed, int prefixGreen,
             int prefixBlue, int prefixYellow, int prefixMaxShape,
             int prefixMaxColor, int prefixPhysical, int prefixMagic,
             int prefixSkillPoints, int prefixActiveSkillPoints,
             double prefixCooldownReduction, double prefixMovementSpeed,
             int suffixRed, int suffixGreen, int suffixBlue,
             int suffixYellow, int suffixMaxShape, int suffixMaxColor,
             int suffixPhysical, int suffixMagic, int suffixSkillPoints,
             int suffixActiveSkillPoints, double suffixCooldownReduction,
             double suffixMovementSpeed, int etchedRed, int etchedGreen,
             int etchedBlue, int etchedYellow, int etchedMaxShape,
             int etchedMaxColor, int etchedPhysical, int etchedMagic,
             double etchedCooldownReduction,
             double etchedMovementSpeed) {
        // Resolves the core shape to CIRCLE for CORE gear and to null otherwise. The full
        // constructor applies defaultCoreShape again, which leaves this value unchanged.
        this(name, type, defaultCoreShape(type, null), peripheralSlot, rarity, color, prefix, suffix,
                prefixEffect, suffixEffect, prefixSealed, suffixSealed, itemLevel,
                etchedAffix, etchedEffect, red, green, blue, yellow, maxShape, maxColor,
                physical, magic, skillPoints, activeSkillPoints, cooldownReduction,
                movementSpeed, baseRed, baseGreen, baseBlue, baseYellow, baseMaxShape,
                baseMaxColor, basePhysical, baseMagic, baseSkillPoints, baseActiveSkillPoints,
                baseCooldownReduction, baseMovementSpeed, prefixRed, prefixGreen, prefixBlue,
                prefixYellow, prefixMaxShape, prefixMaxColor, prefixPhysical, prefixMagic,
                prefixSkillPoints, prefixActiveSkillPoints, prefixCooldownReduction,
                prefixMovementSpeed, suffixRed, suffixGreen, suffixBlue, suffixYellow,
                suffixMaxShape, suffixMaxColor, suffixPhysical, suffixMagic,
                suffixSkillPoints, suffixActiveSkillPoints, suffixCooldownReduction,
                suffixMovementSpeed, etchedRed, etchedGreen, etchedBlue, etchedYellow,
                etchedMaxShape, etchedMaxColor, etchedPhysical, etchedMagic,
                etchedCooldownReduction, etchedMovementSpeed);
    }

    /** Full constructor; a missing core shape or peripheral slot falls back to a default. */
    GearItem(String name, GearType type, CoreShape coreShape, PeripheralSlot peripheralSlot,
             Rarity rarity, Color color, String prefix, String suffix, String prefixEffect,
             String suffixEffect, boolean prefixSealed, boolean suffixSealed,
             int itemLevel, String etchedAffix, String etchedEffect, int red, int green,
             int blue, int yellow, int maxShape, int maxColor, int physical,
             int magic, int skillPoints, int activeSkillPoints,
             double cooldownReduction, double movementSpeed, int baseRed,
             int baseGreen, int baseBlue, int baseYellow, int baseMaxShape,
             int baseMaxColor, int basePhysical, int baseMagic, int baseSkillPoints,
             int baseActiveSkillPoints, double baseCooldownReduction,
             double baseMovementSpeed, int prefixRed, int prefixGreen,
             int prefixBlue, int prefixYellow, int prefixMaxShape,
             int prefixMaxColor, int prefixPhysical, int prefixMagic,
             int prefixSkillPoints, int prefixActiveSkillPoints,
             double prefixCooldownReduction, double prefixMovementSpeed,
             int suffixRed, int suffixGreen, int suffixBlue,
             int suffixYellow, int suffixMaxShape, int suffixMaxColor,
             int suffixPhysical, int suffixMagic, int suffixSkillPoints,
             int suffixActiveSkillPoints, double suffixCooldownReduction,
             double suffixMovementSpeed, int etchedRed, int etchedGreen,
             int etchedBlue, int etchedYellow, int etchedMaxShape,
             int etchedMaxColor, int etchedPhysical, int etchedMagic,
             double etchedCooldownReduction,
             double etchedMovementSpeed) {
        this.name = name;
        this.type = type;
        // Any shape passed for non-core gear is discarded.
        this.coreShape = defaultCoreShape(type, coreShape);
        // The resolved slot is stored first because the defense profile at the end reads it.
        this.peripheralSlot = defaultPeripheralSlot(name, type, peripheralSlot, itemLevel);
        this.rarity = rarity;
        this.color = color;
        this.prefix = prefix;
        this.suffix = suffix;
        this.prefixEffect = prefixEffect;
        this.suffixEffect = suffixEffect;
        // A seal request on a missing or blank affix is dropped: prefixSealed true with prefix ""
        // stores false.
        this.prefixSealed = prefixSealed && prefix != null && !prefix.isBlank();
        this.suffixSealed = suffixSealed && suffix != null && !suffix.isBlank();
        this.itemLevel = itemLevel;
        this.etchedAffix = etchedAffix;
        this.etchedEffect = etchedEffect;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.yellow = yellow;
        this.maxShape = maxShape;
        this.maxColor = maxColor;
        this.physical = physical;
        this.magic = magic;
        this.skillPoints = skillPoints;
        this.activeSkillPoints = activeSkillPoints;
        this.cooldownReduction = cooldownReduction;
        this.movementSpeed = movementSpeed;
        this.baseRed = baseRed;
        this.baseGreen = baseGreen;
        this.baseBlue = baseBlue;
        this.baseYellow = baseYellow;
        this.baseMaxShape = baseMaxShape;
        this.baseMaxColor = baseMaxColor;
        this.basePhysical = basePhysical;
        this.baseMagic = baseMagic;
        this.baseSkillPoints = baseSkillPoints;
        this.baseActiveSkillPoints = baseActiveSkillPoints;
        this.baseCooldownReduction = baseCooldownReduction;
        this.baseMovementSpeed = baseMovementSpeed;
        this.prefixRed = prefixRed;
        this.prefixGreen = prefixGreen;
        this.prefixBlue = prefixBlue;
        this.prefixYellow = prefixYellow;
        this.prefixMaxShape = prefixMaxShape;
        this.prefixMaxColor = prefixMaxColor;
        this.prefixPhysical = prefixPhysical;
        this.prefixMagic = prefixMagic;
        this.prefixSkillPoints = prefixSkillPoints;
        this.prefixActiveSkillPoints = prefixActiveSkillPoints;
        this.prefixCooldownReduction = prefixCooldownReduction;
        this.prefixMovementSpeed = prefixMovementSpeed;
        this.suffixRed = suffixRed;
        this.suffixGreen = suffixGreen;
        this.suffixBlue = suffixBlue;
        this.suffixYellow = suffixYellow;
        this.suffixMaxShape = suffixMaxShape;
        this.suffixMaxColor = suffixMaxColor;
        this.suffixPhysical = suffixPhysical;
        this.suffixMagic = suffixMagic;
        this.suffixSkillPoints = suffixSkillPoints;
        this.suffixActiveSkillPoints = suffixActiveSkillPoints;
        this.suffixCooldownReduction = suffixCooldownReduction;
        this.suffixMovementSpeed = suffixMovementSpeed;
        this.etchedRed = etchedRed;
        this.etchedGreen = etchedGreen;
        this.etchedBlue = etchedBlue;
        this.etchedYellow = etchedYellow;
        this.etchedMaxShape = etchedMaxShape;
        this.etchedMaxColor = etchedMaxColor;
        this.etchedPhysical = etchedPhysical;
        this.etchedMagic = etchedMagic;
        this.etchedCooldownReduction = etchedCooldownReduction;
        this.etchedMovementSpeed = etchedMovementSpeed;
        // Runs last so it sees this.peripheralSlot after inference rather than the raw parameter,
        // which may be null. Non-peripheral gear keeps the EMPTY base.
        if (type == GearType.PERIPHERAL) {
            baseRuntimeMetadata = PeripheralDefenseProfile.forExisting(
                    name, this.peripheralSlot, rarity, itemLevel);
        }
    }

    private static CoreShape defaultCoreShape(GearType type, CoreShape explicit) {
        // Only cores carry a shape.
        if (type != GearType.CORE) return null;
        return explicit == null ? CoreShape.CIRCLE : explicit;
    }

    private static PeripheralSlot defaultPeripheralSlot(String name, GearType type,
                                                        PeripheralSlot explicit,
                                                        int itemLevel) {
        if (type != GearType.PERIPHERAL) return null;
        if (explicit != null) return explicit;
        // Deterministic: the same name and level always map to the same slot, and a null name
        // hashes as 0.
        int hash = 31 * (name == null ? 0 : name.hashCode()) + itemLevel;
        // floorMod keeps the index in range even when the hash overflows to a negative value. For
        // example floorMod(-5, 4) is 3, where -5 % 4 would be -1.
        return PeripheralSlot.values()[Math.floorMod(hash, PeripheralSlot.values().length)];
    }

    void initializeRuntimeMetadata(GearRuntimeMetadata base, GearRuntimeMetadata prefix,
                                   GearRuntimeMetadata suffix, GearRuntimeMetadata etched) {
        // A null base keeps the current layer. An empty base is ignored for peripherals, so their
        // defense profile survives, but for other types it replaces the layer.
        if (base != null && (!base.isEmpty() || type != GearType.PERIPHERAL)) {
            this.baseRuntimeMetadata = base;
        }
        // A null for any other layer means EMPTY. The dye layer is not touched here.
        this.prefixRuntimeMetadata = prefix == null ? GearRuntimeMetadata.EMPTY : prefix;
        this.suffixRuntimeMetadata = suffix == null ? GearRuntimeMetadata.EMPTY : suffix;
        this.etchedRuntimeMetadata = etched == null ? GearRuntimeMetadata.EMPTY : etched;
    }

    /**
     * Store the dye lattice (empty when null) and compile its runtime
     * metadata.
     */
    void initializeDyeLattice(GearDyeLattice lattice) {
        dyeLattice = lattice == null ? GearDyeLattice.EMPTY : lattice;
        // Calling this again recompiles and replaces the dye layer.
        dyeRuntimeMetadata = GearStructuralDyeService.compile(this, dyeLattice)
                .runtimeMetadata;
    }

    GearDyeLattice dyeLattice() { return dyeLattice; }

    int latticeSlot() { return latticeSlot; }

    /**
     * No range check is made; -1 is the unplaced value.
     */
    void setLatticeSlot(int latticeSlot) { this.latticeSlot = latticeSlot; }

    GearRuntimeMetadata baseRuntimeMetadata() { return baseRuntimeMetadata; }
    GearRuntimeMetadata prefixRuntimeMetadata() { return prefixRuntimeMetadata; }
    GearRuntimeMetadata suffixRuntimeMetadata() { return suffixRuntimeMetadata; }
    GearRuntimeMetadata etchedRuntimeMetadata() { return etchedRuntimeMetadata; }
    GearRuntimeMetadata runtimeMetadata() {
        // Not cached: the five layers are combined in the order base, prefix, suffix, etched, dye
        // on every call, so later initialize calls show up immediately.
        return baseRuntimeMetadata.plus(prefixRuntimeMetadata)
                .plus(suffixRuntimeMetadata)
                .plus(etchedRuntimeMetadata)
                .plus(dyeRuntimeMetadata);
    }
}
