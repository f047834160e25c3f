package dev.branolio.render;

/** Graduated combat graphics levels. */
public final class CombatRenderBudget {
    public static final int NORMAL = 0, PRESSURE = 1, HEAVY = 2, CRITICAL = 3;

    private CombatRenderBudget() {}

    /** True at PRESSURE or any higher level. */
    public static boolean reduced(int level) { return level >= PRESSURE; }

    /**
     * Out-of-range levels snap to NORMAL or CRITICAL, e.g. -1 becomes 0 and 7 becomes 3.
     */
    public static int clamp(int level) { return Math.max(NORMAL, Math.min(CRITICAL, level)); }
}
