/*
 * Paints fading corpses by drawing a cached, pre-squashed sprite with a per-frame alpha. The
 * sprite is keyed on shape, sides, size, elite and a life step from 0 to 8, so position, rotation
 * and fade are applied at draw time instead.
 */
import dev.branolio.cache.RenderCache;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

final class EnemyCorpseRenderer {
    interface ShapePainter {
        void draw(Graphics2D g2, ShapeChoice shape, double x, double y, int size, double life, double scale, Color color);
    }

    interface PolygonPainter {
        void draw(Graphics2D g2, int sides, double x, double y, int size, double life, double scale, Color color,
                double rotation, boolean animated);
    }

    private final RenderCache<String, BufferedImage> spriteCache = new RenderCache<>("corpseSpriteCache", 512);

    void clearSpriteCache() {
        spriteCache.clear();
    }

    void draw(Graphics2D g2, EnemyCorpse corpse, double camX, double camY, long frameCounter,
            ShapePainter shapePainter, PolygonPainter polygonPainter) {
        double drawX = corpse.x - camX;
        double drawY = corpse.y - camY;
        double progress = 1.0 - corpse.life / (double) Math.max(1, corpse.maxLife);
        // With life 110 of 220, progress is 0.5 and the base alpha is 120 - 50 = 70, shifted by a
        // sine wobble of up to 18 either way.
        int alpha = Math.max(0, 120 - (int) (progress * 100) + (int) (Math.sin(frameCounter * 0.55 + corpse.wobbleSeed) * 18));
        // Below 45 life, two of every six frames lose 55 alpha, which makes a corpse flicker just
        // before it vanishes.
        if (corpse.life < 45 && frameCounter % 6 < 2) {
            alpha = Math.max(0, alpha - 55);
        }
        if (alpha <= 0) return;

        BufferedImage sprite = sprite(corpse, progress, shapePainter, polygonPainter);
        // Composite and transform are set on a copy, so the caller's Graphics2D keeps its own
        // state.
        Graphics2D rg = (Graphics2D) g2.create();
        // Dividing by 150 instead of 255 makes the fade stronger; alpha 70 becomes an opacity of
        // about 0.47.
        rg.setComposite(AlphaComposite.SrcOver.derive(Math.max(0f, Math.min(1f, alpha / 150f))));
        rg.translate(drawX, drawY);
        // The tilt depends only on the wobble seed, so each corpse keeps one fixed angle of at
        // most 0.35 radians.
        rg.rotate(Math.sin(corpse.wobbleSeed) * 0.35);
        rg.drawImage(sprite, -sprite.getWidth() / 2, -sprite.getHeight() / 2, null);
        rg.dispose();
    }

    BufferedImage sprite(EnemyCorpse corpse, double progress, ShapePainter shapePainter,
            PolygonPainter polygonPainter) {
        // Progress is cut into nine steps so the cache holds at most nine sprites per shape
        // variant; progress 0.5 gives step 4.
        int lifeStep = Math.max(0, Math.min(8, (int) Math.round(progress * 8.0)));
        String key = corpse.shape + "|" + corpse.visualSides + "|" + corpse.size + "|" + corpse.elite + "|" + lifeStep;
        return spriteCache.getOrCreate(key, () -> createSprite(corpse, lifeStep, shapePainter, polygonPainter));
    }

    private BufferedImage createSprite(EnemyCorpse corpse, int lifeStep, ShapePainter shapePainter,
            PolygonPainter polygonPainter) {
        double life = lifeStep / 8.0;
        // The padding leaves room for the horizontal stretch: size 20 gets 12 px of padding and a
        // 44 px canvas, size 60 gets 30 px and a 120 px canvas.
        int pad = Math.max(12, corpse.size / 2);
        int side = corpse.size + pad * 2;
        int center = side / 2;
        BufferedImage sprite = RenderImageFactory.translucent(side, side);
        Graphics2D sg = sprite.createGraphics();
        sg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // At step 4 the shape is squashed to 0.79 of its height and widened to 1.17, so it
        // flattens as it decays.
        double squash = 1.0 - life * 0.42;
        Color fill = new Color(120, 124, 128, 150);
        sg.translate(center, center);
        sg.scale(1.08 + life * 0.18, squash);
        // Five-sided corpses use the polygon painter, rotated by a quarter turn and not animated;
        // every other corpse goes through the shape painter.
        if (corpse.visualSides == 5) {
            polygonPainter.draw(sg, 5, 0, 0, corpse.size, 1.0, 1.0, fill, -Math.PI / 2.0, false);
        } else {
            shapePainter.draw(sg, corpse.shape, 0, 0, corpse.size, 1.0, 1.0, fill);
        }
        sg.setColor(new Color(235, 238, 240, 38));
        sg.setStroke(new BasicStroke(corpse.elite ? 3f : 2f));
        sg.drawOval(-corpse.size / 2, -corpse.size / 2, corpse.size, corpse.size);
        sg.dispose();
        return sprite;
    }
}
