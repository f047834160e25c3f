import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The game's events post their notices (level-up unlocks, the dash reminder, pickups, copied
 * diagnostics), the screen a notice points at consumes it when it opens, gameplay notices wait
 * while another screen is open while panel alerts stay on it, and switching tutorials off
 * dismisses the tutorial notices.
 */
class GamePanelNoticeRoutesTest {
    @BeforeAll
    static void isolateSaveData() throws Exception {
        GamePanelInterfaceTest.isolateSaveData();
    }

    @Test
    void anActionUnlockedAtALevelUpIsNoticedAndShapeActionsOpensOnIt() {
        GamePanel panel = GamePanelInterfaceTest.runningPanel(71L);
        try {
            int slot = 0;
            for (int index = 0; index < panel.skillSlots.length; index++) {
                if (ActiveSkillRuntime.unlockLevel(panel.skillSlots, index) > 1) {
                    slot = index;
                    break;
                }
            }
            int unlockLevel = ActiveSkillRuntime.unlockLevel(panel.skillSlots, slot);
            while (panel.level < unlockLevel) {
                panel.gainExperience((int) panel.experienceToNextLevel());
            }
            String name = panel.skillSlots[slot].name;
            ContextualNotificationService.Notice notice = panel.notices.noticeFor(ContextualNotificationService.Destination.ACTIONS);
            assertNotNull(notice);
            assertTrue(notice.message().startsWith(name + " "), notice.message());
            assertEquals(slot, notice.context().targetIndex());
            assertEquals(panel.bindingValue(10, 0), notice.keyText(), "the card names the Shape Actions key");
            GamePanelInterfaceTest.press(panel, panel.ui.keyBindings[10], 0);
            panel.stepFrame();
            assertEquals(GameState.ACTIVE_SKILLS, panel.state());
            assertNull(panel.notices.noticeFor(ContextualNotificationService.Destination.ACTIONS), "opening consumes it");
            assertTrue(panel.notices.visibleNotices().stream().noneMatch(shown -> shown.notice().context() != null),
                    "its card leaves the stack");
            assertEquals(slot, panel.selectedActiveSkill(), "Shape Actions opens on the unlocked action");

            // Level 3 opens the Cooldown and Leech glyphs, counted in that level's notice.
            panel.ui.state = GameState.PLAYING;
            while (panel.level < 3) {
                panel.gainExperience((int) panel.experienceToNextLevel());
            }
            String glyphs = Text.f("notice.glyphs.unlocked", 2);
            String withAction = Text.f("notice.actionAndGlyphs.unlocked", "", 2).trim();
            assertTrue(panel.notices.recentHistory().stream().anyMatch(entry -> entry.message().equals(glyphs)
                    || entry.message().endsWith(withAction)), "level 3's glyphs are noticed");
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void theDashReminderRefreshesAtEachLevelUntilAPathIsChosen() {
        GamePanel panel = GamePanelInterfaceTest.runningPanel(72L);
        try {
            while (panel.level < 11) {
                panel.gainExperience((int) panel.experienceToNextLevel());
            }
            String title = Text.t("dash.notice.title");
            assertEquals(1, panel.notices.visibleNotices().stream().filter(shown -> shown.notice().title().equals(title)).count());
            assertEquals(1, panel.notices.recentHistory().stream().filter(entry -> entry.title().equals(title)).count(),
                    "level 11 refreshes the level 10 reminder instead of stacking another");
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void pickedUpGearAndPortalItemsAreNoticedAndGearConsumesItsNotice() {
        GamePanel panel = GamePanelInterfaceTest.runningPanel(73L);
        try {
            GearItem item = GearDropFactory.commonBase(CoreShape.CIRCLE, null, 1);
            panel.gameWorld.gearDrops.add(new GearDrop(panel.playerX, panel.playerY, item, dev.branolio.simulation.PlayerId.LOCAL));
            panel.gameWorld.mapDrops.add(new MapDrop(panel.playerX, panel.playerY, MapItemType.PACK_MOD, Rarity.COMMON, 2, 2, ""));
            panel.stepFrame();
            assertEquals(Text.f("notice.loot.gear", item.rarity.label, item.name),
                    panel.notices.noticeFor(ContextualNotificationService.Destination.GEAR).message());
            assertEquals(Text.f("notice.loot.map", 2, MapItemType.PACK_MOD.label()),
                    panel.notices.noticeFor(ContextualNotificationService.Destination.MAPS).message());

            GamePanelInterfaceTest.press(panel, panel.ui.keyBindings[9], 0);
            panel.stepFrame();
            assertEquals(GameState.GEAR, panel.state());
            assertNull(panel.notices.noticeFor(ContextualNotificationService.Destination.GEAR), "Gear consumes its notice");
            assertNotNull(panel.notices.noticeFor(ContextualNotificationService.Destination.MAPS), "the Portals one waits");
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void overAnotherScreenGameplayNoticesWaitWhilePanelAlertsRunAndTakeClicks() {
        GamePanel panel = GamePanelInterfaceTest.runningPanel(74L);
        try {
            panel.showTutorial("Guide", "Waits for play");
            panel.ui.state = GameState.GAME_OVER;
            Rectangle copy = panel.gameOverCopyReportButtonBounds();
            GamePanelInterfaceNoticeTest.click(panel, copy.x + copy.width / 2, copy.y + copy.height / 2);
            ContextualNotificationService.Notice copied = panel.notices.shown(false).getFirst().notice();
            assertTrue(copied.message().equals(Text.t("notice.diagnosticsCopied"))
                    || copied.message().equals(Text.t("notice.diagnosticsCopyFailed")), copied.message());
            int guide = frames(panel, "Guide");
            int alert = frames(panel, "");
            for (int frame = 0; frame < 10; frame++) {
                panel.stepFrame();
            }
            assertEquals(guide, frames(panel, "Guide"), "the gameplay notice waits");
            assertEquals(alert - 10, frames(panel, ""), "the panel alert counts down");

            paint(panel);
            Rectangle card = null;
            for (int y = 0; y < panel.uiHeight() && card == null; y += 4) {
                for (int x = 0; x < panel.uiWidth() && card == null; x += 4) {
                    ContextualNotificationRenderer.Hit hit = panel.notificationRenderer.hitAt(x, y);
                    assertTrue(hit == null || hit.notice() == copied, "only the panel alert is drawn over the screen");
                    if (hit != null && hit.part() == ContextualNotificationRenderer.Part.DISMISS) card = new Rectangle(x, y, 1, 1);
                }
            }
            assertNotNull(card, "the panel alert is drawn over the game-over screen");
            GamePanelInterfaceNoticeTest.click(panel, card.x + 2, card.y + 2);
            assertTrue(panel.notices.shown(false).isEmpty(), "its dismiss row dismisses it");
            assertEquals(1, panel.notices.visibleNotices().size(), "the gameplay notice stays for play");
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void switchingTutorialsOffDismissesTheTutorialNotices() {
        GamePanel panel = GamePanelInterfaceTest.runningPanel(75L);
        try {
            panel.showTutorial("Guide", "A lesson");
            GearItem item = GearDropFactory.commonBase(CoreShape.CIRCLE, null, 1);
            panel.gameWorld.gearDrops.add(new GearDrop(panel.playerX, panel.playerY, item, dev.branolio.simulation.PlayerId.LOCAL));
            panel.stepFrame();
            panel.openMenuPanel(GameState.OPTIONS);
            panel.selectOptionsTab(OptionsMenuModel.tabForIndex(16));
            panel.ui.optionsIndex = 16;
            for (KeyListener listener : panel.getKeyListeners()) {
                listener.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED));
            }
            assertTrue(!panel.options.tutorialsEnabled);
            List<ContextualNotificationService.VisibleNotice> left = panel.notices.visibleNotices();
            assertTrue(left.stream().noneMatch(shown -> shown.notice().category() == ContextualNotificationService.Category.TUTORIAL),
                    "the tutorial notices leave");
            assertTrue(left.stream().anyMatch(shown -> shown.notice().message().contains(item.name)), "the pickup notice stays");
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    private static int frames(GamePanel panel, String title) {
        return panel.notices.visibleNotices().stream().filter(shown -> shown.notice().title().equals(title))
                .findFirst().orElseThrow().remainingFrames();
    }

    private static void paint(GamePanel panel) {
        BufferedImage canvas = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas.createGraphics();
        panel.paint(g);
        g.dispose();
    }
}
