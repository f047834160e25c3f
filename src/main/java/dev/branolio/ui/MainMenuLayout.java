/*
 * Computes title-menu rectangles from the screen size, using proportional sizes with fixed pixel
 * minimums. Everything derives from action, a two-column button grid centered horizontally and
 * placed from 57.5% of the height; multiplayer spans both columns on row -1, and the three text
 * baselines stack below row 2.
 */
package dev.branolio.ui;

import java.awt.Rectangle;

/** Resolution-relative title-menu bounds. */
public final class MainMenuLayout {
	private MainMenuLayout() {}
	public static Rectangle action(int width, int height, int column, int categoryRow) {
		int buttonWidth = Math.max(178, (int) Math.round(width * 0.128));
		int buttonHeight = Math.max(36, (int) Math.round(height * 0.044));
		int gapX = Math.max(14, (int) Math.round(width * 0.012));
		int gapY = Math.max(12, (int) Math.round(height * 0.013));
		int totalWidth = buttonWidth * 2 + gapX;
		int buttonX = width / 2 - totalWidth / 2 + column * (buttonWidth + gapX);
		// Row -1 sits right at the 57.5% line, so category rows start one step lower. Example:
		// height 1000 gives 575 + (0+1)*(44+13) = 632 for row 0.
		int buttonY = (int) Math.round(height * 0.575) + (categoryRow + 1) * (buttonHeight + gapY);
		return new Rectangle(buttonX, buttonY, buttonWidth, buttonHeight);
	}
	public static Rectangle multiplayer(int width, int height) {
		Rectangle left = action(width, height, 0, -1);
		Rectangle right = action(width, height, 1, -1);
		return new Rectangle(left.x, left.y, right.x + right.width - left.x, left.height);
	}
	public static Rectangle profile(int width, int height) { return new Rectangle(width - 244, (int) Math.round(height * 0.170), 218, 40); }
	/** Baseline below the last category row. */
	public static int rendererHintBaseline(int width, int height) { Rectangle paint = action(width, height, 0, 2); return paint.y + paint.height + 20; }
	public static int lockedSaveBaseline(int width, int height) { return rendererHintBaseline(width, height) + 22; }
	public static int creditBaseline(int width, int height) { return lockedSaveBaseline(width, height) + 30; }
}
