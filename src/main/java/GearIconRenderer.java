/*
 * Draws gear icons as translucent sprites rendered once and reused, blitting each centered on the
 * requested point. Items and snapshot gear states are first turned into a GearVisualRecipe, and
 * for items the orientation is -1 for cores, else the peripheral slot ordinal, or 0 with no slot.
 * A prefix, the pixel size and the recipe's cacheKey form the key into one bounded cache shared by
 * every entry point. A full icon is the fitted socket shape, itself cached, with a rounded
 * rarity-colored border whose stroke grows with trim.
 */
import dev.branolio.cache.BoundedCache;
import dev.branolio.simulation.DynamicWorldSnapshot;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Map;

final class GearIconRenderer {
    /**
     * The "visual:", "socket:", "fitted-v2:" and "none:" prefixes keep the different sprite kinds
     * apart in this one cache.
     */
    private final Map<String, BufferedImage> spriteCache = new BoundedCache<String, BufferedImage>("gearIconSpriteCache", 512);

    void draw(Graphics2D g2, GearItem item, int cx, int cy, int size) {
        this.drawVisual(g2, GearVisualRecipe.from(item, item.type == GearType.CORE ? -1 : (item.peripheralSlot == null ? 0 : item.peripheralSlot.ordinal())), cx, cy, size);
    }

    void draw(Graphics2D g2, DynamicWorldSnapshot.GearState state, int cx, int cy, int size) {
        this.drawVisual(g2, GearVisualRecipe.from(state), cx, cy, size);
    }

    private void drawVisual(Graphics2D g2, GearVisualRecipe recipe, int cx, int cy, int size) {
        // Size is part of the key because each sprite is rasterized at that exact pixel size.
        String key = "visual:" + size + ":" + recipe.cacheKey();
        BufferedImage sprite = this.spriteCache.get(key);
        if (sprite == null) {
            // The 7 px padding per side leaves room for the border, which is drawn 3 px outside
            // the icon with a stroke of at least 2 px.
            sprite = RenderImageFactory.translucent(size + 14, size + 14);
            Graphics2D sg = sprite.createGraphics();
            sg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            this.drawVisualUncached(sg, recipe, sprite.getWidth() / 2, sprite.getHeight() / 2, size);
            sg.dispose();
            this.spriteCache.put(key, sprite);
        }
        // Subtracting half the sprite size puts the sprite's center, where the icon was drawn, on
        // (cx, cy).
        g2.drawImage(sprite, cx - sprite.getWidth() / 2, cy - sprite.getHeight() / 2, null);
    }

    private void drawVisualUncached(Graphics2D g2, GearVisualRecipe recipe, int cx, int cy, int size) {
        // The socket shape is drawn 4 px smaller so it sits inside the border.
        this.drawSocketIcon(g2, recipe, cx, cy, size - 4);
        g2.setColor(recipe.rarity());
        // E.g. trim 2 gives a 2.6 px border.
        g2.setStroke(new BasicStroke(2.0f + recipe.trim() * 0.3f));
        g2.drawRoundRect(cx - size / 2 - 3, cy - size / 2 - 3, size + 6, size + 6, 8, 8);
    }

    void drawSocketIcon(Graphics2D g2, GearItem item, int cx, int cy, int size) {
        this.drawSocketIcon(g2, GearVisualRecipe.from(item, item.type == GearType.CORE ? -1 : (item.peripheralSlot == null ? 0 : item.peripheralSlot.ordinal())), cx, cy, size);
    }

    private void drawSocketIcon(Graphics2D g2, GearVisualRecipe recipe, int cx, int cy, int size) {
        String key = "socket:" + size + ":" + recipe.cacheKey();
        BufferedImage sprite = this.spriteCache.get(key);
        if (sprite == null) {
            sprite = RenderImageFactory.translucent(size + 4, size + 4);
            Graphics2D sg = sprite.createGraphics();
            try {
                sg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // The shape is built in a 100-unit box centered on the origin, and its fitted
                // bounds are measured first. It is then scaled so the larger side spans size
                // pixels, e.g. bounds 120 units wide at size 40 give scale 1/3. The translations
                // put the bounds' center at the sprite center and leave 2 px of margin.
                RoundRectangle2D.Double silhouette = new RoundRectangle2D.Double(-50.0, -50.0, 100.0, 100.0, 30.0, 30.0);
                Rectangle2D bounds = GearFittedAppearance.fitting(silhouette, recipe, 0.0, 0.0, 100.0, -Math.PI / 2.0).getBounds2D();
                double scale = size / Math.max(bounds.getWidth(), bounds.getHeight());
                sg.translate((size + 4) / 2.0, (size + 4) / 2.0);
                sg.scale(scale, scale);
                sg.translate(-bounds.getCenterX(), -bounds.getCenterY());
                // Uses the same silhouette, origin, 100 and -π/2 as the fitting call, so the drawn
                // shape matches the bounds measured above.
                GearFittedAppearance.draw(sg, silhouette, recipe, 0.0, 0.0, 100, -Math.PI / 2.0, false);
            }
            finally {
                sg.dispose();
            }
            this.spriteCache.put(key, sprite);
        }
        g2.drawImage(sprite, cx - sprite.getWidth() / 2, cy - sprite.getHeight() / 2, null);
    }

    /**
     * Returns the cached image itself, so every caller shares one instance per key. A null item
     * yields a blank transparent image cached under "none:" plus the size.
     */
    BufferedImage sprite(GearItem item, int size) {
        String key = this.spriteKey(item, size);
        BufferedImage cached = this.spriteCache.get(key);
        if (cached != null) {
            return cached;
        }
        int pad = 14;
        int imgSize = size + pad;
        int c = imgSize / 2;
        BufferedImage img = RenderImageFactory.translucent(imgSize, imgSize);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (item != null) {
            this.drawUncached(g, item, c, c, size);
        }
        g.dispose();
        this.spriteCache.put(key, img);
        return img;
    }

    /**
     * Same orientation rule as draw; the "fitted-v2" prefix keeps these sprites apart from the
     * "visual" ones even though both use size + 14 and the same drawing.
     */
    String spriteKey(GearItem item, int size) {
        if (item == null) {
            return "none:" + size;
        }
        int orientation = item.type == GearType.CORE ? -1 : (item.peripheralSlot == null ? 0 : item.peripheralSlot.ordinal());
        return "fitted-v2:" + size + ":" + GearVisualRecipe.from(item, orientation).cacheKey();
    }

    void drawUncached(Graphics2D g2, GearItem item, int cx, int cy, int size) {
        this.drawVisualUncached(g2, GearVisualRecipe.from(item, item.type == GearType.CORE ? -1 : (item.peripheralSlot == null ? 0 : item.peripheralSlot.ordinal())), cx, cy, size);
    }

    /**
     * Rounds the center to the nearest pixel and then uses the cached draw path.
     */
    void drawMini(Graphics2D g2, GearItem item, double cx, double cy, int size) {
        this.draw(g2, item, (int)Math.round(cx), (int)Math.round(cy), size);
    }
}
