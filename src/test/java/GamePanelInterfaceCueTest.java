/*
 * Checks interface cues by comparing painted frames of headless panels. Two frames that differ
 * only in the lesson shown, or in a hover, are sampled along one pixel row just outside a target
 * rectangle. More than half of the sampled pixels must differ. Coordinates taken from the panel's
 * layout are in interface units and are turned into image pixels through the UI scale. Save data
 * is isolated through GamePanelInterfaceTest's setup, and each panel opened is closed afterwards.
 */
import dev.branolio.tutorial.IntroductoryGameplayTour;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Cues the interface draws in play, seen in painted frames of a headless panel. */
class GamePanelInterfaceCueTest {
    @BeforeAll
    static void isolateSaveData() throws Exception {
        GamePanelInterfaceTest.isolateSaveData();
    }

    @Test
    void aLessonThatNamesTheDashKeyMarksTheDashSlotForAttention() {
        // Both lesson frames come from runs of seed 63, so the lesson shown is the intended
        // difference between them.
        BufferedImage dodge = lessonFrame(IntroductoryGameplayTour.Lesson.HOSTILE_PROJECTILE);
        BufferedImage geometry = lessonFrame(IntroductoryGameplayTour.Lesson.WORLD_GEOMETRY);
        // A third panel with the same seed only supplies the dash slot's bounds and the scale; it
        // is closed before the comparison.
        GamePanel panel = GamePanelInterfaceTest.runningPanel(63L);
        Rectangle slot = panel.dashSlotBounds();
        double scale = panel.uiScale();
        panel.closeHeadlessAttempt();
        // Samples the row one above the slot, 6 in from each side: for a slot 60 wide that is 48
        // pixels, of which more than 24 must differ.
        int differing = differingAlong(dodge, geometry, slot.x + 6, slot.x + slot.width - 6, slot.y - 1, scale);
        assertTrue(differing > (slot.width - 12) / 2, "the ring is drawn along the dash slot's top edge: " + differing);
    }

    @Test
    void aHoveredColourChipLeadsFromThePointerToTheEquipmentWhenGearOpens() {
        GamePanel hinted = GamePanelInterfaceTest.runningPanel(64L);
        // Both panels use the same seed; only the hinted one is hovered, so the cue is the
        // difference between them.
        GamePanel plain = GamePanelInterfaceTest.runningPanel(64L);
        try {
            // A first paint comes before the chip's bounds are read.
            frame(hinted);
            Rectangle chip = hinted.colorVitalChipBounds(0);
            // The chip centre is scaled to screen pixels and rounded up, for example 100.5 at
            // scale 1.5 gives 150.75, which becomes 151.
            hinted.handleMouseMoved((int) Math.ceil(chip.getCenterX() * hinted.uiScale()),
                    (int) Math.ceil(chip.getCenterY() * hinted.uiScale()));
            assertTrue(hinted.hoveredHudColorStatTooltip().endsWith(Text.f("hud.colors.tooltipHint", hinted.bindingValue(9, 0))),
                    "the chip's tooltip names Gear and its key");
            for (GamePanel panel : new GamePanel[]{hinted, plain}) {
                panel.stepFrame();
                // Gear opens with the key in binding slot 9, the same slot the tooltip names.
                GamePanelInterfaceTest.press(panel, panel.ui.keyBindings[9], 0);
                assertEquals(GameState.GEAR, panel.state());
            }
            BufferedImage withHint = frame(hinted);
            BufferedImage without = frame(plain);
            Rectangle target = hinted.gearLayout().equipment();
            double scale = hinted.uiScale();
            // Samples the row 4 above the equipment area, 8 in from each side.
            int differing = differingAlong(withHint, without, target.x + 8, target.x + target.width - 8, target.y - 4, scale);
            assertTrue(differing > (target.width - 16) / 2, "the cue rings the equipment: " + differing);
        } finally {
            hinted.closeHeadlessAttempt();
            plain.closeHeadlessAttempt();
        }
    }

    @Test
    void theBoardTerritoriesAreDrawnFromALayerKeptUntilTheBoardZooms() {
        GamePanel panel = GamePanelInterfaceTest.runningPanel(65L);
        try {
            GamePanelInterfaceTest.press(panel, java.awt.event.KeyEvent.VK_M, 0);
            assertEquals(GameState.MAPS, panel.state());
            frame(panel);
            // Keeps the layer image so later frames can be checked for reuse by identity.
            BufferedImage layer = panel.mapsTerritoryLayer.image;
            assertTrue(layer != null, "the territories were painted into the layer");
            frame(panel);
            // Uses identity and not equality: the same image object must survive an unchanged
            // repaint.
            assertTrue(layer == panel.mapsTerritoryLayer.image, "an unchanged board reuses its layer");
            GamePanelInterfaceTest.press(panel, java.awt.event.KeyEvent.VK_UP, java.awt.event.InputEvent.CTRL_DOWN_MASK);
            frame(panel);
            assertTrue(layer != panel.mapsTerritoryLayer.image, "a zoom repaints it");
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    /** How many pixels of the interface row y, from x0 to x1, differ between two frames. */
    private static int differingAlong(BufferedImage a, BufferedImage b, int x0, int x1, int y, double scale) {
        // Maps interface units to pixels by rounding, for example y = 100 at scale 1.25 gives row
        // 125; x runs from x0 up to, but not including, x1.
        int row = (int) Math.round(y * scale);
        int differing = 0;
        for (int x = x0; x < x1; x++) {
            int px = (int) Math.round(x * scale);
            if (a.getRGB(px, row) != b.getRGB(px, row)) differing++;
        }
        return differing;
    }

    private static BufferedImage frame(GamePanel panel) {
        BufferedImage canvas = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas.createGraphics();
        panel.paint(g);
        g.dispose();
        return canvas;
    }

    /** A frame of a fresh run with the lesson showing at the player. */
    private static BufferedImage lessonFrame(IntroductoryGameplayTour.Lesson lesson) {
        GamePanel panel = GamePanelInterfaceTest.runningPanel(63L);
        try {
            // Reports the lesson at the player's own position.
            panel.discoverIntroLesson(lesson, panel.playerX, panel.playerY);
            // Allows up to 900 frames for the lesson to appear; the assertion after the loop
            // reports if it never does.
            for (int frame = 0; frame < 900 && !panel.introTour.active(); frame++) {
                panel.stepFrame();
            }
            assertTrue(panel.introTour.active(), "the lesson shows");
            return frame(panel);
        } finally {
            panel.closeHeadlessAttempt();
        }
    }
}
