/*
 * Draws a centered footer panel holding a hint string, where each space-separated word is split on
 * slashes into parts and each part is shown either as a keycap, when it reads as a key or mouse
 * name, or as plain text, with any trailing colons and commas split off and drawn in a muted
 * color. Parsing is cached in static fields keyed by the last hint text, so repeated draws of the
 * same hint reuse the parsed words. Layout runs in two passes that must agree: the measuring
 * methods use the same fonts, gaps and keycap widths as the drawing methods, and the panel is
 * sized and centered from that measured width.
 */
package dev.branolio.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/** Footer hint rendering with cached layout. */
public final class FooterHintRenderer {
    private static final Font HINT_FONT = new Font("Arial", Font.BOLD, 15);
    private static final Font KEY_FONT = new Font("Arial", Font.BOLD, 12);
    private static final Font TEXT_FONT = new Font("Arial", Font.BOLD, 14);
    private static final Color SLASH_COLOR = new Color(205, 216, 228);
    private static final Color TEXT_COLOR = new Color(238, 243, 248);

    /**
     * The last parsed hint and its parsed words, shared by every caller; words() hands back
     * cacheWords untouched whenever the new text equals cacheText.
     */
    private static String cacheText = "";
    private static Word[] cacheWords = new Word[0];

    private FooterHintRenderer() {}

    public static void draw(Graphics2D graphics, String hintText, int footerY,
                            Rectangle area, int width, Color accentColor) {
        graphics.setFont(HINT_FONT);
        Word[] words = words(hintText);
        int contentWidth = contentWidth(graphics, words);
        // The panel is the content width plus 19 px of padding on each side, capped at the area
        // width minus 28. For example, content 300 in an area 1000 wide gives a 338 px panel. When
        // the cap applies, the content is wider than the panel and the offset passed on the last
        // line goes negative, so the text spills past both edges equally.
        int panelWidth = Math.min(area.width - 28, contentWidth + 38);
        int panelHeight = 32;
        // The panel is centered on width / 2 and not on area.x, so the area only limits the width.
        int panelX = width / 2 - panelWidth / 2;
        // The panel is 32 px tall and starts 23 px above footerY, which puts the text baseline 9
        // px above its bottom edge.
        int panelY = footerY - 23;

        graphics.setColor(new Color(7, 10, 15, 224));
        graphics.fillRoundRect(panelX, panelY, panelWidth, panelHeight, 8, 8);
        graphics.setColor(new Color(accentColor.getRed(), accentColor.getGreen(),
            accentColor.getBlue(), 175));
        graphics.setStroke(new BasicStroke(2f));
        graphics.drawRoundRect(panelX, panelY, panelWidth, panelHeight, 8, 8);

        drawContent(graphics, words, panelX + (panelWidth - contentWidth) / 2,
            footerY, accentColor);
    }

    private static Word[] words(String text) {
        // Calls equals on the hint itself, so a null hint throws a NullPointerException here.
        if (text.equals(cacheText)) return cacheWords;
        cacheText = text;
        // Without a limit, split drops trailing empty strings but keeps empty ones between
        // repeated spaces. So "A  B" yields three words, and the empty middle word still adds two
        // 8 px gaps.
        String[] rawWords = text.split(" ");
        cacheWords = new Word[rawWords.length];
        for (int index = 0; index < rawWords.length; index++) {
            // The -1 limit keeps empty parts, so "Q/" gives parts "Q" and "", and the separator
            // slash is still measured and drawn.
            String[] rawParts = rawWords[index].split("/", -1);
            Part[] parts = new Part[rawParts.length];
            for (int partIndex = 0; partIndex < rawParts.length; partIndex++) {
                parts[partIndex] = part(rawParts[partIndex]);
            }
            cacheWords[index] = new Word(parts);
        }
        return cacheWords;
    }

    private static Part part(String raw) {
        String core = raw;
        String suffix = "";
        // Moves a whole trailing run of ':' and ',' into the suffix in its original order. For
        // example, "Esc:," becomes core "Esc" and suffix ":,".
        while (!core.isEmpty() && ":,".indexOf(core.charAt(core.length() - 1)) >= 0) {
            suffix = core.charAt(core.length() - 1) + suffix;
            core = core.substring(0, core.length() - 1);
        }
        // A null keyLabel marks plain text; a non-null keyLabel makes the part render as a keycap.
        return new Part(core, suffix, isKeyToken(core) ? keyLabel(core) : null);
    }

    private static int contentWidth(Graphics2D graphics, Word[] words) {
        int width = 0;
        for (int index = 0; index < words.length; index++) {
            // The 8 px gap between words must match the one drawContent adds, or the centering
            // goes off.
            if (index > 0) width += 8;
            width += wordWidth(graphics, words[index]);
        }
        return width;
    }

    private static void drawContent(Graphics2D graphics, Word[] words, int startX,
                                    int footerY, Color accentColor) {
        int x = startX;
        for (int index = 0; index < words.length; index++) {
            if (index > 0) x += 8;
            x += drawWord(graphics, words[index], x, footerY, accentColor);
        }
    }

    private static int wordWidth(Graphics2D graphics, Word word) {
        int width = 0;
        for (int index = 0; index < word.parts.length; index++) {
            if (index > 0) {
                graphics.setFont(TEXT_FONT);
                width += graphics.getFontMetrics().stringWidth("/");
            }
            width += partWidth(graphics, word.parts[index]);
        }
        return width;
    }

    private static int partWidth(Graphics2D graphics, Part part) {
        int width;
        if (part.keyLabel != null) {
            graphics.setFont(KEY_FONT);
            // A keycap is its label width plus 12 px of padding, never narrower than 24 px. This
            // must equal the width drawKeycap computes.
            width = Math.max(24, graphics.getFontMetrics().stringWidth(part.keyLabel) + 12);
        } else {
            graphics.setFont(TEXT_FONT);
            width = graphics.getFontMetrics().stringWidth(part.core);
        }
        if (!part.suffix.isEmpty()) {
            graphics.setFont(TEXT_FONT);
            width += graphics.getFontMetrics().stringWidth(part.suffix);
        }
        return width;
    }

    private static int drawWord(Graphics2D graphics, Word word, int startX,
                                int footerY, Color accentColor) {
        int x = startX;
        for (int index = 0; index < word.parts.length; index++) {
            if (index > 0) {
                graphics.setFont(TEXT_FONT);
                graphics.setColor(SLASH_COLOR);
                String slash = "/";
                graphics.drawString(slash, x, footerY);
                x += graphics.getFontMetrics().stringWidth(slash);
            }
            x += drawPart(graphics, word.parts[index], x, footerY, accentColor);
        }
        // Returns how far this word advanced x, and drawContent adds that to move to the next
        // word.
        return x - startX;
    }

    private static int drawPart(Graphics2D graphics, Part part, int startX,
                                int footerY, Color accentColor) {
        int x = startX;
        if (part.keyLabel != null) {
            // The keycap top sits 15 px above the baseline and the cap is 20 px tall, so its label
            // baseline (y + 15) lands exactly on footerY, level with the plain text.
            x += drawKeycap(graphics, part.keyLabel, x, footerY - 15, accentColor);
        } else if (!part.core.isEmpty()) {
            graphics.setFont(TEXT_FONT);
            graphics.setColor(TEXT_COLOR);
            graphics.drawString(part.core, x, footerY);
            x += graphics.getFontMetrics().stringWidth(part.core);
        }
        if (!part.suffix.isEmpty()) {
            graphics.setFont(TEXT_FONT);
            graphics.setColor(SLASH_COLOR);
            graphics.drawString(part.suffix, x, footerY);
            x += graphics.getFontMetrics().stringWidth(part.suffix);
        }
        return x - startX;
    }

    private static int drawKeycap(Graphics2D graphics, String label, int x, int y,
                                  Color accentColor) {
        graphics.setFont(KEY_FONT);
        int width = Math.max(24, graphics.getFontMetrics().stringWidth(label) + 12);
        graphics.setColor(new Color(6, 9, 14, 220));
        graphics.fillRoundRect(x, y, width, 20, 6, 6);
        graphics.setColor(new Color(accentColor.getRed(), accentColor.getGreen(),
            accentColor.getBlue(), 145));
        graphics.drawRoundRect(x, y, width, 20, 6, 6);
        drawCenteredText(graphics, label, y + 15, KEY_FONT, Color.WHITE, x, width);
        return width;
    }

    private static boolean isKeyToken(String value) {
        if (value == null || value.isBlank()) return false;
        // A single uppercase letter or a digit counts as a key, while a single lowercase letter
        // stays plain text, so "A" becomes a keycap and "a" does not.
        if (value.length() == 1 && (Character.isUpperCase(value.charAt(0))
            || Character.isDigit(value.charAt(0)))) return true;
        String lower = value.toLowerCase();
        return lower.equals("esc") || lower.equals("enter") || lower.equals("up")
            || lower.equals("down") || lower.equals("left") || lower.equals("right")
            || lower.equals("pgup") || lower.equals("pgdn") || lower.equals("wheel")
            || lower.equals("drag") || lower.equals("click") || lower.equals("left-click")
            || lower.equals("right-click") || lower.equals("space") || lower.equals("tab")
            || lower.equals("backspace") || lower.matches("f\\d{1,2}")
            || lower.matches("m\\d+");
    }

    private static String keyLabel(String value) {
        // PgUp and PgDn keep their mixed case, the clicks shorten to LMB and RMB, single
        // characters are uppercased, and any other key is capitalized. For example, "ENTER"
        // becomes "Enter" and "f5" becomes "F5".
        if (value.equalsIgnoreCase("PgUp")) return "PgUp";
        if (value.equalsIgnoreCase("PgDn")) return "PgDn";
        if (value.equalsIgnoreCase("Left-click")) return "LMB";
        if (value.equalsIgnoreCase("Right-click")) return "RMB";
        if (value.length() == 1) return value.toUpperCase();
        return value.substring(0, 1).toUpperCase() + value.substring(1).toLowerCase();
    }

    private static void drawCenteredText(Graphics2D graphics, String text, int y,
                                         Font font, Color color, int left, int width) {
        graphics.setFont(font);
        graphics.setColor(color);
        // The text x is left + (width - textWidth) / 2, which centers the label within the keycap.
        graphics.drawString(text, left + (width - graphics.getFontMetrics().stringWidth(text)) / 2, y);
    }

    /**
     * One space-separated word of the hint; its parts are drawn with slash separators between
     * them.
     */
    private static final class Word {
        public final Part[] parts;

        public Word(Part[] parts) {
            this.parts = parts;
        }
    }

    /**
     * One slash-separated piece: the core text, the trailing punctuation split off it, and a
     * keycap label or null.
     */
    private static final class Part {
        public final String core;
        public final String suffix;
        public final String keyLabel;

        public Part(String core, String suffix, String keyLabel) {
            this.core = core;
            this.suffix = suffix;
            this.keyLabel = keyLabel;
        }
    }
}
