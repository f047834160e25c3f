/*
 * Draws corridor dressings by copying prebuilt translucent sprites onto a view whose top-left
 * world corner is (snapX, snapY). drawStatic skips dressings outside a padded view rectangle and
 * asks sprite() for each remaining image. sprite() keys its cache on every attribute the drawing
 * code reads, plus a size bucket and a four-way variant folded from the seed, and builds an image
 * only on a miss. A build dispatches on the dressing kind to an assembly painter, overlays the
 * corrosion event, then desaturates corroded sprites before caching them. The helpers share state
 * only through the Graphics2D they receive: colour, stroke and composite set by one helper stay in
 * effect for the next unless it saves and restores them.
 */
import dev.branolio.cache.BoundedCache;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

/**
 * State lives in the sprite cache and a build counter. Everything else is recomputed from the
 * dressing each time a sprite is built, so identical inputs always redraw an identical image.
 */
final class WorldCorridorDressingRenderer {

    /**
     * 2^20 pixels, so the bound passed to the cache below is 2,097,152.
     */
    private static final long MEGAPIXEL = 1_048_576L;

    /**
     * Maps one to one onto the dressing's infection values through corrosionEvent, so the painters
     * switch on a private type.
     */
    private enum CorrosionEvent {
        NONE,
        ALKALINE_CONSUMPTION,
        RUPTURE_SCAR,
        FUNGAL_COLONIZATION
    }

    /**
     * Margin added on every side of the size bucket, giving room for shadows, leads, bus lines and
     * corrosion that reach past the body. A 56 bucket becomes an 80-pixel square.
     */
    private static final int SPRITE_PADDING = 12;

    /**
     * Keyed by spriteKey, so dressings that agree on every keyed attribute and on size bucket
     * share one image, even when their exact size or seed differ.
     */
    private final Map<Long, BufferedImage> spriteCache = new BoundedCache<>(
            "worldCorridorDressingSprites", 144, 2L * MEGAPIXEL);
    /**
     * Incremented once per sprite built on a cache miss and never reset.
     */
    private long spriteBuilds;

    /**
     * Dressing positions are world pixels and g draws in view pixels, with (snapX, snapY) mapping
     * to view origin. A null or empty list returns before any work.
     */
    void drawStatic(Graphics2D g, List<WorldCorridorDressing> dressings,
                    int snapX, int snapY, int worldWidth, int worldHeight) {
        if (dressings == null || dressings.isEmpty()) {
            return;
        }
        // The cull rectangle is the view widened by 96 pixels on each side. A dressing is tested
        // as a box reaching size pixels from its centre, so partly visible sprites are still
        // drawn.
        int padding = 96;
        int left = snapX - padding;
        int top = snapY - padding;
        int right = snapX + worldWidth + padding;
        int bottom = snapY + worldHeight + padding;
        for (WorldCorridorDressing dressing : dressings) {
            // Positions are rounded to whole pixels so the cached sprite is copied without
            // subpixel resampling.
            int x = (int) Math.round(dressing.x());
            int y = (int) Math.round(dressing.y());
            int size = dressing.size();
            // Example: snapX 1000 and worldWidth 800 give left 904 and right 1896. A dressing at x
            // 880 with size 30 reaches 910, which is not below 904, so it is drawn.
            if (x + size < left || x - size > right || y + size < top || y - size > bottom) {
                continue;
            }
            // May build and cache a new image, so the first frame that shows a new combination
            // does extra work.
            BufferedImage sprite = sprite(dressing);
            // Centres the sprite on the dressing. For an 80-pixel sprite at world x 1200 with
            // snapX 1000, spriteX is 1200 − 1000 − 40 = 160.
            int spriteX = x - snapX - sprite.getWidth() / 2;
            int spriteY = y - snapY - sprite.getHeight() / 2;
            g.drawImage(sprite, spriteX, spriteY, null);
        }
    }

    int cachedSpriteCount() {
        return spriteCache.size();
    }

    /**
     * Widens to long before multiplying so the sum cannot overflow int. It walks every cached
     * image on each call.
     */
    long retainedPixels() {
        return spriteCache.values().stream()
                .mapToLong(sprite -> (long) sprite.getWidth() * sprite.getHeight())
                .sum();
    }

    long spriteBuilds() {
        return spriteBuilds;
    }

    /**
     * Turns a dressing into its cache key and returns the stored image when present. Otherwise it
     * paints the assembly into a new square image centred on the bucketed size, desaturates it if
     * corroded, stores it and counts the build.
     */
    private BufferedImage sprite(WorldCorridorDressing dressing) {
        int size = sizeBucket(dressing.size());
        // XORs the seed's high and low 32 bits and then reduces modulo 4, so every seed bit can
        // affect the result. For example, seed 0x1_0000_0003 gives 1 ^ 3 = 2. floorMod keeps
        // negative folds in 0..3, so −5 becomes 3.
        int variant = Math.floorMod((int) (dressing.seed() ^ (dressing.seed() >>> 32)), 4);
        long key = spriteKey(dressing, size, variant);
        BufferedImage cached = spriteCache.get(key);
        if (cached != null) {
            return cached;
        }
        // Example: size 60 falls in bucket 56, giving a 56 + 24 = 80 pixel square with its centre
        // at 40.
        int spriteSize = size + SPRITE_PADDING * 2;
        // The corrosion helpers erase pixels with DstOut, which only shows as holes where the
        // image keeps per-pixel alpha.
        BufferedImage image = RenderImageFactory.translucent(spriteSize, spriteSize);
        Graphics2D ig = image.createGraphics();
        // Antialiasing is set on this sprite's graphics only, so every helper below draws smooth
        // edges without touching the caller's g.
        ig.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int center = spriteSize / 2;
        CorrosionEvent event = corrosionEvent(dressing);
        drawSprite(ig, center, center, size, dressing, variant, event, dressing.orientation());
        // The graphics are released before the pixel pass below reads and rewrites the finished
        // raster.
        ig.dispose();
        // Greys the whole sprite, including the component body under the corrosion, not only the
        // corrosion marks.
        if (event != CorrosionEvent.NONE) {
            desaturateSprite(image, 0.72);
        }
        // Stored only after desaturation, so cached images are final and are never modified again.
        spriteCache.put(key, image);
        spriteBuilds++;
        return image;
    }

    /**
     * A switch expression with no default must cover every infection constant, so adding an
     * infection value stops compilation here until it is mapped.
     */
    private CorrosionEvent corrosionEvent(WorldCorridorDressing dressing) {
        return switch (dressing.infection()) {
            case NONE -> CorrosionEvent.NONE;
            case ALKALINE_CONSUMPTION -> CorrosionEvent.ALKALINE_CONSUMPTION;
            case RUPTURE_SCAR -> CorrosionEvent.RUPTURE_SCAR;
            case FUNGAL_COLONY -> CorrosionEvent.FUNGAL_COLONIZATION;
        };
    }

    /**
     * Moves each visible pixel's colour toward its own luma by the clamped amount while keeping
     * alpha. An amount of 0 leaves colours unchanged and 1 makes the pixel fully grey.
     */
    private void desaturateSprite(BufferedImage image, double amount) {
        double blend = Math.max(0.0, Math.min(1.0, amount));
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                int alpha = argb >>> 24;
                // Fully transparent pixels are skipped, so padding and DstOut holes stay
                // untouched.
                if (alpha == 0) {
                    continue;
                }
                int red = (argb >> 16) & 0xff;
                int green = (argb >> 8) & 0xff;
                int blue = argb & 0xff;
                // Uses the Rec. 709 luma weights. For pure red (255, 0, 0), luminance is
                // round(54.2) = 54.
                int luminance = (int) Math.round(red * 0.2126 + green * 0.7152 + blue * 0.0722);
                luminance = Math.max(0, Math.min(255, luminance));
                // Linear blend toward the luma. With blend 0.72, red (255, 0, 0) becomes (110, 39,
                // 39): 255 + (54 − 255) × 0.72 ≈ 110, and 0 + 54 × 0.72 ≈ 39.
                red = (int) Math.round(red + (luminance - red) * blend);
                green = (int) Math.round(green + (luminance - green) * blend);
                blue = (int) Math.round(blue + (luminance - blue) * blend);
                // Rebuilds ARGB with the original alpha, so only colour changes and edge
                // antialiasing is preserved.
                image.setRGB(x, y, (alpha << 24) | (red << 16) | (green << 8) | blue);
            }
        }
    }

    // Mixed-radix key over every attribute that changes the rendered sprite.
    private long spriteKey(WorldCorridorDressing dressing, int size, int variant) {
        // Each factor of 7 leaves room for a digit from 0 to 6, and the final factor of 127 leaves
        // room for size buckets up to 82. Keys stay distinct while each field stays inside its
        // radix. Example: kind 1, substrate 2, motif 0, infection 0, orientation 1, dressing
        // variant 0, seed variant 3 and size 56 give 151315 before the size step, and 151315 × 127
        // + 56 = 19217061.
        long key = dressing.kind().ordinal();
        key = key * 7 + dressing.substrate().ordinal();
        key = key * 7 + dressing.motif().ordinal();
        key = key * 7 + dressing.infection().ordinal();
        key = key * 7 + dressing.orientation();
        key = key * 7 + dressing.variant();
        key = key * 7 + variant;
        return key * 127 + size;
    }

    /**
     * Four buckets cap how many sprite sizes exist per attribute combination. Example: 50 maps to
     * 48, 60 to 56, 80 to 68, and anything above 84 to 82.
     */
    private int sizeBucket(int size) {
        if (size <= 56) {
            return 48;
        }
        if (size <= 68) {
            return 56;
        }
        if (size <= 84) {
            return 68;
        }
        return 82;
    }

    /**
     * Routes to one painter per kind, and each painter takes the same argument set. A kind without
     * a case here leaves the sprite fully transparent.
     */
    private void drawSprite(Graphics2D g, int cx, int cy, int size,
                            WorldCorridorDressing dressing, int variant, CorrosionEvent event,
                            int orientation) {
        switch (dressing.kind()) {
            case TERMINAL -> drawTerminalAssembly(g, cx, cy, size, dressing.substrate(),
                    dressing.motif(), dressing.variant(), variant, event, orientation);
            case LED_ASSEMBLY -> drawLedAssembly(g, cx, cy, size, dressing.substrate(),
                    dressing.motif(), dressing.variant(), variant, event, orientation);
            case CAPACITOR_BANK -> drawCapacitorAssembly(g, cx, cy, size, dressing.substrate(),
                    dressing.motif(), dressing.variant(), variant, event, orientation);
            case DIODE_BANK -> drawDiodeAssembly(g, cx, cy, size, dressing.substrate(),
                    dressing.motif(), dressing.variant(), variant, event, orientation);
        }
    }

    /**
     * dressingVariant picks the footprint and screen layout, while the seed-derived variant only
     * shifts screen tints, glyph dots and corrosion placement. Bus, shadow and body are painted in
     * that order so each layer covers the one before.
     */
    private void drawTerminalAssembly(Graphics2D g,
                                      int cx, int cy, int size,
                                      WorldFloorSubstrate.Property substrate,
                                      WorldCorridorDressing.BiomeMotif motif,
                                      int dressingVariant,
                                      int variant,
                                      CorrosionEvent event,
                                      int orientation) {
        Color accent = motifColor(motif);
        Color base = substrateColor(substrate);
        // Example with an inert substrate (111, 126, 136): moving 34% from (42, 49, 53) toward it
        // gives (65, 75, 81).
        Color metal = mix(new Color(42, 49, 53), base, 0.34);
        // For size 56: variant 0 gives 42 × 28, variant 1 gives 28 × 42, variant 2 gives 42 × 33,
        // and variant 3 gives 37 × 28.
        int width = dressingVariant == 1 ? size / 2 : dressingVariant == 3 ? (size * 2) / 3 : (size * 3) / 4;
        int height = dressingVariant == 1 ? (size * 3) / 4 : dressingVariant == 2 ? (size * 3) / 5 : size / 2;
        int left = cx - width / 2;
        int top = cy - height / 2;
        // The bus runs from a third of size beyond the body's half-width to 3 pixels inside it. It
        // is drawn before the body so the body covers its inner end.
        drawOrientedFeederBus(g, cx, cy, width / 2 + size / 3, width / 2 + 3,
                metal, accent, orientation);
        // The hexagonal module gets a shadow of the same outline, shifted about 3 right and 5
        // down, matching the offset of drawRoundedCastShadow.
        if (dressingVariant == 3) {
            g.setColor(new Color(0, 2, 4, 112));
            g.fillPolygon(new Polygon(
                    new int[]{left + 11, left + width - 5, left + width + 3, left + width - 5,
                            left + 11, left + 3},
                    new int[]{top + 5, top + 5, top + height / 2 + 5,
                            top + height + 5, top + height + 5, top + height / 2 + 5},
                    6));
        } else {
            drawRoundedCastShadow(g, left, top, width, height, 7);
        }
        g.setColor(metal);
        if (dressingVariant == 3) {
            // Hexagon with points at mid-height on the left and right edges, with the top and
            // bottom edges inset 8 pixels from each side.
            Polygon module = new Polygon(
                    new int[]{left + 8, left + width - 8, left + width,
                            left + width - 8, left + 8, left},
                    new int[]{top, top, top + height / 2,
                            top + height, top + height, top + height / 2},
                    6);
            g.fillPolygon(module);
            g.setColor(mix(metal, accent, 0.48));
            g.drawPolygon(module);
        } else {
            g.fillRoundRect(left, top, width, height, 7, 7);
            g.setColor(mix(metal, accent, 0.48));
            g.drawRoundRect(left, top, width, height, 7, 7);
        }
        // The taller variant 1 body gets four posts on each side, and the others get three.
        drawSolderPosts(g, left, top, width, height, accent,
                dressingVariant == 1 ? 4 : 3);

        // Variants 0 and 3 get one screen inset 8 pixels. Variant 1 stacks two screens, and other
        // values place two side by side. The second screen's variant offset changes its border
        // tint.
        if (dressingVariant == 0 || dressingVariant == 3) {
            drawTerminalScreen(g, left + 8, top + 8, width - 16, height - 16,
                    motif, accent, variant);
        } else if (dressingVariant == 1) {
            drawTerminalScreen(g, left + 7, top + 7, width - 14, (height / 2) - 9,
                    motif, accent, variant);
            drawTerminalScreen(g, left + 9, top + (height / 2) + 2, width - 18,
                    (height / 2) - 10, motif, accent, variant + 1);
        } else {
            // Example: width 42 gives screenWidth 11. The screens cover left+7 to left+18 and
            // left+24 to left+35, leaving a 6-pixel gap and a 7-pixel right margin.
            int screenWidth = (width - 20) / 2;
            drawTerminalScreen(g, left + 7, top + 8, screenWidth, height - 16,
                    motif, accent, variant);
            drawTerminalScreen(g, left + 7 + screenWidth + 6, top + 8, screenWidth,
                    height - 16, motif, accent, variant + 2);
        }
        // Corrosion anchors a fifth of the width right of centre and spreads over the body plus 12
        // pixels. dressingVariant + variant × 7 gives each of the 16 layout and seed-variant pairs
        // its own pattern.
        drawCorrosionEvent(g, event, cx + width / 5, cy, cx, cy,
                width + 12, height + 12, dressingVariant + variant * 7);
    }

    /**
     * Draws a dark panel, an accent border and the motif glyph centred inside. Panels smaller than
     * 7 pixels in either dimension are skipped, which protects small buckets from degenerate
     * shapes.
     */
    private void drawTerminalScreen(Graphics2D g, int x, int y, int width, int height,
                                    WorldCorridorDressing.BiomeMotif motif, Color accent, int variant) {
        if (width < 7 || height < 7) {
            return;
        }
        g.setColor(new Color(3, 9, 12));
        g.fillRoundRect(x, y, width, height, 3, 3);
        // The border alpha steps by 18 with the variant: 132, 150, 168 or 186.
        g.setColor(alpha(accent, 132 + Math.floorMod(variant, 4) * 18));
        g.drawRoundRect(x, y, width, height, 3, 3);
        drawMotifGlyph(g, x + width / 2, y + height / 2,
                Math.max(3, Math.min(width, height) / 3), motif, accent, variant);
    }

    /**
     * Shares the terminal's bus, shadow and body sequence. dressingVariant chooses between a row
     * of five LEDs, a 2 × 2 grid, an oval ring of six around a centre LED, or two large LEDs.
     */
    private void drawLedAssembly(Graphics2D g,
                                 int cx, int cy, int size,
                                 WorldFloorSubstrate.Property substrate,
                                 WorldCorridorDressing.BiomeMotif motif,
                                 int dressingVariant,
                                 int variant,
                                 CorrosionEvent event,
                                 int orientation) {
        Color accent = motifColor(motif);
        Color base = substrateColor(substrate);
        Color metal = mix(new Color(32, 38, 41), base, 0.28);
        int width = (size * 4) / 5;
        // Example for size 56: width 44, and height 18, 37 or 33 for variants 0, 1 and other
        // values.
        int height = dressingVariant == 0 ? size / 3 : dressingVariant == 1 ? (size * 2) / 3 : (size * 3) / 5;
        int left = cx - width / 2;
        int top = cy - height / 2;
        drawOrientedFeederBus(g, cx, cy, width / 2 + size / 4, width / 2,
                metal, accent, orientation);
        if (dressingVariant == 2) {
            drawOvalCastShadow(g, left, top, width, height);
        } else {
            drawRoundedCastShadow(g, left, top, width, height, 10);
        }
        g.setColor(metal);
        if (dressingVariant == 2) {
            g.fillOval(left, top, width, height);
        } else {
            g.fillRoundRect(left, top, width, height, 10, 10);
        }
        g.setColor(alpha(mix(base, accent, 0.46), 190));
        if (dressingVariant == 2) {
            g.drawOval(left, top, width, height);
        } else {
            g.drawRoundRect(left, top, width, height, 10, 10);
        }
        if (dressingVariant == 0) {
            // The multiplication happens before the division, so for width 44 the offsets are 0,
            // 6, 12, 18 and 24 from left + 10. Lens sizes alternate between 11 and 13.
            for (int i = 0; i < 5; i++) {
                drawLargeLed(g, left + 10 + i * (width - 20) / 4, cy,
                        11 + (i % 2) * 2, lensColor(accent, base, i + variant));
            }
        } else if (dressingVariant == 1) {
            // Each (row × 2 − 1) and (column × 2 − 1) is −1 or +1, which puts the four LEDs at
            // ±width/5 and ±height/5 around the centre.
            for (int row = 0; row < 2; row++) {
                for (int column = 0; column < 2; column++) {
                    drawLargeLed(g, cx + (column * 2 - 1) * width / 5,
                            cy + (row * 2 - 1) * height / 5, 16,
                            lensColor(accent, base, row * 2 + column + variant));
                }
            }
        } else if (dressingVariant == 2) {
            // Six LEDs spaced 60° apart on an ellipse at a third of the body's width and height,
            // with an accent LED at the centre.
            for (int i = 0; i < 6; i++) {
                double angle = i * Math.PI / 3.0;
                int x = cx + (int) Math.round(Math.cos(angle) * width / 3.0);
                int y = cy + (int) Math.round(Math.sin(angle) * height / 3.0);
                drawLargeLed(g, x, y, 12, lensColor(accent, base, i + variant));
            }
            drawLargeLed(g, cx, cy, 15, accent);
        } else {
            drawLargeLed(g, cx - width / 5, cy, 24, accent);
            drawLargeLed(g, cx + width / 5, cy, 24, base);
        }
        // The corrosion multiplier is 11, so LED corrosion patterns differ from terminals with the
        // same variants.
        drawCorrosionEvent(g, event, cx + width / 5, cy, cx, cy,
                width + 10, height + 12, dressingVariant + variant * 11);
    }

    /**
     * A metal plate along the lower third carries the cans. The plates draw no cast shadow because
     * each can paints its own. The cans are drawn after the plate so they stand on it.
     */
    private void drawCapacitorAssembly(Graphics2D g,
                                       int cx, int cy, int size,
                                       WorldFloorSubstrate.Property substrate,
                                       WorldCorridorDressing.BiomeMotif motif,
                                       int dressingVariant,
                                       int variant,
                                       CorrosionEvent event,
                                       int orientation) {
        Color accent = motifColor(motif);
        Color base = substrateColor(substrate);
        Color metal = mix(new Color(35, 40, 42), base, 0.24);
        int width = (size * 4) / 5;
        int height = (size * 2) / 3;
        int left = cx - width / 2;
        int top = cy - height / 2;
        drawOrientedFeederBus(g, cx, cy, width / 2 + size / 4, width / 2,
                metal, accent, orientation);
        g.setColor(metal);
        g.fillRoundRect(left, top + (height * 2) / 3, width, height / 3, 6, 6);
        // Layouts: two cans side by side, a 2 × 2 grid whose top row is marked, one large marked
        // can with a small one, or three cans whose outer two are 8 pixels shorter.
        if (dressingVariant == 0) {
            drawCapacitorCan(g, cx - width / 5, cy, width / 3, height, base, false);
            drawCapacitorCan(g, cx + width / 5, cy, width / 3, height, accent, true);
        } else if (dressingVariant == 1) {
            for (int row = 0; row < 2; row++) {
                for (int column = 0; column < 2; column++) {
                    drawCapacitorCan(g, cx + (column * 2 - 1) * width / 5,
                            cy + (row * 2 - 1) * height / 5, width / 4,
                            height / 2, lensColor(accent, base, row + column + variant),
                            row == 0);
                }
            }
        } else if (dressingVariant == 2) {
            drawCapacitorCan(g, cx - width / 8, cy, width / 2, height, accent, true);
            drawCapacitorCan(g, cx + width / 3, cy + height / 7, width / 5,
                    (height * 2) / 3, base, false);
        } else {
            for (int i = 0; i < 3; i++) {
                drawCapacitorCan(g, cx + (i - 1) * width / 3, cy, width / 4,
                        height - Math.abs(i - 1) * 8, lensColor(accent, base, i + variant),
                        i == 1);
            }
        }
        drawCorrosionEvent(g, event, cx, cy - height / 5, cx, cy,
                width + 10, height + 12, dressingVariant + variant * 13);
    }

    /**
     * Diodes are drawn horizontally through drawLargeDiode, and variants 1 and 3 turn them by
     * rotating g about the centre.
     */
    private void drawDiodeAssembly(Graphics2D g,
                                   int cx, int cy, int size,
                                   WorldFloorSubstrate.Property substrate,
                                   WorldCorridorDressing.BiomeMotif motif,
                                   int dressingVariant,
                                   int variant,
                                   CorrosionEvent event,
                                   int orientation) {
        Color accent = motifColor(motif);
        Color base = substrateColor(substrate);
        Color metal = mix(new Color(31, 36, 39), base, 0.24);
        int width = (size * 4) / 5;
        int height = (size * 3) / 5;
        int left = cx - width / 2;
        drawOrientedFeederBus(g, cx, cy, width / 2 + size / 4, width / 2,
                metal, accent, orientation);
        if (dressingVariant == 0) {
            for (int i = 0; i < 3; i++) {
                drawLargeDiode(g, cx, cy + (i - 1) * height / 3, width - 8,
                        12, lensColor(accent, base, i + variant), false);
            }
        } else if (dressingVariant == 1) {
            // Each rotate adds to the previous one, so the four diodes land at 90°, 180°, 270° and
            // 360°, forming a square ring.
            var transform = g.getTransform();
            for (int i = 0; i < 4; i++) {
                g.rotate(Math.PI / 2.0, cx, cy);
                drawLargeDiode(g, cx, cy - height / 3, (width * 2) / 3,
                        11, lensColor(accent, base, i + variant), false);
            }
            // Restoring the saved transform stops the accumulated rotation from reaching the
            // corrosion drawing below.
            g.setTransform(transform);
        } else if (dressingVariant == 2) {
            drawLargeDiode(g, cx, cy - height / 5, width, 18, accent, false);
            drawLargeDiode(g, cx, cy + height / 5, width, 18, base, false);
        } else {
            var transform = g.getTransform();
            for (int i = 0; i < 3; i++) {
                // Three cumulative 120° turns place the diodes as a triangle around the centre.
                g.rotate(2.0 * Math.PI / 3.0, cx, cy);
                drawLargeDiode(g, cx + width / 5, cy, (width * 2) / 3, 13,
                        lensColor(accent, base, i + variant), false);
            }
            g.setTransform(transform);
        }
        // The corrosion multiplier is 17, different from the other painters.
        drawCorrosionEvent(g, event, cx + width / 6, cy, cx, cy,
                width + 12, height + 12, dressingVariant + variant * 17);
    }

    /**
     * The shadow shares the body's rectangle, moved 3 right and 5 down, with about 44% opacity.
     */
    private void drawRoundedCastShadow(Graphics2D g, int x, int y, int width, int height, int arc) {
        g.setColor(new Color(0, 2, 4, 112));
        g.fillRoundRect(x + 3, y + 5, width, height, arc, arc);
    }

    private void drawOvalCastShadow(Graphics2D g, int x, int y, int width, int height) {
        g.setColor(new Color(0, 2, 4, 112));
        g.fillOval(x + 3, y + 5, width, height);
    }

    /**
     * Draws the bus on a copy of g, so the rotation and stroke stay off the caller's graphics.
     * Before rotation the bus lies left of centre. Each quarter turn moves it clockwise on screen:
     * 1 above, 2 right, 3 below. floorMod maps negative orientations into 0..3.
     */
    private void drawOrientedFeederBus(Graphics2D g, int cx, int cy, int startInset, int endInset,
                                       Color metal, Color accent, int orientation) {
        Graphics2D rotated = (Graphics2D) g.create();
        rotated.rotate(Math.floorMod(orientation, 4) * Math.PI / 2.0, cx, cy);
        drawFeederBus(rotated, cx - startInset, cy, cx - endInset, cy,
                metal, accent, false);
        rotated.dispose();
    }

    /**
     * Cycles by the variant modulo 3 through accent, base and a fixed amber, so neighbouring LEDs
     * or cans get different lenses.
     */
    private Color lensColor(Color accent, Color base, int variant) {
        return switch (Math.floorMod(variant, 3)) {
            case 0 -> accent;
            case 1 -> base;
            default -> new Color(225, 178, 76);
        };
    }

    /**
     * Two leads angle out below, then a dark rim slightly larger than the lens, then the lens, a
     * whitened highlight and a thin glint arc. Later fills cover earlier ones.
     */
    private void drawLargeLed(Graphics2D g, int x, int y, int size, Color lens) {
        int lead = size / 2;
        g.setColor(new Color(191, 181, 145));
        g.drawLine(x - lead, y + lead - 1, x - lead - 5, y + lead + 4);
        g.drawLine(x + lead, y + lead - 1, x + lead + 5, y + lead + 4);
        g.setColor(new Color(3, 7, 8));
        g.fillOval(x - lead - 2, y - lead, size + 4, size + 5);
        g.setColor(alpha(lens, 232));
        g.fillOval(x - lead, y - lead, size, size);
        g.setColor(mix(lens, Color.WHITE, 0.58));
        g.fillOval(x - lead / 2, y - lead / 2, Math.max(3, size / 3),
                Math.max(2, size / 4));
        g.setColor(alpha(Color.WHITE, 92));
        g.drawArc(x - lead + 2, y - lead + 2, size - 4, size - 3, 25, 110);
    }

    /**
     * Draws a can centred on (x, y) with its shadow, body, lighter top ellipse and two leads. When
     * top is set it adds a stripe and a plus mark, and the 2-pixel stroke it sets stays on g for
     * later draws.
     */
    private void drawCapacitorCan(Graphics2D g, int x, int y, int width, int height,
                                  Color accent, boolean top) {
        int left = x - width / 2;
        int topY = y - height / 2;
        g.setColor(new Color(2, 5, 6, 116));
        g.fillRoundRect(left + 3, topY + 5, width, height, width / 2, width / 2);
        g.setColor(mix(new Color(24, 29, 31), accent, 0.58));
        g.fillRoundRect(left, topY, width, height, width / 2, width / 2);
        g.setColor(mix(accent, Color.WHITE, 0.44));
        g.fillOval(left, topY, width, Math.max(6, width / 3));
        g.setColor(new Color(229, 225, 203, 200));
        g.drawOval(left + 2, topY + 2, width - 4, Math.max(3, width / 3 - 3));
        g.drawLine(x - width / 5, topY + height, x - width / 5, topY + height + 5);
        g.drawLine(x + width / 5, topY + height, x + width / 5, topY + height + 5);
        if (top) {
            g.setStroke(new BasicStroke(2.0f));
            g.drawLine(left + 3, topY + width / 3, left + 3, topY + height - 5);
            g.drawLine(x - 3, topY + width / 6, x + 3, topY + width / 6);
            g.drawLine(x, topY + width / 6 - 3, x, topY + width / 6 + 3);
        }
    }

    /**
     * Saves the transform before the optional vertical rotation and restores it at the end, so
     * callers keep theirs. The lead spans the full length and the body covers the middle two
     * thirds.
     */
    private void drawLargeDiode(Graphics2D g, int x, int y, int length, int thickness,
                                Color band, boolean vertical) {
        var transform = g.getTransform();
        if (vertical) {
            g.rotate(Math.PI / 2.0, x, y);
        }
        g.setStroke(new BasicStroke(2.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(197, 185, 142));
        g.drawLine(x - length / 2, y, x + length / 2, y);
        int body = (length * 2) / 3;
        g.setColor(new Color(2, 5, 6, 112));
        g.fillRoundRect(x - body / 2 + 3, y - thickness / 2 + 5, body, thickness,
                thickness, thickness);
        g.setColor(new Color(2, 5, 6));
        g.fillRoundRect(x - body / 2 - 2, y - thickness / 2 - 2, body + 4, thickness + 4,
                thickness, thickness);
        g.setColor(mix(new Color(25, 29, 31), band, 0.62));
        g.fillRoundRect(x - body / 2, y - thickness / 2, body, thickness,
                thickness, thickness);
        g.setColor(alpha(band, 210));
        g.drawRoundRect(x - body / 2, y - thickness / 2, body, thickness,
                thickness, thickness);
        // The cathode band sits a quarter of the body right of centre. For length 40 the body is
        // 26 and the band is at x + 6.
        int cathodeBandX = x + body / 4;
        g.setColor(new Color(231, 224, 203));
        g.setStroke(new BasicStroke(Math.max(2.0f, thickness / 5.0f)));
        g.drawLine(cathodeBandX, y - thickness / 2 + 1,
                cathodeBandX, y + thickness / 2 - 1);
        g.setTransform(transform);
    }

    /**
     * The box is at least 48 × 30. It holds two cells: the left cell draws a component chosen by
     * dressingVariant, and the right cell draws the motif glyph.
     */
    private void drawRelayBank(Graphics2D g, int cx, int cy, int size,
                               WorldFloorSubstrate.Property substrate,
                               WorldCorridorDressing.BiomeMotif motif,
                               int dressingVariant,
                               int variant,
                               CorrosionEvent event) {
        Color accent = motifColor(motif);
        Color base = substrateColor(substrate);
        Color metal = mix(new Color(39, 45, 49), base, 0.3);
        int boxW = Math.max(48, (size * 3) / 4);
        int boxH = Math.max(30, size / 2);
        int left = cx - boxW / 2;
        int top = cy - boxH / 2;
        drawFeederBus(g, left - size / 4, cy, left - 4, cy, metal, accent, false);
        g.setColor(new Color(0, 2, 4, 152));
        g.fillRoundRect(left - 4, top + 5, boxW + 8, boxH + 7, 8, 8);
        g.setColor(metal);
        g.fillRoundRect(left, top, boxW, boxH, 7, 7);
        g.setColor(mix(metal, accent, 0.4));
        g.setStroke(new BasicStroke(1.5f));
        g.drawRoundRect(left, top, boxW, boxH, 7, 7);
        drawSolderPosts(g, left, top, boxW, boxH, accent, 3 + dressingVariant % 2);
        // cellW is at least 14. Two cells plus 7-pixel gutters fill the box. For boxW 48 each cell
        // is 14 wide, at left + 7 and left + 28.
        int cellW = Math.max(14, (boxW - 22) / 2);
        for (int i = 0; i < 2; i++) {
            int cellLeft = left + 7 + i * (cellW + 7);
            int cellTop = top + 7;
            int cellH = boxH - 14;
            g.setColor(new Color(5, 10, 13));
            g.fillRoundRect(cellLeft, cellTop, cellW, cellH, 4, 4);
            g.setColor(alpha(i == 0 ? base : accent, 126));
            g.drawRoundRect(cellLeft, cellTop, cellW, cellH, 4, 4);
            if (i == 0) {
                drawComponentCell(g, cellLeft + cellW / 2, cellTop + cellH / 2, cellW, cellH, base, accent, dressingVariant);
            } else {
                drawMotifGlyph(g, cellLeft + cellW / 2, cellTop + cellH / 2,
                        Math.max(4, Math.min(cellW, cellH) / 3), motif, accent, variant);
            }
        }
        g.setColor(new Color(225, 190, 91));
        g.fillOval(left + 4, top + 4, 4, 4);
        g.setColor(alpha(accent, 202));
        g.fillOval(left + boxW - 8, top + 4, 4, 4);
        int innerX = left + 7 + cellW / 2;
        int innerY = top + 7 + (boxH - 14) / 2;
        // Rupture shifts the anchor 4 pixels left of the first cell's centre, and alkaline raises
        // it by a quarter of the cell height, at least 3 pixels.
        drawCorrosionEvent(g, event, event == CorrosionEvent.RUPTURE_SCAR ? innerX - 4 : innerX,
                event == CorrosionEvent.ALKALINE_CONSUMPTION ? innerY - Math.max(3, (boxH - 14) / 4) : innerY,
                left + boxW / 2, top + boxH / 2, boxW + 12, boxH + 10,
                dressingVariant + variant * 7);
    }

    /**
     * A wide translucent shadow 2 pixels below the line, then three thin strands 4 pixels apart,
     * then a small node at the start point. The 1.35 stroke stays on g afterwards.
     */
    private void drawFeederBus(Graphics2D g, int x1, int y1, int x2, int y2,
                               Color metal, Color accent, boolean stub) {
        g.setStroke(new BasicStroke(6.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        g.setColor(new Color(0, 3, 5, 110));
        g.drawLine(x1, y1 + 2, x2, y2 + 2);
        g.setStroke(new BasicStroke(1.35f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        for (int i = -1; i <= 1; i++) {
            // In stub mode only the middle strand stops 6 pixels short.
            int targetX = stub && i == 0 ? x2 - 6 : x2;
            // The outer strands lean 12% and 20% toward the accent and the middle strand 16%, all
            // at alpha 116.
            g.setColor(alpha(mix(metal, accent, 0.16 + i * 0.04), 116));
            g.drawLine(x1, y1 + i * 4, targetX, y2 + i * 4);
        }
        g.setColor(new Color(188, 177, 142));
        g.fillOval(x1 - 2, y1 - 2, 4, 4);
    }

    /**
     * Places posts at equal fractions of the height, mirrored on the left and right edges. For
     * height 28 and 3 posts, py is y + 7, y + 14 and y + 21.
     */
    private void drawSolderPosts(Graphics2D g, int x, int y, int width, int height, Color accent, int posts) {
        Color solder = mix(new Color(188, 177, 142), accent, 0.16);
        for (int i = 0; i < posts; i++) {
            int py = y + ((i + 1) * height) / (posts + 1);
            g.setColor(new Color(3, 7, 10));
            g.fillRect(x - 7, py - 3, 8, 6);
            g.fillRect(x + width, py - 3, 8, 6);
            g.setColor(solder);
            g.fillRect(x - 6, py - 2, 6, 4);
            g.fillRect(x + width + 1, py - 2, 6, 4);
            g.setColor(new Color(242, 225, 170));
            g.drawLine(x - 5, py - 1, x - 1, py - 1);
            g.drawLine(x + width + 2, py - 1, x + width + 6, py - 1);
        }
    }

    /**
     * A square socket whose central mark depends on the substrate: a leaf, a crystal, pores, a
     * plate or a ring. A substrate without a case draws only the socket.
     */
    private void drawSubstrateSocket(Graphics2D g, int cx, int cy, int size,
                                     WorldFloorSubstrate.Property substrate, Color base,
                                     Color accent, int variant) {
        int half = size / 2;
        g.setColor(new Color(1, 4, 6));
        g.fillRoundRect(cx - half, cy - half, size, size, 4, 4);
        g.setColor(mix(base, new Color(50, 57, 61), 0.42));
        g.fillRoundRect(cx - half + 2, cy - half + 2, size - 4, size - 4, 3, 3);
        g.setColor(alpha(accent, 108));
        g.drawRoundRect(cx - half + 2, cy - half + 2, size - 4, size - 4, 3, 3);
        switch (substrate) {
            case OVERGROWN -> {
                g.setColor(alpha(new Color(157, 198, 119), 190));
                g.fillOval(cx - 4, cy - 5, 8, 10);
                g.setColor(new Color(49, 91, 55));
                // The leaf vein leans right for even variants and left for odd ones.
                g.drawLine(cx, cy - 5, cx + (variant % 2 == 0 ? 3 : -3), cy + 4);
            }
            case FACETED -> {
                Polygon crystal = new Polygon(new int[]{cx, cx + 5, cx + 2, cx - 4},
                        new int[]{cy - 6, cy - 1, cy + 6, cy + 2}, 4);
                g.setColor(alpha(base, 230));
                g.fillPolygon(crystal);
                g.setColor(new Color(226, 216, 246));
                g.drawPolygon(crystal);
            }
            case POROUS -> {
                g.setColor(new Color(22, 17, 13));
                for (int i = 0; i < 4; i++) {
                    // Four pores on a 2 × 2 grid 7 pixels apart, centred at cx − 4 or cx + 3 and
                    // cy − 4 or cy + 3.
                    g.fillOval(cx - 4 + (i % 2) * 7 - 2, cy - 4 + (i / 2) * 7 - 2, 4, 4);
                }
            }
            case HARD -> {
                g.setColor(alpha(base, 218));
                g.fillRect(cx - 5, cy - 4, 10, 8);
                g.setColor(new Color(210, 222, 224));
                g.drawLine(cx - 3, cy - 2, cx + 3, cy - 2);
            }
            case INERT -> {
                g.setColor(new Color(180, 187, 182));
                g.fillOval(cx - 4, cy - 4, 8, 8);
                g.setColor(new Color(12, 17, 19));
                g.fillOval(cx - 2, cy - 2, 4, 4);
            }
        }
    }

    /**
     * Component values outside 0..3 fall to the empty default, which leaves the cell blank.
     */
    private void drawComponentCell(Graphics2D g, int x, int y, int width, int height,
                                   Color base, Color accent, int component) {
        switch (component) {
            case 0 -> drawProcessorCell(g, x, y, width, height, base, accent);
            case 1 -> drawLedArray(g, x, y, height, base, accent);
            case 2 -> drawCapacitorBank(g, x, y, width, height, base, accent);
            case 3 -> drawDiodeRail(g, x, y, width, height, base, accent);
            default -> {
            }
        }
    }

    private void drawProcessorCell(Graphics2D g, int x, int y, int width, int height, Color base, Color accent) {
        // side is clamped to at least 10, so very small cells still show a chip that spills past
        // the cell.
        int side = Math.max(10, Math.min(width - 4, height - 6));
        int left = x - side / 2;
        int top = y - side / 2;
        g.setColor(new Color(11, 16, 18));
        g.fillRect(left, top, side, side);
        g.setColor(alpha(mix(base, accent, 0.34), 192));
        g.drawRect(left, top, side, side);
        g.setColor(alpha(accent, 112));
        g.drawRect(left + 3, top + 3, Math.max(2, side - 6), Math.max(2, side - 6));
        g.setColor(new Color(202, 194, 158));
        for (int i = -1; i <= 1; i++) {
            int pinY = y + i * Math.max(3, side / 3);
            g.drawLine(left - 3, pinY, left, pinY);
            g.drawLine(left + side, pinY, left + side + 3, pinY);
        }
    }

    private void drawLedArray(Graphics2D g, int x, int y, int height, Color base, Color accent) {
        // Three lenses spaced at least 6 pixels apart vertically, tinted accent, base and amber
        // from top to bottom.
        int gap = Math.max(6, (height - 4) / 3);
        Color[] lenses = {accent, base, new Color(225, 178, 76)};
        for (int i = 0; i < 3; i++) {
            int cy = y + (i - 1) * gap;
            g.setColor(new Color(177, 168, 133));
            g.drawLine(x - 6, cy + 3, x - 2, cy + 3);
            g.drawLine(x + 2, cy + 3, x + 6, cy + 3);
            g.setColor(new Color(4, 8, 9));
            g.fillRect(x - 4, cy + 2, 8, 3);
            g.setColor(alpha(lenses[i], 218));
            g.fillOval(x - 4, cy - 3, 8, 7);
            g.setColor(new Color(235, 242, 232, 202));
            g.fillOval(x - 2, cy - 2, 3, 2);
        }
    }

    private void drawCapacitorBank(Graphics2D g, int x, int y, int width, int height, Color base, Color accent) {
        int bankHeight = Math.max(12, height - 7);
        // Each can is 6 to 8 pixels wide and sits 2 pixels either side of the centre.
        int bankWidth = Math.max(6, Math.min(8, (width - 3) / 2));
        for (int i = 0; i < 2; i++) {
            int cx = x + (i == 0 ? -bankWidth / 2 - 2 : bankWidth / 2 + 2);
            int left = cx - bankWidth / 2;
            int top = y - bankHeight / 2;
            Color metal = mix(new Color(23, 29, 31), i == 0 ? base : accent, 0.48);
            g.setColor(new Color(2, 5, 6));
            g.fillRoundRect(left - 1, top + 2, bankWidth + 2, bankHeight, 4, 4);
            g.setColor(metal);
            g.fillRoundRect(left, top, bankWidth, bankHeight, 4, 4);
            g.setColor(mix(metal, Color.WHITE, 0.34));
            g.fillOval(left, top, bankWidth, 4);
            g.setColor(new Color(218, 215, 194, 190));
            g.drawLine(left + 2, top + 3, left + 2, top + bankHeight - 3);
            g.setColor(new Color(184, 173, 132));
            g.drawLine(cx - 2, top + bankHeight, cx - 2, top + bankHeight + 3);
            g.drawLine(cx + 2, top + bankHeight, cx + 2, top + bankHeight + 3);
        }
    }

    private void drawDiodeRail(Graphics2D g, int x, int y, int width, int height, Color base, Color accent) {
        // Two diodes, at least 8 pixels apart. The marker at a quarter of the body right of centre
        // matches drawLargeDiode.
        int gap = Math.max(8, height / 2);
        for (int i = 0; i < 2; i++) {
            int cy = y + (i == 0 ? -gap / 2 : gap / 2);
            int diodeWidth = Math.max(9, width - 8);
            g.setColor(new Color(190, 179, 139));
            g.drawLine(x - width / 2 + 1, cy, x + width / 2 - 1, cy);
            Color marker = i == 0 ? base : accent;
            g.setColor(mix(new Color(21, 25, 27), marker, 0.58));
            g.fillRoundRect(x - diodeWidth / 2, cy - 3, diodeWidth, 6, 5, 5);
            g.setColor(alpha(marker, 204));
            g.drawRoundRect(x - diodeWidth / 2, cy - 3, diodeWidth, 6, 5, 5);
            g.setColor(new Color(224, 218, 196));
            g.drawLine(x + diodeWidth / 4, cy - 3, x + diodeWidth / 4, cy + 3);
        }
    }

    /**
     * A small fixed-size LED with the same layering as drawLedArray's lenses.
     */
    private void drawIndicatorLed(Graphics2D g, int x, int y, Color lens) {
        g.setColor(new Color(185, 174, 137));
        g.drawLine(x - 4, y + 3, x - 1, y + 3);
        g.drawLine(x + 2, y + 3, x + 5, y + 3);
        g.setColor(new Color(3, 7, 8));
        g.fillRect(x - 4, y + 1, 8, 3);
        g.setColor(alpha(lens, 224));
        g.fillOval(x - 4, y - 4, 8, 7);
        g.setColor(new Color(238, 244, 234, 208));
        g.fillOval(x - 2, y - 3, 3, 2);
    }

    /**
     * Routes to one painter per event. Fungal colonisation ignores the (x, y) anchor and works
     * from the component centre and size alone.
     */
    private void drawCorrosionEvent(Graphics2D g, CorrosionEvent event, int x, int y,
                                    int componentX, int componentY, int sourceWidth, int sourceHeight,
                                    int variant) {
        switch (event) {
            case NONE -> {
            }
            case ALKALINE_CONSUMPTION ->
                    drawAlkalineConsumption(g, x, y, componentX, componentY,
                            sourceWidth, sourceHeight, variant);
            case RUPTURE_SCAR ->
                    drawRuptureScar(g, x, y, componentX, componentY,
                            sourceWidth, sourceHeight, variant);
            case FUNGAL_COLONIZATION ->
                    drawFungalColonization(g, componentX, componentY,
                            sourceWidth, sourceHeight, variant);
        }
    }

    /**
     * Three tendrils run from the anchor toward points around the component and a crust forms at
     * the anchor. Two DstOut blobs then erase pixels, and a pale ring is drawn last with the
     * normal composite.
     */
    private void drawAlkalineConsumption(Graphics2D g, int x, int y,
                                         int componentX, int componentY,
                                         int sourceWidth, int sourceHeight, int variant) {
        drawSeekingTendril(g, x, y, componentX - sourceWidth / 3,
                componentY + sourceHeight / 4, variant, 4.2f);
        drawSeekingTendril(g, x, y, componentX + sourceWidth / 3,
                componentY - sourceHeight / 3, variant + 7, 3.4f);
        drawSeekingTendril(g, x - 3, y + 2, componentX - sourceWidth / 5,
                componentY - sourceHeight / 3, variant + 17, 2.6f);
        drawCrustCluster(g, x, y, Math.max(11, sourceWidth / 5),
                Math.max(9, sourceHeight / 4), variant);
        Composite composite = g.getComposite();
        // DstOut punches holes into the already drawn sprite.
        g.setComposite(AlphaComposite.DstOut);
        // DstOut scales the existing alpha by (1 − 244/255), leaving about 4% of it under each
        // blob.
        g.setColor(new Color(0, 0, 0, 244));
        g.fill(corrosionShape(x, y, Math.max(7, sourceWidth / 8),
                Math.max(5, sourceHeight / 7), variant + 11));
        g.fill(corrosionShape(componentX - sourceWidth / 5,
                componentY + sourceHeight / 6, Math.max(4, sourceWidth / 12),
                Math.max(3, sourceHeight / 10), variant + 17));
        // The saved composite must be restored before the ring, otherwise the ring would erase
        // instead of paint.
        g.setComposite(composite);
        g.setStroke(new BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(222, 223, 211, 232));
        g.draw(corrosionShape(x, y, 7, 6, variant + 19));
    }

    /**
     * A crust, one tendril along a fissure angle, and a fan of flecks around it, then DstOut holes
     * and a pale rim.
     */
    private void drawRuptureScar(Graphics2D g, int x, int y,
                                 int componentX, int componentY,
                                 int sourceWidth, int sourceHeight, int variant) {
        drawCrustCluster(g, x, y, Math.max(9, sourceWidth / 7),
                Math.max(9, sourceHeight / 5), variant + 5);
        // variant mod 4 gives −45°, 45°, 135° or 225°. With y pointing down, −45° points up and to
        // the right.
        double fissureAngle = Math.floorMod(variant, 4) * Math.PI / 2.0 - Math.PI / 4.0;
        int targetX = x + (int) Math.round(Math.cos(fissureAngle) * sourceWidth / 2.0);
        int targetY = y + (int) Math.round(Math.sin(fissureAngle) * sourceHeight / 2.0);
        drawSeekingTendril(g, x, y, targetX, targetY, variant + 3, 3.2f);
        for (int i = 0; i < 11; i++) {
            // Eleven flecks span ±0.55 radians around the fissure in 0.11 steps. Each distance is
            // 10 plus a value from 0 up to max(12, sourceWidth/2) − 1.
            double spray = fissureAngle - 0.55 + i * 0.11;
            int distance = 10 + Math.floorMod(variant * 7 + i * 13,
                    Math.max(12, sourceWidth / 2));
            int px = x + (int) Math.round(Math.cos(spray) * distance);
            // Vertical offsets are scaled by 0.72, flattening the fan into an ellipse.
            int py = y + (int) Math.round(Math.sin(spray) * distance * 0.72);
            g.setColor(new Color(184, 188, 179, 214));
            g.fill(corrosionShape(px, py, 2 + i % 4, 2 + (i + 1) % 3, variant + i * 5));
        }
        Composite composite = g.getComposite();
        g.setComposite(AlphaComposite.DstOut);
        g.setColor(new Color(0, 0, 0, 238));
        g.fill(corrosionShape(x, y, Math.max(6, sourceWidth / 10),
                Math.max(7, sourceHeight / 6), variant + 23));
        g.fill(corrosionShape(x - 6, y - 5, 5, 5, variant + 29));
        g.setComposite(composite);
        g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(220, 221, 209, 230));
        g.draw(corrosionShape(x, y, Math.max(9, sourceWidth / 8),
                Math.max(10, sourceHeight / 5), variant + 31));
    }

    /**
     * A dark blob offset by (1, 2) underlies a lighter blob, and six flecks sit on top. Every
     * third fleck is pale and the rest are mid-grey.
     */
    private void drawCrustCluster(Graphics2D g, int x, int y, int radiusX, int radiusY, int variant) {
        g.setColor(new Color(54, 58, 55, 224));
        g.fill(corrosionShape(x + 1, y + 2, radiusX + 2, radiusY + 2, variant + 7));
        g.setColor(new Color(179, 183, 174, 240));
        g.fill(corrosionShape(x, y, radiusX, radiusY, variant + 13));
        for (int i = 0; i < 6; i++) {
            // Angles advance by 2.17 radians per fleck, which scatters them around the cluster
            // instead of walking a circle.
            double angle = variant * 0.31 + i * 2.17;
            int distance = 3 + Math.floorMod(variant * 5 + i * 7, Math.max(5, radiusX));
            int px = x + (int) Math.round(Math.cos(angle) * distance);
            int py = y + (int) Math.round(Math.sin(angle) * distance * 0.66);
            int width = 2 + Math.floorMod(variant + i * 3, 5);
            int height = 2 + Math.floorMod(variant * 3 + i * 5, 4);
            g.setColor(i % 3 == 0 ? new Color(224, 225, 213, 234)
                    : new Color(146, 151, 143, 238));
            g.fill(corrosionShape(px, py, width, height, variant + i * 11));
        }
    }

    /**
     * Strokes an S-shaped cubic between the two points twice, dark and wide then light and narrow,
     * giving an outlined vine. It adds one short side shoot.
     */
    private void drawSeekingTendril(Graphics2D g, double x1, double y1,
                                    double x2, double y2, int variant, float thickness) {
        double directionX = x2 - x1;
        double directionY = y2 - y1;
        // Clamping the length to at least 1 avoids dividing by zero when the endpoints coincide.
        double length = Math.max(1.0, Math.hypot(directionX, directionY));
        double normalX = -directionY / length;
        double normalY = directionX / length;
        // The bend magnitude is 4 to 10 pixels, and its sign follows the parity of the variant.
        double bend = (Math.floorMod(variant, 2) == 0 ? 1 : -1)
                * (4 + Math.floorMod(variant * 5, 7));
        Path2D tendril = new Path2D.Double();
        tendril.moveTo(x1, y1);
        // The control points at 26% and 72% along the chord are pushed to opposite sides of the
        // normal, which makes the S shape.
        tendril.curveTo(x1 + directionX * 0.26 + normalX * bend,
                y1 + directionY * 0.26 + normalY * bend,
                x1 + directionX * 0.72 - normalX * bend,
                y1 + directionY * 0.72 - normalY * bend,
                x2, y2);
        g.setStroke(new BasicStroke(thickness + 2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(47, 51, 48, 218));
        g.draw(tendril);
        g.setStroke(new BasicStroke(thickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(191, 195, 186, 226));
        g.draw(tendril);

        // The shoot starts 62% along the chord and curls out along the normal, ending 3 pixels
        // further along the chord direction.
        double branchX = x1 + directionX * 0.62;
        double branchY = y1 + directionY * 0.62;
        Path2D branch = new Path2D.Double();
        branch.moveTo(branchX, branchY);
        branch.curveTo(branchX + normalX * bend * 0.4,
                branchY + normalY * bend * 0.4,
                branchX + normalX * bend,
                branchY + normalY * bend,
                branchX + normalX * bend * 1.45 + directionX / length * 3.0,
                branchY + normalY * bend * 1.45 + directionY / length * 3.0);
        g.setStroke(new BasicStroke(Math.max(1.0f, thickness * 0.46f),
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(207, 209, 199, 208));
        g.draw(branch);
    }

    /**
     * Sets a spore point slightly below centre and erases five pits with DstOut. It then grows
     * five hyphae from the spore, paints the spore body over their roots, and draws the caps last
     * so they sit on top.
     */
    private void drawFungalColonization(Graphics2D g, int cx, int cy, int width, int height, int variant) {
        // Example: width 40, variant 1 gives 40/8 = 5 left of cx, plus 7 mod 10 = 7, so sporeX =
        // cx + 2.
        int sporeX = cx - width / 8 + Math.floorMod(variant * 7, Math.max(2, width / 4));
        int sporeY = cy + height / 6;

        Composite composite = g.getComposite();
        g.setComposite(AlphaComposite.DstOut);
        g.setColor(new Color(0, 0, 0, 210));
        for (int i = 0; i < 5; i++) {
            // Pits land in a box half the component's width and height, centred on the spore's x
            // and the component's y.
            int px = sporeX - width / 4 + Math.floorMod(variant * 13 + i * 19, Math.max(2, width / 2));
            int py = cy - height / 4 + Math.floorMod(variant * 11 + i * 17, Math.max(2, height / 2));
            g.fill(corrosionShape(px, py, 4 + i % 4, 3 + (i + 1) % 3, variant + i * 7));
        }
        g.setComposite(composite);

        // Each hypha target falls within the middle four fifths of the width and two thirds of the
        // height around the centre.
        for (int i = 0; i < 5; i++) {
            int targetX = cx - width * 2 / 5 + Math.floorMod(variant * 17 + i * 23,
                    Math.max(2, width * 4 / 5));
            int targetY = cy - height / 3 + Math.floorMod(variant * 11 + i * 29,
                    Math.max(2, height * 2 / 3));
            drawFungalHypha(g, sporeX, sporeY, targetX, targetY, variant + i * 5);
        }
        g.setColor(new Color(65, 70, 65, 214));
        g.fill(corrosionShape(sporeX + 1, sporeY + 1, 13, 7, variant + 17));
        g.setColor(new Color(185, 190, 177, 232));
        g.fill(corrosionShape(sporeX, sporeY, 11, 5, variant + 23));
        drawTopDownFungalCaps(g, cx, cy, width, height, variant);
    }

    /**
     * Same S-curve construction as drawSeekingTendril, with a bend of 3 to 8 and a thinner
     * two-stroke outline. It adds two side branches.
     */
    private void drawFungalHypha(Graphics2D g, double x1, double y1,
                                 double x2, double y2, int variant) {
        double directionX = x2 - x1;
        double directionY = y2 - y1;
        double length = Math.max(1.0, Math.hypot(directionX, directionY));
        double normalX = -directionY / length;
        double normalY = directionX / length;
        double curve = (Math.floorMod(variant, 2) == 0 ? 1 : -1)
                * (3 + Math.floorMod(variant * 3, 6));

        Path2D hypha = new Path2D.Double();
        hypha.moveTo(x1, y1);
        hypha.curveTo(x1 + directionX * 0.22 + normalX * curve,
                y1 + directionY * 0.22 + normalY * curve,
                x1 + directionX * 0.68 - normalX * curve,
                y1 + directionY * 0.68 - normalY * curve,
                x2, y2);
        g.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(47, 52, 48, 202));
        g.draw(hypha);
        g.setStroke(new BasicStroke(0.9f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(211, 214, 201, 226));
        g.draw(hypha);

        // The branches leave at 44% and 69% along the chord on sides set by index parity, reaching
        // 8 and 11 pixels out.
        for (int i = 0; i < 2; i++) {
            double progress = 0.44 + i * 0.25;
            double branchX = x1 + directionX * progress;
            double branchY = y1 + directionY * progress;
            double side = (i + variant) % 2 == 0 ? 1.0 : -1.0;
            Path2D sideBranch = new Path2D.Double();
            sideBranch.moveTo(branchX, branchY);
            sideBranch.curveTo(branchX + normalX * side * 3.0,
                    branchY + normalY * side * 3.0,
                    branchX + normalX * side * 7.0,
                    branchY + normalY * side * 7.0,
                    branchX + normalX * side * (8 + i * 3) + directionX / length * 2.0,
                    branchY + normalY * side * (8 + i * 3) + directionY / length * 2.0);
            g.setStroke(new BasicStroke(0.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(202, 206, 193, 214));
            g.draw(sideBranch);
        }
    }

    private void drawTopDownFungalCaps(Graphics2D g, int cx, int cy,
                                       int width, int height, int variant) {
        // Three caps for even variants and four for odd ones.
        int count = 3 + Math.floorMod(variant, 2);
        for (int i = 0; i < count; i++) {
            int capX = cx - width / 4 + Math.floorMod(variant * 13 + i * 19,
                    Math.max(2, width / 2));
            int capY = cy - height / 5 + Math.floorMod(variant * 7 + i * 17,
                    Math.max(2, (height * 2) / 5));
            // Cap width ranges from 17 to 27, and height is three fifths of it with a minimum of
            // 8. Example: 20 wide gives 12 high.
            int capWidth = 17 + Math.floorMod(variant + i * 5, 11);
            int capHeight = Math.max(8, (capWidth * 3) / 5);
            int stalkLength = 4 + Math.floorMod(variant + i * 3, 4);

            g.setStroke(new BasicStroke(4.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(55, 60, 55, 224));
            // The stalk is drawn twice, dark at 4 pixels and light at 2.2 pixels, leaning one
            // pixel left or right by index.
            g.drawLine(capX, capY + 1, capX + (i % 2 == 0 ? 1 : -1), capY + stalkLength);
            g.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(207, 210, 196, 240));
            g.drawLine(capX, capY + 1, capX + (i % 2 == 0 ? 1 : -1), capY + stalkLength);

            g.setColor(new Color(39, 44, 40, 154));
            g.fillOval(capX - capWidth / 2 + 2, capY - capHeight / 2 + 5,
                    capWidth, capHeight);

            Path2D cap = corrosionShape(capX, capY, capWidth / 2, capHeight / 2,
                    variant + i * 13);
            g.setColor(i % 2 == 0 ? new Color(193, 198, 183, 246)
                    : new Color(151, 158, 147, 246));
            g.fill(cap);
            g.setColor(new Color(119, 126, 116, 210));
            // An arc from 180° to 360° fills the lower half, which shades the cap's underside.
            g.fillArc(capX - capWidth / 2 + 2, capY - 1, capWidth - 4,
                    Math.max(5, capHeight / 2 + 1), 180, 180);
            g.setColor(new Color(55, 60, 55, 234));
            g.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(cap);

            g.setColor(new Color(82, 88, 81, 224));
            g.setStroke(new BasicStroke(0.75f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.fillOval(capX - 2, capY - 2, 4, 4);
            for (int cellIndex = 0; cellIndex < 3; cellIndex++) {
                int cellX = capX - capWidth / 4 + Math.floorMod(variant * 5 + i * 7
                        + cellIndex * 11, Math.max(3, capWidth / 2));
                int cellY = capY - capHeight / 4 + Math.floorMod(variant * 3 + i * 5
                        + cellIndex * 7, Math.max(2, capHeight / 3));
                g.setColor(new Color(224, 226, 211, 190));
                g.fillOval(cellX - 1, cellY - 1, 3 + cellIndex % 2, 2 + cellIndex % 2);
            }

            for (int line = 0; line < 8; line++) {
                double angle = line * Math.PI / 4.0;
                g.drawLine(capX + (int) Math.round(Math.cos(angle) * 2.0),
                        capY + (int) Math.round(Math.sin(angle) * 2.0),
                        capX + (int) Math.round(Math.cos(angle) * (capWidth / 2 - 2)),
                        capY + (int) Math.round(Math.sin(angle) * (capHeight / 2 - 1)));
            }
        }
    }

    // Irregular 12-point blob whose radius jitter is derived deterministically from the variant.
    private Path2D corrosionShape(int centerX, int centerY, int radiusX, int radiusY, int variant) {
        // The radial factor is 0.72 plus a value from 0 to 28 hundredths, so points lie between
        // 72% and 100% of each radius. For variant 0 and radiusX 10, the first point is at centerX
        // + 7.2.
        Path2D shape = new Path2D.Double();
        int vertices = 12;
        for (int i = 0; i < vertices; i++) {
            double angle = i * Math.PI * 2.0 / vertices;
            double distance = 0.72 + Math.floorMod(variant * 17 + i * 29, 29) / 100.0;
            double pointX = centerX + Math.cos(angle) * radiusX * distance;
            double pointY = centerY + Math.sin(angle) * radiusY * distance;
            if (i == 0) {
                shape.moveTo(pointX, pointY);
            } else {
                shape.lineTo(pointX, pointY);
            }
        }
        shape.closePath();
        return shape;
    }

    /**
     * Draws a small outline symbol for the motif inside radius, using a thin square-capped stroke
     * that stays on g.
     */
    private void drawMotifGlyph(Graphics2D g, int cx, int cy, int radius,
                                WorldCorridorDressing.BiomeMotif motif, Color accent, int variant) {
        g.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        g.setColor(alpha(accent, 190));
        switch (motif) {
            case OPTICAL_CALIBRATION -> {
                g.drawRect(cx - radius, cy - radius, radius * 2, radius * 2);
                g.drawRect(cx - radius / 2, cy - radius / 2, radius, radius);
            }
            case ROOT_MEMBRANE -> {
                g.drawOval(cx - radius, cy - radius, radius * 2, radius * 2);
                g.drawLine(cx, cy - radius, cx, cy + radius);
                g.drawLine(cx, cy, cx + radius, cy - radius / 2);
            }
            case EXHAUST_SCAR -> {
                g.drawLine(cx - radius, cy + radius, cx - 1, cy - radius);
                g.drawLine(cx + 2, cy + radius, cx + radius, cy - radius);
                g.drawLine(cx - radius, cy + 1, cx + radius, cy + 1);
            }
            case RECURSION_INLAY -> {
                g.drawRect(cx - radius, cy - radius, radius * 2, radius * 2);
                int inner = Math.max(2, radius / 2);
                g.drawRect(cx - radius + inner, cy - radius + inner,
                        radius * 2 - inner * 2, radius * 2 - inner * 2);
            }
            case NULL_SEAL -> {
                g.drawOval(cx - radius, cy - radius, radius * 2, radius * 2);
                g.drawLine(cx - radius, cy - radius, cx + radius, cy + radius);
                g.setColor(new Color(1, 3, 7));
                // NULL_SEAL fills a dark dot of radius 3 or 4 over the centre, chosen by variant
                // parity.
                int dot = 3 + variant % 2;
                g.fillOval(cx - dot, cy - dot, dot * 2, dot * 2);
            }
        }
    }

    /**
     * A stub bus from the left leads to a dark, cracked box placed right of centre, with a
     * substrate socket beyond it and debris below. The corrosion is sized to the box plus generous
     * margins.
     */
    private void drawDeadJunction(Graphics2D g, int cx, int cy, int size,
                                  WorldFloorSubstrate.Property substrate,
                                  WorldCorridorDressing.BiomeMotif motif,
                                  int variant,
                                  CorrosionEvent event) {
        Color accent = motifColor(motif);
        Color base = substrateColor(substrate);
        Color metal = mix(new Color(36, 42, 46), base, 0.3);
        int leftReach = (size * 2) / 5;
        int boxW = Math.max(40, size / 2);
        int boxH = Math.max(28, size / 3);
        // The box's right edge sits leftReach right of cx. For size 80, leftReach is 32 and boxW
        // is 40, so the box spans cx − 8 to cx + 32.
        int boxLeft = cx + leftReach - boxW;
        int boxTop = cy - boxH / 2;

        drawFeederBus(g, cx - leftReach, cy, boxLeft - 4, cy,
                metal, accent, true);
        g.setStroke(new BasicStroke(1.35f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        // A short vertical riser a third of the way in from the bus start, capped by a node dot.
        for (int i = -1; i <= 1; i++) {
            g.setColor(alpha(mix(metal, accent, 0.18), 104));
            g.drawLine(cx - leftReach / 3, cy + i * 4, cx - leftReach / 3, cy - leftReach / 2);
        }
        g.setColor(new Color(188, 177, 142));
        g.fillOval(cx - leftReach / 3 - 3, cy - leftReach / 2 - 3, 6, 6);

        // The posts are drawn before the shadow and body, which paint over their inner ends.
        drawSolderPosts(g, boxLeft, boxTop, boxW, boxH, accent, 3);
        g.setColor(new Color(0, 2, 4, 166));
        g.fillRoundRect(boxLeft - 4, boxTop + 5, boxW + 8, boxH + 7, 8, 8);
        g.setColor(metal.darker());
        g.fillRoundRect(boxLeft, boxTop, boxW, boxH, 6, 6);
        g.setColor(mix(metal, accent, 0.26));
        g.drawRoundRect(boxLeft, boxTop, boxW, boxH, 6, 6);

        int screenLeft = boxLeft + 8;
        int screenTop = boxTop + 7;
        int screenW = boxW - 16;
        int screenH = boxH - 14;
        g.setColor(new Color(2, 6, 8));
        g.fillRoundRect(screenLeft, screenTop, screenW, screenH, 3, 3);
        g.setColor(alpha(accent, 62));
        g.drawRoundRect(screenLeft, screenTop, screenW, screenH, 3, 3);
        drawMotifGlyph(g, screenLeft + screenW / 2, screenTop + screenH / 2,
                Math.max(4, Math.min(screenW, screenH) / 3),
                motif, accent, variant);

        g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        g.setColor(new Color(5, 5, 5));
        // Two dark 2-pixel strokes across the box give it cracks.
        g.drawLine(boxLeft + 4, boxTop + 3, boxLeft + boxW - 5, boxTop + boxH - 4);
        g.drawLine(boxLeft + boxW * 2 / 3, boxTop, boxLeft + boxW / 2, boxTop + boxH / 2);

        // Only variant 1 gets a lit indicator; other values show a dim amber dot.
        if (variant == 1) {
            drawIndicatorLed(g, boxLeft + 6, boxTop + 6, accent);
        } else {
            g.setColor(new Color(225, 190, 91, 118));
            g.fillOval(boxLeft + 4, boxTop + 4, 4, 4);
        }

        // The socket sits 8 pixels right of the box, at least 14 pixels square.
        int socketSize = Math.max(14, boxH - 10);
        drawSubstrateSocket(g, boxLeft + boxW + 8, cy, socketSize,
                substrate, base, accent, variant);
        g.setColor(alpha(base, 112));
        // Four marks at least 7 pixels apart under the box, alternating in height and offset.
        for (int i = 0; i < 4; i++) {
            g.fillRect(boxLeft + 5 + i * Math.max(7, boxW / 5),
                    boxTop + boxH + 6 + (i % 2) * 3, 4 + (i % 2), 3);
        }
        drawCorrosionEvent(g, event,
                event == CorrosionEvent.ALKALINE_CONSUMPTION ? boxLeft + 6 : boxLeft + boxW / 2,
                event == CorrosionEvent.ALKALINE_CONSUMPTION ? boxTop + 6 : boxTop + boxH / 2,
                boxLeft + boxW / 2, boxTop + boxH / 2, boxW + 24, boxH + 18,
                variant + motif.ordinal() * 7);
    }

    /**
     * An exhaustive switch over the substrate values, so a new value stops compilation until it is
     * given a colour.
     */
    private Color substrateColor(WorldFloorSubstrate.Property substrate) {
        return switch (substrate) {
            case INERT -> new Color(111, 126, 136);
            case FACETED -> new Color(144, 105, 201);
            case OVERGROWN -> new Color(77, 151, 91);
            case POROUS -> new Color(176, 112, 76);
            case HARD -> new Color(91, 151, 181);
        };
    }

    private Color motifColor(WorldCorridorDressing.BiomeMotif motif) {
        return switch (motif) {
            case OPTICAL_CALIBRATION -> new Color(112, 210, 236);
            case ROOT_MEMBRANE -> new Color(130, 191, 102);
            case EXHAUST_SCAR -> new Color(205, 121, 68);
            case RECURSION_INLAY -> new Color(217, 174, 78);
            case NULL_SEAL -> new Color(159, 116, 216);
        };
    }

    /**
     * The alpha is clamped to 0..255 because Color's constructor throws IllegalArgumentException
     * outside that range.
     */
    private Color alpha(Color color, int alpha) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(),
                Math.max(0, Math.min(255, alpha)));
    }

    /**
     * Clamped linear interpolation per channel. The three-argument Color it returns is opaque, so
     * callers that need translucency wrap it in alpha().
     */
    private Color mix(Color first, Color second, double amount) {
        double blend = Math.max(0.0, Math.min(1.0, amount));
        return new Color(
                (int) Math.round(first.getRed() + (second.getRed() - first.getRed()) * blend),
                (int) Math.round(first.getGreen() + (second.getGreen() - first.getGreen()) * blend),
                (int) Math.round(first.getBlue() + (second.getBlue() - first.getBlue()) * blend));
    }
}
