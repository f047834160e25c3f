/*
 * Draws the tile surfaces held in WorldSurfaceRuntime as per-tile sprites offset by the camera.
 * For each visited tile, it computes a neighbor-connection mask and a material variant. sprite()
 * then looks up or paints a tileSize image keyed by kind, intensity level, mask, quantized tint
 * and animation frame, stored in a bounded cache. Colors pass through the accessibility conversion
 * and are rounded to a few hue, saturation and brightness steps, which keeps the number of
 * distinct keys small. A 256-slot table memoizes that conversion and is emptied whenever the
 * accessibility version changes. Per-draw counters feed profilerText.
 */
import dev.branolio.cache.BoundedCache;
import dev.branolio.render.VisualPresentationSettings;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Map;

final class WorldSurfaceRenderer {
    /**
     * The same kind sequence is passed to both visit calls, so clipped and unclipped draws give
     * the runtime one ordering.
     */
    private static final WorldSurfaceRuntime.Kind[] PAINT_ORDER = {
        WorldSurfaceRuntime.Kind.PIGMENT,
        WorldSurfaceRuntime.Kind.RESIN,
        WorldSurfaceRuntime.Kind.SOLVENT,
        WorldSurfaceRuntime.Kind.ECHO,
        WorldSurfaceRuntime.Kind.LATTICE,
        WorldSurfaceRuntime.Kind.FILAMENT
    };
    /**
     * 2^20; the cache below is built with a limit of 384 entries and a size figure of 8 times
     * this.
     */
    private static final long MEGAPIXEL = 1_048_576L;

    private final int tileSize;
    private final Map<SpriteKey, BufferedImage> spriteCache = new BoundedCache<>(
        "worldSurfaceTiles",
        384,
        8L * MEGAPIXEL
    );
    /**
     * colorKeys and convertedColors form a direct-mapped memo for quantizedRenderColor. A slot
     * counts as a hit only when its stored RGB matches, so two colors that map to one slot simply
     * overwrite each other. colorScratch is reused as the RGBtoHSB output buffer.
     */
    private final int[] colorKeys = new int[256];
    private final Color[] convertedColors = new Color[256];
    private final float[] colorScratch = new float[3];
    /**
     * -1 makes the first call record the current accessibility version.
     */
    private int colorVersion = -1;
    /**
     * Statistics of the most recent draw for profilerText; every draw call resets them.
     */
    private int lastActiveTiles;
    private int lastScheduledEvents;
    private int lastCandidateTiles;
    private int lastDrawnSurfaces;

    /**
     * defaultColor indexes this array by Kind ordinal, so it needs an entry for every Kind
     * ordinal, in declaration order.
     */
    private static final Color[] DEFAULT_COLORS = {
        new Color(117, 230, 166),
        new Color(111, 224, 255),
        new Color(247, 205, 92),
        new Color(174, 116, 255),
        new Color(190, 150, 255),
        new Color(230, 220, 255)
    };

    WorldSurfaceRenderer(int tileSize) {
        this.tileSize = tileSize;
    }

    void draw(
        Graphics2D g,
        WorldSurfaceRuntime surfaces,
        double cameraX,
        double cameraY,
        long tick,
        int width,
        int height
    ) {
        // Draws into a copy so the extra clip does not stay on the caller's graphics. Negative
        // sizes are clamped to zero, which gives an empty clip.
        Graphics2D clipped = (Graphics2D) g.create();
        try {
            clipped.clipRect(0, 0, Math.max(0, width), Math.max(0, height));
            draw(clipped, surfaces, cameraX, cameraY, tick);
        } finally {
            clipped.dispose();
        }
    }

    void draw(
        Graphics2D g,
        WorldSurfaceRuntime surfaces,
        double cameraX,
        double cameraY,
        long tick
    ) {
        // The counters are set before the early return, so profilerText reports zeros after a draw
        // with nothing active.
        lastActiveTiles = surfaces == null ? 0 : surfaces.activeTileCount();
        lastScheduledEvents = surfaces == null
            ? 0
            : surfaces.scheduledEventCount();
        lastCandidateTiles = 0;
        lastDrawnSurfaces = 0;
        if (surfaces == null || lastActiveTiles == 0) {
            return;
        }

        Rectangle clip = g.getClipBounds();
        // Tiles whose screen square misses the clip are skipped before any mask or sprite work.
        // Screen position is the tile origin minus the camera, floored.
        WorldSurfaceRuntime.SurfaceVisitor painter = (row, column, kind, intensity, color) -> {
            int drawX = (int) Math.floor(column * tileSize - cameraX);
            int drawY = (int) Math.floor(row * tileSize - cameraY);
            if (clip != null
                && !clip.intersects(drawX, drawY, tileSize, tileSize)) {
                return;
            }
            int mask = neighborMask(surfaces, row, column, kind);
            int variant = materialVariant(kind, row, column);
            g.drawImage(
                sprite(kind, intensity, color, mask, tick, variant),
                drawX,
                drawY,
                null
            );
            lastDrawnSurfaces++;
        };
        // Without a clip, every active tile is visited, and the candidate count equals the active
        // count.
        if (clip == null) {
            lastCandidateTiles = lastActiveTiles;
            surfaces.visit(painter, PAINT_ORDER);
            return;
        }

        // The visible tile range is widened by one tile on each side. Example: tileSize 32,
        // cameraX 100, clip x 0 and width 640 give minTileX floor(100/32) - 1 = 2 and maxTileX
        // floor(739/32) + 1 = 24. The 1.0 subtracted keeps a clip that ends exactly on a tile
        // boundary from including the next tile.
        int controlPadding = 1;
        int minTileX = (int) Math.floor((cameraX + clip.x) / tileSize)
            - controlPadding;
        int maxTileX = (int) Math.floor(
            (cameraX + clip.x + clip.width - 1.0) / tileSize
        ) + controlPadding;
        int minTileY = (int) Math.floor((cameraY + clip.y) / tileSize)
            - controlPadding;
        int maxTileY = (int) Math.floor(
            (cameraY + clip.y + clip.height - 1.0) / tileSize
        ) + controlPadding;
        // The returned count of tiles the runtime considered becomes the visible figure in
        // profilerText.
        lastCandidateTiles = surfaces.visitVisible(
            minTileY,
            maxTileY,
            minTileX,
            maxTileX,
            painter,
            PAINT_ORDER
        );
    }

    /**
     * One-line statistics from the last draw plus the current cache size.
     */
    String profilerText() {
        return "active " + lastActiveTiles
            + " visible " + lastCandidateTiles
            + " drawn " + lastDrawnSurfaces
            + " sprites " + spriteCache.size()
            + " events " + lastScheduledEvents;
    }

    /**
     * Because callers pass the row as x, bit 1 is the row above, 2 the next column, 4 the row
     * below and 8 the previous column. Only deposit kinds add the diagonal bits 16 to 128, so
     * other kinds stay within 0..15. Example: only bits 1 and 2 set, with the lower-left diagonal
     * present, gives 1|2|16 = 19.
     */
    private int neighborMask(
        WorldSurfaceRuntime surfaces,
        int x,
        int y,
        WorldSurfaceRuntime.Kind kind
    ) {
        int mask = 0;
        if (connects(surfaces, x, y, x - 1, y, kind)) {
            mask |= 1;
        }
        if (connects(surfaces, x, y, x, y + 1, kind)) {
            mask |= 2;
        }
        if (connects(surfaces, x, y, x + 1, y, kind)) {
            mask |= 4;
        }
        if (connects(surfaces, x, y, x, y - 1, kind)) {
            mask |= 8;
        }
        if (isDeposit(kind)) {
            if (connects(surfaces, x, y, x - 1, y + 1, kind)) {
                mask |= 16;
            }
            if (connects(surfaces, x, y, x + 1, y + 1, kind)) {
                mask |= 32;
            }
            if (connects(surfaces, x, y, x + 1, y - 1, kind)) {
                mask |= 64;
            }
            if (connects(surfaces, x, y, x - 1, y - 1, kind)) {
                mask |= 128;
            }
            // A diagonal only counts when both adjacent edges connect.
            if ((mask & 1) == 0 || (mask & 2) == 0) {
                mask &= ~16;
            }
            if ((mask & 2) == 0 || (mask & 4) == 0) {
                mask &= ~32;
            }
            if ((mask & 4) == 0 || (mask & 8) == 0) {
                mask &= ~64;
            }
            if ((mask & 8) == 0 || (mask & 1) == 0) {
                mask &= ~128;
            }
        }
        return mask;
    }

    /**
     * A neighbor joins when it has the same kind. For deposit kinds, both tiles must also agree on
     * the hostile flag, so hostile and non-hostile deposits of one kind do not join.
     */
    private boolean connects(
        WorldSurfaceRuntime surfaces,
        int x,
        int y,
        int neighborX,
        int neighborY,
        WorldSurfaceRuntime.Kind kind
    ) {
        return surfaces.has(neighborX, neighborY, kind)
            && (
                !isDeposit(kind)
                || surfaces.hostile(x, y, kind)
                    == surfaces.hostile(neighborX, neighborY, kind)
            );
    }

    private BufferedImage sprite(
        WorldSurfaceRuntime.Kind kind,
        int intensity,
        Color color,
        int mask,
        long tick,
        int materialVariant
    ) {
        // LATTICE, SOLVENT and RESIN always use their default color and ignore the one passed in;
        // other kinds use the given color unless it is null.
        Color source = kind != WorldSurfaceRuntime.Kind.LATTICE
            && kind != WorldSurfaceRuntime.Kind.SOLVENT
            && kind != WorldSurfaceRuntime.Kind.RESIN
            && color != null
            ? color
            : defaultColor(kind);
        Color tint = quantizedRenderColor(source);
        // Intensity maps to a level from 0 to 3: for example, 60 gives 2, 100 gives 4 clamped to
        // 3, and negatives give 0.
        int level = Math.max(0, Math.min(3, intensity / 25));
        int divisor = VisualPresentationSettings.surfaceAnimationDivisor();
        // Deposits put their material variant in the animation slot. ECHO cycles frames 0..2,
        // changing every 12 * divisor ticks; with divisor 1, tick 30 gives frame 2 and tick 36
        // gives frame 0. All other kinds stay on frame 0, so they have one sprite per combination.
        int animation = isDeposit(kind)
            ? materialVariant
            : animated(kind)
                ? Math.floorMod(tick / (12L * divisor), 3)
                : 0;
        // The key holds the quantized tint rather than the source color, so nearby colors share
        // one sprite.
        SpriteKey key = new SpriteKey(
            kind,
            level,
            mask,
            tint.getRGB(),
            animation
        );
        BufferedImage cached = spriteCache.get(key);
        if (cached != null) {
            return cached;
        }

        BufferedImage image = RenderImageFactory.translucent(
            tileSize,
            tileSize
        );
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON
        );
        // Base alpha grows with level and is lower for the line kinds. The stroke adds 48, capped
        // at 140; for example, level 3 gives 16 + 27 + 48 = 91.
        int base = 16 + level * 9;
        if (
            kind == WorldSurfaceRuntime.Kind.FILAMENT
            || kind == WorldSurfaceRuntime.Kind.LATTICE
        ) {
            base = 10 + level * 6;
        }
        Color stroke = new Color(
            tint.getRed(),
            tint.getGreen(),
            tint.getBlue(),
            Math.min(140, base + 48)
        );
        switch (kind) {
            case PIGMENT -> PigmentPuddleRenderer.draw(
                g,
                tileSize,
                mask,
                level,
                tint,
                materialVariant
            );
            case SOLVENT, RESIN -> PigmentPuddleRenderer.drawMaterial(
                g,
                tileSize,
                mask,
                level,
                tint,
                materialVariant,
                kind
            );
            // The filament color is moved a third of the way toward white in each channel, with
            // alpha 130 + 16 * level, at most 178.
            case FILAMENT -> drawConnected(
                g,
                mask,
                new Color(
                    tint.getRed()
                        + (255 - tint.getRed()) / 3,
                    tint.getGreen()
                        + (255 - tint.getGreen()) / 3,
                    tint.getBlue()
                        + (255 - tint.getBlue()) / 3,
                    130 + level * 16
                ),
                1 + level / 2,
                0
            );
            case LATTICE -> {
                drawConnected(g, mask, stroke, 1 + level / 2, 0);
                g.setColor(stroke);
                int size = 6 + level;
                int offset = tileSize / 2 - size / 2;
                g.drawRect(offset, offset, size, size);
            }
            case ECHO -> {
                g.setColor(stroke);
                // Both rings shrink as the frame advances: the outer inset is 8, 11 or 14 pixels,
                // and the inner ring sits 8 pixels further in.
                int inset = 8 + animation * 3;
                g.drawOval(inset, inset, tileSize - inset * 2, tileSize - inset * 2);
                g.drawOval(inset + 8, inset + 8, tileSize - (inset + 8) * 2, tileSize - (inset + 8) * 2);
            }
        }
        g.dispose();
        // The graphics is disposed before caching, so the stored image is complete.
        spriteCache.put(key, image);
        return image;
    }

    /**
     * Intensity 75 gives level 3, with tick 0 and variant 0. LATTICE and FILAMENT get mask 15, so
     * the sample shows all four connections. The sprite is scaled to size.
     */
    void drawSample(
        Graphics2D graphics,
        int x,
        int y,
        int size,
        WorldSurfaceRuntime.Kind kind,
        Color color
    ) {
        graphics.drawImage(
            sprite(
                kind,
                75,
                color,
                kind == WorldSurfaceRuntime.Kind.LATTICE
                    || kind == WorldSurfaceRuntime.Kind.FILAMENT
                    ? 15 : 0,
                0L,
                0
            ),
            x,
            y,
            size,
            size,
            null
        );
    }

    int cachedSpriteCount() {
        return spriteCache.size();
    }

    /**
     * Draws a center dot with one spoke to the tile edge for each set bit: 1 up, 2 right, 4 down
     * and 8 left. Callers here pass animation 0, so every spoke starts at the center.
     */
    private void drawConnected(
        Graphics2D g,
        int mask,
        Color color,
        int radius,
        int animation
    ) {
        int anchor = tileSize / 2;
        g.setColor(color);
        g.setStroke(new BasicStroke(radius, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.fillOval(anchor - radius, anchor - radius, radius * 2, radius * 2);
        if ((mask & 1) != 0) {
            g.drawLine(anchor + animation % 3, anchor, anchor, 0);
        }
        if ((mask & 2) != 0) {
            g.drawLine(anchor, anchor + animation % 3, tileSize, anchor);
        }
        if ((mask & 4) != 0) {
            g.drawLine(anchor - animation % 3, anchor, anchor, tileSize);
        }
        if ((mask & 8) != 0) {
            g.drawLine(anchor, anchor - animation % 3, 0, anchor);
        }
    }

    private Color defaultColor(WorldSurfaceRuntime.Kind kind) {
        return DEFAULT_COLORS[kind.ordinal()];
    }

    /**
     * SOLVENT and RESIN take two bits from a coordinate hash. Other kinds use (31x + 17y) mod 4,
     * with floorMod keeping negative coordinates in 0..3; for example, x = 1, y = 2 gives 65 mod 4
     * = 1.
     */
    static int materialVariant(
        WorldSurfaceRuntime.Kind kind,
        int x,
        int y
    ) {
        if (
            kind == WorldSurfaceRuntime.Kind.SOLVENT
                || kind == WorldSurfaceRuntime.Kind.RESIN
        ) {
            int local = tileLocalHash(x, y);
            return (local ^ (local >>> 16)) & 3;
        }
        return Math.floorMod(x * 31 + y * 17, 4);
    }

    /**
     * Multiplications wrap on int overflow, which only further mixes the bits of the hash.
     */
    private static int tileLocalHash(int x, int y) {
        int value = x * 521288629 ^ y * 1597334677;
        return (value ^ (value >>> 16)) * 0x45d9f3b;
    }

    private static boolean isDeposit(WorldSurfaceRuntime.Kind kind) {
        return kind == WorldSurfaceRuntime.Kind.PIGMENT
            || kind == WorldSurfaceRuntime.Kind.SOLVENT
            || kind == WorldSurfaceRuntime.Kind.RESIN;
    }

    private boolean animated(WorldSurfaceRuntime.Kind kind) {
        return kind == WorldSurfaceRuntime.Kind.ECHO;
    }

    /**
     * Hue rounds to one of twelve steps, saturation to 0, 0.5 or 1, and brightness to quarters of
     * thirds: 0, 1/3, 2/3 or 1. The memo slot is the low byte of the RGB folded with its shifted
     * copies.
     */
    private Color quantizedRenderColor(Color source) {
        int version = AccessibilitySettings.version();
        // A changed accessibility version can change what accessibleColor returns, so every
        // memoized result is dropped.
        if (version != colorVersion) {
            Arrays.fill(convertedColors, null);
            colorVersion = version;
        }
        int rgb = source.getRGB();
        int index = (rgb ^ (rgb >>> 8) ^ (rgb >>> 16)) & 255;
        if (
            convertedColors[index] != null
            && colorKeys[index] == rgb
        ) {
            return convertedColors[index];
        }
        Color accessible = AccessibilitySettings.accessibleColor(source);
        float[] hsb = Color.RGBtoHSB(
            accessible.getRed(),
            accessible.getGreen(),
            accessible.getBlue(),
            colorScratch
        );
        float hue = Math.round(hsb[0] * 11.0F) / 11.0F;
        float saturation = Math.round(hsb[1] * 2.0F) / 2.0F;
        float brightness = Math.round(hsb[2] * 3.0F) / 3.0F;
        Color quantized = new Color(
            Color.HSBtoRGB(hue, saturation, brightness)
        );
        colorKeys[index] = rgb;
        convertedColors[index] = quantized;
        return quantized;
    }

    /**
     * The record supplies equals and hashCode over all five fields for the cache lookup. Its
     * intensity field holds the level 0..3, not the raw intensity.
     */
    private record SpriteKey(
        WorldSurfaceRuntime.Kind kind,
        int intensity,
        int mask,
        int rgb,
        int animation
    ) {
    }
}
