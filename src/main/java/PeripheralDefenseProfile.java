/*
 * Rolls one defensive stat for a peripheral item and turns it into tooltip text. roll picks the
 * stat from the slot and scales a base value by world tier, rarity and whether a slot was given.
 * forExisting seeds roll from the item id, tier and rarity, so the same inputs give the same
 * values. description reports the first nonzero stat in a fixed order.
 */
import java.util.Objects;
import java.util.Random;

final class PeripheralDefenseProfile {
    private PeripheralDefenseProfile() {
    }

    static GearRuntimeMetadata roll(Random random, PeripheralSlot slot,
                                    Rarity rarity, int worldTier) {
        if (random == null) {
            return GearRuntimeMetadata.EMPTY;
        }
        // Without a slot the stat type is drawn at random and scaled by 0.55; a given slot counts
        // as purpose-built at full strength.
        PeripheralSlot selected = slot == null
                ? PeripheralSlot.values()[random.nextInt(PeripheralSlot.values().length)]
                : slot;
        boolean purposeBuilt = slot != null;
        double purposeFactor = purposeBuilt ? 1.0 : 0.55;
        // tierFactor runs from 0 at tier 1 or below to 1 at tier 50 and above, e.g. tier 25 gives
        // 24/49, about 0.49; each rarity ordinal adds 6%.
        double tierFactor = Math.min(1.0, Math.max(0, worldTier - 1) / 49.0);
        double rarityFactor = 1.0 + (rarity == null ? 0.0 : rarity.ordinal() * 0.06);
        return switch (selected) {
            // Example: tier 50, rarity ordinal 2, purpose-built gives (0.075 + 0.075) x 1.12 =
            // 0.168.
            case ARC -> GearRuntimeMetadata.EMPTY.withStat(
                    GearRuntimeStatId.BARRIER_EFFICIENCY,
                    (0.075 + tierFactor * 0.075)
                            * rarityFactor * purposeFactor);
            case VERTEX -> GearRuntimeMetadata.EMPTY.withStat(
                    GearRuntimeStatId.INCOMING_DEBUFF_REDUCTION,
                    (0.055 + tierFactor * 0.055)
                            * rarityFactor * purposeFactor);
            // The recharge rate is charges per second: at tier 50 and ordinal 0 the interval is 8
            // - 2.5 = 5.5 s, with 4.5 s as the lowest; a random-slot roll gets 0.55/5.5, one
            // charge per 10 s.
            case VECTOR -> GearRuntimeMetadata.EMPTY.withStat(
                    GearRuntimeStatId.GLANCE_REDUCTION,
                    (0.28 + tierFactor * 0.12)
                            * rarityFactor * purposeFactor)
                    .withStat(
                            GearRuntimeStatId.GLANCE_RECHARGE_RATE,
                            purposeFactor / Math.max(
                                    4.5,
                                    8.0 - tierFactor * 2.5
                                            - (rarity == null ? 0.0 : rarity.ordinal() * 0.18)));
            case CHORD -> GearRuntimeMetadata.EMPTY.withStat(
                    GearRuntimeStatId.INCOMING_DAMAGE_REDUCTION,
                    (0.022 + tierFactor * 0.025)
                            * rarityFactor * purposeFactor);
        };
    }

    static GearRuntimeMetadata forExisting(String itemId,
                                           PeripheralSlot slot,
                                           Rarity rarity,
                                           int worldTier) {
        // A null itemId hashes to 0, and the rarity ordinal is added so the seed also depends on
        // rarity.
        long seed = Objects.hashCode(itemId) * 31L + worldTier * 17L;
        int ordinal = rarity == null ? 0 : rarity.ordinal();
        return roll(new Random(seed + ordinal), slot, rarity, worldTier);
    }

    static String description(GearRuntimeMetadata metadata) {
        if (metadata == null || metadata.isEmpty()) {
            return "";
        }
        // Only one stat is described, with glance checked first; its interval is shown as 1 /
        // recharge rate.
        double glance = metadata.value(GearRuntimeStatId.GLANCE_REDUCTION);
        if (glance > 0.0) {
            return String.format(
                    "Defensive critical hits consume a charge to make the hit glance for %.0f%% less damage. Charge returns every %.1f sec.",
                    glance * 100.0,
                    1.0 / metadata.value(GearRuntimeStatId.GLANCE_RECHARGE_RATE));
        }
        double barrier = metadata.value(GearRuntimeStatId.BARRIER_EFFICIENCY);
        if (barrier > 0.0) {
            return String.format(
                    "Shields lose %.0f%% less capacity when absorbing damage.",
                    barrier * 100.0);
        }
        double incoming = metadata.value(GearRuntimeStatId.INCOMING_DAMAGE_REDUCTION);
        if (incoming > 0.0) {
            return String.format(
                    "Reduces incoming damage by %.1f%%.",
                    incoming * 100.0);
        }
        double debuff = metadata.value(GearRuntimeStatId.INCOMING_DEBUFF_REDUCTION);
        return debuff > 0.0
                ? String.format(
                "Incoming debuffs last %.0f%% less time.", debuff * 100.0)
                : "";
    }
}
