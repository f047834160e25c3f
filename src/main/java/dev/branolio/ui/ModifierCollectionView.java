/*
 * Holds the modifier collection's layout toggle, search text and focus flag, plus separate scroll
 * offsets for two panels indexed 0 and 1. Rows are a fixed 48 pixels; row, scroll and reveal each
 * clamp the panel's offset against item count and area height before use, so a shrunk list never
 * stays scrolled past its end. presentationKey folds all this state into one string that changes
 * whenever any part of it changes.
 */
package dev.branolio.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/** Modifier collection view state: layout preference, search query, and per-panel scroll offsets. */
public final class ModifierCollectionView {
	public boolean list;
	public String query = "";
	public boolean focused;
	private final int[] scroll = new int[2];
	public static final int ROW_HEIGHT = 48;
	/**
	 * The query length goes before the query, so text containing the separators still yields a
	 * distinct key.
	 */
	public String presentationKey() { return query.length() + ":" + query + "|" + focused + "|" + list + "|" + scroll[0] + ":" + scroll[1]; }
	public void resetScroll() { Arrays.fill(scroll, 0); }
	/** Toggles the list layout and resets scrolling. */
	public void toggle() { list = !list; resetScroll(); }
	public static Rectangle searchBounds(Rectangle area) { return new Rectangle(area.x, area.y - 34, Math.max(1, area.width - 68), 28); }
	public static Rectangle toggleBounds(Rectangle area) { return new Rectangle(area.x + area.width - 62, area.y - 34, 62, 28); }
	public <T> List<T> filtered(List<T> values, Predicate<T> accepted) { return query.isBlank() ? values : values.stream().filter(accepted).toList(); }
	public Rectangle row(Rectangle area, int rawIndex, int count, int panel) {
		if (rawIndex < 0) return new Rectangle();
		clamp(area, count, panel);
		return new Rectangle(area.x, area.y + rawIndex * ROW_HEIGHT - scroll[panel], area.width - 4, ROW_HEIGHT - 4);
	}
	public void scroll(Rectangle area, int count, int panel, double scrolledY) { scroll[panel] += (int) Math.round(scrolledY * ROW_HEIGHT); clamp(area, count, panel); }
	/**
	 * Moves the offset just enough to show the whole row. Example: area height 200, index 10,
	 * offset 0 gives max(480-200+48, min(0, 480)) = 328, putting the row's slot flush with the
	 * area's bottom.
	 */
	public void reveal(Rectangle area, int rawIndex, int count, int panel) { if (rawIndex < 0) return; scroll[panel] = Math.max(rawIndex * ROW_HEIGHT - area.height + ROW_HEIGHT, Math.min(scroll[panel], rawIndex * ROW_HEIGHT)); clamp(area, count, panel); }
	private void clamp(Rectangle area, int count, int panel) { scroll[panel] = Math.max(0, Math.min(scroll[panel], Math.max(0, count * ROW_HEIGHT - area.height))); }
	/** Clips and truncates long names to the row, drawing the stack count on the line below. */
	public static void label(Graphics2D graphics, Rectangle row, String name, int count, Color color) {
		Graphics2D label = (Graphics2D) graphics.create();
		try {
			label.clip(row);
			label.setColor(color);
			label.setFont(new Font("Arial", Font.BOLD, 11));
			int maxWidth = Math.max(1, row.width - 52);
			while (!name.isEmpty() && label.getFontMetrics().stringWidth(name) > maxWidth) name = name.substring(0, name.length() - 1);
			label.drawString(name, row.x + 46, row.y + 17);
			label.setFont(new Font("Arial", Font.PLAIN, 11));
			label.drawString("×" + count, row.x + 46, row.y + 34);
		} finally {
			label.dispose();
		}
	}
}
