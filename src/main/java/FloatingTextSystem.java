/*
 * Advances, culls and draws short-lived combat text labels that drift on the y axis and fade as
 * their life counts down. `update` moves and expires entries once per tick. `draw` turns each
 * visible entry into a pre-rendered sprite and blits it with an alpha taken from its remaining
 * life. Sprites are built once in `cacheSprite`, shared through a static cache and copied onto
 * each entry along with their anchor. Keyword labels also claim a padded box in a shared layout
 * each frame, and any later keyword whose box is refused is skipped for that frame.
 */
import dev.branolio.cache.BoundedCache;
import dev.branolio.ui.UiTheme;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;

/**
 * Shared combat floating text simulation and rendering helpers.
 * Sprites are cached and keyword labels are laid out so they do not overlap.
 */
final class FloatingTextSystem {
    private static final Font NORMAL_FONT = new Font("Arial", Font.BOLD, 16);
    private static final Font KEYWORD_FONT = new Font("Arial", Font.BOLD, 15);
    /**
     * One sprite cache shared by every floating text. Entries with equal accessibility version,
     * style, RGB and text reuse the same image and anchor.
     */
    private static final BoundedCache<String, CachedFloatingTextSprite> SPRITE_CACHE =
        new BoundedCache<>("floatingTextSprite", 512);
    /**
     * Shared across all `draw` calls. Each call clears it first, so claims only compete within one
     * frame.
     */
    private static final CombatAnnotationLayout KEYWORD_LAYOUT = new CombatAnnotationLayout();

    private FloatingTextSystem() {
    }

    /**
     * Call once per simulation tick. It mutates entries in place and removes expired ones through
     * the iterator, so the list must support iterator removal.
     */
    static void update(List<FloatingText> floatingTexts) {
        Iterator<FloatingText> iterator = floatingTexts.iterator();
        while (iterator.hasNext()) {
            FloatingText floatingText = iterator.next();
            floatingText.life--;
            floatingText.y += floatingText.vy;
            // Damps vertical speed by 4% per tick. For example, a `vy` of -1.0 becomes -0.96, then
            // about -0.92, so labels slow as they rise.
            floatingText.vy *= 0.96;
            if (floatingText.life <= 0) iterator.remove();
        }
    }

    /**
     * Warms the sprite cache for a known combat label before it appears.
     */
    static void prewarm(String text, Color color, FloatingTextStyle style) {
        if (text == null || text.isBlank() || color == null || style == null) return;
        // A throwaway entry at the origin with life 1 exists only to fill the shared cache under
        // the same key a real label with this text, colour and style would build.
        cacheSprite(new FloatingText(0, 0, text, color, 1, 0, style));
    }

    static void draw(Graphics2D g2, List<FloatingText> floatingTexts,
                     double camX, double camY, WorldVisibility visibility) {
        // Resets the previous frame's claims before any keyword label is placed.
        KEYWORD_LAYOUT.clear();
        for (FloatingText floatingText : floatingTexts) {
            // The 64-unit margin keeps labels whose anchor sits just off screen from popping in at
            // the edge.
            if (!visibility.isVisible(floatingText.x, floatingText.y, 64.0, camX, camY)) continue;
            // Six alpha steps per remaining life, capped at 230. Life 20 gives 120, and any life
            // of 39 or more draws at the full 230.
            int alpha = Math.max(0, Math.min(230, floatingText.life * 6));
            int drawX = (int) Math.round(floatingText.x - camX);
            int drawY = (int) Math.round(floatingText.y - camY);
            if (floatingText.style == FloatingTextStyle.KEYWORD) {
                if (floatingText.cachedSprite == null) {
                    cacheSprite(floatingText);
                }
                if (floatingText.cachedSprite != null) {
                    // The claimed box is the sprite grown by 4 px on each side and 3 px top and
                    // bottom, which keeps adjacent keyword plates apart.
                    int spriteX = drawX - floatingText.spriteAnchorX - 4;
                    int spriteY = drawY - floatingText.spriteAnchorY - 3;
                    // A refused claim means an earlier keyword in list order already holds
                    // overlapping space, so this label is not drawn this frame.
                    if (!KEYWORD_LAYOUT.claim(spriteX, spriteY,
                        floatingText.cachedSprite.getWidth() + 8,
                        floatingText.cachedSprite.getHeight() + 6)) continue;
                }
            }
            drawCachedText(g2, floatingText, drawX, drawY, alpha);
        }
    }

    private static void drawCachedText(Graphics2D g2, FloatingText floatingText,
                                       int centerX, int baselineY, int alpha) {
        if (floatingText.cachedSprite == null) {
            cacheSprite(floatingText);
        }
        if (floatingText.cachedSprite == null) return;
        Composite previousComposite = g2.getComposite();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
            Math.max(0, Math.min(1, alpha / 230f))));
        // Subtracting the anchor centres the sprite on `centerX` and puts its text baseline on
        // `baselineY`.
        g2.drawImage(floatingText.cachedSprite,
            centerX - floatingText.spriteAnchorX,
            baselineY - floatingText.spriteAnchorY, null);
        // Restores the caller's composite so later drawing on the same `Graphics2D` is not faded.
        g2.setComposite(previousComposite);
    }

    /**
     * Stores floating combat text as a shared sprite keyed by accessibility version, style, colour and text.
     */
    private static void cacheSprite(FloatingText floatingText) {
        // Including the accessibility version means a settings change produces new keys and fresh
        // sprites. Older entries are simply no longer looked up. Only RGB goes into the key, so
        // colours that differ just in alpha share a sprite.
        String cacheKey = AccessibilitySettings.version() + "|" + floatingText.style + "|"
            + colorKey(floatingText.color) + "|" + floatingText.text;
        CachedFloatingTextSprite cachedSprite = SPRITE_CACHE.get(cacheKey);
        if (cachedSprite != null) {
            floatingText.cachedSprite = cachedSprite.image();
            floatingText.spriteAnchorX = cachedSprite.anchorX();
            floatingText.spriteAnchorY = cachedSprite.anchorY();
            return;
        }
        // Keyword labels use the 15 pt font and others the 16 pt font, both passed through the UI
        // scale, so sprite sizes follow the scaled size.
        Font font = UiTheme.scaledFont(floatingText.style == FloatingTextStyle.KEYWORD
            ? KEYWORD_FONT : NORMAL_FONT);
        // A 1×1 image supplies a graphics context only for measuring text width before the real
        // sprite size is known.
        Graphics2D measureGraphics = RenderImageFactory.translucent(1, 1).createGraphics();
        measureGraphics.setFont(font);
        int textWidth = measureGraphics.getFontMetrics().stringWidth(floatingText.text);
        measureGraphics.dispose();
        if (floatingText.style == FloatingTextStyle.KEYWORD) {
            // Adds 12 px of padding on each side of the text, matching the x of 12 used for the
            // string below. At the unscaled 15 pt size the height is max(28, 28) = 28 and the
            // baseline is 20.
            int spriteWidth = textWidth + 24;
            int spriteHeight = Math.max(28, font.getSize() + 13);
            int baseline = font.getSize() + 5;
            floatingText.cachedSprite = RenderImageFactory.translucent(spriteWidth, spriteHeight);
            Graphics2D spriteGraphics = floatingText.cachedSprite.createGraphics();
            spriteGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
            spriteGraphics.setColor(new Color(3, 6, 10, 150));
            // The dark, semi-transparent rounded plate is inset 2 px horizontally and 3 px
            // vertically inside the sprite.
            spriteGraphics.fillRoundRect(2, 3, spriteWidth - 4, spriteHeight - 6, 7, 7);
            spriteGraphics.setColor(new Color(floatingText.color.getRed(),
                floatingText.color.getGreen(), floatingText.color.getBlue(), 190));
            spriteGraphics.drawRoundRect(2, 3, spriteWidth - 4, spriteHeight - 6, 7, 7);
            drawOutlinedString(spriteGraphics, floatingText.text, 12,
                baseline, font, new Color(floatingText.color.getRed(),
                    floatingText.color.getGreen(), floatingText.color.getBlue(), 230),
                new Color(0, 0, 0, 190));
            spriteGraphics.dispose();
            // The anchor is the horizontal middle and the text baseline. `drawCachedText`
            // subtracts it to centre the label on its world position.
            floatingText.spriteAnchorX = spriteWidth / 2;
            floatingText.spriteAnchorY = baseline;
            SPRITE_CACHE.put(cacheKey, new CachedFloatingTextSprite(
                floatingText.cachedSprite, floatingText.spriteAnchorX,
                floatingText.spriteAnchorY));
            return;
        }
        // Plain labels get only 4 px of side padding and no plate. At the unscaled 16 pt size this
        // gives a height of max(26, 26) = 26 and a baseline of 18.
        int spriteWidth = textWidth + 8;
        int spriteHeight = Math.max(26, font.getSize() + 10);
        int baseline = font.getSize() + 2;
        floatingText.cachedSprite = RenderImageFactory.translucent(spriteWidth, spriteHeight);
        Graphics2D spriteGraphics = floatingText.cachedSprite.createGraphics();
        spriteGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        drawOutlinedString(spriteGraphics, floatingText.text, 4, baseline, font,
            new Color(floatingText.color.getRed(), floatingText.color.getGreen(),
                floatingText.color.getBlue(), 230), new Color(0, 0, 0, 180));
        spriteGraphics.dispose();
        floatingText.spriteAnchorX = spriteWidth / 2;
        floatingText.spriteAnchorY = baseline;
        SPRITE_CACHE.put(cacheKey, new CachedFloatingTextSprite(
            floatingText.cachedSprite, floatingText.spriteAnchorX,
            floatingText.spriteAnchorY));
    }

    private static String colorKey(Color color) {
        return color.getRed() + "," + color.getGreen() + "," + color.getBlue();
    }

    private record CachedFloatingTextSprite(BufferedImage image, int anchorX, int anchorY) {}

    /**
     * Draws four copies offset by one pixel left, right, up and down in the outline colour, then
     * the fill on top, giving a 1 px outline.
     */
    private static void drawOutlinedString(Graphics2D g2, String text, int x, int y,
                                           Font font, Color fill, Color outline) {
        g2.setFont(font);
        g2.setColor(outline);
        g2.drawString(text, x - 1, y);
        g2.drawString(text, x + 1, y);
        g2.drawString(text, x, y - 1);
        g2.drawString(text, x, y + 1);
        g2.setColor(fill);
        g2.drawString(text, x, y);
    }
}
