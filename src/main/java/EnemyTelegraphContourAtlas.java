/*
 * Builds a full-resolution premultiplied ARGB overlay that draws anti-aliased outlines over the
 * coarse urgency grid. Each of the 16 marching-squares shapes has a precomputed 8x8 alpha mask.
 * stamp places a mask at a cell and keeps the highest coverage per pixel. finishLevel blends that
 * coverage in the level's color over the lower levels and clears it again. Each frame needs
 * beginFrame first, then stamp calls followed by finishLevel for each level, then draw, which
 * copies only the stamped bounding box.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

/** Smooths the low-resolution urgency raster by stamping anti-aliased marching-squares contour masks. */
final class EnemyTelegraphContourAtlas {
    /**
     * A tile spans two CELL-sized cells, so PAD is 2 when CELL is 4, and mask coordinates 2 and 6
     * fall on the centers of the two cells.
     */
    private static final int TILE = 8;
    private static final int CELL = EnemyTelegraphCrowdRenderer.CELL;
    private static final int PAD = TILE / CELL;
    /**
     * Indexed by level minus one, and the same values as the renderer's EDGE colors for levels 1
     * to 3.
     */
    private static final int[] COLORS = {0x707FAEE6, 0xA0FFD078, 0xE8FF9966};
    private static final byte[][] MASKS = createMasks();

    private BufferedImage image;
    private int[] pixels;
    /**
     * Indices whose coverage went from zero to nonzero during the current level. Each index is
     * listed at most once, so pixels.length is always enough room.
     */
    private int[] touched;
    private byte[] coverage;
    private int width;
    private int height;
    private int touchedCount;
    /**
     * The bounding box of every pixel stamped this frame. It starts inverted (min at the size, max
     * at -1), so an empty frame keeps max below min.
     */
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;

    void beginFrame(int requestedWidth, int requestedHeight) {
        int w = Math.max(1, requestedWidth);
        int h = Math.max(1, requestedHeight);
        // Buffers are rebuilt only when the size changes. coverage stays zeroed between frames
        // because finishLevel clears every entry it touched.
        if (image == null || width != w || height != h) {
            if (image != null) image.flush();
            width = w;
            height = h;
            image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
            pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
            coverage = new byte[pixels.length];
            touched = new int[pixels.length];
        }
        java.util.Arrays.fill(pixels, 0);
        touchedCount = 0;
        minX = w;
        minY = h;
        maxX = -1;
        maxY = -1;
    }

    void stamp(int shape, int cellX, int cellY) {
        // Shapes 0 and 15 have all corners on the same side and so have no contour.
        if (shape == 0 || shape == 15) return;
        byte[] mask = MASKS[shape];
        int originX = cellX * CELL;
        int originY = cellY * CELL;
        // The tile is clipped to the image, because cells can be -1 or lie at the far edge. For
        // cellX -1, originX is -4 and x starts at 4.
        for (int y = Math.max(0, -originY); y < Math.min(TILE, height - originY); y++) {
            for (int x = Math.max(0, -originX); x < Math.min(TILE, width - originX); x++) {
                int candidate = mask[y * TILE + x] & 0xFF;
                if (candidate == 0) continue;
                int index = (originY + y) * width + originX + x;
                int current = coverage[index] & 0xFF;
                // Where stamps overlap within a level, the pixel keeps the maximum coverage
                // instead of blending twice.
                if (candidate <= current) continue;
                if (current == 0) touched[touchedCount++] = index;
                coverage[index] = (byte) candidate;
                minX = Math.min(minX, originX + x);
                maxX = Math.max(maxX, originX + x);
                minY = Math.min(minY, originY + y);
                maxY = Math.max(maxY, originY + y);
            }
        }
    }

    void finishLevel(int level) {
        int color = COLORS[level - 1];
        int colorAlpha = color >>> 24;
        for (int k = 0; k < touchedCount; k++) {
            int index = touched[k];
            // Coverage is scaled by the level color's alpha, with rounding. For example, coverage
            // 128 with alpha 0x70 (112) gives (14336 + 127) / 255 = 56.
            int source = (((coverage[index] & 0xFF) * colorAlpha) + 127) / 255;
            // Clearing here leaves the next level starting from zero coverage.
            coverage[index] = 0;
            int dst = pixels[index];
            int inv = 255 - source;
            // Source-over in premultiplied form: each color channel is multiplied by source
            // because COLORS holds straight, non-premultiplied values.
            int out = source + ((((dst >>> 24) & 0xFF) * inv + 127) / 255);
            int red = ((((color >>> 16) & 0xFF) * source)
                    + (((dst >>> 16) & 0xFF) * inv) + 127) / 255;
            int green = ((((color >>> 8) & 0xFF) * source)
                    + (((dst >>> 8) & 0xFF) * inv) + 127) / 255;
            int blue = (((color & 0xFF) * source)
                    + ((dst & 0xFF) * inv) + 127) / 255;
            pixels[index] = (out << 24) | (red << 16) | (green << 8) | blue;
        }
        touchedCount = 0;
    }

    void draw(Graphics2D g) {
        if (maxX < minX || maxY < minY) return;
        // Source and destination rectangles are identical, so only the stamped region is copied,
        // at 1:1 scale.
        g.drawImage(image,
                minX, minY, maxX + 1, maxY + 1,
                minX, minY, maxX + 1, maxY + 1, null);
    }

    /**
     * Bits follow buildContours: 1 is top-left, 2 top-right, 4 bottom-right and 8 bottom-left. A
     * shape and its complement draw the same line. In segment coordinates, 0 and 4 are the corner
     * cell centers and 2 is an edge midpoint. Cases 5 and 10 draw two lines each. Shapes 0 and 15
     * leave an empty path, so their masks stay fully transparent.
     */
    private static byte[][] createMasks() {
        byte[][] result = new byte[16][];
        for (int shape = 0; shape < 16; shape++) {
            BufferedImage mask = new BufferedImage(TILE, TILE, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = mask.createGraphics();
            Path2D.Float path = new Path2D.Float();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // A 2.5-pixel round stroke with anti-aliasing gives soft, partial alpha at the
                // line edges.
                g.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(Color.WHITE);
                switch (shape) {
                    case 1: case 14: segment(path, 0, 2, 2, 0); break;
                    case 2: case 13: segment(path, 2, 0, 4, 2); break;
                    case 3: case 12: segment(path, 0, 2, 4, 2); break;
                    case 4: case 11: segment(path, 4, 2, 2, 4); break;
                    case 5:
                        segment(path, 2, 0, 4, 2);
                        segment(path, 0, 2, 2, 4);
                        break;
                    case 10:
                        segment(path, 0, 2, 2, 0);
                        segment(path, 4, 2, 2, 4);
                        break;
                    case 6: case 9: segment(path, 2, 0, 2, 4); break;
                    case 7: case 8: segment(path, 0, 2, 2, 4); break;
                    default: break;
                }
                g.draw(path);
            } finally {
                g.dispose();
            }
            result[shape] = new byte[TILE * TILE];
            for (int y = 0; y < TILE; y++) {
                for (int x = 0; x < TILE; x++) {
                    // The alpha byte of the drawn white line becomes the mask's coverage value.
                    result[shape][y * TILE + x] = (byte) (mask.getRGB(x, y) >>> 24);
                }
            }
        }
        return result;
    }

    private static void segment(Path2D.Float path, int x0, int y0, int x1, int y1) {
        // The PAD offset moves segment coordinates 0 to 4 onto the cell centers inside the tile.
        path.moveTo(x0 + PAD, y0 + PAD);
        path.lineTo(x1 + PAD, y1 + PAD);
    }
}
