/*
 * Static helpers used by rendering code, with no state of their own: Graphics2D drawing of chips,
 * glyphs, cursors, textures and outlined or centred text, plus shape geometry, colour arithmetic,
 * text fitting and wrapping, label lookups and small layout sums. Many drawing methods change the
 * colour, stroke, paint or font of the passed Graphics2D and leave it changed, so callers should
 * set their own before the next draw. Some do restore: drawCursorTriangle draws on a copy,
 * drawImageWithAlpha puts the composite back and tutorialNotificationBodyLineCount puts the font
 * back. The text-measuring methods use whatever font is already set on the Graphics2D.
 */
import dev.branolio.ui.UiTheme;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class PresentationSupport {
    private PresentationSupport() {
    }

    static String cleanDamageLabel(String value, String fallback) {
        // The fallback is returned as given, with no trimming; only a real label is trimmed, so "
        // Fire " becomes "Fire".
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    static boolean isExtendedChoice(int choice) {
        // True for exactly fourteen fixed choice codes and false for every other value.
        return choice == 18 || choice == 38
            || choice == 39 || choice == 41
                || choice == 53
            || choice == 54 || choice == 42
                || choice == 43
            || choice == 44
            || choice == 45 || choice == 48
                || choice == 49
            || choice == 50
            || choice == 51;
    }

    static void configureVirtualCanvasTransform(Graphics2D g2) {
        double scale = SoftwarePresentationSettings.renderScale();
        // A scale of 1 or more, or one within 0.001 below 1, leaves the transform untouched, so
        // this only ever shrinks the canvas.
        if (scale < 0.999) {
            g2.scale(scale, scale);
        }
    }

    static Rectangle shapeConfirmColumn(Rectangle confirm, int column) {
        // Margin and gap grow with width but have floors. At width 1200 the margin is 62 and the
        // gap is 50, giving columnW (1200-124-100)/3 = 325, and column 1 starts at x+437.
        int sideMargin = Math.max(56, (int) Math.round(confirm.width * 0.052));
        int gap = Math.max(36, (int) Math.round(confirm.width * 0.042));
        int columnW = (confirm.width - sideMargin * 2 - gap * 2) / 3;
        return new Rectangle(confirm.x + sideMargin + column * (columnW + gap), confirm.y, columnW, confirm.height);
    }

    static void drawShapeTransitionTexture(Graphics2D g2, ShapeChoice shape, Color color, double t, int cx, int cy) {
        g2.setStroke(new BasicStroke(3.0f));
        // Every branch centres its pattern 26 px above cy. t drives the motion: squares grow
        // linearly with t, circle radii peak at t=0.5 through sin(t·π), and rays turn 0.28 rad per
        // unit of t.
        if (shape == ShapeChoice.SQUARE) {
            for (int i = 0; i < 9; i++) {
                int radius = 120 + i * 58 + (int) (t * 34);
                // Alpha fades with each ring, from 118 down to 38 at i=8.
                int alpha = Math.max(18, 118 - i * 10);
                g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
                g2.drawRect(cx - radius / 2, cy - radius / 2 - 26, radius, radius);
            }
        } else if (shape == ShapeChoice.CIRCLE) {
            for (int i = 0; i < 11; i++) {
                int radius = 60 + i * 42 + (int) (Math.sin(t * Math.PI) * 28);
                int alpha = Math.max(16, 126 - i * 9);
                g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
                g2.drawOval(cx - radius, cy - radius - 26, radius * 2, radius * 2);
            }
        } else {
            int rays = 14;
            for (int i = 0; i < rays; i++) {
                double angle = -Math.PI / 2 + i * Math.PI * 2 / rays + t * 0.28;
                int inner = 74;
                // Ray lengths cycle 360, 402, 444 across consecutive rays.
                int outer = 360 + (i % 3) * 42;
                int x1 = cx + (int) (Math.cos(angle) * inner);
                int y1 = cy - 26 + (int) (Math.sin(angle) * inner);
                int x2 = cx + (int) (Math.cos(angle) * outer);
                int y2 = cy - 26 + (int) (Math.sin(angle) * outer);
                g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 98));
                g2.drawLine(x1, y1, x2, y2);
            }
        }
    }

    static void drawFloorTypeChip(Graphics2D g2, int x, int y, int width, String label, Color color, boolean gate) {
        // The chip is a fixed 24 px tall. Its outline and icon use whatever stroke is already set.
        g2.setColor(UiTheme.withAlpha(UiTheme.SURFACE_LOW, 190));
        g2.fillRoundRect(x, y, width, 24, 8, 8);
        g2.setColor(UiTheme.withAlpha(color, 115));
        g2.drawRoundRect(x, y, width, 24, 8, 8);
        // A gate chip gets a circle with a cross through it; any other chip gets a downward
        // triangle.
        if (gate) {
            g2.drawOval(x + 7, y + 7, 9, 9);
            g2.drawLine(x + 11, y + 5, x + 11, y + 18);
            g2.drawLine(x + 5, y + 11, x + 18, y + 11);
        } else {
            g2.fillPolygon(new int[]{x + 6, x + 17, x + 11}, new int[]{y + 8, y + 8, y + 17}, 3);
        }
        g2.setFont(UiTheme.CAPTION);
        g2.setColor(UiTheme.TEXT_SECONDARY);
        g2.drawString(label, x + 23, y + 16);
    }

    static Color alpha(Color color, int alpha) {
        // Clamping keeps the Color constructor from throwing on an alpha outside 0–255, so 300
        // becomes 255 and -5 becomes 0.
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(0, Math.min(255, alpha)));
    }

    static void drawSimpleVenomChain(Graphics2D g2, VenomChainEffect effect, int x1, int y1, int x2, int y2, int alpha, int frame) {
        g2.setStroke(new BasicStroke(4.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // The wide dark underlay takes a quarter of alpha, floored at 18. The coloured line is
        // drawn with alpha itself, which must already be within 0–255.
        g2.setColor(new Color(16, 4, 24, Math.max(18, alpha / 4)));
        g2.drawLine(x1, y1, x2, y2);
        g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.setColor(new Color(effect.color.getRed(), effect.color.getGreen(), effect.color.getBlue(), alpha));
        g2.drawLine(x1, y1, x2, y2);
        // The endpoint diamond is drawn only when frame is a multiple of 4, so it blinks from
        // frame to frame.
        if (frame % 4 != 0) {
            return;
        }
        int hs = 6;
        Polygon diamond = new Polygon();
        diamond.addPoint(x2, y2 - hs);
        diamond.addPoint(x2 + hs, y2);
        diamond.addPoint(x2, y2 + hs);
        diamond.addPoint(x2 - hs, y2);
        g2.setColor(new Color(174, 116, 255, Math.min(130, alpha)));
        g2.fillPolygon(diamond);
    }

    static String rectKey(Rectangle r) {
        // Produces "x,y,width,height", so any two rectangles with equal bounds share one key.
        return r.x + "," + r.y + "," + r.width + "," + r.height;
    }

    static void drawMapInstrumentGlyph(Graphics2D g2, int x, int y, Color color) {
        // Draws a 20×20 tile: a faint fill, an open five-segment outline and a centre dot.
        g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 38));
        g2.fillRect(x, y, 20, 20);
        g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 205));
        g2.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.drawLine(x + 3, y + 4, x + 9, y + 2);
        g2.drawLine(x + 9, y + 2, x + 15, y + 7);
        g2.drawLine(x + 15, y + 7, x + 17, y + 16);
        g2.drawLine(x + 17, y + 16, x + 10, y + 18);
        g2.drawLine(x + 10, y + 18, x + 4, y + 12);
        g2.fillOval(x + 7, y + 7, 6, 6);
    }

    static String progressKeyHintLabel() {
        return Text.t("keyhint.achievements");
    }

    static int hudTextPx(int basePx) {
        // The rounded result is floored at 1, so a tiny text scale never yields a zero or negative
        // pixel size.
        return Math.max(1, (int) Math.round(basePx * UiTheme.textScale()));
    }

    static java.awt.Font denseUiFont(java.awt.Font font) {
        // Growth is capped at 1.15 times but shrinking is not, and the result never drops below 8
        // pt. For example, 12 pt at a text scale of 1.5 gives 13.8 pt.
        double scale = Math.min(1.15, UiTheme.textScale());
        return font.deriveFont(Math.max(8.0f, (float) (font.getSize2D() * scale)));
    }

    static void drawCenteredActionKeycap(Graphics2D g2, String label, int x, int y, int width, Color color, int keySize) {
        // The key size is raised to at least 26. The sprite is centred horizontally in width, with
        // its top at y.
        BufferedImage sprite = ActionKeycapRenderer.sprite(label, Math.max(26, keySize), color);
        g2.drawImage(sprite, x + width / 2 - sprite.getWidth() / 2, y, null);
    }

    static String bloomRotationLabel(int rotation) {
        // floorMod wraps negative rotations too: -1 maps to 3 ("Rot") and 5 maps to 1 ("Growth").
        return switch (Math.floorMod(rotation, 4)) {
            case 0 -> "Seed";
            case 1 -> "Growth";
            case 2 -> "Flower";
            default -> "Rot";
        };
    }

    static Color bloomRotationHudColor(int rotation) {
        // Uses the same index mapping as bloomRotationLabel, so each label has a matching colour.
        return switch (Math.floorMod(rotation, 4)) {
            case 0 -> new Color(132, 231, 188);
            case 1 -> new Color(170, 236, 230);
            case 2 -> new Color(247, 226, 142);
            default -> new Color(176, 214, 128);
        };
    }

    static String colorKey(Color color) {
        // getRGB includes alpha in the top byte, so colours that differ only in alpha get
        // different keys; opaque white gives "ffffffff".
        return Integer.toHexString(color.getRGB());
    }

    static String opacityLabel(int index, int thirds, int halves, int full) {
        int[] values = {thirds, halves, full};
        // The index is clamped to 0–2, so index 7 shows the full value and -1 shows the thirds
        // value.
        return values[Math.max(0, Math.min(values.length - 1, index))] + "%";
    }

    static String intensityLabel(int value) {
        // Step 0 is off, 1 is reduced and 2 is full; other steps clamp to the nearest one.
        return stepLabel(value, "options.intensity.off", "options.intensity.reduced", "options.intensity.full");
    }

    /** The word of a stepped option's step, from its own keys in step order; out-of-range steps take the nearest word. */
    static String stepLabel(int step, String... keys) {
        return Text.t(keys[Math.max(0, Math.min(keys.length - 1, step))]);
    }

    static void drawCursorTriangle(Graphics2D g2, double px, double py, double size, double angle, Color color, boolean priority) {
        // Works on a copy so that the translate and rotate below never reach the caller's
        // Graphics2D; the copy is disposed at the end.
        Graphics2D cursor = (Graphics2D) g2.create();
        cursor.translate(px, py);
        cursor.rotate(angle);
        Polygon triangle = new Polygon();
        // The tip is at the origin, which is (px, py) after the translate, so the pointer's
        // hotspot is the tip.
        triangle.addPoint(0, 0);
        triangle.addPoint((int) Math.round(size * 0.48), (int) Math.round(size * 1.42));
        triangle.addPoint((int) Math.round(size * 0.88), (int) Math.round(size * 0.78));
        // A priority cursor gets a darker shadow; otherwise the shadow is no more opaque than the
        // cursor colour, capped at 60.
        cursor.setColor(new Color(0, 0, 0, priority ? 105 : Math.min(60, color.getAlpha())));
        // The shadow is drawn offset by (3, 4), then the offset is undone so the body lands
        // exactly on the tip.
        cursor.translate(3, 4);
        cursor.fillPolygon(triangle);
        cursor.translate(-3, -4);
        cursor.setColor(color);
        cursor.fillPolygon(triangle);
        if (priority) {
            cursor.setColor(new Color(245, 248, 255, 210));
            cursor.setStroke(new BasicStroke(2.0f));
            cursor.drawPolygon(triangle);
            cursor.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 72));
            cursor.fillOval(-8, -8, 16, 16);
        }
        cursor.dispose();
    }

    static String sizeLabel(int option) {
        // Four steps, 0 to 3; anything outside that range clamps to small or largest.
        return stepLabel(option, "options.size.small", "options.size.standard", "options.size.large", "options.size.largest");
    }

    static String[] emptyTooltips(int n) {
        String[] tips = new String[n];
        // Every entry starts as the empty string, not null. A negative n throws
        // NegativeArraySizeException.
        Arrays.fill(tips, "");
        return tips;
    }

    static void drawColorHudChromeTexture(Graphics2D g2, Rectangle r) {
        java.awt.Paint oldPaint = g2.getPaint();
        // A vertical gradient, light at the top and dark at the bottom, fills the rectangle inset
        // by 2 px.
        g2.setPaint(new GradientPaint(r.x, r.y, new Color(255, 255, 255, 26), r.x, r.y + r.height, new Color(0, 0, 0, 42)));
        g2.fillRoundRect(r.x + 2, r.y + 2, r.width - 4, r.height - 4, 10, 10);
        g2.setPaint(oldPaint);
        g2.setColor(new Color(255, 255, 255, 18));
        // Faint vertical lines every 8 px, kept away from the edges.
        for (int x = r.x + 8; x < r.x + r.width - 6; x += 8) {
            g2.drawLine(x, r.y + 4, x, r.y + r.height - 5);
        }
    }

    static void drawHeaderTagShell(Graphics2D g2, int x, int y, int width, Color accent) {
        g2.setColor(new Color(5, 8, 13, 192));
        g2.fillRoundRect(x, y, width, 22, 8, 8);
        g2.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 160));
        g2.drawRoundRect(x, y, width, 22, 8, 8);
    }

    static Color blendColor(Color a, Color b, double t) {
        // t is clamped to 0–1 before mixing, so overshooting animations stop at a or b. Blending
        // black to opaque white at t=0.25 gives channels of round(63.75) = 64.
        double clamped = Math.max(0, Math.min(1, t));
        int r = (int) Math.round(a.getRed() * (1 - clamped) + b.getRed() * clamped);
        int g = (int) Math.round(a.getGreen() * (1 - clamped) + b.getGreen() * clamped);
        int blue = (int) Math.round(a.getBlue() * (1 - clamped) + b.getBlue() * clamped);
        int alpha = (int) Math.round(a.getAlpha() * (1 - clamped) + b.getAlpha() * clamped);
        return new Color(r, g, blue, alpha);
    }

    static Shape regularPolygon(int cx, int cy, double radius, int sides, double rotation) {
        Path2D path = new Path2D.Double();
        for (int k = 0; k < sides; k++) {
            // The first vertex sits at the angle rotation, and the others are spaced evenly around
            // the circle.
            double angle = rotation + Math.PI * 2 * k / sides;
            double px = cx + Math.cos(angle) * radius;
            double py = cy + Math.sin(angle) * radius;
            if (k == 0) {
                path.moveTo(px, py);
            } else {
                path.lineTo(px, py);
            }
        }
        path.closePath();
        return path;
    }

    static Shape starPolygon(int cx, int cy, double outerRadius, double innerRadius, int points) {
        Path2D path = new Path2D.Double();
        // Makes 2·points vertices, alternating outer and inner radius. The first (outer) vertex
        // points straight up, and the angle step is π/points, which is 36° for a five-point star.
        for (int k = 0; k < points * 2; k++) {
            double radius = k % 2 == 0 ? outerRadius : innerRadius;
            double angle = -Math.PI / 2 + Math.PI * k / points;
            double px = cx + Math.cos(angle) * radius;
            double py = cy + Math.sin(angle) * radius;
            if (k == 0) {
                path.moveTo(px, py);
            } else {
                path.lineTo(px, py);
            }
        }
        path.closePath();
        return path;
    }

    static void drawMaterialCountChip(Graphics2D g2, int type, int amount, int x, int y, int width, int height, Color color) {
        g2.setColor(new Color(5, 8, 13, 170));
        g2.fillRoundRect(x, y, width, height, 7, 7);
        g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 130));
        g2.setStroke(new BasicStroke(1.0f));
        g2.drawRoundRect(x, y, width, height, 7, 7);
        // The icon is centred vertically at x+13. The count's baseline is a fixed y+16 whatever
        // the height.
        CraftingMaterialIconRenderer.draw(g2, type, x + 13, y + height / 2, 7, color);
        g2.setFont(new Font("Arial", Font.BOLD, 10));
        g2.setColor(new Color(238, 244, 250));
        g2.drawString(String.valueOf(amount), x + 24, y + 16);
    }

    static void drawHeldModDimMask(Graphics2D g2, Rectangle slot) {
        g2.setColor(new Color(4, 7, 12, 118));
        // Inset by 2 px so the slot's own border shows around the mask.
        g2.fillRoundRect(slot.x + 2, slot.y + 2, slot.width - 4, slot.height - 4, 8, 8);
        g2.setColor(new Color(116, 126, 138, 56));
        g2.drawRoundRect(slot.x + 2, slot.y + 2, slot.width - 4, slot.height - 4, 8, 8);
    }

    static boolean shouldDrawPanelTexture() {
        return true;
    }

    static Color eliteModifierBadgeColor(String name) {
        // Names must match exactly, case-sensitively, and must not be null. Any other name gets
        // the neutral grey.
        if (name.equals("Dense") || name.equals("Tess")) {
            return new Color(132, 231, 188);
        }
        if (name.equals("Swift")) {
            return new Color(111, 224, 255);
        }
        if (name.equals("Vol") || name.equals("Spark")) {
            return new Color(255, 142, 116);
        }
        if (name.equals("Ray")) {
            return new Color(104, 218, 255);
        }
        if (name.equals("Hungry") || name.equals("Ruin")) {
            return new Color(184, 142, 255);
        }
        if (name.equals("Hoard") || name.equals("Learn")) {
            return new Color(247, 205, 92);
        }
        return new Color(198, 211, 226);
    }

    static void drawImageWithAlpha(Graphics2D g2, BufferedImage image, int x, int y, float alpha) {
        if (image == null) {
            return;
        }
        Composite oldComposite = g2.getComposite();
        // alpha must be within 0–1, since AlphaComposite.getInstance rejects other values. The old
        // composite is restored after the draw.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        g2.drawImage(image, x, y, null);
        g2.setComposite(oldComposite);
    }

    static void drawCenteredText(Graphics2D g2, String text, int y, java.awt.Font font, Color color, int panelX, int panelW) {
        g2.setFont(font);
        g2.setColor(color);
        FontMetrics fm = g2.getFontMetrics();
        // Text wider than panelW gets a negative offset and starts left of panelX.
        g2.drawString(text, panelX + (panelW - fm.stringWidth(text)) / 2, y);
    }

    static void drawOutlinedString(Graphics2D g2, String text, int x, int y, java.awt.Font font, Color fill, Color outline) {
        g2.setFont(font);
        g2.setColor(outline);
        // Four copies offset by 1 px in each direction form the outline; the fill is drawn last so
        // it sits on top.
        g2.drawString(text, x - 1, y);
        g2.drawString(text, x + 1, y);
        g2.drawString(text, x, y - 1);
        g2.drawString(text, x, y + 1);
        g2.setColor(fill);
        g2.drawString(text, x, y);
    }

    static String fitText(Graphics2D g2, String text, int maxWidth) {
        FontMetrics fm = g2.getFontMetrics();
        if (fm.stringWidth(text) <= maxWidth) return text;
        String trimmed = text;
        // Drops one character at a time until text plus "..." fits. It stops at three characters,
        // so very narrow widths can still return a string wider than maxWidth.
        while (trimmed.length() > 3 && fm.stringWidth(trimmed + "...") > maxWidth) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed + "...";
    }

    static List<String> wrappedTextLines(Graphics2D g2, String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isBlank()) return lines;
        FontMetrics fm = g2.getFontMetrics();
        // Wraps greedily, word by word, using the current font. A single word wider than maxWidth
        // gets its own line and is never split. Null or blank text gives an empty list.
        String[] words = text.split("\\s+");
        String current = "";
        for (String word : words) {
            String candidate = current.isEmpty() ? word : current + " " + word;
            if (fm.stringWidth(candidate) <= maxWidth) {
                current = candidate;
            } else {
                if (!current.isEmpty()) lines.add(current);
                current = word;
            }
        }
        if (!current.isEmpty()) lines.add(current);
        return lines;
    }

    static int tooltipSlotIndex(String kind, String prefix) {
        // Only the prefix's length is used, not its content: the characters after it, up to the
        // next ':', are parsed. With prefix "slot:", "slot:3:ctrl" gives 3. Non-numeric text gives
        // -1, and a kind shorter than the prefix makes substring throw.
        int start = prefix.length();
        int end = kind.indexOf(':', start);
        String value = end >= 0 ? kind.substring(start, end) : kind.substring(start);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String tooltipDelayIdentity(String kind) {
        if (kind == null) return "";
        // Both suffixes are five characters long, so one length strips either; "slot:3:base" and
        // "slot:3:ctrl" both become "slot:3" and share one delay identity.
        if (kind.endsWith(":ctrl") || kind.endsWith(":base")) {
            return kind.substring(0, kind.length() - ":ctrl".length());
        }
        return kind;
    }

    static java.awt.GraphicsDevice[] fullscreenDevices() {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // In a headless environment getScreenDevices throws HeadlessException.
        return env.getScreenDevices();
    }

    static void flushDisplayImage(BufferedImage image) {
        if (image != null) image.flush();
    }

    static String titleCaseIdentifier(String raw) {
        // Null becomes "Unknown". Empty parts from repeated underscores are skipped, so
        // "FIRE__BOLT" gives "Fire Bolt".
        String[] parts = (raw == null ? "unknown" : raw.toLowerCase(Locale.ROOT)).split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }

    static void prewarmKeystoneFeedbackSprites() {
        Color mint = new Color(132, 231, 188);
        FloatingTextSystem.prewarm("Mycelium", mint, FloatingTextStyle.KEYWORD);
        FloatingTextSystem.prewarm("Fungal x10", mint, FloatingTextStyle.KEYWORD);
        FloatingTextSystem.prewarm("Fungal x20", mint, FloatingTextStyle.KEYWORD);
        FloatingTextSystem.prewarm("Fungal x30", mint, FloatingTextStyle.KEYWORD);
    }

    static boolean usesFrozenGameBackground(GameState state) {
        return state == GameState.PAUSED || state == GameState.DEV_MENU;
    }

    static String titleCase(String raw) {
        // Keeps the first character as given and lowercases the rest, so "HELLO" gives "Hello".
        // raw must not be empty.
        return raw.charAt(0) + raw.substring(1).toLowerCase();
    }

    static int tutorialNotificationBodyLineCount(Graphics2D g2, String text, int boxW) {
        java.awt.Font oldFont = g2.getFont();
        // Measures with 12 pt Arial and a width of boxW - 48, then restores the caller's font. The
        // count is at least 1, even for empty text.
        g2.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
        int count = Math.max(1, wrappedTextLines(g2, text, boxW - 48).size());
        g2.setFont(oldFont);
        return count;
    }

    static int tutorialNotificationHeight(int bodyLines, boolean titled) {
        int requiredCopyLines = titled ? 5 : 3;
        int titleOffset = titled ? 24 : 0;
        // Titled boxes reserve at least five lines plus 24 px, untitled ones at least three. So
        // titled with 3 lines is 60+90+24 = 174, and untitled with 7 lines is 60+126 = 186.
        return 60 + Math.max(requiredCopyLines, bodyLines) * 18 + titleOffset;
    }

    static int quantizedEffectChannel(int value) {
        // Rounds to the nearest multiple of 48, then clamps: 100 gives 96, 255 gives 240 and 300
        // gives 255. Negative inputs end at 0.
        return Math.max(0, Math.min(255, (value + 24) / 48 * 48));
    }

    static Rectangle achievementInnerPanelBounds(Rectangle panel) {
        // Insets are 18 px on the left, top and right but 50 px at the bottom.
        return new Rectangle(panel.x + 18, panel.y + 18, panel.width - 36, panel.height - 68);
    }

    static String signedInt(int value) {
        // Only positive values get "+", so 5 gives "+5", 0 gives "0" and -3 gives "-3".
        return (value > 0 ? "+" : "") + value;
    }

    static int clampScroll(int scroll, int contentHeight, int visibleHeight) {
        // With content 500 and visible 300, the most scroll is 200, so 250 becomes 200. Content
        // shorter than the view always clamps to 0.
        int max = Math.max(0, contentHeight - visibleHeight);
        return Math.max(0, Math.min(scroll, max));
    }

}
