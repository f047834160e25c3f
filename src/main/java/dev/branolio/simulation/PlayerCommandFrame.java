/*
 * Immutable fixed-point input for one tick. create limits movement to unit length and converts
 * movement and aim to integers; the accessors convert back, and two 64-bit masks record held and
 * pressed actions by bit index.
 */
package dev.branolio.simulation;

/**
 * Quantized, immutable player input for one deterministic simulation tick.
 * Movement vectors are scaled by 32767; world-space aim uses 16 subdivisions per unit.
 */
public record PlayerCommandFrame(
    PlayerId playerId, long tick, long sequence,
    int moveXQuantized, int moveYQuantized,
    int aimWorldXQuantized, int aimWorldYQuantized,
    long heldActions, long pressedActions) {
    public static final int VECTOR_SCALE = 32767;
    public static final int WORLD_SCALE = 16;

    /**
     * Movement is clamped even when integers arrive directly, as from a decoded packet; aim values
     * are stored as given.
     */
    public PlayerCommandFrame {
        if (playerId == null) throw new IllegalArgumentException("player id is required");
        if (tick < 0) throw new IllegalArgumentException("tick must not be negative");
        if (sequence < 0) throw new IllegalArgumentException("sequence must not be negative");
        moveXQuantized = clamp(moveXQuantized, -VECTOR_SCALE, VECTOR_SCALE);
        moveYQuantized = clamp(moveYQuantized, -VECTOR_SCALE, VECTOR_SCALE);
    }

    public static PlayerCommandFrame create(
        PlayerId playerId, long tick, long sequence, double moveX, double moveY,
        double aimWorldX, double aimWorldY, long heldActions, long pressedActions) {
        // Vectors longer than 1 are scaled to unit length and shorter ones kept; for (1, 1) the
        // magnitude is about 1.414, so each component becomes about 0.7071 and quantizes to 23170.
        double magnitude = Math.hypot(moveX, moveY);
        double scale = magnitude > 1.0 ? 1.0 / magnitude : 1.0;
        return new PlayerCommandFrame(
            playerId, tick, sequence, quantizeVector(moveX * scale), quantizeVector(moveY * scale),
            quantizeWorld(aimWorldX), quantizeWorld(aimWorldY), heldActions, pressedActions);
    }

    public static PlayerCommandFrame idle(PlayerId playerId, long tick, long sequence) {
        return create(playerId, tick, sequence, 0, 0, 0, 0, 0, 0);
    }

    public double moveX() { return moveXQuantized / (double) VECTOR_SCALE; }
    public double moveY() { return moveYQuantized / (double) VECTOR_SCALE; }
    public double aimWorldX() { return aimWorldXQuantized / (double) WORLD_SCALE; }
    public double aimWorldY() { return aimWorldYQuantized / (double) WORLD_SCALE; }
    public boolean actionHeld(int actionIndex) { return actionSet(heldActions, actionIndex); }
    public boolean actionPressed(int actionIndex) { return actionSet(pressedActions, actionIndex); }

    /**
     * Returns a new mask with the bit set; the mask passed in is left unchanged.
     */
    public static long setAction(long actions, int actionIndex) {
        requireActionIndex(actionIndex);
        return actions | (1L << actionIndex);
    }

    private static boolean actionSet(long actions, int actionIndex) {
        requireActionIndex(actionIndex);
        return (actions & (1L << actionIndex)) != 0;
    }

    private static int quantizeVector(double value) {
        // Math.round maps NaN to 0, so a non-numeric component gives no movement.
        return clamp((int) Math.round(value * VECTOR_SCALE), -VECTOR_SCALE, VECTOR_SCALE);
    }

    private static int quantizeWorld(double value) {
        if (!Double.isFinite(value)) return 0;
        // rint rounds halves to even, so 32.5 becomes 32; values beyond int range saturate instead
        // of wrapping.
        double scaled = Math.rint(value * WORLD_SCALE);
        if (scaled <= Integer.MIN_VALUE) return Integer.MIN_VALUE;
        if (scaled >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) scaled;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static void requireActionIndex(int actionIndex) {
        // Java uses only the low six bits of a long shift count, so without this check index 64
        // would alias bit 0.
        if (actionIndex < 0 || actionIndex >= 64) {
            throw new IllegalArgumentException("action index must be between 0 and 63");
        }
    }
}
