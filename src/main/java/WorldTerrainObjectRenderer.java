/*
 * Draws ruin obstacles over the world view by rendering each obstacle once into a cached shadow
 * image and a cached body image. Those images are stored on the obstacle itself and blitted at
 * camera-relative positions each frame. Permanent and temporary obstacles are drawn in separate
 * passes, and both passes call cacheRuinObstacleSprite before blitting, so images are built lazily
 * the first time an obstacle is visible. Permanent obstacles also get an integrity overlay that is
 * drawn live every frame, because it follows changing damage state. profilerText totals the cached
 * images for diagnostics.
 */
import dev.branolio.render.WorldObjectReadabilityProfile;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;

final class WorldTerrainObjectRenderer {
    private final WorldObjectSpriteRenderer spriteRenderer;

    WorldTerrainObjectRenderer(WorldObjectSpriteRenderer spriteRenderer) {
        this.spriteRenderer = spriteRenderer;
    }

    /**
     * Counts cached body and shadow images across all obstacles and sums their pixel areas; a null
     * list or null entries add nothing. Each width is widened to long before multiplying, so the
     * total cannot overflow int. For example, two 64×64 images report img=2 px=8192.
     */
    String profilerText(List<RuinObstacle> obstacles) {
        int images = 0;
        long pixels = 0L;
        if (obstacles != null) {
            for (RuinObstacle obstacle : obstacles) {
                if (obstacle == null) {
                    continue;
                }
                if (obstacle.cachedSprite != null) {
                    images++;
                    pixels += (long) obstacle.cachedSprite.getWidth() * obstacle.cachedSprite.getHeight();
                }
                if (obstacle.cachedShadowSprite != null) {
                    images++;
                    pixels += (long) obstacle.cachedShadowSprite.getWidth() * obstacle.cachedShadowSprite.getHeight();
                }
            }
        }
        return "terrainObjects img=" + images + " px=" + pixels;
    }

    /**
     * Skips temporary obstacles and any whose position, with 48 pixels added to its size as a
     * radius, fails the visibility test. For each remaining obstacle it draws the shadow, then the
     * body, then the integrity overlay, so the overlay lands on top. Both images share one
     * top-left offset because the cache centres them in equal square buffers.
     */
    void drawPermanentTerrainObstacles(Graphics2D g2, List<RuinObstacle> obstacles, MapBiome biome, double cameraX, double cameraY, WorldVisibility visibility) {
        for (RuinObstacle obstacle : obstacles) {
            if (!obstacle.permanent || !visibility.isVisible(obstacle.x, obstacle.y, obstacle.size + 48, cameraX, cameraY)) {
                continue;
            }
            // Rounding the world-to-screen offset keeps sprites on whole pixels.
            int drawX = (int) Math.round(obstacle.x - cameraX);
            int drawY = (int) Math.round(obstacle.y - cameraY);
            cacheRuinObstacleSprite(obstacle, biome);
            drawWorldCachedSprite(g2, obstacle.cachedShadowSprite, drawX - obstacle.spriteAnchor, drawY - obstacle.spriteAnchor, 1f);
            drawWorldCachedSprite(g2, obstacle.cachedSprite, drawX - obstacle.spriteAnchor, drawY - obstacle.spriteAnchor, 1f);
            drawPermanentObstacleState(g2, obstacle, drawX, drawY);
        }
    }

    /**
     * Draws corner brackets in the obstacle's rotated frame: first a wide dark stroke, then a
     * narrower material-coloured stroke over it, which reads as an outline. Obstacles with no
     * positive maxIntegrity are skipped, which also avoids dividing by zero. Crack lines are added
     * only when integrity is below 99.9%, the hurt timer runs, or the obstacle is sundered.
     */
    private void drawPermanentObstacleState(Graphics2D g2, RuinObstacle obstacle, int drawX, int drawY) {
        if (obstacle.maxIntegrity <= 0) {
            return;
        }
        double ratio = obstacle.integrity / (double) obstacle.maxIntegrity;
        boolean damaged = ratio < 0.999 || obstacle.hurtTimer > 0 || obstacle.sundered;
        // A copy of the context keeps the translate, rotate and stroke changes away from the
        // caller; it is disposed on both exits.
        Graphics2D temp = (Graphics2D) g2.create();
        temp.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        temp.translate(drawX, drawY);
        temp.rotate(obstacle.angle);
        int radius = Math.max(12, obstacle.size / 2);
        Color material = geometryMaterialColor(obstacle.substrate);
        int lineAlpha = obstacle.hurtTimer > 0 ? 220 : 128;
        temp.setColor(new Color(3, 7, 10, obstacle.hurtTimer > 0 ? 224 : 178));
        temp.setStroke(new BasicStroke(obstacle.hurtTimer > 0 ? 4.6f : 3.4f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        drawIntegrityTerminals(temp, radius, Math.max(4, obstacle.size / 8));
        temp.setColor(new Color(material.getRed(), material.getGreen(), material.getBlue(), lineAlpha));
        temp.setStroke(new BasicStroke(obstacle.hurtTimer > 0 ? 2.6f : 1.8f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        drawIntegrityTerminals(temp, radius, Math.max(4, obstacle.size / 8));
        temp.drawRect(-3, -3, 6, 6);
        if (!damaged) {
            temp.dispose();
            return;
        }
        int crackAlpha = obstacle.hurtTimer > 0 ? 205 : 120;
        temp.setColor(obstacle.sundered ? new Color(255, 142, 116, crackAlpha) : new Color(225, 235, 246, crackAlpha));
        temp.setStroke(new BasicStroke(obstacle.sundered ? 2.2f : 1.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // The crack count grows as integrity falls: a ratio of 0.5 gives 3 lines, 0.2 gives 4, and
        // anything from 0.67 up gives 2.
        int crackLines = ratio < 0.34 ? 4 : (ratio < 0.67 ? 3 : 2);
        for (int i = 0; i < crackLines; i++) {
            // Lines are spaced around zero; with 3 lines and size 36 the spacing is max(4, 4) = 4,
            // giving offsets -4, 0 and 4.
            int offset = (i - crackLines / 2) * Math.max(4, obstacle.size / 9);
            temp.drawLine(-radius / 2, offset - radius / 3, 0, offset);
            // The second segment bends up or down by index parity, so successive cracks zig-zag.
            temp.drawLine(0, offset, radius / 2, offset + (i % 2 == 0 ? radius / 3 : -radius / 3));
        }
        temp.dispose();
    }

    /**
     * Draws two legs of the given length at each corner of a square centred on the origin,
     * reaching radius in each direction.
     */
    private void drawIntegrityTerminals(Graphics2D g2, int radius, int length) {
        g2.drawLine(-radius, -radius, -radius + length, -radius);
        g2.drawLine(-radius, -radius, -radius, -radius + length);
        g2.drawLine(radius, radius, radius - length, radius);
        g2.drawLine(radius, radius, radius, radius - length);
        g2.drawLine(radius, -radius, radius - length, -radius);
        g2.drawLine(radius, -radius, radius, -radius + length);
        g2.drawLine(-radius, radius, -radius + length, radius);
        g2.drawLine(-radius, radius, -radius, radius - length);
    }

    /**
     * A null substrate gets a neutral pale tint. The switch expression must cover every enum
     * constant, so a new substrate needs a case here.
     */
    private Color geometryMaterialColor(WorldFloorSubstrate.Property substrate) {
        if (substrate == null) {
            return new Color(188, 205, 224);
        }
        return switch (substrate) {
            case HARD -> new Color(116, 190, 226);
            case FACETED -> new Color(184, 142, 245);
            case POROUS -> new Color(218, 154, 112);
            case OVERGROWN -> new Color(105, 198, 132);
            case INERT -> new Color(174, 184, 198);
        };
    }

    /**
     * Draws only non-permanent obstacles, without an integrity overlay, faded as life runs out:
     * alpha = 0.25 + 0.75 × life/maxLife, capped at 1. For example, life 30 of 60 gives 0.625.
     * maxLife is raised to at least 1 to avoid dividing by zero.
     */
    void drawTemporaryRuinObstacles(Graphics2D g2, List<RuinObstacle> obstacles, MapBiome biome, double cameraX, double cameraY, WorldVisibility visibility) {
        for (RuinObstacle obstacle : obstacles) {
            if (obstacle.permanent || !visibility.isVisible(obstacle.x, obstacle.y, obstacle.size + 48, cameraX, cameraY)) {
                continue;
            }
            double lifeRatio = obstacle.life / (double) Math.max(1, obstacle.maxLife);
            int drawX = (int) Math.round(obstacle.x - cameraX);
            int drawY = (int) Math.round(obstacle.y - cameraY);
            cacheRuinObstacleSprite(obstacle, biome);
            float alpha = (float) Math.min(1.0, 0.25 + lifeRatio * 0.75);
            drawWorldCachedSprite(g2, obstacle.cachedShadowSprite, drawX - obstacle.spriteAnchor, drawY - obstacle.spriteAnchor, alpha);
            drawWorldCachedSprite(g2, obstacle.cachedSprite, drawX - obstacle.spriteAnchor, drawY - obstacle.spriteAnchor, alpha);
        }
    }

    /**
     * Builds both images whenever either is missing, and otherwise returns at once, so later
     * changes to size, colour, model or biome show only after the cached fields are cleared. The
     * buffer is size plus twice the anchor, leaving room for rotation and strokes: size 40 gives
     * anchor 20, an 80×80 buffer and spriteAnchor 40.
     */
    void cacheRuinObstacleSprite(RuinObstacle obstacle, MapBiome biome) {
        if (obstacle.cachedSprite != null && obstacle.cachedShadowSprite != null) {
            return;
        }
        int size = obstacle.size;
        int anchor = Math.max(12, size / 2);
        int bufferSize = size + anchor * 2;
        BufferedImage shadow = RenderImageFactory.translucent(bufferSize, bufferSize);
        Graphics2D shadowG = shadow.createGraphics();
        shadowG.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Both images are drawn around the buffer centre, so one spriteAnchor positions them both;
        // the shadow is not rotated.
        shadowG.translate(bufferSize / 2.0, bufferSize / 2.0);
        // Permanent shadows are a taller ellipse around the centre, while temporary shadows are a
        // flatter, darker ellipse placed below the centre.
        if (obstacle.permanent) {
            shadowG.setColor(new Color(0, 0, 0, 72));
            shadowG.fillOval(-size / 2, -size / 3, size, Math.max(8, size * 2 / 3));
        } else {
            shadowG.setColor(new Color(0, 0, 0, 96));
            shadowG.fillOval(-size / 2, size / 4, size, Math.max(8, size / 3));
        }
        shadowG.dispose();
        BufferedImage sprite = RenderImageFactory.translucent(bufferSize, bufferSize);
        Graphics2D g = sprite.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.translate(bufferSize / 2.0, bufferSize / 2.0);
        g.rotate(obstacle.angle);
        Shape shape = biomeObstacleShape(obstacle.model, size);
        Color base = obstacle.color == null ? new Color(184, 142, 255) : obstacle.color;
        if (obstacle.permanent) {
            // The wall tint index comes from position and model, so neighbouring walls vary but
            // stay stable across rebuilds; floorMod keeps it in 0..9 even for negative
            // coordinates.
            int wallIndex = Math.floorMod((int) Math.round(obstacle.x * 0.13 + obstacle.y * 0.07 + obstacle.model), 10);
            WorldObjectArchetypeCatalog.Archetype archetype = WorldObjectArchetypeCatalog.byId(obstacle.worldObjectArchetypeId);
            Color materialAccent = archetype == null ? geometryMaterialColor(obstacle.substrate) : archetype.accent();
            // The fill moves the biome wall colour 48% toward the base colour, then 38% toward the
            // accent.
            Color fill = blend(blend(biome.wall(wallIndex), base, 0.48), materialAccent, 0.38);
            Color slot = blend(fill, new Color(7, 11, 16), 0.42);
            // The drawing order is: a wide dark keyline, the fill over its inner half, an accent
            // keyline, a 72% cavity, then scratch lines and terminals.
            g.setColor(new Color(2, 5, 8, 224));
            g.setStroke(new BasicStroke(WorldObjectReadabilityProfile.outerKeyline(size, true), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(shape);
            g.setColor(fill);
            g.fill(shape);
            g.setColor(blend(materialAccent, Color.WHITE, 0.28));
            g.setStroke(new BasicStroke(WorldObjectReadabilityProfile.materialKeyline(size, true), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(shape);
            // Scaling about the origin shrinks the shape in place, because the shape is centred on
            // the origin.
            Shape cavity = java.awt.geom.AffineTransform.getScaleInstance(0.72, 0.72).createTransformedShape(shape);
            g.setColor(slot);
            g.fill(cavity);
            g.setColor(new Color(materialAccent.getRed(), materialAccent.getGreen(), materialAccent.getBlue(), 138));
            g.setStroke(new BasicStroke(1.2f));
            g.drawLine(-size / 4, -size / 12, size / 4, size / 10);
            // Only even model numbers get the second scratch line.
            if ((obstacle.model & 1) == 0) {
                g.drawLine(-size / 8, size / 4, size / 5, size / 6);
            }
            drawAttachedObjectTerminals(g, shape, size, materialAccent);
        } else {
            // Temporary obstacles use a diagonal gradient between a lightened and a darkened base
            // colour, with each channel clamped to 0..255.
            Color light = new Color(Math.min(255, base.getRed() + 34), Math.min(255, base.getGreen() + 34), Math.min(255, base.getBlue() + 34), 170);
            Color dark = new Color(Math.max(0, base.getRed() - 62), Math.max(0, base.getGreen() - 62), Math.max(0, base.getBlue() - 62), 205);
            g.setPaint(new GradientPaint(-size / 2f, -size / 2f, light, size / 2f, size / 2f, dark));
            g.fill(shape);
            g.setColor(new Color(Math.min(255, base.getRed() + 90), Math.min(255, base.getGreen() + 90), Math.min(255, base.getBlue() + 90), 190));
            g.setStroke(new BasicStroke(2.2f));
            g.draw(shape);
            g.setColor(new Color(255, 248, 220, 120));
            g.drawLine(-size / 4, -size / 5, size / 4, size / 5);
            // Model 8, the cross shape, gets a second diagonal, forming an X.
            if (obstacle.model == 8) {
                g.drawLine(-size / 4, size / 5, size / 4, -size / 5);
            }
        }
        g.dispose();
        // The images are stored only after drawing finishes, so the cache check at the top never
        // sees a half-built pair.
        obstacle.cachedShadowSprite = shadow;
        obstacle.cachedSprite = sprite;
        obstacle.spriteAnchor = bufferSize / 2;
    }

    /**
     * Places four squares on the diagonals at 0.43 × size from the centre; for size 50 that is a
     * radius of 21.5, with the first square at 45°. Each square has a dark backing one pixel
     * larger on every side and an accent outline.
     */
    private void drawAttachedObjectTerminals(Graphics2D g, Shape shape, int size, Color accent) {
        int side = WorldObjectReadabilityProfile.terminalSize(size);
        double radius = size * 0.43;
        g.setStroke(new BasicStroke(1.15f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < 4; i++) {
            double angle = Math.PI / 4.0 + i * Math.PI * 0.5;
            int x = (int) Math.round(Math.cos(angle) * radius - side / 2.0);
            int y = (int) Math.round(Math.sin(angle) * radius - side / 2.0);
            g.setColor(new Color(2, 6, 9, 205));
            g.fillRect(x - 1, y - 1, side + 2, side + 2);
            g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 188));
            g.drawRect(x, y, side, side);
        }
    }

    /**
     * A null image is a no-op. The previous composite is restored so the alpha does not carry over
     * to later drawing.
     */
    private void drawWorldCachedSprite(Graphics2D g2, BufferedImage sprite, int drawX, int drawY, float alpha) {
        if (sprite == null) {
            return;
        }
        Composite oldComposite = g2.getComposite();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        g2.drawImage(sprite, drawX, drawY, null);
        g2.setComposite(oldComposite);
    }

    /**
     * floorMod maps any model, negative included, into 0..9. Models 0 and 7 fall to the shard
     * shape. Case 6 is a pie that leaves out an 80° wedge, and case 8 is a plus made by uniting
     * two bars.
     */
    private Shape biomeObstacleShape(int model, int size) {
        return switch (Math.floorMod(model, 10)) {
            case 1 -> new Ellipse2D.Double(-size / 2.0, -size / 2.0, size, size);
            case 2 -> regularWorldPolygon(0, 0, size * 0.54, 3, -Math.PI / 2);
            case 3 -> regularWorldPolygon(0, 0, size * 0.54, 4, Math.PI / 4);
            case 4 -> regularWorldPolygon(0, 0, size * 0.54, 5, -Math.PI / 2);
            case 5 -> regularWorldPolygon(0, 0, size * 0.54, 6, Math.PI / 6);
            case 6 -> new Arc2D.Double(-size / 2.0, -size / 2.0, size, size, 20, 280, Arc2D.PIE);
            case 8 -> {
                java.awt.geom.Area area = new java.awt.geom.Area(new Rectangle2D.Double(-size * 0.16, -size * 0.5, size * 0.32, size));
                area.add(new java.awt.geom.Area(new Rectangle2D.Double(-size * 0.5, -size * 0.16, size, size * 0.32)));
                yield area;
            }
            case 9 -> prismWorldShape(size);
            default -> shardWorldShape(size);
        };
    }

    /**
     * Vertex i sits at startAngle + i·2π/count on the circle of the given radius; fewer than 3
     * sides are raised to 3.
     */
    private Shape regularWorldPolygon(double centerX, double centerY, double radius, int sides, double startAngle) {
        Path2D polygon = new Path2D.Double();
        int count = Math.max(3, sides);
        for (int i = 0; i < count; i++) {
            double angle = startAngle + i * Math.PI * 2.0 / count;
            double px = centerX + Math.cos(angle) * radius;
            double py = centerY + Math.sin(angle) * radius;
            if (i == 0) {
                polygon.moveTo(px, py);
            } else {
                polygon.lineTo(px, py);
            }
        }
        polygon.closePath();
        return polygon;
    }

    /**
     * A fixed irregular five-point outline, scaled by size and lying within about half the size of
     * the origin.
     */
    private Shape shardWorldShape(int size) {
        Path2D shard = new Path2D.Double();
        shard.moveTo(-size * 0.48, -size * 0.18);
        shard.lineTo(size * 0.20, -size * 0.50);
        shard.lineTo(size * 0.52, -size * 0.04);
        shard.lineTo(size * 0.34, size * 0.48);
        shard.lineTo(-size * 0.32, size * 0.34);
        shard.closePath();
        return shard;
    }

    /**
     * Another fixed five-point outline with its top vertex straight up at half the size.
     */
    private Shape prismWorldShape(int size) {
        Path2D prism = new Path2D.Double();
        prism.moveTo(0, -size / 2.0);
        prism.lineTo(size * 0.45, -size * 0.12);
        prism.lineTo(size * 0.25, size * 0.48);
        prism.lineTo(-size * 0.38, size * 0.34);
        prism.lineTo(-size * 0.48, -size * 0.10);
        prism.closePath();
        return prism;
    }

    /**
     * Interpolates each channel linearly, with the ratio clamped to [0, 1], so 0 returns the first
     * colour and 1 the second. Alpha is not carried over, so the result is opaque. For example,
     * reds 100 and 200 at 0.38 give 138.
     */
    private Color blend(Color first, Color second, double ratio) {
        double clamped = Math.max(0.0, Math.min(1.0, ratio));
        return new Color(
            (int) Math.round(first.getRed() * (1.0 - clamped) + second.getRed() * clamped),
            (int) Math.round(first.getGreen() * (1.0 - clamped) + second.getGreen() * clamped),
            (int) Math.round(first.getBlue() * (1.0 - clamped) + second.getBlue() * clamped)
        );
    }
}
