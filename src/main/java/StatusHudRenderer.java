/*
 * Renders status HUD pieces with Java2D: translucent group panels and square status icons. Each
 * icon is layered as a cached base, a live progress arc, a cached frame with glyph, and a live
 * count badge. Each cacheable layer is built once per key by a create method that draws into a
 * fresh translucent image, kept in one of three RenderCache instances and drawn at the target
 * rectangle. Keys are strings joined from the inputs that change the pixels, with colors keyed by
 * their ARGB hex. The arc and badge depend on per-call values, so they are painted directly onto
 * the caller's Graphics2D.
 */
import dev.branolio.cache.RenderCache;
import dev.branolio.ui.StatusHudIconRegistry;
import dev.branolio.ui.StatusIconGlyphRenderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.image.BufferedImage;

final class StatusHudRenderer {
    private static final long GROUP_CACHE_PIXEL_BUDGET = 8_000_000L;
    private static final long ICON_CACHE_PIXEL_BUDGET = 4_000_000L;
    private static final Font COUNT_BADGE_FONT = new Font("Arial", Font.BOLD, 8);

    private final RenderCache<String, BufferedImage> groupCache =
            new RenderCache<>("statusHudGroupCache", 64, GROUP_CACHE_PIXEL_BUDGET);
    private final RenderCache<String, BufferedImage> iconBaseCache =
            new RenderCache<>("statusHudIconBaseCache", 96, ICON_CACHE_PIXEL_BUDGET);
    /**
     * Foreground images are one pixel wider and taller than the icon; see
     * createIconForegroundImage.
     */
    private final RenderCache<String, BufferedImage> iconForegroundCache =
            new RenderCache<>("statusHudIconForegroundCache", 160, ICON_CACHE_PIXEL_BUDGET);

    /**
     * Rect size is part of the cache key, so each new panel size creates and caches another image.
     */
    void drawGroupPanel(Graphics2D g, String title, Rectangle rect, Color accent, int alpha, ShapeChoice form) {
        g.drawImage(groupImage(title, rect.width, rect.height, accent, alpha, form), rect.x, rect.y, null);
    }

    void drawIcon(Graphics2D g, Rectangle rect, Color color, Color accent, String label, int current, int max, ShapeChoice form) {
        drawIcon(g, rect, color, accent, label, label, current, max, form);
    }

    void drawIcon(
            Graphics2D g,
            Rectangle rect,
            Color color,
            Color accent,
            String label,
            String iconLabel,
            int current,
            int max,
            ShapeChoice form) {
        // Later layers paint over earlier ones: base, then progress ring, then cached frame and
        // glyph, then badge.
        g.drawImage(iconBaseImage(color, rect.width, rect.height, form), rect.x, rect.y, null);
        // The ring is skipped when max is zero or negative or current is negative. A current above
        // max is clamped to a full circle.
        if (max > 0 && current >= 0) {
            final double pct = clamp(current / (double) Math.max(1, max), 0, 1);
            g.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(255, 248, 220, 205));
            // The arc starts at 90 degrees (top) and its negative extent sweeps clockwise; current
            // 3 and max 4 give pct 0.75 and an extent of -270 degrees. The 2.5 inset keeps the 2.2
            // stroke inside the icon, and this stroke and color remain set on g afterwards.
            g.draw(new Arc2D.Double(rect.x + 2.5, rect.y + 2.5, rect.width - 5.0, rect.height - 5.0, 90, -360.0 * pct, Arc2D.OPEN));
        }
        // Passing form selects the shape grammar frame; the public iconForegroundImage overloads
        // pass null and get the plain outline instead.
        g.drawImage(iconForegroundImage(accent, label, iconLabel, rect.width, rect.height, form), rect.x, rect.y, null);
        drawLabelBadge(g, label, rect.x, rect.y, rect.width, rect.height, accent);
    }

    BufferedImage groupImage(String title, int width, int height, Color accent, int alpha, ShapeChoice form) {
        // Every parameter is in the key, so a change to title, size, alpha, accent (its alpha
        // included) or shape yields a separate cached image.
        final String key = title + "|" + width + "x" + height + "|" + alpha + "|" + colorKey(accent) + "|" + form;
        return groupCache.getOrCreate(key, () -> createGroupImage(title, width, height, accent, alpha, form));
    }

    private BufferedImage createGroupImage(String title, int width, int height, Color accent, int alpha, ShapeChoice form) {
        final BufferedImage image = RenderImageFactory.translucent(width, height);
        final Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Backdrop alpha is half the requested alpha clamped to 82..150: alpha 255 gives 127,
        // alpha 100 gives 82, alpha 400 gives 150.
        g.setColor(new Color(4, 8, 14, Math.min(150, Math.max(82, alpha / 2))));
        g.fillRoundRect(0, 0, width - 1, height - 1, 13, 13);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 80));
        g.drawRoundRect(0, 0, width - 1, height - 1, 13, 13);
        g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 185));
        // Wide panels get the accent bar along the top, tall ones along the left edge; Math.max(8,
        // ...) keeps the end past the start at 7 for tiny panels.
        if (width >= height) {
            g.drawLine(7, 2, Math.max(8, width - 8), 2);
        } else {
            g.drawLine(2, 7, 2, Math.max(8, height - 8));
        }
        g.dispose();
        return image;
    }

    private void drawGroupLabel(Graphics2D g, String title, int x, int y, Color accent) {
        g.setFont(new Font("Arial", Font.BOLD, 9));
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 210));
        g.drawString(title, x, y);
    }

    BufferedImage iconBaseImage(Color color, int width, int height, ShapeChoice form) {
        // No label is in the key, so all icons of one size, color and shape share a single base
        // image.
        final String key = width + "x" + height + "|" + colorKey(color) + "|" + form;
        return iconBaseCache.getOrCreate(key, () -> createIconBaseImage(color, width, height, form));
    }

    private BufferedImage createIconBaseImage(Color color, int width, int height, ShapeChoice form) {
        final BufferedImage image = RenderImageFactory.translucent(width, height);
        final Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0, 0, 0, 128));
        // Shadow offset by (2,3) runs past the right and bottom edges of the image and is clipped
        // there.
        g.fillRoundRect(2, 3, width - 2, height - 2, 10, 10);
        // Top is 18% toward white, bottom 38% toward black; color (100,150,200) gives top
        // (128,169,210) and bottom (62,93,124).
        final Color top = blend(color, Color.WHITE, 0.18);
        final Color bottom = blend(color, Color.BLACK, 0.38);
        g.setPaint(new GradientPaint(0, 0, top, 0, height, bottom));
        g.fillRoundRect(0, 0, width - 1, height - 1, 10, 10);
        g.setColor(new Color(4, 7, 12, 138));
        g.fillRoundRect(4, 4, width - 8, height - 8, 7, 7);
        ShapeColorUiGrammar.drawTexture(
                g,
                new Rectangle(3, 3, width - 7, height - 7),
                form,
                ShapeColorUiGrammar.identityForColor(color),
                46);
        g.dispose();
        return image;
    }

    BufferedImage iconForegroundImage(Color accent, String label, int width, int height) {
        // Both public overloads pass a null form, which selects the plain rounded outline.
        return iconForegroundImage(accent, label, label, width, height, null);
    }

    BufferedImage iconForegroundImage(Color accent, String label, String iconLabel, int width, int height) {
        return iconForegroundImage(accent, label, iconLabel, width, height, null);
    }

    private BufferedImage iconForegroundImage(
            Color accent,
            String label,
            String iconLabel,
            int width,
            int height,
            ShapeChoice form) {
        // Only iconLabel enters the key and the glyph lookup; two calls differing only in label
        // return the same image.
        final String key = width + "x" + height + "|" + colorKey(accent) + "|icon=" + iconLabel + "|shape=" + form;
        return iconForegroundCache.getOrCreate(key, () -> createIconForegroundImage(accent, iconLabel, width, height, form));
    }

    private BufferedImage createIconForegroundImage(Color accent, String label, int width, int height, ShapeChoice form) {
        // The extra pixel in each direction holds the outline drawn at x = width and y = height in
        // the null-form branch.
        final BufferedImage image = RenderImageFactory.translucent(width + 1, height + 1);
        final Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (form == null) {
            g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 120));
            g.setStroke(new BasicStroke(2.0f));
            g.drawRoundRect(0, 0, width, height, 7, 7);
        } else {
            ShapeColorUiGrammar.drawFrame(
                    g,
                    new Rectangle(1, 1, width - 2, height - 2),
                    form,
                    ShapeColorUiGrammar.identityForColor(accent),
                    accent,
                    118);
        }
        // Color and stroke are set on g before the glyph call so they are in effect while it draws
        // into the box inset 3 pixels per side.
        g.setColor(new Color(255, 248, 220, 210));
        g.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        StatusIconGlyphRenderer.draw(g, StatusHudIconRegistry.entryFor(label), 3, 3, width - 6, height - 6);
        g.dispose();
        return image;
    }

    private void drawLabelBadge(Graphics2D g, String label, int x, int y, int width, int height, Color accent) {
        final String shown = statusBadgeText(label);
        if (!isCountBadge(shown)) {
            return;
        }
        // Drawing on a copy keeps the badge's font and color changes off the caller's Graphics2D.
        final Graphics2D badge = (Graphics2D) g.create();
        // Width grows 7 pixels per character with a 13 minimum: "3" gives 13, "12" gives 19, "150"
        // gives 26. The box is right-aligned 2 pixels in from the icon edge and sits 12 pixels up
        // from its bottom.
        final int bw = Math.max(13, shown.length() * 7 + 5);
        final int bx = x + width - bw - 2;
        final int by = y + height - 12;
        badge.setColor(new Color(4, 7, 12, 205));
        badge.fillRoundRect(bx, by, bw, 11, 4, 4);
        badge.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 155));
        badge.drawRoundRect(bx, by, bw, 11, 4, 4);
        drawCenteredText(badge, shown, by + 9, COUNT_BADGE_FONT, Color.WHITE, bx, bw);
        badge.dispose();
    }

    // Picks the count shown on the badge: the part before '/', the whole label, or its trailing digits.
    private String statusBadgeText(String label) {
        if (label == null || label.isBlank()) {
            return "";
        }
        final String trimmed = label.trim();
        final int slash = trimmed.indexOf('/');
        // After trimming: "3/5" gives "3", "12" gives "12", "Poison x4" gives "4", "/5" fails the
        // slash test (slash at 0) and gives "5" from the trailing digits, and "Stun" gives "",
        // which drawLabelBadge skips.
        if (slash > 0 && isInteger(trimmed.substring(0, slash))) {
            return trimmed.substring(0, slash);
        }
        if (isInteger(trimmed)) {
            return trimmed;
        }
        int end = trimmed.length();
        while (end > 0 && Character.isDigit(trimmed.charAt(end - 1))) {
            end--;
        }
        return end < trimmed.length() ? trimmed.substring(end) : "";
    }

    /**
     * statusBadgeText returns either a non-empty digit string or "", so this rejects only the
     * empty result.
     */
    private boolean isCountBadge(String text) {
        return isInteger(text);
    }

    /**
     * Accepts any character Character.isDigit accepts, non-ASCII digits included, with no sign and
     * no length limit.
     */
    private boolean isInteger(String text) {
        if (text == null || text.isBlank()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private void drawPanelTexture(Graphics2D g, int width, int height, Color accent) {
        g.setColor(new Color(255, 255, 255, 10));
        for (int x = 12; x < width - 6; x += 18) {
            g.drawLine(x, 5, x + 9, 5);
            g.drawLine(x + 4, height - 7, x + 13, height - 7);
        }
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 18));
        for (int y = 9; y < height - 6; y += 12) {
            g.drawLine(6, y, width - 7, y);
        }
    }

    /**
     * Centers within the span starting at x using the metrics of the font just set; integer
     * division truncates the half-gap.
     */
    private void drawCenteredText(Graphics2D g, String text, int baselineY, Font font, Color color, int x, int width) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x + (width - g.getFontMetrics().stringWidth(text)) / 2, baselineY);
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private String colorKey(Color color) {
        // getRGB includes alpha, so colors differing only in alpha get distinct keys; the hex is
        // not zero-padded.
        return Integer.toHexString(color.getRGB());
    }

    /**
     * Interpolates all four channels, alpha included; amount is clamped to 0..1, so 0 returns a's
     * channels and 1 returns b's.
     */
    private Color blend(Color a, Color b, double amount) {
        final double clamped = clamp(amount, 0.0, 1.0);
        final int r = (int) Math.round(a.getRed() + (b.getRed() - a.getRed()) * clamped);
        final int g = (int) Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * clamped);
        final int bl = (int) Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * clamped);
        final int al = (int) Math.round(a.getAlpha() + (b.getAlpha() - a.getAlpha()) * clamped);
        return new Color(r, g, bl, al);
    }
}
