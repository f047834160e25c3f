/*
 * Lays out, draws and hit-tests the cards of a stacked notice overlay. layout measures a card: an
 * optional title, up to two wrapped message lines, an optional key-and-prompt hint row, an
 * optional action button and a dismiss row. Its height drives both stackBounds, which places the
 * cards through the HUD layout service, and renderImage, which paints one card into a cached
 * translucent image that draw blends in at an alpha. stackBounds must run before hitAt, because it
 * records the workspace, scale, notices and card rectangles that hitAt matches clicks against.
 */
import dev.branolio.cache.RenderCache;
import dev.branolio.ui.NotificationHudLayoutService;
import dev.branolio.ui.UiTheme;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

final class ContextualNotificationRenderer {

    /**
     * Vertical gap below the dismiss row, and between the dismiss row and the action button.
     * layout, dismissBounds and actionBounds all add it, so the measured height and the drawn rows
     * line up.
     */
    private static final int DISMISS_GAP = 12;

    private final NotificationHudLayoutService stackLayout = new NotificationHudLayoutService();
    /**
     * The cache is given 64 and this budget of 2,000 × 4,000 = 8,000,000 pixels.
     */
    private static final long IMAGE_CACHE_PIXEL_BUDGET = 2_000L * 4_000L;
    private final RenderCache<String, BufferedImage> imageCache = new RenderCache<>(
            "contextualNotificationImageCache", 64, IMAGE_CACHE_PIXEL_BUDGET);

    /**
     * Card-local pixel positions. titleBaseline is 0 when the title is blank and hintY is -1 when
     * there is no hint row. lines holds every wrapped line, though at most two are drawn.
     */
    record Layout(int titleBaseline, int messageBaseline, int lineHeight, int hintY, int height, List<String> lines) {
    }

    Layout layout(Graphics2D g, int width, ContextualNotificationService.Notice notice) {
        // Measures on a copy, so the setFont calls below leave the caller's font alone; the copy
        // is disposed in finally.
        Graphics2D graphics = (Graphics2D) g.create();
        try {
            int y = 12;
            int titleBaseline = 0;
            if (!notice.title().isBlank()) {
                graphics.setFont(UiTheme.LABEL);
                titleBaseline = y + graphics.getFontMetrics().getAscent();
                // Moves down by the title's height plus 7 pixels of spacing before the message.
                y += graphics.getFontMetrics().getHeight() + 7;
            }
            graphics.setFont(UiTheme.BODY_STRONG);
            int lineHeight = graphics.getFontMetrics().getHeight() + 4;
            // Text is drawn from x 36 with 22 pixels kept on the right, hence width - 58. The
            // floor of 1 keeps a very narrow card wrapping one character at a time rather than at
            // a zero width.
            List<String> lines = wrappedLines(graphics, notice.message(), Math.max(1, width - 58));
            int messageBaseline = y + graphics.getFontMetrics().getAscent();
            // Only the first two lines take room, so a four-line message still adds 2 *
            // lineHeight; renderImage ends the second line with an ellipsis.
            y += Math.min(2, lines.size()) * lineHeight;
            int hintY = -1;
            // The hint row exists when either the key text or the prompt is set. Its height is at
            // least 22 scaled by the text scale, or the label font height if that is larger.
            if (!notice.keyText().isBlank() || !notice.prompt().isBlank()) {
                hintY = y + 7;
                graphics.setFont(UiTheme.LABEL);
                int hintHeight = Math.max((int) Math.round(22.0 * UiTheme.textScale()), graphics.getFontMetrics().getHeight());
                y = hintY + hintHeight + 4;
            }
            // The bottom holds the dismiss row and, with an action link, the action button, each
            // with its gap. dismissBounds and actionBounds measure up from this same bottom edge.
            int height = y + DISMISS_GAP + dismissHeight()
                    + (notice.actionLink() == null ? 0 : actionHeight() + DISMISS_GAP);
            return new Layout(titleBaseline, messageBaseline, lineHeight, hintY, height, lines);
        } finally {
            graphics.dispose();
        }
    }

    /**
     * Falls back to 46 when there is no graphics context or notice to measure with.
     */
    int preferredHeight(Graphics2D g, int width, ContextualNotificationService.Notice notice) {
        return g == null || notice == null ? 46 : layout(g, width, notice).height();
    }

    private static int dismissHeight() {
        // At least 26 pixels, or the label font size plus 14 when that is larger.
        return Math.max(26, UiTheme.LABEL.getSize() + 14);
    }

    static Rectangle dismissBounds(Rectangle bounds, ContextualNotificationService.Notice notice) {
        // The row is anchored to the card's bottom: above the gap, and also above the action
        // button and its gap when there is a link. For example, a 150-high card with no action and
        // a 26-high row puts it at 150 - 12 - 26 = 112. It is inset 36 on the left and 18 on the
        // right.
        int actionHeight = notice.actionLink() == null ? 0 : actionHeight() + DISMISS_GAP;
        return new Rectangle(bounds.x + 36,
                bounds.y + bounds.height - DISMISS_GAP - actionHeight - dismissHeight(),
                Math.max(0, bounds.width - 54), dismissHeight());
    }

    private static int actionHeight() {
        return Math.max(28, UiTheme.BODY_STRONG.getSize() + 14);
    }

    static Rectangle actionBounds(Rectangle bounds) {
        // The bottom-most row, one gap above the card's bottom edge. It does not check for an
        // action link; callers do.
        int height = actionHeight();
        return new Rectangle(bounds.x + 36,
                bounds.y + bounds.height - height - DISMISS_GAP,
                Math.max(0, bounds.width - 54), height);
    }

    List<Rectangle> stackBounds(Graphics2D g, Rectangle workspace, int width, int gap, int top,
            double width01, List<ContextualNotificationService.VisibleNotice> notices) {
        // Saves the inputs hitAt needs to undo the scaling. A non-positive width01 is stored as
        // 1.0, so hitAt never divides by zero.
        lastWorkspace = new Rectangle(workspace);
        lastScale = width01 > 0 ? width01 : 1.0;
        lastNotices = List.copyOf(notices);
        List<Integer> heights = new ArrayList<>(notices.size());
        for (ContextualNotificationService.VisibleNotice notice : notices) {
            // Each card is measured at the fixed width 430, whatever width is passed.
            heights.add(preferredHeight(g, 430, notice.notice()));
        }
        // Passes the same 430 and 7 that the loop below uses for card width and spacing.
        NotificationHudLayoutService.StackLayout layout = stackLayout.stack(
                workspace, width, gap, 430, 7, top, heights, width01);
        List<Rectangle> bounds = new ArrayList<>(notices.size());
        int y = layout.y();
        // Cards run downward from the computed origin with 7 pixels between them; heights 120 and
        // 90 starting at y 40 give cards at 40 and 167.
        for (int height : heights) {
            bounds.add(new Rectangle(layout.x(), y, 430, height));
            y += height + 7;
        }
        lastBounds = List.copyOf(bounds);
        return bounds;
    }

    /** The part of a drawn notice a click lands on. */
    enum Part { CARD, DISMISS, ACTION }

    record Hit(ContextualNotificationService.Notice notice, Part part) {
    }

    // The stack last laid out by stackBounds, kept so a click can be matched to what was drawn.
    private List<ContextualNotificationService.VisibleNotice> lastNotices = List.of();
    private List<Rectangle> lastBounds = List.of();
    private Rectangle lastWorkspace = new Rectangle();
    private double lastScale = 1.0;

    /**
     * The notice under a point of the last drawn stack, or null. The stack is drawn scaled about
     * the workspace centre by the scale stackBounds was given, so the point is mapped back through
     * that scale before it is tested against the cards and their action and dismiss rows.
     */
    Hit hitAt(int x, int y) {
        // Example: with the workspace centre at x 640 and scale 0.8, a click at 720 maps to 640 +
        // 80 / 0.8 = 740.
        int px = (int) Math.floor(lastWorkspace.getCenterX() + (x - lastWorkspace.getCenterX()) / lastScale);
        int py = (int) Math.floor(lastWorkspace.getCenterY() + (y - lastWorkspace.getCenterY()) / lastScale);
        // The first card containing the point wins. Inside it, the action button is tested before
        // the dismiss row, and only when the notice has a link; anywhere else on the card is CARD.
        for (int index = 0; index < lastBounds.size() && index < lastNotices.size(); index++) {
            Rectangle card = lastBounds.get(index);
            if (!card.contains(px, py)) continue;
            ContextualNotificationService.Notice notice = lastNotices.get(index).notice();
            if (notice.actionLink() != null && actionBounds(card).contains(px, py)) return new Hit(notice, Part.ACTION);
            return new Hit(notice, dismissBounds(card, notice).contains(px, py) ? Part.DISMISS : Part.CARD);
        }
        return null;
    }

    void draw(Graphics2D g, Rectangle bounds, ContextualNotificationService.Notice notice, Color color, double alpha) {
        // Returns without drawing on any null argument or a non-positive alpha. Alpha above 1 is
        // clamped to 1, and the previous composite is restored afterwards.
        if (g == null || bounds == null || notice == null || color == null || alpha <= 0) {
            return;
        }
        BufferedImage image = image(bounds.width, bounds.height, notice, color);
        Composite previous = g.getComposite();
        g.setComposite(AlphaComposite.SrcOver.derive((float) Math.max(0, Math.min(1, alpha))));
        g.drawImage(image, bounds.x, bounds.y, null);
        g.setComposite(previous);
    }

    private BufferedImage image(int width, int height,
                                ContextualNotificationService.Notice notice, Color color) {
        // The key holds everything that changes the pixels, including the accessibility version
        // and text scale, so a settings change renders a new image instead of reusing an old one.
        // Context and visibility are left out because renderImage does not draw them.
        String key = width + "x" + height + "|" + notice.title() + "|" + notice.message()
                + "|" + notice.keyText() + "|" + notice.prompt() + "|" + notice.category()
                + "|" + color.getRGB() + "|action=" + notice.actionLink()
                + "|access=" + AccessibilitySettings.version() + "|text=" + UiTheme.textScale();
        return imageCache.getOrCreate(key, () -> renderImage(width, height, notice, color));
    }

    private BufferedImage renderImage(int width, int height,
                                      ContextualNotificationService.Notice notice, Color color) {
        BufferedImage image = RenderImageFactory.translucent(width, height);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        // Paints in order: surface, category marker centred at x 17, title, message, hint row,
        // dismiss label, then action button.
        Color accent = NotificationChromeRenderer.categoryAccent(notice.category(), color);
        NotificationChromeRenderer.drawSurface(g, new Rectangle(0, 0, width, height), accent,
                NotificationChromeRenderer.Kind.NOTICE);
        NotificationChromeRenderer.drawCategoryMarker(g, 17, height / 2, accent, notice.category());
        // Measures with the image's own graphics, so the wrapped lines match the fonts drawn here.
        Layout layout = layout(g, width, notice);
        if (layout.titleBaseline() > 0) {
            g.setFont(UiTheme.LABEL);
            g.setColor(NotificationChromeRenderer.titleColor(accent));
            g.drawString(fit(g, notice.title(), width - 58), 36, layout.titleBaseline());
        }
        g.setFont(UiTheme.BODY_STRONG);
        g.setColor(NotificationChromeRenderer.bodyColor());
        for (int index = 0; index < Math.min(2, layout.lines().size()); index++) {
            String line = layout.lines().get(index);
            // When more than two lines exist, "..." is appended to the second and the result
            // refitted, which trims it until the ellipsis fits.
            if (index == 1 && layout.lines().size() > 2) {
                line = fit(g, line + "...", width - 58);
            }
            g.drawString(line, 36, layout.messageBaseline() + index * layout.lineHeight());
        }
        if (layout.hintY() >= 0) {
            int x = 36;
            if (!notice.keyText().isBlank()) {
                // The keycap may take a third of the card, clamped to 24..120; a 430-wide card
                // gives 143, so 120.
                int keycapMaxWidth = Math.max(24, Math.min(120, width / 3));
                BufferedImage key = ActionKeycapRenderer.sprite(notice.keyText(), keycapMaxWidth, accent);
                g.drawImage(key, x, layout.hintY(), null);
                x += key.getWidth() + 8;
            }
            g.setFont(UiTheme.LABEL);
            g.setColor(UiTheme.TEXT_SECONDARY);
            // The prompt starts 8 pixels after the keycap, or at 36 without one, and is fitted to
            // what remains less an 18-pixel right margin.
            g.drawString(fit(g, notice.prompt(), Math.max(1, width - x - 18)), x,
                    layout.hintY() + g.getFontMetrics().getAscent() + 3);
        }
        // Rows are recomputed from an image-local rectangle with the same helpers hitAt uses, so
        // the drawn rows and the click zones coincide.
        Rectangle dismiss = dismissBounds(new Rectangle(0, 0, width, height), notice);
        g.setFont(UiTheme.LABEL);
        g.setColor(accent);
        g.drawString(fit(g, Text.t("notification.dismiss"), dismiss.width), dismiss.x,
                dismiss.y + g.getFontMetrics().getAscent() + 4);
        if (notice.actionLink() != null) {
            Rectangle action = actionBounds(new Rectangle(0, 0, width, height));
            // Translucent accent fill at alpha 48 behind the outlined button.
            g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 48));
            g.fillRoundRect(action.x, action.y, action.width, action.height, 6, 6);
            g.setColor(accent);
            g.drawRoundRect(action.x, action.y, action.width, action.height, 6, 6);
            g.setFont(UiTheme.BODY_STRONG);
            // Vertical centring: half the leftover height above the font, then the ascent gives
            // the baseline.
            drawCentered(g, fit(g, notice.actionLink().label(), action.width - 16), action.x, action.width,
                    action.y + (action.height - g.getFontMetrics().getHeight()) / 2
                            + g.getFontMetrics().getAscent(), NotificationChromeRenderer.bodyColor());
        }
        g.dispose();
        return image;
    }

    private static void drawCentered(Graphics2D g, String text, int x, int width,
                                     int baseline, Color color) {
        g.setColor(color);
        // Text wider than the area starts at x, because the centring offset is clamped at 0.
        g.drawString(text, x + Math.max(0, (width - g.getFontMetrics().stringWidth(text)) / 2), baseline);
    }

    /**
     * Returns the text unchanged if it fits. Otherwise it drops characters from the end until the
     * prefix fits in maxWidth less the ellipsis width, then appends "..."; if nothing fits, the
     * result is just "...".
     */
    private static String fit(Graphics2D g, String text, int maxWidth) {
        if (g.getFontMetrics().stringWidth(text) <= maxWidth) return text;
        String ellipsis = "...";
        int width = Math.max(0, maxWidth - g.getFontMetrics().stringWidth(ellipsis));
        int end = text.length();
        while (end > 0 && g.getFontMetrics().stringWidth(text.substring(0, end)) > width) {
            end--;
        }
        return text.substring(0, end) + ellipsis;
    }

    private static List<String> wrappedLines(Graphics2D g, String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        // The -1 limit keeps trailing empty paragraphs. A blank paragraph becomes one empty line,
        // and the rest are broken by LineBreakMeasurer in the current font, so callers always get
        // at least one line.
        for (String paragraph : text.split("\\n", -1)) {
            if (paragraph.isBlank()) {
                lines.add("");
                continue;
            }
            AttributedString attributed = new AttributedString(paragraph);
            attributed.addAttribute(TextAttribute.FONT, g.getFont());
            LineBreakMeasurer measurer = new LineBreakMeasurer(
                    attributed.getIterator(), g.getFontRenderContext());
            while (measurer.getPosition() < paragraph.length()) {
                int start = measurer.getPosition();
                measurer.nextLayout(Math.max(1, maxWidth));
                lines.add(paragraph.substring(start, measurer.getPosition()));
            }
        }
        if (lines.isEmpty()) lines.add("");
        return lines;
    }
}
