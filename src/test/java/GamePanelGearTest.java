/*
 * Most tests here drive a headless GamePanel through its gear bag, scrapping, nexus crafting,
 * nexus entry, character browser tabs, pickup filter and etch combat paths. Those tests build
 * their panel with runningPanel and a fixed seed, which starts a run in the PLAYING state with
 * saves off. They then change the bag or UI state directly, feed synthetic AWT key and mouse
 * events through the panel's handlers or input routers, and check the resulting state. The finally
 * blocks close each panel. The press and click helpers build events aimed at a key code or at the
 * centre of a rectangle.
 */
import dev.branolio.input.InterfaceBindings;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The gear screens of a headless GamePanel: equipping, scrapping, nexus crafting and entering the nexus. */
class GamePanelGearTest {
    /**
     * Runs once, before any test of this class, so the property is already set when the first
     * GamePanel is built; the prefix only names the temporary folder.
     */
    @BeforeAll
    static void isolateSaveData() throws Exception {
        // Options and saves go to a throw-away install directory, never the user's data.
        System.setProperty("shape.install.dir", Files.createTempDirectory("gamepanel-gear").toString());
    }

    @Test
    void equippingACoreChangesTheBuildStatsAndSurvivesSaveAndLoad() {
        // The first panel plays and equips; the second, with a different seed, only receives the
        // save, so a match afterwards comes from the restored data and not from a shared seed.
        GamePanel panel = runningPanel(11L);
        GamePanel loaded = new GamePanel(true, 12L);
        try {
            GearItem core = GearDropFactory.commonBase(CoreShape.OCTAGON, null, 12);
            addToBag(panel, core, 0);
            // The red total is taken before equipping so that the change can be checked against
            // the core's own red below.
            int redBefore = panel.build.gearPrimaryStat(panel, PrimaryStat.RED);
            panel.openGearScreen();
            // inventoryCellBounds takes an index on the current bag page, so the core's lattice
            // slot is shifted by the page start; the press lands in the cell's centre.
            Rectangle cell = panel.inventoryCellBounds(core.latticeSlot() - panel.inventoryPageStart());
            // BUTTON3 is the right button; on a bag item it equips the item, which the next
            // asserts confirm by finding the core equipped and gone from the bag.
            assertTrue(GearMouseInputRouter.handlePressed(panel, cell.x + cell.width / 2, cell.y + cell.height / 2,
                    MouseEvent.BUTTON3), "a right press on a bag item is consumed");

            assertSame(core, panel.inventory.equippedCore);
            assertFalse(panel.inventory.inventory.contains(core));
            int coreRed = panel.build.gearPrimaryStat(panel, core, PrimaryStat.RED);
            assertTrue(coreRed > 0, "an octagon core carries red");
            // The total rises by exactly the core's red, so equipping changed nothing else that
            // feeds this stat.
            assertEquals(redBefore + coreRed, panel.build.gearPrimaryStat(panel, PrimaryStat.RED));

            // The save goes snapshot, then writeGearSave, then Properties, so the restore on the
            // other panel reads only key and value text.
            SaveSnapshot snapshot = panel.composeSaveSnapshot();
            panel.writeGearSave(snapshot);
            Properties saved = snapshot.toProperties();
            loaded.restoreGearSave(saved);
            assertNotNull(loaded.inventory.equippedCore);
            assertEquals(core.name, loaded.inventory.equippedCore.name);
            // Each panel's stat is computed against itself, so equal totals mean the restored core
            // gives the same red in the new build.
            assertEquals(panel.build.gearPrimaryStat(panel, PrimaryStat.RED),
                    loaded.build.gearPrimaryStat(loaded, PrimaryStat.RED));
        } finally {
            // Both panels are closed even when an assertion above fails.
            panel.closeHeadlessAttempt();
            loaded.closeHeadlessAttempt();
        }
    }

    @Test
    void scrappingGivesTheMaterialsOfItsRarityAndTheTierBelow() {
        GamePanel panel = runningPanel(21L);
        try {
            GearItem rare = plainPeripheral("Rare Vector", Rarity.RARE);
            // Lattice slot 3 is arbitrary; the scrap below finds the item by its list index.
            addToBag(panel, rare, 3);
            // The snapshot is indexed by rarity ordinal, as the compares below show, and is taken
            // before the screen opens so that only the scrap can change it.
            int[] before = panel.inventory.craftingMaterials.snapshot();
            panel.openGearScreen();
            // setInventoryIndex takes the position in the bag list, not the lattice slot.
            panel.setInventoryIndex(panel.inventory.inventory.indexOf(rare));
            panel.requestScrapSelectedGear();

            // GearScrapService: 1 + multiplier + itemLevel / 12 (+1 for a core, +1 without affixes) of the
            // item's rarity, and multiplier of the rarity below; rare is scrapped without asking.
            int base = 1 + Rarity.RARE.multiplier + rare.itemLevel / 12
                    + (rare.type == GearType.CORE ? 1 : 0) + (rare.prefix.isBlank() && rare.suffix.isBlank() ? 1 : 0);
            // plainPeripheral makes a peripheral without affixes, so the core term adds 0 and the
            // affix term adds 1; item levels below 12 add nothing because of integer division, for
            // example 11 / 12 = 0.
            int[] after = panel.inventory.craftingMaterials.snapshot();
            assertFalse(panel.inventory.inventory.contains(rare));
            // The state stays GEAR because a rare opens no confirmation, unlike the legendary case
            // in the next test.
            assertEquals(GameState.GEAR, panel.ui.state);
            assertEquals(before[Rarity.RARE.ordinal()] + base, after[Rarity.RARE.ordinal()]);
            // The tier below rare gains exactly the rare multiplier, apart from the base amount
            // credited to rare itself.
            assertEquals(before[Rarity.UNCOMMON.ordinal()] + Rarity.RARE.multiplier, after[Rarity.UNCOMMON.ordinal()]);
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void aLegendaryIsScrappedOnlyAfterTheConfirmation() {
        GamePanel panel = runningPanel(22L);
        try {
            GearItem legendary = plainPeripheral("Legendary Arc", Rarity.LEGENDARY);
            addToBag(panel, legendary, 1);
            panel.openGearScreen();
            panel.setInventoryIndex(panel.inventory.inventory.indexOf(legendary));
            panel.requestScrapSelectedGear();
            // A legendary stops at the confirmation state, and the bag still holds it.
            assertEquals(GameState.CONFIRM_SCRAP, panel.ui.state);
            assertTrue(panel.inventory.inventory.contains(legendary), "nothing is scrapped before the answer");

            // Index 1 is the answer that, with Enter, carries out the scrap, as the asserts after
            // the key press show.
            panel.ui.pauseMenuIndex = 1;
            // The key goes through KeyboardInputRouter, the same path as real key presses, instead
            // of calling the scrap directly.
            KeyboardInputRouter.route(panel, new KeyEvent(new Canvas(), KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_ENTER, '\n'));
            assertEquals(GameState.GEAR, panel.ui.state);
            assertFalse(panel.inventory.inventory.contains(legendary));
            assertTrue(panel.inventory.craftingMaterials.count(Rarity.LEGENDARY.ordinal()) > 0);
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void aRecipeFoundInAPrismCraftsItsOutputAndSpendsTheMaterials() {
        GamePanel panel = runningPanel(31L);
        try {
            // The state and tab are set directly, so no walk to a nexus station is needed.
            panel.ui.state = GameState.NEXUS_CRAFTING;
            panel.setTab(NexusCraftingRules.TAB_GEAR);
            // filteredRecipes lists only discovered recipes, so the lookup gives -1 before the
            // prism.
            assertEquals(-1, recipeIndex(panel, "recipe.prismaticSolvent"), "hidden until discovered");
            // The prism is placed at the player's position; collecting it is what adds the recipe
            // to the list.
            panel.collectRecipePrism(new RecipePrism(panel.playerX, panel.playerY, "recipe.prismaticSolvent",
                    "Prismatic Solvent", Color.WHITE));
            int index = recipeIndex(panel, "recipe.prismaticSolvent");
            assertTrue(index >= 0, "listed once discovered");

            // Material indices 1 and 2 get 7 and 3; the asserts after crafting find both at 0, so
            // this one craft uses up exactly these amounts.
            panel.inventory.craftingMaterials.add(1, 7);
            panel.inventory.craftingMaterials.add(2, 3);
            panel.setSelectedRecipeIndex(index);
            Rectangle craft = panel.craftButtonBounds();
            // The click lands 4 pixels inside the craft button's corner, and handleClick reports
            // it as handled.
            assertTrue(panel.nexus.craftingPanel.handleClick(panel, craft.x + 4, craft.y + 4));

            // Counts are summed over every stack of the solvent type, so a split stack still adds
            // up to the single crafted item.
            assertEquals(1, panel.inventory.gearModInventory.stream()
                    .filter(stack -> stack.type == GearModType.PRISMATIC_SOLVENT).mapToInt(stack -> stack.count).sum());
            assertEquals(0, panel.inventory.craftingMaterials.count(1));
            assertEquals(0, panel.inventory.craftingMaterials.count(2));

            // Without materials the next attempt spends and creates nothing.
            panel.craftSelectedRecipe();
            // The total stays at 1 after the second attempt made without materials.
            assertEquals(1, panel.inventory.gearModInventory.stream()
                    .filter(stack -> stack.type == GearModType.PRISMATIC_SOLVENT).mapToInt(stack -> stack.count).sum());
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void enteringTheNexusPlacesThePlayerAmongItsStations() {
        GamePanel panel = runningPanel(41L);
        try {
            // After entering, the test checks that the player stands on open floor within the
            // player's radius.
            panel.enterNexus("", "", false);
            assertTrue(panel.campaign.inNexus);
            assertEquals(GameState.PLAYING, panel.ui.state);
            assertFalse(panel.isBlockedWorld(panel.playerX, panel.playerY, panel.playerRadius));
            // The start values are the extremes so the first station sets every bound;
            // -Double.MAX_VALUE is needed because Double.MIN_VALUE is the smallest positive
            // double, not the most negative.
            double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            for (NexusStationLayout.Station station : NexusStationLayout.Station.values()) {
                // Station positions depend on the selected shape and the world size, so they are
                // computed here the same way the panel is given them.
                NexusStationLayout.Position position = panel.nexus.stationLayout.position(station, panel.selectedShape,
                        panel.worldWidth(), panel.worldHeight());
                assertFalse(panel.isBlockedWorld(position.x(), position.y(), panel.playerRadius), station + " stands on open floor");
                minX = Math.min(minX, position.x());
                maxX = Math.max(maxX, position.x());
                minY = Math.min(minY, position.y());
                maxY = Math.max(maxY, position.y());
            }
            // The checks are strict, so a player standing exactly on a station's row or column
            // fails the test.
            assertTrue(panel.playerX > minX && panel.playerX < maxX && panel.playerY > minY && panel.playerY < maxY,
                    "the player starts inside the ring of stations");

            // The player is moved onto the stash point so the nearness check and stash screen can
            // be tested without walking.
            panel.playerX = panel.nexusStashX();
            panel.playerY = panel.nexusStashY();
            assertTrue(panel.isNearNexusStash());
            panel.openStashScreen();
            assertEquals(GameState.STASH, panel.ui.state);
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void aDefeatReformsTheShapeInTheNexusOnceItIsUnlocked() {
        GamePanel panel = runningPanel(43L);
        try {
            // A fresh run has the nexus locked, so this first defeat goes to shape selection.
            panel.activateGameOverReturn();
            assertEquals(GameState.SELECT_SHAPE, panel.ui.state, "without the nexus a defeat ends the run");

            // A new run is started because the previous return left the game in shape selection.
            panel.beginNewRun();
            panel.campaign.nexusUnlocked = true;
            // A defeat is set up by hand: zero shape resource, the defeated flag and the GAME_OVER
            // state, as activateGameOverReturn expects to find them.
            panel.shapeResource = 0;
            panel.playerDefeated = true;
            panel.ui.state = GameState.GAME_OVER;
            panel.activateGameOverReturn();
            assertTrue(panel.campaign.inNexus);
            assertEquals(GameState.PLAYING, panel.ui.state);
            assertFalse(panel.playerDefeated);
            // Reforming in the nexus clears the defeat and refills the shape resource to its
            // maximum.
            assertEquals(panel.maxShape(), panel.shapeResource);
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void keysTypedIntoTheGearSearchEnterEachCharacterOnce() {
        GamePanel panel = runningPanel(47L);
        try {
            panel.openGearScreen();
            // Focus is given directly so the keys go to the search field and not to panel
            // shortcuts.
            panel.gearWorkspace.searchFocused = true;
            for (char c : "ab".toCharArray()) {
                // AWT delivers a press carrying the character, then the typed event.
                panel.handleKeyPressed(new KeyEvent(new Canvas(), KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.getExtendedKeyCodeForChar(c), c));
                // Both events carry the character, so a result of "ab" rather than "aabb" shows
                // that each character is entered only once.
                panel.handleKeyTyped(new KeyEvent(new Canvas(), KeyEvent.KEY_TYPED, 0L, 0, KeyEvent.VK_UNDEFINED, c));
            }
            assertEquals("ab", panel.gearWorkspace.searchText);
            // Backspace arrives only as a press, and it removes the last character.
            panel.handleKeyPressed(new KeyEvent(new Canvas(), KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_BACK_SPACE, '\b'));
            assertEquals("a", panel.gearWorkspace.searchText);
            assertEquals(GameState.GEAR, panel.ui.state, "letters in the field do not toggle panels");
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    /** Arrows move within the keyboard zone as GearKeyboardNavigation says; Tab changes the zone; Enter acts in it. */
    @Test
    void arrowKeysMoveTheGearFocusWithinTheZoneThatTabSelects() {
        GamePanel panel = runningPanel(49L);
        try {
            // The bag is emptied so that list indices match the items added below.
            panel.inventory.inventory.clear();
            GearItem first = plainPeripheral("First", Rarity.COMMON);
            GearItem right = plainPeripheral("Right", Rarity.COMMON);
            GearItem below = plainPeripheral("Below", Rarity.COMMON);
            addToBag(panel, first, 0);
            addToBag(panel, right, 1);
            // Slot GEAR_BAG_COLUMNS starts the second row; Down from slot 1 lands on this item,
            // the only one in that row.
            addToBag(panel, below, GamePanel.GEAR_BAG_COLUMNS);
            // Two dyes are added so the modifier zone has something to select.
            panel.addGearModItem(GearModType.GREEN_DYE, Rarity.COMMON, 2);
            panel.openGearScreen();
            panel.setInventoryIndex(0);
            press(panel, KeyEvent.VK_RIGHT, false);
            // The focus is read back through the bag list, so the index must point at the item in
            // slot 1.
            assertSame(right, panel.inventory.inventory.get(panel.gearWorkspace.inventoryIndex));
            press(panel, KeyEvent.VK_DOWN, false);
            assertSame(below, panel.inventory.inventory.get(panel.gearWorkspace.inventoryIndex), "down goes to the next row");

            press(panel, KeyEvent.VK_TAB, false);
            assertEquals(GearKeyboardNavigation.Zone.MODIFIERS, panel.gearWorkspace.keyboardZone);
            press(panel, KeyEvent.VK_RIGHT, false);
            // After Tab, one Right press puts the modifier focus on the green dye's ordinal.
            assertEquals(GearModType.GREEN_DYE.ordinal(), panel.gearWorkspace.keyboardModTypeOrdinal);
            // Enter in the modifier zone picks the dye up as the held modifier without moving the
            // bag selection.
            press(panel, KeyEvent.VK_ENTER, false);
            assertEquals(GearModType.GREEN_DYE, panel.inventory.gearModInventory.get(panel.heldGearModIndex()).type);
            assertSame(below, panel.inventory.inventory.get(panel.gearWorkspace.inventoryIndex), "the bag keeps its selection");

            press(panel, KeyEvent.VK_TAB, true);
            press(panel, KeyEvent.VK_TAB, true);
            // From MODIFIERS, two Shift+Tab presses reach CONTROLS, and the screen stays open.
            assertEquals(GearKeyboardNavigation.Zone.CONTROLS, panel.gearWorkspace.keyboardZone, "Shift+Tab wraps backwards");
            assertEquals(GameState.GEAR, panel.ui.state);
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    /** Shift+Enter (or the key it is rebound to) applies the held modifier to the focused bag item; Enter equips it. */
    @Test
    void theAlternateSelectionForgesTheFocusedBagItemWhereEnterEquipsIt() {
        GamePanel panel = runningPanel(50L);
        try {
            panel.inventory.inventory.clear();
            GearItem item = plainPeripheral("Focused", Rarity.COMMON);
            addToBag(panel, item, 0);
            panel.addGearModItem(GearModType.GREEN_DYE, Rarity.COMMON, 2);
            panel.openGearScreen();
            panel.setInventoryIndex(0);
            // Tab, Right and Enter pick up a green dye as in the previous test, so a dye is held
            // before the bag actions.
            press(panel, KeyEvent.VK_TAB, false);
            press(panel, KeyEvent.VK_RIGHT, false);
            press(panel, KeyEvent.VK_ENTER, false);
            press(panel, KeyEvent.VK_TAB, true);
            // Shift+Enter uses up one held dye on the focused item: the bag still has one item and
            // the dye count falls from 2 to 1.
            press(panel, KeyEvent.VK_ENTER, true);
            assertEquals(1, panel.inventory.inventory.size(), "the alternate selection does not equip");
            assertEquals(1, panel.inventory.gearModInventory.get(0).count, "the held dye went into the focused item");

            // keyBindings is indexed by the binding id minus one; INSPECT_ITEM is moved to F6
            // here.
            panel.ui.keyBindings[InterfaceBindings.INSPECT_ITEM - 1] = KeyEvent.VK_F6;
            press(panel, KeyEvent.VK_F6, false);
            assertEquals(1, panel.inventory.inventory.size());
            // The total across all modifier stacks falls to 0, so F6 used up the second dye.
            assertEquals(0, panel.inventory.gearModInventory.stream().mapToInt(stack -> stack.count).sum(),
                    "the rebound key forges in its place");
            press(panel, KeyEvent.VK_ENTER, false);
            // Plain Enter in the bag zone moves the focused item out of the bag by equipping it.
            assertTrue(panel.inventory.inventory.isEmpty(), "plain Enter equips the focused item");
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    /** The Tiles tab's "Full details · F2": F2 pins the details of the tile picked in its list. */
    @Test
    void f2OnTheTilesTabPinsThePickedTilesFullDetails() {
        GamePanel panel = runningPanel(53L);
        try {
            // A fixed size gives the layout concrete bounds for the tab, list and bar rectangles
            // used below.
            panel.setSize(1280, 720);
            press(panel, KeyEvent.VK_C, false);
            // Tab 2 is the Tiles tab, and row 1 of its list is picked, matching catalog entry 1 in
            // the check below.
            click(panel, panel.characterTabBounds(2));
            Rectangle list = panel.floorBrowser.listViewport(panel.characterBrowserBounds());
            click(panel, panel.floorBrowser.rowBounds(list, 1, 0));
            press(panel, KeyEvent.VK_F2, false);
            // The pinned details must equal the inspection built from the same catalog entry,
            // under the CHARACTER source.
            assertTrue(panel.itemInspector.showsSingle("CHARACTER",
                    WorldFloorBrowserRenderer.inspection(WorldFloorInteractionCatalog.entries().get(1))));
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    /** A click on the Tiles and Effects tabs' "Full details · F2" bar pins what F2 pins there. */
    @Test
    void aClickOnTheFullDetailsBarsPinsTheSelectedTilesAndEffectsDetails() {
        GamePanel panel = runningPanel(54L);
        try {
            panel.setSize(1280, 720);
            press(panel, KeyEvent.VK_C, false);
            click(panel, panel.characterTabBounds(2));
            click(panel, panel.floorBrowser.rowBounds(panel.floorBrowser.listViewport(panel.characterBrowserBounds()), 1, 0));
            click(panel, panel.floorBrowser.inspectBounds(panel.characterBrowserBounds()));
            assertTrue(panel.itemInspector.showsSingle("CHARACTER",
                    WorldFloorBrowserRenderer.inspection(WorldFloorInteractionCatalog.entries().get(1))));
            // Escape unpins the tile details so the effects check starts with nothing shown.
            press(panel, KeyEvent.VK_ESCAPE, false);
            click(panel, panel.characterTabBounds(1));
            // Tab 1 lists the character's effects; row 1 matches characterEffects().get(1) in the
            // check below.
            click(panel, panel.effectBrowser.rowBounds(panel.effectBrowser.listViewport(panel.characterBrowserBounds()), 1, 0));
            click(panel, panel.effectBrowser.inspectBounds(panel.characterBrowserBounds()));
            assertTrue(panel.itemInspector.showsSingle("CHARACTER",
                    StatusEffectBrowserRenderer.inspection(panel.characterEffects().get(1))));
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void theTilesAndEffectsTabsShowNoBuildSectionTooltip() {
        GamePanel panel = runningPanel(55L);
        try {
            panel.setSize(1280, 720);
            press(panel, KeyEvent.VK_C, false);
            // Tabs 0 to 2 are checked in turn with the same hover over section 1.
            for (int tab = 0; tab < 3; tab++) {
                click(panel, panel.characterTabBounds(tab));
                Rectangle section = panel.characterSectionBounds(1);
                panel.handleMouseMoved(section.x + section.width / 2, section.y + section.height / 2);
                // Called once before the frames; its result is not checked.
                panel.currentDelayedTooltip();
                // The panel steps exactly the configured hover delay, so a tooltip on a tab that
                // has one is due by the last frame.
                for (int frame = 0; frame < RuntimeBalanceConfig.intValue("UI", "Tooltip", "hoverDelayFrames"); frame++) {
                    panel.updateSharedFrameSystems();
                }
                // Only tab 0 may show a tooltip; tab 1 (Effects) and tab 2 (Tiles) must show none.
                assertEquals(tab == 0, panel.currentDelayedTooltip() != null, "tab " + tab);
            }
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    /** On a tall screen, a selected bag item's comparison card draws its name and stat changes under the header. */
    @Test
    void theComparisonCardShowsTheSelectedBagItemBelowItsHeader() {
        GamePanel panel = runningPanel(31L);
        try {
            GearItem rare = plainPeripheral("Rare Vector", Rarity.RARE);
            addToBag(panel, rare, 0);
            // The larger size gives room for the card's body below its header.
            panel.setSize(1920, 1080);
            panel.openGearScreen();
            panel.setInventoryIndex(panel.inventory.inventory.indexOf(rare));
            // The canvas matches the UI size so the card's bounds can be used as pixel
            // coordinates.
            java.awt.image.BufferedImage canvas = new java.awt.image.BufferedImage(panel.uiWidth(),
                    panel.uiHeight(), java.awt.image.BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = canvas.createGraphics();
            panel.overlayPanels.draw(GameState.GEAR, g);
            g.dispose();
            Rectangle card = panel.gearComparisonBounds();
            // A point near the card's left edge is taken as the card's background colour.
            int background = canvas.getRGB(card.x + 6, card.y + 40);
            int drawn = 0;
            // The scan skips the 30-pixel header band and 12-pixel side and bottom margins,
            // counting any pixel that differs from the sampled background.
            for (int y = card.y + 30; y < card.y + card.height - 12; y++) {
                for (int x = card.x + 12; x < card.x + card.width - 12; x++) {
                    if (canvas.getRGB(x, y) != background) drawn++;
                }
            }
            assertTrue(drawn > 0, "the card shows more than its header");
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    /** An item without a slot, listed before one holding slot 0, takes an open slot; the other stays put. */
    @Test
    void openingTheGearScreenKeepsABagItemInItsSlotWhenAnUnplacedOneIsListedFirst() {
        GamePanel panel = runningPanel(41L);
        try {
            GearItem placed = plainPeripheral("Placed Vector", Rarity.COMMON);
            GearItem unplaced = plainPeripheral("Loose Vector", Rarity.COMMON);
            addToBag(panel, placed, 0);
            // A slot of -1 marks the item as unplaced.
            unplaced.setLatticeSlot(-1);
            // Putting it at the head of the list makes it come first when the screen assigns
            // slots.
            panel.inventory.inventory.add(0, unplaced);
            panel.openGearScreen();
            assertEquals(0, placed.latticeSlot());
            // The placed item keeps slot 0, and the loose one gets slot 1, the first free one
            // after it.
            assertEquals(1, unplaced.latticeSlot());
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    /**
     * The event carries no character, only the key code and, when asked for, the Shift modifier
     * mask.
     */
    private static void press(GamePanel panel, int code, boolean shift) {
        panel.handleKeyPressed(new KeyEvent(new Canvas(), KeyEvent.KEY_PRESSED, 0L, shift ? KeyEvent.SHIFT_DOWN_MASK : 0,
                code, KeyEvent.CHAR_UNDEFINED));
    }

    @Test
    void theBuildStripOverTheGearScreenOpensAnotherBuildTab() {
        GamePanel panel = runningPanel(48L);
        try {
            panel.openGearScreen();
            Rectangle bounds = panel.runPanelBounds();
            // The build strip is probed 25 pixels above the run panel's top edge.
            int y = bounds.y - 25;
            int x = bounds.x;
            // The scan moves right pixel by pixel until the strip reports ACTIVE_SKILLS there; if
            // none is found, x ends at the right edge and the press below fails.
            while (x < bounds.x + bounds.width && BuildWorkspaceRenderer.stateAt(bounds, x, y) != GameState.ACTIVE_SKILLS) {
                x++;
            }
            assertTrue(panel.gearScreensPointerPressed(x, y, MouseEvent.BUTTON1));
            assertEquals(GameState.ACTIVE_SKILLS, panel.ui.state);
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    /** Rules built in the pickup filter editor: an ignored drop stays on the floor, a scrap rule scraps on pickup. */
    @Test
    void pickupFilterRulesLeaveOrScrapTheDropsTheyMatch() {
        GamePanel panel = runningPanel(41L);
        try {
            panel.openGearScreen();
            click(panel, panel.gearFilterButtonBounds());
            assertTrue(panel.gearWorkspace.pickupFilterEditorOpen);
            click(panel, panel.gearFilterControlBounds(1));     // rarity: Common
            // Control 5 cycles the action; two clicks reach IGNORE, and control 8 then stores the
            // draft as a rule.
            click(panel, panel.gearFilterControlBounds(5));
            click(panel, panel.gearFilterControlBounds(5));     // action: IGNORE
            click(panel, panel.gearFilterControlBounds(8));
            click(panel, panel.gearFilterControlBounds(1));     // rarity: Uncommon
            click(panel, panel.gearFilterControlBounds(5));     // action: IGNORE -> KEEP
            click(panel, panel.gearFilterControlBounds(5));     // -> SCRAP
            click(panel, panel.gearFilterControlBounds(8));
            assertEquals(2, panel.inventory.pickupFilter.pickupRules.size());
            // The remove button at index 1 deletes the second rule.
            click(panel, panel.gearFilterRemoveBounds(1));
            assertEquals(1, panel.inventory.pickupFilter.pickupRules.size(), "x removes a rule");
            // Control 8 stores the draft again, which still has its SCRAP action, so the new
            // second rule scraps.
            click(panel, panel.gearFilterControlBounds(8));
            assertEquals(GearFilterProfile.PickupAction.SCRAP, panel.inventory.pickupFilter.pickupRules.get(1).action);
            // Control 11 closes the editor.
            click(panel, panel.gearFilterControlBounds(11));
            assertFalse(panel.gearWorkspace.pickupFilterEditorOpen);
            panel.closeOverlayScreen();
            assertEquals(GameState.PLAYING, panel.ui.state);

            GearItem common = plainPeripheral("Common Vector", Rarity.COMMON);
            GearItem uncommon = plainPeripheral("Uncommon Vector", Rarity.UNCOMMON);
            int bag = panel.inventory.inventory.size();
            int[] before = panel.inventory.craftingMaterials.snapshot();
            // Both drops sit on the player, and three frames give the pickup code time to act on
            // them.
            panel.dropGearItem(panel.playerX, panel.playerY, common);
            panel.dropGearItem(panel.playerX, panel.playerY, uncommon);
            for (int frame = 0; frame < 3; frame++) {
                panel.stepFrame();
            }
            // The bag size is unchanged because one drop was left on the floor and the other was
            // scrapped instead of stored.
            assertEquals(bag, panel.inventory.inventory.size(), "neither went into the bag");
            assertTrue(panel.gameWorld.gearDrops.stream().anyMatch(drop -> drop.item == common), "the ignored drop is left");
            assertFalse(panel.gameWorld.gearDrops.stream().anyMatch(drop -> drop.item == uncommon), "the other was taken");
            assertTrue(panel.inventory.craftingMaterials.snapshot()[Rarity.UNCOMMON.ordinal()] > before[Rarity.UNCOMMON.ordinal()],
                    "and scrapped for its materials");
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    /** A saturation-valve etch on a viral hit against a target at full viral stacks releases its extra pulse. */
    @Test
    void saturationValveEtchPulsesOnATargetAtFullViralStacks() {
        GamePanel panel = runningPanel(51L);
        try {
            double plain = viralHitLoss(panel, false);
            double valve = viralHitLoss(panel, true);
            // Each call hits its own fresh enemy, so the two losses are independent; the tolerance
            // is 5% of the plain hit.
            assertEquals(plain * (1.0 + GearEtchInteractionRuntime.SATURATION_DAMAGE_FRACTION), valve, plain * 0.05,
                    "the valve adds 35% of the hit as a pulse");
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    private static double viralHitLoss(GamePanel panel, boolean valve) {
        // The enemy is 300 pixels to the player's right; only its position, timers, shape and
        // viral stacks are changed afterwards.
        Enemy enemy = new Enemy(panel.playerX + 300, panel.playerY, 30, 1, 100, 1, 1, 1, ShapeChoice.SQUARE,
                Affinity.values()[0], false, 0.0);
        enemy.spawnTimer = 0;
        // A huge shape value keeps the enemy alive so the loss is the whole hit, pulse included.
        enemy.maxShape = enemy.shapeValue = 1e6;
        // Twelve stacks equals the shot's maxStatusStacks below, so the target is at full viral
        // stacks.
        enemy.viralStatus.stacks = 12;
        panel.gameWorld.enemies.add(enemy);
        // The enemy list changed, so it is marked dirty before the hit looks up enemies.
        panel.markEnemiesDirty();
        SemanticActionEntity shot = new SemanticActionEntity(SemanticActionEntity.Kind.PROJECTILE, "SHOT", "s.shot",
                "CIRCLE", "prismatic", "body", "prismaticShards", false, 0, 0, 0, enemy.x, enemy.y, 0.0, 1.0, 6, 60,
                100.0, 1.0, 0, 0, 0.0, Color.CYAN, Color.WHITE, false, false, 0.0, 0.0, 0, false, 0, 0,
                0.0, 0.0, 0.0, false, 0.0, 0.0, "", "", false, 0.0);
        // Only appliesViral, maxStatusStacks and saturationValve are set after construction; the
        // two calls differ only in saturationValve.
        shot.appliesViral = true;
        shot.maxStatusStacks = 12;
        shot.saturationValve = valve;
        double before = enemy.shapeValue;
        panel.hitEnemyWithSemantic(shot, enemy, new java.util.ArrayList<>());
        // The loss is the drop in the shape value, so a pulse triggered by the valve adds to it.
        return before - enemy.shapeValue;
    }

    private static void click(GamePanel panel, Rectangle target) {
        int x = target.x + target.width / 2;
        int y = target.y + target.height / 2;
        // A press followed by a release at the centre, so controls that act on either event are
        // covered.
        panel.handleMousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0L, 0, x, y, 1, false, MouseEvent.BUTTON1));
        panel.handleMouseReleased(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0L, 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    void legacyGearTextKeepsADecimalPercentage() {
        GearRuntimeMetadata migrated = GearRuntimeMetadata.migrateLegacyText("12.5% chance on hit to Sunder");
        // The text percentage 12.5 becomes the fraction 0.125, compared within 1e-9.
        assertEquals(0.125, migrated.value(GearRuntimeStatId.ON_HIT_SUNDER_CHANCE), 1e-9);
    }

    private static GamePanel runningPanel(long seed) {
        // Saves are turned off before the run starts, and the state is forced to PLAYING so tests
        // begin in play.
        GamePanel panel = new GamePanel(true, seed);
        panel.savesEnabled = false;
        panel.beginNewRun();
        panel.ui.state = GameState.PLAYING;
        return panel;
    }

    /** A peripheral without affixes or etches (the etch catalog's data file is not needed). */
    private static GearItem plainPeripheral(String name, Rarity rarity) {
        return new GearItem(name, GearType.PERIPHERAL, rarity, rarity.color, "", "", "", "", 4, 2, 1, 1, 0, 0, 0.0);
    }

    /**
     * The slot is set before the item joins the bag; it is not checked against items already
     * there.
     */
    private static void addToBag(GamePanel panel, GearItem item, int latticeSlot) {
        item.setLatticeSlot(latticeSlot);
        panel.inventory.inventory.add(item);
    }

    /**
     * The search covers only filteredRecipes for the current tab, so the index is what
     * setSelectedRecipeIndex expects, or -1 if absent.
     */
    private static int recipeIndex(GamePanel panel, String recipeId) {
        NexusCraftRecipe[] recipes = panel.filteredRecipes();
        for (int i = 0; i < recipes.length; i++) {
            if (recipeId.equals(recipes[i].recipeId)) {
                return i;
            }
        }
        return -1;
    }
}
