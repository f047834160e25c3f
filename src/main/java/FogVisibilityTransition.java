/*
 * Keeps one opacity per grid cell that eases toward visible or fogged over about `FRAMES` units of
 * the `now` clock. It reports each cell as fogged, fading or visible on a scale of `STEPS` levels.
 * `prepare` must size the arrays for the current map before `update`, `level` or `mask` are called
 * with that grid's rows and columns. `clear` drops all state.
 */
import java.util.Arrays;

/**
 * Crossfades per-tile fog visibility changes in discrete steps.
 */
final class FogVisibilityTransition {
    static final int STEPS = 8;
    static final int FRAMES = 12;

    private int[] masks = new int[0];
    private float[] opacity = new float[0];
    private long[] seen = new long[0];
    private long seed = Long.MIN_VALUE;
    private int cols;
    private int rows;

    void prepare(long mapSeed, int gridCols, int gridRows) {
        if (seed == mapSeed && cols == gridCols && rows == gridRows) return;
        seed = mapSeed;
        cols = gridCols;
        rows = gridRows;
        // Throws ArithmeticException rather than allocating a wrapped size when cols × rows
        // overflows an int.
        masks = new int[Math.multiplyExact(cols, rows)];
        Arrays.fill(masks, -1);
        opacity = new float[masks.length];
        seen = new long[masks.length];
        // Marks each cell as never updated, so its first `update` snaps straight to its target.
        Arrays.fill(seen, Long.MIN_VALUE);
    }

    void clear() {
        if (cols == 0 && rows == 0) return;
        // Resetting the seed to the sentinel makes the next `prepare` reallocate, even for the
        // same map.
        seed = Long.MIN_VALUE;
        cols = rows = 0;
        masks = new int[0];
        opacity = new float[0];
        seen = new long[0];
    }

    /** Returns -1 when fully fogged, -2 while fading, or the tile's mask when fully visible. */
    int update(int row, int col, int rawMask, long now, boolean lineOfSightTick) {
        int index = row * cols + col;
        float target = rawMask < 0 ? 0.0f : 1.0f;
        // Long pauses reset instead of replaying an old, stale reveal.
        if (seen[index] == Long.MIN_VALUE || now < seen[index]
            || now - seen[index] > 30L
            || lineOfSightTick) {
            opacity[index] = target;
        } else {
            // Each elapsed unit moves opacity by 1/12. One unit per call fades fully in 12 calls.
            // A gap of 3 moves it by 0.25.
            float increment = Math.max(0L, now - seen[index])
                / (float) FRAMES;
            if (target > opacity[index]) {
                opacity[index] = Math.min(target, opacity[index] + increment);
            } else {
                opacity[index] = Math.max(target, opacity[index] - increment);
            }
        }
        seen[index] = now;
        // Keep the last known neighbour mask while the tile is fogged.
        if (rawMask >= 0) masks[index] = rawMask;
        // Quantises to 0–8. For example, opacity 0.5 gives level 4 and returns -2.
        int level = Math.max(0, Math.min(STEPS, Math.round(opacity[index] * STEPS)));
        if (level == 0) return -1;
        return level == STEPS ? rawMask : -2;
    }

    int level(int row, int col) {
        // Not clamped, unlike `update`.
        return Math.round(opacity[row * cols + col] * STEPS);
    }

    int mask(int row, int col) {
        // Returns the last non-negative mask seen for the cell, or -1 if it has never been visible
        // since `prepare`.
        return masks[row * cols + col];
    }
}
