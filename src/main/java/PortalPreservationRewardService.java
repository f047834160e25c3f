/*
 * Turns a preservation result into milestone rewards. evaluate maps integrity to a tier using four
 * permille thresholds and creates one Reward for each tier passed above the previously claimed
 * tier. Each reward's item type is chosen deterministically from a channel-specific pool by
 * hashing the encounter key, depth, dominant channel and tier. receipt and savedReceipt turn an
 * award, or a saved node, into player-facing text.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Milestone accounting for objective preservation rewards. */
final class PortalPreservationRewardService {
    /**
     * Integrity in permille for tiers 1 to 4; tier n is reached once integrity is at least
     * THRESHOLDS[n-1].
     */
    private static final int[] THRESHOLDS = {400, 700, 900, 1000};

    record Reward(int tier, int thresholdPercent, MapItemType type, int count) {}

    record Award(int previousTier, int currentTier, List<Reward> rewards) {
        static final Award NONE = new Award(0, 0, List.of());

        Award {
            // Copies the rewards into an unmodifiable list and treats null as empty.
            rewards = rewards == null ? List.of() : List.copyOf(rewards);
        }

        boolean granted() { return !rewards.isEmpty(); }
    }

    Award evaluate(String encounterKey, int depth, PortalPreservationResult result,
                   int previousTier) {
        // No capacity means no objectives, so nothing can be earned.
        if (result == null || result.totalCapacityPermille() <= 0) return Award.NONE;
        // previousTier is clamped to 0..4, so an out-of-range stored tier cannot index past
        // THRESHOLDS.
        int previous = clamp(previousTier, 0, THRESHOLDS.length);
        int current = tierForIntegrity(result.integrityPermille());
        // With no new tier, the award keeps the previous tier as current, so lower integrity never
        // lowers the claimed tier.
        if (current <= previous) return new Award(previous, previous, List.of());
        var rewards = new ArrayList<Reward>(current - previous);
        var dominant = result.dominantChannel();
        // e.g. previous 1 with integrity 920 gives tier 3, so tiers 2 and 3 each pay one item, at
        // 70% and 90%; the final tier pays 2.
        for (int tier = previous + 1; tier <= current; tier++) {
            rewards.add(new Reward(tier, THRESHOLDS[tier - 1] / 10,
                    rewardType(encounterKey, depth, dominant, tier),
                    tier == THRESHOLDS.length ? 2 : 1));
        }
        return new Award(previous, current, rewards);
    }

    static int tierForIntegrity(int permille) {
        int tier = 0;
        // Counts the thresholds passed; because they ascend, this is the highest tier reached,
        // e.g. 700 gives 2 and 399 gives 0.
        for (int threshold : THRESHOLDS) if (permille >= threshold) tier++;
        return tier;
    }

    private static MapItemType rewardType(String encounterKey, int depth,
                                          ChromaticNode.Channel channel, int tier) {
        var pool = switch (channel) {
            case RED -> new MapItemType[] {
                    MapItemType.HAZARD_MOD, MapItemType.ELITE_MOD, MapItemType.SIZE_MOD
            };
            case GREEN -> new MapItemType[] {
                    MapItemType.PACK_MOD, MapItemType.CLUTTER_MOD, MapItemType.SIZE_MOD
            };
            case BLUE -> new MapItemType[] {
                    MapItemType.ENVIRONMENT_MOD, MapItemType.SIZE_MOD, MapItemType.HAZARD_MOD
            };
            case YELLOW -> new MapItemType[] {
                    MapItemType.RARITY_MOD, MapItemType.ELITE_MOD, MapItemType.PACK_MOD
            };
        };
        // Depth and channel are shifted into separate bit ranges before the XOR, so they change
        // different bits; the same inputs always select the same item.
        long seed = (encounterKey == null ? 0L : encounterKey.hashCode())
                ^ ((long) depth << 32) ^ ((long) channel.ordinal() << 20) ^ tier;
        // floorMod keeps the index within 0..2 even when the mixed value is negative.
        return pool[Math.floorMod((int) mix64(seed), pool.length)];
    }

    // SplitMix64 finalizer.
    private static long mix64(long value) {
        long x = value;
        x = (x ^ (x >>> 30)) * 0xbf58476d1ce4e5b9L;
        x = (x ^ (x >>> 27)) * 0x94d049bb133111ebL;
        return x ^ (x >>> 31);
    }

    static String receipt(Award award, PortalPreservationResult result) {
        // Without a grant, the text gives the reason: no capacity, all four tiers claimed, or the
        // next threshold, e.g. current tier 1 names 70%.
        if (!award.granted()) {
            return result.totalCapacityPermille() <= 0
                    ? "No preservation reward: no chromatic objectives in this run."
                    : "No new preservation reward at " + result.integrityPercent() + "%: "
                    + (award.currentTier() >= THRESHOLDS.length
                    ? "all milestones already claimed."
                    : "next unclaimed milestone is " + THRESHOLDS[award.currentTier()] / 10
                    + "%.");
        }
        String rewards = award.rewards().stream()
                .map(entry -> entry.count() + " x " + entry.type().label())
                .collect(Collectors.joining(", "));
        return "Preservation rewards added: " + rewards + ".";
    }

    static String savedReceipt(RecursionBoard.Node visit) {
        // A stored receipt takes precedence; otherwise the text is rebuilt from the saved tier
        // alone.
        if (!visit.lastPreservationReceipt.isBlank()) return visit.lastPreservationReceipt;
        return visit.preservationRewardTier > 0
                ? "Preservation milestones claimed: " + visit.preservationRewardTier
                + "/4. Older saves did not record the awarded items."
                : "No preservation rewards recorded. Milestones: 40%, 70%, 90%, 100%; "
                + "each pays once per node.";
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
