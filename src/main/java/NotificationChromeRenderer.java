/*
 * Static helpers for drawing notification chrome: a framed panel surface, title, wrapped body,
 * prompt line and small category or kind glyphs. Every accent color goes through accent, which
 * turns null into the warning color and then applies AccessibilitySettings.accessibleColor.
 * High-contrast mode swaps the title, prompt and body colors for white or near-white.
 * tutorialImage puts these pieces together on a translucent image.
 */
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;

final class NotificationChromeRenderer {
    /**
     * Chooses the glyph in drawKindMarker, which drawSurface draws only when redundant state cues
     * are enabled.
     */
    enum Kind { NOTICE, TUTORIAL, GUIDED, NARRATIVE }

    private NotificationChromeRenderer() {
    }

    static BufferedImage tutorialImage(String text, String input, Color accent,
            int width, int height, int bodyLineLimit, String repeatInput) {
        // The panel is drawn at the origin, and the image leaves an extra 14 px to the right and
        // 16 px below it.
        BufferedImage image = RenderImageFactory.translucent(width + 14, height + 16);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            Color safeAccent = accent(accent);
            drawSurface(g, new Rectangle(0, 0, width, height), safeAccent, Kind.TUTORIAL);
            // The title uses baseline 28 at x 18 with a dark outline.
            PresentationSupport.drawOutlinedString(g, text, 18, 28, UiTheme.SUBHEADING,
                    titleColor(safeAccent), new Color(0, 0, 0, 180));
            g.setFont(new Font("Arial", Font.PLAIN, 12));
            g.setColor(bodyColor());
            // Wrapping leaves a 48 px margin. Body baselines start at 48 and step by 18 up to
            // bodyLineLimit, so a limit of 3 with five wrapped lines draws baselines 48, 66 and
            // 84.
            List<String> lines = PresentationSupport.wrappedTextLines(g, input, width - 48);
            for (int i = 0; i < Math.min(bodyLineLimit, lines.size()); i++) {
                g.drawString(lines.get(i), 18, 48 + i * 18);
            }
            // repeatInput must not be null because isBlank is called on it. A blank value skips
            // the prompt, which otherwise sits 16 px above the panel bottom.
            if (!repeatInput.isBlank()) {
                drawPrompt(g, repeatInput, 18, height - 16, safeAccent);
            }
        } finally {
            // Disposing in finally releases the graphics context even if drawing throws.
            g.dispose();
        }
        return image;
    }

    static Color accent(Color color) {
        // The null default comes before the accessibility adjustment, so callers can pass null
        // freely.
        return AccessibilitySettings.accessibleColor(color == null ? UiTheme.WARNING : color);
    }

    static void drawSurface(Graphics2D g, Rectangle bounds, Color rawAccent, Kind kind) {
        Color accent = accent(rawAccent);
        // The frame is always drawn; the kind marker only adds a second, shape-based cue.
        HudPanelFrameRenderer.draw(g, bounds, HudPanelFrameRenderer.Family.SIGNAL, accent);
        if (AccessibilitySettings.redundantStateCues()) {
            drawKindMarker(g, bounds, accent, kind);
        }
    }

    static void drawPrompt(Graphics2D g, String text, int x, int baseline,
            Color rawAccent) {
        Color accent = accent(rawAccent);
        g.setFont(UiTheme.LABEL);
        // Outside high contrast, the prompt is the accent mixed 22% toward white; the title below
        // uses 38%.
        g.setColor(AccessibilitySettings.highContrast() ? Color.WHITE
                : UiTheme.mix(accent, Color.WHITE, 0.22));
        g.drawString(text == null ? "" : text, x, baseline);
    }

    static Color titleColor(Color rawAccent) {
        Color accent = accent(rawAccent);
        return AccessibilitySettings.highContrast() ? Color.WHITE
                : UiTheme.mix(accent, Color.WHITE, 0.38);
    }

    static Color bodyColor() {
        return AccessibilitySettings.highContrast()
                ? new Color(246, 249, 252)
                : UiTheme.TEXT_SECONDARY;
    }

    /**
     * A null category or INFORMATION both use fallback. Every result passes through accent, so a
     * null fallback becomes the warning color.
     */
    static Color categoryAccent(ContextualNotificationService.Category category,
            Color fallback) {
        if (category == null) {
            return accent(fallback);
        }
        return accent(switch (category) {
            case REWARD -> UiTheme.POSITIVE;
            case PROGRESSION -> UiTheme.WARNING;
            case TUTORIAL -> new Color(188, 146, 255);
            case NETWORK -> new Color(116, 199, 255);
            case INFORMATION -> fallback;
        });
    }

    /**
     * Draws an 18 px dark disc with a glyph on top: a diamond for REWARD, a peak with a stem for
     * PROGRESSION, two opposed arcs for TUTORIAL, and a ring with a dot for anything else, with
     * null treated as INFORMATION.
     */
    static void drawCategoryMarker(Graphics2D g, int centerX, int centerY, Color color,
            ContextualNotificationService.Category category) {
        Color accent = accent(color);
        g.setColor(new Color(4, 7, 12, 218));
        g.fillOval(centerX - 9, centerY - 9, 18, 18);
        // The glyph keeps the accent's RGB but uses a fixed alpha of 235, whatever the accent's
        // own alpha is.
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 235));
        g.setStroke(new BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        ContextualNotificationService.Category safe = category == null
                ? ContextualNotificationService.Category.INFORMATION : category;
        if (safe == ContextualNotificationService.Category.REWARD) {
            g.drawPolygon(new int[] {centerX, centerX + 7, centerX, centerX - 7},
                    new int[] {centerY - 7, centerY, centerY + 7, centerY}, 4);
        } else if (safe == ContextualNotificationService.Category.PROGRESSION) {
            g.drawLine(centerX - 6, centerY + 4, centerX, centerY - 3);
            g.drawLine(centerX, centerY - 3, centerX + 6, centerY + 4);
            g.drawLine(centerX, centerY - 3, centerX, centerY + 7);
        } else if (safe == ContextualNotificationService.Category.TUTORIAL) {
            g.drawArc(centerX - 7, centerY - 6, 14, 12, 18, 144);
            g.drawArc(centerX - 7, centerY - 1, 14, 12, 198, 144);
        } else {
            g.drawOval(centerX - 6, centerY - 6, 12, 12);
            g.fillOval(centerX - 1, centerY - 1, 3, 3);
        }
    }

    /**
     * The marker is an 18 px square inset 10 px from the right edge and 9 px from the top, with a
     * faint fill at alpha 58 and a strong stroke at alpha 235.
     */
    private static void drawKindMarker(Graphics2D g, Rectangle bounds, Color accent,
            Kind kind) {
        int size = 18;
        int x = bounds.x + bounds.width - size - 10;
        int y = bounds.y + 9;
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 58));
        g.fillRoundRect(x, y, size, size, 4, 4);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 235));
        g.setStroke(new BasicStroke(1.5f));
        // NOTICE draws a circled "i", TUTORIAL a diamond and GUIDED a right arrow. Any other kind,
        // including null, draws a diamond crossed by a horizontal bar.
        if (kind == Kind.NOTICE) {
            g.drawOval(x + 3, y + 3, size - 6, size - 6);
            g.setFont(new Font("Arial", Font.BOLD, 10));
            g.drawString("i", x + 8, y + 13);
        } else if (kind == Kind.TUTORIAL) {
            g.drawPolygon(new int[] {x + size / 2, x + size - 3, x + size / 2, x + 3},
                    new int[] {y + 2, y + size / 2, y + size - 2, y + size / 2}, 4);
        } else if (kind == Kind.GUIDED) {
            g.drawLine(x + 3, y + size / 2, x + size - 4, y + size / 2);
            g.drawLine(x + size - 8, y + 4, x + size - 4, y + size / 2);
            g.drawLine(x + size - 8, y + size - 4, x + size - 4, y + size / 2);
        } else {
            g.drawPolygon(new int[] {x + size / 2, x + size - 3, x + size / 2, x + 3},
                    new int[] {y + 2, y + size / 2, y + size - 2, y + size / 2}, 4);
            g.drawLine(x + 5, y + size / 2, x + size - 5, y + size / 2);
        }
    }

}
