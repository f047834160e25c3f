/*
 * Draws the bot-lab panel: an optional row of local-player buttons, an auto-play toggle, and up to
 * three bot cards stacked in a column at the panel's right edge. Every clickable element has an
 * integer control index, and controlBounds maps each index to the same rectangle that draw paints,
 * so mouse clicks can be hit-tested against controlBounds and stay in step with the drawing. The
 * draw overloads funnel into the full version, which hands cards to drawCard and buttons to
 * drawButton.
 */
package dev.branolio.devtools;

import dev.branolio.simulation.AuthoritativeBotController;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.List;

public final class AuthoritativeBotPanelRenderer {
    /**
     * Indices 0 to 14 are the five buttons of each of three bots (bot = index / 5, button = index
     * % 5); 15 to 18 are the local-player and auto-play controls, and CONTROL_COUNT is 19.
     */
    public static final int CONTROLS_PER_BOT = 5;
    public static final int LOCAL_AUTOPLAY_CONTROL = CONTROLS_PER_BOT * 3;
    public static final int LOCAL_STRENGTH_CONTROL = LOCAL_AUTOPLAY_CONTROL + 1;
    public static final int LOCAL_PERSONALITY_CONTROL = LOCAL_AUTOPLAY_CONTROL + 2;
    public static final int AUTOPLAY_CONTROL = LOCAL_AUTOPLAY_CONTROL + 3;
    public static final int CONTROL_COUNT = AUTOPLAY_CONTROL + 1;
    private static final int CARD_WIDTH = 268;
    private static final int CARD_HEIGHT = 164;
    private static final int CARD_GAP = 10;

    public Rectangle cardBounds(Rectangle panel, int bot) {
        // Cards sit 92 px below the panel top and 18 px in from its right edge, each 174 px below
        // the previous one; e.g. bot 2 starts at panel.y + 440. Indices outside 0..2 give an empty
        // rectangle.
        if (bot < 0 || bot >= 3) return new Rectangle();
        return new Rectangle(panel.x + panel.width - CARD_WIDTH - 18,
            panel.y + 92 + bot * (CARD_HEIGHT + CARD_GAP), CARD_WIDTH, CARD_HEIGHT);
    }

    public Rectangle controlBounds(Rectangle panel, int control) {
        if (control < 0 || control >= CONTROL_COUNT) return new Rectangle();
        int columnX = panel.x + panel.width - CARD_WIDTH - 18;
        // The three local buttons (82 + 6 + 82 + 6 + 92 = 268) span exactly one card width, and
        // the auto-play button ends 18 px from the right edge, like the cards.
        if (control == LOCAL_AUTOPLAY_CONTROL) return new Rectangle(columnX, panel.y + 16, 82, 27);
        if (control == LOCAL_STRENGTH_CONTROL) return new Rectangle(columnX + 88, panel.y + 16, 82, 27);
        if (control == LOCAL_PERSONALITY_CONTROL) return new Rectangle(columnX + 176, panel.y + 16, 92, 27);
        if (control == AUTOPLAY_CONTROL) return new Rectangle(panel.x + panel.width - 142, panel.y + 56, 124, 27);
        // Bot buttons sit in a two-column grid inside their card, 124 px apart horizontally and 34
        // px vertically; e.g. control 7 is bot 1, cell 2, at card.x + 10, card.y + 77.
        Rectangle card = cardBounds(panel, control / CONTROLS_PER_BOT);
        int cell = control % CONTROLS_PER_BOT;
        return new Rectangle(card.x + 10 + (cell % 2) * (116 + 8),
            card.y + 43 + (cell / 2) * 34, 116, 27);
    }

    public void draw(Graphics2D g, Rectangle panel,
                     List<AuthoritativeBotController.BotProfile> bots,
                     int mouseX, int mouseY, Color accent) {
        draw(g, panel, bots, false, mouseX, mouseY, accent);
    }

    public void draw(Graphics2D g, Rectangle panel,
                     List<AuthoritativeBotController.BotProfile> bots,
                     boolean autoPlay, int mouseX, int mouseY, Color accent) {
        draw(g, panel, null, false, bots, autoPlay, mouseX, mouseY, accent);
    }

    public void draw(Graphics2D g, Rectangle panel,
                     AuthoritativeBotController.BotProfile player,
                     boolean togglePlayer,
                     List<AuthoritativeBotController.BotProfile> bots,
                     boolean autoPlay, int mouseX, int mouseY, Color accent) {
        int columnX = panel.x + panel.width - CARD_WIDTH - 18;
        // The local-player buttons are drawn only when a player profile is given; the shorter
        // overloads pass null and so omit them.
        if (player != null) {
            drawButton(g, controlBounds(panel, LOCAL_AUTOPLAY_CONTROL), togglePlayer ? "P1: ON" : "P1: OFF", togglePlayer, mouseX, mouseY, togglePlayer ? new Color(108, 224, 151) : accent);
            drawButton(g, controlBounds(panel, LOCAL_STRENGTH_CONTROL), "AI " + title(player.strength().name()), false, mouseX, mouseY, accent);
            drawButton(g, controlBounds(panel, LOCAL_PERSONALITY_CONTROL), "P1 " + shortPersonality(player), false, mouseX, mouseY, accent);
        }
        g.setFont(new Font("Arial", Font.BOLD, 15));
        g.setColor(new Color(247, 226, 142));
        g.drawString("BOT LAB", columnX, panel.y + 79);
        drawButton(g, controlBounds(panel, AUTOPLAY_CONTROL), autoPlay ? "AUTO-PLAY: ON" : "AUTO-PLAY: OFF",
            autoPlay, mouseX, mouseY, autoPlay ? new Color(108, 224, 151) : accent);
        // Only the first three profiles get cards, matching the three card slots and the 15
        // per-bot control indices.
        for (int i = 0; i < Math.min(3, bots.size()); i++) drawCard(g, panel, i, bots.get(i), mouseX, mouseY, accent);
    }

    private void drawCard(Graphics2D g, Rectangle panel, int bot,
                          AuthoritativeBotController.BotProfile profile,
                          int mouseX, int mouseY, Color accent) {
        Rectangle card = cardBounds(panel, bot);
        Color statusColor = profile.active() ? new Color(108, 224, 151) : new Color(121, 137, 151);
        g.setColor(new Color(5, 9, 15, 225));
        g.fillRoundRect(card.x, card.y, card.width, card.height, 9, 9);
        g.setColor(new Color(statusColor.getRed(), statusColor.getGreen(), statusColor.getBlue(), 165));
        g.setStroke(new BasicStroke(profile.active() ? 2f : 1.2f));
        g.drawRoundRect(card.x, card.y, card.width, card.height, 9, 9);

        g.setFont(new Font("Arial", Font.BOLD, 13));
        g.setColor(Color.WHITE);
        g.drawString(profile.displayName(), card.x + 12, card.y + 24);
        drawShape(g, profile, card.x + card.width - 24, card.y + 22, statusColor);

        // Button order must match the control index cells: 0 shape, 1 AI strength, 2 style, 3
        // active toggle, 4 level up.
        for (int option = 0; option < CONTROLS_PER_BOT; option++) {
            String label = switch (option) {
                case 0 -> "Shape: " + title(profile.shape().name());
                case 1 -> "AI: " + title(profile.strength().name());
                case 2 -> "Style: " + title(profile.personality().name());
                case 3 -> profile.active() ? "ACTIVE" : "INACTIVE";
                default -> "+ Level";
            };
            drawButton(g, controlBounds(panel, bot * CONTROLS_PER_BOT + option), label, option == 3 && profile.active(), mouseX, mouseY,
                option == 3 ? statusColor : accent);
        }
        int barX = card.x + 11;
        int barY = card.y + CARD_HEIGHT - 19;
        int barWidth = card.width - 22;
        // The divisor is at least 1, so a zero threshold cannot divide by zero, and the fill is
        // capped at full width; e.g. 30 of 120 XP on the 246 px bar fills round(244 * 0.25) = 61
        // px.
        double progress = (double) profile.experience() / Math.max(1, profile.nextLevelExperience());
        g.setColor(new Color(16, 23, 31, 240));
        g.fillRoundRect(barX, barY, barWidth, 10, 6, 6);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 210));
        g.fillRoundRect(barX + 1, barY + 1, (int) Math.round((barWidth - 2) * Math.min(1.0, progress)), 8, 5, 5);
        g.setFont(new Font("Arial", Font.BOLD, 10));
        g.setColor(new Color(224, 232, 239));
        g.drawString("LV " + profile.level() + "   XP " + profile.experience() + "/" + profile.nextLevelExperience(), barX + 4, barY - 3);
    }

    private void drawButton(Graphics2D g, Rectangle bounds, String label, boolean selected,
                            int mouseX, int mouseY, Color accent) {
        boolean hovered = bounds.contains(mouseX, mouseY);
        g.setColor(selected ? new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 82)
            : hovered ? new Color(55, 68, 82, 235) : new Color(24, 32, 42, 235));
        g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 6, 6);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), selected ? 230 : 145));
        g.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 6, 6);
        g.setFont(new Font("Arial", Font.BOLD, 10));
        g.setColor(Color.WHITE);
        FontMetrics metrics = g.getFontMetrics();
        // Labels are centred, but a label wider than its button starts 5 px in and overflows to
        // the right rather than the left.
        g.drawString(label, bounds.x + Math.max(5, (bounds.width - metrics.stringWidth(label)) / 2), bounds.y + 18);
    }

    private void drawShape(Graphics2D g, AuthoritativeBotController.BotProfile profile, int x, int y, Color color) {
        // A circle is approximated by a 16-sided polygon of radius 12.
        int sides = switch (profile.shape()) {
            case CIRCLE -> 16;
            case TRIANGLE -> 3;
            case SQUARE -> 4;
        };
        Polygon polygon = new Polygon();
        // Java2D's y axis points down, so starting at -π/2 puts a vertex at the top of the
        // triangle; the square starts at π/4 so that its edges are axis-aligned.
        double angle = profile.shape().name().equals("SQUARE") ? Math.PI / 4 : -Math.PI / 2;
        for (int i = 0; i < sides; i++) {
            double theta = angle + (Math.PI * 2 * i) / sides;
            polygon.addPoint(x + (int) Math.round(Math.cos(theta) * 12), y + (int) Math.round(Math.sin(theta) * 12));
        }
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 190));
        g.fillPolygon(polygon);
        g.setColor(Color.WHITE);
        g.drawPolygon(polygon);
    }

    private static String title(String value) {
        // Turns an enum-style name such as SKIRMISHER into Skirmisher; the value must be
        // non-empty.
        String lower = value.toLowerCase();
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    private static String shortPersonality(AuthoritativeBotController.BotProfile profile) {
        // Short labels keep the text inside the 92 px personality button.
        return switch (profile.personality()) {
            case VANGUARD -> "Vanguard";
            case SKIRMISHER -> "Skirm.";
            case SURVIVOR -> "Survivor";
            case BALANCED -> "Balanced";
        };
    }
}
