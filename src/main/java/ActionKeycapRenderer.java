/*
 * Draws keyboard-key style labels as cached sprites. The sprite method builds a key from the text,
 * width limit, colour and accessibility settings version, and renders only when that key is
 * missing; draw then places the image at x, y. Rendering first measures and trims the label, then
 * paints a drop shadow, a dark vertical gradient body, a border in the given colour and centred
 * white text. Sizes are scaled by the UI text scale.
 */
import dev.branolio.cache.RenderCache;
import dev.branolio.ui.UiTheme;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

final class ActionKeycapRenderer {
	private static final RenderCache<String, BufferedImage> SPRITE_CACHE = new RenderCache<>("actionKeycapSpriteCache", 160);

	private ActionKeycapRenderer() {
	}

	static void draw(Graphics2D g, String text, int x, int y, int maxWidth, Color color) {
		g.drawImage(sprite(text, maxWidth, color), x, y, null);
	}

	static BufferedImage sprite(String text, int maxWidth, Color color) {
		// Because AccessibilitySettings.version() is part of the key, a new version value produces
		// fresh sprites instead of reusing older ones.
		String cacheKey = text + ":" + maxWidth + ":" + colorKey(color) + ":access=" + AccessibilitySettings.version();
		return SPRITE_CACHE.getOrCreate(cacheKey, () -> renderSprite(text, maxWidth, color));
	}

	private static BufferedImage renderSprite(String text, int maxWidth, Color color) {
		Font font = UiTheme.scaledFont(new Font("Arial", Font.BOLD, 10));
		// Measure the label on a scratch surface before sizing the sprite.
		Graphics2D g = RenderImageFactory.translucent(1, 1).createGraphics();
		g.setFont(font);
		String fitted = fitText(g, text, maxWidth - 6);
		// The width is the label width plus px(10), at least px(24) and at most maxWidth. At scale
		// 1 a 30 px label gives 40, and with maxWidth 36 it gives 36.
		int width = Math.min(maxWidth, Math.max(px(24), g.getFontMetrics().stringWidth(fitted) + px(10)));
		g.dispose();

		// The image is px(4) wider and taller than the px(18) body so the shadow, offset by px(2),
		// is not cut off.
		BufferedImage image = RenderImageFactory.translucent(width + px(4), px(22));
		Graphics2D render = image.createGraphics();
		render.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		render.setFont(font);
		render.setColor(new Color(0, 0, 0, 105));
		render.fillRoundRect(px(2), px(2), width, px(18), 6, 6);
		render.setPaint(new GradientPaint(0f, 0f, new Color(8, 11, 16, 230), 0f, px(18), new Color(30, 38, 48, 218)));
		render.fillRoundRect(0, 0, width, px(18), 6, 6);
		render.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 150));
		render.drawRoundRect(0, 0, width, px(18), 6, 6);
		drawCenteredText(render, fitted, px(13), font, Color.WHITE, 0, width);
		render.dispose();
		return image;
	}

	private static String fitText(Graphics2D g, String text, int maxWidth) {
		if (g.getFontMetrics().stringWidth(text) <= maxWidth) return text;
		String ellipsis = "...";
		int width = g.getFontMetrics().stringWidth(ellipsis);
		StringBuilder builder = new StringBuilder();
		for (int index = 0; index < text.length(); index++) {
			// The ellipsis width is counted first, then characters are added while the running
			// total stays within maxWidth. The caller passes maxWidth - 6 to leave side padding.
			int nextWidth = width + g.getFontMetrics().charWidth(text.charAt(index));
			if (nextWidth > maxWidth) break;
			builder.append(text.charAt(index));
			width = nextWidth;
		}
		return builder + ellipsis;
	}

	private static void drawCenteredText(Graphics2D g, String text, int baselineY, Font font, Color color, int x, int width) {
		g.setFont(font);
		g.setColor(color);
		// Half of the leftover width sets the left edge. A label wider than the area gets a
		// negative offset and spills out on both sides.
		g.drawString(text, x + (width - g.getFontMetrics().stringWidth(text)) / 2, baselineY);
	}

	private static String colorKey(Color color) {
		return color.getRed() + "," + color.getGreen() + "," + color.getBlue() + "," + color.getAlpha();
	}

	private static int px(int value) {
		// The value is scaled and rounded, and is never below 1. With textScale 1.25, px(18) is
		// round(22.5) = 23.
		return Math.max(1, (int) Math.round(value * UiTheme.textScale()));
	}
}
