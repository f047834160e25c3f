/*
 * Drives a headless GamePanel through its Options screen and checks that each option reaches the
 * static settings classes, the sound mixer, the notices, the captions and what is drawn, both at
 * once and after a fresh panel reloads the saved file. Tests build a panel from a seed, open
 * Options, and change rows through choose or chooseInRun, which fake key presses on the panel's
 * own listeners. The settings classes are static and shared across tests, so the per-test cleanup
 * restores defaults. Restart tests call flushPendingWrites before closing so the next panel finds
 * the saved options.
 */
import dev.branolio.render.RenderBackendMode;
import dev.branolio.render.VisualPresentationSettings;
import dev.branolio.sound.SfxBus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.event.KeyListener;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Options changed on the Options screen reach the settings the game reads, at once and after a restart. */
class GamePanelOptionsTest {
    @BeforeAll
    static void isolateSaveData() throws Exception {
        // Runs once, before any test constructs a GamePanel, so every panel in this class sees the
        // property already pointing at a new temporary directory.
        System.setProperty("shape.install.dir", Files.createTempDirectory("gamepanel-options").toString());
    }

    /** The options saved here must not reach later tests: the default options go back into the settings. */
    @AfterEach
    void restoreDefaultOptions() throws Exception {
        // The file is deleted first so that the panel built next finds no saved options and pushes
        // the defaults back into the shared static settings.
        Files.deleteIfExists(SaveManager.optionsPath());
        new GamePanel(true, 0L).closeHeadlessAttempt();
    }

    @Test
    void accessibilityAndVisualOptionsReachTheRenderersSettingsAndSurviveARestart() throws Exception {
        // The panel reads the same shared settings as later panels, so the values asserted here
        // are the ones the Options rows just wrote.
        GamePanel panel = new GamePanel(true, 7L);
        int deadzone;
        try {
            panel.openMenuPanel(GameState.OPTIONS);
            choose(panel, OptionsMenuModel.HIGH_CONTRAST_INDEX, KeyEvent.VK_ENTER);
            // Right steps Color Vision from its first mode to values()[1], and Left on Reduced
            // Motion lands on motion index 1, as the assertions below expect.
            choose(panel, OptionsMenuModel.COLOR_VISION_INDEX, KeyEvent.VK_RIGHT);
            choose(panel, OptionsMenuModel.REDUCED_MOTION_INDEX, KeyEvent.VK_LEFT);
            choose(panel, OptionsMenuModel.ENEMY_TELEGRAPH_OPACITY_INDEX, KeyEvent.VK_LEFT);
            choose(panel, OptionsMenuModel.WORLD_EFFECT_DENSITY_INDEX, KeyEvent.VK_LEFT);
            choose(panel, OptionsMenuModel.SOFTWARE_FRAME_QUALITY_INDEX, KeyEvent.VK_RIGHT);
            choose(panel, OptionsMenuModel.CONTROLLER_DEADZONE_INDEX, KeyEvent.VK_LEFT);
            assertTrue(AccessibilitySettings.highContrast());
            assertEquals(ColorVisionMode.values()[1], AccessibilitySettings.colorVisionMode());
            assertEquals(1, AccessibilitySettings.motionIntensityIndex());
            assertEquals(0.80f, CombatAccessibilitySettings.enemyTelegraphOpacity(), 1e-6);
            assertEquals(0.50, VisualPresentationSettings.worldEffectDensity(), 1e-9);
            assertEquals(panel.options.softwareFrameQuality, SoftwarePresentationSettings.quality());
            // The deadzone is captured after the row changed, so the restart is compared against
            // whatever value the row showed rather than a hard-coded number.
            deadzone = panel.controllerDeadzonePercent();
            // Escape leaves Options, and flushPendingWrites forces the pending save to disk before
            // the panel closes, so the restarted panel can read it.
            press(panel, KeyEvent.VK_ESCAPE);
            panel.flushPendingWrites();
        } finally {
            panel.closeHeadlessAttempt();
        }
        // A restart reads options.properties back and pushes it into the same settings.
        AccessibilitySettings.configure(2, false, false, ColorVisionMode.STANDARD, false, true, 1.0);
        CombatAccessibilitySettings.configure(2, 1, 2, 2, 1, 0);
        VisualPresentationSettings.configure(1, 1, 0, 2, 0, 1, 1);
        GamePanel restarted = new GamePanel(true, 8L);
        try {
            assertTrue(AccessibilitySettings.highContrast());
            assertEquals(ColorVisionMode.values()[1], AccessibilitySettings.colorVisionMode());
            assertTrue(AccessibilitySettings.reducedMotion());
            assertEquals(0.80f, CombatAccessibilitySettings.enemyTelegraphOpacity(), 1e-6);
            assertEquals(0.50, VisualPresentationSettings.worldEffectDensity(), 1e-9);
            // Deadzone is read from the restarted panel itself, because it is held by the panel
            // rather than a static settings class.
            assertEquals(deadzone, restarted.controllerDeadzonePercent(), "the deadzone the row showed is kept");
        } finally {
            restarted.closeHeadlessAttempt();
        }
    }

    @Test
    void audioMixFollowsTheBusOptionsAppliesMasterOnceAndMutesWhileUnfocused() throws Exception {
        // One Left on UI Volume gives a bus gain of 0.95, and Mono Audio collapses the stereo
        // width to 0.0; the mix is read through reflection after each change.
        GamePanel panel = new GamePanel(true, 9L);
        try {
            panel.openMenuPanel(GameState.OPTIONS);
            choose(panel, OptionsMenuModel.UI_VOLUME_INDEX, KeyEvent.VK_LEFT);
            choose(panel, OptionsMenuModel.MASTER_VOLUME_INDEX, KeyEvent.VK_LEFT);
            choose(panel, OptionsMenuModel.MONO_AUDIO_INDEX, KeyEvent.VK_ENTER);
            AudioMixSettings mix = mix(panel);
            assertEquals(panel.options.uiVolume, mix.busGain(SfxBus.UI), 1e-9);
            assertEquals(0.95, mix.busGain(SfxBus.UI), 1e-9);
            assertEquals(0.0, mix.stereoWidth(), 1e-9);
            // Master already scales every effect's volume, so the mix passes it at unity.
            assertEquals(1.0, mix.outputGain(), 1e-9);

            // The focus listener is called directly with a null event, which it accepts; nothing
            // changes yet because Mute Unfocused starts off.
            panel.windowFocus.windowLostFocus(null);
            assertEquals(1.0, mix(panel).outputGain(), 1e-9, "muting while unfocused is off by default");
            // Turning the option on while already unfocused must mute at once, with output gain
            // 0.0, and regaining focus restores it to 1.0.
            choose(panel, OptionsMenuModel.MUTE_UNFOCUSED_INDEX, KeyEvent.VK_ENTER);
            assertEquals(0.0, mix(panel).outputGain(), 1e-9);
            assertFalse(panel.audible());
            panel.windowFocus.windowGainedFocus(null);
            assertEquals(1.0, mix(panel).outputGain(), 1e-9);
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void noticeDurationAndCaptionsFollowTheirOptions() {
        // One Left on Notification Duration selects Short, and Escape leaves Options so stepFrame
        // advances the notice timers.
        GamePanel panel = new GamePanel(true, 10L);
        try {
            panel.openMenuPanel(GameState.OPTIONS);
            choose(panel, OptionsMenuModel.NOTIFICATION_DURATION_INDEX, KeyEvent.VK_LEFT);
            press(panel, KeyEvent.VK_ESCAPE);
            panel.notices.post(ContextualNotificationService.Notice.tutorial("Title", "Body"));
            // After 299 frames the notice is still shown; three more frames carry it past 300, so
            // it must be gone by frame 302.
            for (int frame = 0; frame < 299; frame++) {
                panel.stepFrame();
            }
            assertEquals(1, panel.notices.visibleNotices().size());
            for (int frame = 0; frame < 3; frame++) {
                panel.stepFrame();
            }
            assertEquals(0, panel.notices.visibleNotices().size(), "the short duration holds a notice 300 frames");

            // The caption is stamped with the current gameTick; with captions off the line stays
            // empty even though showCaption was called.
            panel.showCaption("combat.hit", "Hit", panel.gameTick);
            assertEquals("", panel.captions.caption(), "captions are off by default");
            panel.openMenuPanel(GameState.OPTIONS);
            choose(panel, OptionsMenuModel.AUDIO_CAPTIONS_INDEX, KeyEvent.VK_ENTER);
            panel.showCaption("combat.hit", "Hit", panel.gameTick);
            assertEquals("Hit", panel.captions.caption());
            // Sixty frames are enough for the enabled caption to expire and read empty again.
            for (int frame = 0; frame < 60; frame++) {
                panel.stepFrame();
            }
            assertEquals("", panel.captions.caption());
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void cursorSizeAndNoticeDurationReachTheirFourthStep() {
        GamePanel panel = new GamePanel(true, 15L);
        try {
            panel.openMenuPanel(GameState.OPTIONS);
            // Two Left presses from the default step wrap around: Notification Duration goes
            // Standard to Short, then past the first step to Until Dismissed, its fourth; Cursor
            // Size likewise reaches Largest at a scale of 1.50.
            for (int step = 0; step < 2; step++) {
                choose(panel, OptionsMenuModel.CURSOR_SIZE_INDEX, KeyEvent.VK_LEFT);
                choose(panel, OptionsMenuModel.NOTIFICATION_DURATION_INDEX, KeyEvent.VK_LEFT);
            }
            assertEquals(1.50, VisualPresentationSettings.cursorScale(), 1e-9, "Largest");
            press(panel, KeyEvent.VK_ESCAPE);
            panel.notices.post(ContextualNotificationService.Notice.tutorial("Title", "Body"));
            // A thousand frames outlast Long's 900, so only Until Dismissed can keep the notice
            // visible.
            for (int frame = 0; frame < 1000; frame++) {
                panel.stepFrame();
            }
            assertEquals(1, panel.notices.visibleNotices().size(), "Until Dismissed outlasts Long's 900 frames");
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    /** Each of these rows names every step in its own words, not the generic Off / Reduced / Full. */
    @Test
    void steppedRowsNameEachStepInTheirOwnWords() {
        GamePanel panel = new GamePanel(true, 16L);
        try {
            panel.openMenuPanel(GameState.OPTIONS);
            GameOptionsState o = panel.options;
            // Each row is stepped through all its words; the lambdas read the option's current
            // index so the label can be checked wherever the row starts.
            words(panel, OptionsMenuModel.REDUCED_MOTION_INDEX, () -> o.motionIntensityIndex, panel::motionIntensityLabel, "Static", "Reduced", "Full");
            words(panel, OptionsMenuModel.COMBAT_CONTRAST_INDEX, () -> o.combatContrastIndex, panel::combatContrastLabel, "Standard", "Strong", "Maximum");
            words(panel, OptionsMenuModel.MINIMAP_ZOOM_INDEX, () -> o.minimapZoomIndex, panel::minimapZoomLabel, "Far", "Standard", "Near");
            words(panel, OptionsMenuModel.STEREO_WIDTH_INDEX, () -> o.stereoWidthIndex, panel::stereoWidthLabel, "Narrow", "Standard", "Wide");
            words(panel, OptionsMenuModel.DYNAMIC_RANGE_INDEX, () -> o.dynamicRangeIndex, panel::dynamicRangeLabel, "Night", "Standard", "Punchy");
            words(panel, OptionsMenuModel.NOTIFICATION_DURATION_INDEX, () -> o.notificationDurationIndex,
                    panel::notificationDurationLabel, "Short", "Standard", "Long", "Until Dismissed");
            words(panel, OptionsMenuModel.WORLD_EFFECT_DENSITY_INDEX, () -> o.worldEffectDensityIndex, panel::worldEffectDensityLabel, "Low", "Standard", "High");
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    /** Steps the row through all its steps, checking the label names the step it stands on. */
    private static void words(GamePanel panel, int row, java.util.function.IntSupplier step,
            java.util.function.Supplier<String> label, String... words) {
        // One Right press per word walks the row once around. Each step looks its word up by the
        // option's index instead of by press count, so a row that starts on Standard, say, is
        // checked as Full, Static, Reduced for motion.
        for (String ignored : words) {
            choose(panel, row, KeyEvent.VK_RIGHT);
            assertEquals(words[step.getAsInt()], label.get(), "row " + row);
        }
    }

    @Test
    void inputPromptsNameTheKeysOrTheControllerButtonsAsChosen() {
        GamePanel panel = new GamePanel(true, 11L);
        try {
            // The interact action has a keyboard binding and an alternate binding that the input
            // reports as an external control, so the two prompt texts can differ.
            int interact = dev.branolio.simulation.PlayerActionIndex.INTERACT;
            String key = panel.keyLabel(panel.ui.keyBindings[interact]);
            String button = panel.input.label(panel.ui.alternateKeyBindings[interact]);
            assertTrue(panel.input.isExternalControl(panel.ui.alternateKeyBindings[interact]));
            assertEquals(key, panel.interactKeyText(), "automatic prompts follow the keyboard while no controller is used");
            panel.openMenuPanel(GameState.OPTIONS);
            // One Left on Input Prompts selects CONTROLLER, after which the interact prompt names
            // the alternate binding's button instead of the key.
            choose(panel, OptionsMenuModel.INPUT_PROMPTS_INDEX, KeyEvent.VK_LEFT);
            assertEquals(dev.branolio.ui.InputPromptMode.CONTROLLER, panel.options.inputPromptMode);
            assertEquals(button, panel.interactKeyText());
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    /**
     * Reads the private mixer of the panel's sound engine, then that mixer's mixSettings. Renaming
     * either field makes getDeclaredField throw NoSuchFieldException and fail the audio test.
     */
    private static AudioMixSettings mix(GamePanel panel) throws Exception {
        Field mixer = SoundEffectEngine.class.getDeclaredField("mixer");
        mixer.setAccessible(true);
        Field settings = SfxMixer.class.getDeclaredField("mixSettings");
        settings.setAccessible(true);
        return (AudioMixSettings) settings.get(mixer.get(panel.sfx));
    }

    @Test
    void interfaceFitScalesTheMenusAndMapsClicksBackAndSurvivesARestart() throws Exception {
        GamePanel panel = new GamePanel(true, 11L);
        try {
            // With a 1920 by 1080 window, two Right presses on row 3 reach 125%, and the logical
            // interface width becomes 1920 / 1.25 = 1536.
            panel.setSize(1920, 1080);
            panel.openMenuPanel(GameState.OPTIONS);
            choose(panel, 3, KeyEvent.VK_RIGHT);
            choose(panel, 3, KeyEvent.VK_RIGHT);
            assertEquals("125%", panel.uiScaleLabel());
            assertEquals(1536, panel.uiWidth());
            press(panel, KeyEvent.VK_ESCAPE);
            // Escape from Options opened outside a run returns to SELECT_SHAPE, where the main
            // menu's Options button is drawn.
            assertEquals(GameState.SELECT_SHAPE, panel.ui.state);
            // The Options button is drawn at its logical bounds times 1.25: a click there reaches it.
            java.awt.Rectangle button = panel.mainOptionsButtonBounds();
            // The click aims at the button's centre scaled by 1.25 and rounded; the panel must
            // divide it back by the scale to hit the button and reopen OPTIONS.
            int x = (int) Math.round((button.x + button.width / 2.0) * 1.25);
            int y = (int) Math.round((button.y + button.height / 2.0) * 1.25);
            panel.handleMousePressed(new java.awt.event.MouseEvent(panel, java.awt.event.MouseEvent.MOUSE_PRESSED, 0L, 0,
                    x, y, 1, false, java.awt.event.MouseEvent.BUTTON1));
            assertEquals(GameState.OPTIONS, panel.ui.state);
            press(panel, KeyEvent.VK_ESCAPE);
            panel.flushPendingWrites();
        } finally {
            panel.closeHeadlessAttempt();
        }
        // The restarted panel is left at its initial size, unlike the 1920 by 1080 window above,
        // yet keeps the saved 125% label.
        GamePanel restarted = new GamePanel(true, 10L);
        try {
            assertEquals("125%", restarted.uiScaleLabel());
            // At the smallest window the interface keeps the size its screens are laid out for.
            assertEquals(GamePanel.VIEW_WIDTH, restarted.uiWidth());
        } finally {
            restarted.closeHeadlessAttempt();
        }
    }

    /** In a window narrowed by hand the tabs share the narrower row instead of running off its edge. */
    @Test
    void theTabsStayInsideANarrowWindow() {
        GamePanel panel = new GamePanel(true, 13L);
        try {
            // At 600 by 720 the content area is narrower than the tab row would otherwise be, so
            // each tab's bounds must fit inside the overlay content.
            panel.setSize(600, 720);
            panel.openMenuPanel(GameState.OPTIONS);
            Rectangle content = panel.overlayContentBounds();
            for (int tab = 0; tab < OptionsMenuModel.Tab.values().length; tab++) {
                assertTrue(content.contains(panel.optionTabBounds(tab)), "tab " + tab);
            }
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    /** The list follows the selection down a long tab; the Rendering Backend row offers Direct3D only on Windows. */
    @Test
    void theListScrollsWithTheSelectionAndTheBackendRowOffersOnlyWhatRunsHere() {
        GamePanel panel = new GamePanel(true, 12L);
        try {
            panel.openMenuPanel(GameState.OPTIONS);
            panel.selectOptionsTab(OptionsMenuModel.Tab.ACCESSIBILITY);
            Rectangle viewport = panel.optionsRenderer.optionViewportBounds(panel);
            // Each Down press moves the selection one row down the Accessibility tab; the selected
            // row must stay within the viewport, which only holds if the list scrolls with it.
            for (int row = 1; row < OptionsMenuModel.indices(OptionsMenuModel.Tab.ACCESSIBILITY).length; row++) {
                press(panel, KeyEvent.VK_DOWN);
                assertTrue(viewport.contains(panel.optionsRenderer.rowBounds(panel, panel.ui.optionsIndex)), "row " + row);
            }
            Set<RenderBackendMode> offered = EnumSet.noneOf(RenderBackendMode.class);
            // Three Right presses on Rendering Backend collect every mode the row stops on;
            // Direct3D must appear exactly when RenderBackendMode.isWindows() is true.
            for (int step = 0; step < 3; step++) {
                choose(panel, OptionsMenuModel.RENDER_BACKEND_INDEX, KeyEvent.VK_RIGHT);
                offered.add(panel.options.renderBackend);
            }
            assertEquals(RenderBackendMode.isWindows(), offered.contains(RenderBackendMode.DIRECT3D));
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    /** The Combat Text Detail row names its level as Text does; an opacity row shows the opacity it selects. */
    @Test
    void combatTextDetailAndOpacityRowsReadTheirOwnValues() {
        GamePanel panel = new GamePanel(true, 15L);
        try {
            panel.openMenuPanel(GameState.OPTIONS);
            // One Left press on each row selects Minimal text detail and a friendly effect opacity
            // the label reads as 55%.
            choose(panel, OptionsMenuModel.COMBAT_TEXT_DETAIL_INDEX, KeyEvent.VK_LEFT);
            choose(panel, OptionsMenuModel.FRIENDLY_EFFECT_OPACITY_INDEX, KeyEvent.VK_LEFT);
            assertEquals("Minimal", panel.combatTextDetailLabel());
            assertEquals("55%", panel.friendlyEffectOpacityLabel());
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    /** With Screen Shake Off a hit's camera pulse leaves the view still; Minimal combat text drops the enemy's number. */
    @Test
    void screenShakeOffAndMinimalCombatTextChangeWhatAHitShows() {
        // A run is built through GamePanelHudTest.newRun, and a blocker is placed 200 pixels to
        // the player's right so damageEnemy can hit it.
        GamePanel panel = GamePanelHudTest.newRun(13L, false);
        try {
            Enemy enemy = panel.createEnemy(panel.playerX + 200, panel.playerY, EnemyRole.BLOCKER, false, false, -1);
            panel.gameWorld.enemies.add(enemy);
            panel.damageEnemy(enemy, 1.0, true, true);
            // The baseline hit must both shake the screen and add a floating text made only of
            // digits, the enemy's damage number.
            assertTrue(panel.screenShake > 0 && panel.combat.runtime.floatingTexts.stream().anyMatch(t -> t.text.matches("\\d+")));
            // Shake and floating texts are cleared so the second hit's effects are judged alone.
            panel.screenShake = 0;
            panel.combat.runtime.floatingTexts.clear();
            // Enter turns Screen Shake off, and Left on Combat Text Detail gives Minimal; each
            // goes through the pause menu back to play.
            chooseInRun(panel, OptionsMenuModel.SCREEN_SHAKE_INDEX, KeyEvent.VK_ENTER);
            chooseInRun(panel, OptionsMenuModel.COMBAT_TEXT_DETAIL_INDEX, KeyEvent.VK_LEFT);
            panel.damageEnemy(enemy, 1.0, true, true);
            assertEquals(0, panel.screenShake);
            assertTrue(panel.combat.runtime.floatingTexts.stream().noneMatch(t -> t.text.matches("\\d+")));
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    /**
     * Friendly Effect Opacity weighs a player's field; Cursor Trail fills from the pointer's movement up to its
     * limit (none when Off), and Cursor Color paints the cursor at the pointer.
     */
    @Test
    void friendlyOpacityAndTheCursorOptionsChangeTheWorldDrawing() {
        GamePanel panel = GamePanelHudTest.newRun(14L, false);
        try {
            // A friendly FIELD entity is placed on the player, and one frame is stepped before the
            // Standard ink is measured.
            panel.semantics.add(GamePanelCombatTest.testEntity(SemanticActionEntity.Kind.FIELD, panel.playerX,
                    panel.playerY, 60, 0.0));
            panel.stepFrame();
            long standard = friendlyInk(panel);
            chooseInRun(panel, OptionsMenuModel.FRIENDLY_EFFECT_OPACITY_INDEX, KeyEvent.VK_RIGHT);
            assertTrue(friendlyInk(panel) > standard, "Full draws the field heavier than Standard");

            int[] trail = new int[3];
            // Option 0 measures the default trail, then each Left steps Cursor Trail down once.
            // Forty moves, 6 pixels apart, fill the trail: the first must hold more than 14 and at
            // most 28 points, the second at most 14 but some, and Off none.
            for (int option = 0; option < 3; option++) {
                if (option > 0) {
                    chooseInRun(panel, OptionsMenuModel.CURSOR_TRAIL_INDEX, KeyEvent.VK_LEFT);
                }
                for (int frame = 0; frame < 40; frame++) {
                    panel.handleMouseMoved(300 + frame * 6, 300);
                    panel.stepFrame();
                }
                // The last move of each loop puts the pointer at x = 300 + 39 * 6 = 534, y = 300.
                trail[option] = panel.combat.runtime.cursorTrails.size();
            }
            assertTrue(trail[0] > 14 && trail[0] <= 28 && trail[1] > 0 && trail[1] <= 14 && trail[2] == 0,
                    java.util.Arrays.toString(trail));

            chooseInRun(panel, OptionsMenuModel.CURSOR_COLOR_INDEX, KeyEvent.VK_RIGHT);
            BufferedImage frame = new BufferedImage(panel.viewportWidth(), panel.viewportHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = frame.createGraphics();
            panel.paintFrame(g);
            g.dispose();
            // The pixel sampled at 6 and 10 pixels right of and below the pointer must be the
            // white cursor colour chosen by one Right on Cursor Color.
            assertEquals(new Color(245, 248, 255).getRGB(), frame.getRGB(534 + 6, 300 + 10), "white cursor at the pointer");
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    /**
     * Draws only the friendly semantic layer into a blank ARGB image at the current camera, and
     * measures it with GamePanelHudTest.ink over the whole image, so a heavier opacity gives a
     * larger number.
     */
    private static long friendlyInk(GamePanel panel) {
        BufferedImage image = new BufferedImage(panel.viewportWidth(), panel.viewportHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        panel.drawFriendlySemanticLayer(g, panel.cameraX, panel.cameraY);
        g.dispose();
        return GamePanelHudTest.ink(image, new Rectangle(0, 0, image.getWidth(), image.getHeight()));
    }

    /** In a run: opens Options, presses the key on the option's row, and goes back through the pause menu to play. */
    private static void chooseInRun(GamePanel panel, int optionIndex, int keyCode) {
        // The first Escape leaves Options for the pause menu and the second resumes, so the
        // assertion checks that play went on.
        panel.openMenuPanel(GameState.OPTIONS);
        choose(panel, optionIndex, keyCode);
        press(panel, KeyEvent.VK_ESCAPE);
        press(panel, KeyEvent.VK_ESCAPE);
        assertEquals(GameState.PLAYING, panel.ui.state);
    }

    /** Selects the option's row on its tab, then presses the key on it. */
    private static void choose(GamePanel panel, int optionIndex, int keyCode) {
        // Switching tabs first, then writing the index, makes the written index the row the key
        // press acts on.
        panel.selectOptionsTab(OptionsMenuModel.tabForIndex(optionIndex));
        panel.ui.optionsIndex = optionIndex;
        press(panel, keyCode);
    }

    private static void press(GamePanel panel, int keyCode) {
        // Each listener gets a press followed by a release, so no key stays held into the next
        // simulated press.
        for (KeyListener listener : panel.getKeyListeners()) {
            listener.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0L, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
            listener.keyReleased(new KeyEvent(panel, KeyEvent.KEY_RELEASED, 0L, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
        }
    }
}
