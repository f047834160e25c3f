/*
 * Drives notice cards through the panel's own mouse and key handlers. A frame is painted first so
 * the renderer lays out its cards. The card's rectangle is then found by probing the renderer's
 * hit test over a grid. Clicks at points inside that rectangle go through the press and release
 * handlers. The tests check what a click opened or dismissed, whether the simulation holds, and
 * what stays in the notice history.
 */
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Notices in play: a click on a card dismisses it or opens the notice history, driven through the panel's own input. */
class GamePanelInterfaceNoticeTest {
    @BeforeAll
    static void isolateSaveData() throws Exception {
        GamePanelInterfaceTest.isolateSaveData();
    }

    @Test
    void clickOnANoticeOpensTheHistoryWhichHoldsTheGameAndInspectsTheSelectedNotice() {
        GamePanel panel = GamePanelInterfaceTest.runningPanel(61L);
        try {
            panel.showTutorial("Older", "First notice");
            panel.showTutorial("Newest", "Second notice body");
            // The card for the newer of the two notices is located on screen.
            Rectangle card = paintAndFindCard(panel, "Newest");
            // Clicks at the card's horizontal centre, 8 below its top.
            click(panel, card.x + card.width / 2, card.y + 8);
            assertTrue(panel.noticeHistory.visible(), "the card opens the history");
            assertFalse(panel.executionPolicy().advancesSimulation(), "the run holds while the history is open");
            assertTrue(panel.noticeHistory.selectedDetails().startsWith("Newest"), "newest first");
            // Down moves the selection to the next, older entry.
            GamePanelInterfaceTest.press(panel, KeyEvent.VK_DOWN, 0);
            assertTrue(panel.noticeHistory.selectedDetails().startsWith("Older"));
            Rectangle inspect = panel.noticeHistory.inspect();
            click(panel, inspect.x + 10, inspect.y + 10);
            assertTrue(panel.itemInspector.showsSingle("PLAYING", "Older\n\nFirst notice"), "Inspect notice pins it");
            GamePanelInterfaceTest.press(panel, KeyEvent.VK_ESCAPE, 0);
            assertFalse(panel.itemInspector.visible("PLAYING"), "Escape closes the inspector first");
            assertTrue(panel.noticeHistory.visible());
            // The second Escape closes the history itself.
            GamePanelInterfaceTest.press(panel, KeyEvent.VK_ESCAPE, 0);
            assertFalse(panel.noticeHistory.visible());
            assertEquals(GameState.PLAYING, panel.state());
            assertTrue(panel.executionPolicy().advancesSimulation());
            // Repaints so the cards are laid out again once the history is closed.
            Rectangle older = paintAndFindCard(panel, "Older");
            click(panel, older.x + older.width / 2, older.y + 8);
            assertTrue(panel.noticeHistory.selectedDetails().startsWith("Older"), "the clicked card's notice is selected");
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void clickOnTheDismissRowDismissesTheNoticeWhichStaysInTheHistory() {
        GamePanel panel = GamePanelInterfaceTest.runningPanel(62L);
        try {
            panel.showTutorial("Guidance", "Read me later");
            Rectangle card = paintAndFindCard(panel, "Guidance");
            // The dismiss area is derived from the drawn card and the first visible notice, the
            // only one shown.
            Rectangle dismiss = ContextualNotificationRenderer.dismissBounds(card, panel.notices.visibleNotices().getFirst().notice());
            click(panel, dismiss.x + 20, dismiss.y + dismiss.height / 2);
            assertTrue(panel.notices.visibleNotices().isEmpty(), "the dismiss row dismisses the notice");
            assertFalse(panel.noticeHistory.visible());
            // The press must not stay in pressedKeys under the button-1 code, which the message
            // ties to a skill click.
            assertFalse(panel.pressedKeys.contains(GamePanel.MOUSE_BUTTON_CODE_BASE + MouseEvent.BUTTON1), "no skill click");
            // Dismissing removes the card but leaves its message in the recent history.
            assertEquals("Read me later", panel.notices.recentHistory().getFirst().message());
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    /** Paints a frame (which lays out the notice stack) and returns the drawn card of the notice titled so. */
    static Rectangle paintAndFindCard(GamePanel panel, String title) {
        BufferedImage canvas = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas.createGraphics();
        panel.paint(g);
        g.dispose();
        // Probes every fourth interface pixel row by row; the first hit for the title gives the
        // card's top-left to within 4 pixels.
        for (int y = 0; y < panel.uiHeight(); y += 4) {
            for (int x = 0; x < panel.uiWidth(); x += 4) {
                ContextualNotificationRenderer.Hit hit = panel.notificationRenderer.hitAt(x, y);
                if (hit != null && hit.notice().title().equals(title)) {
                    Rectangle found = new Rectangle(x, y, 1, 1);
                    while (title.equals(titleAt(panel, found.x + found.width, y))) found.width += 4;
                    while (title.equals(titleAt(panel, x, found.y + found.height))) found.height += 4;
                    return found;
                }
            }
        }
        // No probe point hit a card with this title.
        throw new AssertionError("no drawn card for " + title);
    }

    private static String titleAt(GamePanel panel, int x, int y) {
        ContextualNotificationRenderer.Hit hit = panel.notificationRenderer.hitAt(x, y);
        // Returns null where no card is hit, which ends the growth loops at the card's edge.
        return hit == null ? null : hit.notice().title();
    }

    static void click(GamePanel panel, int uiX, int uiY) {
        // Rounding up interface units times the scale gives the screen pixel, for example 101 at
        // scale 1.5 gives 151.5, which becomes 152.
        int x = (int) Math.ceil(uiX * panel.uiScale());
        int y = (int) Math.ceil(uiY * panel.uiScale());
        panel.handleMousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0L, 0, x, y, 1, false, MouseEvent.BUTTON1));
        panel.handleMouseReleased(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0L, 0, x, y, 1, false, MouseEvent.BUTTON1));
    }
}
