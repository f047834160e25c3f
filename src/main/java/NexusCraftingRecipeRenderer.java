/*
 * Paints recipe list rows and the recipe detail pane. A row shows a tinted card, an icon chosen by
 * recipe kind, a craftable-count badge, the truncated name and cost tags coloured by material
 * rarity. The detail pane lists each required material's owned amount against its cost, then a
 * readiness line, the craftable count and the word-wrapped description. Both walk the
 * owned-material buffer by index and look up material names, rarities and costs by that same
 * index, so these arrays must line up. Truncation and centring helpers are kept private here.
 */
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;

final class NexusCraftingRecipeRenderer {
    void drawDetail(Graphics2D g, Rectangle r, NexusCraftRecipe recipe, int[] buffer, String[] materialNames,
                    boolean available, int maxCraftable) {
        // Drawing happens on a copy of the Graphics, so the clip, font and colour changes stay off
        // the caller's context. The finally block disposes the copy on every exit, including the
        // early returns.
        Graphics2D detail = (Graphics2D) g.create();
        try {
            detail.clip(r);
            // The content keeps an 18 px margin on each side.
            int x = r.x + 18;
            int width = r.width - 36;
            int y = r.y + 28;
            detail.setFont(UiTheme.SUBHEADING);
            detail.setColor(UiTheme.TEXT_PRIMARY);
            detail.drawString(Text.t("crafting.review"), x, y);
            detail.setFont(UiTheme.BODY_STRONG);
            detail.setColor(recipe.color());
            y += 30;
            detail.drawString(fitText(detail, recipe.outputLabel(), width), x, y);
            detail.setFont(UiTheme.LABEL);
            detail.setColor(UiTheme.TEXT_SECONDARY);
            y += 27;
            detail.drawString(Text.t("crafting.costOwned"), x, y);
            // A material whose cost is zero or negative gets no line, so only required materials
            // are listed.
            for (int i = 0; i < buffer.length; i++) {
                int requirement = GearCraftingService.recipeCost(recipe, i);
                if (requirement <= 0) {
                    continue;
                }
                // Each material line advances by the font height plus 8 px.
                y += detail.getFontMetrics().getHeight() + 8;
                String amount = buffer[i] + " / " + requirement;
                int amountWidth = detail.getFontMetrics().stringWidth(amount);
                detail.setColor(UiTheme.TEXT_SECONDARY);
                // A name too wide to share the line pushes the amount onto the next line.
                if (detail.getFontMetrics().stringWidth(materialNames[i]) > width - amountWidth - 12) {
                    detail.drawString(materialNames[i], x, y);
                    // Advancing y here is what puts the amount on the following line,
                    // right-aligned under the name.
                    y += detail.getFontMetrics().getHeight() + 3;
                } else {
                    detail.drawString(materialNames[i], x, y);
                }
                // The amount is right-aligned to the content edge. It is drawn in the primary
                // colour when the owned count meets the requirement, and in the warning colour
                // otherwise.
                detail.setColor(buffer[i] >= requirement ? UiTheme.TEXT_PRIMARY : UiTheme.WARNING);
                detail.drawString(amount, x + width - amountWidth, y);
            }
            y += 30;
            detail.setColor(UiTheme.TEXT_PRIMARY);
            detail.drawString(fitText(detail, availability(recipe, buffer, available), width), x, y);
            y += detail.getFontMetrics().getHeight() + 8;
            detail.setColor(UiTheme.TEXT_SECONDARY);
            detail.drawString(Text.f("crafting.canMake", maxCraftable), x, y);
            detail.setFont(UiTheme.BODY);
            y += 30;
            String text = recipe.description;
            // A blank description ends drawing here; the finally block still disposes the copy.
            if (text.isBlank()) {
                return;
            }
            // LineBreakMeasurer wraps the description with the BODY font to the content width.
            // max(1, width) keeps the wrap width positive on very narrow rectangles.
            AttributedString attributedString = new AttributedString(text);
            attributedString.addAttribute(TextAttribute.FONT, UiTheme.BODY);
            LineBreakMeasurer measurer = new LineBreakMeasurer(attributedString.getIterator(), detail.getFontRenderContext());
            float lineY = y;
            while (measurer.getPosition() < text.length()) {
                TextLayout layout = measurer.nextLayout(Math.max(1, width));
                float drawY = lineY + layout.getAscent();
                // Drawing stops before the first line whose descent would pass 18 px above the
                // pane bottom, so the rest of the text is dropped rather than cut mid-line.
                if (drawY + layout.getDescent() > r.y + r.height - 18) {
                    return;
                }
                layout.draw(detail, x, drawY);
                // The next line's top is this baseline plus descent, leading and a 3 px gap.
                lineY = drawY + layout.getDescent() + layout.getLeading() + 3f;
            }
        } finally {
            detail.dispose();
        }
    }

    /**
     * A shortage of any material returns the need-materials text before the output flag is looked
     * at. Only when every cost is met does available choose between ready and output-full.
     */
    static String availability(NexusCraftRecipe recipe, int[] buffer, boolean available) {
        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] < GearCraftingService.recipeCost(recipe, i)) {
                return Text.t("crafting.needMaterials");
            }
        }
        return Text.t(available ? "crafting.ready" : "crafting.outputFull");
    }

    /**
     * The selected fill is derived from the recipe colour. For example, (255, 100, 40) gives
     * (255/5+28, 100/7+34, 40/8+42) = (79, 48, 47). The border is the full colour at 3 px when
     * selected, the colour at alpha 150 when available, and grey otherwise.
     */
    void drawRecipe(Graphics2D g, Rectangle r, NexusCraftRecipe recipe, boolean selected, boolean available,
                    int maxCraftable, int[] buffer, String[] materialNames, Rarity[] materialRarities,
                    GearModIconDrawer gearModIconDrawer, MapItemIconDrawer mapItemIconDrawer) {
        Color color = recipe.color();
        g.setColor(selected ? new Color(color.getRed() / 5 + 28, color.getGreen() / 7 + 34, color.getBlue() / 8 + 42) : new Color(24, 30, 39));
        g.fillRoundRect(r.x, r.y, r.width, r.height, 8, 8);
        g.setColor(selected ? color : available ? new Color(color.getRed(), color.getGreen(), color.getBlue(), 150) : new Color(78, 88, 100));
        g.setStroke(new BasicStroke(selected ? 3f : 1f));
        g.drawRoundRect(r.x, r.y, r.width, r.height, 8, 8);
        drawRecipeIcon(g, recipe, r, color, gearModIconDrawer, mapItemIconDrawer);
        drawCraftableCount(g, r, maxCraftable);
        // This is the same rectangle as the badge in drawCraftableCount. Here it only sets the
        // right limit for the cost tags, 10 px to its left.
        Rectangle countBox = new Rectangle(r.x + r.width - 62, r.y + 12, 48, 24);
        g.setFont(new Font("Arial", Font.BOLD, 14));
        g.setColor(available ? Color.WHITE : new Color(150, 160, 170));
        // The name starts 52 px in, past the icon, and is truncated to r.width - 136.
        g.drawString(fitText(g, recipe.name, r.width - 136), r.x + 52, r.y + 22);
        drawRecipeCostTags(g, recipe, buffer, materialNames, materialRarities, r.x + 52, r.y + 30, countBox.x - 10);
    }

    /**
     * A gear mod type takes precedence, then the lattice unlock flag. Any other recipe is drawn
     * with its map item type.
     */
    private void drawRecipeIcon(Graphics2D g, NexusCraftRecipe recipe, Rectangle r, Color color,
                                GearModIconDrawer gearModIconDrawer, MapItemIconDrawer mapItemIconDrawer) {
        int iconX = r.x + 28;
        int iconY = r.y + r.height / 2;
        if (recipe.gearModType != null) {
            gearModIconDrawer.draw(g, recipe.gearModType, iconX, iconY, 14);
        } else if (recipe.latticeUnlock) {
            drawLatticeRecipeIcon(g, iconX, iconY, 14, color);
        } else {
            mapItemIconDrawer.draw(g, recipe.mapItemType, iconX, iconY, 14);
        }
    }

    /**
     * The badge sits 62 px from the right edge, 12 px from the top, and measures 48 × 24. It turns
     * green-tinted when at least one craft is possible.
     */
    private void drawCraftableCount(Graphics2D g, Rectangle r, int maxCraftable) {
        Rectangle countBox = new Rectangle(r.x + r.width - 62, r.y + 12, 48, 24);
        Color accent = maxCraftable > 0 ? new Color(132, 231, 188) : new Color(92, 104, 118);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), maxCraftable > 0 ? 44 : 24));
        g.fillRoundRect(countBox.x, countBox.y, countBox.width, countBox.height, 8, 8);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), maxCraftable > 0 ? 170 : 95));
        g.drawRoundRect(countBox.x, countBox.y, countBox.width, countBox.height, 8, 8);
        drawCenteredText(g, "x" + maxCraftable, countBox.y + 17, new Font("Arial", Font.BOLD, 12), maxCraftable > 0 ? Color.WHITE : new Color(145, 154, 164), countBox.x, countBox.width);
    }

    private void drawLatticeRecipeIcon(Graphics2D g, int cx, int cy, int radius, Color color) {
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 72));
        g.fillOval(cx - radius - 4, cy - radius - 4, (radius + 4) * 2, (radius + 4) * 2);
        g.setColor(color);
        g.setStroke(new BasicStroke(2f));
        g.drawOval(cx - radius - 4, cy - radius - 4, (radius + 4) * 2, (radius + 4) * 2);
        g.drawLine(cx - radius, cy, cx + radius, cy);
        g.drawLine(cx, cy - radius, cx, cy + radius);
        g.setColor(new Color(238, 246, 255, 210));
        g.fillOval(cx - 4, cy - 4, 8, 8);
    }

    /**
     * Tags are laid left to right, each starting 6 px past the right edge returned for the
     * previous one. When no material has a positive cost, a single "No cost" tag is drawn instead.
     */
    private void drawRecipeCostTags(Graphics2D g, NexusCraftRecipe recipe, int[] buffer, String[] materialNames,
                                    Rarity[] materialRarities, int x, int y, int maxX) {
        int cursor = x;
        boolean wroteAny = false;
        for (int i = 0; i < buffer.length; i++) {
            int requirement = GearCraftingService.recipeCost(recipe, i);
            if (requirement <= 0) {
                continue;
            }
            wroteAny = true;
            String text = materialNames[i] + " " + requirement;
            cursor = drawCostTag(g, text, cursor, y, maxX, materialRarities[i].color, buffer[i] >= requirement) + 6;
        }
        if (!wroteAny) {
            drawCostTag(g, "No cost", cursor, y, maxX, new Color(154, 168, 182), true);
        }
    }

    /**
     * The width is the text width plus 14, at least 54, and capped at the space left before maxX.
     * For example, with 30 px left, a tag needing 80 px is drawn 30 px wide with truncated text.
     * With 20 px left, nothing is drawn and x is returned unchanged, though the caller still adds
     * its 6 px gap.
     */
    private int drawCostTag(Graphics2D g, String text, int x, int y, int maxX, Color color, boolean ready) {
        Font font = new Font("Arial", Font.BOLD, 10);
        g.setFont(font);
        int width = Math.min(maxX - x, Math.max(54, g.getFontMetrics().stringWidth(text) + 14));
        if (width <= 24) {
            return x;
        }
        int fill = ready ? 48 : 22;
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), fill));
        g.fillRoundRect(x, y, width, 20, 7, 7);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), ready ? 170 : 85));
        g.drawRoundRect(x, y, width, 20, 7, 7);
        drawCenteredText(g, fitText(g, text, width - 8), y + 14, font, ready ? new Color(238, 244, 250) : new Color(130, 140, 150), x, width);
        return x + width;
    }

    /**
     * Characters are dropped from the end until the text plus "..." fits. If no prefix fits, "..."
     * alone is returned even when it is wider than maxWidth. A null text becomes an empty string.
     */
    private String fitText(Graphics2D g, String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        FontMetrics metrics = g.getFontMetrics();
        if (metrics.stringWidth(text) <= maxWidth) {
            return text;
        }
        String suffix = "...";
        int end = text.length();
        while (end > 0 && metrics.stringWidth(text.substring(0, end) + suffix) > maxWidth) {
            end--;
        }
        return end <= 0 ? suffix : text.substring(0, end) + suffix;
    }

    /**
     * The text starts at x + (width - textWidth) / 2, so text wider than the box begins left of x.
     */
    private void drawCenteredText(Graphics2D g, String text, int baseline, Font font, Color color, int x, int width) {
        g.setFont(font);
        FontMetrics metrics = g.getFontMetrics();
        g.setColor(color);
        g.drawString(text, x + (width - metrics.stringWidth(text)) / 2, baseline);
    }

    interface GearModIconDrawer {
        void draw(Graphics2D g, GearModType type, int cx, int cy, int radius);
    }

    interface MapItemIconDrawer {
        void draw(Graphics2D g, MapItemType type, int cx, int cy, int radius);
    }
}
