/*
 * Rolls whether reward caches appear on a floor, how many appear, and what kind of reward each
 * holds, all from the caller's Random. It also maps a substrate to an affinity and picks a minimum
 * rarity by floor.
 */
import java.util.Random;

final class WorldRewardCacheService {
    enum RewardKind {
        GEAR,
        MODIFIER
    }

    private WorldRewardCacheService() {
    }

    static boolean mayPlace(int floor, Random rng) {
        if (floor <= 1 || rng == null) {
            return false;
        }
        // The chance starts at 52% and grows 1.8% per floor, capped at 78% from floor 15. Floor 5,
        // for example, gives 0.61.
        double chance = Math.min(0.78, 0.52 + floor * 0.018);
        return rng.nextDouble() < chance;
    }

    static int targetCount(int floor, Random rng) {
        if (!mayPlace(floor, rng)) {
            return 0;
        }
        int count = 1;
        // The result is at most 2. The second draw happens only on floor 7 or higher and succeeds
        // 22% of the time.
        if (floor >= 7 && rng.nextDouble() < 0.22) {
            count++;
        }
        return count;
    }

    static RewardKind rewardKind(Random rng, int floor) {
        // Modifier odds are 28% up to floor 3 and rise 1.2% per floor after that, reaching the 46%
        // cap at floor 18.
        double modifierOdds = Math.min(0.46, 0.28 + Math.max(0, floor - 3) * 0.012);
        return rng.nextDouble() < modifierOdds ? RewardKind.MODIFIER : RewardKind.GEAR;
    }

    static Affinity affinity(WorldFloorSubstrate.Property substrate) {
        // A null substrate makes this switch throw NullPointerException.
        return switch (substrate) {
            case FACETED -> Affinity.MAGIC;
            case HARD -> Affinity.PHYSICAL;
            case OVERGROWN -> Affinity.VITAL;
            case POROUS, INERT -> Affinity.HYBRID;
        };
    }

    static Rarity minimumRarity(int floor) {
        // The minimum rarity is Uncommon from floor 8 upward and Common below.
        return floor >= 8 ? Rarity.UNCOMMON : Rarity.COMMON;
    }
}
