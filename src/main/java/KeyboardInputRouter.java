/*
 * Routes each AWT key press in the game to one Source callback, chosen by a fixed priority of
 * shortcuts and then by the current GameState. route walks a chain of checks, and the first check
 * that claims the key returns. The chain runs through binding capture, save-name typing, the item
 * inspector, search fields, zoom and workspace chords, F8, developer shortcuts, routed interface
 * bindings, UI toggles and panel bindings. Whatever is left goes to routeStateKey, which
 * dispatches to a per-state helper. The router keeps no state of its own: it reads indices and
 * counts through Source getters and writes results back through setters.
 */
import dev.branolio.input.InterfaceBindings;

import java.awt.event.KeyEvent;

final class KeyboardInputRouter {
    /**
     * Only static methods are used; the private constructor prevents instances.
     */
    private KeyboardInputRouter() {
    }

    /**
     * Check order decides which handler wins a key that several could take. Each branch ends in
     * return, so moving a check up or down changes what a key does in every state. Some branches
     * consume the event and some deliberately do not.
     */
    static void route(Source source, KeyEvent event) {
        int code = event.getKeyCode();
        // Capture comes first, so the next key, even Alt, F8 or Tab, becomes the new binding
        // instead of doing its usual job. The event is not consumed on this path.
        if (source.state() == GameState.KEY_BINDINGS && source.waitingForBinding()) {
            routeStateKey(source, code);
            return;
        }
        // A bare Alt press is consumed and dropped outside capture. Alt chords such as Alt+V
        // arrive with their own key code and are not stopped here.
        if (code == KeyEvent.VK_ALT) {
            event.consume();
            return;
        }
        // While a save name is being typed, Enter, Backspace and Delete are the only keys that
        // act. Every key is still consumed and repainted here, so no shortcut or binding fires
        // during name entry.
        if (source.state() == GameState.NAME_SAVE) {
            if (code == KeyEvent.VK_ENTER) {
                source.playButtonActivationCue();
                source.confirmSaveName();
            } else if (code == KeyEvent.VK_BACK_SPACE && !source.pendingSaveName().isEmpty()) {
                // The isEmpty guard keeps substring(0, -1) from ever running. For example, "Run1"
                // becomes "Run", and the error flag is cleared because the name has changed.
                source.setPendingSaveName(source.pendingSaveName().substring(0, source.pendingSaveName().length() - 1));
                source.setSaveNameError(false);
            } else if (code == KeyEvent.VK_DELETE) {
                source.setPendingSaveName("");
                source.setSaveNameError(false);
            }
            event.consume();
            source.repaint();
            return;
        }
        // An open item inspector takes its keys (Escape or F2 close it, Tab/arrows switch views and scroll).
        if (source.itemInspectorKey(event)) {
            event.consume();
            return;
        }
        // F2 ("Inspect item") pins the hovered item's details where inspection is active.
        if (code == KeyEvent.VK_F2 && source.openItemInspector()) {
            event.consume();
            return;
        }
        // The passive search handler takes the raw event, and its true result alone stops routing;
        // this method does not consume the event for it.
        if (source.state() == GameState.SKILLS && source.handlePassiveSearchKeyPressed(event)) {
            return;
        }
        // On SKILLS, Ctrl+Up and Ctrl+Down zoom the passive tree before the general workspace zoom
        // below can see them. Ctrl+0 on SKILLS still falls through to zoomWorkspace.
        if (source.state() == GameState.SKILLS && event.isControlDown() && (code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN)) {
            source.zoomPassiveSelection(code == KeyEvent.VK_UP ? 1 : -1);
            event.consume();
            return;
        }
        if (source.handlePanelSearchKeyPressed(event)) {
            return;
        }
        // The interface bindings' zoom chords (Ctrl+Up, Ctrl+Down, Ctrl+0) zoom the open board.
        if (event.isControlDown() && (code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN || code == KeyEvent.VK_0)
                && source.zoomWorkspace(code == KeyEvent.VK_UP ? 1 : code == KeyEvent.VK_DOWN ? -1 : 0)) {
            // The nested ternary maps Up to 1, Down to -1 and 0 to 0. The event is consumed only
            // when zoomWorkspace reports a board; otherwise the chord continues down the chain.
            event.consume();
            return;
        }
        // Alt+V ("Workspace: view mode") and Alt+T ("Workspace: tabs") act on the open build workspace.
        if (event.isAltDown() && (code == KeyEvent.VK_V || code == KeyEvent.VK_T) && source.workspaceKey(code == KeyEvent.VK_V)) {
            // workspaceKey receives true for V (view mode) and false for T (tabs). A false result
            // lets Alt+V or Alt+T fall through.
            event.consume();
            return;
        }
        // F8 toggles the detailed lines of every tooltip, in every state.
        if (code == KeyEvent.VK_F8 && source.state() != GameState.KEY_BINDINGS) {
            source.toggleDetailedTooltips();
            event.consume();
            return;
        }
        // In DYING, every key that gets this far is ignored. The checks above it, such as F8, zoom
        // and the inspector, still work while dying.
        if (source.state() == GameState.DYING) {
            return;
        }
        // Developer shortcuts come after the DYING cut-off, so they never run while dying.
        if (source.handleDevShortcut(event)) {
            return;
        }
        // An interface binding's press (InterfaceBindings.translate) belongs to its screen: a
        // gameplay binding on the same key (C opens the character sheet) does not take it there.
        if (InterfaceBindings.routed(event) && code != KeyEvent.VK_TAB) {
            // A routed interface key goes straight to its screen's state handler. This skips
            // hide-UI, Nexus build, Tab and all panel bindings. Tab is excluded so it still
            // reaches the OPTIONS, GEAR and minimap checks below.
            routeStateKey(source, code);
            return;
        }
        // hideUiBindingIndex supplies the action index; bindingMatches compares it with the
        // pressed code.
        if (source.canToggleUiVisibility() && source.bindingMatches(source.hideUiBindingIndex(), code)) {
            source.toggleUiVisibility();
            event.consume();
            return;
        }
        // Because of short-circuiting, toggleNexusBuildMode runs only while PLAYING on a matching
        // key. If it returns false, the key keeps going and can still match a later binding.
        if (source.state() == GameState.PLAYING && source.bindingMatches(source.nexusBuildBindingIndex(), code) && source.toggleNexusBuildMode()) {
            event.consume();
            return;
        }
        if (source.state() == GameState.OPTIONS && code == KeyEvent.VK_TAB) {
            // Shift reverses the direction: Shift+Tab passes -1 and plain Tab passes 1.
            source.cycleOptionsTab(event.isShiftDown() ? -1 : 1);
            event.consume();
            return;
        }
        // On GEAR, Tab and Shift+Tab cycle the keyboard zone (bag, modifiers, controls).
        if (source.state() == GameState.GEAR && code == KeyEvent.VK_TAB) {
            source.cycleGearKeyboardZone(event.isShiftDown() ? -1 : 1);
            event.consume();
            return;
        }
        // Outside OPTIONS, ACHIEVEMENTS and key-binding capture, Tab always toggles the minimap.
        // Because this runs before the binding checks below, a binding set to Tab at indices 16,
        // 8 to 14 never fires in these states. This event is not consumed.
        if (code == KeyEvent.VK_TAB && source.state() != GameState.KEY_BINDINGS
            && source.state() != GameState.ACHIEVEMENTS) {
            // The minimap flag is flipped by reading and negating it through Source.
            source.setMinimapVisible(!source.minimapVisible());
            return;
        }
        // Binding 16 toggles the achievements screen. Pressing it on ACHIEVEMENTS closes the
        // screen; pressing it anywhere else opens it. It is ignored during key-binding menus, the
        // developer menu and both transition states.
        if (source.bindingMatches(16, code)
            && source.state() != GameState.KEY_BINDINGS
            && source.state() != GameState.DEV_MENU
            && source.state() != GameState.MAP_TRANSITION
            && source.state() != GameState.GAME_START_TRANSITION) {
            if (source.state() == GameState.ACHIEVEMENTS) {
                source.closeOverlayScreen();
            } else {
                source.openAchievementsScreen();
            }
            return;
        }
        // Bindings 8, 9, 11, 10 and 12 each toggle one panel: pressing the key in that panel's own
        // state closes it, otherwise the panel opens. canOpenRunPanel gates all five. If two of
        // these indices share a key, the earlier check in this order wins.
        if (source.bindingMatches(8, code) && source.canOpenRunPanel()) {
            if (source.state() == GameState.CHARACTER) {
                source.closeOverlayScreen();
            } else {
                // Binding 8 opens the contextual character screen, not openCharacterScreen.
                source.openContextualCharacterScreen();
            }
            return;
        }
        if (source.bindingMatches(9, code) && source.canOpenRunPanel()) {
            if (source.state() == GameState.GEAR) {
                source.closeOverlayScreen();
            } else {
                source.openGearScreen();
            }
            return;
        }
        if (source.bindingMatches(11, code) && source.canOpenRunPanel()) {
            if (source.state() == GameState.SKILLS) {
                source.closeOverlayScreen();
            } else {
                source.openSkillTreeScreen();
            }
            return;
        }
        if (source.bindingMatches(10, code) && source.canOpenRunPanel()) {
            if (source.state() == GameState.ACTIVE_SKILLS) {
                source.closeOverlayScreen();
            } else {
                source.openActiveSkillsScreen();
            }
            return;
        }
        if (source.bindingMatches(12, code) && source.canOpenRunPanel()) {
            if (source.state() == GameState.MAPS) {
                source.closeOverlayScreen();
            } else {
                source.openMapItemsScreen();
            }
            return;
        }
        // Bindings 13 and 14 act only while PLAYING. In any other state these keys fall through to
        // routeStateKey.
        if (source.bindingMatches(13, code) && source.state() == GameState.PLAYING) {
            source.interactNearby();
            return;
        }
        if (source.bindingMatches(14, code) && source.state() == GameState.PLAYING) {
            source.activateNexusPortal();
            return;
        }
        // Any key no earlier check claimed is handled by the current state's own keys.
        routeStateKey(source, code);
    }

    /**
     * Each call takes at most one branch, chosen by state. States with no branch here, such as
     * DYING, NAME_SAVE or MAP_TRANSITION, ignore the key. route calls this from three places:
     * capture, routed interface bindings and the final fall-through.
     */
    private static void routeStateKey(Source source, int code) {
        // Escape ends capture with no change and no save. Backspace or Delete unbinds the action,
        // then saves. A lone Alt, Ctrl or Shift cancels capture. Any other code becomes the
        // binding and is saved at once.
        if (source.state() == GameState.KEY_BINDINGS && source.waitingForBinding()) {
            if (code == KeyEvent.VK_ESCAPE) {
                source.setWaitingForBinding(false);
            } else if (code == KeyEvent.VK_BACK_SPACE || code == KeyEvent.VK_DELETE) {
                source.clearSelectedBinding();
                source.setWaitingForBinding(false);
                source.clearPressedKeys();
                source.saveOptions();
                source.playButtonActivationCue();
            } else if (code == KeyEvent.VK_ALT || code == KeyEvent.VK_CONTROL || code == KeyEvent.VK_SHIFT) {
                source.setWaitingForBinding(false);
                source.clearPressedKeys();
            } else {
                // The raw key code is stored for the selected action and slot, then saveOptions
                // persists it immediately.
                source.setSelectedBinding(code);
                source.setWaitingForBinding(false);
                source.clearPressedKeys();
                source.saveOptions();
                source.playButtonActivationCue();
            }
        } else if (source.state() == GameState.SELECT_SHAPE) {
            routeShapeSelectKey(source, code);
        } else if (source.state() == GameState.LOAD_GAME) {
            routeLoadGameKey(source, code);
        } else if (source.state() == GameState.CONFIRM_SHAPE) {
            // Enter starts the run with the confirmed shape; Escape returns to the shape list
            // without changing menuIndex.
            if (code == KeyEvent.VK_ENTER) {
                source.playButtonActivationCue();
                source.startGame();
            } else if (code == KeyEvent.VK_ESCAPE) {
                source.setState(GameState.SELECT_SHAPE);
            }
        } else if (source.state() == GameState.PLAYING) {
            if (code == KeyEvent.VK_ESCAPE) {
                // clearPressedKeys runs on pause so keys held at that moment are not left marked
                // as pressed.
                source.setState(GameState.PAUSED);
                source.clearPressedKeys();
            } else if (code == KeyEvent.VK_R) {
                // The boolean result of toggleCompletionSummary is not used here.
                source.toggleCompletionSummary();
            }
        } else if (source.state() == GameState.PAUSED) {
            routePausedKey(source, code);
        } else if (source.state() == GameState.DEV_MENU) {
            if (code == KeyEvent.VK_ESCAPE) {
                source.closeDevMenu("Dev menu closed");
            }
        } else if (source.state() == GameState.OPTIONS) {
            routeOptionsKey(source, code);
        } else if (source.state() == GameState.CONFIRM_ABANDON) {
            routeConfirmAbandonKey(source, code);
        } else if (source.state() == GameState.CONFIRM_EXIT) {
            routeConfirmExitKey(source, code);
        } else if (source.state() == GameState.CONFIRM_PORTAL) {
            routeConfirmPortalKey(source, code);
        } else if (source.state() == GameState.CONFIRM_SCRAP) {
            routeConfirmScrapKey(source, code);
        } else if (source.state() == GameState.CONFIRM_TANGENT_ETCH) {
            routeConfirmPermanentEtchKey(source, code);
        } else if (source.state() == GameState.KEY_BINDINGS) {
            routeKeyBindingsKey(source, code);
        } else if (source.state() == GameState.CHARACTER) {
            if (code == KeyEvent.VK_ESCAPE) {
                source.closeOverlayScreen();
            }
        } else if (source.state() == GameState.ACTIVE_SKILLS) {
            routeActiveSkillsKey(source, code);
        } else if (source.state() == GameState.GEAR) {
            routeGearKey(source, code);
        } else if (source.state() == GameState.MAPS) {
            routeMapsKey(source, code);
        } else if (source.state() == GameState.STASH) {
            if (code == KeyEvent.VK_ESCAPE) {
                source.closeOverlayScreen();
            }
        } else if (source.state() == GameState.NEXUS_CRAFTING) {
            routeNexusCraftingKey(source, code);
        } else if (source.state() == GameState.ECHO_ARCHIVE) {
            if (code == KeyEvent.VK_ESCAPE) {
                source.closeOverlayScreen();
            } else if (code == KeyEvent.VK_S) {
                source.cycleEchoArchiveSort();
            }
        } else if (source.state() == GameState.NEXUS_PORTAL_SELECT) {
            routeNexusPortalSelectKey(source, code);
        } else if (source.state() == GameState.ACHIEVEMENTS) {
            routeAchievementsKey(source, code);
        } else if (source.state() == GameState.SKILLS) {
            routeSkillsKey(source, code);
        } else if (source.state() == GameState.GAME_OVER) {
            // C copies the run report and Enter returns. Line scrolling moves 42 per press, and
            // paging moves four lines, 4 × 42 = 168.
            if (code == KeyEvent.VK_C) {
                source.playButtonActivationCue();
                source.copyRunReportToClipboard();
            } else if (code == KeyEvent.VK_ENTER) {
                source.playButtonActivationCue();
                source.activateGameOverReturn();
            } else if (code == KeyEvent.VK_UP || code == KeyEvent.VK_W) {
                source.scrollGameOverDamage(-42);
            } else if (code == KeyEvent.VK_DOWN || code == KeyEvent.VK_S) {
                source.scrollGameOverDamage(42);
            } else if (code == KeyEvent.VK_PAGE_UP) {
                source.scrollGameOverDamage(-168);
            } else if (code == KeyEvent.VK_PAGE_DOWN) {
                source.scrollGameOverDamage(168);
            }
        }
    }

    /**
     * handleMainMenuKey gets the first chance at the key; its default returns false.
     */
    private static void routeShapeSelectKey(Source source, int code) {
        if (source.handleMainMenuKey(code)) {
            return;
        }
        if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_A) {
            // Adding the count before subtracting keeps the dividend non-negative, because Java's
            // % keeps the dividend's sign. With 3 shapes, Left at index 0 gives (0 + 3 - 1) % 3 =
            // 2. shapeChoiceCount must be positive.
            source.setMenuIndex((source.menuIndex() + source.shapeChoiceCount() - 1) % source.shapeChoiceCount());
            source.playSelectionMoveCue();
        } else if (code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_D) {
            source.setMenuIndex((source.menuIndex() + 1) % source.shapeChoiceCount());
            source.playSelectionMoveCue();
        } else if (code == KeyEvent.VK_ENTER) {
            source.playButtonActivationCue();
            source.setState(GameState.CONFIRM_SHAPE);
        } else if (code == KeyEvent.VK_L && source.hasAnySave()) {
            source.openLoadGameScreen();
        } else if (code == KeyEvent.VK_ESCAPE) {
            // Escape on the shape screen exits the game.
            source.exitGame();
        }
    }

    /**
     * Load-list movement clamps at the ends instead of wrapping, and clampLoadSelection runs after
     * every move. With 0 slots, Down computes min(-1, …), which yields -1 before that clamp.
     */
    private static void routeLoadGameKey(Source source, int code) {
        int before = source.loadMenuIndex();
        if (code == KeyEvent.VK_UP || code == KeyEvent.VK_W || code == KeyEvent.VK_LEFT || code == KeyEvent.VK_A) {
            source.setLoadMenuIndex(Math.max(0, source.loadMenuIndex() - 1));
            source.clampLoadSelection();
        } else if (code == KeyEvent.VK_DOWN || code == KeyEvent.VK_S || code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_D) {
            source.setLoadMenuIndex(Math.min(source.loadSaveSlotCount() - 1, source.loadMenuIndex() + 1));
            source.clampLoadSelection();
        } else if (code == KeyEvent.VK_PAGE_UP) {
            // Paging moves by loadVisibleRows. For example, index 2 with 5 visible rows goes to
            // max(0, -3) = 0 on PageUp.
            source.setLoadMenuIndex(Math.max(0, source.loadMenuIndex() - source.loadVisibleRows()));
            source.clampLoadSelection();
        } else if (code == KeyEvent.VK_PAGE_DOWN) {
            source.setLoadMenuIndex(Math.min(source.loadSaveSlotCount() - 1, source.loadMenuIndex() + source.loadVisibleRows()));
            source.clampLoadSelection();
        } else if (code == KeyEvent.VK_ENTER) {
            // Enter loads only when at least one slot exists, so an empty list gives no sound and
            // no load.
            if (source.loadSaveSlotCount() > 0) {
                source.playButtonActivationCue();
                source.loadGameFromSelectedSlot();
            }
        } else if (code == KeyEvent.VK_ESCAPE) {
            source.setState(GameState.SELECT_SHAPE);
        }
        // before was read at entry, so the move cue plays only when the index really changed. Up
        // at the top row stays silent.
        if (source.loadMenuIndex() != before) {
            source.playSelectionMoveCue();
        }
    }

    /**
     * Row and column neighbours come from Source; the move cue plays even when the returned index
     * equals the current one. Enter passes the current index to activatePauseMenuItem without a
     * cue here.
     */
    private static void routePausedKey(Source source, int code) {
        if (code == KeyEvent.VK_ESCAPE) {
            source.setState(GameState.PLAYING);
            source.clearPressedKeys();
        } else if (code == KeyEvent.VK_UP || code == KeyEvent.VK_W) {
            source.setPauseMenuIndex(source.adjacentPauseMenuRowIndex(source.pauseMenuIndex(), false));
            source.playSelectionMoveCue();
        } else if (code == KeyEvent.VK_DOWN || code == KeyEvent.VK_S) {
            source.setPauseMenuIndex(source.adjacentPauseMenuRowIndex(source.pauseMenuIndex(), true));
            source.playSelectionMoveCue();
        } else if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_A) {
            source.setPauseMenuIndex(source.adjacentPauseMenuColumnIndex(source.pauseMenuIndex(), false));
            source.playSelectionMoveCue();
        } else if (code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_D) {
            source.setPauseMenuIndex(source.adjacentPauseMenuColumnIndex(source.pauseMenuIndex(), true));
            source.playSelectionMoveCue();
        } else if (code == KeyEvent.VK_ENTER) {
            source.activatePauseMenuItem(source.pauseMenuIndex());
        }
    }

    private static void routeOptionsKey(Source source, int code) {
        if (code == KeyEvent.VK_ESCAPE) {
            source.closeOptionsMenu();
        } else if (code == KeyEvent.VK_UP || code == KeyEvent.VK_W) {
            // Each step goes through OptionsMenuModel for the current tab, so the index stays
            // inside that tab's rows.
            source.setOptionsIndex(OptionsMenuModel.previousIndex(source.optionsTab(), source.optionsIndex()));
            source.playSelectionMoveCue();
        } else if (code == KeyEvent.VK_DOWN || code == KeyEvent.VK_S) {
            source.setOptionsIndex(OptionsMenuModel.nextIndex(source.optionsTab(), source.optionsIndex()));
            source.playSelectionMoveCue();
        } else if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_A) {
            // Left and Right change the selected option by 0.05 either way, with no selection cue.
            source.adjustSelectedOption(-0.05);
        } else if (code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_D) {
            source.adjustSelectedOption(0.05);
        } else if (code == KeyEvent.VK_ENTER) {
            source.toggleSelectedOption();
        }
    }

    /**
     * The confirmation dialogs reuse pauseMenuIndex as the yes/no choice, where 1 confirms and any
     * other value cancels. Escape and Enter-on-cancel both return to PAUSED with the pause
     * selection set to 10.
     */
    private static void routeConfirmAbandonKey(Source source, int code) {
        if (code == KeyEvent.VK_ESCAPE) {
            source.setState(GameState.PAUSED);
            source.setPauseMenuIndex(10);
        } else if (isVerticalMenuKey(code)) {
            // Any vertical key flips the choice: 0 becomes 1, and every other value becomes 0.
            source.setPauseMenuIndex(source.pauseMenuIndex() == 0 ? 1 : 0);
            source.playSelectionMoveCue();
        } else if (code == KeyEvent.VK_ENTER) {
            source.playButtonActivationCue();
            if (source.pauseMenuIndex() == 1) {
                source.setState(GameState.SELECT_SHAPE);
            } else {
                source.setState(GameState.PAUSED);
                source.setPauseMenuIndex(10);
            }
        }
    }

    private static void routeConfirmExitKey(Source source, int code) {
        if (code == KeyEvent.VK_ESCAPE) {
            source.setState(GameState.PAUSED);
            // Both exits from the exit dialog restore the pause selection to 12. Only Enter with
            // choice 1 calls exitGame.
            source.setPauseMenuIndex(12);
        } else if (isVerticalMenuKey(code)) {
            source.setPauseMenuIndex(source.pauseMenuIndex() == 0 ? 1 : 0);
            source.playSelectionMoveCue();
        } else if (code == KeyEvent.VK_ENTER) {
            source.playButtonActivationCue();
            if (source.pauseMenuIndex() == 1) {
                source.exitGame();
            } else {
                source.setState(GameState.PAUSED);
                source.setPauseMenuIndex(12);
            }
        }
    }

    /**
     * Escape returns to MAPS and resets the choice to 0. Enter-on-cancel returns to MAPS and
     * leaves the choice as it was. Enter-on-confirm calls spawnSelectedPortalInWorld without
     * setting a state here.
     */
    private static void routeConfirmPortalKey(Source source, int code) {
        if (code == KeyEvent.VK_ESCAPE) {
            source.setState(GameState.MAPS);
            source.setPauseMenuIndex(0);
        } else if (isVerticalMenuKey(code)) {
            source.setPauseMenuIndex(source.pauseMenuIndex() == 0 ? 1 : 0);
            source.playSelectionMoveCue();
        } else if (code == KeyEvent.VK_ENTER) {
            source.playButtonActivationCue();
            if (source.pauseMenuIndex() == 1) {
                source.spawnSelectedPortalInWorld();
            } else {
                source.setState(GameState.MAPS);
            }
        }
    }

    /**
     * A scrap confirmation has three pending fields. A map index of 0 or more takes precedence,
     * then a non-null bulk rarity, then the single inventory index. Both exit paths clear all
     * three, so no stale request survives into the next dialog.
     */
    private static void routeConfirmScrapKey(Source source, int code) {
        if (code == KeyEvent.VK_ESCAPE) {
            GameState returnState = source.pendingMapScrapIndex() >= 0 ? GameState.MAPS : GameState.GEAR;
            source.setState(returnState);
            source.setPendingScrapIndex(-1);
            source.setPendingMapScrapIndex(-1);
            source.setPendingBulkScrapRarity(null);
            source.setPauseMenuIndex(0);
        } else if (isVerticalMenuKey(code)) {
            source.setPauseMenuIndex(source.pauseMenuIndex() == 0 ? 1 : 0);
            source.playSelectionMoveCue();
        } else if (code == KeyEvent.VK_ENTER) {
            source.playButtonActivationCue();
            // The map flag and bulk rarity are read before the fields are cleared below. Reading
            // them afterwards would always see -1 and null, and would send the player to the wrong
            // screen.
            boolean scrapingMap = source.pendingMapScrapIndex() >= 0;
            Rarity bulkScrapRarity = source.pendingBulkScrapRarity();
            if (source.pauseMenuIndex() == 1) {
                if (scrapingMap) {
                    source.scrapSelectedMapPortal();
                } else if (bulkScrapRarity != null) {
                    source.scrapInventoryItemsByRarity(bulkScrapRarity);
                } else {
                    source.scrapInventoryItem(source.pendingScrapIndex());
                }
            }
            // These clears run whether or not the player confirmed.
            source.setPendingScrapIndex(-1);
            source.setPendingMapScrapIndex(-1);
            source.setPendingBulkScrapRarity(null);
            source.setState(scrapingMap ? GameState.MAPS : GameState.GEAR);
        }
    }

    /**
     * Escape and both Enter paths clear the pending etch and return to GEAR. Only choice 1 applies
     * the held mod, passing true as the permanent flag.
     */
    private static void routeConfirmPermanentEtchKey(Source source, int code) {
        if (code == KeyEvent.VK_ESCAPE) {
            source.clearPendingPermanentEtch();
            source.setState(GameState.GEAR);
            source.setPauseMenuIndex(0);
        } else if (isVerticalMenuKey(code)) {
            source.setPauseMenuIndex(source.pauseMenuIndex() == 0 ? 1 : 0);
            source.playSelectionMoveCue();
        } else if (code == KeyEvent.VK_ENTER) {
            source.playButtonActivationCue();
            if (source.pauseMenuIndex() == 1) {
                // -99 marks an etch aimed at an inventory item rather than an equipped slot
                if (source.pendingPermanentEtchEquipmentSlot() != -99) {
                    source.applyHeldGearModToEquippedSlot(source.pendingPermanentEtchEquipmentSlot(), true);
                } else {
                    source.applyHeldGearModToInventoryItem(source.pendingPermanentEtchIndex(), true);
                }
            }
            source.clearPendingPermanentEtch();
            source.setState(GameState.GEAR);
        }
    }

    /**
     * Up and Down wrap over bindingCount, and Left or Right moves between columns. Enter sets
     * waitingForBinding, so the next key is caught by the capture check at the top of route.
     */
    private static void routeKeyBindingsKey(Source source, int code) {
        if (code == KeyEvent.VK_ESCAPE) {
            source.closeKeyBindingsMenu();
            source.setWaitingForBinding(false);
        } else if (code == KeyEvent.VK_BACK_SPACE || code == KeyEvent.VK_DELETE) {
            source.clearSelectedBinding();
            source.setWaitingForBinding(false);
            source.clearPressedKeys();
            source.saveOptions();
            source.playButtonActivationCue();
        } else if (code == KeyEvent.VK_UP || code == KeyEvent.VK_W) {
            source.setBindingMenuIndex((source.bindingMenuIndex() + source.bindingCount() - 1) % source.bindingCount());
            source.playSelectionMoveCue();
        } else if (code == KeyEvent.VK_DOWN || code == KeyEvent.VK_S) {
            source.setBindingMenuIndex((source.bindingMenuIndex() + 1) % source.bindingCount());
            source.playSelectionMoveCue();
        } else if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_A || code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_D) {
            source.setBindingMenuIndex(source.adjacentBindingColumnIndex(source.bindingMenuIndex(), code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_D));
            source.playSelectionMoveCue();
        } else if (code == KeyEvent.VK_TAB) {
            // 1 - slot toggles between two slots: 0 becomes 1 and 1 becomes 0.
            source.setBindingSlot(1 - source.bindingSlot());
            source.playTabSwitchCue();
        } else if (code == KeyEvent.VK_ENTER) {
            source.setWaitingForBinding(true);
            source.playButtonActivationCue();
        }
    }

    /**
     * Every navigation key resets the dash upgrade selection to -1, so a later Enter buys a
     * modifier. Enter picks a dash upgrade only when that index is already 0 or more. Both counts
     * must be positive for the wrap.
     */
    private static void routeActiveSkillsKey(Source source, int code) {
        if (code == KeyEvent.VK_ESCAPE) {
            source.closeOverlayScreen();
        } else if (code == KeyEvent.VK_UP || code == KeyEvent.VK_W) {
            source.setSelectedDashUpgradeIndex(-1);
            source.setSelectedActiveSkill((source.selectedActiveSkill() + source.activeSkillCount() - 1) % source.activeSkillCount());
        } else if (code == KeyEvent.VK_DOWN || code == KeyEvent.VK_S) {
            source.setSelectedDashUpgradeIndex(-1);
            source.setSelectedActiveSkill((source.selectedActiveSkill() + 1) % source.activeSkillCount());
        } else if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_A) {
            source.setSelectedDashUpgradeIndex(-1);
            // Modifier wrap uses the selected skill's own modifier count. With 4 modifiers, Left
            // at 0 gives (0 + 4 - 1) % 4 = 3.
            source.setSelectedModifier((source.selectedModifier() + source.selectedActiveSkillModifierCount() - 1) % source.selectedActiveSkillModifierCount());
        } else if (code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_D) {
            source.setSelectedDashUpgradeIndex(-1);
            source.setSelectedModifier((source.selectedModifier() + 1) % source.selectedActiveSkillModifierCount());
        } else if (code == KeyEvent.VK_ENTER) {
            if (source.selectedDashUpgradeIndex() >= 0) {
                source.selectDashUpgrade(source.selectedDashUpgradeIndex());
            } else {
                source.buySelectedActiveModifier();
            }
        }
    }

    private static void routeGearKey(Source source, int code) {
        if (code == KeyEvent.VK_ESCAPE) {
            source.closeOverlayScreen();
        } else if (code == KeyEvent.VK_PAGE_UP) {
            source.previousInventoryPage();
        } else if (code == KeyEvent.VK_PAGE_DOWN) {
            source.nextInventoryPage();
        } else if (code == KeyEvent.VK_S) {
            source.sortInventory();
        } else if (code == source.keyBindings()[15]) {
            source.requestScrapSelectedGear();
        } else if (code == KeyEvent.VK_UP || code == KeyEvent.VK_W || code == KeyEvent.VK_DOWN
                || code == KeyEvent.VK_LEFT || code == KeyEvent.VK_RIGHT) {
            // The arrows move within the focused zone (GearKeyboardNavigation); Tab changes the zone.
            int dx = code == KeyEvent.VK_LEFT ? -1 : code == KeyEvent.VK_RIGHT ? 1 : 0;
            // Tracing the arrows: Down gives (0, 1), Left gives (-1, 0) and Right gives (1, 0). Up
            // and W have dx 0, so they give (0, -1). S never reaches here because it was taken for
            // sorting above.
            int dy = code == KeyEvent.VK_DOWN ? 1 : dx == 0 ? -1 : 0;
            source.moveGearKeyboardFocus(dx, dy);
        } else if (code == KeyEvent.VK_ENTER) {
            source.activateGearKeyboardFocus();
        }
    }

    /**
     * On MAPS, F2 reaches this helper only when route's openItemInspector call returned false;
     * otherwise the global F2 check took it.
     */
    private static void routeMapsKey(Source source, int code) {
        if (code == KeyEvent.VK_ESCAPE) {
            source.closeOverlayScreen();
        } else if (code == KeyEvent.VK_S) {
            source.sortMapInventory();
        } else if (code == KeyEvent.VK_F1) {
            source.toggleMapsAttemptDetails();
        } else if (code >= KeyEvent.VK_1 && code <= KeyEvent.VK_3) {
            // VK_1 to VK_3 are consecutive codes, so subtracting VK_1 maps the keys 1, 2 and 3 to
            // choices 0, 1 and 2.
            source.claimMapsReward(code - KeyEvent.VK_1);
        } else if (code == KeyEvent.VK_HOME || code == KeyEvent.VK_END) {
            // focusMapsBoard receives true for Home and false for End.
            source.focusMapsBoard(code == KeyEvent.VK_HOME);
        } else if (code == KeyEvent.VK_F2) {
            source.selectRootCapsule();
        } else if (code == source.keyBindings()[15]) {
            source.requestScrapSelectedPortal();
        } else if (code == KeyEvent.VK_ENTER) {
            source.activateSelectedMapItem();
        }
    }

    /**
     * There are two crafting tabs, and both Left and Right flip between them. Left maps 0 to 1 and
     * anything else to 0, while Right uses (tab + 1) % 2.
     */
    private static void routeNexusCraftingKey(Source source, int code) {
        if (code == KeyEvent.VK_ESCAPE) {
            source.closeOverlayScreen();
        } else if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_A) {
            source.setNexusCraftingTab(source.nexusCraftingTab() == 0 ? 1 : 0);
        } else if (code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_D) {
            source.setNexusCraftingTab((source.nexusCraftingTab() + 1) % 2);
        } else if (code == KeyEvent.VK_UP || code == KeyEvent.VK_W) {
            // The recipe count is read fresh on each press because it follows the current filter.
            // It must be positive, because % by zero throws ArithmeticException.
            int count = source.filteredNexusCraftingRecipeCount();
            source.setNexusCraftingIndex((source.nexusCraftingIndex() + count - 1) % count);
        } else if (code == KeyEvent.VK_DOWN || code == KeyEvent.VK_S) {
            int count = source.filteredNexusCraftingRecipeCount();
            source.setNexusCraftingIndex((source.nexusCraftingIndex() + 1) % count);
        } else if (code == KeyEvent.VK_ENTER) {
            source.craftSelectedNexusRecipe();
        }
    }

    private static void routeNexusPortalSelectKey(Source source, int code) {
        // The station count is read once before any branch, including Escape. It must be positive
        // for Up and Down.
        int count = source.nexusPortalStationDepthCount();
        if (code == KeyEvent.VK_ESCAPE) {
            source.closeOverlayScreen();
        } else if (code == KeyEvent.VK_UP || code == KeyEvent.VK_W) {
            source.setNexusPortalStationIndex((source.nexusPortalStationIndex() + count - 1) % count);
        } else if (code == KeyEvent.VK_DOWN || code == KeyEvent.VK_S) {
            source.setNexusPortalStationIndex((source.nexusPortalStationIndex() + 1) % count);
        } else if (code == KeyEvent.VK_ENTER) {
            source.spawnSelectedNexusStationPortal();
        }
    }

    /**
     * Right and C both move the field-guide category forward, and Left moves it back. Up and Down
     * browse and then clamp the scroll. PageUp and PageDown go through scrollAchievementReading,
     * which is not clamped in this helper.
     */
    private static void routeAchievementsKey(Source source, int code) {
        if (code == KeyEvent.VK_ESCAPE) {
            source.closeOverlayScreen();
        } else if (code == KeyEvent.VK_TAB) {
            source.cycleAchievementTab();
            source.playTabSwitchCue();
        } else if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_C) {
            source.cycleFieldGuideCategory(code == KeyEvent.VK_LEFT ? -1 : 1);
        } else if (code == KeyEvent.VK_UP || code == KeyEvent.VK_W) {
            source.browseAchievements(-1);
            source.clampAchievementScroll();
        } else if (code == KeyEvent.VK_DOWN || code == KeyEvent.VK_S) {
            source.browseAchievements(1);
            source.clampAchievementScroll();
        } else if (code == KeyEvent.VK_PAGE_UP || code == KeyEvent.VK_PAGE_DOWN) {
            source.scrollAchievementReading(code == KeyEvent.VK_PAGE_UP ? -1 : 1);
        }
    }

    /**
     * Up, Down, Left and Right pass single-step grid deltas, with negative y meaning up. Enter
     * buys the selected node.
     */
    private static void routeSkillsKey(Source source, int code) {
        if (code == KeyEvent.VK_ESCAPE) {
            source.closeOverlayScreen();
        } else if (code == KeyEvent.VK_UP || code == KeyEvent.VK_W) {
            source.movePassiveSelection(0, -1);
        } else if (code == KeyEvent.VK_DOWN || code == KeyEvent.VK_S) {
            source.movePassiveSelection(0, 1);
        } else if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_A) {
            source.movePassiveSelection(-1, 0);
        } else if (code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_D) {
            source.movePassiveSelection(1, 0);
        } else if (code == KeyEvent.VK_ENTER) {
            source.buySelectedSkillNode();
        }
    }

    /**
     * The confirmation dialogs use this to flip their yes/no choice.
     */
    private static boolean isVerticalMenuKey(int code) {
        return code == KeyEvent.VK_UP || code == KeyEvent.VK_W || code == KeyEvent.VK_DOWN || code == KeyEvent.VK_S;
    }

    private static boolean isReservedGameKey(int code) {
        return code == KeyEvent.VK_F9 || code == KeyEvent.VK_F10;
    }

    /**
     * Everything the router reads or changes passes through this interface. The defaults make the
     * main-menu hook return false and make field-guide cycling and every sound cue do nothing,
     * unless an implementer overrides them.
     */
    interface Source {
        default boolean handleMainMenuKey(int keyCode) {
            return false;
        }

        GameState state();

        void setState(GameState state);

        /**
         * Index 15 of this array is read directly by the GEAR and MAPS handlers, so it needs at
         * least 16 entries.
         */
        int[] keyBindings();

        /**
         * action is a binding index; route uses 8 to 16 here, plus the hide-UI and Nexus build
         * indices.
         */
        boolean bindingMatches(int action, int keyCode);

        boolean canOpenRunPanel();

        boolean minimapVisible();

        void setMinimapVisible(boolean visible);

        String pendingSaveName();

        void setPendingSaveName(String name);

        void setSaveNameError(boolean error);

        boolean handlePassiveSearchKeyPressed(KeyEvent event);

        boolean handlePanelSearchKeyPressed(KeyEvent event);

        boolean handleDevShortcut(KeyEvent event);

        boolean waitingForBinding();

        void setWaitingForBinding(boolean waitingForBinding);

        int bindingMenuIndex();

        void setBindingMenuIndex(int index);

        int bindingSlot();

        void setBindingSlot(int slot);

        int bindingCount();

        int moveButtonBindingIndex();

        int nexusBuildBindingIndex();

        int hideUiBindingIndex();

        boolean canToggleUiVisibility();

        void toggleUiVisibility();

        /**
         * Receives the raw AWT key code captured while waitingForBinding is true.
         */
        void setSelectedBinding(int key);

        void clearSelectedBinding();

        /**
         * forward is true for Right or D and false for Left or A.
         */
        int adjacentBindingColumnIndex(int currentIndex, boolean forward);

        int menuIndex();

        void setMenuIndex(int menuIndex);

        int shapeChoiceCount();

        boolean hasAnySave();

        int loadMenuIndex();

        void setLoadMenuIndex(int loadMenuIndex);

        int loadSaveSlotCount();

        int loadVisibleRows();

        int pauseMenuIndex();

        void setPauseMenuIndex(int pauseMenuIndex);

        int pauseMenuItemCount();

        /**
         * forward is true for Down or S; the column variant below uses true for Right or D.
         */
        int adjacentPauseMenuRowIndex(int currentIndex, boolean forward);

        int adjacentPauseMenuColumnIndex(int currentIndex, boolean forward);

        int optionsIndex();

        void setOptionsIndex(int optionsIndex);

        OptionsMenuModel.Tab optionsTab();

        void cycleOptionsTab(int direction);

        int pendingScrapIndex();

        void setPendingScrapIndex(int index);

        int pendingMapScrapIndex();

        void setPendingMapScrapIndex(int index);

        Rarity pendingBulkScrapRarity();

        void setPendingBulkScrapRarity(Rarity rarity);

        int pendingPermanentEtchIndex();

        int pendingPermanentEtchEquipmentSlot();

        void clearPendingPermanentEtch();

        int selectedDashUpgradeIndex();

        void setSelectedDashUpgradeIndex(int index);

        int selectedActiveSkill();

        void setSelectedActiveSkill(int selectedActiveSkill);

        int activeSkillCount();

        int selectedModifier();

        void setSelectedModifier(int selectedModifier);

        int selectedActiveSkillModifierCount();

        int inventoryIndex();

        void setInventoryIndex(int inventoryIndex);

        int inventorySize();

        int nexusCraftingIndex();

        void setNexusCraftingIndex(int nexusCraftingIndex);

        int nexusCraftingTab();

        void setNexusCraftingTab(int nexusCraftingTab);

        int filteredNexusCraftingRecipeCount();

        int nexusPortalStationIndex();

        void setNexusPortalStationIndex(int nexusPortalStationIndex);

        int nexusPortalStationDepthCount();

        default void scrollAchievementReading(int direction) {
            // Each direction step moves achievementScroll by 180, so PageDown from 0 gives 180;
            // nothing here clamps the result.
            setAchievementScroll(achievementScroll() + direction * 180);
        }

        default void cycleFieldGuideCategory(int direction) {
        }

        /** Zooms the open screen's board by one step (0 resets it); false where it has none. */
        boolean zoomWorkspace(int direction);

        void toggleDetailedTooltips();

        /** The view mode (true) or the next tab (false) of the open build workspace; false where none is open. */
        boolean workspaceKey(boolean viewMode);

        boolean itemInspectorKey(KeyEvent event);

        boolean openItemInspector();

        void cycleEchoArchiveSort();

        void toggleMapsAttemptDetails();

        void claimMapsReward(int choice);

        /** R while playing: shows or hides the summary of the portal just cleared. */
        boolean toggleCompletionSummary();

        /** F2 on MAPS ("Recursion board: plant terrain"): the Terrain tab with the Root Capsule selected. */
        void selectRootCapsule();

        /** Home selects the frontier node of the recursion board, End centres it on the selected node. */
        void focusMapsBoard(boolean frontier);

        default void browseAchievements(int direction) {
            // Each step moves the scroll by 64; routeAchievementsKey calls clampAchievementScroll
            // right after.
            setAchievementScroll(achievementScroll() + direction * 64);
        }

        int achievementScroll();

        void setAchievementScroll(int achievementScroll);

        void cycleAchievementTab();

        void movePassiveSelection(int dx, int dy);

        void zoomPassiveSelection(int direction);

        void repaint();

        void confirmSaveName();

        void clearPressedKeys();

        void closeOverlayScreen();

        void openAchievementsScreen();

        void openCharacterScreen();

        void openContextualCharacterScreen();

        void openGearScreen();

        void openSkillTreeScreen();

        void openActiveSkillsScreen();

        void openMapItemsScreen();

        void interactNearby();

        void activateNexusPortal();

        boolean toggleNexusBuildMode();

        void openLoadGameScreen();

        void closeOptionsMenu();

        void closeKeyBindingsMenu();

        void exitGame();

        void clampLoadSelection();

        void loadGameFromSelectedSlot();

        void startGame();

        void activatePauseMenuItem(int pauseMenuIndex);

        void closeDevMenu(String message);

        /**
         * The keyboard passes -0.05 or 0.05 per press.
         */
        void adjustSelectedOption(double delta);

        void toggleSelectedOption();

        void spawnSelectedPortalInWorld();

        void scrapSelectedMapPortal();

        void scrapInventoryItem(int index);

        void scrapInventoryItemsByRarity(Rarity rarity);

        void applyHeldGearModToEquippedSlot(int slotIndex, boolean permanent);

        void applyHeldGearModToInventoryItem(int index, boolean permanent);

        void selectDashUpgrade(int index);

        void buySelectedActiveModifier();

        void previousInventoryPage();

        void nextInventoryPage();

        void sortInventory();

        void requestScrapSelectedGear();

        void equipSelectedGear();

        void moveGearKeyboardFocus(int dx, int dy);

        void activateGearKeyboardFocus();

        void cycleGearKeyboardZone(int direction);

        void sortMapInventory();

        void requestScrapSelectedPortal();

        void activateSelectedMapItem();

        void craftSelectedNexusRecipe();

        void spawnSelectedNexusStationPortal();

        void clampAchievementScroll();

        void buySelectedSkillNode();

        void activateGameOverReturn();

        void copyRunReportToClipboard();

        /**
         * The delta is ±42 for a line and ±168 for a page.
         */
        void scrollGameOverDamage(int delta);

        void saveOptions();

        /**
         * Cues are no-ops by default, so an implementer gets sound only by overriding them.
         */
        default void playSelectionMoveCue() {
        }

        default void playButtonActivationCue() {
        }

        default void playTabSwitchCue() {
        }
    }
}
