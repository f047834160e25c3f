/*
 * Renders the combat log panel into an off-screen translucent image, draws it at the panel
 * position, and maps mouse points back to tabs. Drawing uses two cached layers: chromeImage paints
 * the frame, title and tab strip, and contentImage copies that chrome and then paints the active
 * tab's rows over it. Each layer is rebuilt only when its string key or size changes, and the
 * content layer may show a changed key a few frames late. tabAt and drawTabs both place tabs
 * through tabBounds, so hit areas line up with what is drawn.
 */
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

final class CombatLogRenderer {
	/**
	 * contentChromeKey remembers which chrome the current content image was built on, so a move,
	 * accent, tab or accessibility change forces a fresh composite; contentRefreshFrames counts
	 * how many more calls may reuse stale content.
	 */
	private BufferedImage contentCache;
	private String contentCacheKey = "";
	private String contentChromeKey = "";
	private int contentRefreshFrames = 0;
	private BufferedImage chromeCache;
	private String chromeCacheKey = "";

	void draw(Graphics2D g, Rectangle bounds, Color accent, CombatLogModel model, boolean debugTabVisible, String emptyLabel) {
		g.drawImage(contentImage(bounds, accent, model, debugTabVisible, emptyLabel), bounds.x, bounds.y, null);
	}

	/**
	 * Returns the first visible tab whose rectangle holds the point, or null when none does;
	 * debugEnabled must match the flag used for drawing, because it changes both the tab count and
	 * the tab width.
	 */
	CombatLogModel.Tab tabAt(Rectangle bounds, int mouseX, int mouseY, boolean debugEnabled) {
		for (CombatLogModel.Tab tab : visibleTabs(debugEnabled)) {
			if (tabBounds(bounds, tab, debugEnabled).contains(mouseX, mouseY)) {
				return tab;
			}
		}
		return null;
	}

	private BufferedImage contentImage(Rectangle bounds, Color accent, CombatLogModel model, boolean debugVisible, String emptyLabel) {
		CombatLogModel.Tab active = model.activeTab(debugVisible);
		String chromeKey = chromeCacheKey(bounds, accent, active, debugVisible);
		// Row lists enter the key as size plus hashCode, so added or edited rows normally change
		// it; position is left out because the chrome key already carries the full bounds.
		String key = bounds.width + "x" + bounds.height + "|tab=" + active
				+ "|dealt=" + model.damageDealtRows().size() + ":" + model.damageDealtRows().hashCode()
				+ "|taken=" + model.damageTakenRows().size() + ":" + model.damageTakenRows().hashCode()
				+ "|effects=" + model.effectRows().size() + ":" + model.effectRows().hashCode()
				+ "|network=" + model.networkRows().size() + ":" + model.networkRows().hashCode()
				+ "|dev=" + model.devRows().size() + ":" + model.devRows().hashCode()
				+ "|access=" + AccessibilitySettings.version();
		// Worked trace of the lag: after a rebuild the counter is 6, so the next six calls with a
		// changed content key but the same chrome and size decrement it and return the old image;
		// the seventh reads 0, leaves -1 and redraws, which resets it to 6. The decrement runs
		// only when the size and chrome checks before it pass.
		if (contentCache == null || contentCache.getWidth() != bounds.width || contentCache.getHeight() != bounds.height || !contentCacheKey.equals(key) || !contentChromeKey.equals(chromeKey)) {
			// Same chrome and size: keep showing the old content for a few frames before redrawing
			if (contentCache != null
					&& contentCache.getWidth() == bounds.width
					&& contentCache.getHeight() == bounds.height
					&& contentChromeKey.equals(chromeKey)
					&& contentRefreshFrames-- > 0) {
				return contentCache;
			}
			contentCache = RenderImageFactory.translucent(bounds.width, bounds.height);
			Graphics2D image = contentCache.createGraphics();
			// The chrome layer is already in local coordinates, so it is copied at the origin.
			image.drawImage(chromeImage(bounds, accent, active, debugVisible), 0, 0, null);
			// Keeps row text below the tab strip, which ends at y 53, with an 8 pixel side margin;
			// Math.max keeps the clip at least one pixel on very small panels.
			image.setClip(8, 58, Math.max(1, bounds.width - 16), Math.max(1, bounds.height - 66));
			image.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			image.setFont(UiTheme.scaledFont(new Font("Consolas", Font.PLAIN, 12)));
			if (active == CombatLogModel.Tab.DAMAGE) {
				drawDamageRows(image, bounds, model.damageDealtRows(), model.damageTakenRows(), emptyLabel);
			} else if (active == CombatLogModel.Tab.EFFECTS) {
				drawTimelineRows(image, bounds, model.effectRows(), emptyLabel);
			} else if (active == CombatLogModel.Tab.NETWORK) {
				// The network tab ignores emptyLabel and uses its own empty text.
				drawTimelineRows(image, bounds, model.networkRows(), Text.t("combatLog.network.empty"));
			} else {
				drawTimelineRows(image, bounds, model.devRows(), emptyLabel);
			}
			image.dispose();
			contentCacheKey = key;
			contentChromeKey = chromeKey;
			// Resetting the counter lets the next six content-only changes reuse this image.
			contentRefreshFrames = 6;
		}
		return contentCache;
	}

	/**
	 * Draws the newest rows that fit as a vertical timeline, with the oldest visible line at the
	 * top. With a 12 point font the row height is max(15, 15) = 15, so a 300 pixel tall panel fits
	 * (300 - 74) / 15 = 15 lines.
	 */
	private void drawTimelineRows(Graphics2D g, Rectangle bounds, List<String> rows, String emptyLabel) {
		if (rows.isEmpty()) {
			g.setColor(new Color(170, 183, 198));
			g.drawString(emptyLabel, 28, 72);
			return;
		}
		int rowHeight = Math.max(15, g.getFont().getSize() + 3);
		int maxRows = Math.max(1, (bounds.height - 74) / rowHeight);
		// The 46 pixel reduction leaves room for the rail at x 16 and the text that starts at x
		// 28.
		List<WrappedLine> lines = wrappedVisibleLines(
				g,
				rows,
				bounds.width - 46,
				maxRows);
		int y = 70;
		// The rail runs from 9 pixels above the first baseline to 2 below the last.
		drawTimelineRail(g, 16, y - 9, y + Math.max(0, lines.size() - 1) * rowHeight + 2, new Color(156, 170, 186));
		for (int i = 0; i < lines.size(); i++) {
			WrappedLine line = lines.get(i);
			// Colour and node shape come from the full source row, so every wrapped piece of one
			// entry looks the same.
			Color rowColor = agedColor(lineColor(line.source), i, lines.size());
			drawTimelineNode(g, 16, y - 4, rowColor, line.source);
			g.setColor(rowColor);
			g.drawString(line.text, 28, y);
			y += rowHeight;
		}
	}

	/**
	 * Splits the panel into dealt and taken columns that share one row limit and restart at the
	 * same baseline. For a 400 pixel wide panel the right rail sits at x 210, its text at 222, and
	 * each column wraps at 162 pixels.
	 */
	private void drawDamageRows(Graphics2D g, Rectangle bounds, List<String> damageDealtRows, List<String> damageTakenRows, String emptyLabel) {
		int leftColumnX = 16;
		int rightColumnX = bounds.width / 2 + 10;
		int textX = 28;
		int rightTextX = rightColumnX + 12;
		int y = 84;
		g.setFont(UiTheme.scaledFont(new Font("Consolas", Font.BOLD, 11)));
		g.setColor(new Color(132, 231, 188));
		g.drawString(Text.t("combatLog.damage.dealt"), textX, 68);
		g.setColor(new Color(255, 142, 116));
		g.drawString(Text.t("combatLog.damage.taken"), rightTextX, 68);
		g.setFont(UiTheme.scaledFont(new Font("Consolas", Font.PLAIN, 12)));
		// The empty label appears only when both lists are empty; one empty list just leaves its
		// column blank.
		if (damageDealtRows.isEmpty() && damageTakenRows.isEmpty()) {
			g.setColor(new Color(170, 183, 198));
			g.drawString(emptyLabel, 14, y);
			return;
		}
		int rowHeight = Math.max(15, g.getFont().getSize() + 3);
		int maxRows = Math.max(1, (bounds.height - 92) / rowHeight);
		int columnWidth = bounds.width / 2 - 38;
		List<WrappedLine> dealtLines = wrappedVisibleLines(g, damageDealtRows, columnWidth, maxRows);
		List<WrappedLine> takenLines = wrappedVisibleLines(g, damageTakenRows, columnWidth, maxRows);
		drawTimelineRail(g, leftColumnX, y - 9, y + Math.max(0, dealtLines.size() - 1) * rowHeight + 2, UiTheme.POSITIVE);
		drawTimelineRail(g, rightColumnX, y - 9, y + Math.max(0, takenLines.size() - 1) * rowHeight + 2, UiTheme.DANGER);
		for (int i = 0; i < dealtLines.size(); i++) {
			WrappedLine line = dealtLines.get(i);
			Color rowColor = agedColor(UiTheme.POSITIVE, i, dealtLines.size());
			drawTimelineNode(g, leftColumnX, y - 4, rowColor, line.source);
			g.setColor(rowColor);
			g.drawString(line.text, textX, y);
			y += rowHeight;
		}
		y = 84;
		for (int i = 0; i < takenLines.size(); i++) {
			WrappedLine line = takenLines.get(i);
			Color rowColor = agedColor(UiTheme.DANGER, i, takenLines.size());
			drawTimelineNode(g, rightColumnX, y - 4, rowColor, line.source);
			g.setColor(rowColor);
			g.drawString(line.text, rightTextX, y);
			y += rowHeight;
		}
	}

	/**
	 * Translating by the negative panel origin lets the frame and tab code draw in screen
	 * coordinates while the pixels land at the image origin.
	 */
	private BufferedImage chromeImage(Rectangle bounds, Color accent, CombatLogModel.Tab tab, boolean debugVisible) {
		String key = chromeCacheKey(bounds, accent, tab, debugVisible);
		if (chromeCache == null || chromeCache.getWidth() != bounds.width || chromeCache.getHeight() != bounds.height || !chromeCacheKey.equals(key)) {
			chromeCache = RenderImageFactory.translucent(bounds.width, bounds.height);
			Graphics2D image = chromeCache.createGraphics();
			image.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			image.translate(-bounds.x, -bounds.y);
			image.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
			drawChromeUncached(image, bounds, accent, tab, debugVisible);
			image.dispose();
			chromeCacheKey = key;
		}
		return chromeCache;
	}

	/**
	 * Unlike the content key, this one includes the panel position, so a move rebuilds the chrome
	 * and, through contentChromeKey, the content too.
	 */
	private String chromeCacheKey(Rectangle bounds, Color accent, CombatLogModel.Tab tab, boolean debugVisible) {
		return boundsKey(bounds)
				+ "|accent=" + accent.getRGB()
				+ "|tab=" + tab
				+ "|dev=" + debugVisible
				+ "|access=" + AccessibilitySettings.version();
	}

	private void drawChromeUncached(Graphics2D g, Rectangle bounds, Color accent, CombatLogModel.Tab tab, boolean debugVisible) {
		int x = bounds.x;
		int y = bounds.y;
		int w = bounds.width;
		int h = bounds.height;
		HudPanelFrameRenderer.draw(g, bounds, HudPanelFrameRenderer.Family.ARCHIVE, accent);
		g.setFont(UiTheme.scaledFont(new Font("Consolas", Font.BOLD, 13)));
		g.setColor(new Color(247, 226, 142));
		g.drawString(Text.t("combatLog.title"), x + 14, y + 22);

		drawTabs(g, bounds, tab, debugVisible, accent);
	}

	private void drawTabs(Graphics2D g, Rectangle bounds, CombatLogModel.Tab activeTab, boolean debugVisible, Color accent) {
		g.setFont(UiTheme.scaledFont(new Font("Consolas", Font.BOLD, 11)));
		for (CombatLogModel.Tab tab : visibleTabs(debugVisible)) {
			Rectangle tabBounds = tabBounds(bounds, tab, debugVisible);
			boolean active = tab == activeTab;
			// The active tab is filled with the accent at alpha 72; the others get a dark fill at
			// alpha 104.
			g.setColor(active ? new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 72) : new Color(8, 11, 16, 104));
			g.fillRoundRect(tabBounds.x, tabBounds.y, tabBounds.width, tabBounds.height, 6, 6);
			g.setColor(active ? new Color(238, 242, 248) : new Color(156, 170, 186));
			g.drawRoundRect(tabBounds.x, tabBounds.y, tabBounds.width, tabBounds.height, 6, 6);
			g.drawString(tabLabel(tab), tabBounds.x + 9, tabBounds.y + 16);
		}
	}

	/**
	 * List order sets each tab's left-to-right slot, and DEV is added only when debugging is
	 * visible.
	 */
	private List<CombatLogModel.Tab> visibleTabs(boolean debugVisible) {
		List<CombatLogModel.Tab> tabs = new ArrayList<>();
		tabs.add(CombatLogModel.Tab.DAMAGE);
		tabs.add(CombatLogModel.Tab.EFFECTS);
		tabs.add(CombatLogModel.Tab.NETWORK);
		if (debugVisible) {
			tabs.add(CombatLogModel.Tab.DEV);
		}
		return tabs;
	}

	private Rectangle tabBounds(Rectangle bounds, CombatLogModel.Tab tab, boolean debugVisible) {
		// A tab missing from the visible list, such as DEV while debugging is hidden, falls back
		// to slot 0.
		int index = Math.max(0, visibleTabs(debugVisible).indexOf(tab));
		// Four tabs are narrower to fit: they reach 14 + 3 * 72 + 66 = 296 pixels, against 14 + 2
		// * 78 + 72 = 242 for three.
		int width = debugVisible ? 66 : 72;
		return new Rectangle(bounds.x + 14 + index * (width + 6), bounds.y + 31, width, 22);
	}

	private String tabLabel(CombatLogModel.Tab tab) {
		return switch (tab) {
			case DAMAGE -> Text.t("combatLog.tab.damage");
			case EFFECTS -> Text.t("combatLog.tab.effects");
			case NETWORK -> Text.t("combatLog.tab.network");
			case DEV -> Text.t("combatLog.tab.dev");
		};
	}

	/**
	 * The first matching prefix wins, and anything unmatched gets the neutral grey.
	 */
	private Color lineColor(String line) {
		if (line.startsWith("Echo proc")) {
			return new Color(198, 160, 255);
		}
		if (line.startsWith("Crit")) {
			return new Color(255, 218, 128);
		}
		if (line.startsWith("Hit:")) {
			return new Color(255, 142, 116);
		}
		if (line.startsWith("Status:")) {
			return new Color(111, 224, 255);
		}
		if (line.startsWith("Applied")) {
			return new Color(132, 231, 188);
		}
		if (line.startsWith("Taken")) {
			return new Color(255, 142, 116);
		}
		return new Color(185, 198, 212);
	}

	private void drawTimelineRail(Graphics2D g, int lx, int topY, int bottomY, Color color) {
		if (bottomY <= topY) {
			return;
		}
		g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 64));
		g.setStroke(new BasicStroke(1.2f));
		g.drawLine(lx, topY, lx, bottomY);
	}

	/**
	 * Draws a dark disc, then a diamond for applied or status rows, a cross for taken rows or rows
	 * containing " from ", and a ring otherwise.
	 */
	private void drawTimelineNode(Graphics2D g, int lx, int cy, Color color, String source) {
		g.setColor(new Color(5, 8, 13, 230));
		g.fillOval(lx - 5, cy - 5, 10, 10);
		g.setColor(color);
		g.setStroke(new BasicStroke(1.5f));
		if (source != null && (source.startsWith("Applied") || source.startsWith("Status:"))) {
			g.drawPolygon(new int[] {lx, lx + 5, lx, lx - 5}, new int[] {cy - 5, cy, cy + 5, cy}, 4);
		} else if (source != null && (source.startsWith("Taken") || source.contains(" from "))) {
			g.drawLine(lx - 4, cy - 4, lx + 4, cy + 4);
			g.drawLine(lx + 4, cy - 4, lx - 4, cy + 4);
		} else {
			g.drawOval(lx - 4, cy - 4, 8, 8);
		}
	}

	/**
	 * The mix ratio rises linearly from 0.42 on the top line to 1.0 on the bottom line; for
	 * example, with 5 lines, index 2 gives t = 0.5 and a ratio of 0.71.
	 */
	private Color agedColor(Color source, int index, int count) {
		if (count <= 1) {
			return source;
		}
		double t = (double) index / (double) (count - 1);
		return UiTheme.mix(UiTheme.TEXT_MUTED, source, 0.42 + t * 0.58);
	}

	/**
	 * Walks rows from newest to oldest and stops once maxVisibleRows lines are collected, so when
	 * space runs out, the oldest row loses its earlier wrapped lines first.
	 */
	private List<WrappedLine> wrappedVisibleLines(Graphics2D g, List<String> sourceRows, int maxWidth, int maxVisibleRows) {
		List<WrappedLine> wrapped = new ArrayList<>();
		FontMetrics metrics = g.getFontMetrics();
		for (int rowIndex = sourceRows.size() - 1; rowIndex >= 0 && wrapped.size() < maxVisibleRows; rowIndex--) {
			String row = sourceRows.get(rowIndex);
			List<String> rowLines = wrapText(metrics, row, maxWidth);
			for (int lineIndex = rowLines.size() - 1; lineIndex >= 0 && wrapped.size() < maxVisibleRows; lineIndex--) {
				// Inserting at the front restores chronological order despite the backward walk.
				wrapped.add(0, new WrappedLine(rowLines.get(lineIndex), row));
			}
		}
		return wrapped;
	}

	/**
	 * A null or blank row still yields one empty line, so it takes up a timeline slot.
	 */
	private List<String> wrapText(FontMetrics metrics, String text, int maxWidth) {
		List<String> lines = new ArrayList<>();
		if (text == null || text.isBlank()) {
			lines.add("");
			return lines;
		}
		String[] words = text.split("\\s+");
		StringBuilder line = new StringBuilder();
		for (String word : words) {
			// A word wider than the column goes on its own lines, split by characters.
			if (metrics.stringWidth(word) > maxWidth) {
				flushLine(lines, line);
				splitLongWord(lines, metrics, word, maxWidth);
				continue;
			}
			String candidate = line.length() == 0 ? word : line + " " + word;
			if (metrics.stringWidth(candidate) <= maxWidth) {
				line.setLength(0);
				line.append(candidate);
			} else {
				flushLine(lines, line);
				line.append(word);
			}
		}
		flushLine(lines, line);
		return lines;
	}

	private void flushLine(List<String> lines, StringBuilder line) {
		if (line.length() > 0) {
			lines.add(line.toString());
			line.setLength(0);
		}
	}

	private void splitLongWord(List<String> lines, FontMetrics metrics, String word, int maxWidth) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < word.length(); i++) {
			String candidate = line.toString() + word.charAt(i);
			// The length check puts at least one character on each line, even when a single glyph
			// exceeds maxWidth, so the loop always advances.
			if (line.length() > 0 && metrics.stringWidth(candidate) > maxWidth) {
				lines.add(line.toString());
				line.setLength(0);
			}
			line.append(word.charAt(i));
		}
		flushLine(lines, line);
	}

	private String boundsKey(Rectangle bounds) {
		return bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height;
	}

	/**
	 * Pairs one wrapped display line with the full row it came from, for colour and node-shape
	 * lookups.
	 */
	private static final class WrappedLine {
		final String text;
		final String source;

		WrappedLine(String text, String source) {
			this.text = text;
			this.source = source;
		}
	}
}
