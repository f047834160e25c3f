/**
 * Converts a status's stacks into a one-shot Result in which damage is basePower × damagePerStack
 * × stacks, restored resource scales with stacks and the healing fraction passes through, with
 * negative inputs clamped to zero. A null status, no stacks or a non-positive damagePerStack
 * returns the shared empty Result. The status is cleared unless consume is false. For example, 3
 * stacks at power 10 and 0.5 per stack give 15 damage.
 */
final class StackingStatusDetonationService {
    record Result(int stacks, double damage, double healingFraction,
            double resourceRestored) {
        private static final Result NONE = new Result(0, 0.0, 0.0, 0.0);

        boolean detonated() { return stacks > 0; }
    }

    Result detonate(StackingStatus status, double basePower,
            double damagePerStack, double healingFraction,
            double resourceFraction) {
        return detonate(status, basePower, damagePerStack,
                healingFraction, resourceFraction, true);
    }

    Result detonate(StackingStatus status, double basePower,
            double damagePerStack, double healingFraction,
            double resourceFraction, boolean consume) {
        if (status == null || status.stacks <= 0
                || damagePerStack <= 0.0) {
            return Result.NONE;
        }
        int stacks = status.stacks;
        if (consume) {
            status.clear();
        }
        return new Result(stacks,
                Math.max(0.0, basePower) * damagePerStack * stacks,
                Math.max(0.0, healingFraction),
                Math.max(0.0, resourceFraction) * stacks);
    }
}
