/*
 * Paints the build inspector panel: a soft card with a section header, then up to four insight
 * cells. Below 500 pixels of width the cells form a 2x2 grid; otherwise they form one row of
 * near-equal columns. draw clips to the panel bounds and restores the previous clip on each path
 * that paints. Each cell shows a color texture rail, a title and the current value. Cells that are
 * tall enough also show up to three signal labels, trimmed by fit.
 */
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.List;

/** Shape-and-color inspector for the active character build. */
final class CharacterBuildInsightsRenderer {
    private CharacterBuildInsightsRenderer() {
    }

    static void draw(Graphics2D graphics, Rectangle bounds, List<CharacterBuildInsight> insights,
                     ShapeChoice shape, Color shapeAccent) {
        // Draws with no hovered cell, since -1 never equals a cell index.
        draw(graphics, bounds, insights, shape, shapeAccent, -1);
    }

    static void draw(Graphics2D graphics, Rectangle bounds, List<CharacterBuildInsight> insights,
                     ShapeChoice shape, Color shapeAccent, int hoveredStat) {
        // Null graphics or bounds, or an empty area, draws nothing and leaves the clip unchanged.
        if (graphics == null || bounds == null || bounds.width <= 0 || bounds.height <= 0) return;
        Shape previousClip = graphics.getClip();
        // clip intersects with the existing clip instead of replacing it, so the panel stays
        // within whatever area the caller already allowed.
        graphics.clip(bounds);
        PanelRenderer.drawSoftInfoCard(graphics, bounds.x, bounds.y,
                bounds.width, bounds.height, shapeAccent);
        // A narrow panel's cells start 48 pixels down (cellBounds), so its header box ends above them.
        SectionHeaderRenderer.draw(
                graphics,
                new Rectangle(bounds.x + 16, bounds.y + 12, bounds.width - 32, bounds.width < 500 ? 34 : 44),
                Text.t("character.insight.title"),
                bounds.width < 500 ? "" : Text.t("character.insight.subtitle"),
                bounds.width >= 500 && insights != null
                        ? Text.f("character.insight.count", insights.size()) : "",
                shapeAccent, shape, ShapeColorUiGrammar.allColors());
        // With no insights the header is still drawn, and the empty message sits a fixed 84 pixels
        // below the panel top.
        if (insights == null || insights.isEmpty()) {
            graphics.setFont(UiTheme.BODY);
            graphics.setColor(UiTheme.TEXT_SECONDARY);
            graphics.drawString(Text.t("character.insight.empty"),
                    bounds.x + 24, bounds.y + 84);
            graphics.setClip(previousClip);
            return;
        }
        // Only the first four insights are drawn; any later ones are not shown.
        int visible = Math.min(4, insights.size());
        for (int index = 0; index < visible; index++) {
            Rectangle cell = cellBounds(bounds, index, visible);
            // Every cell but the first gets a left divider. hoveredStat is compared with the cell
            // index, not with a stat ordinal.
            drawInsight(graphics, cell, insights.get(index), shape, index > 0, index == hoveredStat);
        }
        graphics.setClip(previousClip);
    }

    static Rectangle cellBounds(Rectangle bounds, int index, int visible) {
        // Out-of-range requests return an empty rectangle instead of throwing.
        if (bounds == null || visible <= 0 || index < 0 || index >= visible) return new Rectangle();
        if (bounds.width < 500) {
            // Narrow layout uses two columns and two rows. With 400x252 bounds at the origin,
            // cellWidth is 188 and cellHeight is 100, so index 3 sits at (200, 148).
            int cellWidth = (bounds.width - 24) / 2;
            int cellHeight = (bounds.height - 52) / 2;
            return new Rectangle(bounds.x + 12 + (index % 2) * cellWidth,
                    bounds.y + 48 + (index / 2) * cellHeight, cellWidth, cellHeight);
        }
        int x = bounds.x + 16;
        int width = bounds.width - 32;
        int y = bounds.y + 66;
        // Column edges come from rounding cumulative fractions, so the last column ends exactly at
        // x + width. For a 600-pixel panel at x 0 with three cells, the edges fall at 16, 205, 395
        // and 584, giving widths of 189, 190 and 189.
        int start = x + (int) Math.round((double) width * index / visible);
        int end = x + (int) Math.round((double) width * (index + 1) / visible);
        // Height fills to 12 pixels above the panel bottom but is never less than 54, even when
        // the panel is shorter.
        return new Rectangle(start, y, Math.max(1, end - start),
                Math.max(54, bounds.y + bounds.height - y - 12));
    }

    private static void drawInsight(Graphics2D graphics, Rectangle bounds, CharacterBuildInsight insight,
                                    ShapeChoice shape, boolean dividerBefore, boolean hovered) {
        if (dividerBefore) {
            graphics.setStroke(new BasicStroke(1f));
            graphics.setColor(UiTheme.BORDER_SUBTLE);
            graphics.drawLine(bounds.x, bounds.y + 2, bounds.x, bounds.y + bounds.height - 2);
        }
        CharacterColorProfileRenderer.drawShapeTextureRail(graphics,
                new Rectangle(bounds.x + 12, bounds.y + 1, bounds.width - 24, 10),
                insight.stat.color, shape);
        // The hover outline is drawn in the stat color, and the previous stroke is put back so
        // later drawing keeps its width.
        if (hovered) {
            Stroke previousStroke = graphics.getStroke();
            graphics.setColor(UiTheme.withAlpha(insight.stat.color, 205));
            graphics.setStroke(new BasicStroke(2f));
            graphics.drawRoundRect(bounds.x + 4, bounds.y - 2,
                    bounds.width - 8, bounds.height + 1, 10, 10);
            graphics.setStroke(previousStroke);
        }
        int left = bounds.x + 12;
        int right = bounds.x + bounds.width - 12;
        boolean opportunity = insight.state == CharacterBuildInsight.State.UNDERWEIGHTED;
        // Cells under 80 pixels tall use a smaller font and show only the stat label. They also
        // stop after the current-value line and leave out the signals.
        graphics.setFont(bounds.height < 80 ? UiTheme.BODY_STRONG : UiTheme.SUBHEADING);
        graphics.setColor(UiTheme.TEXT_PRIMARY);
        graphics.drawString(fit(graphics, bounds.height < 80
                        ? insight.stat.label
                        : Text.f(opportunity
                                ? "character.insight.opportunity"
                                : "character.insight.supported", insight.stat.label, new Object[0]),
                right - left), left, bounds.y + 35);
        graphics.setFont(UiTheme.LABEL);
        // Underweighted stats draw their value in the warning color; supported ones use their own
        // color at near-full alpha.
        graphics.setColor(opportunity ? UiTheme.WARNING
                : UiTheme.withAlpha(insight.stat.color, 235));
        graphics.drawString(Text.f("character.insight.current", insight.currentValue),
                left, bounds.y + 55);
        if (bounds.height < 80) return;
        graphics.setFont(UiTheme.CAPTION);
        graphics.setColor(UiTheme.TEXT_SECONDARY);
        // Joins the labels of the first three signals with " / ". An empty signal list yields an
        // empty string.
        graphics.drawString(fit(graphics,
                insight.signals.stream().limit(3).map(CharacterBuildInsightsRenderer::signalLabel)
                        .reduce((a, b) -> a + " / " + b)
                        .orElse(""), right - left), left, bounds.y + 75);
    }

    /**
     * Returns guidance text for the four color stats and an empty string for any other
     * PrimaryStat.
     */
    static String guidance(PrimaryStat stat) {
        return switch (stat) {
            case RED -> Text.t("character.insight.red");
            case GREEN -> Text.t("character.insight.green");
            case BLUE -> Text.t("character.insight.blue");
            case YELLOW -> Text.t("character.insight.yellow");
            default -> "";
        };
    }

    static String signalLabel(CharacterBuildInsight.Signal signal) {
        // The switch has a case for every Signal constant and no default, so adding a constant
        // without a case here stops compilation.
        return switch (signal) {
            case DAMAGE -> Text.t("character.insight.signal.damage");
            case SUNDER -> Text.t("character.insight.signal.sunder");
            case DEFENSE -> Text.t("character.insight.signal.defense");
            case REGEN -> Text.t("character.insight.signal.regen");
            case LEECH -> Text.t("character.insight.signal.leech");
            case COLOR_FLOW -> Text.t("character.insight.signal.color_flow");
            case COOLDOWN -> Text.t("character.insight.signal.cooldown");
            case MAGIC -> Text.t("character.insight.signal.magic");
            case CRITICAL -> Text.t("character.insight.signal.critical");
            case MARK -> Text.t("character.insight.signal.mark");
            case BRANCHING -> Text.t("character.insight.signal.branching");
            case PROJECTILE -> Text.t("character.insight.signal.projectile");
        };
    }

    private static String fit(Graphics2D graphics, String value, int maxWidth) {
        String safe = value == null ? "" : value;
        // Blank text, a non-positive width, or text that already fits is returned unchanged.
        if (safe.isBlank() || maxWidth <= 0
                || graphics.getFontMetrics().stringWidth(safe) <= maxWidth) return safe;
        String ellipsis = "...";
        int available = maxWidth - graphics.getFontMetrics().stringWidth(ellipsis);
        StringBuilder fitted = new StringBuilder();
        // Adds characters one at a time while the measured prefix plus the next character fits in
        // the width left after the ellipsis. The result always ends with "...", even when no
        // character fit.
        for (int index = 0; index < safe.length(); index++) {
            char next = safe.charAt(index);
            if (graphics.getFontMetrics().stringWidth(fitted.toString())
                    + graphics.getFontMetrics().charWidth(next) > available) break;
            fitted.append(next);
        }
        return fitted + ellipsis;
    }
}
