/*
 * Drives a headless GamePanel only through synthetic key presses, mouse clicks, paint calls and
 * stepFrame, checking the portal screens, the echo archive, the guided tours, saved portals and
 * achievements. Each test builds its own panel, mostly with startedRun, and ends it with
 * closeHeadlessAttempt in a finally block. The static helpers at the end deliver the events
 * straight to the panel's registered listeners, so no window or event queue is needed. All panels
 * share one install directory, set once before any test runs, which is what lets a restarted panel
 * see achievements an earlier panel unlocked.
 */
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dev.branolio.tutorial.IntroductoryGameplayTour;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Depth progression through the portal screens, the echo archive and achievements on a headless panel. */
class GamePanelPortalTest {
    /**
     * Runs once before the class's first test, so it precedes every GamePanel built here;
     * System.setProperty is JVM-wide and stays set afterwards.
     */
    @BeforeAll
    static void isolateSaveData() throws Exception {
        // Saves, options and achievements go to a throw-away install directory.
        System.setProperty("shape.install.dir", Files.createTempDirectory("gamepanel-portal").toString());
    }

    @Test
    void clearedMapOpensThePortalToTheNextDepthAndArchivesTheRun() {
        // startedRun has already clicked through the menu and stepped frames until PLAYING, so the
        // run sits on its first map.
        GamePanel panel = startedRun(43L);
        try {
            assertEquals(1, panel.campaign.mapDepth);
            // Kept so the depth-2 map can be shown to come from a new seed rather than the same
            // map reloaded.
            long firstSeed = panel.campaign.mapSeed;

            // The map's objective: the director's budget is spent and no enemy is left.
            panel.gameWorld.enemies.clear();
            panel.director.configureMap(0, 9999);
            // One frame lets the panel notice the emptied field and raise the completion flag the
            // next assertion reads.
            panel.stepFrame();
            assertTrue(panel.portal.mapSession.portalCompletionNeedsAttention());
            // The completion summary opens over the world and closes again.
            assertTrue(panel.toggleCompletionSummary());
            // The first toggle returned true and made the summary visible; the second toggle,
            // after painting, closes it again.
            assertTrue(panel.portal.runSession.summaryVisible());
            // paint has no assertions, so this only proves the summary overlay draws without
            // throwing.
            paint(panel);
            assertTrue(panel.toggleCompletionSummary());

            // The finished run is in the echo archive, and the archive screen draws it.
            PortalArchiveRow first = panel.echoArchiveRows().stream().filter(row -> row.depth == 1).findFirst()
                    .orElseThrow();
            // The row is picked by depth 1 alone; a cleared depth must carry a non-null record.
            assertNotNull(first.record, "the cleared depth has a record");
            panel.setState(GameState.ECHO_ARCHIVE);
            paint(panel);
            // Returns from the archive overlay so the key presses below act on the play state.
            panel.closeOverlayScreen();

            // The objective's continue control is the Portals key: the next depth opens from the board (MAPS).
            assertEquals("M", panel.portalObjectiveModel().continueControl());
            // The press works because the objective model named M as its continue control just
            // above.
            press(panel, KeyEvent.VK_M);
            assertEquals(GameState.MAPS, panel.state());
            paint(panel);
            // Enter on the board asks for confirmation first; the following Down and Enter finish
            // that dialog and go back to play.
            press(panel, KeyEvent.VK_ENTER);
            assertEquals(GameState.CONFIRM_PORTAL, panel.state());
            press(panel, KeyEvent.VK_DOWN);
            press(panel, KeyEvent.VK_ENTER);
            assertEquals(GameState.PLAYING, panel.state());
            // Nexus-return portals are skipped, so only the newly opened forward portal can match.
            WorldPortal opened = panel.gameWorld.worldPortals.stream().filter(p -> !p.nexusReturn).findFirst()
                    .orElseThrow();
            assertEquals(2, opened.targetDepth);

            // Interacting beside it (PlayerCommandDispatcher.Handler.interact) enters it.
            panel.enterWorldPortal(opened);
            // Entering switches to the transition state at once; the map itself changes over the
            // following frames.
            assertEquals(GameState.MAP_TRANSITION, panel.state());
            paint(panel);
            // At most 200 frames, stopping as soon as PLAYING is reached; the bound keeps a stuck
            // transition from hanging the test, and the next assertion reports it.
            for (int frame = 0; frame < 200 && panel.state() != GameState.PLAYING; frame++) {
                panel.stepFrame();
            }
            assertEquals(GameState.PLAYING, panel.state());
            assertEquals(2, panel.campaign.mapDepth);
            assertNotEquals(firstSeed, panel.campaign.mapSeed, "a new map was generated");
            // The old portal object must not carry over into the new map's portal list.
            assertTrue(panel.mapCols > 0 && !panel.gameWorld.worldPortals.contains(opened));
            // The map session now points at the board's trunk node for depth 2.
            assertEquals(panel.portal.board.trunkNodeAtDepth(2).id, panel.portal.mapSession.activeRecursionNodeId);
        } finally {
            // In finally so a failed assertion still ends the headless attempt.
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void eachPortalMayShowOneIntroductoryLesson() {
        GamePanel panel = startedRun(47L);
        try {
            // The guided first portal shows its floor lesson; Enter continues once the short lock has passed.
            for (int frame = 0; frame < 40; frame++) {
                // Forty frames give the floor lesson time to appear and its input lock time to
                // pass, so the Enter below is not swallowed.
                panel.stepFrame();
            }
            assertEquals(IntroductoryGameplayTour.Lesson.FLOOR_TYPES, panel.introTour.activePrompt().lesson());
            press(panel, KeyEvent.VK_ENTER);
            assertNull(panel.introTour.activePrompt());
            // A second lesson in the same portal is only remembered as seen.
            panel.discoverIntroLesson(IntroductoryGameplayTour.Lesson.WORLD_GEOMETRY, panel.playerX, panel.playerY);
            // The frame that could surface a prompt passes and none appears, because this portal
            // has already used its one lesson.
            panel.stepFrame();
            assertNull(panel.introTour.activePrompt());

            // A common portal stack with no board node, opened where the player stands.
            WorldPortal next = panel.worldPortalFor(new MapItemStack(MapItemType.PORTAL, Rarity.COMMON, 1), null,
                    panel.playerX, panel.playerY);
            panel.enterWorldPortal(next);
            for (int frame = 0; frame < 200 && panel.state() != GameState.PLAYING; frame++) {
                panel.stepFrame();
            }
            // The transition loop above must have reached play before a lesson can be discovered
            // in the new portal.
            assertEquals(GameState.PLAYING, panel.state());
            // The new portal has its own prompt.
            panel.discoverIntroLesson(IntroductoryGameplayTour.Lesson.HOSTILE_FIELD, panel.playerX, panel.playerY);
            panel.stepFrame();
            // The new portal starts with its own allowance, so this lesson is shown rather than
            // only marked seen.
            assertEquals(IntroductoryGameplayTour.Lesson.HOSTILE_FIELD, panel.introTour.activePrompt().lesson());
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void tenthSPlusClearUnlocksAchievementThatSurvivesARestart() {
        GamePanel panel = startedRun(44L);
        try {
            // Worked example: starting from 9, one S_PLUS clear brings the count to 10, the number
            // in the achievement id.
            panel.run.sPlusPortalClears = 9;
            panel.countRankedClear(PortalRunRank.S_PLUS);
            assertTrue(panel.unlockedAchievements().contains("splus.10"));
            panel.setState(GameState.ACHIEVEMENTS);
            // The achievements screen is painted before and after the tab change to exercise both
            // tabs' drawing.
            paint(panel);
            // Tab turns to the field guide (it is not taken by the minimap toggle here).
            press(panel, KeyEvent.VK_TAB);
            // Tab index 1 is the second tab, the field guide the comment above names.
            assertEquals(1, panel.ui.achievementTab);
            paint(panel);
        } finally {
            panel.closeHeadlessAttempt();
        }
        // Built directly, not through the menu, and with another seed; it reads the same install
        // directory, so the unlock can only come from persisted data.
        GamePanel restarted = new GamePanel(true, 45L);
        try {
            assertTrue(restarted.unlockedAchievements().contains("splus.10"));
            List<AchievementDef> earned = restarted.earnedAchievements();
            // The id must also resolve to a full definition among the earned list, not just sit in
            // the unlocked set.
            assertTrue(earned.stream().anyMatch(definition -> definition.id.equals("splus.10")));
        } finally {
            restarted.closeHeadlessAttempt();
        }
    }

    @Test
    void lowerClearsDoNotCountTowardsPortalMastery() {
        // No run is started; countRankedClear only needs the panel's run counters.
        GamePanel panel = new GamePanel(true, 46L);
        try {
            panel.run.sPlusPortalClears = 9;
            panel.countRankedClear(PortalRunRank.S);
            // An S clear leaves the S+ count at 9.
            assertEquals(9, panel.run.sPlusPortalClears);
            panel.countRankedClear(PortalRunRank.S_PLUS_PLUS);
            // An S_PLUS_PLUS clear counts as S+ too, so the count goes from 9 to 10, and the fresh
            // panel's S++ count becomes 1.
            assertEquals(10, panel.run.sPlusPortalClears);
            assertEquals(1, panel.run.sPlusPlusPortalClears);
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void plantingARootCapsuleMakesTheSectionsNextMapVerdant() {
        GamePanel panel = startedRun(48L);
        try {
            // Depth 6 cleared: the board holds its one Root Capsule.
            panel.portal.board.restoreLegacyProgress(7);
            // Exactly one capsule is present before any planting.
            assertEquals(1, panel.portal.board.rootCapsules());
            press(panel, KeyEvent.VK_M);
            assertEquals(GameState.MAPS, panel.state());
            paint(panel);

            // The Terrain tab, then the capsule; a protected starter section only reports why.
            Rectangle tab = PortalWorkspaceSupport.modifierTab(panel.mapsInventoryBounds(), 1);
            // The +4 offset keeps the click inside the rectangle's top-left corner; tab index 1 is
            // the Terrain tab.
            click(panel, tab.x + 4, tab.y + 4);
            assertTrue(panel.portal.workspace.terrainTab);
            paint(panel);
            // The button's bounds come from the terrain area, which exists only once the Terrain
            // tab is open.
            Rectangle capsule = PortalWorkspaceSupport.rootButton(panel.mapsTerrainBounds());
            click(panel, capsule.x + 4, capsule.y + 4);
            // An armed capsule turns the next node click into a planting attempt.
            assertTrue(panel.portal.workspace.rootArmed);
            paint(panel);
            RecursionBoard.Node starter = panel.portal.board.trunkNodeAtDepth(2);
            // The depth-2 trunk node is one of the protected starter sections.
            clickNode(panel, starter);
            // -1 means no planting dialog opened; the refusal is reported through rootFailure
            // instead.
            assertEquals(-1, panel.portal.workspace.rootPreview);
            assertEquals("The starter sections are protected.", panel.portal.workspace.rootFailure);
            paint(panel);

            // An eligible node opens the planting dialog; Plant consumes the capsule.
            RecursionBoard.Node target = panel.portal.board.nodes().stream()
                    .filter(node -> panel.portal.workspace.terrainEligible.contains(node.id)
                            && panel.mapsNodePositions.containsKey(node.id))
                    .findFirst().orElseThrow();
            // The chosen node must both be eligible for terrain and have a drawn position, since
            // clickNode needs its screen point; before planting it is in the Prism Gallery.
            assertEquals(MapBiome.PRISM_GALLERY, target.regionBiome);
            clickNode(panel, target);
            // A valid target opens the dialog with that node's id as the preview.
            assertEquals(target.id, panel.portal.workspace.rootPreview);
            paint(panel);
            // Escape closes the dialog and puts the capsule down, on the same screen.
            press(panel, KeyEvent.VK_ESCAPE);
            // Escape closes only the dialog; the board stays open.
            assertEquals(GameState.MAPS, panel.state());
            assertEquals(-1, panel.portal.workspace.rootPreview);
            // Cancelling consumes nothing, so the capsule count stays at 1.
            assertEquals(1, panel.portal.board.rootCapsules());
            // The capsule must be armed again and the node clicked again before the Plant button
            // exists.
            click(panel, capsule.x + 4, capsule.y + 4);
            clickNode(panel, target);
            // The Plant button is placed within the board's bounds, not the terrain area.
            Rectangle plant = PortalWorkspaceSupport.rootConfirm(panel.mapsBoardBounds());
            click(panel, plant.x + 4, plant.y + 4);
            // Planting spends the only capsule, 1 to 0, and changes the node's biome right away.
            assertEquals(0, panel.portal.board.rootCapsules());
            assertEquals(MapBiome.VERDANT_MOSAIC, target.regionBiome);
            paint(panel);

            // The next map through that section is generated in the Verdant Mosaic.
            press(panel, KeyEvent.VK_ESCAPE);
            // With no dialog open, Escape leaves the board for play.
            assertEquals(GameState.PLAYING, panel.state());
            MapItemStack stack = new MapItemStack(MapItemType.PORTAL, Rarity.COMMON, 1);
            // Binding the stack by the node's name is what routes the portal through the planted
            // section.
            stack.destinationName = target.name();
            panel.enterWorldPortal(panel.worldPortalFor(stack, target, panel.playerX, panel.playerY));
            for (int frame = 0; frame < 200 && panel.state() != GameState.PLAYING; frame++) {
                panel.stepFrame();
            }
            assertEquals(target.depth, panel.campaign.mapDepth);
            // The generated map takes its biome from the planted node.
            assertEquals(MapBiome.VERDANT_MOSAIC, panel.campaign.biome);
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void guidedToursStartOnTheirScreensAndAdvanceStepByStep() {
        GamePanel panel = startedRun(49L);
        try {
            // The portal screen tour: the board, then the node and attempt; a click or Enter goes on.
            press(panel, KeyEvent.VK_M);
            // One frame after opening the board lets the screen tour begin at stage 1.
            panel.stepFrame();
            assertEquals(1, panel.tutorial.portalScreenGuidedTourStage());
            paint(panel);
            // A click at (5, 5), away from any real control, is enough to advance the tour.
            click(panel, 5, 5);
            assertEquals(2, panel.tutorial.portalScreenGuidedTourStage());
            press(panel, KeyEvent.VK_ENTER);
            assertTrue(panel.tutorial.portalScreenGuidedTourComplete());
            // The tour takes the Enter, so the board does not open a confirmation.
            assertEquals(GameState.MAPS, panel.state(), "the tour's keys do not act on the screen");
            press(panel, KeyEvent.VK_ESCAPE);

            // Clearing depth 4 grants three modifiers, and the next visit tours them and their preview.
            panel.campaign.mapDepth = 4;
            // The depth is set to 4 directly above; clearing the field and the director as in the
            // first test completes the map.
            panel.gameWorld.enemies.clear();
            panel.director.configureMap(0, 9999);
            panel.stepFrame();
            assertTrue(panel.tutorial.firstPortalModRewardGranted());
            // Counts summed across all stacks, so three modifiers in one stack or in several both
            // give 3.
            assertEquals(3, panel.inventory.mapInventory.stream().filter(stack -> PortalService.isModifier(stack.type))
                    .mapToInt(stack -> stack.count).sum());
            press(panel, KeyEvent.VK_M);
            // The second board visit continues at stage 3, the modifier part of the tour.
            panel.stepFrame();
            assertEquals(3, panel.tutorial.portalScreenGuidedTourStage());
            press(panel, KeyEvent.VK_ENTER);
            assertEquals(4, panel.tutorial.portalScreenGuidedTourStage());
            paint(panel);
            press(panel, KeyEvent.VK_ENTER);
            // Two Enters take stage 3 to 4 and then finish the modifier tour.
            assertTrue(panel.tutorial.portalModGuidedTourComplete());
            // A held modifier previews its change, or says why it cannot apply.
            panel.portal.workspace.heldItemIndex = panel.inventory.mapInventory.indexOf(panel.inventory.mapInventory
                    .stream().filter(stack -> stack.type == MapItemType.PACK_MOD).findFirst().orElseThrow());
            // With a pack modifier held and no portal selected (-1), there is nothing to apply it
            // to, so the preview tone is BLOCKED.
            panel.portal.workspace.selectedPortalIndex = -1;
            assertEquals(DecisionPreview.Tone.BLOCKED, panel.mapsModifierPreview().tone);
            paint(panel);
            // Leaves the board before the skills screen is opened.
            press(panel, KeyEvent.VK_ESCAPE);

            // The action glyph tour has four steps on its screen.
            panel.openActiveSkillsScreen();
            // One frame lets the action glyph tour begin.
            panel.stepFrame();
            assertEquals(1, panel.tutorial.activeSkillGuidedTourStage());
            // Each of the four clicks, painted before it, moves one step; after the fourth the
            // tour is done.
            for (int step = 0; step < 4; step++) {
                paint(panel);
                click(panel, 5, 5);
            }
            assertTrue(panel.tutorial.activeSkillGuidedTourComplete());
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void aRunWithoutTheGuidedFirstPortalHasNoTours() {
        GamePanel panel = startedRun(50L, false);
        try {
            // Built with the guided choice turned off in startedRun.
            press(panel, KeyEvent.VK_M);
            panel.stepFrame();
            // Stage 0 means the screen tour never started.
            assertEquals(0, panel.tutorial.portalScreenGuidedTourStage());
            press(panel, KeyEvent.VK_ENTER);
            // With no tour to take it, Enter reaches the board and opens the portal confirmation,
            // as in the first test.
            assertEquals(GameState.CONFIRM_PORTAL, panel.state());
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void aSavedPortalBoundToAnUnknownDestinationComesBackPlainWithItsModifiers() throws Exception {
        GamePanel saved = new GamePanel(true, 51L);
        // A new run is begun without any menu clicks, then tied to a named save slot so saveGame
        // has a path.
        saved.beginNewRun();
        saved.campaign.selectSave(SaveManager.savePathForNamedRun(saved.selectedShape, "legacy"), "legacy");
        MapItemStack prepared = new MapItemStack(MapItemType.PORTAL, Rarity.RARE, 1);
        // This stack names a destination not on the board and carries 2 pack modifiers.
        prepared.baseDepth = 3;
        prepared.destinationName = "Depth 12 legacy";
        prepared.packMods = 2;
        MapItemStack known = new MapItemStack(MapItemType.PORTAL, Rarity.RARE, 1);
        // This stack names a node that exists, the depth-2 trunk node.
        known.destinationName = saved.portal.board.trunkNodeAtDepth(2).name();
        saved.inventory.mapInventory.add(prepared);
        saved.inventory.mapInventory.add(known);
        saved.saveGame();
        // Writes are flushed so the file is complete before another panel reads it.
        saved.flushPendingWrites();

        GamePanel loaded = new GamePanel(true, 52L);
        // A second panel loads the file through its own save/load path.
        assertTrue(loaded.saveLoad.load(saved.campaign.savePath, loaded));
        List<MapItemStack> items = loaded.inventory.mapInventory;
        // No stack keeps the unknown destination.
        assertTrue(items.stream().noneMatch(stack -> "Depth 12 legacy".equals(stack.destinationName)));
        assertTrue(items.stream().anyMatch(stack -> known.destinationName.equals(stack.destinationName)),
                "a portal bound to a known node stays prepared");
        // The unknown portal comes back as a plain portal: no destination and zero modifiers.
        assertTrue(items.stream().anyMatch(stack -> stack.type == MapItemType.PORTAL && stack.destinationName == null
                && stack.totalMods() == 0));
        // Its 2 modifiers return as separate PACK_MOD items, 2 in total.
        assertEquals(2, items.stream().filter(stack -> stack.type == MapItemType.PACK_MOD).mapToInt(stack -> stack.count)
                .sum());
    }

    @Test
    void aPortalTooltipShowsEveryDepthOfItsTier() {
        GamePanel panel = new GamePanel(true, 54L);
        // A run is begun so the tooltip service has the panel state it reads.
        panel.beginNewRun();
        MapItemStack portal = new MapItemStack(MapItemType.PORTAL, Rarity.COMMON, 1);
        portal.portalTier = 2;
        // Depth 20 is in tier 2, so the range ends there.
        String tooltip = MapItemTooltipService.tooltip(portal, panel);
        assertTrue(tooltip.contains("(Depth 11\u201320)"), tooltip);
    }

    @Test
    void theNexusPortalStationOpensItsPortalBesideItAndTheStationTourFollows() {
        GamePanel panel = startedRun(53L);
        try {
            // Unlocked by hand so enterNexus can run without an earlier warden fall.
            panel.campaign.nexusUnlocked = true;
            panel.enterNexus("", "", false);
            assertEquals(1, panel.nexus.stationTour.stage(), "the tour starts at the stash");
            // Standing on the stash's own coordinates puts the player in range of it for E.
            panel.playerX = panel.nexusStashX();
            panel.playerY = panel.nexusStashY();
            press(panel, KeyEvent.VK_E);
            // One frame after the key lets the interaction take effect before the state is
            // checked.
            panel.stepFrame();
            assertEquals(GameState.STASH, panel.state());
            // Visiting the stash moves the station tour from 1 to 2.
            assertEquals(2, panel.nexus.stationTour.stage(), "then the portal station");
            press(panel, KeyEvent.VK_ESCAPE);

            panel.playerX = panel.nexusPortalStationX();
            panel.playerY = panel.nexusPortalStationY();
            press(panel, KeyEvent.VK_E);
            panel.stepFrame();
            // The portal station opens its selection screen, and the tour reaches stage 3.
            assertEquals(GameState.NEXUS_PORTAL_SELECT, panel.state());
            assertEquals(3, panel.nexus.stationTour.stage());
            paint(panel);
            press(panel, KeyEvent.VK_ENTER);
            assertEquals(GameState.PLAYING, panel.state());
            // The station's portal is the one whose target depth is 1.
            WorldPortal station = panel.gameWorld.worldPortals.stream().filter(p -> p.targetDepth == 1).findFirst()
                    .orElseThrow();

            // Standing between the station and its portal, nearer the portal, E enters the portal.
            panel.playerX = station.x;
            // The y is the midpoint of portal and station plus 8, so the player is still near the
            // station (checked next) and E has to pick the portal over it.
            panel.playerY = (station.y + panel.nexusPortalStationY()) / 2.0 + 8.0;
            assertTrue(panel.isNearNexusPortalStation());
            press(panel, KeyEvent.VK_E);
            panel.stepFrame();
            // Entering the portal, not reopening the station, shows up as the map transition
            // state.
            assertEquals(GameState.MAP_TRANSITION, panel.state());
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    private static void clickNode(GamePanel panel, RecursionBoard.Node node) {
        // The point is null for a node without a drawn position, so callers pick nodes present in
        // mapsNodePositions.
        java.awt.Point point = panel.mapsNodePositions.get(node.id);
        click(panel, point.x, point.y);
    }

    /** A run started from the main menu, stepped until it plays. */
    private static GamePanel startedRun(long seed) {
        // Guided first portal on, as a new run offers by default.
        return startedRun(seed, true);
    }

    /** The same, with the "Guided first portal" choice on or off. */
    private static GamePanel startedRun(long seed, boolean guided) {
        // The size must be set before any bounds are read, since the menu layout comes from it.
        GamePanel panel = new GamePanel(true, seed);
        panel.setSize(1280, 720);
        Rectangle card = panel.shapeSelectCardBounds(0);
        // Clicks the centre of the first shape card.
        click(panel, card.x + card.width / 2, card.y + card.height / 2);
        // The click on the toggle flips it off; the assertion makes sure it really changed.
        if (!guided) {
            Rectangle toggle = panel.guidedFirstPortalBounds();
            click(panel, toggle.x + 2, toggle.y + 2);
            assertTrue(!panel.guidedFirstPortal());
        }
        press(panel, KeyEvent.VK_ENTER);
        // Some starts ask for a save name first; the typed name is "Portal" plus the seed, for
        // example Portal43.
        if (panel.state() == GameState.NAME_SAVE) {
            for (char c : ("Portal" + seed).toCharArray()) {
                for (KeyListener listener : panel.getKeyListeners()) {
                    listener.keyTyped(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0L, 0, KeyEvent.VK_UNDEFINED, c));
                }
            }
            press(panel, KeyEvent.VK_ENTER);
        }
        // Up to 200 frames for the start to reach play; the assertion after fails the setup if it
        // never does.
        for (int frame = 0; frame < 200 && panel.state() != GameState.PLAYING; frame++) {
            panel.stepFrame();
        }
        assertEquals(GameState.PLAYING, panel.state());
        return panel;
    }

    private static void paint(GamePanel panel) {
        // An off-screen ARGB image at the panel's 1280 by 720 size gives paint somewhere to draw;
        // any exception thrown while drawing fails the test.
        BufferedImage image = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            panel.paint(g);
        } finally {
            // The graphics context is released even if paint throws.
            g.dispose();
        }
    }

    private static void press(GamePanel panel, int keyCode) {
        // Every listener gets the press before any gets the release.
        KeyEvent event = new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0L, 0, keyCode, KeyEvent.CHAR_UNDEFINED);
        for (KeyListener listener : panel.getKeyListeners()) {
            listener.keyPressed(event);
        }
        KeyEvent release = new KeyEvent(panel, KeyEvent.KEY_RELEASED, 0L, 0, keyCode, KeyEvent.CHAR_UNDEFINED);
        for (KeyListener listener : panel.getKeyListeners()) {
            listener.keyReleased(release);
        }
    }

    private static void click(GamePanel panel, int x, int y) {
        // Only a button-1 press is sent, with no release; the screens here act on the press.
        MouseEvent event = new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0L, 0, x, y, 1, false, MouseEvent.BUTTON1);
        for (MouseListener listener : panel.getMouseListeners()) {
            listener.mousePressed(event);
        }
    }
}
