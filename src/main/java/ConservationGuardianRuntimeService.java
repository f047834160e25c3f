/**
 * Removes a one-time share of a boss's shape, sized by the influence's guardian percent, and marks
 * the boss so later calls return NONE.
 */
final class ConservationGuardianRuntimeService {
    record Result(int reductionPercent, double shapeRemoved) {
        static final Result NONE = new Result(0, 0.0);

        boolean applied() {
            return reductionPercent > 0 && shapeRemoved > 0.0;
        }
    }

    Result apply(Boss boss,
                 RecursionConservationService.Influence influence) {
        if (boss == null || influence == null || boss.conservationReductionPercent > 0) {
            return Result.NONE;
        }
        // Clamped to 0..20, so 35 becomes 20.
        int percent = Math.max(0, Math.min(20,
                influence.guardianShapeReductionPercent()));
        if (percent <= 0) {
            return Result.NONE;
        }
        // Never drops the boss below 1: a max of 200 at 15% gives 30, but with shape 20 only 19 is
        // removed.
        double amount = Math.min(
                Math.max(0.0, boss.shapeValue - 1.0),
                boss.maxShape * percent / 100.0
        );
        if (amount <= 0.0) {
            return Result.NONE;
        }
        boss.shapeValue -= amount;
        boss.conservationReductionPercent = percent;
        return new Result(percent, amount);
    }
}
