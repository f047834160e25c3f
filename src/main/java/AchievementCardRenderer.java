/*
 * Measures and paints the achievement screen: an overview panel with a progress ring and
 * per-category counts, and individual cards. lines() wraps text with a fixed FontRenderContext.
 * height() and draw() both call it with the same width, so the measured card height matches the
 * lines painted. Both painting methods work on a copy of the Graphics that is disposed in finally,
 * so clip, stroke and font changes do not leak to the caller.
 */
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Renders the achievement overview with its progress ring and individual
 * achievement cards. Text is wrapped through AWT's line breaker.
 */
final class AchievementCardRenderer {
    /**
     * Identity transform with antialiasing and fractional metrics, so measurements do not depend
     * on the Graphics being painted.
     */
    private static final FontRenderContext METRICS = new FontRenderContext(null, true, true);
    private static final Color ACCENT = new Color(247, 205, 92);

    private AchievementCardRenderer() {}

    private static List<String> lines(String source, Font font, int maxWidth) {
        List<String> lines = new ArrayList<>();
        // The limit of -1 keeps trailing empty strings, so "a\n\nb" yields the lines "a", "" and
        // "b", and a trailing newline adds a blank line.
        for (String paragraph : source.split("\\n", -1)) {
            if (paragraph.isEmpty()) {
                lines.add("");
                continue;
            }
            AttributedString text = new AttributedString(paragraph);
            text.addAttribute(TextAttribute.FONT, font);
            LineBreakMeasurer measurer = new LineBreakMeasurer(text.getIterator(), METRICS);
            while (measurer.getPosition() < paragraph.length()) {
                int start = measurer.getPosition();
                // The width floor of 1 keeps the wrapping width positive when the card is narrower
                // than its margins.
                measurer.nextLayout(Math.max(1, maxWidth));
                lines.add(paragraph.substring(start, measurer.getPosition()));
            }
        }
        return lines;
    }

    private static int lineHeight(Font font) {
        // Height of "Ag" rounded up, plus 3 px of spacing between lines.
        return (int) Math.ceil(font.getLineMetrics("Ag", METRICS).getHeight()) + 3;
    }

    static int height(AchievementDef definition, int width) {
        // 90 px are kept for the gem column and the right margin. This is the same width draw()
        // wraps to, so line counts match.
        int contentWidth = Math.max(1, width - 90);
        int textHeight = lines(definition.name, UiTheme.BODY_STRONG, contentWidth).size()
                * lineHeight(UiTheme.BODY_STRONG)
                + lines(definition.description, UiTheme.BODY, contentWidth).size() * lineHeight(UiTheme.BODY);
        // 58 px cover the earned badge and the padding around the text.
        return 58 + textHeight;
    }

    static void overview(Graphics2D source, Rectangle bounds, AchievementDef[] achievements,
                         Set<String> unlocked) {
        Graphics2D g = (Graphics2D) source.create();
        try {
            g.clip(bounds);
            PanelRenderer.drawSoftInfoCard(g, bounds.x, bounds.y, bounds.width, bounds.height, ACCENT);
            int earned = 0;
            for (AchievementDef achievement : achievements) {
                if (unlocked.contains(achievement.id)) {
                    earned++;
                }
            }

            int size = 156;
            int x = bounds.x + (bounds.width - size) / 2;
            int y = bounds.y + 28;
            g.setStroke(new BasicStroke(12f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(UiTheme.BORDER_SUBTLE);
            g.drawOval(x, y, size, size);
            g.setColor(ACCENT);
            // The arc starts at 90 degrees (the top) and sweeps clockwise because the angle is
            // negative. For example, 3 of 10 earned gives -108 degrees. Math.max guards against
            // division by zero when there are no achievements.
            g.drawArc(x, y, size, size, 90, -(int) (360.0 * earned / Math.max(1, achievements.length)));

            // The count and the label sit inside the 156 px ring, at 88 and 124 px below its top.
            PresentationSupport.drawCenteredText(g, earned + " / " + achievements.length, y + 88,
                    UiTheme.DISPLAY, UiTheme.TEXT_PRIMARY, bounds.x, bounds.width);
            PresentationSupport.drawCenteredText(g, Text.t("achievement.earned"), y + 124, UiTheme.LABEL,
                    ACCENT, bounds.x, bounds.width);

            int rowY = y + size + 38;
            // Only these three categories get rows. Achievements with any other category key count
            // toward the ring only.
            for (String category : new String[]{"achievement.category.combat", "achievement.category.crafting",
                    "achievement.category.portals"}) {
                int categoryEarned = 0;
                for (AchievementDef achievement : achievements) {
                    if (achievement.categoryKey.equals(category) && unlocked.contains(achievement.id)) {
                        categoryEarned++;
                    }
                }
                g.setColor(UiTheme.withAlpha(ACCENT, 22));
                g.fillRoundRect(bounds.x + 16, rowY, bounds.width - 32, 64, 10, 10);
                g.setFont(UiTheme.BODY_STRONG);
                g.setColor(UiTheme.TEXT_PRIMARY);
                g.drawString(Text.t(category), bounds.x + 28, rowY + 26);
                g.setColor(ACCENT);
                g.drawString(categoryEarned + " " + Text.t("achievement.earned"), bounds.x + 28, rowY + 49);
                // Each row is 64 px tall, followed by a 12 px gap.
                rowY += 76;
            }
        } finally {
            g.dispose();
        }
    }

    static void draw(Graphics2D source, Rectangle bounds, AchievementDef definition) {
        Graphics2D g = (Graphics2D) source.create();
        try {
            g.clip(bounds);
            g.setColor(new Color(12, 25, 33));
            g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 10, 10);
            g.setColor(UiTheme.withAlpha(ACCENT, 150));
            g.drawRoundRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, 10, 10);

            int gemX = bounds.x + 30;
            int gemY = bounds.y + 32;
            // A diamond outline with a check mark drawn inside it, using the accent stroke colour.
            g.drawPolygon(new int[]{gemX, gemX + 15, gemX, gemX - 15},
                          new int[]{gemY - 18, gemY, gemY + 18, gemY}, 4);
            g.setStroke(new BasicStroke(2f));
            g.drawLine(gemX - 6, gemY, gemX - 1, gemY + 5);
            g.drawLine(gemX - 1, gemY + 5, gemX + 8, gemY - 6);

            g.setFont(UiTheme.CAPTION);
            String earnedLabel = Text.t("achievement.earned");
            // The badge is the label width plus 10 px of padding on each side, and one line height
            // plus 6 px tall.
            int badgeWidth = g.getFontMetrics().stringWidth(earnedLabel) + 20;
            int badgeHeight = g.getFontMetrics().getHeight() + 6;
            g.drawRoundRect(bounds.x + 64, bounds.y + 10, badgeWidth, badgeHeight, 6, 6);
            g.drawString(earnedLabel, bounds.x + 74, bounds.y + 13
                    + g.getFontMetrics().getAscent());

            // Text starts 8 px below the badge, which begins 10 px down, so the name never
            // overlaps it.
            int textY = bounds.y + 18 + badgeHeight;
            Font[] fonts = new Font[]{UiTheme.BODY_STRONG, UiTheme.BODY};
            String[] text = new String[]{definition.name, definition.description};
            for (int block = 0; block < 2; block++) {
                g.setFont(fonts[block]);
                g.setColor(block == 0 ? UiTheme.TEXT_PRIMARY : UiTheme.TEXT_SECONDARY);
                // Same wrap width as height(), so the card's precomputed height fits these lines.
                for (String line : lines(text[block], fonts[block], Math.max(1, bounds.width - 90))) {
                    g.drawString(line, bounds.x + 64, textY + g.getFontMetrics().getAscent());
                    textY += lineHeight(fonts[block]);
                }
            }
        } finally {
            g.dispose();
        }
    }
}
