/*
 * Maps the number of living players to fixed multipliers for director budget, enemy health and
 * item quantity, and applies them to base amounts.
 */
package dev.branolio.balance;

public final class MultiplayerEncounterScaling {
    private static final double[] DIRECTOR_BUDGET = { 1.0, 1.55, 2.05, 2.50 };
    private static final double[] ENEMY_HEALTH = { 1.0, 1.10, 1.21, 1.33 };
    private static final double[] ITEM_QUANTITY = { 1.0, 1.29, 1.46, 1.60 };

    private MultiplayerEncounterScaling() {}

    public static double directorBudgetScalar(int livingPlayers) {
        return DIRECTOR_BUDGET[index(livingPlayers)];
    }

    public static double enemyHealthScalar(int livingPlayers) {
        return ENEMY_HEALTH[index(livingPlayers)];
    }

    public static double itemQuantityScalar(int livingPlayers) {
        return ITEM_QUANTITY[index(livingPlayers)];
    }

    public static int directorCredits(int baseCredits, int livingPlayers) {
        // Negative bases count as 0; credits round to nearest and item budgets round up, e.g. base
        // 10 gives 25 credits with four players and 13 items with two.
        return Math.max(0, (int)Math.round(Math.max(0, baseCredits) * directorBudgetScalar(livingPlayers)));
    }

    public static int itemBudget(int baseBudget, int livingPlayers) {
        return Math.max(0, (int)Math.ceil(Math.max(0, baseBudget) * itemQuantityScalar(livingPlayers)));
    }

    private static int index(int livingPlayers) {
        // Players are clamped to 1..4: zero or fewer use the single-player entry, five or more the
        // four-player entry.
        return Math.max(0, Math.min(DIRECTOR_BUDGET.length - 1, livingPlayers - 1));
    }
}
