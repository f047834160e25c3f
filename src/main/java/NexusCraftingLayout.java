/*
 * Computes every rectangle of the crafting screen from one content rectangle: recipe, materials
 * and output columns side by side, plus tabs, a craft button, a sort button and two scrollable
 * card lists. Each bounds method recomputes outward from recipePanelBounds with nothing cached, so
 * the columns always line up. The *At methods hit-test a point against those same rectangles and
 * return -1 on a miss, so drawing and clicking share one geometry.
 */
import java.awt.Rectangle;

/** Geometry for the Nexus crafting surface. */
final class NexusCraftingLayout {
	private static final int RECIPE_CARD_HEIGHT = 52;
	private static final int RECIPE_GAP = 8;
	private static final int RECIPE_STRIDE = RECIPE_CARD_HEIGHT + RECIPE_GAP;
	private static final int OUTPUT_CARD_HEIGHT = 88;
	private static final int OUTPUT_GAP = 8;

	private final Rectangle content;

	NexusCraftingLayout(Rectangle content) {
		// Copies the rectangle so that later changes to the caller's instance do not shift the
		// layout.
		this.content = new Rectangle(content);
	}

	Rectangle recipePanelBounds() {
		int margin = 28;
		int gap = 20;
		int y = content.y + 56;
		int height = content.height - 120;
		// Takes 34% of the width left after two 28 px margins and two 20 px gaps. A width of 1280
		// gives round(1184 * 0.34) = 403.
		int panelW = (int)Math.round((content.width - margin * 2 - gap * 2) * 0.34);
		return new Rectangle(content.x + margin, y, panelW, height);
	}

	Rectangle materialsBounds() {
		Rectangle recipes = recipePanelBounds();
		// Takes 36% of the same 96 px-reduced width and starts 20 px after the recipe column. A
		// width of 1280 gives round(1184 * 0.36) = 426.
		int panelW = (int)Math.round((content.width - 96) * 0.36);
		return new Rectangle(recipes.x + recipes.width + 20, recipes.y, panelW, recipes.height);
	}

	Rectangle outputBounds() {
		Rectangle materials = materialsBounds();
		int x = materials.x + materials.width + 20;
		// Takes whatever remains up to the right 28 px margin, so rounding in the first two
		// columns ends up here. At 1280 wide the column starts 897 px in and is 355 px wide.
		int width = content.x + content.width - 28 - x;
		return new Rectangle(x, materials.y, width, materials.height);
	}

	Rectangle recipeBounds(int index, int scroll) {
		Rectangle viewport = recipeViewportBounds();
		// Cards sit at fixed 60 px strides from the viewport top and move up by scroll. Each card
		// is 14 px narrower than the viewport.
		int y = viewport.y + index * RECIPE_STRIDE - scroll;
		return new Rectangle(viewport.x, y, viewport.width - 14, RECIPE_CARD_HEIGHT);
	}

	Rectangle recipeViewportBounds() {
		Rectangle recipes = recipePanelBounds();
		return new Rectangle(recipes.x + 18, recipes.y + 136, recipes.width - 36,
			recipes.height - 194);
	}

	/**
	 * Measured from the recipe panel, 48 px below its top, which places it above the tab row at
	 * +98.
	 */
	Rectangle materialsHeaderBounds() {
		Rectangle recipes = recipePanelBounds();
		return new Rectangle(recipes.x + 18, recipes.y + 48, recipes.width - 36, 42);
	}

	int recipeContentHeight(int recipeCount) {
		// The last card has no trailing gap, so 3 recipes give 2 * 60 + 52 = 172.
		return recipeCount == 0 ? 0 : (recipeCount - 1) * RECIPE_STRIDE + RECIPE_CARD_HEIGHT;
	}
	int recipeStride() { return RECIPE_STRIDE; }

	Rectangle tabBounds(int index) {
		Rectangle recipes = recipePanelBounds();
		int tabs = 3;
		int gap = 8;
		// Three tabs split the inner width minus two 8 px gaps, and each tab is never narrower
		// than 86 px.
		int width = Math.max(86, (recipes.width - 36 - (tabs - 1) * gap) / tabs);
		return new Rectangle(recipes.x + 18 + index * (width + gap), recipes.y + 98, width, 28);
	}

	Rectangle outputTabBounds(int index) {
		Rectangle output = outputBounds();
		int tabs = 2;
		int sortW = 66;
		int gap = 8;
		// Two tabs share the width left after 18 px padding on each side, 66 px for the sort
		// button and 10 px spacing, with each tab at least 92 px wide.
		int width = Math.max(92, (output.width - 36 - sortW - 10) / tabs);
		return new Rectangle(output.x + 18 + index * (width + gap), output.y + 50, width, 26);
	}

	Rectangle outputSortBounds() {
		Rectangle output = outputBounds();
		return new Rectangle(output.x + output.width - 68, output.y + 51, 50, 24);
	}

	Rectangle craftButtonBounds() {
		Rectangle materials = materialsBounds();
		return new Rectangle(materials.x + 18, materials.y + materials.height - 54, materials.width - 36, 38);
	}

	Rectangle outputViewportBounds() {
		Rectangle output = outputBounds();
		return new Rectangle(output.x + 18, output.y + 88, output.width - 36, output.height - 108);
	}

	Rectangle outputItemBounds(int index, int scroll) {
		Rectangle viewport = outputViewportBounds();
		int cols = outputCols();
		int col = index % cols;
		int row = index / cols;
		int width = Math.max(64, (viewport.width - 10 - OUTPUT_GAP * (cols - 1)) / cols);
		int x = viewport.x + col * (width + OUTPUT_GAP);
		int y = viewport.y + row * (OUTPUT_CARD_HEIGHT + OUTPUT_GAP) - scroll;
		return new Rectangle(x, y, width, OUTPUT_CARD_HEIGHT);
	}

	int outputCols() {
		Rectangle viewport = outputViewportBounds();
		int preferredCardWidth = 74;
		// Counts how many 82 px slots (a 74 px card plus an 8 px gap) fit, then clamps the result
		// to 2..4. A viewport 319 px wide gives 309 / 82 = 3 columns.
		return Math.max(2, Math.min(4, (viewport.width - 10) / (preferredCardWidth + OUTPUT_GAP)));
	}

	int outputContentHeight(int outputCount) {
		if (outputCount == 0) return 0;
		int cols = outputCols();
		// Rows are rounded up and the gap after the last row is dropped. Seven items in 3 columns
		// give 3 rows, and 3 * 96 - 8 = 280.
		int rows = (outputCount + cols - 1) / cols;
		return rows * (OUTPUT_CARD_HEIGHT + OUTPUT_GAP) - OUTPUT_GAP;
	}

	int recipeIndexAt(int x, int y, int scroll, int recipeCount) {
		// The viewport test comes first, so a card partly scrolled out of the list cannot be hit
		// where it is hidden.
		if (!recipeViewportBounds().contains(x, y)) return -1;
		for (int i = 0; i < recipeCount; i++) {
			if (recipeBounds(i, scroll).contains(x, y)) return i;
		}
		return -1;
	}

	int tabAt(int x, int y) {
		for (int i = 0; i < 3; i++) if (tabBounds(i).contains(x, y)) return i;
		return -1;
	}

	int outputTabAt(int x, int y) {
		for (int i = 0; i < 2; i++) if (outputTabBounds(i).contains(x, y)) return i;
		return -1;
	}

	int outputIndexAt(int x, int y, int scroll, int outputCount) {
		// The same viewport-first rule as for recipes keeps clicks on scrolled-out output cards
		// from registering.
		if (!outputViewportBounds().contains(x, y)) return -1;
		for (int i = 0; i < outputCount; i++) {
			if (outputItemBounds(i, scroll).contains(x, y)) return i;
		}
		return -1;
	}
}
