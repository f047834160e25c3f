/*
 * Draws world pickups: reward caches, recipe prisms and shape fragments. Each is drawn by placing
 * a prebuilt sprite centred on its screen position, plus a prompt line of text when it is
 * highlighted. Each sprite is built once by a create method and stored in a RenderCache. The cache
 * is keyed by a string made from the colour and the other drawing arguments. Prisms and fragments
 * animate through 24 frames derived from the world tick, and each frame is its own cached sprite.
 * Every public draw method ends by running the caller's indexReset, except when the item is
 * already collected.
 */
import dev.branolio.cache.RenderCache;
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

final class WorldEventPickupRenderer {
    private static final Font PROMPT_FONT = new Font("Arial", Font.BOLD, 12);

    /**
     * The three caches are separate because their keys have the same shape and could otherwise
     * collide across sprite kinds.
     */
    private final RenderCache<String, BufferedImage> recipePrismSpriteCache =
        new RenderCache<>("recipePrismSpriteCache", 256);
    private final RenderCache<String, BufferedImage> shapeFragmentSpriteCache =
        new RenderCache<>("shapeFragmentSpriteCache", 384);
    private final RenderCache<String, BufferedImage> rewardCacheSpriteCache =
        new RenderCache<>("rewardCacheSpriteCache", 64);

    void drawRewardCache(Graphics2D g2d,
                         WorldRewardCache cache,
                         double cameraX,
                         double cameraY,
                         boolean highlighted,
                         String actionHint,
                         Runnable indexReset) {
        // Screen position is world position minus camera, rounded. The sprite is then offset by
        // half its size so it is centred there.
        int sx = (int) Math.round(cache.x - cameraX);
        int sy = (int) Math.round(cache.y - cameraY);
        BufferedImage sprite = rewardCacheSprite(cache.color, cache.substrate, cache.opened, highlighted);
        g2d.drawImage(sprite, sx - sprite.getWidth() / 2, sy - sprite.getHeight() / 2, null);
        if (highlighted && !cache.opened) {
            // The text area starts 90 px left of the sprite centre and is 180 px wide, so the
            // prompt is centred horizontally on the cache.
            drawCenteredText(g2d, actionHint, sy - 52, UiTheme.scaledFont(PROMPT_FONT),
                new Color(255, 248, 220), sx - 90, 180);
        }
        indexReset.run();
    }

    private BufferedImage rewardCacheSprite(Color mutationColor,
                                            WorldFloorSubstrate.Property substrate,
                                            boolean opened,
                                            boolean highlighted) {
        // Any colour, substrate, opened or highlighted combination that differs gives a different
        // key and therefore a separate sprite.
        String key = colorKey(mutationColor) + ":" + substrate + ":" + opened + ":" + highlighted;
        return rewardCacheSpriteCache.getOrCreate(key,
            () -> createRewardCacheSprite(mutationColor, substrate, opened, highlighted));
    }

    private BufferedImage createRewardCacheSprite(Color mutationColor,
                                                  WorldFloorSubstrate.Property substrate,
                                                  boolean opened,
                                                  boolean highlighted) {
        int size = 104;
        int cx = size / 2;
        // The chest is drawn 5 px below the image centre, leaving room above it for the raised lid
        // lines.
        int cy = size / 2 + 5;
        BufferedImage sprite = RenderImageFactory.translucent(size, size);
        Graphics2D g = sprite.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0, 0, 0, 92));
        g.fillOval(cx - 31, cy + 21, 62, 15);

        // Opened caches blend further toward the dark slate (0.72 versus 0.48), so they look
        // duller than closed ones.
        Color base = blend(mutationColor, new Color(38, 48, 57), opened ? 0.72 : 0.48);
        Polygon chest = new Polygon();
        chest.addPoint(cx - 31, cy - 17);
        chest.addPoint(cx + 25, cy - 22);
        chest.addPoint(cx + 32, cy + 19);
        chest.addPoint(cx - 24, cy + 24);
        g.setColor(base);
        g.fillPolygon(chest);
        g.setStroke(new BasicStroke(highlighted ? 3.0f : 2.0f));
        g.setColor(blend(mutationColor, Color.WHITE, highlighted ? 0.54 : 0.30));
        g.drawPolygon(chest);
        // An opened lid line sits 12 px higher than a closed one (cy-30 versus cy-18), and its
        // side stroke is longer.
        int liftY = opened ? cy - 30 : cy - 18;
        g.drawLine(cx - 27, liftY, cx + 24, liftY - 4);
        g.drawLine(cx - 27, liftY, cx - 18, liftY + (opened ? 12 : 8));

        g.setStroke(new BasicStroke(2.0f));
        g.drawLine(cx - 12, cy + 3, cx + 14, cy + 1);
        g.drawLine(cx + 1, cy - 10, cx + 2, cy + 13);
        // Only a closed cache gets the coloured lock disc.
        if (!opened) {
            g.setColor(new Color(mutationColor.getRed(), mutationColor.getGreen(), mutationColor.getBlue(), 190));
            g.fillOval(cx - 5, cy - 5, 10, 10);
        }
        g.dispose();
        return sprite;
    }

    void drawRecipePrism(Graphics2D g2d,
                         RecipePrism prism,
                         double cameraX,
                         double cameraY,
                         long worldTick,
                         boolean highlighted,
                         String actionHint,
                         Runnable indexReset) {
        if (prism.collected) {
            return;
        }
        int sx = (int) Math.round(prism.x - cameraX);
        int sy = (int) Math.round(prism.y - cameraY);
        int radius = highlighted ? 38 : 34;
        // worldTick/3 is integer division, so the frame advances once every 3 ticks and cycles
        // through 0..23. Adding the rounded x+y puts prisms at different places out of phase. For
        // example, tick 75 with x+y=10 gives 25+10=35, and floorMod gives 11. floorMod keeps the
        // frame non-negative when x+y is negative.
        int visualFrame = Math.floorMod(worldTick / 3L + Math.round(prism.x + prism.y), 24);
        BufferedImage sprite = recipePrismSprite(prism.color, radius, highlighted, visualFrame);
        g2d.drawImage(sprite, sx - sprite.getWidth() / 2, sy - sprite.getHeight() / 2, null);

        if (highlighted) {
            drawCenteredText(g2d, actionHint, sy - radius - 14, UiTheme.scaledFont(PROMPT_FONT),
                new Color(255, 248, 220), sx - 90, 180);
        }
        indexReset.run();
    }

    void drawShapeFragment(Graphics2D g2d,
                           ShapeFragmentEvent event,
                           double cameraX,
                           double cameraY,
                           long worldTick,
                           boolean highlighted,
                           String actionHint,
                           Runnable indexReset) {
        if (event.collected) {
            return;
        }
        int sx = (int) Math.round(event.x - cameraX);
        int sy = (int) Math.round(event.y - cameraY);
        int radius = highlighted ? 32 : 28;
        // Same 3-tick step and 24-frame cycle as the prism, but the phase comes from the event
        // seed instead of its position.
        int visualFrame = Math.floorMod(worldTick / 3L + event.seed, 24);
        BufferedImage sprite = shapeFragmentSprite(event.color, radius, highlighted, visualFrame);
        g2d.drawImage(sprite, sx - sprite.getWidth() / 2, sy - sprite.getHeight() / 2, null);
        if (highlighted) {
            drawCenteredText(g2d, actionHint, sy - radius - 16, UiTheme.scaledFont(PROMPT_FONT),
                new Color(255, 248, 220), sx - 110, 220);
        }
        indexReset.run();
    }

    void prewarmShapeFragment(Color color) {
        // Builds all 48 sprites for a colour: 2 highlight states times 24 frames. The radii match
        // drawShapeFragment, so the keys match the ones drawing will later ask for.
        for (boolean highlighted : new boolean[] {false, true}) {
            int radius = highlighted ? 32 : 28;
            for (int visualFrame = 0; visualFrame < 24; visualFrame++) {
                shapeFragmentSprite(color, radius, highlighted, visualFrame);
            }
        }
    }

    BufferedImage recipePrismSprite(Color color, int radius, boolean highlighted, int visualFrame) {
        String key = colorKey(color) + ":" + radius + ":" + highlighted + ":" + visualFrame;
        return recipePrismSpriteCache.getOrCreate(key,
            () -> createRecipePrismSprite(color, radius, highlighted, visualFrame));
    }

    private BufferedImage createRecipePrismSprite(Color color, int radius, boolean highlighted, int visualFrame) {
        // There are 14 px of margin on each side for the strokes and shadow. For example, radius
        // 34 gives size 96 and centre 48.
        int size = radius * 2 + 28;
        int cx = size / 2;
        int cy = size / 2;
        // Frame 6 gives sin(π/2), so the pulse is 1. Frame 18 gives a pulse of 0. The angle makes
        // one full turn over the 24 frames.
        double pulse = 0.5 + Math.sin((visualFrame / 24.0) * Math.PI * 2.0) * 0.5;
        double angle = (visualFrame / 24.0) * Math.PI * 2.0;

        BufferedImage sprite = RenderImageFactory.translucent(size, size);

        Graphics2D g = sprite.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0, 0, 0, 96));
        g.fillOval(cx - 28, cy + 22, 56, 16);

        // Rotation is applied to a copy, so the shadow context g keeps an untransformed coordinate
        // space.
        Graphics2D spin = (Graphics2D) g.create();
        spin.translate(cx, cy);
        spin.rotate(angle);
        Polygon outer = new Polygon();
        outer.addPoint(0, -radius);
        outer.addPoint(radius - 8, -6);
        outer.addPoint(0, radius);
        outer.addPoint(-radius + 8, -6);
        spin.setPaint(new GradientPaint(-radius, -radius, blend(color, Color.WHITE, 0.45),
            radius, radius, blend(color, Color.BLACK, 0.45)));
        spin.fillPolygon(outer);
        spin.setColor(new Color(245, 248, 255, highlighted ? 235 : 180));
        spin.setStroke(new BasicStroke(highlighted ? 3.0f : 2.0f));
        spin.drawPolygon(outer);
        // A wide translucent stroke over the thin outline makes the glow. Its alpha runs from 92
        // at pulse 0 to 162 at pulse 1.
        spin.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 92 + (int) (pulse * 70)));
        spin.setStroke(new BasicStroke(5.0f));
        spin.drawPolygon(outer);

        // This rotation is applied on top of +angle, so the inner diamond's net rotation is
        // -1.4×angle and it turns the opposite way from the outer one.
        spin.rotate(-angle * 2.4);
        Polygon inner = new Polygon();
        inner.addPoint(0, -radius / 2);
        inner.addPoint(radius / 2, -2);
        inner.addPoint(0, radius / 2);
        inner.addPoint(-radius / 2, -2);
        spin.setColor(new Color(255, 255, 255, 72 + (int) (pulse * 70)));
        spin.fillPolygon(inner);
        spin.setColor(new Color(0, 0, 0, 70));
        spin.drawLine(0, -radius, 0, radius);
        spin.drawLine(-radius + 8, -6, radius - 8, -6);
        spin.dispose();
        g.dispose();
        return sprite;
    }

    BufferedImage shapeFragmentSprite(Color color, int radius, boolean highlighted, int visualFrame) {
        String key = colorKey(color) + ":" + radius + ":" + highlighted + ":" + visualFrame;
        return shapeFragmentSpriteCache.getOrCreate(key,
            () -> createShapeFragmentSprite(color, radius, highlighted, visualFrame));
    }

    private BufferedImage createShapeFragmentSprite(Color color, int radius, boolean highlighted, int visualFrame) {
        // The size is tripled rather than doubled to leave room for the fixed 88 px ring. Radius
        // 28 gives 124 and radius 32 gives 136, so the ring always fits.
        int size = radius * 3 + 40;
        int cx = size / 2;
        int cy = size / 2;
        double pulse = 0.5 + Math.sin((visualFrame / 24.0) * Math.PI * 2.0) * 0.5;
        double angle = (visualFrame / 24.0) * Math.PI * 2.0;
        BufferedImage sprite = RenderImageFactory.translucent(size, size);

        Graphics2D g = sprite.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0, 0, 0, 92));
        g.fillOval(cx - 30, cy + 20, 60, 16);

        Graphics2D spin = (Graphics2D) g.create();
        spin.translate(cx, cy);
        spin.rotate(angle);
        Polygon shard = new Polygon();
        shard.addPoint(0, -radius);
        shard.addPoint(radius - 6, -4);
        shard.addPoint(radius / 3, radius - 4);
        shard.addPoint(-radius + 8, radius / 3);
        shard.addPoint(-radius / 2, -radius / 2);
        spin.setPaint(new GradientPaint(-radius, -radius, blend(color, Color.WHITE, 0.46),
            radius, radius, blend(color, Color.BLACK, 0.42)));
        spin.fillPolygon(shard);
        spin.setColor(new Color(245, 248, 255, highlighted ? 230 : 170));
        spin.setStroke(new BasicStroke(highlighted ? 3.0f : 2.0f));
        spin.drawPolygon(shard);
        spin.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 90 + (int) (pulse * 80)));
        spin.setStroke(new BasicStroke(5.0f));
        spin.drawPolygon(shard);
        spin.dispose();

        // The ring is drawn on g after spin is disposed, so it stays an unrotated circle centred
        // on the sprite. Its alpha pulses between 42 and 88.
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 42 + (int) (pulse * 46)));
        g.setStroke(new BasicStroke(2.0f));
        g.drawOval(cx - 44, cy - 44, 88, 88);
        g.dispose();
        return sprite;
    }

    private Color blend(Color from, Color to, double amount) {
        // The amount is clamped to [0,1] and alpha is dropped, so the result is always opaque. For
        // example, (100,0,0) blended halfway to white gives (178,128,128), since 177.5 and 127.5
        // round up.
        double t = Math.max(0.0, Math.min(1.0, amount));
        int r = (int) Math.round(from.getRed() * (1.0 - t) + to.getRed() * t);
        int g = (int) Math.round(from.getGreen() * (1.0 - t) + to.getGreen() * t);
        int b = (int) Math.round(from.getBlue() * (1.0 - t) + to.getBlue() * t);
        return new Color(r, g, b);
    }

    private String colorKey(Color color) {
        if (color == null) {
            return "none";
        }
        // Alpha is part of the key, so colours that differ only in transparency get separate
        // sprites.
        return color.getRed() + "," + color.getGreen() + "," + color.getBlue() + "," + color.getAlpha();
    }

    private void drawCenteredText(Graphics2D g2d,
                                  String text,
                                  int y,
                                  Font font,
                                  Color color,
                                  int areaX,
                                  int areaWidth) {
        if (text == null || text.isEmpty()) {
            return;
        }
        g2d.setFont(font);
        // The text is centred inside [areaX, areaX+areaWidth]. A 60 px string in a 180 px area
        // starting at sx-90 begins at sx-30. A string wider than the area gets a negative offset
        // and overflows equally on both sides.
        int textX = areaX + (areaWidth - g2d.getFontMetrics().stringWidth(text)) / 2;
        g2d.setColor(new Color(0, 0, 0, 170));
        // The dark copy is drawn first, 1 px down and right, so the coloured text lands on top and
        // the copy shows as a shadow.
        g2d.drawString(text, textX + 1, y + 1);
        g2d.setColor(color);
        g2d.drawString(text, textX, y);
    }
}
