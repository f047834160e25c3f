/*
 * Renders multi-line tooltip text as a styled floating panel, and hosts a draggable, tabbed
 * inspector that shows the same text formats in a scrolling viewport. Text is split on newlines.
 * Lines that start with markers such as @stat|, @compare|, @tags|, @modchips|, @metric|,
 * @divider|, @keycap|, @effect| and @detail| become rows, chips, boxes or footers, and other lines
 * are colored by keyword. draw, drawAt, measure and Inspector.draw all go through layout(), which
 * wraps and measures the lines, and then through drawCachedLayout, which paints the whole panel
 * into a cached image and blits it. The inspector keeps its views, tab, scroll and position
 * between calls, and only its draw refreshes maxScroll and the header sizes, so input handlers act
 * on the last drawn frame.
 */
import dev.branolio.cache.RenderCache;
import dev.branolio.render.RenderQualityHints;
import dev.branolio.ui.ComparisonRowRenderer;
import dev.branolio.ui.UiControlState;
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.font.TextAttribute;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TooltipRenderer {

private static final long RENDER_CACHE_PIXEL_BUDGET = 12_000_000L;

    /**
     * Matches an optional sign, digits, an optional decimal fraction and an optional percent sign.
     * For "Deals +12.5% more", drawEffectLine recolors "+12.5%" in the accent color.
     */
    private static final Pattern EFFECT_NUMBERS = Pattern
            .compile("[+-]?[0-9]+(?:\\.[0-9]+)?%?");
    /**
     * Base fonts pass through UiTheme.scaledFont when the layout is built. The tag, metric,
     * divider and keycap drawers use TAG_FONT or literal Arial fonts directly, so those stay at a
     * fixed size.
     */
    private static final Font BODY_FONT
            = new Font("Arial", Font.PLAIN, 14);
    private static final Font SECTION_FONT
            = new Font("Arial", Font.BOLD, 14);
    private static final Font TITLE_FONT
            = new Font("Arial", Font.BOLD, 16);
    private static final Font TAG_FONT
            = new Font("Arial", Font.BOLD, 12);
    private static final Color SHADOW_COLOR
            = new Color(0, 0, 0, 135);
    /**
     * PANEL_TOP and PANEL_BOTTOM are the ends of the vertical panel gradient. PANEL_TOP is reused
     * as the fill of the clipped-preview footer bar and of divider label boxes.
     */
    private static final Color PANEL_TOP
            = new Color(13, 17, 24, 248);
    private static final Color PANEL_BOTTOM
            = new Color(5, 8, 13, 248);
    private static final Color WHITE_SHEEN
            = new Color(255, 255, 255, 24);
    private static final Color TRANSPARENT_BLACK
            = new Color(0, 0, 0, 0);
    private static final Color INNER_BORDER
            = new Color(255, 255, 255, 20);
    private static final Color TAG_TEXT
            = new Color(238, 246, 250);
    private static final Color DEFAULT_LINE
            = new Color(228, 237, 245);
    /**
     * Holds wrapped and measured layouts keyed by text, screen width and accessibility version.
     * Each tooltip is therefore measured only when one of those three changes.
     */
    private static final RenderCache<LayoutCacheKey, TooltipLayout> LAYOUT_CACHE
            = new RenderCache<>("tooltipLayoutCache", 96);
    /**
     * Holds fully painted panel images keyed by text, screen width, accent RGB, image size and
     * accessibility version. This lets a repeated tooltip be drawn with a single drawImage call.
     */
    private static final RenderCache<RenderCacheKey, BufferedImage> RENDER_CACHE
            = new RenderCache<>("tooltipRenderCache",
                    48, RENDER_CACHE_PIXEL_BUDGET);

    /**
     * Only static members and the nested Inspector are used, so no instance is ever created.
     */
    private TooltipRenderer() {
    }

    /**
     * Offsets the panel 18 px right of and below the pointer, so it does not sit under the cursor.
     * Returns null for null or blank text, so callers must check for null before using the bounds.
     */
    static Rectangle draw(Graphics2D g, String text,
            int mouseX, int mouseY, int screenWidth,
            int screenHeight, Color accent) {
        if (text == null || text.isBlank()) {
            return null;
        }

        final int margin = 18;
        return drawAt(g, text, mouseX + margin,
                mouseY + margin, screenWidth,
                screenHeight, accent);
    }

    /**
     * Returns the on-screen rectangle the panel actually covers after clamping, or null for blank
     * text. The layout keeps its full height, and when that is taller than the screen allows, the
     * cached image is clipped and a footer bar replaces its bottom 28 px.
     */
    static Rectangle drawAt(Graphics2D g, String text,
            int requestedX, int requestedY,
            int screenWidth, int screenHeight,
            Color accent) {
        if (text == null || text.isBlank()) {
            return null;
        }

        final TooltipLayout layout
                = layout(g, text, screenWidth);
        // The size is capped by the screen, leaving 28 px of width and 30 px of height as margin,
        // and never drops below 1.
        final int width = Math.min(layout.width,
                Math.max(1, screenWidth - 28));
        final int height
                = Math.min(layout.height,
                        Math.max(1, screenHeight - 30));
        // The position is pulled back on screen with a 10 px minimum on the left and top edges.
        // Example: screen width 800, width 300, requested x 600 gives min(800-300-18, 600) = 482,
        // so x is 482.
        final int x = Math.max(10,
                Math.min(screenWidth - width - 18,
                        requestedX));
        final int y = Math.max(10,
                Math.min(screenHeight - height - 20,
                        requestedY));

        final Rectangle bounds = new Rectangle(x, y, width, height);
        // Drawing happens on a copy of the graphics, so the clip set here does not leak into the
        // caller's context. The finally block disposes the copy even if painting throws.
        final Graphics2D clipped
                = (Graphics2D) g.create();

        try {
            clipped.clip(bounds);
            drawCachedLayout(clipped, layout, text,
                    screenWidth, x, y, accent);

            // Runs only when the panel was cut short. The opaque strip hides partly drawn lines
            // and carries a one-line hint instead.
            if (height < layout.height) {
                clipped.setColor(PANEL_TOP);
                clipped.fillRect(x, y + height - 28,
                        width, 28);
                clipped.setFont(
                        UiTheme.scaledFont(TAG_FONT));
                clipped.setColor(TAG_TEXT);

                String summary
                        = "Additional details extend below this preview";
                // Reads the last keycap line of the raw text. A line such as "@keycap|E|Inspect…"
                // splits into key "E" and a label starting with "Inspect", which yields "E — Open
                // item inspector". Any other label keeps the generic hint.
                int actionIndex = text.lastIndexOf("\n@keycap|");

                if (actionIndex >= 0) {
                    String[] parts = text
                            .substring(actionIndex + "\n@keycap|".length())
                            .split("\\|", 2);

                    if (parts.length == 2
                            && parts[1].startsWith("Inspect")) {
                        summary = parts[0]
                                + " \u2014 Open item inspector";
                    }
                }

                clipped.drawString(fitText(clipped,
                        summary, width - 24),
                        x + 12, y + height - 9);
            }
        } finally {
            clipped.dispose();
        }

        return bounds;
    }

    /**
     * Returns the unclamped layout size at origin 0,0. Blank text gives an empty rectangle rather
     * than null, unlike draw and drawAt.
     */
    static Rectangle measure(Graphics2D g, String text,
            int screenWidth) {
        if (text == null || text.isBlank()) {
            return new Rectangle();
        }

        TooltipLayout layout
                = layout(g, text, screenWidth);
        return new Rectangle(0, 0,
                layout.width, layout.height);
    }

    /**
     * Only a cache miss calls createLayout. That call measures with the graphics passed on that
     * call, and later hits reuse those measurements.
     */
    private static TooltipLayout layout(Graphics2D g,
            String text, int screenWidth) {
        LayoutCacheKey key = new LayoutCacheKey(text,
                screenWidth, AccessibilitySettings.version());
        return LAYOUT_CACHE.getOrCreate(key, ()
                -> createLayout(g, text, screenWidth));
    }

    /**
     * Computes fonts, paddings and wrapped lines, then sizes the panel to its widest line. It also
     * sets the body font on the given graphics and leaves it set.
     */
    private static TooltipLayout createLayout(Graphics2D g,
            String text, int screenWidth) {
        Font body = UiTheme.scaledFont(BODY_FONT);
        Font section = UiTheme.scaledFont(SECTION_FONT);
        Font title = UiTheme.scaledFont(TITLE_FONT);

        // The line height scales with text size but never drops below 24. For example, a scale of
        // 1.25 gives round(30.0), so 30 px.
        int lineHeight = Math.max(24,
                (int) Math.round(24.0 * UiTheme.textScale()));
        int paddingX = 16;
        // The top padding fits the title's ascent plus 12 px, so the first baseline clears the
        // panel's top edge.
        int paddingTop = g.getFontMetrics(title).getAscent() + 12;
        int paddingBottom = 14;

        // Content is at most 430 px wide and at least 32 px. A 1280 px screen gives 430, and a 300
        // px screen gives 300-68 = 232.
        int maxContentWidth = Math.max(32,
                Math.min(430, screenWidth - 68));
        g.setFont(body);
        List<String> lines = wrapLines(text,
                g.getFontMetrics(), g.getFontMetrics(title),
                maxContentWidth);

        int width = 0;

        for (int i = 0; i < lines.size(); i++) {
            width = Math.max(width,
                    displayWidth(g, lines.get(i),
                            i == 0 ? title : body,
                            section, maxContentWidth));
        }

        // Adds 16 px of padding on each side, but never exceeds the screen width minus 36. The
        // height then sums the top padding, 14 px of bottom padding, one lineHeight per wrapped
        // line and 8 extra px.
        width = Math.min(screenWidth - 36,
                width + paddingX * 2);

        int height = paddingTop + paddingBottom
                + lines.size() * lineHeight + 8;

        return new TooltipLayout(lines, body,
                section, title, lineHeight,
                paddingX, paddingTop,
                paddingBottom, width, height);
    }

    static int layoutCacheSize() {
        return LAYOUT_CACHE.size();
    }

    private static void drawCachedLayout(Graphics2D g,
            TooltipLayout layout, String text,
            int screenWidth, int x, int y,
            Color accent) {
        BufferedImage image = cachedRenderImage(layout,
                text, screenWidth, accent);
        g.drawImage(image, x, y, null);
    }

    /**
     * The image is 8 px wider and 10 px taller than the panel. This leaves room for the drop
     * shadow, which drawLayout offsets by 6 px right and 8 px down.
     */
    private static BufferedImage cachedRenderImage(
            TooltipLayout layout, String text,
            int screenWidth, Color accent) {
        int accentRgb = accent.getRGB();
        int imageWidth = layout.width + 8;
        int imageHeight = layout.height + 10;

        // The image size is part of the key, alongside the text, screen width, accent RGB and
        // accessibility version. A panel painted at one size is not reused at another.
        RenderCacheKey key = new RenderCacheKey(text,
                screenWidth, accentRgb, imageWidth,
                imageHeight, AccessibilitySettings.version());

        return RENDER_CACHE.getOrCreate(key, ()
                -> createRenderImage(layout,
                        imageWidth, imageHeight, accent));
    }

    /**
     * Paints the layout at origin 0,0 into a fresh image from RenderImageFactory.translucent.
     * Quality hints are applied before any drawing, and the graphics is disposed before the image
     * is returned for caching.
     */
    private static BufferedImage createRenderImage(
            TooltipLayout layout, int imageWidth,
            int imageHeight, Color accent) {
        BufferedImage image = RenderImageFactory
                .translucent(imageWidth, imageHeight);
        Graphics2D g = image.createGraphics();

        RenderQualityHints.apply(g);
        drawLayout(g, layout, 0, 0, accent);
        g.dispose();
        return image;
    }

    /**
     * Draws the panel background, then dispatches each wrapped line by its marker. Body line i has
     * its baseline at paddingTop + i * lineHeight. The order of the else-if checks matters: a line
     * is handled by the first marker test that matches it, and isSectionLine is tested only after
     * every @ marker.
     */
    private static void drawLayout(Graphics2D g,
            TooltipLayout layout, int x, int y,
            Color accent) {
        int width = layout.width;
        int height = layout.height;

        // The layers go in order: shadow offset by (6, 8), gradient body, translucent accent
        // header band, diagonal white sheen over that band, inner border inset by 5 px, and a 2 px
        // accent outline. The 2 px stroke stays set for every later line drawing on this graphics.
        g.setColor(SHADOW_COLOR);
        g.fillRoundRect(x + 6, y + 8, width, height, 9, 9);

        g.setPaint(new GradientPaint(x, y, PANEL_TOP,
                x, y + height, PANEL_BOTTOM));
        g.fillRoundRect(x, y, width, height, 8, 8);

        // The header band covers the title and its rule, at paddingTop + 12 px. It is capped at
        // height - 8 so a very short panel never gets a band taller than itself.
        int accentHeight = Math.min(
                layout.paddingTop + 12,
                height - 8
        );

        g.setColor(new Color(accent.getRed(),
                accent.getGreen(), accent.getBlue(), 54));
        g.fillRoundRect(x + 4, y + 4,
                width - 8, accentHeight, 6, 6);

        g.setPaint(new GradientPaint(x + 4, y + 4,
                WHITE_SHEEN,
                x + width, y + 4 + accentHeight,
                TRANSPARENT_BLACK));
        g.fillRoundRect(x + 4, y + 4,
                width - 8, accentHeight, 6, 6);

        g.setColor(INNER_BORDER);
        g.drawRoundRect(x + 5, y + 5,
                width - 10, height - 10, 6, 6);

        g.setColor(new Color(accent.getRed(),
                accent.getGreen(), accent.getBlue(), 175));
        g.setStroke(new BasicStroke(2F));
        g.drawRoundRect(x, y, width, height, 8, 8);

        int lineY = y + layout.paddingTop;
        for (int i = 0; i < layout.lines.size(); i++) {
            String line = layout.lines.get(i);

            if (i == 0) {
                // The title is white with a dark outline, and an accent rule is drawn 7 px below
                // its baseline.
                drawOutlinedString(g, fitText(g, line,
                        width - layout.paddingX * 2),
                        x + layout.paddingX, lineY,
                        layout.titleFont, Color.WHITE,
                        new Color(0, 0, 0, 180));
                g.setColor(new Color(accent.getRed(),
                        accent.getGreen(), accent.getBlue(), 155));
                g.drawLine(x + layout.paddingX, lineY + 7,
                        x + width - layout.paddingX, lineY + 7);
            } else {
                g.setFont(layout.bodyFont);
                g.setColor(lineColor(line, accent));
                int textY = lineY + i * layout.lineHeight;
                // A compare line has the form "@compare|left|right". Its row box starts one font
                // size above the baseline and is one lineHeight tall. A compare line without a
                // second bar draws nothing.
                if (line.startsWith("@compare|")) {
                    String[] parts = line.substring("@compare|".length()).split("\\|", 2);
                    if (parts.length == 2) {
                        ComparisonRowRenderer.draw(g, new Rectangle(
                                x + layout.paddingX, textY - layout.bodyFont.getSize(),
                                width - layout.paddingX * 2, layout.lineHeight), parts[0], parts[1]);
                    }
                } else if (line.startsWith("@stat|")) {
                    String rawStat = line.substring("@stat|".length());
                    // Splits at the last " +" or " -". "Damage +12%" becomes the name "Damage" and
                    // the value "+12%". The value is right-aligned in the section font and colored
                    // by its keywords, and the name is truncated so that 90 px stay free for the
                    // value.
                    final int separator = Math.max(rawStat.lastIndexOf(" +"), rawStat.lastIndexOf(" -"));
                    g.setFont(layout.bodyFont);
                    g.setColor(DEFAULT_LINE);
                    String name = separator < 0 ? rawStat : rawStat.substring(0, separator);
                    String value = separator < 0 ? "" : rawStat.substring(separator + 1);
                    g.drawString(fitText(g, name, width - layout.paddingX * 2 - 90), x + layout.paddingX, textY);
                    g.setColor(statTagColor(rawStat, accent));
                    g.setFont(layout.sectionFont);
                    g.drawString(value, x + width - layout.paddingX - g.getFontMetrics().stringWidth(value), textY);
                } else if (isTagLine(line)) {
                    // The vertical offsets (−15, −17, −9, −12) move each boxed element from the
                    // text baseline up to the top of its box, so the box straddles the baseline
                    // row.
                    drawStatTags(g, line, x + layout.paddingX, textY - 15,
                            width - layout.paddingX * 2, tagAccent(line, accent));
                } else if (isModChipLine(line)) {
                    drawModifierChips(g, line, x + layout.paddingX, textY - 15,
                            width - layout.paddingX * 2, accent);
                } else if (isMetricLine(line)) {
                    drawMetricLine(g, line, x + layout.paddingX, textY - 17,
                            width - layout.paddingX * 2, accent, layout.bodyFont);
                } else if (isDividerLine(line)) {
                    drawTooltipDivider(g, line, x + layout.paddingX, textY - 9,
                            width - layout.paddingX * 2, accent);
                } else if (isKeycapLine(line)) {
                    drawKeycapFooter(g, line, x + layout.paddingX, textY - 12,
                            width - layout.paddingX * 2, accent);
                } else if (isEffectLine(line)) {
                    // Only the first line in a run of consecutive effect lines paints the shared
                    // dark box and the 3 px accent bar. With three effect lines in a row and a
                    // lineHeight of 24, one 72 px box covers all three.
                    if (i == 0 || !isEffectLine(layout.lines.get(i - 1))) {
                        int end = i + 1;
                        while (end < layout.lines.size() && isEffectLine(layout.lines.get(end))) {
                            end++;
                        }
                        final int blockHeight = (end - i) * layout.lineHeight;
                        g.setColor(new Color(24, 35, 46));
                        g.fillRoundRect(x + layout.paddingX - 5, textY - 19,
                                width - layout.paddingX * 2 + 10,
                                blockHeight, 7, 7);
                        g.setColor(accent);
                        g.fillRoundRect(x + layout.paddingX - 5, textY - 19,
                                3, blockHeight, 3, 3);
                    }
                    drawEffectLine(g, line, x + layout.paddingX, textY - 17,
                            width - layout.paddingX * 2, accent, layout.bodyFont);
                } else if (isDetailLine(line)) {
                    drawDetailLine(g, line, x + layout.paddingX, textY - 17,
                            width - layout.paddingX * 2, accent, layout.bodyFont);
                } else if (isSectionLine(line)) {
                    // Section lines get a faint 20 px band tinted with their own line color at
                    // alpha 42. Affix lines then split into a label and a value, and other section
                    // lines are drawn as one outlined string.
                    Color section = lineColor(line, accent);
                    g.setColor(new Color(section.getRed(), section.getGreen(), section.getBlue(), 42));
                    g.fillRoundRect(x + layout.paddingX - 5, textY - 16,
                            width - layout.paddingX * 2 + 10, 20, 5, 5);
                    if (isAffixSectionLine(line)) {
                        drawAffixSectionLine(g, line, x + layout.paddingX, textY,
                                width - layout.paddingX * 2, layout.sectionFont,
                                layout.bodyFont, section);
                    } else {
                        drawOutlinedString(g, fitText(g, line,
                                width - layout.paddingX * 2),
                                x + layout.paddingX, textY,
                                layout.sectionFont, section,
                                new Color(0, 0, 0, 160));
                    }
                } else {
                    // Plain lines use the font and keyword color that were set for every non-title
                    // line at the top of this branch.
                    g.drawString(line, x + layout.paddingX, textY);
                }
            }
        }
    }
    /**
     * Holds the result of createLayout: the wrapped lines with their markers kept, the scaled
     * fonts, the spacing, and the unclamped panel size that drawAt clamps to the screen.
     */
    private static final class TooltipLayout {

        final List<String> lines;
        final Font bodyFont;
        final Font sectionFont;
        final Font titleFont;
        final int lineHeight;
        final int paddingX;
        final int paddingTop;
        final int paddingBottom;
        final int width;
        final int height;

        TooltipLayout(List<String> lines, Font bodyFont, Font sectionFont, Font titleFont,
                int lineHeight, int paddingX, int paddingTop, int paddingBottom, int width, int height) {
            this.lines = lines;
            this.bodyFont = bodyFont;
            this.sectionFont = sectionFont;
            this.titleFont = titleFont;
            this.lineHeight = lineHeight;
            this.paddingX = paddingX;
            this.paddingTop = paddingTop;
            this.paddingBottom = paddingBottom;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Cache key for painted images. equals compares the int fields first and the tooltip string
     * last, and hashCode covers the same six fields, so equal keys always hash alike.
     */
    private static final class RenderCacheKey {

        final String tooltip;
        final int screenWidth;
        final int accentRgb;
        final int imageWidth;
        final int imageHeight;
        final int accessibilityVersion;

        RenderCacheKey(String tooltip, int screenWidth, int accentRgb,
                int imageWidth, int imageHeight,
                int accessibilityVersion) {
            this.tooltip = tooltip;
            this.screenWidth = screenWidth;
            this.accentRgb = accentRgb;
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.accessibilityVersion = accessibilityVersion;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (!(other instanceof RenderCacheKey that)) {
                return false;
            }

            return screenWidth == that.screenWidth
                    && accentRgb == that.accentRgb
                    && imageWidth == that.imageWidth
                    && imageHeight == that.imageHeight
                    && accessibilityVersion == that.accessibilityVersion
                    && tooltip.equals(that.tooltip);
        }

        @Override
        public int hashCode() {
            return Objects.hash(tooltip, screenWidth,
                    accentRgb, imageWidth, imageHeight,
                    accessibilityVersion);
        }
    }
    /**
     * As a record, this key gets equals and hashCode over all three components from the language.
     */
    private record LayoutCacheKey(String tooltip, int screenWidth,
            int accessibilityVersion) {

    }

    private static void drawTexture(Graphics2D g, int x, int y,
            int width, int height, Color accent) {
        Shape oldClip = g.getClip();
        g.setClip(new RoundRectangle2D.Double(x, y, width, height, 8, 8));

        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 16));
        for (int i = -height; i < width + height; i += 20) {
            g.drawLine(x + i, y + height, x + i + height, y);
        }

        g.setColor(new Color(255, 255, 255, 11));
        for (int i = y + 18; i < y + height; i += 30) {
            g.drawLine(x + 10, i, x + width - 10, i);
        }

        g.setPaint(new GradientPaint(x, y, new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 26),
                x + width, y + height, new Color(0, 0, 0, 0)));
        g.fillRoundRect(x + 3, y + 3, width - 6, height - 6, 7, 7);
        g.setClip(oldClip);
    }

    /**
     * Turns raw text into display lines. Blank lines are dropped and each line is trimmed. Stat,
     * compare and metric lines are kept whole. Tag and chip lines are split into chip rows, effect
     * and detail lines are wrapped with their marker re-added, and other lines wrap greedily on
     * words. Section, divider and keycap lines are never wrapped; they are truncated with an
     * ellipsis when drawn.
     */
    private static List<String> wrapLines(String text,
            FontMetrics body, FontMetrics title,
            int maxWidth) {
        List<String> wrapped = new ArrayList<>();
        String[] lines = text.split("\\n");

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty()) {
                continue;
            }
            FontMetrics metrics = i == 0 ? title : body;
            if (line.startsWith("@stat|") || line.startsWith("@compare|")) {
                wrapped.add(line);
                continue;
            }
            if (isTagLine(line)) {
                wrapped.addAll(wrapTagLine(line, maxWidth));
                continue;
            }
            if (isModChipLine(line)) {
                wrapped.addAll(wrapModChipLine(line, maxWidth));
                continue;
            }
            if (isMetricLine(line)) {
                wrapped.add(line);
                continue;
            }
            if (isEffectLine(line)) {
                // Effect and detail lines wrap 20 px narrower than plain lines, which leaves room
                // for their box padding.
                wrapped.addAll(wrapEffectLine(line, metrics, maxWidth - 20));
                continue;
            }
            if (isDetailLine(line)) {
                wrapped.addAll(wrapDetailLine(line, metrics, maxWidth - 20));
                continue;
            }
            if (metrics.stringWidth(line) <= maxWidth
                    || isSectionLine(line)
                    || isDividerLine(line)
                    || isKeycapLine(line)) {
                wrapped.add(line);
                continue;

            }

            String current = "";

            // Uses readableWords, so a single word wider than the line is already cut into pieces.
            // Each greedy line therefore holds at least one piece.
            for (String word : readableWords(line, metrics, maxWidth)) {
                String candidate = current.isEmpty()
                        ? word : current + " " + word;

                if (metrics.stringWidth(candidate) <= maxWidth) {
                    current = candidate;
                } else {
                    if (!current.isEmpty()) {
                        wrapped.add(current);
                    }

                    current = word;
                }
            }

            if (!current.isEmpty()) {
                wrapped.add(current);
            }
        }

        return wrapped;

    }

    /**
     * Section lines are matched by localized prefixes from Text.t plus a few fixed English
     * prefixes. A match makes wrapLines keep the line whole and drawLayout draw it on a tinted
     * band.
     */
    private static boolean isSectionLine(String line) {
        return line.startsWith(Text.t("item.baseRoll") + ":") || isPrefixLine(line) || isSuffixLine(line)
                || line.startsWith(Text.t("item.etch") + " -") || line.startsWith(Text.t("item.total") + ":") || line.startsWith("Unlocked.")
                || line.startsWith("Costs ") || line.startsWith("Locked ") || line.startsWith("Unlocks at level");
    }

    private static boolean isAffixSectionLine(String line) {
        return isPrefixLine(line) || isSuffixLine(line)
                || line.startsWith(Text.t("item.etch") + " -");
    }

    /**
     * A line counts as a prefix line only if it also contains " -". This separates a labelled
     * affix entry from a line that merely begins with the same word.
     */
    private static boolean isPrefixLine(String s) {
        return s.startsWith(Text.t("item.prefix")) && s.contains(" -");
    }

    private static boolean isSuffixLine(String s) {
        return s.startsWith(Text.t("item.suffix")) && s.contains(" -");
    }

    private static boolean isTagLine(String line) {
        return line.startsWith("@base|")
                || line.startsWith("@tags|")
                || line.startsWith("@total|")
                || line.startsWith("@skilltags|");
    }

    private static boolean isModChipLine(String line) {
        return line.startsWith("@modchips|");
    }

    private static boolean isMetricLine(String line) {
        return line.startsWith("@metric|");
    }

    private static boolean isDividerLine(String line) {
        return line.startsWith("@divider|");
    }

    private static boolean isKeycapLine(String line) {
        return line.startsWith("@keycap|");
    }

    private static boolean isEffectLine(String line) {
        return line.startsWith("@effect|");
    }

    private static boolean isDetailLine(String line) {
        return line.startsWith("@detail|");
    }

    private static List<String> wrapTagLine(String line, int maxWidth) {
        return wrapChipLine(line, maxWidth, line.split("\\|")[0]);
    }

    private static List<String> wrapModChipLine(String line, int maxWidth) {
        return wrapChipLine(line, maxWidth, "@modchips");
    }

    private static List<String> wrapChipLine(String line, int maxWidth, String prefix) {
        List<String> wrapped = new ArrayList<>();
        String[] parts = line.split("\\|");
        if (parts.length <= 1) {
            wrapped.add(line);
            return wrapped;
        }
        StringBuilder current = new StringBuilder(prefix);
        int currentWidth = 0;
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            if (part.isBlank()) {
                continue;
            }
            int chipWidth = tagChipWidth(part);
            int nextWidth = currentWidth == 0 ? chipWidth : currentWidth + 6 + chipWidth;
            if (currentWidth > 0 && nextWidth > maxWidth) {
                wrapped.add(current.toString());
                current = new StringBuilder(prefix);
                currentWidth = 0;
            }
            current.append("|").append(part);
            currentWidth = currentWidth == 0 ? chipWidth : currentWidth + 6 + chipWidth;
        }
        // A trailing row is added only if at least one chip was appended after the prefix, so a
        // line made only of blank parts produces no rows.
        if (current.length() > prefix.length()) {
            wrapped.add(current.toString());
        }
        return wrapped;
    }

    /**
     * Splits on single spaces, which drops the empty strings left by repeated spaces. It then cuts
     * any word wider than maxWidth into chunks that each fit. Characters are walked by code point,
     * so a surrogate pair is never split between two chunks.
     */
    private static String[] readableWords(String line,
            FontMetrics metrics, int maxWidth) {
        List<String> words = new ArrayList<>();

        for (String original : line.split(" ")) {
            String chunk = "";
            int index = 0;

            while (index < original.length()) {
                int codePoint = original.codePointAt(index);
                String character = new String(
                        Character.toChars(codePoint));
                index += Character.charCount(codePoint);

                if (!chunk.isEmpty()
                        && metrics.stringWidth(
                                chunk + character) > maxWidth) {
                    words.add(chunk);
                    chunk = "";
                }

                chunk += character;
            }

            if (!chunk.isEmpty()) {
                words.add(chunk);
            }
        }

        return words.toArray(String[]::new);
    }

    private static List<String> wrapEffectLine(String line, FontMetrics metrics, int maxWidth) {
        List<String> wrapped = new ArrayList<>();
        String content = line.substring("@effect|".length()).trim();
        if (content.isBlank()) {
            return wrapped;
        }
        String[] words = readableWords(content, metrics, Math.max(8, maxWidth - 24));
        String current = "";
        int width = Math.max(8, maxWidth - 22);
        for (String word : words) {
            String candidate = current.isEmpty() ? word : current + " " + word;
            if (metrics.stringWidth(candidate) <= width) {
                current = candidate;
            } else {
                if (!current.isEmpty()) {
                    wrapped.add("@effect|" + current);
                }
                current = word;
            }
        }
        if (!current.isEmpty()) {
            wrapped.add("@effect|" + current);
        }
        return wrapped;
    }

    private static List<String> wrapDetailLine(String line, FontMetrics metrics, int maxWidth) {
        List<String> wrapped = new ArrayList<>();
        String content = line.substring("@detail|".length()).trim();
        if (content.isBlank()) {
            return wrapped;
        }
        String[] words = readableWords(content, metrics, Math.max(8, maxWidth - 24));
        String current = "";
        int width = Math.max(120, maxWidth - 24);
        for (String word : words) {
            String candidate = current.isEmpty() ? word : current + " " + word;
            if (metrics.stringWidth(candidate) <= width) {
                current = candidate;
            } else {
                if (!current.isEmpty()) {
                    wrapped.add("@detail|" + current);
                }
                current = word;
            }
        }
        if (!current.isEmpty()) {
            wrapped.add("@detail|" + current);
        }
        return wrapped;
    }

    /**
     * Gives the width a line claims when sizing the panel. Stat, compare, chip, metric, divider,
     * effect and detail lines claim the full content width, so the panel grows to full width
     * whenever one is present. A keycap line claims at most 136 px. An affix line claims its label
     * width, a 6 px gap and its value width.
     */
    private static int displayWidth(Graphics2D g,
            String line, Font body,
            Font section, int maxWidth) {
        if (line.startsWith("@stat|") || line.startsWith("@compare|")) {
            return maxWidth;
        }

        if (isTagLine(line)) {
            return tagLineWidth(g, line, body, maxWidth);
        }

        if (isModChipLine(line) || isMetricLine(line)) {
            return maxWidth;
        }

        if (isDividerLine(line)) {
            return maxWidth;
        }

        if (isKeycapLine(line)) {
            return Math.min(maxWidth, 136);
        }

        if (isEffectLine(line)) {
            return maxWidth;
        }

        if (isDetailLine(line)) {
            return maxWidth;
        }

        if (isAffixSectionLine(line)) {
            int separator = line.indexOf(':');
            if (separator > 0) {
                FontMetrics labelMetrics = g.getFontMetrics(section);
                FontMetrics valueMetrics = g.getFontMetrics(body);
                String label = line.substring(0, separator + 1);
                String value = line.substring(separator + 1).trim();
                return Math.min(maxWidth,
                        labelMetrics.stringWidth(label)
                        + 6 + valueMetrics.stringWidth(value));
            }
        }

        FontMetrics metrics = g.getFontMetrics(body);

        return metrics.stringWidth(line);
    }

    /**
     * Sums each non-blank chip as its text width in TAG_FONT plus 22 px, and adds a 6 px gap
     * before every part after the first. The total is capped at maxWidth. The method also sets
     * TAG_FONT on g.
     */
    private static int tagLineWidth(Graphics2D g, String line, Font body, int maxWidth) {
        String[] parts = line.split("\\|");
        int width = 0;
        g.setFont(TAG_FONT);
        FontMetrics metrics = g.getFontMetrics();
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].isBlank()) {
                continue;
            }
            width += metrics.stringWidth(parts[i]) + 22;
            if (i > 1) {
                width += 6;
            }
        }
        return Math.min(maxWidth, width);
    }

    /**
     * A font-independent estimate of 8 px per character plus 20 px, capped at 160 px, which label
     * lengths of 18 characters or more reach. wrapChipLine uses it to decide where rows break.
     */
    private static int tagChipWidth(String label) {
        return Math.min(label.length() * 8 + 20, 160);
    }

    /**
     * Draws the text up to and including the first colon as an outlined label. The trimmed rest is
     * drawn 7 px after it in the value font and the same color, truncated to the remaining width
     * but given at least 12 px. Without a colon the whole line is drawn as one outlined label.
     */
    private static void drawAffixSectionLine(Graphics2D g,
            String line, int x, int y,
            int maxWidth, Font labelFont,
            Font valueFont, Color accent) {
        int separator = line.indexOf(':');
        if (separator < 0) {
            drawOutlinedString(g, fitText(g, line, maxWidth), x, y,
                    labelFont, accent, new Color(0, 0, 0, 160));
            return;
        }
        String label = line.substring(0, separator + 1);
        String value = line.substring(separator + 1).trim();
        g.setFont(labelFont);
        FontMetrics labelMetrics = g.getFontMetrics();
        String fittedLabel = fitText(g, label, maxWidth);
        drawOutlinedString(g, fittedLabel, x, y, labelFont, accent, new Color(0, 0, 0, 160));
        int valueX = x + labelMetrics.stringWidth(fittedLabel) + 7;
        int valueWidth = Math.max(12, maxWidth - (valueX - x));
        g.setFont(valueFont);
        g.setColor(accent);
        g.drawString(fitText(g, value, valueWidth), valueX, y);
    }

    /**
     * Lays out chips left to right, each its text width plus 20 px. A chip may shrink to the
     * remaining room, but never below 36 px, and drawing stops at the first chip that would cross
     * the right edge. Each chip takes its tint from its own label's keywords.
     */
    private static void drawStatTags(Graphics2D g, String line,
            int x, int y, int maxWidth, Color accent) {
        String[] parts = line.split("\\|");
        int currentX = x;
        int right = x + maxWidth;
        g.setFont(TAG_FONT);
        FontMetrics metrics = g.getFontMetrics();

        for (int i = 1; i < parts.length; i++) {
            String label = parts[i];
            if (label.isBlank()) {
                continue;
            }
            int width = Math.min(
                    metrics.stringWidth(label) + 20,
                    Math.max(36, right - currentX)
            );
            if (currentX + width > right) {
                break;
            }
            Color tagAccent = statTagColor(label, accent);
            g.setColor(new Color(tagAccent.getRed(), tagAccent.getGreen(), tagAccent.getBlue(), 52));
            g.fillRoundRect(currentX, y, width, 20, 8, 8);
            g.setColor(new Color(tagAccent.getRed(), tagAccent.getGreen(), tagAccent.getBlue(), 168));
            g.drawRoundRect(currentX, y, width, 20, 8, 8);
            drawCenteredText(g, fitText(g, label, width - 12), y + 14,
                    TAG_FONT, TAG_TEXT, currentX, width);
            currentX += width + 6;
        }
    }

    /**
     * A leading "+" marks a chip as beneficial, and it is drawn in its keyword color at higher
     * alpha. A leading "-" is stripped and the chip is drawn in muted gray. A chip with no sign
     * keeps its text but is also drawn muted, since only "+" counts as beneficial.
     */
    private static void drawModifierChips(Graphics2D g, String line,
            int x, int y, int maxWidth, Color accent) {
        String[] parts = line.split("\\|");
        int currentX = x;
        int right = x + maxWidth;
        g.setFont(TAG_FONT);
        FontMetrics metrics = g.getFontMetrics();

        for (int i = 1; i < parts.length; i++) {
            String raw = parts[i];
            if (raw.isBlank()) {
                continue;
            }
            boolean beneficial = raw.startsWith("+");
            String label = raw.startsWith("+") || raw.startsWith("-")
                    ? raw.substring(1)
                    : raw;
            int width = Math.min(
                    metrics.stringWidth(label) + 22,
                    Math.max(42, right - currentX)
            );
            if (currentX + width > right) {
                break;
            }
            Color chipAccent = beneficial
                    ? statTagColor(label, accent)
                    : new Color(118, 128, 138);
            g.setColor(new Color(
                    chipAccent.getRed(),
                    chipAccent.getGreen(),
                    chipAccent.getBlue(),
                    beneficial ? 62 : 28
            ));
            g.fillRoundRect(currentX, y, width, 20, 8, 8);
            g.setColor(new Color(
                    chipAccent.getRed(),
                    chipAccent.getGreen(),
                    chipAccent.getBlue(),
                    beneficial ? 178 : 84
            ));
            g.drawRoundRect(currentX, y, width, 20, 8, 8);
            drawCenteredText(g, fitText(g, label, width - 12), y + 14,
                    TAG_FONT, beneficial ? TAG_TEXT : new Color(165, 174, 182),
                    currentX, width);
            currentX += width + 6;
        }
    }

    private static void drawMetricLine(Graphics2D g, String line,
            int x, int y, int maxWidth, Color accent, Font bodyFont) {
        String[] parts = line.split("\\|");
        if (parts.length < 2) {
            return;
        }
        String label = parts[1].trim();
        g.setColor(new Color(6, 9, 14, 150));
        g.fillRoundRect(x - 3, y, maxWidth + 6, 21, 6, 6);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 92));
        g.drawRoundRect(x - 3, y, maxWidth + 6, 21, 6, 6);

        Font chipFont = new Font("Arial", Font.BOLD, 10);
        g.setFont(chipFont);
        FontMetrics chipMetrics = g.getFontMetrics();
        int right = x + maxWidth - 4;
        List<MetricChip> chips = new ArrayList<>();
        for (int i = 2; i < parts.length; i++) {
            String chip = parts[i].trim();
            if (chip.isBlank()) {
                continue;
            }
            int width = Math.min(chipMetrics.stringWidth(chip) + 14, 96);
            chips.add(new MetricChip(chip, width));
        }
        // Chips are laid out right to left and stop before crowding the label.
        for (int i = chips.size() - 1; i >= 0; i--) {
            // Example: in a 400 px row, right starts at x + 396. Chips of 60 px and 50 px take the
            // spans ending at x + 396 and x + 332 (each followed by a 4 px gap), leaving right at
            // x + 278 for the label. Any chip that would push right below x + 130 stops the loop.
            MetricChip chip = chips.get(i);
            right -= chip.width;
            if (right < x + 130) {
                break;
            }
            Color chipAccent = statTagColor(chip.label, accent);
            g.setColor(new Color(chipAccent.getRed(), chipAccent.getGreen(), chipAccent.getBlue(), 50));
            g.fillRoundRect(right, y + 3, chip.width, 15, 6, 6);
            g.setColor(new Color(chipAccent.getRed(), chipAccent.getGreen(), chipAccent.getBlue(), 150));
            g.drawRoundRect(right, y + 3, chip.width, 15, 6, 6);
            drawCenteredText(g, fitText(g, chip.label, chip.width - 8), y + 14,
                    chipFont, TAG_TEXT, right, chip.width);
            right -= 4;
        }

        g.setFont(bodyFont);
        g.setColor(DEFAULT_LINE);
        // The label gets whatever room the chips left, minus 8 px, but never less than 40 px.
        g.drawString(fitText(g, label, Math.max(40, right - x - 8)), x + 7, y + 15);
    }

    /**
     * Pairs a metric chip's text with its measured width, so the right-to-left pass can place
     * chips without measuring them again.
     */
    private static final class MetricChip {

        final String label;
        final int width;

        MetricChip(String label, int width) {
            this.label = label;
            this.width = width;
        }
    }

    private static void drawTooltipDivider(Graphics2D g, String line,
            int x, int y, int maxWidth, Color accent) {
        String label = line.substring("@divider|".length()).trim();
        int lineY = y + 8;
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 90));
        g.drawLine(x, lineY, x + maxWidth, lineY);

        if (label.isEmpty()) {
            return;
        }

        Font labelFont = new Font("Arial", Font.BOLD, 11);
        g.setFont(labelFont);
        FontMetrics metrics = g.getFontMetrics();
        int width = Math.min(maxWidth - 18,
                Math.max(96, metrics.stringWidth(label) + 22));
        int boxX = x + maxWidth - width;
        g.setColor(PANEL_TOP);
        g.fillRoundRect(boxX, y, width, 18, 7, 7);
        g.setColor(new Color(accent.getRed(), accent.getGreen(),
                accent.getBlue(), 145));
        g.drawRoundRect(boxX, y, width, 18, 7, 7);
        drawCenteredText(g, fitText(g, label, width - 12), y + 13,
                labelFont, TAG_TEXT, boxX, width);
    }

    private static void drawKeycapFooter(Graphics2D g, String line,
            int x, int y, int maxWidth, Color accent) {
        String[] parts = line.split("\\|", 3);
        if (parts.length < 3) {
            return;
        }

        Font keyFont = new Font("Arial", Font.BOLD, 10);
        Font labelFont = new Font("Arial", Font.BOLD, 11);
        g.setFont(keyFont);
        FontMetrics keyMetrics = g.getFontMetrics();
        g.setFont(labelFont);
        FontMetrics labelMetrics = g.getFontMetrics();

        String key = parts[1];
        String label = parts[2];
        int keyWidth = Math.max(34, keyMetrics.stringWidth(key) + 14);
        int chipWidth = Math.min(maxWidth,
                keyWidth + 8 + labelMetrics.stringWidth(label) + 18);
        int chipX = x + maxWidth - chipWidth;

        g.setColor(new Color(0, 0, 0, 92));
        g.fillRoundRect(chipX, y, chipWidth, 20, 7, 7);
        g.setColor(new Color(accent.getRed(), accent.getGreen(),
                accent.getBlue(), 112));
        g.drawRoundRect(chipX, y, chipWidth, 20, 7, 7);

        g.setColor(new Color(6, 9, 14, 215));
        g.fillRoundRect(chipX + 4, y + 3, keyWidth, 14, 5, 5);
        g.setColor(new Color(230, 238, 245, 145));
        g.drawRoundRect(chipX + 4, y + 3, keyWidth, 14, 5, 5);
        drawCenteredText(g, key, y + 14, keyFont,
                Color.WHITE, chipX + 4, keyWidth);

        g.setFont(labelFont);
        g.setColor(TAG_TEXT);
        g.drawString(fitText(g, label,
                Math.max(12, chipWidth - keyWidth - 16)),
                chipX + keyWidth + 12, y + 14);
    }

    /**
     * The text is truncated before numbers are matched, so coloring applies to the visible text,
     * including any trailing "...". The empty check is needed because
     * AttributedString.addAttribute rejects a string of length 0.
     */
    private static void drawEffectLine(Graphics2D g, String line,
            int x, int y, int maxWidth, Color accent, Font bodyFont) {
        String text = line.substring("@effect|".length()).trim();

        g.setFont(bodyFont);
        g.setColor(DEFAULT_LINE);

        text = fitText(g, text, maxWidth - 16);
        if (text.isEmpty()) {
            return;
        }

        AttributedString value
                = new AttributedString(text);

        value.addAttribute(TextAttribute.FONT,
                bodyFont);
        value.addAttribute(TextAttribute.FOREGROUND,
                DEFAULT_LINE);

        Matcher matcher
                = EFFECT_NUMBERS.matcher(text);

        while (matcher.find()) {
            value.addAttribute(TextAttribute.FOREGROUND,
                    accent, matcher.start(), matcher.end());
        }

        // Here y is the top of the row, so adding the body font's ascent puts the baseline just
        // inside the effect box.
        g.drawString(value.getIterator(),
                x + 7,
                y + g.getFontMetrics().getAscent());
    }

    /**
     * Draws the same dark 21 px box as a metric line, with the text in the default color and
     * truncated to 10 px less than the row.
     */
    private static void drawDetailLine(Graphics2D g, String line,
            int x, int y, int maxWidth, Color accent, Font bodyFont) {
        String content = line.substring("@detail|".length()).trim();
        g.setColor(new Color(6, 9, 14, 150));
        g.fillRoundRect(x - 3, y, maxWidth + 6, 21, 6, 6);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 92));
        g.drawRoundRect(x - 3, y, maxWidth + 6, 21, 6, 6);
        g.setFont(bodyFont);
        g.setColor(DEFAULT_LINE);
        g.drawString(fitText(g, content, maxWidth - 10), x + 7, y + 15);
    }

    private static Color tagAccent(String line, Color accent) {
        if (line.startsWith("@base|")) {
            return new Color(185, 205, 225);
        }
        if (line.startsWith("@total|")) {
            return new Color(106, 214, 143);
        }
        if (line.startsWith("@skilltags|")) {
            return new Color(174, 138, 255);
        }
        return accent;
    }

    /**
     * Returns the color of the first keyword group the label contains, so the order of the checks
     * decides ties. "Physical Crit" matches the Physical group before Crit and comes out orange.
     * English keywords are checked first, then localized Text.t names, and a label that matches
     * nothing gets the accent.
     */
    private static Color statTagColor(String label, Color accent) {
        if (label.contains("Physical") || label.contains("Projectile")
                || label.contains("Fork") || label.contains("Chain")
                || label.contains("Pierce") || label.contains("Razor")) {
            return new Color(255, 172, 132);
        }
        if (label.contains("Crit") || label.contains("Rift")
                || label.contains("Pull") || label.contains("Burst")
                || label.contains("Echo") || label.contains("Nova")
                || label.contains("Phase")) {
            return new Color(190, 150, 255);
        }
        if (label.contains("Magic") || label.contains("Viral")
                || label.contains("Poison") || label.contains("Venom")
                || label.contains("DoT") || label.contains("Wave")) {
            return new Color(174, 138, 255);
        }
        if (label.contains("Leech") || label.contains("Heal")
                || label.contains("Regen") || label.contains("Defense")
                || label.contains("Reduction") || label.contains("Shield")
                || label.contains("Negate") || label.contains("Absorb")
                || label.contains("Barrier") || label.contains("Aura")
                || label.contains("Zone") || label.contains("Aegis")) {
            return new Color(106, 214, 143);
        }
        if (label.contains("Mobility") || label.contains("Blink")
                || label.contains("Cooldown") || label.contains("Move Speed")) {
            return new Color(111, 224, 255);
        }
        if (label.contains("Sunder") || label.contains("Mark")
                || label.contains("Slow") || label.contains("Find")) {
            return new Color(247, 205, 92);
        }
        if (label.contains(Text.t("item.stat.shape"))) {
            return new Color(106, 214, 143);
        }
        if (label.contains(Text.t("item.stat.color")) || label.contains(Text.t("item.stat.cooldown"))) {
            return new Color(111, 224, 255);
        }
        if (label.contains(Text.t("item.stat.physical")) || label.contains(Text.t("item.stat.magic"))) {
            return new Color(255, 172, 132);
        }
        if (label.contains(Text.t("item.stat.moveSpeed"))) {
            return new Color(247, 205, 92);
        }
        return accent;
    }

    /**
     * Affix lines take their color from affixLineColor. Base-roll and total headings have fixed
     * colors. Other lines use the first keyword match, and a line with no match gets DEFAULT_LINE.
     * "Shape" is matched in any letter case, but most other keywords only with their exact
     * capitals.
     */
    private static Color lineColor(String line, Color accent) {
        if (isPrefixLine(line)) {
            return affixLineColor(line, accent);
        }
        if (isSuffixLine(line)) {
            return affixLineColor(line, accent);
        }
        if (line.startsWith(Text.t("item.etch") + " -")) {
            return affixLineColor(line, accent);
        }
        if (line.startsWith(Text.t("item.baseRoll") + ":")) {
            return new Color(185, 205, 225);
        }
        if (line.startsWith(Text.t("item.total") + ":")) {
            return new Color(106, 214, 143);
        }
        if (line.contains("Damage") || line.contains("Phys") || line.contains("Magic")) {
            return new Color(255, 185, 145);
        }
        if (line.contains("Cooldown") || line.contains("Color") || line.contains("Flow")) {
            return new Color(135, 205, 255);
        }
        final String lower = line.toLowerCase(Locale.ROOT);
        if (line.contains("Shape") || lower.contains("shape")
                || lower.contains("leech") || line.contains("Duration") || line.contains("Knockback")) {
            return new Color(150, 226, 168);
        }
        if (line.startsWith("Unlocks") || line.startsWith("Locked")) {
            return new Color(170, 178, 188);
        }
        if (line.startsWith("Unlocked")) {
            return new Color(106, 214, 143);
        }
        if (line.startsWith("Costs")) {
            return new Color(247, 205, 92);
        }
        return DEFAULT_LINE;
    }

    /**
     * Matches lowercase keywords, first match wins. Defensive words are checked before "damage",
     * so "Reduces incoming damage" is green rather than orange, and any "phys" or "damage" line is
     * orange before magic words are checked.
     */
    private static Color affixLineColor(String line, Color accent) {
        final String lower = line.toLowerCase(Locale.ROOT);
        if (lower.contains("shield") || lower.contains("reduction")
                || lower.contains("defense") || lower.contains("regen")
                || lower.contains("leech") || lower.contains("incoming damage")) {
            return new Color(106, 214, 143);
        }
        if (lower.contains("physical") || lower.contains("phys") || lower.contains("damage")) {
            return new Color(255, 172, 132);
        }
        if (lower.contains("magic") || lower.contains("viral")
                || lower.contains("poison") || lower.contains("venom")) {
            return new Color(174, 138, 255);
        }
        if (lower.contains("shape")) {
            return new Color(106, 214, 143);
        }
        if (lower.contains("color") || lower.contains("cooldown") || lower.contains("flow")) {
            return new Color(111, 224, 255);
        }
        if (lower.contains("move") || lower.contains("speed") || lower.contains("sunder")
                || lower.contains("slow") || lower.contains("find")) {
            return new Color(247, 205, 92);
        }
        if (lower.contains("echo") || lower.contains("crit") || lower.contains("rift") || lower.contains("phase")) {
            return new Color(190, 150, 255);
        }
        return accent;
    }

    /**
     * Measures with whatever font is currently set on g, so callers set the font before calling.
     * Text that is too wide loses one char at a time until it fits with "..." appended. If even
     * "..." plus one char does not fit, only "..." is returned.
     */
    private static String fitText(Graphics2D g,
            String text, int maxWidth) {
        FontMetrics metrics = g.getFontMetrics();

        if (metrics.stringWidth(text)
                <= maxWidth) {
            return text;
        }

        String ellipsis = "...";
        int end = text.length();

        while (end > 0
                && metrics.stringWidth(text.substring(0, end) + ellipsis)
                > maxWidth) {
            end--;
        }

        return end <= 0
                ? ellipsis
                : text.substring(0, end) + ellipsis;
    }

    /**
     * Centres the text within a box of the given width starting at x. The font and color are left
     * set on g afterwards.
     */
    private static void drawCenteredText(Graphics2D g, String text, int y, Font font, Color color, int x, int maxWidth) {
        g.setFont(font);
        g.setColor(color);
        int width = g.getFontMetrics().stringWidth(text);
        int drawX = x + (maxWidth - width) / 2;
        g.drawString(text, drawX, y);
    }

    /**
     * Draws the outline at four 1 px offsets before the fill, so the fill sits on top and the
     * outline shows only around the glyph edges.
     */
    private static void drawOutlinedString(Graphics2D g, String text, int x, int y, Font font, Color fill, Color outline) {
        g.setFont(font);
        g.setColor(outline);
        g.drawString(text, x - 1, y);
        g.drawString(text, x + 1, y);
        g.drawString(text, x, y - 1);
        g.drawString(text, x, y + 1);
        g.setColor(fill);
        g.drawString(text, x, y);
    }

    /**
     * A modal panel that shows one or three tooltip texts as tabs. It is opened for a context
     * string and closed by Escape, F2, the X zone, or a click outside it. Its bounds and header
     * sizes are recomputed on every draw, and press and scroll rely on those values.
     */
    static final class Inspector {

        /**
         * The context identifies which item the views belong to. views is null whenever the panel
         * is closed, and every method treats null as closed.
         */
        private String context = "", title = "";
        private String[] views;
        private Color accent;
        private int tab, scroll, maxScroll;
        /**
         * These starting heights are used only until the first draw replaces them with values
         * taken from font metrics.
         */
        private int titleHeight = 35, headerHeight = 74, footerHeight = 43;
        private Rectangle bounds = new Rectangle(), viewport = new Rectangle();
        /**
         * positioned becomes true after the first draw, so later draws keep the current, possibly
         * dragged, location instead of re-centring.
         */
        private boolean positioned, dragging;
        private int dragOffsetX, dragOffsetY;

        void release() {
            dragging = false;
        }

        /**
         * Moves the panel while a title-bar drag is active. The stored offsets keep the grab point
         * under the cursor, and draw clamps the result back inside the canvas.
         */
        void dragTo(int x, int y) {
            if (views == null || !dragging) {
                return;
            }
            bounds.setLocation(x - dragOffsetX, y - dragOffsetY);
        }

        /**
         * Besides answering, this closes the panel whenever the context changes. A caller that
         * passes a new context hides a panel opened for another item.
         */
        boolean visible(String newContext) {
            if (!context.equals(newContext)) {
                views = null;
            }
            return views != null;
        }

        /**
         * Resets to the first tab and the top of the scroll range, and ends any drag. The title is
         * the first line of the description.
         */
        void open(String newContext, String description,
                String comparison, String breakdown, Color newAccent) {
            release();
            context = newContext;
            title = description.split("\n", 2)[0];
            views = new String[]{description, comparison, breakdown};
            accent = newAccent;
            tab = 0;
            scroll = 0;
        }

        /**
         * Reuses open for the shared resets, then replaces the three-view array with one view.
         * Draw then shows a single tab.
         */
        void openSingle(String newContext, String text,
                Color newAccent) {
            open(newContext, text, text, text, newAccent);
            views = new String[]{text};
        }

        boolean contains(int mouseX, int mouseY) {
            return views != null && bounds.contains(mouseX, mouseY);
        }

        /**
         * True only when the same context is open in single-view mode with identical text. Callers
         * can use this to tell a panel showing this exact text from one showing other content.
         */
        boolean showsSingle(String newContext, String text) {
            return context.equals(newContext)
                    && views != null && views.length == 1
                    && views[0].equals(text);
        }

        void close() {
            views = null;
            release();
        }

        /**
         * Clamps the index into the valid tab range, or to 0 when closed. maxScroll is zeroed, so
         * scrolling is blocked until the next draw measures the new view.
         */
        void selectView(int index) {
            tab = Math.max(0, Math.min(
                    views == null ? 0 : views.length - 1,
                    index));
            scroll = 0;
            maxScroll = 0;
        }

        /**
         * Consumes every key while open, even unmapped ones. Tab or Right moves forward and
         * Shift+Tab or Left moves back, wrapping through floorMod; with three views, going back
         * from tab 0 gives tab 2. Up, Down, Page Up and Page Down scroll by 120 px.
         */
        boolean key(int key, boolean shiftPressed) {
            if (views == null) {
                return false;
            }

            if (key == KeyEvent.VK_ESCAPE || key == KeyEvent.VK_F2) {
                close();
            } else if (key == KeyEvent.VK_TAB || key == KeyEvent.VK_RIGHT
                    || key == KeyEvent.VK_LEFT) {
                int direction = shiftPressed || key == KeyEvent.VK_LEFT
                        ? -1 : 1;
                tab = Math.floorMod(tab + direction,
                        views.length);
                scroll = 0;
            } else if (key == KeyEvent.VK_HOME) {
                scroll = 0;
            } else if (key == KeyEvent.VK_END) {
                scroll = maxScroll;
            } else if (key == KeyEvent.VK_PAGE_UP
                    || key == KeyEvent.VK_UP) {
                scroll(-120);
            } else if (key == KeyEvent.VK_PAGE_DOWN
                    || key == KeyEvent.VK_DOWN) {
                scroll(120);
            }

            return true;
        }

        /**
         * Keeps scroll within 0..maxScroll, which is the value from the last draw.
         */
        void scroll(int amount) {
            scroll = Math.max(0, Math.min(maxScroll,
                    scroll + amount));
        }

        /**
         * The title bar splits into a 50 px close zone at the right and a drag handle. The tab
         * strip maps x to a tab through the same (width − 50) / views.length formula that draw
         * uses. The footer scrolls up on its left half and down on its right. A click outside
         * closes the panel and still reports the event as handled.
         */
        boolean press(int mouseX, int mouseY) {
            if (views == null) {
                return false;
            }

            if (!bounds.contains(mouseX, mouseY)) {
                close();
                return true;
            }

            if (mouseY < bounds.y + titleHeight
                    && mouseX >= bounds.x + bounds.width - 50) {
                close();
            } else if (mouseY < bounds.y + titleHeight) {
                dragging = true;
                dragOffsetX = mouseX - bounds.x;
                dragOffsetY = mouseY - bounds.y;
            } else if (mouseY >= bounds.y + titleHeight
                    && mouseY < bounds.y + headerHeight) {
                int width = (bounds.width - 50)
                        / views.length;
                tab = Math.min(views.length - 1,
                        Math.max(0,
                                (mouseX - bounds.x) / width));
                scroll = 0;
            } else if (mouseY >= bounds.y
                    + bounds.height - footerHeight) {
                scroll(mouseX < bounds.getCenterX()
                        ? -120 : 120);
            }

            return true;
        }

        private static final WorkspaceNavigationRenderer NAVIGATION
                = new WorkspaceNavigationRenderer();

        /**
         * Recomputes the bounds, header metrics and viewport, then draws the frame, the tabs, the
         * laid-out view clipped to the viewport, a scrollbar, and a footer with up, position and
         * down labels.
         */
        void draw(Graphics2D g, int canvasWidth,
                int canvasHeight) {
            if (views == null) {
                return;
            }

            // On a 1280×720 canvas the panel is 580 wide and max(100, 590) = 590 tall. The first
            // draw centres it at x (1280−580)/2 = 350 and y 24. Every draw clamps it to a 12 px
            // canvas margin.
            int panelWidth = Math.min(580,
                    canvasWidth - 24);
            int panelHeight = Math.max(100,
                    (int) (canvasHeight * 0.82));
            int x = positioned
                    ? bounds.x
                    : Math.max(12, (canvasWidth - panelWidth) / 2);
            int y = positioned ? bounds.y : 24;

            bounds = new Rectangle(
                    Math.max(12,
                            Math.min(canvasWidth - panelWidth - 12, x)),
                    Math.max(12,
                            Math.min(canvasHeight - panelHeight - 12, y)),
                    panelWidth,
                    panelHeight
            );
            positioned = true;

            Font titleFont = UiTheme.scaledFont(TITLE_FONT);
            Font tabFont = UiTheme.scaledFont(TAG_FONT);
            titleHeight = g.getFontMetrics(titleFont).getHeight() + 16;
            headerHeight = titleHeight + g.getFontMetrics(tabFont).getHeight() + 24;
            footerHeight = g.getFontMetrics(tabFont).getHeight() + 24;
            viewport = new Rectangle(
                    bounds.x + 12,
                    bounds.y + headerHeight,
                    bounds.width - 24,
                    Math.max(1, bounds.height - headerHeight - footerHeight)
            );

            g.setColor(new Color(3, 7, 12, 235));
            g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 10, 10);
            g.setColor(accent);
            g.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 10, 10);

            String[] tabs = views.length == 1
                    ? new String[]{Text.t("inspector.details")}
                    : new String[]{Text.t("inspector.overview"),
                Text.t("inspector.compare"),
                Text.t("inspector.construction")};

            // A 580 px panel gives (580−50)/3 = 176 px per tab. The 50 px at the right stay free
            // for the close "X".
            int tabWidth = (bounds.width - 50) / views.length;

            g.setFont(titleFont);
            g.drawString(fitText(g, title, bounds.width - 190), bounds.x + 12, bounds.y + 12 + g.getFontMetrics().getAscent());
            g.setFont(UiTheme.scaledFont(TAG_FONT));
            g.drawString(Text.t("inspector.move"), bounds.x + bounds.width - 174, bounds.y + 27);
            for (int index = 0; index < views.length; index++) {
                NAVIGATION.drawCollectionButton(g,
                        new Rectangle(bounds.x + 6 + index * tabWidth,
                                bounds.y + titleHeight + 2, tabWidth - 8,
                                headerHeight - titleHeight - 6),
                        tabs[index], index == tab
                        ? UiControlState.SELECTED : UiControlState.IDLE,
                        accent);
            }
            g.setColor(TAG_TEXT);
            g.drawString("X", bounds.x + bounds.width - 30, bounds.y + 27);

            // Lays the view out as if the screen were 28 px wider than the viewport. With
            // createLayout's 36 px cap, the panel ends up at most 8 px narrower than the viewport,
            // so it fits with room for the scrollbar.
            TooltipLayout layout = layout(g, views[tab], viewport.width + 28);
            // maxScroll comes from the layout height minus the viewport height. The current scroll
            // is clamped to it, which keeps the position valid after a tab switch or a resize.
            maxScroll = Math.max(0, layout.height - viewport.height);
            scroll = Math.min(scroll, maxScroll);

            Graphics2D clipped = (Graphics2D) g.create();
            try {
                clipped.clip(viewport);
                // Centres the panel horizontally in the viewport and shifts it up by scroll. The
                // clip hides whatever falls outside the viewport.
                drawCachedLayout(clipped, layout, views[tab],
                        viewport.width + 28,
                        viewport.x + (viewport.width - layout.width) / 2,
                        viewport.y - scroll, accent);
            } finally {
                clipped.dispose();
            }

            g.setFont(UiTheme.scaledFont(TAG_FONT));
            g.setColor(TAG_TEXT);
            g.drawString(fitText(g, Text.t("inspector.up"), bounds.width / 3 - 24),
            bounds.x + 16, bounds.y + bounds.height - 16);
            // Shows an "all" label when the view fits, an "end" label at the bottom, and otherwise
            // a percentage: scroll 300 of 600 gives "50%".
            String position = maxScroll == 0 ? Text.t("inspector.all")
                    : scroll == maxScroll ? Text.t("inspector.end")
                    : Math.round(scroll * 100.0 / maxScroll) + "%";
            if (maxScroll > 0) {
                // The thumb height is proportional to the visible fraction, with a minimum of 24
                // px. With a 400 px viewport and a 1000 px layout it is 160 px. At scroll 300 of
                // 600 its top sits (400−160)·300/600 = 120 px down the track.
                int maxThumbHeight = Math.max(24, viewport.height * viewport.height / layout.height);
                int thumbX = viewport.x + viewport.width - 5;
                g.setColor(new Color(80, 98, 113));
                g.fillRoundRect(thumbX, viewport.y, 4, viewport.height, 3, 3);
                g.setColor(accent);
                g.fillRoundRect(thumbX, viewport.y
                        + (viewport.height - maxThumbHeight) * scroll / maxScroll,
                        4, maxThumbHeight, 3, 3);
            }
            g.drawString(fitText(g, position, bounds.width / 3 - 24),
                    bounds.x + bounds.width / 3 + 12, bounds.y + bounds.height - 16);
            g.drawString(fitText(g, Text.t("inspector.down"), bounds.width / 3 - 24),
                    bounds.x + bounds.width * 2 / 3 + 12, bounds.y + bounds.height - 16);
        }
    }
}
