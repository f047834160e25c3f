/*
 * Draws many telegraphs as one layer. Each frame, supported telegraphs are written into a byte
 * grid of CELL-pixel cells, and each cell keeps the highest urgency level from 1 to 3. The level
 * is chosen from the remaining windup. The grid becomes one ARGB pixel per cell, which is scaled
 * up by CELL with nearest-neighbor sampling and drawn with the accessibility telegraph alpha. When
 * combatVfx is below 2, cells get faint fill colors and the contour atlas draws anti-aliased
 * outlines per level from a marching-squares pass. Otherwise, cells on a boundary get the strong
 * edge color directly.
 */
import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;
import java.util.List;

/** Rasterizes enemy telegraphs into a coarse urgency grid and draws it as a single layer. */
final class EnemyTelegraphCrowdRenderer {
    /**
     * Visible-telegraph count from which EnemyTelegraphRenderer draws them through this layer.
     */
    static final int THRESHOLD = 12;
    /**
     * The contour atlas derives its tile padding from this value.
     */
    static final int CELL = 4;

    private BufferedImage image;
    private byte[] urgency;
    private int[] pixels;
    private int cols;
    private int rows;
    private final EnemyTelegraphContourAtlas contours = new EnemyTelegraphContourAtlas();

    /**
     * Telegraphs from a miniboss source are excluded even when their type is otherwise supported.
     */
    static boolean supports(EnemyTelegraph telegraph) {
        if (telegraph.source != null && telegraph.source.miniboss) return false;
        return telegraph.type == BossTelegraphType.CIRCLE
                || telegraph.type == BossTelegraphType.RING
                || telegraph.type == BossTelegraphType.LINE
                || telegraph.type == BossTelegraphType.RAY;
    }

    /**
     * Values 0 and 1 enable smoothing. The shorter draw overload passes 0, so it always smooths.
     */
    static boolean smoothContours(int combatVfx) {
        return combatVfx < 2;
    }

    void draw(Graphics2D g, List<EnemyTelegraph> telegraphs,
              double cameraX, double cameraY, int viewportWidth, int viewportHeight) {
        draw(g, telegraphs, cameraX, cameraY, viewportWidth, viewportHeight, 0);
    }

    void draw(Graphics2D g, List<EnemyTelegraph> telegraphs,
              double cameraX, double cameraY, int viewportWidth, int viewportHeight, int combatVfx) {
        boolean smooth = smoothContours(combatVfx);
        prepare(viewportWidth, viewportHeight);
        // The grid is cleared every frame; rasterize only ever raises levels.
        java.util.Arrays.fill(urgency, (byte) 0);
        for (int i = 0; i < telegraphs.size(); i++) {
            EnemyTelegraph telegraph = telegraphs.get(i);
            if (supports(telegraph)) rasterize(telegraph, cameraX, cameraY);
        }
        // Without smooth contours, cells on the grid border or next to a lower level use the edge color.
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                int index = y * cols + x;
                byte level = urgency[index];
                if (level == 0) {
                    pixels[index] = 0;
                    continue;
                }
                // The grid-border tests run first, so the neighbor lookups that follow are
                // short-circuited at the border and never go out of range.
                boolean edge = !smooth && (x == 0 || y == 0 || x == cols - 1 || y == rows - 1
                        || urgency[index - 1] < level
                        || urgency[index + 1] < level
                        || urgency[index - cols] < level
                        || urgency[index + cols] < level);
                // With smoothing on, every cell takes its FILL color. Level 1's FILL is
                // transparent, so level-1 areas show only through the contour outline.
                pixels[index] = edge ? EDGE[level] : FILL[level];
            }
        }
        if (smooth) {
            // beginFrame must come before buildContours, because it clears the overlay pixels and
            // resets the bounding box.
            contours.beginFrame(viewportWidth, viewportHeight);
            buildContours();
        }
        Graphics2D layer = (Graphics2D) g.create();
        try {
            layer.setComposite(AlphaComposite.SrcOver.derive(
                    CombatAccessibilitySettings.enemyTelegraphAlpha(1.0)));
            layer.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            // Scaled to cols*CELL, which can exceed the viewport by up to CELL-1 pixels because of
            // the ceiling division in prepare.
            layer.drawImage(image, 0, 0, cols * CELL, rows * CELL, null);
            if (smooth) contours.draw(layer);
        } finally {
            layer.dispose();
        }
    }

    /**
     * For each level, a corner counts as set when that cell reaches the level. Iteration starts at
     * -1, and levelAt returns 0 outside the grid, so regions touching the border still get closed
     * outlines. Levels run from 1 upward, so higher levels are blended over lower ones.
     */
    private void buildContours() {
        for (int level = 1; level <= 3; level++) {
            for (int y = -1; y < rows; y++) {
                for (int x = -1; x < cols; x++) {
                    int shape = (levelAt(x, y) >= level ? 1 : 0)
                            | (levelAt(x + 1, y) >= level ? 2 : 0)
                            | (levelAt(x + 1, y + 1) >= level ? 4 : 0)
                            | (levelAt(x, y + 1) >= level ? 8 : 0);
                    contours.stamp(shape, x, y);
                }
            }
            contours.finishLevel(level);
        }
    }

    private int levelAt(int x, int y) {
        if (x < 0 || y < 0 || x >= cols || y >= rows) return 0;
        return urgency[y * cols + x];
    }

    /**
     * Indexed by level. Index 0 is unused because cells at level 0 are written as transparent.
     */
    private static final int[] FILL = {
            0x00000000, 0x00000000, 0x04FFD078, 0x0CFF9966
    };

    private static final int[] EDGE = {
            0x00000000, 0x707FAEE6, 0xA0FFD078, 0xE8FF9966
    };

    private void prepare(int viewportWidth, int viewportHeight) {
        // Ceiling division with a minimum of 1. For example, a 1366-pixel width gives (1366 + 3) /
        // 4 = 342 columns.
        int newCols = Math.max(1, (viewportWidth + CELL - 1) / CELL);
        int newRows = Math.max(1, (viewportHeight + CELL - 1) / CELL);
        // Buffers are reused while the grid size is unchanged.
        if (image != null && cols == newCols && rows == newRows) return;
        cols = newCols;
        rows = newRows;
        if (image != null) image.flush();
        image = new BufferedImage(cols, rows, BufferedImage.TYPE_INT_ARGB);
        pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        urgency = new byte[cols * rows];
    }

    private void rasterize(EnemyTelegraph telegraph, double cameraX, double cameraY) {
        boolean beam = telegraph.type == BossTelegraphType.LINE
                || telegraph.type == BossTelegraphType.RAY;
        double sx = telegraph.x - cameraX;
        double sy = telegraph.y - cameraY;
        double dx = Math.cos(telegraph.angle);
        double dy = Math.sin(telegraph.angle);
        // Half a cell's diagonal (about 2.83 pixels). Only cell centers are tested, so inflating
        // each shape by this amount also counts cells whose area only grazes the shape.
        double pad = CELL * Math.sqrt(0.5);
        double circleRadius = Math.max(1, telegraph.radius) + pad;
        double beamRadius = Math.max(1.0, telegraph.width * 0.5) + pad;
        double endX = sx + dx * telegraph.length;
        double endY = sy + dy * telegraph.length;
        // The search box in cells is clamped to the grid. For beams it covers the start and end
        // points plus the beam radius; for other types it covers the center plus the circle
        // radius.
        int minCellX = Math.max(0, (int) Math.floor((beam
                ? Math.min(sx, endX) - beamRadius : sx - circleRadius) / CELL));
        int maxCellX = Math.min(cols - 1, (int) Math.floor((beam
                ? Math.max(sx, endX) + beamRadius : sx + circleRadius) / CELL));
        int minCellY = Math.max(0, (int) Math.floor((beam
                ? Math.min(sy, endY) - beamRadius : sy - circleRadius) / CELL));
        int maxCellY = Math.min(rows - 1, (int) Math.floor((beam
                ? Math.max(sy, endY) + beamRadius : sy + circleRadius) / CELL));
        // A windup of 12 or less gives level 3, 13 to 30 gives level 2, and more gives level 1.
        // For example, a windup of 20 maps to level 2.
        byte level = (byte) (telegraph.windup <= 12 ? 3
                : telegraph.windup <= 30 ? 2 : 1);
        for (int y = minCellY; y <= maxCellY; y++) {
            for (int x = minCellX; x <= maxCellX; x++) {
                double px = (x + 0.5) * CELL - sx;
                double py = (y + 0.5) * CELL - sy;
                boolean hit;
                if (beam) {
                    // along is the cell center's projection onto the beam direction, and the
                    // second term is its signed perpendicular distance. The beam is extended by
                    // pad past both ends.
                    double along = px * dx + py * dy;
                    hit = along >= -pad
                            && along <= telegraph.length + pad
                            && Math.abs(-px * dy + py * dx) <= beamRadius;
                } else {
                    // All non-beam types are tested as a filled disc.
                    hit = px * px + py * py <= circleRadius * circleRadius;
                }
                int index = y * cols + x;
                // Overlapping telegraphs keep the most urgent level in each cell.
                if (hit && urgency[index] < level) urgency[index] = level;
            }
        }
    }
}
