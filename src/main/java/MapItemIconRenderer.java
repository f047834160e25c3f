/*
 * Draws map item icons centred on a point, either straight onto a Graphics2D or by stamping a
 * cached sprite. sprite builds a cache key from a recipe id or type name, the size and, for
 * portals only, the clamped tier. On a miss, createSprite paints drawUncached into a translucent
 * square with a margin. drawUncached picks colour and shape in a fixed order: rings and tier
 * markers for portals, a catalog recipe for modifiers, the built-in recipe for miniboss
 * components, and a filled square for anything else. The overloads without a tier pass tier 1.
 */
import dev.branolio.cache.RenderCache;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

final class MapItemIconRenderer {
    /**
     * Recipe for miniboss component icons: one filled six-point polygon and two crossing line
     * strokes. Its id is also the sprite cache identity, so changing the shapes while keeping the
     * id would keep serving sprites already cached under that id.
     */
    private static final ProceduralIconRecipe COMPONENT_RECIPE = new ProceduralIconRecipe("map.component.v1",
            ProceduralIconRecipe.fill(ProceduralIconRecipe.Kind.POLYGON, ProceduralIconRecipe.PaintRole.ACCENT,
                    0, -.50, .43, -.25, .43, .25, 0, .50, -.43, .25, -.43, -.25),
            ProceduralIconRecipe.stroke(ProceduralIconRecipe.Kind.LINE, ProceduralIconRecipe.PaintRole.HIGHLIGHT,
                    .08, -.25, -.25, .25, .25),
            ProceduralIconRecipe.stroke(ProceduralIconRecipe.Kind.LINE, ProceduralIconRecipe.PaintRole.HIGHLIGHT,
                    .08, .25, -.25, -.25, .25));

    private final RenderCache<String, BufferedImage> spriteCache =
            new RenderCache<>("mapItemIconSpriteCache", 128);
    private final ProceduralIconRenderer proceduralRenderer = new ProceduralIconRenderer();

    void draw(Graphics2D graphics, MapItemType type, int centerX, int centerY, int size) {
        draw(graphics, type, centerX, centerY, size, 1);
    }

    void draw(Graphics2D graphics, MapItemType type, int centerX, int centerY, int size, int tier) {
        BufferedImage icon = sprite(type, size, tier);
        // The offset is half the sprite's full side, which includes the margin added in
        // createSprite. For size 20 the sprite is 32 pixels wide, so it is drawn 16 pixels up and
        // left of the centre.
        graphics.drawImage(icon, centerX - icon.getWidth() / 2, centerY - icon.getHeight() / 2, null);
    }

    void drawUncached(Graphics2D graphics, MapItemType type, int centerX, int centerY, int size) {
        drawUncached(graphics, type, centerX, centerY, size, 1);
    }

    void drawUncached(Graphics2D graphics, MapItemType type, int centerX, int centerY, int size, int tier) {
        Color color = type == MapItemType.PORTAL ? portalTierColor(tier) : color(type);
        MapModifierCatalog.Entry modifier = MapModifierCatalog.entry(type);
        graphics.setColor(color);
        if (type == MapItemType.PORTAL) {
            graphics.setStroke(new BasicStroke(3f));
            graphics.drawOval(centerX - size / 2, centerY - size / 2, size, size);
            graphics.drawOval(centerX - size / 4, centerY - size / 4, size / 2, size / 2);
            // Clamps the marker count to 1..6: tier 0 or below still shows one tick, and tier 9
            // shows six.
            int depthMarkers = Math.min(6, Math.max(1, tier));
            // Rotates the ticks by π/10 per tier above 1, so tier 3 starts at π/5. Tiers 1 and 21
            // line up, because 20 steps make two full turns.
            double phase = (tier - 1) * Math.PI / 10.0;
            for (int marker = 0; marker < depthMarkers; marker++) {
                double angle = phase + marker * Math.PI * 2.0 / depthMarkers;
                // Each tick runs radially from 0.29 to 0.43 of size, between the inner ring
                // (radius size/4) and the outer ring (radius size/2).
                graphics.drawLine(
                        centerX + (int) Math.round(Math.cos(angle) * size * .29),
                        centerY + (int) Math.round(Math.sin(angle) * size * .29),
                        centerX + (int) Math.round(Math.cos(angle) * size * .43),
                        centerY + (int) Math.round(Math.sin(angle) * size * .43));
            }
        } else if (modifier != null) {
            // The catalog is checked before MINIBOSS_COMPONENT, and sprite checks in the same
            // order. This keeps the cache identity matching whichever recipe is actually drawn.
            proceduralRenderer.draw(graphics, modifier.iconRecipe, centerX, centerY, size, color);
        } else if (type == MapItemType.MINIBOSS_COMPONENT) {
            proceduralRenderer.draw(graphics, COMPONENT_RECIPE, centerX, centerY, size, color);
        } else {
            // Fallback is a square two thirds of size wide, centred on the point.
            graphics.fillRect(centerX - size / 3, centerY - size / 3, size * 2 / 3, size * 2 / 3);
        }
    }

    /**
     * Uses the same branch order as drawUncached. Portals get a fixed violet here, while
     * drawUncached uses portalTierColor for them.
     */
    static Color color(MapItemType type) {
        if (type == MapItemType.PORTAL) {
            return new Color(174, 138, 255);
        }
        MapModifierCatalog.Entry modifier = MapModifierCatalog.entry(type);
        if (modifier != null) {
            return modifier.color;
        }
        if (type == MapItemType.MINIBOSS_COMPONENT) {
            return new Color(180, 238, 255);
        }
        return new Color(198, 211, 226);
    }

    BufferedImage sprite(MapItemType type, int size) {
        return sprite(type, size, 1);
    }

    BufferedImage sprite(MapItemType type, int size, int tier) {
        MapModifierCatalog.Entry modifier = MapModifierCatalog.entry(type);
        // Modifier types share sprites by recipe id, so two types mapped to the same recipe reuse
        // one cached image.
        String spriteIdentity = modifier != null
                ? modifier.iconRecipe.id()
                : type == MapItemType.MINIBOSS_COMPONENT ? COMPONENT_RECIPE.id() : type.name();
        // Non-portal types ignore tier and always use 0 in the key. A portal at size 24 and tier 3
        // gets "PORTAL:24:3".
        String key = spriteIdentity + ":" + size + ":" + (type == MapItemType.PORTAL ? Math.max(1, tier) : 0);
        // The lambda runs only when the key is not already cached.
        return spriteCache.getOrCreate(key, () -> createSprite(type, size, tier));
    }

    private BufferedImage createSprite(MapItemType type, int size, int tier) {
        // Adds 6 pixels on each side, giving room for the 3-pixel portal stroke and antialiased
        // edges beyond the nominal size.
        int side = size + 12;
        int center = side / 2;
        BufferedImage icon = RenderImageFactory.translucent(side, side);
        Graphics2D graphics = icon.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        drawUncached(graphics, type, center, center, size, tier);
        // Releases the graphics context; the finished image is what gets cached.
        graphics.dispose();
        return icon;
    }

    static Color portalTierColor(int tier) {
        // Hue starts at 0.72 for tier 1 and grows by 0.095 per tier, wrapping at 1. Tier 4 gives
        // 1.005, which wraps to about 0.005.
        float hue = (0.72f + (Math.max(1, tier) - 1) * 0.095f) % 1.0f;
        return Color.getHSBColor(hue, 0.42f, 1.0f);
    }
}
