/*
 * Draws character stat visuals with Java2D: small HUD stat chips, a row of stat cells each topped
 * by a patterned rail, and an overview card with a centred doll image and two resource bars.
 * drawHudStatChip paints a chip once into an offscreen image with a 2 px margin on each side. It
 * stores that image in a static cache under a key holding every input that changes its pixels,
 * then copies it to the target. draw splits its bounds into near-equal cells through cellBounds,
 * and drawShapeTextureRail picks one of three patterns from the ShapeChoice. fit shortens labels
 * with "..." to a pixel width in the current font.
 */
import dev.branolio.cache.BoundedCache;
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;

final class CharacterColorProfileRenderer {
    /**
     * The colour's RGB and the three rendering-hint values are part of the key. A changed
     * accessibility colour or a target with different hints therefore misses the cache instead of
     * reusing an image drawn under other settings. Record equality compares every component.
     */
    private record ChipKey(PrimaryStat stat, int width, int height, int color, boolean hovered, int value, boolean cues, Object antialias, Object textAntialias, Object fractionalMetrics) { }
    /**
     * Shared by all drawHudStatChip calls; each value is the padded chip image for one ChipKey.
     */
    private static final BoundedCache<ChipKey, BufferedImage> HUD_CHIPS = new BoundedCache<>("hudColorStatChips", 128, 1024L * 1024L);

    static void drawHudStatChip(Graphics2D g, PrimaryStat stat, Rectangle r, boolean hovered, int value, boolean cues) {
        // Empty or negative rectangles draw nothing and never create or cache an image.
        if (r.width <= 0 || r.height <= 0) return;
        Color color = AccessibilitySettings.primaryColor(stat);
        ChipKey key = new ChipKey(stat, r.width, r.height, color.getRGB(), hovered, value, cues, g.getRenderingHint(RenderingHints.KEY_ANTIALIASING), g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING), g.getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS));
        BufferedImage chip = HUD_CHIPS.get(key);
        if (chip == null) {
            // The image is 4 px wider and taller than the chip so the 1.6 px hover stroke on the
            // edge is not cut off. For example, a 60x20 chip gets a 64x24 image with its content
            // drawn at (2, 2).
            chip = RenderImageFactory.translucent(r.width + 4, r.height + 4, "CharacterColorProfileRenderer");
            Graphics2D cg = chip.createGraphics();
            try {
                // Copies the target's hints so the cached pixels match the hint values recorded in
                // the key.
                cg.setRenderingHints(g.getRenderingHints());
                drawHudStatChipContents(cg, stat, new Rectangle(2, 2, r.width, r.height), hovered, value, cues, color);
            } finally {
                cg.dispose();
            }
            HUD_CHIPS.put(key, chip);
        }
        // Shifting by -2 cancels the margin, so the chip's content lands exactly at r.x, r.y.
        g.drawImage(chip, r.x - 2, r.y - 2, null);
    }

    private static void drawHudStatChipContents(Graphics2D g, PrimaryStat stat, Rectangle r, boolean hovered, int value, boolean cues, Color color) {
        var oldPaint = g.getPaint();
        // The fill alpha is higher when hovered. The bottom gradient colour is each channel minus
        // 28, floored at 0; for example (200, 20, 40) gives (172, 0, 12).
        Color fill = new Color(color.getRed(), color.getGreen(), color.getBlue(), hovered ? 92 : 56);
        Color fillBottom = new Color(Math.max(0, color.getRed() - 28), Math.max(0, color.getGreen() - 28), Math.max(0, color.getBlue() - 28), hovered ? 112 : 66);
        g.setPaint(new GradientPaint(r.x, r.y, fill, r.x, r.y + r.height, fillBottom));
        g.fillRoundRect(r.x, r.y, r.width, r.height, 8, 8);
        g.setPaint(oldPaint);
        g.setColor(new Color(255, 255, 255, hovered ? 34 : 22));
        // A faint highlight runs 3 px below the top, inset 7 px on the left and 8 px on the right
        // so it stays off the rounded corners.
        g.drawLine(r.x + 7, r.y + 3, r.x + r.width - 8, r.y + 3);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), hovered ? 235 : 160));
        g.setStroke(new BasicStroke(hovered ? 1.6f : 1.0f));
        g.drawRoundRect(r.x, r.y, r.width, r.height, 8, 8);

        // The symbol diameter is height minus 12, held between 8 and 10. A 20 px chip gives 8, and
        // any chip 22 px or taller gives 10.
        int symbol = Math.min(10, Math.max(8, r.height - 12));
        int sx = r.x + 7, sy = r.y + (r.height / 2) - (symbol / 2);
        g.setPaint(new GradientPaint(sx, sy, new Color(255, 255, 255, 120), sx, sy + symbol, color));
        g.fillOval(sx, sy, symbol, symbol);
        g.setPaint(oldPaint);
        g.setColor(new Color(250, 254, 255, 180));
        g.setStroke(new BasicStroke(1.0f));
        g.drawOval(sx, sy, symbol, symbol);
        // The cue is drawn over the symbol only when cues is set, using the same position and
        // size.
        if (cues) CharacterBuildSupport.drawPrimaryStatCue(g, stat, sx, sy, symbol);

        g.setFont(new Font("Arial", Font.BOLD, 12));
        g.setColor(new Color(232, 239, 246));
        // The value is centred in the area right of the symbol, from 17 px in to 1 px short of the
        // right edge. Its baseline sits 5 px below the vertical middle.
        PresentationSupport.drawCenteredText(g, String.valueOf(value), r.y + (r.height / 2) + 5, g.getFont(), g.getColor(), r.x + 17, r.width - 18);
    }

    private CharacterColorProfileRenderer() { }


    static void draw(Graphics2D g, Rectangle bounds, int[] values, String[] labels, Color[] colors, Color light, ShapeChoice shape) {
        if (g == null || bounds == null || values == null || labels == null || colors == null || shape == null) return;
        // Only as many cells as the shortest of the three arrays are drawn, so extra entries in
        // the longer ones are ignored.
        int count = Math.min(values.length, Math.min(labels.length, colors.length));
        if (count <= 0 || bounds.width <= 0 || bounds.height <= 0) return;
        PanelRenderer.drawSoftInfoCard(g, bounds.x, bounds.y, bounds.width, bounds.height, light);
        // A divider is drawn only for cells after the first, so the card's left edge gets none.
        for (int i = 0; i < count; i++) drawCell(g, cellBounds(bounds, i, count), values[i], labels[i], colors[i], shape, i > 0);
    }

    static void drawOverview(Graphics2D g, Rectangle bounds, BufferedImage dollSource, Color light, double currentShape, double maxShape, double currentColor, double maxColor) {
        // Drawing goes through a clipped copy, so the 208 px halo and a large doll image are cut
        // at the card's edges. The caller's clip and colour stay untouched.
        Graphics2D clipped = (Graphics2D) g.create();
        try {
            clipped.clip(bounds);
            PanelRenderer.drawSoftInfoCard(clipped, bounds.x, bounds.y, bounds.width, bounds.height, light);

            int dollSize = 112;
            // Both the halo and the doll are centred on dollY, the top of a 112 px box centred in
            // the card. For example, bounds y 0 and height 400 give dollY 144, so the halo spans
            // 40 to 248 vertically.
            int dollY = bounds.y + (bounds.height - dollSize) / 2;
            clipped.setColor(UiTheme.withAlpha(light, 24));
            clipped.fillOval(bounds.x + bounds.width / 2 - 104, dollY - 104, 208, 208);
            clipped.drawImage(dollSource, bounds.x + (bounds.width - dollSource.getWidth()) / 2, dollY - dollSource.getHeight() / 2, null);

            // The two rows sit 92 and 46 px above the bottom. Each row has its label baseline at y
            // and an 8 px bar from y + 10.
            drawOverviewResource(clipped, bounds, bounds.y + bounds.height - 92, Text.t("hud.resource.shape"), currentShape, maxShape, new Color(105, 230, 208));
            drawOverviewResource(clipped, bounds, bounds.y + bounds.height - 46, Text.t("hud.resource.color"), currentColor, maxColor, new Color(179, 149, 255));
        } finally {
            clipped.dispose();
        }
    }

    private static void drawOverviewResource(Graphics2D g, Rectangle bounds, int y, String label, double current, double max, Color color) {
        g.setFont(UiTheme.BODY_STRONG);
        g.setColor(UiTheme.TEXT_PRIMARY);
        g.drawString(fit(g, label + "  " + Math.round(current) + " / " + Math.round(max), bounds.width - 40), bounds.x + 20, y);
        g.setColor(UiTheme.BORDER_SUBTLE);
        g.fillRoundRect(bounds.x + 20, y + 10, bounds.width - 40, 8, 8, 8);
        g.setColor(color);
        // The fill is a fraction of the 40 px-inset track, and max is floored at 1 so a zero max
        // cannot divide by zero. For example, width 240, current 30 and max 120 give 200 * 0.25 =
        // 50 px.
        g.fillRoundRect(bounds.x + 20, y + 10, (int) ((bounds.width - 40) * Math.clamp(current / Math.max(1.0, max), 0.0, 1.0)), 8, 8, 8);
    }

    /**
     * Out-of-range input returns an empty rectangle. Both edges are rounded from proportional
     * positions, so neighbouring cells share an edge with no gap. For example, width 100 split 3
     * ways gives edges 0, 33, 67 and 100, so the widths are 33, 34 and 33.
     */
    static Rectangle cellBounds(Rectangle bounds, int index, int count) {
        if (bounds == null || count <= 0 || index < 0 || index >= count) return new Rectangle();
        int left = bounds.x + (int) Math.round((double) (bounds.width * index) / count);
        int right = bounds.x + (int) Math.round((double) (bounds.width * (index + 1)) / count);
        return new Rectangle(left, bounds.y, Math.max(1, right - left), bounds.height);
    }

    private static void drawCell(Graphics2D g, Rectangle cell, int value, String label, Color color, ShapeChoice shape, boolean divider) {
        if (divider) {
            g.setStroke(new BasicStroke(1f));
            g.setColor(UiTheme.BORDER_SUBTLE);
            g.drawLine(cell.x, cell.y + 12, cell.x, cell.y + cell.height - 12);
        }
        // The rail is 14 px tall and inset 1 px, and its width never drops below 1.
        drawShapeTextureRail(g, new Rectangle(cell.x + 1, cell.y + 1, Math.max(1, cell.width - 2), 14), color, shape);

        int padding = 16;
        int x = cell.x + padding;
        g.setFont(UiTheme.DISPLAY);
        g.setColor(UiTheme.TEXT_PRIMARY);
        // The value baseline is fixed 58 px below the cell top. The label below it is fitted to
        // the cell width minus both 16 px paddings.
        g.drawString(String.valueOf(value), x, cell.y + 58);
        g.setFont(UiTheme.CAPTION);
        g.setColor(UiTheme.TEXT_SECONDARY);
        g.drawString(fit(g, label, cell.width - padding * 2), x, cell.y + cell.height - 14);
    }

    static void drawShapeTextureRail(Graphics2D g, Rectangle rail, Color color, ShapeChoice shape) {
        Shape oldClip = g.getClip();
        // clip intersects with any existing clip, so patterns that start left of the rail or run
        // past its right edge are cut. The saved clip is restored at the end. Any shape other than
        // CIRCLE or TRIANGLE gets the square pattern.
        g.clip(rail);
        g.setColor(UiTheme.withAlpha(color, 205));
        g.fillRect(rail.x, rail.y, rail.width, rail.height);

        g.setStroke(new BasicStroke(1f));
        if (shape == ShapeChoice.CIRCLE) drawCircleRail(g, rail, color);
        else if (shape == ShapeChoice.TRIANGLE) drawTriangleRail(g, rail, color);
        else drawSquareRail(g, rail, color);
        g.setClip(oldClip);
    }

    private static void drawCircleRail(Graphics2D g, Rectangle rail, Color color) {
        for (int x = rail.x - 4; x < rail.x + rail.width + 10; x += 14) {
            // Circles repeat every 14 px, starting 4 px before the rail. Their size varies from 8
            // to 12 with x / 7 mod 5; for example, x = 10 gives 1, so size 9.
            int size = 8 + Math.floorMod(x / 7, 5);
            int y = rail.y + rail.height / 2 - size / 2;
            g.setColor(UiTheme.withAlpha(UiTheme.mix(color, Color.WHITE, 0.58), 150));
            g.drawOval(x, y, size, size);
            g.setColor(UiTheme.withAlpha(color.darker(), 95));
            g.drawArc(x + 2, y + 2, Math.max(2, size - 4), Math.max(2, size - 4), 20, 190);
        }
    }

    private static void drawTriangleRail(Graphics2D g, Rectangle rail, Color color) {
        for (int x = rail.x - 6; x < rail.x + rail.width + 12; x += 13) {
            // Direction follows the parity of x / 13. With rail.x = 20, x runs 14, 27, 40, giving
            // down, up, down.
            boolean down = Math.floorMod(x / 13, 2) != 0;
            double apexY = down ? rail.y + rail.height - 2 : rail.y + 2;
            double baseY = down ? rail.y + 2 : rail.y + rail.height - 2;
            java.awt.geom.Path2D path = new java.awt.geom.Path2D.Double();
            path.moveTo(x + 6, apexY);
            path.lineTo(x + 12, baseY);
            path.lineTo(x, baseY);
            path.closePath();
            g.setColor(UiTheme.withAlpha(UiTheme.mix(color, Color.WHITE, 0.62), 145));
            g.draw(path);
            g.setColor(UiTheme.withAlpha(color.darker(), 90));
            g.drawLine(x + 6, (int) apexY, x + 6, (int) baseY);
        }
    }

    private static void drawSquareRail(Graphics2D g, Rectangle rail, Color color) {
        for (int x = rail.x - 3; x < rail.x + rail.width + 12; x += 12) {
            // The parity of x / 12 drops alternate squares 3 px lower for a zig-zag, and the dark
            // diagonal inside each square mirrors that offset.
            int offset = Math.floorMod(x / 12, 2) * 3;
            g.setColor(UiTheme.withAlpha(UiTheme.mix(color, Color.WHITE, 0.58), 145));
            g.drawRect(x, rail.y + 2 + offset, 9, 7);
            g.setColor(UiTheme.withAlpha(color.darker(), 95));
            g.drawLine(x, rail.y + 12 - offset, x + 9, rail.y + 3 + offset);
        }
    }

    /**
     * Returns the text unchanged when it is blank, when width is not positive, or when it already
     * fits. Otherwise it keeps characters while the prefix, the next character and "..." still
     * fit. If even "..." is too wide, "..." alone is returned. Widths come from g's current font,
     * so callers set the font first.
     */
    private static String fit(Graphics2D g, String text, int width) {
        String value = text == null ? "" : text;
        if (value.isBlank() || width <= 0 || g.getFontMetrics().stringWidth(value) <= width) return value;
        String suffix = "...";
        int suffixWidth = g.getFontMetrics().stringWidth(suffix);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (g.getFontMetrics().stringWidth(out.toString()) + g.getFontMetrics().charWidth(c) + suffixWidth > width) break;
            out.append(c);
        }
        return out + suffix;
    }
}
