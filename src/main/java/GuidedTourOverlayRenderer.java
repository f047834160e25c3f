/*
 * Draws a tour spotlight: it darkens the whole screen except a padded hole around the target
 * rectangle, then rings the target with a pulsing accent border and places a caption card beside
 * it. The card holds a title, a word-wrapped body and, for blocking steps, a prompt. The two
 * shorter draw overloads pass blocking=false and an empty prompt prefix into the full overload.
 * The dimmer is painted before the highlight so the ring and card sit on top of the darkened
 * backdrop.
 */
import dev.branolio.ui.UiTheme;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the lightweight spotlight used by the guided setup tour.
 */
final class GuidedTourOverlayRenderer {
    void draw(Graphics2D g2d, Rectangle target, String title, String body, int screenWidth, int screenHeight, long frame) {
        draw(g2d, target, title, body, screenWidth, screenHeight, frame, false);
    }

    void draw(Graphics2D g2d, Rectangle target, String title, String body, int screenWidth, int screenHeight, long frame, boolean blocking) {
        draw(g2d, target, title, body, screenWidth, screenHeight, frame, blocking, "");
    }

    void draw(Graphics2D g2d, Rectangle target, String title, String body, int screenWidth, int screenHeight, long frame, boolean blocking, String promptPrefix) {
        // A zero or negative size means there is nothing to spotlight, so nothing is drawn at all,
        // not even the dimmer.
        if (target == null || target.width <= 0 || target.height <= 0) return;
        drawDimmer(g2d, target, screenWidth, screenHeight);
        drawHighlight(g2d, target, title, body, screenWidth, screenHeight, frame, blocking, promptPrefix);
    }

    private void drawHighlight(Graphics2D g2d, Rectangle target, String title, String body, int screenWidth, int screenHeight, long frame, boolean blocking, String promptPrefix) {
        // The phase value drives both the glow alpha (0.18 + 0.10 * pulse) and the border width (3
        // + pulse); for example, a pulse of 0.5 gives alpha 0.23 and a 3.5px stroke.
        double pulse = HudMotionPolicy.phase(HudMotionPolicy.Cue.READY, frame);
        java.awt.Color accent = NotificationChromeRenderer.accent(UiTheme.WARNING);
        Stroke oldStroke = g2d.getStroke();
        Composite oldComposite = g2d.getComposite();
        g2d.setComposite(AlphaComposite.SrcOver.derive(0.18f + (float) pulse * 0.10f));
        g2d.setColor(accent);
        // The glow is the target inflated by 5px on each side. The composite is restored before
        // the border, so the border's translucency comes only from its colour alpha of 210.
        g2d.fillRoundRect(target.x - 5, target.y - 5, target.width + 10, target.height + 10, 12, 12);
        g2d.setComposite(oldComposite);
        g2d.setColor(new java.awt.Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 210));
        g2d.setStroke(new BasicStroke(3f + (float) pulse));
        g2d.drawRoundRect(target.x - 5, target.y - 5, target.width + 10, target.height + 10, 12, 12);

        // The card is the target width plus 70, kept between 220 and 300: a 100px target gives
        // 220, a 200px target 270, and a 400px target 300. The body wraps at card width minus 28,
        // which leaves 14px padding on each side.
        int cardWidth = Math.min(300, Math.max(220, target.width + 70));
        Font bodyFont = UiTheme.CAPTION;
        List<String> lines = wrappedLines(g2d, body, bodyFont, cardWidth - 28);
        int promptHeight = blocking ? 22 : 0;
        int lineHeight = Math.max(16, bodyFont.getSize() + 4);
        // An empty body gives a compact card. Otherwise, with a 16px line height, 3 lines and a
        // blocking prompt, the height is 52 + 48 + 22 = 122. The next line keeps the height at
        // least 70, capping it at screenHeight - 56 only while that cap is itself at least 70.
        int cardHeight = lines.isEmpty() ? 38 + promptHeight : 52 + lines.size() * lineHeight + promptHeight;
        cardHeight = Math.min(Math.max(cardHeight, 70), Math.max(70, screenHeight - 56));
        // The card goes right of the target, but the offset is capped by the room left before the
        // right edge, with a floor of 20. For example, on a 1280px screen with the target at x
        // 100, width 200 and a 270px card, min(218, max(20, 886)) = 218 puts the card at 318.
        int cardX = target.x + Math.min(target.width + 18, Math.max(20, screenWidth - target.x - cardWidth - 24));
        // If the card still crosses the 22px right margin, it flips to the left of the target, but
        // never left of x 22.
        if (cardX + cardWidth > screenWidth - 22) cardX = Math.max(22, target.x - cardWidth - 18);
        // The card aligns 8px above the target's top and is kept between 28 and screenHeight -
        // cardHeight - 54. The outer max means the 28 floor wins when the screen is too short for
        // both.
        int cardY = Math.max(28, Math.min(screenHeight - cardHeight - 54, target.y - 8));
        NotificationChromeRenderer.drawSurface(g2d, new Rectangle(cardX, cardY, cardWidth, cardHeight),
                accent, NotificationChromeRenderer.Kind.GUIDED);
        drawOutlinedString(g2d, title, cardX + 14, cardY + 24, UiTheme.BODY_STRONG,
                NotificationChromeRenderer.titleColor(accent), new java.awt.Color(0, 0, 0, 170));
        if (!lines.isEmpty()) {
            g2d.setFont(bodyFont);
            g2d.setColor(NotificationChromeRenderer.bodyColor());
            int y = cardY + 42;
            for (String line : lines) {
                g2d.drawString(line, cardX + 14, y);
                y += lineHeight;
            }
        }
        if (blocking) {
            // The prompt baseline sits 13px above the card bottom, inside the 22px reserved by
            // promptHeight.
            NotificationChromeRenderer.drawPrompt(g2d, promptPrefix, cardX + 14, cardY + cardHeight - 13, accent);
        }
        g2d.setStroke(oldStroke);
    }

    private void drawDimmer(Graphics2D g2d, Rectangle target, int screenWidth, int screenHeight) {
        // The hole is 10px larger than the target on every side, 5px beyond the glow ring, so the
        // ring stays in the undimmed area.
        Rectangle cutout = new Rectangle(target.x - 10, target.y - 10, target.width + 20, target.height + 20);
        Composite oldComposite = g2d.getComposite();
        g2d.setComposite(AlphaComposite.SrcOver.derive(0.46f));
        g2d.setColor(java.awt.Color.BLACK);
        // The four bands (top, bottom, left, right) do not overlap, so the darkness is a uniform
        // 0.46 alpha. The Math.max(0, ...) clamps keep sizes non-negative when the hole runs past
        // a screen edge.
        g2d.fillRect(0, 0, screenWidth, Math.max(0, cutout.y));
        g2d.fillRect(0, Math.max(0, cutout.y + cutout.height), screenWidth, Math.max(0, screenHeight - (cutout.y + cutout.height)));
        g2d.fillRect(0, Math.max(0, cutout.y), Math.max(0, cutout.x), Math.max(0, Math.min(screenHeight, cutout.y + cutout.height) - Math.max(0, cutout.y)));
        g2d.fillRect(Math.max(0, cutout.x + cutout.width), Math.max(0, cutout.y), Math.max(0, screenWidth - (cutout.x + cutout.width)), Math.max(0, Math.min(screenHeight, cutout.y + cutout.height) - Math.max(0, cutout.y)));
        g2d.setComposite(oldComposite);
    }

    /**
     * A null text is drawn as empty. The stroke colour is drawn offset 1px in the four axis
     * directions, then the fill colour on top. The font and colour are left set afterwards.
     */
    private void drawOutlinedString(Graphics2D g2d, String text, int x, int y, Font font, java.awt.Color color, java.awt.Color stroke) {
        String value = text == null ? "" : text;
        g2d.setFont(font);
        g2d.setColor(stroke);
        g2d.drawString(value, x - 1, y);
        g2d.drawString(value, x + 1, y);
        g2d.drawString(value, x, y - 1);
        g2d.drawString(value, x, y + 1);
        g2d.setColor(color);
        g2d.drawString(value, x, y);
    }

    /**
     * Greedy wrap: words split on whitespace runs are added while the measured line stays within
     * width. A single word wider than width still gets its own unsplit line. Null or blank text
     * yields an empty list, and the font used for measuring is restored afterwards.
     */
    private List<String> wrappedLines(Graphics2D g2d, String text, Font font, int width) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isBlank()) return lines;
        Font old = g2d.getFont();
        g2d.setFont(font);
        FontMetrics fm = g2d.getFontMetrics();
        String[] words = text.split("\\s+");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (fm.stringWidth(candidate) > width && line.length() != 0) {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        if (line.length() > 0) lines.add(line.toString());
        g2d.setFont(old);
        return lines;
    }
}
