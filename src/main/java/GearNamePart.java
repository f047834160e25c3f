/**
 * Immutable affix for a gear name: label and effect text, four color counts, stat bonuses, and
 * runtime metadata. The public constructors chain into the private full one, filling zero for
 * omitted color counts and movement speed and GearRuntimeMetadata.EMPTY for metadata. withStat,
 * withEffect and withMetadata return a new part that copies every other field, leaving the
 * receiver unchanged.
 */
class GearNamePart {
    final String label;
    final String effect;
    final int red;
    final int green;
    final int blue;
    final int yellow;
    final int physical;
    final int magic;
    final int maxShape;
    final int maxColor;
    final int skillPoints;
    final int activeSkillPoints;
    final double cooldownReduction;
    final double movementSpeed;
    final GearRuntimeMetadata runtimeMetadata;

    /**
     * Each call builds a new instance with a blank label and all bonuses at zero, so callers must
     * compare by fields rather than identity.
     */
    static GearNamePart nonePrefix() {
        return new GearNamePart("", "No prefix.", 0, 0, 0, 0, 0, 0, 0.0D);
    }

    static GearNamePart noneSuffix() {
        return new GearNamePart("", "No suffix.", 0, 0, 0, 0, 0, 0, 0.0D);
    }

    /**
     * The overloads are told apart by argument count. With 9 or 10 arguments the first int is
     * physical; with 13 or 14 the first four ints are the red, green, blue and yellow counts.
     */
    GearNamePart(String label, String effect, int physical, int magic, int maxShape, int maxColor, int skillPoints,
                 int activeSkillPoints, double cooldownReduction) {
        this(label, effect, physical, magic, maxShape, maxColor, skillPoints, activeSkillPoints, cooldownReduction, 0.0D);
    }

    /**
     * The color counts are passed as zero and movementSpeed is kept.
     */
    GearNamePart(String label, String effect, int physical, int magic, int maxShape, int maxColor, int skillPoints,
                 int activeSkillPoints, double cooldownReduction, double movementSpeed) {
        this(label, effect, 0, 0, 0, 0, physical, magic, maxShape, maxColor, skillPoints, activeSkillPoints,
                cooldownReduction, movementSpeed);
    }

    GearNamePart(String label, String effect, int red, int green, int blue, int yellow, int physical, int magic,
                 int maxShape, int maxColor, int skillPoints, int activeSkillPoints, double cooldownReduction) {
        this(label, effect, red, green, blue, yellow, physical, magic, maxShape, maxColor, skillPoints,
                activeSkillPoints, cooldownReduction, 0.0D);
    }

    /**
     * Movement speed is given explicitly here while metadata falls back to EMPTY.
     */
    GearNamePart(String label, String effect, int red, int green, int blue, int yellow, int physical, int magic,
                 int maxShape, int maxColor, int skillPoints, int activeSkillPoints, double cooldownReduction,
                 double movementSpeed) {
        this(label, effect, red, green, blue, yellow, physical, magic, maxShape, maxColor, skillPoints,
                activeSkillPoints, cooldownReduction, movementSpeed, GearRuntimeMetadata.EMPTY);
    }

    private GearNamePart(String label, String effect, int red, int green, int blue, int yellow, int physical, int magic,
                 int maxShape, int maxColor, int skillPoints, int activeSkillPoints, double cooldownReduction,
                 double movementSpeed, GearRuntimeMetadata runtimeMetadata) {
        this.label = label;
        this.effect = effect;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.yellow = yellow;
        this.physical = physical;
        this.magic = magic;
        this.maxShape = maxShape;
        this.maxColor = maxColor;
        this.skillPoints = skillPoints;
        this.activeSkillPoints = activeSkillPoints;
        this.cooldownReduction = cooldownReduction;
        this.movementSpeed = movementSpeed;
        // Null metadata is replaced by EMPTY, so withStat and withEffect can call into it without
        // a null check.
        this.runtimeMetadata = runtimeMetadata == null ? GearRuntimeMetadata.EMPTY : runtimeMetadata;
    }

    /**
     * The metadata builds the added stat, and the result is wrapped in a copy that keeps all
     * numeric fields and both texts.
     */
    GearNamePart withStat(GearRuntimeStatId stat, double amount) {
        return withMetadata(runtimeMetadata.withStat(stat, amount));
    }

    GearNamePart withEffect(GearEffectId effectId) {
        return withMetadata(runtimeMetadata.withEffect(effectId));
    }

    /**
     * The private constructor receives the metadata, so passing null here also yields EMPTY.
     */
    GearNamePart withMetadata(GearRuntimeMetadata metadata) {
        return new GearNamePart(label, effect, red, green, blue, yellow, physical, magic, maxShape, maxColor,
                skillPoints, activeSkillPoints, cooldownReduction, movementSpeed, metadata);
    }
}
