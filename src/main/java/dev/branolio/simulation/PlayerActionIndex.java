/*
 * Gives fixed integer indices to player actions and maps the skill actions onto skill bar slots 0
 * through 5.
 */
package dev.branolio.simulation;

public final class PlayerActionIndex {
    public static final int MOVE_UP = 0;
    public static final int MOVE_DOWN = 1;
    public static final int MOVE_LEFT = 2;
    public static final int MOVE_RIGHT = 3;
    public static final int SKILL_THREE = 4;
    public static final int SKILL_FOUR = 5;
    public static final int SKILL_FIVE = 6;
    public static final int SKILL_SIX = 7;
    public static final int INTERACT = 13;
    public static final int ACTIVATE_PORTAL = 14;
    public static final int DASH = 17;
    public static final int PRIMARY_SKILL = 18;
    public static final int SECONDARY_SKILL = 19;
    public static final int CLICK_MOVE = 20;
    public static final int MOVEMENT_EFFECT = 21;
    public static final int COLLECT_NEARBY_GEAR = 22;
    public static final int REVIVE = 24;

    private PlayerActionIndex() {
    }

    /**
     * PRIMARY_SKILL and SECONDARY_SKILL map to slots 0 and 1, and SKILL_THREE through SKILL_SIX
     * map to slots 2 to 5. Any other action, for example DASH (17) or REVIVE (24), returns -1.
     */
    public static int skillSlot(int action) {
        return switch (action) {
            case PRIMARY_SKILL -> 0;
            case SECONDARY_SKILL -> 1;
            case SKILL_THREE -> 2;
            case SKILL_FOUR -> 3;
            case SKILL_FIVE -> 4;
            case SKILL_SIX -> 5;
            default -> -1;
        };
    }
}
