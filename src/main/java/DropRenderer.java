/*
 * Draws dropped gear and map items in the world view: translucent halos, item sprites, and
 * optional name labels in a boxed strip below the item. Gear and map sprites are rendered once
 * into small translucent images and kept in two size-bounded RenderCaches. Gear sprites are keyed
 * by the caller's key plus a color or desaturated suffix; map sprites are keyed by type, rarity
 * and portal tier. Screen positions are world coordinates minus the camera offsets. Callers must
 * give visually different gear items different cache keys, since gear sprites are looked up by
 * that string alone.
 */
import dev.branolio.cache.RenderCache;
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

final class DropRenderer {
    private static final Font LABEL_FONT = new Font("Arial", Font.BOLD, 10);

    /**
     * The gear cache holds up to 768 entries and the map cache up to 192.
     */
    private final RenderCache<String, BufferedImage> gearDropSpriteCache =
            new RenderCache<>("gearDropSpriteCache", 768);
    private final RenderCache<String, BufferedImage> mapDropSpriteCache =
            new RenderCache<>("mapDropSpriteCache", 192);

    /**
     * Snapshot overload that bypasses the sprite cache. It rounds the screen position, draws a
     * 42-pixel halo in the rarity color at alpha 42, and then draws the icon at size 22.
     */
    void drawGearDrop(Graphics2D g2d, DynamicWorldSnapshot.GearState drop, double dropX, double dropY, double worldCameraX, double worldCameraY, GearIconRenderer iconRenderer) {
        int dx = (int) Math.round(dropX - worldCameraX);
        int dy = (int) Math.round(dropY - worldCameraY);
        Color rarityColor = GearVisualRecipe.from(drop).rarity();
        g2d.setColor(new Color(rarityColor.getRed(), rarityColor.getGreen(), rarityColor.getBlue(), 42));
        g2d.fillOval(dx - 21, dy - 21, 42, 42);
        iconRenderer.draw(g2d, drop, dx, dy, 22);
    }

    void drawGearDrop(Graphics2D g2d, GearDrop drop, double worldCameraX, double worldCameraY, String spriteCacheKey, boolean showLabel, GearIconDrawer iconDrawer) {
        // Draws with a default style that uses the item's rarity color and emphasis 1.0.
        drawGearDrop(g2d, drop, worldCameraX, worldCameraY, spriteCacheKey, showLabel, iconDrawer,
                new LootPresentationPolicy.Style(GearFilterProfile.PickupAction.KEEP,
                        false, false, false, drop.item.rarity.color, 1.0, false));
    }

    void drawGearDrop(Graphics2D g2d, GearDrop drop, double worldCameraX, double worldCameraY, String spriteCacheKey, boolean showLabel, GearIconDrawer iconDrawer, LootPresentationPolicy.Style style) {
        // Casting truncates toward zero, unlike the rounding in the snapshot overload.
        int dx = (int) (drop.x - worldCameraX);
        int dy = (int) (drop.y - worldCameraY);
        if (style.highlighted()) {
            Color color = style.color();
            // The pulse radius scales with emphasis. Example: emphasis 1.5 gives round(28.5) = 29,
            // which is a 58-pixel disc and ring.
            int pulseRadius = (int) Math.round(19.0 * style.emphasis());
            g2d.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 34));
            g2d.fillOval(dx - pulseRadius, dy - pulseRadius, pulseRadius * 2, pulseRadius * 2);
            g2d.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 150));
            g2d.setStroke(new BasicStroke(2f));
            g2d.drawOval(dx - pulseRadius, dy - pulseRadius, pulseRadius * 2, pulseRadius * 2);
        }
        BufferedImage sprite = gearDropSprite(drop.item, spriteCacheKey, iconDrawer, style.desaturated());
        // The cached sprite is scaled by emphasis and kept centered. A 44-pixel sprite at emphasis
        // 1.5 draws at 66 by 66.
        int drawW = (int) Math.round(sprite.getWidth() * style.emphasis());
        int drawH = (int) Math.round(sprite.getHeight() * style.emphasis());
        g2d.drawImage(sprite, dx - drawW / 2, dy - drawH / 2, drawW, drawH, null);

        if (showLabel) {
            drawGearDropLabel(g2d, drop, worldCameraX, worldCameraY, style);
        }
    }

    void drawMapDrop(Graphics2D g2d, MapDrop drop, double worldCameraX, double worldCameraY, Color color, boolean showLabel, MapIconDrawer iconDrawer) {
        drawMapDrop(g2d, drop, worldCameraX, worldCameraY, color, showLabel, iconDrawer, null);
    }

    void drawMapDrop(Graphics2D g2d, MapDrop drop, double worldCameraX, double worldCameraY, Color color, boolean showLabel, MapIconDrawer iconDrawer, PortalTierIconDrawer tierIconDrawer) {
        int dx = (int) (drop.x - worldCameraX);
        int dy = (int) (drop.y - worldCameraY);
        // Only portals carry a tier, taken from the drop's base depth. Every other type uses 0, so
        // its cache key ignores depth.
        int portalTier = drop.type == MapItemType.PORTAL ? PortalService.tierForDepth(drop.baseDepth) : 0;
        BufferedImage sprite = mapDropSprite(drop.type, drop.rarity, color, portalTier, iconDrawer, tierIconDrawer);
        g2d.drawImage(sprite, dx - sprite.getWidth() / 2, dy - sprite.getHeight() / 2, null);

        if (showLabel) {
            drawMapDropLabel(g2d, drop, worldCameraX, worldCameraY);
        }
    }

    void drawGearDropLabel(Graphics2D g2d, GearDrop drop, double worldCameraX, double worldCameraY) {
        // Draws the label with the same default style as the three-argument gear overload.
        drawGearDropLabel(g2d, drop, worldCameraX, worldCameraY,
                new LootPresentationPolicy.Style(GearFilterProfile.PickupAction.KEEP,
                        false, false, false, drop.item.rarity.color, 1.0, false));
    }

    void drawGearDropLabel(Graphics2D g2d, GearDrop drop, double worldCameraX,
                           double worldCameraY, LootPresentationPolicy.Style style) {
        int dx = (int) (drop.x - worldCameraX);
        int dy = (int) (drop.y - worldCameraY);
        // Highlighted drops get a filled diamond prefix, drops set to scrap get a hollow one, and
        // all others get no prefix.
        String prefix = style.highlighted() ? "◆ "
                : style.action() == GearFilterProfile.PickupAction.SCRAP ? "◇ " : "";
        drawLabel(g2d, prefix + drop.item.rarity.label + " · " + drop.item.name, dx, dy + 28, style.color());
    }

    void drawGearDropOwnerLabel(Graphics2D g2d, GearDrop drop, double worldCameraX, double worldCameraY, String ownerLabel, int labelYOffset) {
        int dx = (int) (drop.x - worldCameraX);
        int dy = (int) (drop.y - worldCameraY);
        // Owner labels use a fixed grey border, and the caller supplies the vertical offset.
        drawLabel(g2d, ownerLabel, dx, dy + labelYOffset, new Color(148, 160, 172));
    }

    void drawMapDropLabel(Graphics2D g2d, MapDrop drop, double worldCameraX, double worldCameraY) {
        int dx = (int) (drop.x - worldCameraX);
        int dy = (int) (drop.y - worldCameraY);
        String label = drop.type == MapItemType.PORTAL
                ? drop.type.label() + " · Tier " + PortalService.tierForDepth(drop.baseDepth)
                : drop.type.label();
        // Only stacks larger than one show a count suffix.
        if (drop.count > 1) {
            label += " x" + drop.count;
        }
        drawLabel(g2d, label, dx, dy + 34, drop.rarity.color);
    }

    BufferedImage gearDropSprite(GearItem item, String cacheKey, GearIconDrawer iconDrawer) {
        return gearDropSprite(item, cacheKey, iconDrawer, false);
    }

    private BufferedImage gearDropSprite(GearItem item, String cacheKey, GearIconDrawer iconDrawer, boolean desaturated) {
        // Colored and desaturated versions of one item share the caller's key but are stored
        // separately.
        String key = cacheKey + (desaturated ? ":desaturated" : ":color");
        return gearDropSpriteCache.getOrCreate(key, () -> createGearDropSprite(item, iconDrawer, desaturated));
    }

    private BufferedImage createGearDropSprite(GearItem item, GearIconDrawer iconDrawer, boolean desaturated) {
        // Uses a 44-pixel canvas with the 22-size icon drawn at its center.
        int size = 44;
        int center = size / 2;
        BufferedImage sprite = RenderImageFactory.translucent(size, size);
        Graphics2D g = sprite.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        iconDrawer.draw(g, item, center, center, 22);
        g.dispose();
        if (desaturated) {
            desaturate(sprite);
        }
        return sprite;
    }

    /**
     * Replaces each pixel with a grey of weighted luminance (0.299 red, 0.587 green, 0.114 blue)
     * and keeps its alpha. Example: opaque pure red becomes round(76.245) = 76 in all three
     * channels.
     */
    private void desaturate(BufferedImage sprite) {
        for (int y = 0; y < sprite.getHeight(); y++) {
            for (int x = 0; x < sprite.getWidth(); x++) {
                int color = sprite.getRGB(x, y);
                int alpha = color >>> 24;
                int red = (color >>> 16) & 0xFF;
                int green = (color >>> 8) & 0xFF;
                int blue = color & 0xFF;
                int luminance = (int) Math.round(red * 0.299 + green * 0.587 + blue * 0.114);
                sprite.setRGB(x, y, (alpha << 24) | (luminance << 16) | (luminance << 8) | luminance);
            }
        }
    }

    BufferedImage mapDropSprite(MapItemType type, Rarity rarity, Color color, MapIconDrawer iconDrawer) {
        return mapDropSprite(type, rarity, color, 0, iconDrawer, null);
    }

    private BufferedImage mapDropSprite(MapItemType type, Rarity rarity, Color color, int portalTier, MapIconDrawer iconDrawer, PortalTierIconDrawer tierIconDrawer) {
        String key = type.name() + ":" + rarity.name() + ":" + portalTier;
        return mapDropSpriteCache.getOrCreate(key, () -> createMapDropSprite(type, rarity, color, portalTier, iconDrawer, tierIconDrawer));
    }

    private BufferedImage createMapDropSprite(MapItemType type, Rarity rarity, Color color, int portalTier, MapIconDrawer iconDrawer, PortalTierIconDrawer tierIconDrawer) {
        // Uses a 48-pixel canvas: a 40-pixel fill in the given color at alpha 80, the icon, then a
        // 2-pixel ring in the rarity color.
        int size = 48;
        int center = size / 2;
        BufferedImage sprite = RenderImageFactory.translucent(size, size);
        Graphics2D g = sprite.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 80));
        g.fillOval(center - 20, center - 20, 40, 40);
        // The tier icon is used only for portals with a positive tier and a tier drawer; otherwise
        // the plain type icon is drawn.
        if (type == MapItemType.PORTAL && portalTier > 0 && tierIconDrawer != null) {
            tierIconDrawer.draw(g, portalTier, center, center, 24);
        } else {
            iconDrawer.draw(g, type, center, center, 24);
        }
        g.setColor(rarity.color);
        g.setStroke(new BasicStroke(2f));
        g.drawOval(center - 20, center - 20, 40, 40);
        g.dispose();
        return sprite;
    }

    private void drawLabel(Graphics2D g2d, String text, int centerX, int y, Color borderColor) {
        g2d.setFont(UiTheme.scaledFont(LABEL_FONT));
        // The box is the text width plus 14, capped at 178 pixels. Text is fitted to the box width
        // minus 10 and drawn 7 pixels in and 12 down inside the 16-pixel box.
        int width = Math.min(178, g2d.getFontMetrics().stringWidth(text) + 14);
        int x = centerX - width / 2;
        g2d.setColor(new Color(3, 7, 11, 192));
        g2d.fillRoundRect(x, y, width, 16, 6, 6);
        g2d.setColor(new Color(borderColor.getRed(), borderColor.getGreen(), borderColor.getBlue(), 150));
        g2d.drawRoundRect(x, y, width, 16, 6, 6);
        g2d.setColor(new Color(238, 246, 255));
        g2d.drawString(fitText(g2d, text, width - 10), x + 7, y + 12);
    }

    /**
     * Drops one character at a time from the end until the text plus "..." fits. If no prefix
     * fits, it returns "..." on its own even when that is wider than maxWidth.
     */
    private String fitText(Graphics2D g2d, String text, int maxWidth) {
        if (g2d.getFontMetrics().stringWidth(text) <= maxWidth) {
            return text;
        }

        String suffix = "...";
        int end = text.length();
        while (end > 0 && g2d.getFontMetrics().stringWidth(text.substring(0, end) + suffix) > maxWidth) {
            end--;
        }
        return end <= 0 ? suffix : text.substring(0, end) + suffix;
    }

    /**
     * Callers supply these callbacks to paint icons at a center point and size, onto either the
     * cached sprite canvas or the screen.
     */
    interface GearIconDrawer {
        void draw(Graphics2D g2d, GearItem item, int centerX, int centerY, int size);
    }

    interface MapIconDrawer {
        void draw(Graphics2D g2d, MapItemType type, int centerX, int centerY, int size);
    }

    interface PortalTierIconDrawer {
        void draw(Graphics2D g2d, int tier, int centerX, int centerY, int size);
    }
}
