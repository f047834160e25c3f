/*
 * Derives biome-specific colours, clutter model numbers and signature obstacle layouts for
 * generated map rooms, and paints per-tile floor texture, with a few size and bonus queries
 * forwarded to WorldMapGenerator. Colour and layout methods draw from a caller-supplied Random, so
 * the order and number of draws each one makes decides what later callers get from the same seed.
 * Signature layouts are emitted as points through TerrainGeometrySink rather than stored here.
 * Floor texturing uses no Random at all: every position comes from floorMod arithmetic on an
 * integer sample, so the same sample and tile size always paint the same marks.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.Random;

final class MapGenerationService {

    /**
     * Private so the class is used only through its static methods.
     */
    private MapGenerationService() {
    }

    /**
     * Total tile count of a width by height grid, e.g. 40 by 30 gives 1200.
     */
    static int detailTiles(int width, int height) {
        return width * height;
    }

    static int generatedMapCols(int depth, int theme, int seed) {
        return WorldMapGenerator.generatedMapCols(depth, theme, seed);
    }

    static int generatedMapRows(int depth, int theme, int seed) {
        return WorldMapGenerator.generatedMapRows(depth, theme, seed);
    }

    static int baselineDepthRoomBonus(int depth) {
        return WorldMapGenerator.baselineDepthRoomBonus(depth);
    }

    static int baselineDepthPackBonus(int depth) {
        return WorldMapGenerator.baselineDepthPackBonus(depth);
    }

    /**
     * Boss rooms always get model 6 and consume no random draw; every other room consumes exactly
     * one nextBoolean, so each biome picks between two model numbers, e.g. ASHEN_VECTOR yields 2
     * or 5. The switch expression has no default, so it must name every MapBiome constant to
     * compile.
     */
    static int biomeClutterModel(MapBiome first, Random random, boolean bossRoom) {
        if (bossRoom) {
            return 6;
        }
        return switch (first) {
            case VERDANT_MOSAIC -> random.nextBoolean() ? 1 : 0;
            case ASHEN_VECTOR -> random.nextBoolean() ? 2 : 5;
            case GILDED_FRACTAL -> random.nextBoolean() ? 3 : 0;
            case VIOLET_DEPTHS -> random.nextBoolean() ? 4 : 1;
            case PRISM_GALLERY, ECHO_NEXUS -> random.nextBoolean() ? 5 : 3;
        };
    }

    /**
     * Boss rooms return one of two fixed colours without touching random; otherwise a biome base
     * colour is moved 22% toward a doodad colour chosen by one nextInt(10) draw.
     */
    static Color biomeClutterColor(MapBiome biome, Random random, boolean bossRoom) {
        if (bossRoom) {
            return biome == MapBiome.GILDED_FRACTAL ? new Color(128, 104, 44) : new Color(54, 132, 142);
        }
        Color base = switch (biome) {
            case VERDANT_MOSAIC -> new Color(72, 116, 72);
            case ASHEN_VECTOR -> new Color(112, 82, 74);
            case GILDED_FRACTAL -> new Color(135, 108, 48);
            case VIOLET_DEPTHS -> new Color(86, 68, 126);
            case PRISM_GALLERY, ECHO_NEXUS -> new Color(92, 105, 122);
        };
        // With a doodad red of 100, VERDANT_MOSAIC red becomes round(72 * 0.78 + 100 * 0.22) =
        // round(78.16) = 78.
        return blend(base, biome.doodadColor(random.nextInt(10), false), 0.22);
    }

    /**
     * Makes exactly three nextInt(10) draws in wall, floor, doodad order; swapping them would
     * change every colour a seeded map produces.
     */
    static Color biomeGeometryObstacleColor(MapBiome biome, Random random) {
        Color wall = biome.wall(random.nextInt(10));
        Color floor = biome.floor(random.nextInt(10));
        Color doodad = biome.doodadColor(random.nextInt(10), true);
        // The result is about 65.5% wall, 18.5% floor and 16% doodad: the inner blend keeps 78%
        // wall, then the outer keeps 84% of that.
        Color blended = blend(blend(wall, floor, 0.22), doodad, 0.16);
        // ASHEN_VECTOR is additionally pulled 30% toward a fixed red.
        return biome == MapBiome.ASHEN_VECTOR ? blend(blended, new Color(176, 64, 52), 0.30) : blended;
    }

    static Color worldObjectGeometryColor(MapBiome biome,
                                          WorldObjectArchetypeCatalog.Archetype archetype,
                                          Random random) {
        // The base is computed before the null check so the three random draws happen whether or
        // not an archetype is given, keeping the random stream aligned.
        Color base = biomeGeometryObstacleColor(biome, random);
        if (archetype == null) {
            return base;
        }
        // Non-native archetypes lean harder on their accent colour (68% against 58%).
        double strength = archetype.biomeNative() ? 0.58 : 0.68;
        return blend(base, archetype.accent(), strength);
    }

    /**
     * Decides whether a room gets its biome's signature formation and emits it through sink.
     * Spaces under 8 wide or 7 high, and boss rooms, return before any random draw; otherwise one
     * nextDouble decides, and the chosen layout then makes its own further draws.
     */
    static void placeBiomeSignatureGeometry(MapBiome biome,
                                            Rectangle space,
                                            BiomeGenerationProfile profile,
                                            Random random,
                                            int centerX,
                                            int centerY,
                                            boolean bossRoom,
                                            int unit,
                                            TerrainGeometrySink sink) {
        if (space.width < 8 || space.height < 7 || bossRoom) {
            return;
        }
        double chance = switch (biome) {
            case VERDANT_MOSAIC -> 0.32;
            case ASHEN_VECTOR -> 0.38;
            case GILDED_FRACTAL -> 0.44;
            case VIOLET_DEPTHS -> 0.24;
            case PRISM_GALLERY -> 0.34;
            default -> 0.18;
        };
        // The formation is placed when the draw is at most chance, so GILDED_FRACTAL succeeds
        // about 44% of the time; ECHO_NEXUS takes the default 0.18, yet its case below emits
        // nothing, so for it the draw only advances the random stream.
        if (random.nextDouble() > chance) {
            return;
        }
        // Clamping unit to at least 1 keeps offset points from collapsing onto the centre when
        // unit is zero or negative.
        int u = Math.max(1, unit);
        switch (biome) {
            // Only the verdant layout positions itself inside space; the others are anchored on
            // the given centre.
            case VERDANT_MOSAIC -> placeVerdantRootCluster(space, u, random, sink);
            case ASHEN_VECTOR -> placeAshenShardRidge(centerX, centerY, u, random, sink);
            case GILDED_FRACTAL -> placeGildedPylonFormation(centerX, centerY, u, random, sink);
            case VIOLET_DEPTHS -> placeVioletCrescent(centerX, centerY, u, random, sink);
            case PRISM_GALLERY -> placePrismTripod(centerX, centerY, u, random, sink);
            case ECHO_NEXUS -> {
            }
        }
    }

    /**
     * Paints one tile's floor texture at pixel (x, y): biome noise first, then 3 to 6 short
     * strokes, then rarer accents on samples divisible by 6 or 9. tileSize must exceed 24 so every
     * floorMod divisor here and in the noise helpers is positive, since floorMod throws on zero.
     * Only the stroke is restored afterward; the Graphics2D colour is left as the last one set.
     */
    static void drawFloorTileTexture(Graphics2D g,
                                     int x,
                                     int y,
                                     int tileSize,
                                     int sample,
                                     MapBiome biome) {
        Stroke old = g.getStroke();
        g.setStroke(new BasicStroke(1f));
        drawBiomeFloorNoise(g, x, y, tileSize, sample, biome);
        g.setColor(biome.floorTexture(sample));
        // Example with sample 10 and tileSize 48: count is 3 + (10 mod 4) = 5; for index 0, startX
        // is x + 7 + (130 mod 34) = x + 35, startY is y + 7 + (190 mod 34) = y + 27, length is 3 +
        // (10 mod 9) = 4, and slant is (10 / 3 mod 5) - 2 = 1.
        int count = 3 + Math.floorMod(sample, 4);
        for (int index = 0; index < count; index++) {
            // Starts sit 7 pixels in and range over tileSize - 14, keeping them inside the tile's
            // inset area.
            int startX = x + 7 + Math.floorMod(sample * (13 + index * 5), tileSize - 14);
            int startY = y + 7 + Math.floorMod(sample * (19 + index * 7), tileSize - 14);
            int length = 3 + Math.floorMod(sample + index * 17, 9);
            // slant lies in -2..2; floorMod keeps the value non-negative before the shift, even
            // for negative samples.
            int slant = Math.floorMod(sample / (index + 3), 5) - 2;
            switch (biome) {
                case VERDANT_MOSAIC -> {
                    g.drawLine(startX, startY, startX + length, startY + slant);
                    if ((sample + index) % 5 == 0) {
                        g.drawLine(startX + length / 2, startY, startX + length / 2 + 2, startY - 3);
                    }
                }
                case ASHEN_VECTOR -> g.drawLine(startX, startY, startX + length + 3, startY + slant + 2);
                case GILDED_FRACTAL -> {
                    int run = 4 + Math.floorMod(sample + index, 6);
                    g.drawLine(startX, startY, startX + run, startY);
                    g.drawLine(startX, startY + 3, startX + run / 2, startY + 3);
                }
                case VIOLET_DEPTHS -> {
                    // The sine keeps bend within -2..2.
                    int bend = (int) Math.round(Math.sin(sample + index) * 2.0);
                    g.drawLine(startX, startY, startX + length, startY + bend);
                }
                case PRISM_GALLERY, ECHO_NEXUS -> g.drawLine(startX, startY, startX + length, startY + slant);
            }
        }
        // About one sample in six gets a longer accent line in a second texture shade, offset by
        // 51.
        if (Math.floorMod(sample, 6) == 0) {
            g.setColor(biome.floorTexture(sample + 51));
            int startX = x + 8 + Math.floorMod(sample / 7, tileSize - 20);
            int startY = y + 8 + Math.floorMod(sample / 11, tileSize - 20);
            g.drawLine(startX, startY,
                    startX + 10 + Math.floorMod(sample, 13),
                    startY + Math.floorMod(sample / 3, 7) - 3);
        }
        // One sample in nine gets a faint floorLine line at alpha 32, split into two dashes at
        // offsets 0 to 7 and 11 to 18.
        if (Math.floorMod(sample, 9) == 0) {
            g.setColor(new Color(biome.floorLine.getRed(), biome.floorLine.getGreen(),
                    biome.floorLine.getBlue(), 32));
            int startX = x + 6 + Math.floorMod(sample / 13, tileSize - 18);
            int startY = y + 6 + Math.floorMod(sample / 17, tileSize - 18);
            g.drawLine(startX, startY, startX + 7, startY);
            g.drawLine(startX + 11, startY, startX + 18, startY);
        }
        g.setStroke(old);
    }

    /**
     * Emits six points: four radius 50–59 type-5 pylons two units out on each axis at angle 0,
     * then a coin flip picks which diagonal gets two radius 34–41 type-3 pieces at angle π/4.
     */
    private static void placeGildedPylonFormation(int centerX,
                                                  int centerY,
                                                  int unit,
                                                  Random random,
                                                  TerrainGeometrySink sink) {
        int[][] offsets = {{-2, 0}, {2, 0}, {0, -2}, {0, 2}};
        for (int[] offset : offsets) {
            sink.add(centerX + offset[0] * unit, centerY + offset[1] * unit,
                    50 + random.nextInt(10), 0, 5);
        }
        if (random.nextBoolean()) {
            sink.add(centerX - unit, centerY - unit, 34 + random.nextInt(8), Math.PI / 4, 3);
            sink.add(centerX + unit, centerY + unit, 34 + random.nextInt(8), Math.PI / 4, 3);
        } else {
            sink.add(centerX + unit, centerY - unit, 34 + random.nextInt(8), Math.PI / 4, 3);
            sink.add(centerX - unit, centerY + unit, 34 + random.nextInt(8), Math.PI / 4, 3);
        }
    }

    /**
     * Lays six shards along a diagonal whose direction two coin flips choose, plus two short cross
     * pieces.
     */
    private static void placeAshenShardRidge(int centerX,
                                             int centerY,
                                             int unit,
                                             Random random,
                                             TerrainGeometrySink sink) {
        int xStep = random.nextBoolean() ? 1 : -1;
        int yStep = random.nextBoolean() ? 1 : -1;
        // atan2 turns the step signs into ±π/4 or ±3π/4, e.g. xStep 1 and yStep -1 give -π/4, and
        // the shard at index 2 lands at (centerX + 2u, centerY - 2u).
        double angle = Math.atan2(yStep, xStep);
        for (int index = -3; index <= 3; index++) {
            if (index == 0) {
                continue;
            }
            // Java's % keeps the sign, so -2 % 2 is 0 and -1 % 2 is -1: indices ±2 get the larger
            // 54–63 radius, and ±1 and ±3 the 38–45 radius.
            sink.add(centerX + index * xStep * unit, centerY + index * yStep * unit,
                    index % 2 == 0 ? 54 + random.nextInt(10) : 38 + random.nextInt(8), angle, 7);
        }
        // (-yStep, xStep) is the diagonal turned a quarter turn, so these two pieces cross the
        // ridge at its centre, one unit out on each side.
        sink.add(centerX - yStep * unit, centerY + xStep * unit,
                34 + random.nextInt(8), angle + Math.PI / 2, 2);
        sink.add(centerX + yStep * unit, centerY - xStep * unit,
                34 + random.nextInt(8), angle + Math.PI / 2, 2);
    }

    /**
     * Places three legs 120 degrees apart from a random starting rotation on an ellipse of 3 units
     * across and 2 down from the centre, each radius 50–61 and type 9, plus a radius 32–39 type-3
     * hub at the centre.
     */
    private static void placePrismTripod(int centerX,
                                         int centerY,
                                         int unit,
                                         Random random,
                                         TerrainGeometrySink sink) {
        double rotation = random.nextDouble() * Math.PI * 2.0;
        for (int index = 0; index < 3; index++) {
            double angle = rotation + index * Math.PI * 2.0 / 3.0;
            sink.add(centerX + (int) Math.round(Math.cos(angle) * 3 * unit),
                    centerY + (int) Math.round(Math.sin(angle) * 2 * unit),
                    50 + random.nextInt(12), angle, 9);
        }
        sink.add(centerX, centerY, 32 + random.nextInt(8), rotation, 3);
    }

    /**
     * Picks an anchor inside space inset by margin, then emits five points in one of two bent
     * shapes, mirrored by direction.
     */
    private static void placeVerdantRootCluster(Rectangle space,
                                                int unit,
                                                Random random,
                                                TerrainGeometrySink sink) {
        int margin = Math.max(2, unit * 2);
        // Math.max(1, ...) keeps the nextInt bound positive when space is no wider than twice the
        // margin, since nextInt throws on a bound of zero or less; the anchor then sits exactly at
        // space.x + margin.
        int x = space.x + margin
                + random.nextInt(Math.max(1, space.width - margin * 2));
        int y = space.y + margin
                + random.nextInt(Math.max(1, space.height - margin * 2));
        int direction = random.nextBoolean() ? 1 : -1;
        int[][] offsets;
        if (random.nextBoolean()) {
            offsets = new int[][] {
                    {0, 0}, {direction, 0}, {direction, 1}, {direction * 2, 1}, {0, -1}
            };
        } else {
            offsets = new int[][] {
                    {0, 0}, {0, direction}, {1, direction}, {1, direction * 2}, {-1, 0}
            };
        }
        for (int index = 0; index < offsets.length; index++) {
            // The anchor gets type 6 with radius 50–61; indices 2 and 4 get type 1 and indices 1
            // and 3 type 5, all with radius 34–45.
            int type = index == 0
                    ? 6
                    : index % 2 == 0
                    ? 1
                    : 5;
            int radius = index == 0 ? 50 + random.nextInt(12) : 34 + random.nextInt(12);
            sink.add(x + offsets[index][0] * unit, y + offsets[index][1] * unit,
                    radius, 0, type);
        }
    }

    /**
     * Spreads five points in 0.45-radian steps along the same 3 by 2 unit ellipse, centred on a
     * random rotation.
     */
    private static void placeVioletCrescent(int centerX,
                                            int centerY,
                                            int unit,
                                            Random random,
                                            TerrainGeometrySink sink) {
        double rotation = random.nextDouble() * Math.PI * 2.0;
        for (int index = -2; index <= 2; index++) {
            double angle = rotation + index * 0.45;
            int x = centerX + (int) Math.round(Math.cos(angle) * 3 * unit);
            int y = centerY + (int) Math.round(Math.sin(angle) * 2 * unit);
            // The middle point is type 9, ±1 (whose % 2 is ±1) type 1, and ±2 type 6.
            int type = index == 0
                    ? 9
                    : index % 2 == 0
                    ? 6
                    : 1;
            // Radius shrinks toward the tips: 50–57 at the middle, 42–49 at ±1, 34–41 at ±2.
            sink.add(x, y, 34 + (2 - Math.abs(index)) * 8 + random.nextInt(8), angle, type);
        }
    }

    /**
     * PRISM_GALLERY and ECHO_NEXUS share one noise painter.
     */
    private static void drawBiomeFloorNoise(Graphics2D g, int x, int y, int tileSize,
                                            int sample, MapBiome biome) {
        switch (biome) {
            case VERDANT_MOSAIC -> drawVerdantFloorNoise(g, x, y, tileSize, sample, biome);
            case ASHEN_VECTOR -> drawAshenFloorNoise(g, x, y, tileSize, sample);
            case GILDED_FRACTAL -> drawGildedFloorNoise(g, x, y, tileSize, sample, biome);
            case VIOLET_DEPTHS -> drawVioletFloorNoise(g, x, y, tileSize, sample);
            case PRISM_GALLERY, ECHO_NEXUS -> drawPrismFloorNoise(g, x, y, tileSize, sample);
        }
    }

    /**
     * Draws 18 upward blades in a shifted texture shade, doubling every fourth, then four
     * translucent green ticks; all blade positions stay 4 pixels inside the tile.
     */
    private static void drawVerdantFloorNoise(Graphics2D g, int x, int y, int tileSize,
                                              int sample, MapBiome biome) {
        g.setColor(biome.floorTexture(sample + 101));
        for (int index = 0; index < 18; index++) {
            int px = x + 4 + Math.floorMod(sample * (11 + index * 3), tileSize - 8);
            int py = y + 4 + Math.floorMod(sample * (17 + index * 5), tileSize - 8);
            int length = 4 + Math.floorMod(sample + index * 13, 10);
            int lean = Math.floorMod(sample / (index + 5), 5) - 2;
            g.drawLine(px, py, px + lean, py - length);
            if ((sample + index) % 4 == 0) {
                g.drawLine(px + 1, py, px + lean + 3, py - Math.max(2, length - 3));
            }
        }
        g.setColor(new Color(112, 178, 104, 28));
        for (int index = 0; index < 4; index++) {
            int px = x + 7 + Math.floorMod(sample * (7 + index), tileSize - 16);
            int py = y + 9 + Math.floorMod(sample * (9 + index), tileSize - 18);
            g.drawLine(px, py, px + 4, py - 2);
            g.drawLine(px + 5, py - 1, px + 9, py - 4);
        }
    }

    /**
     * Chooses each of 18 marks by index: every third a short sloped line, other even indices a
     * flat dash, odd indices a 2 or 3 pixel wide, one-pixel-tall rectangle.
     */
    private static void drawAshenFloorNoise(Graphics2D g, int x, int y, int tileSize, int sample) {
        g.setColor(new Color(148, 72, 64, 34));
        for (int index = 0; index < 18; index++) {
            int px = x + 4 + Math.floorMod(sample * (13 + index * 2), tileSize - 8);
            int py = y + 4 + Math.floorMod(sample * (19 + index * 3), tileSize - 8);
            if (index % 3 == 0) {
                g.drawLine(px, py, px + 4 + Math.floorMod(sample + index, 7),
                        py + 1 + Math.floorMod(sample / (index + 3), 3));
            } else if ((index & 1) == 0) {
                g.drawLine(px, py, px + 2 + Math.floorMod(sample + index, 5), py);
            } else {
                g.fillRect(px, py, 2 + Math.floorMod(sample + index, 2), 1);
            }
        }
        g.setColor(new Color(194, 74, 54, 42));
        // Every tile gets one reddish crack starting 5 pixels in; even samples add a second
        // segment and every sixth sample a dark shadow line across the tile.
        int crackY = y + 10 + Math.floorMod(sample / 9, tileSize - 20);
        g.drawLine(x + 5, crackY, x + 18, crackY + Math.floorMod(sample, 5) - 2);
        if (Math.floorMod(sample, 2) == 0) {
            g.drawLine(x + 24, crackY + Math.floorMod(sample / 3, 5) - 2,
                    x + 42, crackY + Math.floorMod(sample / 5, 7) - 3);
        }
        if (Math.floorMod(sample, 6) == 0) {
            g.setColor(new Color(74, 44, 42, 38));
            int shadowY = y + 6 + Math.floorMod(sample / 13, tileSize - 12);
            g.drawLine(x + 4, shadowY, x + tileSize - 8, shadowY + Math.floorMod(sample, 7) - 3);
        }
    }

    /**
     * Draws seven horizontal gilt lines whose ends Math.min clamps 5 pixels short of the tile's
     * right edge, a half-length underline on every third, then five 2 by 1 gold flecks.
     */
    private static void drawGildedFloorNoise(Graphics2D g, int x, int y, int tileSize,
                                             int sample, MapBiome biome) {
        g.setColor(biome.floorTexture(sample + 151));
        for (int index = 0; index < 7; index++) {
            int px = x + 5 + Math.floorMod(sample * (17 + index), tileSize - 14);
            int py = y + 5 + Math.floorMod(sample * (23 + index * 2), tileSize - 14);
            int length = 6 + Math.floorMod(sample + index * 11, 14);
            g.drawLine(px, py, Math.min(x + tileSize - 5, px + length), py);
            if ((sample + index) % 3 == 0) {
                g.drawLine(px, py + 4, Math.min(x + tileSize - 8, px + length / 2), py + 4);
            }
        }
        g.setColor(new Color(247, 205, 92, 26));
        for (int index = 0; index < 5; index++) {
            g.fillRect(x + 6 + Math.floorMod(sample * (5 + index), tileSize - 12),
                    y + 6 + Math.floorMod(sample * (9 + index), tileSize - 12), 2, 1);
        }
    }

    /**
     * Draws seven bent strands broken by a 3-pixel gap at their middle, three faint cyan dashes,
     * and a 2 by 2 violet speck on every fifth sample.
     */
    private static void drawVioletFloorNoise(Graphics2D g, int x, int y, int tileSize, int sample) {
        g.setColor(new Color(126, 92, 174, 24));
        for (int index = 0; index < 7; index++) {
            int px = x + 5 + Math.floorMod(sample * (13 + index * 4), tileSize - 12);
            int py = y + 6 + Math.floorMod(sample * (11 + index * 5), tileSize - 12);
            int length = 10 + Math.floorMod(sample + index * 7, 14);
            int bend = Math.floorMod(sample / (index + 7), 7) - 3;
            g.drawLine(px, py, px + length / 2, py + bend);
            g.drawLine(px + length / 2 + 3, py + bend, px + length, py + bend / 2);
        }
        g.setColor(new Color(111, 224, 255, 14));
        for (int index = 0; index < 3; index++) {
            int px = x + 8 + Math.floorMod(sample * (19 + index), tileSize - 18);
            int py = y + 8 + Math.floorMod(sample * (29 + index), tileSize - 18);
            g.drawLine(px, py, px + 5, py);
            g.drawLine(px + 8, py, px + 13, py);
        }
        if (Math.floorMod(sample, 5) == 0) {
            g.setColor(new Color(174, 116, 255, 18));
            g.fillRect(x + 10 + Math.floorMod(sample / 11, tileSize - 20),
                    y + 10 + Math.floorMod(sample / 13, tileSize - 20), 2, 2);
        }
    }

    /**
     * Adds up to three sparse marks gated on the sample being divisible by 2, 5 and 11; a sample
     * such as 0 or 110, divisible by all three, gets every mark.
     */
    private static void drawPrismFloorNoise(Graphics2D g, int x, int y, int tileSize, int sample) {
        if (Math.floorMod(sample, 2) == 0) {
            g.setColor(new Color(136, 178, 205, 16));
            int px = x + 8 + Math.floorMod(sample * 7, tileSize - 18);
            int py = y + 8 + Math.floorMod(sample * 13, tileSize - 18);
            int length = 12 + Math.floorMod(sample, 20);
            int bend = Math.floorMod(sample / 5, 11) - 5;
            g.drawLine(px, py, Math.min(x + tileSize - 5, px + length), py + bend);
        }
        if (Math.floorMod(sample, 5) == 0) {
            g.setColor(new Color(185, 205, 225, 18));
            int px = x + 6 + Math.floorMod(sample / 5, tileSize - 16);
            int py = y + 8 + Math.floorMod(sample / 11, tileSize - 18);
            g.drawLine(px, py, px + Math.floorMod(sample / 17, 15) - 7,
                    py + 18 + Math.floorMod(sample / 23, 16));
        }
        if (Math.floorMod(sample, 11) == 0) {
            g.setColor(new Color(111, 224, 255, 18));
            int px = x + 12 + Math.floorMod(sample / 29, tileSize - 24);
            int py = y + 12 + Math.floorMod(sample / 31, tileSize - 24);
            g.drawLine(px - 3, py, px + 3, py);
            g.drawLine(px, py - 3, px, py + 3);
        }
    }

    /**
     * Linear per-channel mix: amount is clamped to 0..1, where 0 returns first's channels and 1
     * second's; alpha is dropped and the result is opaque.
     */
    private static Color blend(Color first, Color second, double amount) {
        double strength = Math.max(0, Math.min(1, amount));
        int red = (int) Math.round(first.getRed() * (1 - strength) + second.getRed() * strength);
        int green = (int) Math.round(first.getGreen() * (1 - strength)
                + second.getGreen() * strength);
        int blue = (int) Math.round(first.getBlue() * (1 - strength)
                + second.getBlue() * strength);
        return new Color(red, green, blue);
    }

    /**
     * Receives each emitted obstacle as a centre point, a radius, a rotation in radians and an
     * integer type code; the placement methods only call add, so what happens to the points is up
     * to the sink.
     */
    interface TerrainGeometrySink {
        void add(int x, int y, int radius, double angle, int type);
    }
}
