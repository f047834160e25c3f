/** One inventory row for gear methodizing resources. */
class GearModStack {
    /** Resources do not roll rarity and are not combined by rarity. */
    static final Rarity CANONICAL_RARITY = Rarity.COMMON;
    /** Flat resource potency. */
    static final int APPLICATION_POWER = 1;

    final GearModType type;
    final Rarity rarity;
    int count;

    /**
     * The rarity argument is ignored; every stack uses CANONICAL_RARITY.
     */
    GearModStack(GearModType type, Rarity rarity, int count) {
        this.type = type;
        this.rarity = CANONICAL_RARITY;
        this.count = count;
    }

    /**
     * Only the type is compared; rarity has no effect on stacking.
     */
    boolean canStackWith(GearModType type, Rarity rarity) {
        return this.type == type;
    }
}
