/*
 * Builds and caches tile-sized fog sprites whose alpha rises smoothly with distance from
 * neighbouring tiles that are clear. An 8-bit mask selects which of the eight surrounding tiles
 * count as clear. `sprite` normalises its inputs through `configure`, which keeps a reusable set
 * of 256 keys for the current tile size, feather and colour. It then renders a missing sprite once
 * pixel by pixel and stores it in the bounded cache.
 */
import dev.branolio.cache.BoundedCache;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * Precomputed per-tile fog contours.
 *
 * Each tile's fog alpha fades in with the distance to its clear neighbours
 * among the eight surrounding tiles, producing a soft local contour without
 * blurring every fog region as a whole.
 */
final class FogContourAtlas {
    /**
     * Bit i of a neighbour mask refers to the tile at offset (NEIGHBOR_X[i], NEIGHBOR_Y[i]). Bit 0
     * is top-left, bit 1 is top, bits 3 and 4 are left and right, and bit 7 is bottom-right.
     */
    private static final int[] NEIGHBOR_X = {-1, 0, 1, -1, 1, -1, 0, 1};
    private static final int[] NEIGHBOR_Y = {-1, -1, -1, 0, 0, 1, 1, 1};

    private record Key(int tileSize, int feather, int colorArgb, int neighborMask) {}

    private final BoundedCache<Key, BufferedImage> sprites;
    // Keys are built once per tile size, feather and colour so lookups reuse
    // the same records instead of allocating one per tile.
    private final Key[] activeKeys = new Key[256];
    private int activeTileSize = -1;
    private int activeFeather = -1;
    private int activeColorArgb;

    FogContourAtlas(String diagnosticName) {
        // At most 256 local-neighborhood masks exist for each rendered fog colour
        // and tile size.
        this.sprites = new BoundedCache<>(diagnosticName, 768, 4L * 1024 * 1024);
    }

    BufferedImage sprite(int tileSize, int feather, Color color, int neighborMask) {
        // Drops bits above the eighth so the value always indexes the 256-entry key array.
        int safeMask = neighborMask & 0xFF;
        configure(tileSize, feather, color);
        Key key = activeKeys[safeMask];
        BufferedImage cached = sprites.get(key);
        if (cached != null) return cached;
        BufferedImage rendered = render(key);
        sprites.put(key, rendered);
        return rendered;
    }

    int cachedSpriteCount() {
        return sprites.size();
    }

    private void configure(int tileSize, int feather, Color color) {
        int safeTileSize = Math.max(1, tileSize);
        // Feather is kept between 1 and the tile size. Division by zero is avoided, and a tile
        // with no clear neighbour stays fully opaque.
        int safeFeather = Math.max(1, Math.min(safeTileSize, feather));
        // A null colour falls back to opaque black. The full ARGB value takes part in the key.
        int colorArgb = (color == null ? Color.BLACK : color).getRGB();
        if (safeTileSize == activeTileSize
            && safeFeather == activeFeather
            && colorArgb == activeColorArgb
            && activeKeys[0] != null) return;
        activeTileSize = safeTileSize;
        activeFeather = safeFeather;
        activeColorArgb = colorArgb;
        // Rebuilds every mask's key together whenever any setting changes, so `activeKeys` always
        // matches the active settings.
        for (int mask = 0; mask < activeKeys.length; mask++) {
            activeKeys[mask] = new Key(safeTileSize, safeFeather, colorArgb, mask);
        }
    }

    private BufferedImage render(Key key) {
        BufferedImage img = RenderImageFactory.translucent(key.tileSize(), key.tileSize());
        Color color = new Color(key.colorArgb(), true);
        int baseRgb = key.colorArgb() & 0x00FFFFFF;
        int[] pixels = new int[key.tileSize()];
        for (int py = 0; py < key.tileSize(); py++) {
            // Samples distances at pixel centres.
            double y = py + 0.5;
            for (int px = 0; px < key.tileSize(); px++) {
                double x = px + 0.5;
                double distance = distanceToClearNeighbor(x, y, key.tileSize(), key.neighborMask());
                double level = Math.max(0.0, Math.min(1.0, distance / key.feather()));
                // Smoothstep easing. With a feather of 8, a distance of 4 gives level 0.5 and
                // alpha at half the colour's alpha. A distance of 2 gives 0.25 × 0.25 × 2.5 ≈
                // 0.16.
                double smooth = level * level * (3.0 - 2.0 * level);
                int alpha = clamp((int) Math.round(color.getAlpha() * smooth));
                pixels[px] = (alpha << 24) | baseRgb;
            }
            // One row is written per call, so the single row buffer can be reused.
            img.setRGB(0, py, key.tileSize(), 1, pixels, 0, key.tileSize());
        }
        return img;
    }

    private double distanceToClearNeighbor(double x, double y, int tileSize, int mask) {
        // Starts at the tile size, which caps the result. With mask 0 every pixel reaches a level
        // of 1 and takes the colour's full alpha.
        double nearest = tileSize;
        for (int i = 0; i < NEIGHBOR_X.length; i++) {
            if ((mask & (1 << i)) == 0) continue;
            double left = NEIGHBOR_X[i] * tileSize;
            double top = NEIGHBOR_Y[i] * tileSize;
            double right = left + tileSize;
            double bottom = top + tileSize;
            // Computes the distance from the point to the neighbour's rectangle in the centre
            // tile's local coordinates. It is zero on any axis where the point lies within the
            // rectangle's span.
            double dx = x < left ? left - x : (x > right ? x - right : 0);
            double dy = y < top ? top - y : (y > bottom ? y - bottom : 0);
            nearest = Math.min(nearest, Math.hypot(dx, dy));
        }
        return nearest;
    }

    private int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
