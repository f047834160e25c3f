/*
 * Draws modifier icons by painting each type's recipe once into an offscreen translucent image,
 * then reusing that image. Cached images are keyed by recipe id, size and colour and blitted
 * centred on the requested point.
 */
import dev.branolio.cache.RenderCache;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/** Renders modifier identity as a cached icon sprite built from the type's icon recipe. */
final class GearModIconRenderer {
    /**
     * Holds at most 96 entries, a count the constructor argument sets.
     */
    private final RenderCache<String, BufferedImage> spriteCache =
        new RenderCache<>("gearModIconSpriteCache", 96);
    private final ProceduralIconRenderer proceduralRenderer = new ProceduralIconRenderer();

    /** Draws the modifier icon centered at the requested screen-space coordinates. */
    void draw(Graphics2D g, GearModType type, int x, int y, int size) {
        BufferedImage sprite = sprite(type, size);
        // Integer halving centres the sprite. Odd sizes shift it left or up by under a pixel.
        g.drawImage(sprite, x - sprite.getWidth() / 2, y - sprite.getHeight() / 2, null);
    }

    private BufferedImage sprite(GearModType type, int size) {
        // Colour is part of the key because the recipe is painted in type.color. An example key is
        // "gear.refinement.v1:24:" followed by the RGB value.
        String key = type.iconRecipe.id()
            + ":" + size
            + ":" + type.color.getRGB();
        return spriteCache.getOrCreate(key, () -> createSprite(type, size));
    }

    private BufferedImage createSprite(GearModType type, int size) {
        // The recipe is drawn at size × 2, plus 10 px of extra canvas. For example, size 24 gives
        // a 58 px image centred at 29.
        int imageSize = size * 2 + 10;
        int center = imageSize / 2;
        BufferedImage sprite = RenderImageFactory.translucent(imageSize, imageSize);
        Graphics2D g = sprite.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        proceduralRenderer.draw(g, type.iconRecipe, center, center, size * 2, type.color);
        // The graphics context is released before the image goes into the cache.
        g.dispose();
        return sprite;
    }
}
