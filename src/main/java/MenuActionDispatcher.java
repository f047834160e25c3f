/**
 * Turns a menu click into calls on a Source, which holds all game and menu state; MenuInputRouter
 * has already resolved the click into an action and an index. dispatch may first play a button cue
 * for the action, then runs that action's case. Some cases only move a cursor or change GameState,
 * while others hand the work to Source. Confirm and cancel pairs read pending scrap or etch values
 * that an earlier step stored, act on them and then clear them. The returned boolean tells the
 * caller whether the click was handled, and the class keeps no state of its own.
 */
final class MenuActionDispatcher {
    /**
     * Callbacks implemented by the screen that owns the menus: setters move cursors and state,
     * getters expose pending selections, and the remaining methods perform the actual game
     * actions.
     */
    interface Source {
        void setState(GameState state);

        void setMenuIndex(int index);

        void setLoadMenuIndex(int index);

        void setPauseMenuIndex(int index);

        void setOptionsIndex(int index);

        void setOptionsTab(int tab);

        /**
         * Dispatch writes -1 here to mean no single item is waiting to be scrapped.
         */
        int pendingScrapIndex();

        void setPendingScrapIndex(int index);

        /**
         * Dispatch treats any value of zero or more as a map portal waiting to be scrapped.
         */
        int pendingMapScrapIndex();

        void setPendingMapScrapIndex(int index);

        /**
         * Null means no bulk scrap by rarity is pending.
         */
        Rarity pendingBulkScrapRarity();

        void setPendingBulkScrapRarity(Rarity rarity);

        int pendingPermanentEtchIndex();

        int pendingPermanentEtchEquipmentSlot();

        void clearPendingPermanentEtch();

        int selectedActiveSkill();

        int selectedModifier();

        void setSelectedActiveSkill(int index);

        void setSelectedDashUpgradeIndex(int index);

        void setSelectedModifier(int index);

        void setBindingMenuIndex(int index);

        void setBindingSlot(int slot);

        void setWaitingForBinding(boolean waiting);

        void setInventoryIndex(int index);

        void setSelectedEquippedSlot(int slot);

        void setSelectedSkillNode(int index);

        void openLoadGameScreen();

        void openOptionsFromMainMenu();

        void openKeyBindingsFromMainMenu();

        void openHudLayoutFromMainMenu();

        void closeOptionsMenu();

        void exitGame();

        void loadGameFromSaveSlot(int index);

        void requestFocusInWindow();

        void startGame();

        void activatePauseMenuItem(int index);

        void activateDevMenuAction(int index);

        void setSelectedVolumeFromClick(int mouseX);

        void toggleSelectedOption();

        void spawnSelectedPortalInWorld();

        void scrapSelectedMapPortal();

        void scrapInventoryItem(int index);

        void scrapInventoryItemsByRarity(Rarity rarity);

        void applyHeldGearModToEquippedSlot(int slot, boolean permanentEtch);

        void applyHeldGearModToInventoryItem(int index, boolean permanentEtch);

        void activateGameOverReturn();

        void retryBotRun();

        void copyRunReportToClipboard();

        /**
         * The returned flag becomes dispatch's own result for gear control clicks.
         */
        boolean handleGearControlClick(int mouseX, int mouseY);

        void buySelectedSkillNode();

        void activatePassivePortRoute(int dashPassiveNode);

        void selectDashUpgrade(int index);

        boolean isSkillUnlocked(int skillId);

        void buySelectedActiveModifier();

        void openSelectedActiveGlyphSocket();

        void refundSelectedActiveGlyphSocket();

        /**
         * Does nothing by default, so implementers without sound need not override it.
         */
        default void playButtonActivationCue() {
        }
    }

    /**
     * Only the static methods are used, so no instances are made.
     */
    private MenuActionDispatcher() {
    }

    /**
     * Plays the activation cue before the action runs, then handles the action. It returns false
     * for NONE, and for GEAR_CONTROL when the gear handler declines the click; all other cases
     * return true.
     */
    static boolean dispatch(Source source, MenuInputRouter.Result result, int logicalMouseX, int logicalMouseY) {
        if (playsButtonActivationCue(result.action)) {
            source.playButtonActivationCue();
        }
        switch (result.action) {
            case NONE:
                return false;
            case CONSUMED:
                return true;
            case OPEN_LOAD:
                source.openLoadGameScreen();
                return true;
            case OPEN_OPTIONS:
                source.openOptionsFromMainMenu();
                return true;
            case OPEN_KEY_BINDINGS:
                source.openKeyBindingsFromMainMenu();
                return true;
            case OPEN_HUD_LAYOUT:
                source.openHudLayoutFromMainMenu();
                return true;
            case EXIT_GAME:
                source.exitGame();
                return true;
            case SELECT_SHAPE:
                // The clicked shape index is stored before the confirm screen opens, so that
                // screen shows the chosen shape.
                source.setMenuIndex(result.index);
                source.setState(GameState.CONFIRM_SHAPE);
                return true;
            case LOAD_BACK:
                source.setState(GameState.SELECT_SHAPE);
                return true;
            case LOAD_SAVE:
                // Records which save row was clicked, then loads from that same slot.
                source.setLoadMenuIndex(result.index);
                source.loadGameFromSaveSlot(result.index);
                return true;
            case FOCUS_SAVE_NAME:
                source.requestFocusInWindow();
                return true;
            case CONFIRM_SHAPE_BACK:
                source.setState(GameState.SELECT_SHAPE);
                return true;
            case START_GAME:
                source.startGame();
                return true;
            case PAUSE_ITEM:
                source.setPauseMenuIndex(result.index);
                source.activatePauseMenuItem(result.index);
                return true;
            case DEV_ACTION:
                source.activateDevMenuAction(result.index);
                return true;
            case OPTION_ROW:
                // The clicked row is stored first, so the volume and toggle calls that follow act
                // on that row. Volume rows take their level from the click's logical x position;
                // other rows are toggled.
                source.setOptionsIndex(result.index);
                if (OptionsMenuModel.isVolume(result.index)) {
                    source.setSelectedVolumeFromClick(logicalMouseX);
                } else {
                    source.toggleSelectedOption();
                }
                return true;
            case OPTION_TAB:
                source.setOptionsTab(result.index);
                return true;
            case OPTION_BACK:
                // The options cursor is set to 60 before the menu closes.
                source.setOptionsIndex(60);
                source.closeOptionsMenu();
                return true;
            case ABANDON_CANCEL:
                // Puts the pause cursor at a fixed index before going back to PAUSED; the exit
                // cancel below uses 12 instead.
                source.setPauseMenuIndex(10);
                source.setState(GameState.PAUSED);
                return true;
            case ABANDON_CONFIRM:
                source.setState(GameState.SELECT_SHAPE);
                return true;
            case EXIT_CANCEL:
                source.setPauseMenuIndex(12);
                source.setState(GameState.PAUSED);
                return true;
            case EXIT_CONFIRM:
                source.exitGame();
                return true;
            case PORTAL_CANCEL:
                source.setState(GameState.MAPS);
                return true;
            case PORTAL_CONFIRM:
                source.spawnSelectedPortalInWorld();
                return true;
            case SCRAP_CANCEL: {
                source.setPendingScrapIndex(-1);
                // The map flag must be read before the map index is reset to -1. Otherwise the
                // cancel would always return to GEAR rather than MAPS.
                boolean mapPending = source.pendingMapScrapIndex() >= 0;
                source.setPendingMapScrapIndex(-1);
                source.setPendingBulkScrapRarity(null);
                source.setState(mapPending ? GameState.MAPS : GameState.GEAR);
                return true;
            }
            case SCRAP_CONFIRM: {
                // Precedence is map portal first, then a bulk rarity, then a single inventory
                // item. Only one of the three scrap calls runs, and the screen returns to MAPS or
                // GEAR to match where the request came from.
                boolean mapPending = source.pendingMapScrapIndex() >= 0;
                Rarity bulkRarity = source.pendingBulkScrapRarity();
                if (mapPending) {
                    source.scrapSelectedMapPortal();
                } else if (bulkRarity != null) {
                    source.scrapInventoryItemsByRarity(bulkRarity);
                    source.setPendingBulkScrapRarity(null);
                } else {
                    // The stored single-item index is passed before it is reset to -1.
                    source.scrapInventoryItem(source.pendingScrapIndex());
                    source.setPendingScrapIndex(-1);
                }
                source.setState(mapPending ? GameState.MAPS : GameState.GEAR);
                return true;
            }
            case ETCH_CANCEL:
                source.clearPendingPermanentEtch();
                source.setState(GameState.GEAR);
                return true;
            case ETCH_CONFIRM:
                // -99 means no equipment slot is targeted, so the etch goes to an inventory item
                if (source.pendingPermanentEtchEquipmentSlot() != -99) {
                    // Both apply calls pass true for a permanent etch. The pending etch is cleared
                    // only after applying, so these getters still return the stored target.
                    source.applyHeldGearModToEquippedSlot(source.pendingPermanentEtchEquipmentSlot(), true);
                } else {
                    source.applyHeldGearModToInventoryItem(source.pendingPermanentEtchIndex(), true);
                }
                source.clearPendingPermanentEtch();
                source.setState(GameState.GEAR);
                return true;
            case GAME_OVER_RETURN:
                source.activateGameOverReturn();
                return true;
            case GAME_OVER_RETRY_BOT_RUN:
                source.retryBotRun();
                return true;
            case GAME_OVER_COPY_REPORT:
                source.copyRunReportToClipboard();
                return true;
            case BINDING_SELECT:
                // Each binding row carries two slots in one index; for example, index 5 gives row
                // 5 / 2 = 2 and slot 5 % 2 = 1.
                source.setBindingMenuIndex(result.index / 2);
                source.setBindingSlot(result.index % 2);
                source.setWaitingForBinding(true);
                return true;
            case GEAR_CONTROL:
                // Hands over the logical mouse position so the gear screen can work out which
                // control was hit.
                return source.handleGearControlClick(logicalMouseX, logicalMouseY);
            case GEAR_INVENTORY_ITEM:
                source.setInventoryIndex(result.index);
                // Selecting an inventory item writes -99, the same value the etch confirmation
                // reads as no equipment slot, so no equipped slot stays selected.
                source.setSelectedEquippedSlot(-99);
                return true;
            case PASSIVE_NODE:
                source.setSelectedSkillNode(result.index);
                return true;
            case PASSIVE_PORT_ROUTE:
                source.activatePassivePortRoute(result.index);
                return true;
            case DASH_UPGRADE_CONFIRM:
                source.selectDashUpgrade(result.index);
                return true;
            case ACTIVE_MODIFIER:
                // Clears any dash upgrade selection. If the current active skill is locked, the
                // click is still consumed but nothing is selected or bought.
                source.setSelectedDashUpgradeIndex(-1);
                if (!source.isSkillUnlocked(source.selectedActiveSkill())) {
                    return true;
                }
                // A click on the modifier that is already selected buys it; any other click only
                // selects. For example, with modifier 3 selected, clicking 3 buys while clicking 4
                // just moves the selection to 4.
                if (source.selectedModifier() == result.index) {
                    source.setSelectedModifier(result.index);
                    source.buySelectedActiveModifier();
                } else {
                    source.setSelectedModifier(result.index);
                }
                return true;
            case ACTIVE_SOCKET_OPEN:
                source.setSelectedDashUpgradeIndex(-1);
                source.openSelectedActiveGlyphSocket();
                return true;
            case ACTIVE_SOCKET_REFUND:
                source.setSelectedDashUpgradeIndex(-1);
                source.refundSelectedActiveGlyphSocket();
                return true;
            case ACTIVE_DASH_NODE:
                // Writes -2, a value distinct from the -1 that the other active-skill actions use
                // to clear this index.
                source.setSelectedDashUpgradeIndex(-2);
                return true;
            case DASH_UPGRADE_SELECT:
                source.setSelectedDashUpgradeIndex(result.index);
                // Choosing a dash upgrade drops the modifier selection, so both are never picked
                // at once.
                source.setSelectedModifier(-1);
                return true;
            case ACTIVE_SKILL_SELECT:
                // Switching skills clears both the dash upgrade and the modifier selection, so
                // nothing picked for the previous skill carries over.
                source.setSelectedDashUpgradeIndex(-1);
                source.setSelectedActiveSkill(result.index);
                source.setSelectedModifier(-1);
                return true;
        }
        // Reached only for an action that has no case above, which still counts as handled.
        return true;
    }

    /**
     * Lists the actions that play the activation cue. Any other action, such as NONE, CONSUMED,
     * the OPEN_ actions, OPTION_TAB, ETCH_CONFIRM or the gear and selection clicks, plays no cue.
     */
    private static boolean playsButtonActivationCue(MenuInputRouter.Action action) {
        switch (action) {
            case EXIT_GAME:
            case SELECT_SHAPE:
            case LOAD_BACK:
            case LOAD_SAVE:
            case FOCUS_SAVE_NAME:
            case CONFIRM_SHAPE_BACK:
            case START_GAME:
            case DEV_ACTION:
            case OPTION_ROW:
            case OPTION_BACK:
            case ABANDON_CANCEL:
            case ABANDON_CONFIRM:
            case EXIT_CANCEL:
            case EXIT_CONFIRM:
            case PORTAL_CANCEL:
            case PORTAL_CONFIRM:
            case SCRAP_CANCEL:
            case SCRAP_CONFIRM:
            case ETCH_CANCEL:
            case GAME_OVER_RETURN:
            case GAME_OVER_RETRY_BOT_RUN:
            case GAME_OVER_COPY_REPORT:
            case BINDING_SELECT:
            case PASSIVE_PORT_ROUTE:
            case DASH_UPGRADE_CONFIRM:
            case ACTIVE_SOCKET_OPEN:
            case ACTIVE_SOCKET_REFUND:
                return true;
            default:
                return false;
        }
    }
}
