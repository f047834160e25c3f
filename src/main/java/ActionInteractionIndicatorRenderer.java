/*
 * Paints a two-line banner into a rectangle: a translucent tinted fill, top and bottom rules, a
 * 3-pixel accent bar on the left, a bold title and a smaller secondary subtitle. Each line of text
 * is shortened with an ellipsis so it fits.
 */
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;

final class ActionInteractionIndicatorRenderer {
	private ActionInteractionIndicatorRenderer() {
	}

	static void draw(Graphics2D g, Rectangle rectangle, String title, String subtitle, Color color) {
		// Nothing is drawn for a null graphics, a null rectangle or an empty area. A null colour
		// falls back to UiTheme.POSITIVE.
		if (g == null || rectangle == null || rectangle.width <= 0 || rectangle.height <= 0) return;
		Color accent = color == null ? UiTheme.POSITIVE : color;
		g.setColor(UiTheme.tintedSurface(accent, 0.06, 116));
		g.fillRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
		g.setColor(UiTheme.withAlpha(accent, 92));
		g.setStroke(new BasicStroke(1.2f));
		g.drawLine(rectangle.x, rectangle.y, rectangle.x + rectangle.width, rectangle.y);
		g.drawLine(rectangle.x, rectangle.y + rectangle.height - 1, rectangle.x + rectangle.width, rectangle.y + rectangle.height - 1);
		g.fillRect(rectangle.x, rectangle.y, 3, rectangle.height);
		g.setFont(UiTheme.scaledFont(new Font("Arial", Font.BOLD, 12)));
		g.setColor(UiTheme.withAlpha(accent, 235));
		// Text starts 14 px in and keeps 14 px clear on the right, hence width minus 28. The font
		// is set before fit so the text is measured with the font that draws it.
		g.drawString(fit(g, title, rectangle.width - 28), rectangle.x + 14, rectangle.y + 17);
		g.setFont(UiTheme.scaledFont(new Font("Arial", Font.PLAIN, 11)));
		g.setColor(UiTheme.TEXT_SECONDARY);
		g.drawString(fit(g, subtitle, rectangle.width - 28), rectangle.x + 14, rectangle.y + 36);
	}

	private static String fit(Graphics2D g, String text, int maxWidth) {
		String fitted = text == null ? "" : text;
		if (g.getFontMetrics().stringWidth(fitted) <= maxWidth) return fitted;
		String ellipsis = "...";
		// Characters are dropped from the end until the text plus "..." fits. If nothing fits, for
		// example when the rectangle is under 28 px wide and maxWidth is negative, the result is
		// just "...".
		while (!fitted.isEmpty() && g.getFontMetrics().stringWidth(fitted + ellipsis) > maxWidth) {
			fitted = fitted.substring(0, fitted.length() - 1);
		}
		return fitted + ellipsis;
	}
}
