/*
 * Draws a forge panel card for one gear item inside a given rectangle. It paints a cut-corner
 * frame first. With no item it then shows a bracketed empty slot and wrapped help text; otherwise
 * it shows a socket ring with the icon on top, the item level and name, and three labelled rows
 * for form, dye and etch. All drawing goes to a copy of the caller's Graphics2D, clipped to the
 * rectangle and disposed at the end, so font, color, stroke and clip changes stay local. Row
 * geometry comes from rowBounds, each string is shortened by fit, and the icon is painted by the
 * injected GearIconDrawer.
 */
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Path2D;
import java.text.AttributedString;

final class GearForgeArtifactRenderer {
    /**
     * Paints the item icon; draw calls it right after drawArtifactMount so the icon lands on top
     * of the disc and socket ring.
     */
    private final GearIconDrawer iconDrawer;

    GearForgeArtifactRenderer(GearIconDrawer iconDrawer) {
        this.iconDrawer = iconDrawer;
    }

    void draw(Graphics2D graphics2D, Rectangle rectangle, GearItem gearItem, Color color) {
        // A null graphics or rectangle, or an empty rectangle, draws nothing; a null gearItem is
        // not rejected but switches to the empty-slot layout.
        if (graphics2D == null || rectangle == null || rectangle.isEmpty()) {
            return;
        }
        // The child context keeps the clip and later setFont, setColor and setStroke calls out of
        // the caller's graphics, and the finally block disposes it even on the early return.
        Graphics2D g = (Graphics2D)graphics2D.create();
        try {
            g.clip(rectangle);
            this.drawCradle(g, rectangle, color);
            if (gearItem == null) {
                this.drawEmptyTarget(g, rectangle, color);
                return;
            }
            // Mount center is left + 24 and text starts 36 px to its right, past the disc and
            // sockets; e.g. rectangle.x = 100 gives left 112, mount center 136, textX 172, and the
            // right text edge is 26 px in from the card edge.
            int left = rectangle.x + 12;
            int right = rectangle.x + rectangle.width - 26;
            int textX = left + 24 + 16 + 20;
            this.drawArtifactMount(g, left + 24, rectangle.y + 28, gearItem);
            this.iconDrawer.draw(g, gearItem, left + 24, rectangle.y + 28, 40);
            g.setFont(UiTheme.CAPTION);
            g.setColor(UiTheme.TEXT_SECONDARY);
            String levelText = Text.f("forge.artifact.level", gearItem.itemLevel);
            int levelWidth = g.getFontMetrics().stringWidth(levelText);
            g.drawString(levelText, right - levelWidth, rectangle.y + 21);
            // The target caption gets only the room left of the right-aligned level text, minus a
            // 10 px gap.
            g.drawString(this.fit(g, Text.t("forge.artifact.target"), right - levelWidth - textX - 10), textX, rectangle.y + 21);
            g.setFont(UiTheme.BODY_STRONG);
            g.setColor(UiTheme.TEXT_PRIMARY);
            g.drawString(this.fit(g, gearItem.name, right - textX), textX, rectangle.y + 43);
            String dyeText = gearItem.dyeLattice().isEmpty() ? Text.t("forge.artifact.uncolored") : GearStructuralDyeService.dyeFormName(gearItem.dyeLattice());
            // A null or blank etch counts as an open surface, the same test drawMaterialMark uses
            // to pick its color.
            String etchText = gearItem.etchedAffix == null || gearItem.etchedAffix.isBlank() ? Text.t("forge.artifact.openSurface") : gearItem.etchedAffix;
            this.drawRow(g, gearItem, rectangle, 0, Text.t("forge.artifact.form"), GearAffixService.gearBaseLabel(gearItem), "");
            // Only the dye row has a detail string; the others pass "", which drawRow treats as no
            // detail.
            this.drawRow(g, gearItem, rectangle, 1, Text.t("forge.artifact.dye"), dyeText, GearForgeArtifactRenderer.depositLabel(gearItem.dyeLattice(), gearItem.itemLevel));
            this.drawRow(g, gearItem, rectangle, 2, Text.t("forge.artifact.etch"), etchText, "");
        }
        finally {
            g.dispose();
        }
    }

    /**
     * Uses the "full" text key once the dye total reaches or passes the level's capacity; e.g.
     * capacity 4 and total 4 picks depositsFull, and both keys get total and capacity as
     * arguments.
     */
    static String depositLabel(GearDyeLattice gearDyeLattice, int itemLevel) {
        int capacity = GearDyeLattice.capacity(itemLevel);
        return Text.f(gearDyeLattice.total() >= capacity ? "forge.artifact.depositsFull" : "forge.artifact.deposits", gearDyeLattice.total(), capacity);
    }

    private void drawEmptyTarget(Graphics2D graphics2D, Rectangle rectangle, Color color) {
        // Same center as the artifact mount in draw, so the empty slot fills the spot the item
        // disc would use.
        int centerX = rectangle.x + 12 + 24;
        int centerY = rectangle.y + 28;
        graphics2D.setColor(UiTheme.withAlpha(color, 150));
        // Left and right brackets framing the empty slot
        for (int side : new int[]{-1, 1}) {
            // Brackets sit 20 px left and right of center, 28 px tall, with 6 px serifs turned
            // inward because they step by -side.
            int bracketX = centerX + side * 20;
            graphics2D.drawLine(bracketX, centerY - 14, bracketX, centerY + 14);
            graphics2D.drawLine(bracketX, centerY - 14, bracketX - side * 6, centerY - 14);
            graphics2D.drawLine(bracketX, centerY + 14, bracketX - side * 6, centerY + 14);
        }
        graphics2D.setFont(UiTheme.BODY_STRONG);
        graphics2D.setColor(UiTheme.TEXT_PRIMARY);
        // The title starts at x + 74 with width - 94 to spend, and half the ascent centers it on
        // the bracket midline.
        graphics2D.drawString(this.fit(graphics2D, Text.t("forge.artifact.empty"), rectangle.width - 94), rectangle.x + 74, centerY + graphics2D.getFontMetrics().getAscent() / 2);
        graphics2D.setColor(UiTheme.TEXT_SECONDARY);
        AttributedString attributedString = new AttributedString(Text.t("forge.artifact.emptyHelp"));
        attributedString.addAttribute(TextAttribute.FONT, UiTheme.BODY);
        // The help text is wrapped to width - 32, clamped at 1 so a tiny card still gives the
        // measurer a positive width.
        LineBreakMeasurer lineBreakMeasurer = new LineBreakMeasurer(attributedString.getIterator(), graphics2D.getFontRenderContext());
        float baseline = rectangle.y + 60;
        while (lineBreakMeasurer.getPosition() < attributedString.getIterator().getEndIndex()) {
            TextLayout textLayout = lineBreakMeasurer.nextLayout(Math.max(1, rectangle.width - 32));
            // The baseline moves down by ascent before each line and by descent, leading and 3 px
            // after, so lines get a 3 px extra gap; lines past the bottom are cut off by the clip
            // set in draw.
            baseline += textLayout.getAscent();
            textLayout.draw(graphics2D, rectangle.x + 16, baseline);
            baseline += textLayout.getDescent() + textLayout.getLeading() + 3.0f;
        }
    }

    /**
     * Rows start 54 px below the top and split height - 62 into three equal rows by integer
     * division; e.g. height 140 gives row height 26 at offsets 54, 80 and 106. Width is inset 12
     * px per side and clamped at 0; height is clamped at 1.
     */
    static Rectangle rowBounds(Rectangle rectangle, int index) {
        int top = rectangle.y + 54;
        int rowHeight = Math.max(1, (rectangle.height - 62) / 3);
        return new Rectangle(rectangle.x + 12, top + index * rowHeight, Math.max(0, rectangle.width - 24), rowHeight);
    }

    private void drawRow(Graphics2D graphics2D, GearItem gearItem, Rectangle rectangle, int index, String label, String value, String detail) {
        int detailWidth;
        Rectangle row = GearForgeArtifactRenderer.rowBounds(rectangle, index);
        graphics2D.setColor(UiTheme.BORDER_SUBTLE);
        graphics2D.drawLine(row.x, row.y, row.x + row.width, row.y);
        graphics2D.setFont(UiTheme.LABEL);
        int labelWidth = 0;
        // The label column is as wide as the widest of all three labels, so values line up in one
        // column whichever row is being drawn.
        for (String key : new String[]{"forge.artifact.form", "forge.artifact.dye", "forge.artifact.etch"}) {
            labelWidth = Math.max(labelWidth, graphics2D.getFontMetrics().stringWidth(Text.t(key)));
        }
        int labelX = row.x + 16;
        int valueX = labelX + labelWidth + 10;
        // Centers the font's line height vertically within the row.
        int baseline = row.y + (row.height - graphics2D.getFontMetrics().getHeight()) / 2 + graphics2D.getFontMetrics().getAscent();
        graphics2D.setColor(UiTheme.TEXT_SECONDARY);
        // The mark sits 5 px from the row's left edge; drawMaterialMark sets its own color, so the
        // next line resets it for the label.
        this.drawMaterialMark(graphics2D, row.x + 5, row.y + row.height / 2, index, gearItem);
        graphics2D.setColor(UiTheme.TEXT_SECONDARY);
        graphics2D.drawString(label, labelX, baseline);
        int valueWidth = row.x + row.width - valueX;
        // Detail text is right-aligned in CAPTION font, and the value space shrinks by its width
        // plus a 10 px gap; the font is switched back to LABEL afterwards.
        if (!detail.isEmpty()) {
            graphics2D.setFont(UiTheme.CAPTION);
            detailWidth = graphics2D.getFontMetrics().stringWidth(detail);
            graphics2D.drawString(detail, row.x + row.width - detailWidth, baseline);
            valueWidth -= detailWidth + 10;
        }
        graphics2D.setFont(UiTheme.LABEL);
        graphics2D.setColor(UiTheme.TEXT_PRIMARY);
        // For the dye row the value becomes "name · totals" if that fits, else totals alone, else
        // the compact totals, which fit may still shorten.
        if (index == 1) {
            // Dye row: prefer name plus totals, then totals alone, then the compact totals
            GearDyeLattice gearDyeLattice = gearItem.dyeLattice();
            String totals = Text.f("forge.artifact.dyeTotals", gearDyeLattice.red(), gearDyeLattice.green(), gearDyeLattice.blue(), gearDyeLattice.yellow());
            String combined = value + " \u00b7 " + totals;
            value = graphics2D.getFontMetrics().stringWidth(combined) <= valueWidth ? combined : (graphics2D.getFontMetrics().stringWidth(totals) <= valueWidth ? totals : Text.f("forge.artifact.dyeTotalsCompact", gearDyeLattice.red(), gearDyeLattice.green(), gearDyeLattice.blue(), gearDyeLattice.yellow()));
        }
        graphics2D.drawString(this.fit(graphics2D, value, valueWidth), valueX, baseline);
    }

    /**
     * The outline cuts 12 px off the top-left corner, 22 px off the top-right and 8 px off both
     * bottom corners; right and bottom use width - 1 and height - 1 so the outline stays inside
     * the clip. Short accent strokes in the given color then trace parts of the edges, and three
     * hatches 7 px apart sit near the bottom-right.
     */
    private void drawCradle(Graphics2D graphics2D, Rectangle rectangle, Color color) {
        int x = rectangle.x;
        int y = rectangle.y;
        int right = x + rectangle.width - 1;
        int bottom = y + rectangle.height - 1;
        Path2D.Double outline = new Path2D.Double();
        outline.moveTo(x + 12, y);
        outline.lineTo(right - 22, y);
        outline.lineTo(right, y + 22);
        outline.lineTo(right, bottom - 8);
        outline.lineTo(right - 8, bottom);
        outline.lineTo(x + 8, bottom);
        outline.lineTo(x, bottom - 8);
        outline.lineTo(x, y + 12);
        outline.closePath();
        graphics2D.setColor(UiTheme.SURFACE_LOW);
        graphics2D.fill(outline);
        graphics2D.setStroke(new BasicStroke(1.2f));
        graphics2D.setColor(UiTheme.BORDER_NEUTRAL);
        graphics2D.draw(outline);
        graphics2D.setColor(UiTheme.withAlpha(color, 150));
        graphics2D.drawLine(x + 15, y + 4, x + 62, y + 4);
        graphics2D.drawLine(right - 19, y + 5, right - 5, y + 19);
        graphics2D.drawLine(x + 5, y + 17, x + 5, y + 43);
        graphics2D.drawLine(right - 5, bottom - 26, right - 5, bottom - 12);
        graphics2D.drawLine(right - 5, bottom - 12, right - 12, bottom - 5);
        graphics2D.drawLine(x + 14, bottom - 4, x + 52, bottom - 4);
        for (int i = 0; i < 3; ++i) {
            graphics2D.drawLine(right - 62 + i * 7, bottom - 5, right - 59 + i * 7, bottom - 8);
        }
    }

    /**
     * Draws a raised disc of radius 23 and four 65° arcs in the rarity color, starting at 10°,
     * 100°, 190° and 280°.
     */
    private void drawArtifactMount(Graphics2D graphics2D, int cx, int cy, GearItem gearItem) {
        graphics2D.setColor(UiTheme.SURFACE_RAISED);
        graphics2D.fillOval(cx - 23, cy - 23, 46, 46);
        graphics2D.setColor(UiTheme.withAlpha(gearItem.rarity.color, 155));
        graphics2D.setStroke(new BasicStroke(1.2f));
        for (int i = 0; i < 360; i += 90) {
            graphics2D.drawArc(cx - 24, cy - 24, 48, 48, i + 10, 65);
        }
        GearDyeLattice gearDyeLattice = gearItem.dyeLattice();
        Color[] dyeColors = new Color[]{GearModType.RED_DYE.color, GearModType.GREEN_DYE.color, GearModType.BLUE_DYE.color, GearModType.YELLOW_DYE.color};
        int[] dyeCounts = new int[]{gearDyeLattice.red(), gearDyeLattice.green(), gearDyeLattice.blue(), gearDyeLattice.yellow()};
        int filled = 0;
        // Shows at least the level's capacity, and more only when the total exceeds it, up to 6;
        // e.g. capacity 3 with total 5 gives 5 sockets. With 0 sockets both loops skip, so the
        // division by sockets never runs.
        int sockets = Math.max(GearDyeLattice.capacity(gearItem.itemLevel), Math.min(6, gearDyeLattice.total()));
        // Empty sockets around the ring
        for (int i = 0; i < sockets; ++i) {
            // Sockets are spaced evenly on radius 24 from angle 0, to the right of center.
            double angle = Math.PI * 2 * i / sockets;
            int sx = cx + (int)Math.round(Math.cos(angle) * 24.0);
            int sy = cy + (int)Math.round(Math.sin(angle) * 24.0);
            graphics2D.setColor(UiTheme.SURFACE_LOW);
            graphics2D.fillRect(sx - 3, sy - 3, 7, 7);
            graphics2D.setColor(UiTheme.TEXT_SECONDARY);
            graphics2D.drawRect(sx - 3, sy - 3, 6, 6);
        }
        // Fill sockets in dye order
        for (int i = 0; i < dyeCounts.length; ++i) {
            for (int j = 0; j < dyeCounts[i] && filled < sockets; ++j, ++filled) {
                double angle = Math.PI * 2 * filled / sockets;
                int px = cx + (int)Math.round(Math.cos(angle) * 24.0);
                int py = cy + (int)Math.round(Math.sin(angle) * 24.0);
                graphics2D.setColor(dyeColors[i]);
                graphics2D.fillRect(px - 2, py - 2, 4, 4);
            }
        }
    }

    /**
     * Row 0 gets a square with a diagonal, row 1 a drop in the item color (muted when the lattice
     * is empty), and any other row a cross that gains a horizontal bar when etched.
     */
    private void drawMaterialMark(Graphics2D graphics2D, int x, int y, int row, GearItem gearItem) {
        graphics2D.setStroke(new BasicStroke(1.0f));
        graphics2D.setColor(UiTheme.TEXT_SECONDARY);
        if (row == 0) {
            graphics2D.drawRect(x - 4, y - 4, 8, 8);
            graphics2D.drawLine(x - 2, y + 2, x + 2, y - 2);
        } else if (row == 1) {
            graphics2D.setColor(gearItem.dyeLattice().isEmpty() ? UiTheme.TEXT_MUTED : gearItem.color);
            Path2D.Double drop = new Path2D.Double();
            drop.moveTo(x, y - 5);
            drop.lineTo(x + 4, y + 1);
            drop.quadTo(x + 4, y + 5, x, y + 5);
            drop.quadTo(x - 4, y + 5, x - 4, y + 1);
            drop.closePath();
            graphics2D.fill(drop);
        } else {
            boolean etched = gearItem.etchedAffix != null && !gearItem.etchedAffix.isBlank();
            graphics2D.setColor(etched ? GearModType.TANGENT_ETCH.color : UiTheme.TEXT_MUTED);
            graphics2D.drawLine(x - 4, y + 4, x + 4, y - 4);
            graphics2D.drawLine(x - 4, y - 3, x + 3, y + 4);
            if (etched) {
                graphics2D.drawLine(x - 4, y, x + 4, y);
            }
        }
    }

    /**
     * Returns "" for a non-positive width or when even the ellipsis alone is too wide. Otherwise
     * it drops one trailing character at a time until the text plus ellipsis fits, which can leave
     * the ellipsis alone.
     */
    private String fit(Graphics2D graphics2D, String text, int maxWidth) {
        String result = text == null ? "" : text;
        if (maxWidth <= 0) {
            return "";
        }
        if (graphics2D.getFontMetrics().stringWidth(result) <= maxWidth) {
            return result;
        }
        if (graphics2D.getFontMetrics().stringWidth("\u2026") > maxWidth) {
            return "";
        }
        while (!result.isEmpty() && graphics2D.getFontMetrics().stringWidth(result + "\u2026") > maxWidth) {
            result = result.substring(0, result.length() - 1);
        }
        return result + "\u2026";
    }

    /**
     * GearIconRenderer.draw(Graphics2D, GearItem, int, int, int) has this signature; draw passes
     * the mount center and a size of 40.
     */
    static interface GearIconDrawer {
        public void draw(Graphics2D graphics, GearItem item, int cx, int cy, int size);
    }
}
