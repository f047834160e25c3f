/**
 * Multiplies damage by 1 + bonus only when marked and bonus is positive, e.g. 100 at 0.25 gives
 * 125.
 */
final class MarkedDamageService {
    private MarkedDamageService() {
    }

    static double apply(double damage, boolean marked, double bonus) {
        if (!marked || bonus <= 0) {
            return damage;
        }
        return damage * (1.0 + bonus);
    }
}
