/*
 * Paints one map tile. Walls get a material-tinted body, seeded scratches and stone marks, a
 * material glyph, a double perimeter and colored seams. Floors get a floor fill, texture,
 * substrate detail, overgrown bleed and a single perimeter line. drawBaseTile and
 * drawWallOverlayTile are the entry points; both fall back to a biome palette when none is given
 * and derive a shade variant from a seed. neighbor_mask bits 1, 2, 4 and 8 select the north, east,
 * south and west edges for perimeter and seam lines, and dominantWallMaterial picks the wall
 * material from the neighbor substrates. Every helper that changes the stroke restores the
 * previous one before returning.
 */
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

final class WorldLayerRenderer {
    private WorldLayerRenderer() {
    }

    static void drawBaseTile(
            Graphics2D g,
            int tx,
            int ty,
            int px,
            int py,
            int tile_size,
            boolean blocked,
            int tile_variant_seed,
            int neighbor_mask,
            WorldMaterialTopology.WallSeams neighbor_substrates,
            int overlay_seed,
            int texture_seed,
            int overlay_texture_seed,
            MapBiome biome,
            WorldPaletteProfile palette
    ) {
        // A null palette is rebuilt from the biome here, so the later helpers can use the palette
        // without their own null checks.
        WorldPaletteProfile resolved_palette = palette == null
                ? WorldPaletteProfile.fromBiome(biome)
                : palette;
        int variant = WorldFloorSubstrate.visualVariant(tile_variant_seed);

        // Wall layers go from the body fill up through texture, material glyph, perimeter, seams
        // and inset texture, and each later call paints over the earlier ones.
        if (blocked) {
            WorldFloorSubstrate.Property wall_property = dominantWallMaterial(neighbor_substrates);
            g.setColor(WorldWallMaterialProfile.body(
                    resolved_palette.wall(variant),
                    wall_property,
                    false
            ));
            g.fillRect(px, py, tile_size, tile_size);
            drawWallTileTexture(
                    g,
                    px,
                    py,
                    tx,
                    ty,
                    variant,
                    tile_size,
                    texture_seed,
                    resolved_palette
            );
            drawWallMaterialIdentity(
                    g,
                    px,
                    py,
                    tile_size,
                    texture_seed,
                    neighbor_substrates,
                    resolved_palette
            );
            drawWallPerimeter(
                    g,
                    px,
                    py,
                    tile_size,
                    neighbor_mask,
                    resolved_palette.wallLine(),
                    resolved_palette.wallInset()
            );
            drawWallSubstrateSeams(
                    g,
                    px,
                    py,
                    tile_size,
                    neighbor_mask,
                    neighbor_substrates,
                    resolved_palette
            );
            drawWallInsetTexture(
                    g,
                    px,
                    py,
                    tile_size,
                    overlay_texture_seed,
                    resolved_palette
            );
        } else {
            g.setColor(resolved_palette.floor(variant));
            g.fillRect(px, py, tile_size, tile_size);
            // Floor texture, substrate and bleed are drawn before the perimeter, so the edge line
            // ends up on top.
            MapGenerationService.drawFloorTileTexture(
                    g,
                    px,
                    py,
                    tile_size,
                    texture_seed,
                    biome
            );
            WorldFloorSubstrateRenderer.draw(
                    g,
                    tx,
                    ty,
                    px,
                    py,
                    tile_size,
                    tile_variant_seed,
                    biome
            );
            WorldFloorSubstrateRenderer.drawOvergrownBleed(
                    g,
                    tx,
                    ty,
                    px,
                    py,
                    tile_size,
                    overlay_seed
            );
            drawPerimeter(g, px, py, tile_size, neighbor_mask, resolved_palette.floorLine());
        }
    }

    /**
     * Overlay version of a wall: the body is colored with the overlay flag set, the perimeter and
     * seams use overlay colors, and there are no seeded textures or material glyph.
     */
    static void drawWallOverlayTile(
            Graphics2D g,
            int px,
            int py,
            int tile_size,
            int overlay_seed,
            int neighbor_mask,
            WorldMaterialTopology.WallSeams neighbor_substrates,
            MapBiome biome,
            WorldPaletteProfile palette
    ) {
        WorldPaletteProfile resolved = palette == null
                ? WorldPaletteProfile.fromBiome(biome)
                : palette;
        int variant = WorldFloorSubstrate.visualVariant(overlay_seed);
        WorldFloorSubstrate.Property property = dominantWallMaterial(neighbor_substrates);
        g.setColor(WorldWallMaterialProfile.body(
                resolved.wallOverlay(variant),
                property,
                true
        ));
        g.fillRect(px, py, tile_size, tile_size);
        drawWallPerimeter(
                g,
                px,
                py,
                tile_size,
                neighbor_mask,
                resolved.wallOverlayLine(),
                resolved.wallOverlayInset()
        );
        drawWallSubstrateSeams(
                g,
                px,
                py,
                tile_size,
                neighbor_mask,
                neighbor_substrates,
                resolved
        );
    }

    private static void drawWallPerimeter(
            Graphics2D g,
            int px,
            int py,
            int tile_size,
            int neighbor_mask,
            Color line,
            Color inset
    ) {
        // Outer edge line plus a second line inset by 5 px, both brightened.
        Stroke old_stroke = g.getStroke();
        g.setStroke(new BasicStroke(2.25f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        // Both passes use the same mask, so the inset line shows on the same edges; on a 64 px
        // tile the inner square starts 5 px in and spans 54 px.
        drawPerimeter(g, px, py, tile_size, neighbor_mask, brighten(line, 0.24));
        g.setStroke(new BasicStroke(1.35f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        drawPerimeter(g, px + 5, py + 5, tile_size - 10, neighbor_mask, brighten(inset, 0.10));
        g.setStroke(old_stroke);
    }

    private static void drawWallSubstrateSeams(
            Graphics2D g,
            int px,
            int py,
            int tile_size,
            int neighbor_mask,
            WorldMaterialTopology.WallSeams neighbor_substrates,
            WorldPaletteProfile palette
    ) {
        // No seams are drawn when there is no substrate data or no edge is selected, and the
        // stroke is left untouched in that case.
        if (neighbor_substrates == null || neighbor_mask == 0) {
            return;
        }
        Stroke old_stroke = g.getStroke();
        g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // right and bottom are the last pixel column and row of the tile; seams sit 3 px inside
        // each selected edge and stop 2 px short of the corners.
        int right = px + tile_size - 1;
        int bottom = py + tile_size - 1;

        if ((neighbor_mask & 1) != 0) {
            g.setColor(wallSeamColor(neighbor_substrates.north(), palette));
            g.drawLine(px + 2, py + 3, right - 2, py + 3);
        }
        if ((neighbor_mask & 2) != 0) {
            g.setColor(wallSeamColor(neighbor_substrates.east(), palette));
            g.drawLine(right - 3, py + 2, right - 3, bottom - 2);
        }
        if ((neighbor_mask & 4) != 0) {
            g.setColor(wallSeamColor(neighbor_substrates.south(), palette));
            g.drawLine(px + 2, bottom - 3, right - 2, bottom - 3);
        }
        if ((neighbor_mask & 8) != 0) {
            g.setColor(wallSeamColor(neighbor_substrates.west(), palette));
            g.drawLine(px + 3, py + 2, px + 3, bottom - 2);
        }
        g.setStroke(old_stroke);
    }

    private static Color wallSeamColor(WorldFloorSubstrate.Property property, WorldPaletteProfile palette) {
        // A null property mixes the wall line with itself; otherwise the material's catalog color
        // is mixed in at 0.64. The alpha is then fixed at 178, whatever the inputs carried.
        Color material = property == null
                ? palette.wallLine()
                : WorldFloorInteractionCatalog.forProperty(property).color();
        Color mixed = UiTheme.mix(
                palette.wallLine(),
                material,
                property == null ? 0.0 : 0.64
        );
        return new Color(
                mixed.getRed(),
                mixed.getGreen(),
                mixed.getBlue(),
                178
        );
    }

    private static void drawWallMaterialIdentity(
            Graphics2D g,
            int px,
            int py,
            int tile_size,
            int texture_seed,
            WorldMaterialTopology.WallSeams neighbor_substrates,
            WorldPaletteProfile palette
    ) {
        WorldFloorSubstrate.Property material = dominantWallMaterial(neighbor_substrates);
        // INERT and missing materials draw no glyph; otherwise the glyph uses the seam color at
        // alpha 76.
        if (material == null || material == WorldFloorSubstrate.Property.INERT) {
            return;
        }
        Color seam = wallSeamColor(material, palette);
        int cx = px + tile_size / 2;
        int cy = py + tile_size / 2;
        Stroke old_stroke = g.getStroke();
        g.setColor(new Color(seam.getRed(), seam.getGreen(), seam.getBlue(), 76));

        switch (material) {
            case HARD -> {
                g.setStroke(new BasicStroke(1.55f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
                // shift ranges from -5 to 5 and moves the stepped line and its 6 px square up or
                // down by seed.
                int shift = Math.floorMod(texture_seed, 11) - 5;
                g.drawLine(px + 9, cy + shift, cx - 4, cy + shift);
                g.drawLine(cx - 4, cy + shift, cx - 4, py + 10);
                g.drawLine(cx - 4, py + 10, px + tile_size - 10, py + 10);
                g.fillRect(cx - 7, cy + shift - 3, 6, 6);
            }
            case POROUS -> {
                g.setStroke(new BasicStroke(1.25f));
                for (int i = 0; i < 4; i++) {
                    // Circle centers start 10 px inside the tile. The divisor is at least 8, so
                    // floorMod never divides by zero on small tiles. Radii alternate 3, 5, 3, 5.
                    int x = px + 10 + Math.floorMod(texture_seed + i * 17, Math.max(8, tile_size - 20));
                    int y = py + 10 + Math.floorMod(texture_seed / 3 + i * 23, Math.max(8, tile_size - 20));
                    int size = 3 + (i & 1) * 2;
                    g.drawOval(x - size, y - size, size * 2, size * 2);
                }
            }
            case OVERGROWN -> {
                g.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // sway ranges from -4 to 4 and shifts both the first arc's start angle and the
                // dot's x position.
                int sway = Math.floorMod(texture_seed, 9) - 4;
                g.drawArc(cx - tile_size / 4, py + 7, tile_size / 2, tile_size * 2 / 3, 190 + sway, 130);
                g.drawArc(cx - tile_size / 8, cy - 2, tile_size / 3, tile_size / 3, 170, 110);
                g.fillOval(cx + sway - 2, cy + tile_size / 5, 5, 5);
            }
            case FACETED -> {
                g.setStroke(new BasicStroke(1.45f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
                // The diamond's half-size is at least 7 px; a 64 px tile gives 10, so the diamond
                // spans 20 px with a vertical line through its middle.
                int s = Math.max(7, tile_size / 6);
                g.drawLine(cx, cy - s, cx + s, cy);
                g.drawLine(cx + s, cy, cx, cy + s);
                g.drawLine(cx, cy + s, cx - s, cy);
                g.drawLine(cx - s, cy, cx, cy - s);
                g.drawLine(cx, cy - s, cx, cy + s);
            }
            default -> {
            }
        }
        g.setStroke(old_stroke);
    }

    private static WorldFloorSubstrate.Property dominantWallMaterial(
            WorldMaterialTopology.WallSeams neighbor_substrates
    ) {
        if (neighbor_substrates == null) {
            return null;
        }
        // Substrates are held in north, east, south, west order, and the fallback below picks from
        // them in that order.
        WorldFloorSubstrate.Property[] materials = {
                neighbor_substrates.north(),
                neighbor_substrates.east(),
                neighbor_substrates.south(),
                neighbor_substrates.west()
        };
        // Enum declaration order breaks ties: if two materials each appear twice, the one declared
        // first wins. Example: POROUS, HARD, HARD, null returns HARD.
        for (WorldFloorSubstrate.Property candidate : WorldFloorSubstrate.Property.values()) {
            if (candidate == WorldFloorSubstrate.Property.INERT) {
                continue;
            }
            int count = 0;
            for (WorldFloorSubstrate.Property material : materials) {
                if (material == candidate) {
                    count++;
                }
            }
            if (count >= 2) {
                return candidate;
            }
        }
        // When no material appears on two sides, the first non-INERT side wins, so POROUS, HARD,
        // INERT, INERT returns POROUS; all INERT or null returns null.
        for (WorldFloorSubstrate.Property material : materials) {
            if (material != null && material != WorldFloorSubstrate.Property.INERT) {
                return material;
            }
        }
        return null;
    }

    private static void drawPerimeter(
            Graphics2D g,
            int px,
            int py,
            int tile_size,
            int neighbor_mask,
            Color line
    ) {
        // Uses whatever stroke is current; a zero mask or a non-positive size draws nothing and
        // leaves the color unchanged.
        if (neighbor_mask == 0 || tile_size <= 0) {
            return;
        }
        int right = px + tile_size - 1;
        int bottom = py + tile_size - 1;
        g.setColor(line);
        if ((neighbor_mask & 1) != 0) {
            g.drawLine(px, py, right, py);
        }
        if ((neighbor_mask & 2) != 0) {
            g.drawLine(right, py, right, bottom);
        }
        if ((neighbor_mask & 4) != 0) {
            g.drawLine(px, bottom, right, bottom);
        }
        if ((neighbor_mask & 8) != 0) {
            g.drawLine(px, py, px, bottom);
        }
    }

    private static Color brighten(Color color, double amount) {
        double clamped = Math.max(0.0, Math.min(1.0, amount));
        // Moves each channel toward 255 by the clamped fraction and keeps alpha: red 100 at 0.24
        // becomes 100 + 155 * 0.24 = 137.2, rounded to 137.
        return new Color(
                (int) Math.round(color.getRed() + (255 - color.getRed()) * clamped),
                (int) Math.round(color.getGreen() + (255 - color.getGreen()) * clamped),
                (int) Math.round(color.getBlue() + (255 - color.getBlue()) * clamped),
                color.getAlpha()
        );
    }

    private static void drawWallTileTexture(
            Graphics2D g,
            int px,
            int py,
            int tx,
            int ty,
            int variant,
            int texture_size,
            int texture_seed,
            WorldPaletteProfile palette
    ) {
        Stroke old_stroke = g.getStroke();
        g.setStroke(new BasicStroke(1.35f));
        g.setColor(palette.wallTexture(texture_seed));
        // floorMod keeps every offset non-negative even for negative seeds. The scratch runs from
        // 10 to 27 px down on the left to 8 to 31 px down near the right.
        int y_offset = 10 + Math.floorMod(texture_seed, 18);
        g.drawLine(px + 5, py + y_offset, px + texture_size - 8, py + 8 + Math.floorMod(texture_seed / 3, 24));
        // Seeds divisible by three add a stone outline 12 to 27 px wide and 10 to 23 px tall.
        if (Math.floorMod(texture_seed, 3) == 0) {
            int inset = 10 + Math.floorMod(texture_seed, 16);
            int stone_w = 12 + Math.floorMod(texture_seed, 16);
            int stone_h = 10 + Math.floorMod(texture_seed / 7, 14);
            g.drawRect(px + inset, py + 11 + Math.floorMod(texture_seed / 5, 16), stone_w, stone_h);
        }
        if (Math.floorMod(texture_seed, 4) == 1) {
            // Seeds with remainder 1 mod 4 add a bent two-segment crack in a second texture shade
            // taken from seed + 97.
            g.setColor(palette.wallTexture(texture_seed + 97));
            // Positions use texture_size - 18 as the floorMod divisor, so this branch needs a tile
            // size other than 18 px, where that divisor would be zero.
            int leak_x = px + 7 + Math.floorMod(texture_seed / 11, texture_size - 18);
            int leak_y = py + 8 + Math.floorMod(texture_seed / 13, texture_size - 18);
            g.drawLine(leak_x, leak_y, leak_x + 10, leak_y + 4);
            g.drawLine(leak_x + 10, leak_y + 4, leak_x + 16, leak_y - 3);
        }
        g.setStroke(old_stroke);
    }

    private static void drawWallInsetTexture(
            Graphics2D g,
            int px,
            int py,
            int tile_size,
            int texture_seed,
            WorldPaletteProfile palette
    ) {
        Stroke old_stroke = g.getStroke();
        g.setStroke(new BasicStroke(1.25f));
        g.setColor(palette.wallTexture(texture_seed + 31));
        // Even seeds draw a near-level line across the middle whose right end drifts -3 to 3 px;
        // odd seeds draw an oval 16 to 23 px wide and 10 to 17 px tall.
        if (Math.floorMod(texture_seed, 2) == 0) {
            g.drawLine(px + 12, py + tile_size / 2, px + tile_size - 14, py + tile_size / 2 + Math.floorMod(texture_seed, 7) - 3);
        } else {
            g.drawOval(px + tile_size / 2 - 8, py + tile_size / 2 - 8, 16 + Math.floorMod(texture_seed, 8), 10 + Math.floorMod(texture_seed / 3, 8));
        }
        // Seeds with remainder 2 mod 5 add a slanted stroke a third of the way across, in another
        // shade taken from seed + 71.
        if (Math.floorMod(texture_seed, 5) == 2) {
            g.setColor(palette.wallTexture(texture_seed + 71));
            g.drawLine(px + tile_size / 3, py + 10, px + tile_size / 3 + 7, py + tile_size - 12);
        }
        g.setStroke(old_stroke);
    }
}
