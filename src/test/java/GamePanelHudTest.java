/*
 * Exercises the heads-up display through GamePanel instances built with the headless flag and a
 * fixed seed. Each test drives a panel through its input handlers or frame steps, then checks
 * either panel state or pixels painted into an offscreen image. Pixel checks paint the skill bar,
 * or a single widget, into an ARGB image the size of the viewport. They then sum colour or alpha
 * over a rectangle, so a change in drawing shows as a change in the sum. The static initializer
 * points the install directory at a temporary folder before any panel exists, so the layout test
 * reads back only what this class saved.
 */
import dev.branolio.tutorial.IntroductoryGameplayTour;
import dev.branolio.ui.HudLayoutService;
import org.junit.jupiter.api.Test;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The HUD through a headless GamePanel: the skill bar, delayed tooltips, the HUD layout editor and the
 * introductory lessons.
 */
class GamePanelHudTest {
    static {
        // Options are written under the install directory; keep them in a throwaway folder.
        try {
            // Runs once when the class loads, ahead of every test, so each GamePanel created here
            // reads and writes its options under this folder.
            System.setProperty("shape.install.dir", Files.createTempDirectory("gamepanel-hud").toString());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Puts a panel straight into play with the square's skills, level 10 and 1000 colour by
     * assigning the fields directly; tests then alter cooldowns or colour on top of this state.
     */
    private static GamePanel playingPanel(long seed) {
        GamePanel panel = new GamePanel(true, seed);
        panel.selectedShape = ShapeChoice.SQUARE;
        panel.initializeSkills();
        panel.level = 10;
        panel.colorResource = 1_000.0;
        panel.ui.state = GameState.PLAYING;
        return panel;
    }

    /**
     * Draws only the skill bar, then adds up red, green and blue over each pixel of the slot while
     * ignoring alpha: an opaque white pixel adds 765 and an untouched pixel adds 0.
     */
    private static long slotInk(GamePanel panel, Rectangle slot) {
        BufferedImage image = new BufferedImage(panel.viewportWidth(), panel.viewportHeight(),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            panel.drawSkillBar(g);
        } finally {
            g.dispose();
        }
        long ink = 0;
        for (int y = slot.y; y < slot.y + slot.height; y++) {
            for (int x = slot.x; x < slot.x + slot.width; x++) {
                int argb = image.getRGB(x, y);
                ink += ((argb >>> 16) & 0xff) + ((argb >>> 8) & 0xff) + (argb & 0xff);
            }
        }
        return ink;
    }

    @Test
    void skillOnCooldownShowsOnTheSkillBar() {
        GamePanel panel = playingPanel(11L);
        // Bounds of the first skill slot, reused for both ink sums so the two drawings are
        // compared over the same area.
        Rectangle slot = panel.skillSlotBounds(0);
        long ready = slotInk(panel, slot);
        assertEquals(ActionAvailability.State.READY, panel.skillAvailability(0).state());

        // The next assertion expects 90 remaining to read as 1.5 seconds, that is 60 units to the
        // second.
        panel.skillSlots[0].cooldownRemaining = 90;
        ActionAvailability recharging = panel.skillAvailability(0);
        assertEquals(ActionAvailability.State.COOLDOWN, recharging.state());
        assertEquals(1.5, recharging.remainingSeconds(), 1e-9);
        assertNotEquals(ready, slotInk(panel, slot), "the recharging slot is drawn differently");

        // With no colour and no cooldown, the expected state depends on the skill's cost: a skill
        // that costs colour reports NO_COLOR, while a free one stays READY.
        panel.colorResource = 0.0;
        panel.skillSlots[0].cooldownRemaining = 0;
        assertEquals(panel.skillSlots[0].colorCost > 0 ? ActionAvailability.State.NO_COLOR
                : ActionAvailability.State.READY, panel.skillAvailability(0).state());
    }

    @Test
    void hoveringASkillGivesItsTooltipAfterTheDelay() {
        GamePanel panel = playingPanel(12L);
        Rectangle slot = panel.skillSlotBounds(0);
        // Hovering at the slot's centre keeps the point inside the slot whatever its size.
        panel.handleMouseMoved(slot.x + slot.width / 2, slot.y + slot.height / 2);
        assertNull(panel.currentDelayedTooltip(), "no tooltip before the hover delay");

        // Steps exactly the configured number of shared frame updates, so the test follows the
        // delay as it is tuned rather than a fixed count.
        int delay = RuntimeBalanceConfig.intValue("UI", "Tooltip", "hoverDelayFrames");
        for (int frame = 0; frame < delay; frame++) {
            panel.updateSharedFrameSystems();
        }
        String tooltip = panel.currentDelayedTooltip();
        assertNotNull(tooltip);
        // The tooltip text passed as the message shows what was produced if the skill name is
        // missing.
        assertTrue(tooltip.contains(panel.skillSlots[0].name), tooltip);

        // Another slot restarts the delay.
        Rectangle next = panel.skillSlotBounds(1);
        panel.handleMouseMoved(next.x + next.width / 2, next.y + next.height / 2);
        assertNull(panel.currentDelayedTooltip());
    }

    @Test
    void widgetMovedInTheLayoutEditorKeepsItsPlaceInANewPanel() throws IOException {
        // This panel does not go through playingPanel, because the editor is reached from the main
        // menu.
        GamePanel panel = new GamePanel(true, 13L);
        panel.menuActions.openHudLayoutFromMainMenu();
        assertEquals(GameState.EDIT_HUD_LAYOUT, panel.ui.state);
        Rectangle before = panel.hud.widgets.bounds(HudLayoutService.Widget.MINIMAP);
        Point grab = new Point(before.x + 10, before.y + 10);
        // The drop lies 300 left of and 120 below the grab, so the widget's origin should shift by
        // the same offset while keeping the 10-pixel grip.
        Point drop = new Point(grab.x - 300, grab.y + 120);

        // Press, drag and release go through dispatchEvent, so the panel's registered mouse
        // listeners receive a full drag in order.
        panel.dispatchEvent(mouse(panel, MouseEvent.MOUSE_PRESSED, grab));
        panel.dispatchEvent(mouse(panel, MouseEvent.MOUSE_DRAGGED, drop));
        panel.dispatchEvent(mouse(panel, MouseEvent.MOUSE_RELEASED, drop));
        Point moved = new Point(before.x - 300, before.y + 120);
        assertEquals(moved, panel.bounds().getLocation());

        // Key events reach only the focus owner, which a headless panel never is.
        panel.handleKeyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_ESCAPE,
                KeyEvent.CHAR_UNDEFINED));
        // Escape leaves the editor and returns to shape selection.
        assertEquals(GameState.SELECT_SHAPE, panel.ui.state);
        // Waits for the pending save to reach disk, because the next panel shares the same install
        // folder and reads the layout from it.
        panel.saveWriter.flushBlocking();

        // A different seed shows that the moved position comes from the saved options and not from
        // the seed.
        GamePanel reopened = new GamePanel(true, 14L);
        assertEquals(moved, reopened.bounds().getLocation());
    }

    @Test
    void guidedFirstPortalHoldsTheWorldOnItsFirstLessonUntilContinued() {
        GamePanel guided = newRun(15L, true);
        try {
            // The player lands on living floor: its lesson shows and the world holds.
            IntroductoryGameplayTour.Prompt prompt = guided.introTour.activePrompt();
            assertNotNull(prompt);
            assertEquals(IntroductoryGameplayTour.Lesson.FLOOR_TYPES, prompt.lesson());
            // Records the tick while the lesson is showing; a stepped frame must leave it
            // unchanged.
            long heldTick = guided.gameTick;
            guided.stepFrame();
            assertEquals(heldTick, guided.gameTick);

            // Enter is ignored for a moment so a held key cannot skip the lesson; then it continues.
            press(guided, KeyEvent.VK_ENTER);
            assertTrue(guided.introTour.active());
            // Forty frames is the wait this test allows before a second Enter is accepted.
            for (int frame = 0; frame < 40; frame++) {
                guided.stepFrame();
            }
            press(guided, KeyEvent.VK_ENTER);
            assertNull(guided.introTour.activePrompt());
            guided.stepFrame();
            assertTrue(guided.gameTick > heldTick, "the world runs again");
        } finally {
            // Closing in finally ends the run even when an assertion above fails.
            guided.closeHeadlessAttempt();
        }

        GamePanel unguided = newRun(16L, false);
        try {
            // The same start with the option unticked shows no lesson prompt.
            assertNull(unguided.introTour.activePrompt());
        } finally {
            unguided.closeHeadlessAttempt();
        }
    }

    @Test
    void floorTypesShowTheMaterialUnderTheShapeAndSignalFaultNamesTheMapsFault() {
        GamePanel panel = new GamePanel(true, 17L);
        // Depth and seed are set directly, and the map and its visibility are built without
        // starting a run through the menus.
        panel.campaign.mapDepth = 1;
        panel.campaign.mapSeed = 17L;
        panel.prepareInitialMap();
        panel.updateWorldVisibility();
        // materialAt takes the row, from playerY, before the column, from playerX; each player
        // coordinate is divided by the tile size.
        WorldFloorSubstrate.Property underfoot = WorldMaterialTopology.materialAt(panel.blockedTiles,
                panel.tileVariant, panel.currentBiome(), (int) (panel.playerY / GamePanel.TILE_SIZE),
                (int) (panel.playerX / GamePanel.TILE_SIZE));
        Rectangle chips = panel.floorTypesBounds();
        // Samples a pixel on the first chip's top edge, 40 in from its left.
        BufferedImage floor = drawWidget(panel, HudLayoutService.Widget.FLOOR_TYPES);
        // The first chip's outline takes the colour of the material underfoot.
        assertEquals(WorldFloorInteractionCatalog.forProperty(underfoot).color().getRGB(),
                floor.getRGB(chips.x + 40, chips.y));

        // Depth 1 is a calm chamber: no fault, no panel. A map with a fault shows it.
        Rectangle fault = panel.signalFaultBounds();
        // ink sums alpha only, so 0 means nothing at all was painted inside the fault area.
        assertEquals(0, ink(drawWidget(panel, HudLayoutService.Widget.SIGNAL_FAULT), fault));
        // Reconfigures the environment for the same biome and seed with the FACET_STORM effect,
        // which the widget must then show.
        panel.environment.configure(panel.currentBiome(), 17L, 1, false, EnvironmentDirector.Effect.FACET_STORM);
        assertTrue(ink(drawWidget(panel, HudLayoutService.Widget.SIGNAL_FAULT), fault) > 0);
    }

    /** An enemy that moves to a new cell just after a minimap redraw is redrawn once the limit passes. */
    @Test
    void theMinimapRedrawsAnEnemyThatMovedJustAfterARedraw() {
        MinimapEnemyMemoryService memory = new MinimapEnemyMemoryService();
        // Only the position matters here; x starts at 100.
        Enemy enemy = new Enemy(100, 100, 20, 1.0, 10.0, 1.0, 1, 1, ShapeChoice.CIRCLE, Affinity.values()[0], false, 0.0);
        java.util.List<Enemy> enemies = java.util.List.of(enemy);
        // The predicate treats every enemy as seen, so visibility never filters an update.
        memory.update(enemies, seen -> true);
        long revision = memory.revision();
        // Moves the enemy 40 to x = 140 right after the first update recorded it.
        enemy.x += 40;
        // Five updates give the limit time to pass; only a rise in revision is checked, not which
        // update caused it.
        for (int update = 0; update < 5; update++) {
            memory.update(enemies, seen -> true);
        }
        assertTrue(memory.revision() > revision, "the moved pip is redrawn");
    }

    /**
     * Lays out the HUD widgets first, then paints just the given widget into a viewport-sized ARGB
     * image, where untouched pixels stay fully transparent.
     */
    private static BufferedImage drawWidget(GamePanel panel, HudLayoutService.Widget widget) {
        panel.ensureHudWidgets();
        BufferedImage image = new BufferedImage(panel.viewportWidth(), panel.viewportHeight(),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            panel.drawHudWidget(g, widget);
        } finally {
            g.dispose();
        }
        return image;
    }

    /**
     * Adds the alpha byte of each pixel, 255 for an opaque pixel and 0 for an untouched one, so
     * any non-zero total means something was painted in the area.
     */
    static long ink(BufferedImage image, Rectangle area) {
        long ink = 0;
        for (int y = area.y; y < area.y + area.height; y++) {
            for (int x = area.x; x < area.x + area.width; x++) {
                ink += image.getRGB(x, y) >>> 24;
            }
        }
        return ink;
    }

    /** A new run from the shape cards, with "Guided first portal" left ticked or unticked, a few frames into PLAYING. */
    static GamePanel newRun(long seed, boolean guidedFirstPortal) {
        GamePanel panel = new GamePanel(true, seed);
        // A fixed 1280 by 720 size makes the card and toggle bounds the same in every run.
        panel.setSize(1280, 720);
        Rectangle card = panel.shapeSelectCardBounds(0);
        // Clicking the centre of the first card picks that shape.
        click(panel, new Point(card.x + card.width / 2, card.y + card.height / 2));
        if (!guidedFirstPortal) {
            Rectangle toggle = panel.guidedFirstPortalBounds();
            // One click 10 in from the toggle's corner unticks it; a guided run keeps the default
            // state described above.
            click(panel, new Point(toggle.x + 10, toggle.y + 10));
        }
        press(panel, KeyEvent.VK_ENTER);
        // Allows up to 200 frames for the change into PLAYING; the assertion after the loop fails
        // if it never arrives.
        for (int frame = 0; frame < 200 && panel.state() != GameState.PLAYING; frame++) {
            panel.stepFrame();
        }
        assertEquals(GameState.PLAYING, panel.state());
        // A few extra frames run play itself before the caller inspects the panel.
        for (int frame = 0; frame < 5; frame++) {
            panel.stepFrame();
        }
        return panel;
    }

    private static void click(GamePanel panel, Point at) {
        panel.dispatchEvent(mouse(panel, MouseEvent.MOUSE_PRESSED, at));
        panel.dispatchEvent(mouse(panel, MouseEvent.MOUSE_RELEASED, at));
    }

    private static void press(GamePanel panel, int keyCode) {
        // The handlers are called directly, and a release follows each press as in a real
        // keystroke.
        panel.handleKeyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0L, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
        panel.handleKeyReleased(new KeyEvent(panel, KeyEvent.KEY_RELEASED, 0L, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
    }

    private static MouseEvent mouse(GamePanel panel, int id, Point at) {
        // Only drags carry BUTTON1_DOWN_MASK, as a held button would during a real drag; every
        // event reports button 1 with a click count of 1.
        return new MouseEvent(panel, id, 0L, id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0,
                at.x, at.y, 1, false, MouseEvent.BUTTON1);
    }
}
