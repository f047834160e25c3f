/*
 * Paints the substrate decoration for one square floor cell, the creeping bleed where overgrown
 * ground reaches into a cell, and a standalone preview swatch. draw asks WorldFloorSubstrate which
 * properties the cell's flags carry and picks one pattern by fixed priority. It then lays a
 * translucent tint over the whole cell with tint and strokes marks whose positions come from
 * integer arithmetic on the cell coordinates, so a given cell draws the same marks every frame
 * without random state. drawSample builds its own flags and reuses draw on a fixed cell inside a
 * rounded frame. draw and drawSample leave the Graphics2D colour changed, and only drawSample
 * restores the antialiasing hint it alters.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

final class WorldFloorSubstrateRenderer {

    private WorldFloorSubstrateRenderer() {
    }

    static void draw(
            Graphics2D d,
            int cellX,
            int cellY,
            int originX,
            int originY,
            int size,
            int flags,
            MapBiome biome
    ) {
        // All four properties are queried up front, but only the first true one in the order
        // overgrown, porous, faceted, hard is drawn, so a cell with several properties shows just
        // the highest-priority pattern.
        boolean overgrown = WorldFloorSubstrate.has(
                WorldFloorSubstrate.Property.OVERGROWN,
                biome,
                flags,
                cellX,
                cellY,
                false
        );
        boolean porous = WorldFloorSubstrate.has(
                WorldFloorSubstrate.Property.POROUS,
                biome,
                flags,
                cellX,
                cellY,
                false
        );
        boolean faceted = WorldFloorSubstrate.has(
                WorldFloorSubstrate.Property.FACETED,
                biome,
                flags,
                cellX,
                cellY,
                false
        );
        boolean hard = WorldFloorSubstrate.has(
                WorldFloorSubstrate.Property.HARD,
                biome,
                flags,
                cellX,
                cellY,
                false
        );

        // Each sprig position mixes cellX, cellY and index and reduces the result with floorMod,
        // which stays non-negative for negative cell coordinates; the Math.max(1, ...) divisor
        // keeps floorMod from dividing by zero when size is small.
        if (overgrown) {
            tint(d, originX, originY, size, new Color(59, 126, 78), 45);

            // The stroke colour is set only after tint because tint overwrites the current colour;
            // every line in the loop shares this colour.
            d.setColor(new Color(119, 203, 132, 72));

            for (int index = 0; index < 7; index++) {
                // Example with cellX 2, cellY 3, index 0 and size 32: 2*17 + 3*23 = 103 and
                // floorMod(103, 25) = 3, so x = originX + 6; the offset ranges from 3 to size - 5.
                int x = originX
                        + 3
                        + Math.floorMod(
                        cellX * 17
                                + cellY * 23
                                + index * 19,
                        Math.max(1, size - 7)
                );

                // Same example: 2*29 + 3*11 = 91 and floorMod(91, 22) = 3, so y = originY + 8.
                int y = originY
                        + 5
                        + Math.floorMod(
                        cellX * 29
                                + cellY * 11
                                + index * 13,
                        Math.max(1, size - 10)
                );

                // dx lies in -2..2 and sets the stem's lean; in the example floorMod(5, 5) - 2 =
                // -2.
                int dx = Math.floorMod(
                        cellX + cellY + index,
                        5
                ) - 2;

                d.drawLine(
                        x,
                        y + 4,
                        x + dx,
                        y - 2
                );

                d.drawLine(
                        x,
                        y + 2,
                        x - 3,
                        y
                );

                // Only the even indices 0, 2, 4 and 6 add a third stroke, so four of the seven
                // sprigs carry it.
                if ((index & 1) == 0) {
                    d.drawLine(
                            x + dx,
                            y,
                            x + dx + 3,
                            y - 2
                    );
                }
            }
        } else if (porous) {
            tint(d, originX, originY, size, new Color(151, 91, 64), 41);

            d.setColor(new Color(14, 9, 12, 88));

            // The dots sit between 10 and size - 11 pixels in from the top-left corner, so none
            // touch the cell border.
            for (int index = 0; index < 6; index++) {
                int x = originX
                        + 10
                        + Math.floorMod(
                        cellX * 31
                                + cellY * 7
                                + index * 17,
                        Math.max(1, size - 20)
                );

                int y = originY
                        + 10
                        + Math.floorMod(
                        cellX * 13
                                + cellY * 37
                                + index * 11,
                        Math.max(1, size - 20)
                );

                // index % 3 cycles the dot diameter through 2, 3 and 4 pixels.
                int dotSize = 2 + index % 3;

                d.fillOval(
                        x,
                        y,
                        dotSize,
                        dotSize
                );
            }
        } else if (faceted) {
            tint(d, originX, originY, size, new Color(129, 91, 155), 47);

            d.setColor(new Color(207, 191, 219, 43));

            // The inset runs from 10 to 14 and comes from the flags' visual variant rather than
            // from position, so cells with equal flags share it.
            int inset = 10
                    + Math.floorMod(
                    WorldFloorSubstrate.visualVariant(flags),
                    5
            );

            // Because cellX * 3 is a multiple of 3, this test depends only on cellY: rows where
            // cellY is a multiple of 3 get two parallel diagonals, and all other rows get one
            // short centred diagonal.
            if (Math.floorMod(cellX * 3 + cellY, 3) == 0) {
                d.drawLine(
                        originX + inset,
                        originY + size - inset,
                        originX + size - inset,
                        originY + inset
                );

                d.drawLine(
                        originX + inset,
                        originY + size / 2,
                        originX + size / 2,
                        originY + inset
                );
            } else {
                d.drawLine(
                        originX + size / 2 - 3,
                        originY + size / 2 + 3,
                        originX + size / 2 + 3,
                        originY + size / 2 - 3
                );
            }
        } else if (hard) {
            tint(d, originX, originY, size, new Color(55, 112, 151), 45);

            d.setColor(new Color(198, 218, 231, 31));

            // The cell picked by cellX + 2 * cellY gets a square outline 9 pixels in from the top
            // and left and 10 pixels in from the bottom and right.
            if (Math.floorMod(cellX + cellY * 2, 3) == 0) {
                d.drawRect(
                        originX + 9,
                        originY + 9,
                        size - 19,
                        size - 19
                );
            } else {
                // The other cells get a corner bracket made of two 7-pixel arms that meet 7 pixels
                // in from the top-left corner.
                int inset = 7;

                d.drawLine(
                        originX + inset,
                        originY + inset,
                        originX + inset + 7,
                        originY + inset
                );

                d.drawLine(
                        originX + inset,
                        originY + inset,
                        originX + inset,
                        originY + inset + 7
                );
            }
        } else {
            // Cells with none of the four properties get the faintest tint and one short slanted
            // scratch 10 to 12 pixels above the bottom edge, shifted sideways by a coordinate hash
            // into 8..size-11.
            tint(d, originX, originY, size, new Color(79, 83, 92), 31);

            d.setColor(new Color(181, 188, 198, 22));

            int offset = 8
                    + Math.floorMod(
                    cellX * 7 + cellY * 11,
                    Math.max(1, size - 18)
            );

            d.drawLine(
                    originX + offset,
                    originY + size - 10,
                    originX + offset + 8,
                    originY + size - 12
            );
        }
    }

    /**
     * Draws two creeping tendrils into the cell from each side flagged in edges: bit 1 is the top
     * edge, 2 the right, 4 the bottom and 8 the left, and any mix may be set. Both offsets come
     * from the cell coordinates and are reused on every flagged side.
     */
    static void drawOvergrownBleed(
            Graphics2D d,
            int cellX,
            int cellY,
            int originX,
            int originY,
            int size,
            int edges
    ) {
        // When no edges are flagged, the method returns before it sets a colour.
        if (edges == 0) {
            return;
        }

        d.setColor(new Color(100, 186, 118, 75));

        int firstOffset = 10
                + Math.floorMod(
                cellX * 13 + cellY * 19,
                Math.max(1, size - 20)
        );

        int secondOffset = 10
                + Math.floorMod(
                cellX * 29 + cellY * 7 + 17,
                Math.max(1, size - 20)
        );

        if ((edges & 1) != 0) {
            drawVerticalCreep(
                    d,
                    originX + firstOffset,
                    originY,
                    1
            );

            drawVerticalCreep(
                    d,
                    originX + secondOffset,
                    originY,
                    1
            );
        }

        // Bottom-edge tendrils start on the last pixel row, originY + size - 1, and direction -1
        // makes them grow upward into the cell; the right-edge tendrils below do the same
        // leftward.
        if ((edges & 4) != 0) {
            drawVerticalCreep(
                    d,
                    originX + firstOffset,
                    originY + size - 1,
                    -1
            );

            drawVerticalCreep(
                    d,
                    originX + secondOffset,
                    originY + size - 1,
                    -1
            );
        }

        if ((edges & 8) != 0) {
            drawHorizontalCreep(
                    d,
                    originX,
                    originY + firstOffset,
                    1
            );

            drawHorizontalCreep(
                    d,
                    originX,
                    originY + secondOffset,
                    1
            );
        }

        if ((edges & 2) != 0) {
            drawHorizontalCreep(
                    d,
                    originX + size - 1,
                    originY + firstOffset,
                    -1
            );

            drawHorizontalCreep(
                    d,
                    originX + size - 1,
                    originY + secondOffset,
                    -1
            );
        }
    }

    /**
     * Draws one tendril from (x, y): a 10-pixel main stroke along direction that leans 2 pixels
     * right, and a side stroke that starts 6 pixels along. Direction 1 grows downward and -1 grows
     * upward.
     */
    private static void drawVerticalCreep(
            Graphics2D d,
            int x,
            int y,
            int direction
    ) {
        d.drawLine(
                x,
                y,
                x + 2,
                y + direction * 10
        );

        d.drawLine(
                x + 1,
                y + direction * 6,
                x - 3,
                y + direction * 4
        );
    }

    /**
     * Mirrors drawVerticalCreep with the axes swapped: the main stroke runs 10 pixels along x in
     * direction and leans 2 pixels down.
     */
    private static void drawHorizontalCreep(
            Graphics2D d,
            int x,
            int y,
            int direction
    ) {
        d.drawLine(
                x,
                y,
                x + direction * 10,
                y + 2
        );

        d.drawLine(
                x + direction * 6,
                y + 1,
                x + direction * 4,
                y - 3
        );
    }

    static void drawSample(
            Graphics2D d,
            int x,
            int y,
            int size,
            WorldFloorSubstrate.Property property,
            MapBiome biome
    ) {
        // FACETED samples also carry HARD and OVERGROWN samples also carry POROUS, while other
        // properties carry only their own flag; the first argument to encode is fixed at 3.
        int variant = WorldFloorSubstrate.encode(
                3,
                property == WorldFloorSubstrate.Property.FACETED
                        ? WorldFloorSubstrate.flags(
                        WorldFloorSubstrate.Property.FACETED,
                        WorldFloorSubstrate.Property.HARD
                )
                        : property == WorldFloorSubstrate.Property.OVERGROWN
                        ? WorldFloorSubstrate.flags(
                        WorldFloorSubstrate.Property.OVERGROWN,
                        WorldFloorSubstrate.Property.POROUS
                )
                        : WorldFloorSubstrate.flags(property)
        );

        // The caller's antialiasing hint is saved here and put back at the end; a null saved value
        // is restored as VALUE_ANTIALIAS_DEFAULT.
        Object renderingHint = d.getRenderingHint(
                RenderingHints.KEY_ANTIALIASING
        );

        d.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON
        );

        d.setColor(biome.floor(3));
        d.fillRoundRect(x, y, size, size, 6, 6);

        // The fixed cell coordinates 7 and 11 give a sample the same hashed marks every time it is
        // drawn.
        draw(
                d,
                7,
                11,
                x,
                y,
                size,
                variant,
                biome
        );

        d.setColor(new Color(225, 235, 242, 92));
        // Width and height of size - 1 keep the outline inside the filled tile, because
        // drawRoundRect covers one pixel more than its width and height.
        d.drawRoundRect(
                x,
                y,
                size - 1,
                size - 1,
                6,
                6
        );

        d.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                renderingHint == null
                        ? RenderingHints.VALUE_ANTIALIAS_DEFAULT
                        : renderingHint
        );
    }

    /**
     * Fills the whole size-by-size square with color's RGB at the given alpha, discarding color's
     * own alpha, and leaves that translucent colour set on d.
     */
    private static void tint(
            Graphics2D d,
            int x,
            int y,
            int size,
            Color color,
            int alpha
    ) {
        d.setColor(
                new Color(
                        color.getRed(),
                        color.getGreen(),
                        color.getBlue(),
                        alpha
                )
        );

        d.fillRect(
                x,
                y,
                size,
                size
        );
    }
}
