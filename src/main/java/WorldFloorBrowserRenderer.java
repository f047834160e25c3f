/*
 * Draws a two-pane browser of floor terrain and deposited surfaces: a scrollable list of rows on
 * the left and a detail panel for the selected entry on the right, inside a rounded shell with a
 * title and subtitle. The shorter draw overloads pass an empty surface set and the "F2" action
 * label on to the full one. List rows are painted through a ScrollableViewportCache under a string
 * key built from the inputs that affect row pixels. The layout helpers rebuild the same geometry
 * from the outer bounds, so hit tests line up with what was drawn when both get the same bounds
 * and scrollY.
 */
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;
import java.util.Set;

final class WorldFloorBrowserRenderer {
	// Rows grow with the theme's font sizes but never drop below 68 pixels.
	private static int rowHeight() {
		// For example, with a 16-point BODY_STRONG and a 12-point CAPTION this gives 24 + 16 + 12
		// = 52, so 68 is used.
		return Math.max(68, 24 + UiTheme.BODY_STRONG.getSize() + UiTheme.CAPTION.getSize());
	}

	/**
	 * Shared by list rows and the detail panel to paint samples of surface entries.
	 */
	private final WorldSurfaceRenderer surfaceRenderer = new WorldSurfaceRenderer(64);
	/**
	 * Holds the list pane between frames; draw reuses or repaints it according to the cache key.
	 */
	private final ScrollableViewportCache listCache = new ScrollableViewportCache();

	void draw(Graphics2D g, Rectangle bounds, List<WorldFloorInteractionCatalog.Entry> entries,
		int selected, int scrollY, WorldFloorSubstrate.Property property, MapBiome biome, Color accent) {
		draw(g, bounds, entries, selected, scrollY, property, java.util.Set.of(), biome, accent);
	}

	void draw(Graphics2D g, Rectangle bounds, List<WorldFloorInteractionCatalog.Entry> entries,
		int selected, int scrollY, WorldFloorSubstrate.Property property, java.util.Set<WorldSurfaceRuntime.Kind> surfaces,
		MapBiome biome, Color accent) {
		draw(g, bounds, entries, selected, scrollY, property, surfaces, biome, accent, "F2");
	}

	void draw(Graphics2D g, Rectangle bounds, List<WorldFloorInteractionCatalog.Entry> entries,
		int selected, int scrollY, WorldFloorSubstrate.Property property, java.util.Set<WorldSurfaceRuntime.Kind> surfaces,
		MapBiome biome, Color accent, String detailAction) {
		drawShell(g, bounds, accent);
		Rectangle viewport = listViewport(bounds);
		// Clamps the selection into range: -3 becomes 0, and 20 becomes 10 with eleven entries. An
		// empty list yields 0, which is never used to index because the rows loop does not run and
		// the detail panel is skipped.
		int clampedSelection = Math.max(0, Math.min(entries.size() - 1, selected));
		int contentHeight = contentHeight(entries.size());
		// Every input that changes row pixels goes into this key (entries, selection, current
		// property, surfaces, biome, accent, accessibility version, text scale). Anything new that
		// drawRow reads must be added here, or the cache can keep showing old rows. scrollY is
		// passed to the cache separately.
		String cacheKey = "floors|" + entries + "|selected=" + clampedSelection + "|current=" + property + "|surfaces=" + surfaces
			+ "|biome=" + biome + "|accent=" + accent.getRGB() + "|access=" + AccessibilitySettings.version()
			+ "|text=" + UiTheme.textScale();
		listCache.draw(g, viewport, scrollY, contentHeight, cacheKey, (graphics, rowViewport) -> {
			for (int i = 0; i < entries.size(); i++) {
				WorldFloorInteractionCatalog.Entry entry = entries.get(i);
				// Rows use content coordinates starting at y 0. With a 68-pixel row, row 2 sits at
				// y 136 and is 60 tall, leaving an 8-pixel gap below it.
				drawRow(graphics, new Rectangle(0, i * rowHeight(), rowViewport.width - 10, rowHeight() - 8), entry,
					i == clampedSelection, isPresent(entry, property, surfaces), biome, accent);
			}
		});
		if (!entries.isEmpty()) {
			drawDetail(g, detailBounds(bounds), entries.get(clampedSelection), isPresent(entries.get(clampedSelection), property, surfaces), biome, detailAction);
		}
	}

	private boolean isPresent(WorldFloorInteractionCatalog.Entry entry, WorldFloorSubstrate.Property property, java.util.Set<WorldSurfaceRuntime.Kind> surfaces) {
		// A surface entry counts as present when its kind is in the set, so several can be present
		// at once. A terrain entry counts only when it equals the single current property.
		return entry.isSurface() ? surfaces.contains(entry.surface()) : entry.property() == property;
	}

	Rectangle listViewport(Rectangle bounds) {
		// The list takes 38% of the width but at least 280 pixels: a width of 1000 gives 380,
		// while 600 gives 228 and is raised to 280. It starts 78 pixels down, below the title and
		// subtitle, and leaves 18 pixels at the bottom.
		int viewportWidth = Math.max(280, (int) Math.round(bounds.width * 0.38));
		return new Rectangle(bounds.x + 18, bounds.y + 78, viewportWidth, bounds.height - 96);
	}

	Rectangle rowBounds(Rectangle bounds, int row, int scrollY) {
		// Here bounds is used as the list's own origin, not the outer panel. The result matches
		// the rectangle drawRow gets, shifted up by scrollY.
		return new Rectangle(bounds.x, bounds.y + row * rowHeight() - scrollY, bounds.width - 10, rowHeight() - 8);
	}

	int indexAt(Rectangle bounds, int x, int y, int scrollY, int rowCount) {
		Rectangle viewport = listViewport(bounds);
		if (!viewport.contains(x, y)) return -1;
		// Example: with a viewport top of 100, scrollY of 30 and a 68-pixel row, y 250 gives a
		// content offset of 180, which is row 2 with 44 left over.
		int row = (y - viewport.y + scrollY) / rowHeight();
		// The remainder must fall inside the 60 drawn pixels of the row. A remainder of 62 lands
		// in the gap and returns -1, as does any row past rowCount.
		return row >= 0 && row < rowCount && (y - viewport.y + scrollY) % rowHeight() < rowHeight() - 8 ? row : -1;
	}

	int contentHeight(int rowCount) {
		return rowCount * rowHeight();
	}

	int rowOffset(int row) {
		// Content y of a row's top edge; negative rows are treated as row 0.
		return Math.max(0, row) * rowHeight();
	}

	Rectangle detailBounds(Rectangle bounds) {
		Rectangle viewport = listViewport(bounds);
		// The detail panel starts 22 pixels right of the list and runs to 18 pixels from the outer
		// right edge, sharing the list's top and height.
		int detailX = viewport.x + viewport.width + 22;
		return new Rectangle(detailX, viewport.y, bounds.x + bounds.width - 18 - detailX, viewport.height);
	}

	private void drawShell(Graphics2D g, Rectangle bounds, Color accent) {
		g.setColor(UiTheme.withAlpha(UiTheme.SURFACE_LOW, 232));
		g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 8, 8);
		g.setColor(UiTheme.withAlpha(accent, 145));
		g.setStroke(new BasicStroke(2f));
		g.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 8, 8);
		g.setFont(UiTheme.HEADING);
		g.setColor(UiTheme.TEXT_PRIMARY);
		g.drawString(Text.t("character.tiles.title"), bounds.x + 20, bounds.y + 29);
		g.setFont(UiTheme.CAPTION);
		g.setColor(UiTheme.TEXT_SECONDARY);
		g.drawString(Text.t("character.tiles.subtitle"), bounds.x + 20, bounds.y + 49);
	}

	private void drawRow(Graphics2D g, Rectangle bounds, WorldFloorInteractionCatalog.Entry entry, boolean highlighted, boolean present, MapBiome biome, Color accent) {
			Color entryColor = entry.color();
		// The selected row is tinted with the entry's own color; other rows use a neutral
		// translucent surface.
		g.setColor(highlighted ? UiTheme.tintedRaisedSurface(entryColor, 0.22, 238) : UiTheme.withAlpha(UiTheme.SURFACE, 210));
		g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 7, 7);
			g.setColor(UiTheme.withAlpha(highlighted ? entryColor : accent, highlighted ? 230 : 90));
		g.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 7, 7);
			// A 38-pixel sample at an inset of 12; text starts at x + 64 to clear it (12 + 38 +
			// 14).
			if (entry.isSurface()) surfaceRenderer.drawSample(g, bounds.x + 12, bounds.y + 12, 38, entry.surface(), entry.color());
			else WorldFloorSubstrateRenderer.drawSample(g, bounds.x + 12, bounds.y + 12, 38, entry.property(), biome);
		g.setFont(UiTheme.BODY_STRONG);
		g.setColor(UiTheme.TEXT_PRIMARY);
			// Leaves room for the sample and a right margin; the floor of 1 keeps the fit width
			// positive on very narrow rows.
			g.drawString(PresentationSupport.fitText(g, entry.name(), Math.max(1, bounds.width - 76)), bounds.x + 64, bounds.y + 24);
		g.setFont(UiTheme.CAPTION);
		g.setColor(present ? entryColor : UiTheme.TEXT_MUTED);
		// Present surfaces read as "active" and present terrain as "present"; anything not present
		// reads as "absent".
		g.drawString(Text.t(present ? (entry.isSurface() ? "character.tiles.active" : "character.tiles.present") : "character.tiles.absent"), bounds.x + 64, bounds.y + 44);
	}

		static String inspection(WorldFloorInteractionCatalog.Entry entry) {
			// Plain-text summary: name, kind, description, then the interactions heading and text,
			// with blank lines between the sections.
			return entry.name() + "\n" + (entry.isSurface() ? "Deposited surface" : "Base terrain") + "\n\n"
				+ entry.description() + "\n\n" + Text.t("character.tiles.interactions") + "\n" + entry.interactions();
		}

		Rectangle inspectBounds(Rectangle bounds) {
			Rectangle detail = detailBounds(bounds);
			// Same rectangle as the "Full details" action box drawn at the bottom of drawDetail,
			// so a click tested here hits what is shown.
			return new Rectangle(detail.x + 16, detail.y + detail.height - 44, Math.max(1, detail.width - 32), 28);
		}

	private void drawDetail(Graphics2D g, Rectangle bounds, WorldFloorInteractionCatalog.Entry entry, boolean present, MapBiome biome, String detailAction) {
		// Works on a copy, so the clip, font and color changes stay off the caller's Graphics; the
		// finally block disposes it.
		Graphics2D detailGraphics = (Graphics2D) g.create();
		try {
			// Keep all detail drawing inside the panel's rectangle.
			detailGraphics.clip(bounds);
			int textWidth = Math.max(1, bounds.width - 32);
			detailGraphics.setColor(UiTheme.withAlpha(UiTheme.SURFACE, 220));
			detailGraphics.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 8, 8);
				detailGraphics.setColor(entry.color());
			// Inset by one pixel so the border stays inside the clip.
			detailGraphics.drawRoundRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, 8, 8);
				if (entry.isSurface()) surfaceRenderer.drawSample(detailGraphics, bounds.x + 16, bounds.y + 16, 48, entry.surface(), entry.color());
				else WorldFloorSubstrateRenderer.drawSample(detailGraphics, bounds.x + 16, bounds.y + 16, 48, entry.property(), biome);
			detailGraphics.setFont(UiTheme.BODY_STRONG);
			detailGraphics.setColor(UiTheme.TEXT_PRIMARY);
				detailGraphics.drawString(PresentationSupport.fitText(detailGraphics, entry.name(), Math.max(1, bounds.width - 96)), bounds.x + 80, bounds.y + 34);
			detailGraphics.setFont(UiTheme.CAPTION);
				StatusEffectBrowserRenderer.drawChip(detailGraphics, entry.isSurface() ? "Deposited surface" : "Base terrain", bounds.x + 80, bounds.y + 42, Math.max(1, bounds.width - 96), entry.color());
			int chipY = bounds.y + 80;
			// Measured from BODY before that font is set; the description and the interactions
			// block both use this spacing.
			int lineHeight = detailGraphics.getFontMetrics(UiTheme.BODY).getHeight() + 4;
			StatusEffectBrowserRenderer.drawChip(detailGraphics, Text.t(present ? (entry.isSurface() ? "character.tiles.active" : "character.tiles.present") : "character.tiles.absent"), bounds.x + 16, chipY, textWidth, present ? entry.color() : UiTheme.TEXT_MUTED);
			// getFontMetrics() here uses CAPTION, set above, so the description starts below the
			// status chip.
			int descriptionY = chipY + detailGraphics.getFontMetrics().getHeight() + 26;
			detailGraphics.setFont(UiTheme.BODY);
			detailGraphics.setColor(UiTheme.TEXT_SECONDARY);
			drawWrapped(detailGraphics, entry.description(), bounds.x + 16, descriptionY, textWidth, lineHeight, 2);
			int interactionsY = descriptionY + lineHeight * 2 + 20;
			// The interactions section is drawn only if its heading plus two lines fit above the
			// 54 pixels kept for the action box; on short panels it is left out.
			if (interactionsY + lineHeight * 2 < bounds.y + bounds.height - 54) {
				detailGraphics.setFont(UiTheme.BODY_STRONG);
					detailGraphics.setColor(entry.color());
					detailGraphics.drawString(Text.t("character.tiles.interactions"), bounds.x + 16, interactionsY);
				int interactionsBodyY = interactionsY + lineHeight;
				detailGraphics.setFont(UiTheme.BODY);
				detailGraphics.setColor(UiTheme.TEXT_SECONDARY);
					// Fits as many lines as there is room for, from 1 to 3. Example: a bottom of
					// 500, a body y of 380 and a 20-pixel line give (500 - 60 - 380) / 20 = 3.
					drawWrapped(detailGraphics, entry.interactions(), bounds.x + 16, interactionsBodyY, textWidth, lineHeight, Math.max(1, Math.min(3, (bounds.y + bounds.height - 60 - interactionsBodyY) / lineHeight)));
			}
			detailGraphics.setFont(UiTheme.CAPTION);
			Rectangle actionBounds = new Rectangle(bounds.x + 16, bounds.y + bounds.height - 44, textWidth, 28);
			detailGraphics.setColor(new Color(12, 25, 33));
			detailGraphics.fill(actionBounds);
				detailGraphics.setColor(entry.color());
			detailGraphics.draw(actionBounds);
				detailGraphics.drawString(PresentationSupport.fitText(detailGraphics, "Full details · " + detailAction, Math.max(1, textWidth - 16)), actionBounds.x + 8, actionBounds.y + 19);
		} finally {
			detailGraphics.dispose();
		}
	}

	private void drawWrapped(Graphics2D g, String text, int x, int y, int maxWidth, int lineSpacing, int maxLines) {
		FontMetrics fontMetrics = g.getFontMetrics();
		StringBuilder line = new StringBuilder();
		int lineCount = 0;
		// Greedy wrap: words are added while the line fits maxWidth. A single word wider than
		// maxWidth still gets a line of its own, because the check skips an empty line.
		for (String word : text.split("\\s+")) {
			String candidate = line.isEmpty() ? word : line + " " + word;
			if (!line.isEmpty() && fontMetrics.stringWidth(candidate) > maxWidth) {
				g.drawString(line.toString(), x, y + lineSpacing * lineCount++);
				// Stops once maxLines lines are drawn; remaining words are dropped without an
				// ellipsis.
				if (lineCount >= maxLines) return;
				line.setLength(0);
				line.append(word);
			} else {
				line.setLength(0);
				line.append(candidate);
			}
		}
		// Draws the last partial line only if a line slot is still free.
		if (!line.isEmpty() && lineCount < maxLines) g.drawString(line.toString(), x, y + lineSpacing * lineCount);
	}
}
