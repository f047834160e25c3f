/*
 * Turns a mouse position into a menu action based on the current game state. `route` reads the
 * state from a `Source` and tests that state's clickable regions in a fixed order. It returns the
 * first hit as a `Result`, which pairs an `Action` with an index, or -1 when the action needs
 * none. States that handle clicks but were missed return `CONSUMED`. States with no branch here
 * return `NONE`. Every layout value is queried from `Source` at the moment of the call, so results
 * follow the current screen.
 */
import java.awt.Rectangle;

final class MenuInputRouter {
	private MenuInputRouter() {
	}

	/**
	 * The first matching region wins, so the order of checks inside each branch decides which
	 * control gets a click where regions overlap.
	 */
	static Result route(Source source, int mouseX, int mouseY) {
		GameState state = source.state();
		if (state == GameState.SELECT_SHAPE) {
			if (source.mainLoadGameButtonBounds().contains(mouseX, mouseY)) {
				return Result.of(Action.OPEN_LOAD);
			}
			if (source.mainOptionsButtonBounds().contains(mouseX, mouseY)) {
				return Result.of(Action.OPEN_OPTIONS);
			}
			if (source.mainKeyBindingsButtonBounds().contains(mouseX, mouseY)) {
				return Result.of(Action.OPEN_KEY_BINDINGS);
			}
			if (source.mainHudLayoutButtonBounds().contains(mouseX, mouseY)) {
				return Result.of(Action.OPEN_HUD_LAYOUT);
			}
			if (source.mainExitButtonBounds().contains(mouseX, mouseY)) {
				return Result.of(Action.EXIT_GAME);
			}
			// Shape cards are tested after the five main buttons, so a button overlapping a card
			// takes the click; the result index is the card index.
			for (int index = 0; index < source.shapeChoiceCount(); index++) {
				if (source.shapeSelectCardBounds(index).contains(mouseX, mouseY)) {
					return Result.of(Action.SELECT_SHAPE, index);
				}
			}
			// `CONSUMED` marks the click as handled by this state even though nothing was hit,
			// unlike the `NONE` returned at the end for unhandled states.
			return Result.consumed();
		}
		if (state == GameState.LOAD_GAME) {
			if (source.loadBackButtonBounds().contains(mouseX, mouseY)) {
				return Result.of(Action.LOAD_BACK);
			}
			for (int row = 0; row < source.loadVisibleRows(); row++) {
				// A visible row maps to a save by adding the scroll offset, for example scroll 5
				// and row 2 give save 7; the loop stops at the first row past the last save, so
				// empty rows never hit.
				int saveIndex = source.loadScroll() + row;
				if (saveIndex >= source.loadSaveSlotCount()) {
					break;
				}
				if (source.loadSlotBounds(row).contains(mouseX, mouseY)) {
					// The index returned is the save index, not the on-screen row.
					return Result.of(Action.LOAD_SAVE, saveIndex);
				}
			}
			return Result.consumed();
		}
		if (state == GameState.NAME_SAVE) {
			return source.saveNameInputBounds().contains(mouseX, mouseY)
					? Result.of(Action.FOCUS_SAVE_NAME)
					: Result.consumed();
		}
		if (state == GameState.CONFIRM_SHAPE) {
			// Cycling wraps with `floorMod`, for example `menuIndex` 0 with 4 shapes gives 3 going
			// back, and 3 going forward gives 0; `shapeChoiceCount` must be nonzero or `floorMod`
			// throws `ArithmeticException`.
			if (source.shapeConfirmCycleBounds(-1).contains(mouseX, mouseY)) {
				return Result.of(Action.SELECT_SHAPE,
						Math.floorMod(source.menuIndex() - 1, source.shapeChoiceCount()));
			}
			if (source.shapeConfirmCycleBounds(1).contains(mouseX, mouseY)) {
				return Result.of(Action.SELECT_SHAPE,
						Math.floorMod(source.menuIndex() + 1, source.shapeChoiceCount()));
			}
			if (source.shapeConfirmBackBounds().contains(mouseX, mouseY)) {
				return Result.of(Action.CONFIRM_SHAPE_BACK);
			}
			if (source.shapeConfirmStartBounds().contains(mouseX, mouseY)) {
				return Result.of(Action.START_GAME);
			}
			return Result.consumed();
		}
		if (state == GameState.PAUSED) {
			for (int index = 0; index < source.pauseMenuItemCount(); index++) {
				if (source.pauseMenuItemBounds(index).contains(mouseX, mouseY)) {
					return Result.of(Action.PAUSE_ITEM, index);
				}
			}
			return Result.consumed();
		}
		if (state == GameState.DEV_MENU) {
			for (int index = 0; index < source.devMenuButtonCount(); index++) {
				if (source.devMenuButtonBounds(index).contains(mouseX, mouseY)) {
					return Result.of(Action.DEV_ACTION, index);
				}
			}
			return Result.consumed();
		}
		if (state == GameState.OPTIONS) {
			// Tabs are tested before rows, and the tab index is the position in
			// `OptionsMenuModel.Tab.values()`.
			for (int tab = 0; tab < OptionsMenuModel.Tab.values().length; tab++) {
				if (source.optionTabBounds(tab).contains(mouseX, mouseY)) {
					return Result.of(Action.OPTION_TAB, tab);
				}
			}
			// Exactly rows 0 to 59 are probed, so `optionRowBounds` must return a non-null
			// rectangle for each of them; an empty rectangle never contains a point.
			for (int row = 0; row < 60; row++) {
				if (source.optionRowBounds(row).contains(mouseX, mouseY)) {
					return Result.of(Action.OPTION_ROW, row);
				}
			}
			return source.optionBackButtonBounds().contains(mouseX, mouseY)
					? Result.of(Action.OPTION_BACK)
					: Result.consumed();
		}
		if (state == GameState.CONFIRM_ABANDON) {
			// Cancel is tested before confirm; these dialogs pass fixed ids to `menuItemBounds`,
			// and the same pair of ids is reused by several dialogs below.
			if (source.menuItemBounds(344).contains(mouseX, mouseY)) {
				return Result.of(Action.ABANDON_CANCEL);
			}
			if (source.menuItemBounds(404).contains(mouseX, mouseY)) {
				return Result.of(Action.ABANDON_CONFIRM);
			}
			return Result.consumed();
		}
		if (state == GameState.CONFIRM_EXIT) {
			if (source.menuItemBounds(374).contains(mouseX, mouseY)) {
				return Result.of(Action.EXIT_CANCEL);
			}
			if (source.menuItemBounds(434).contains(mouseX, mouseY)) {
				return Result.of(Action.EXIT_CONFIRM);
			}
			return Result.consumed();
		}
		if (state == GameState.CONFIRM_PORTAL) {
			if (source.menuItemBounds(374).contains(mouseX, mouseY)) {
				return Result.of(Action.PORTAL_CANCEL);
			}
			if (source.menuItemBounds(434).contains(mouseX, mouseY)) {
				return Result.of(Action.PORTAL_CONFIRM);
			}
			return Result.consumed();
		}
		if (state == GameState.CONFIRM_SCRAP) {
			// Bulk scrapping uses its own pair of buttons; otherwise the same `menuItemBounds` ids
			// as the other confirmation dialogs apply.
			if (source.bulkScrapConfirmation()) {
				if (source.bulkScrapCancelButtonBounds().contains(mouseX, mouseY)) {
					return Result.of(Action.SCRAP_CANCEL);
				}
				if (source.bulkScrapConfirmButtonBounds().contains(mouseX, mouseY)) {
					return Result.of(Action.SCRAP_CONFIRM);
				}
				return Result.consumed();
			}
			if (source.menuItemBounds(374).contains(mouseX, mouseY)) {
				return Result.of(Action.SCRAP_CANCEL);
			}
			if (source.menuItemBounds(434).contains(mouseX, mouseY)) {
				return Result.of(Action.SCRAP_CONFIRM);
			}
			return Result.consumed();
		}
		if (state == GameState.CONFIRM_TANGENT_ETCH) {
			if (source.menuItemBounds(374).contains(mouseX, mouseY)) {
				return Result.of(Action.ETCH_CANCEL);
			}
			if (source.menuItemBounds(434).contains(mouseX, mouseY)) {
				return Result.of(Action.ETCH_CONFIRM);
			}
			return Result.consumed();
		}
		if (state == GameState.GAME_OVER) {
			// Because `&&` short-circuits, the retry button's bounds are only queried in dev mode,
			// and outside it that area falls through to the other buttons.
			if (source.devMode() && source.gameOverRetryBotRunButtonBounds().contains(mouseX, mouseY)) {
				return Result.of(Action.GAME_OVER_RETRY_BOT_RUN);
			}
			if (source.gameOverCopyReportButtonBounds().contains(mouseX, mouseY)) {
				return Result.of(Action.GAME_OVER_COPY_REPORT);
			}
			return source.gameOverNewRunButtonBounds().contains(mouseX, mouseY)
					? Result.of(Action.GAME_OVER_RETURN)
					: Result.consumed();
		}
		if (state == GameState.KEY_BINDINGS) {
			for (int bindingIndex = 0; bindingIndex < source.bindingCount(); bindingIndex++) {
				for (int slot = 0; slot < 2; slot++) {
					if (source.bindingSlotBounds(bindingIndex, slot).contains(mouseX, mouseY)) {
						// Binding and slot pack into one index as `bindingIndex * 2 + slot`, for
						// example binding 3, slot 1 gives 7; the caller recovers them with `/ 2`
						// and `% 2`.
						return Result.of(Action.BINDING_SELECT, bindingIndex * 2 + slot);
					}
				}
				// The row is tested after its slots, so a click on the row but outside both slots
				// selects slot 0 of that binding.
				if (source.bindingItemBounds(bindingIndex).contains(mouseX, mouseY)) {
					return Result.of(Action.BINDING_SELECT, bindingIndex * 2);
				}
			}
			return Result.consumed();
		}
		if (state == GameState.GEAR) {
			// `gearControlHit` is tested before the bag cells, so those controls win over any cell
			// beneath them.
			if (source.gearControlHit(mouseX, mouseY)) {
				return Result.of(Action.GEAR_CONTROL);
			}
			int inventoryPageStart = source.inventoryPageStart();
			for (int cell = 0; cell < source.gearBagSlots(); cell++) {
				if (source.inventoryCellBounds(cell).contains(mouseX, mouseY)) {
					// Cells are relative to the current page, for example page start 20 and cell 3
					// give item 23; a cell past the end of the inventory is consumed without
					// selecting anything.
					int inventoryIndex = inventoryPageStart + cell;
					return inventoryIndex < source.inventorySize()
							? Result.of(Action.GEAR_INVENTORY_ITEM, inventoryIndex)
							: Result.consumed();
				}
			}
			return Result.consumed();
		}
		// These states swallow every click without routing any action.
		if (state == GameState.MAPS || state == GameState.STASH) {
			return Result.consumed();
		}
		if (state == GameState.SKILLS) {
			// Node clicks count only inside the viewport and when the press was not a drag, so
			// releasing a pan never selects a node.
			if (source.passiveTreeViewportBounds().contains(mouseX, mouseY)
					&& !source.passiveWasDragged()) {
				// Port routes take priority over nodes; a negative result means no route at that
				// point.
				int passivePortRouteAt = source.passivePortRouteAt(mouseX, mouseY);
				if (passivePortRouteAt >= 0) {
					return Result.of(Action.PASSIVE_PORT_ROUTE, passivePortRouteAt);
				}
				for (int index = 0; index < source.skillTreeCount(); index++) {
					int dx = mouseX - source.passiveScreenX(index);
					int dy = mouseY - source.passiveScreenY(index);
					// The hit radius is `max(18, 24 * zoom)` measured as Euclidean distance, for
					// example zoom 0.5 gives 18 (the floor) and zoom 1.5 gives 36; the
					// lowest-index node in range wins.
					if (Math.sqrt(dx * dx + dy * dy)
							<= Math.max(18.0, 24.0 * source.passiveZoom())) {
						return Result.of(Action.PASSIVE_NODE, index);
					}
				}
				return Result.consumed();
			}
			return Result.consumed();
		}
		if (state == GameState.ACTIVE_SKILLS) {
			// The confirm button only counts while an upgrade is selected (index ≥ 0), and it is
			// tested before the panel so it wins even inside it.
			if (source.selectedDashUpgradeIndex() >= 0
					&& source.dashUpgradeButtonBounds().contains(mouseX, mouseY)) {
				return Result.of(Action.DASH_UPGRADE_CONFIRM,
						source.selectedDashUpgradeIndex());
			}
			if (source.activeSkillTreePanelBounds().contains(mouseX, mouseY)) {
				if (source.dashSkillNodeBounds().contains(mouseX, mouseY)) {
					return Result.of(Action.ACTIVE_DASH_NODE);
				}
				// The dash node always has exactly four upgrade nodes, indexed 0 to 3.
				for (int upgrade = 0; upgrade < 4; upgrade++) {
					if (source.dashUpgradeNodeBounds(upgrade).contains(mouseX, mouseY)) {
						return Result.of(Action.DASH_UPGRADE_SELECT, upgrade);
					}
				}
				for (int index = 0; index < source.activeSkillCount(); index++) {
					if (source.activeSkillTreeNodeBounds(index).contains(mouseX, mouseY)) {
						return Result.of(Action.ACTIVE_SKILL_SELECT, index);
					}
				}
				return Result.consumed();
			}
			// Socket and modifier controls only apply while no dash upgrade is selected
			if (source.selectedDashUpgradeIndex() != -1) {
				return Result.consumed();
			}
			if (source.activeGlyphSocketButtonBounds().contains(mouseX, mouseY)) {
				// Both socket actions carry the selected skill's index rather than a position on
				// screen.
				return Result.of(Action.ACTIVE_SOCKET_OPEN, source.selectedActiveSkill());
			}
			if (source.activeGlyphSocketRefundButtonBounds().contains(mouseX, mouseY)) {
				return Result.of(Action.ACTIVE_SOCKET_REFUND, source.selectedActiveSkill());
			}
			for (int modifier = 0; modifier < source.selectedActiveSkillModifierCount();
					modifier++) {
				if (source.activeSkillModifierBounds(modifier).contains(mouseX, mouseY)) {
					// The index is the modifier's position within the selected skill.
					return Result.of(Action.ACTIVE_MODIFIER, modifier);
				}
			}
			return Result.consumed();
		}
		// Returned only for states with no branch above, such as gameplay states.
		return Result.none();
	}

	/**
	 * `NONE` means the click was not handled, while `CONSUMED` means a menu state handled it
	 * without hitting a control.
	 */
	enum Action {
		NONE,
		CONSUMED,
		OPEN_LOAD,
		OPEN_OPTIONS,
		OPEN_KEY_BINDINGS,
		OPEN_HUD_LAYOUT,
		EXIT_GAME,
		SELECT_SHAPE,
		LOAD_BACK,
		LOAD_SAVE,
		FOCUS_SAVE_NAME,
		CONFIRM_SHAPE_BACK,
		START_GAME,
		PAUSE_ITEM,
		DEV_ACTION,
		OPTION_ROW,
		OPTION_TAB,
		OPTION_BACK,
		ABANDON_CANCEL,
		ABANDON_CONFIRM,
		EXIT_CANCEL,
		EXIT_CONFIRM,
		PORTAL_CANCEL,
		PORTAL_CONFIRM,
		SCRAP_CANCEL,
		SCRAP_CONFIRM,
		ETCH_CANCEL,
		ETCH_CONFIRM,
		GAME_OVER_RETURN,
		GAME_OVER_RETRY_BOT_RUN,
		GAME_OVER_COPY_REPORT,
		BINDING_SELECT,
		GEAR_CONTROL,
		GEAR_INVENTORY_ITEM,
		PASSIVE_NODE,
		PASSIVE_PORT_ROUTE,
		DASH_UPGRADE_CONFIRM,
		ACTIVE_MODIFIER,
		ACTIVE_SOCKET_OPEN,
		ACTIVE_SOCKET_REFUND,
		ACTIVE_DASH_NODE,
		DASH_UPGRADE_SELECT,
		ACTIVE_SKILL_SELECT
	}

	/**
	 * An immutable pair of action and index; the index is -1 whenever the action carries no
	 * position.
	 */
	static final class Result {
		final Action action;
		final int index;

		private Result(Action action, int index) {
			this.action = action;
			this.index = index;
		}

		static Result none() {
			return new Result(Action.NONE, -1);
		}

		static Result consumed() {
			return new Result(Action.CONSUMED, -1);
		}

		static Result of(Action action) {
			return new Result(action, -1);
		}

		static Result of(Action action, int index) {
			return new Result(action, index);
		}
	}

	/**
	 * Supplies the state, counts and screen rectangles that `route` tests; each is read on demand
	 * during a single call.
	 */
	interface Source {
		GameState state();
		int menuIndex();
		Rectangle mainLoadGameButtonBounds();
		Rectangle mainOptionsButtonBounds();
		Rectangle mainKeyBindingsButtonBounds();
		Rectangle mainHudLayoutButtonBounds();
		Rectangle mainExitButtonBounds();
		int shapeChoiceCount();
		Rectangle shapeSelectCardBounds(int index);
		Rectangle loadBackButtonBounds();
		int loadVisibleRows();
		int loadScroll();
		int loadSaveSlotCount();
		Rectangle loadSlotBounds(int row);
		Rectangle saveNameInputBounds();
		Rectangle shapeConfirmBackBounds();
		Rectangle shapeConfirmStartBounds();
		Rectangle shapeConfirmCycleBounds(int step);
		int pauseMenuItemCount();
		Rectangle pauseMenuItemBounds(int index);
		int devMenuButtonCount();
		Rectangle devMenuButtonBounds(int index);
		Rectangle optionRowBounds(int row);
		Rectangle optionTabBounds(int tab);
		Rectangle optionBackButtonBounds();
		Rectangle menuItemBounds(int id);
		boolean bulkScrapConfirmation();
		Rectangle bulkScrapCancelButtonBounds();
		Rectangle bulkScrapConfirmButtonBounds();
		Rectangle gameOverNewRunButtonBounds();
		Rectangle gameOverRetryBotRunButtonBounds();
		Rectangle gameOverCopyReportButtonBounds();
		boolean devMode();
		int bindingCount();
		Rectangle bindingItemBounds(int bindingIndex);
		Rectangle bindingSlotBounds(int bindingIndex, int slot);
		boolean gearControlHit(int mouseX, int mouseY);
		int inventoryPageStart();
		int gearBagSlots();
		int inventorySize();
		Rectangle inventoryCellBounds(int cell);
		Rectangle passiveTreeViewportBounds();
		boolean passiveWasDragged();
		int skillTreeCount();
		int passiveScreenX(int index);
		int passiveScreenY(int index);
		int passivePortRouteAt(int mouseX, int mouseY);
		double passiveZoom();
		int selectedDashUpgradeIndex();
		int selectedActiveSkill();
		Rectangle dashUpgradeButtonBounds();
		Rectangle activeGlyphSocketButtonBounds();
		Rectangle activeGlyphSocketRefundButtonBounds();
		int selectedActiveSkillModifierCount();
		Rectangle activeSkillModifierBounds(int modifier);
		Rectangle activeSkillTreePanelBounds();
		Rectangle dashSkillNodeBounds();
		Rectangle dashUpgradeNodeBounds(int upgrade);
		int activeSkillCount();
		Rectangle activeSkillTreeNodeBounds(int index);
	}
}
