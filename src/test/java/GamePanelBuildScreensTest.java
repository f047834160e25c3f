/*
 * Runs a headless GamePanel to check two etch effects that carry a bonus from one hit to the next,
 * then the CHARACTER and ACTIVE_SKILLS screens' keyboard, mouse, search and layout behaviour. Each
 * test builds a seeded running panel with runningPanel, drives it by feeding synthetic AWT key
 * events, pointer moves and clicks straight into the panel's handlers, and closes the panel in a
 * finally block. Damage is measured as the drop in a dummy enemy's shapeValue across one
 * hitEnemyWithSemantic call. The static block points shape.install.dir at a fresh temporary folder
 * when the class loads, before any panel exists, and does not restore it.
 */
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Build screens: the etches that act across hits, and the controls joined on CHARACTER and ACTIONS. */
class GamePanelBuildScreensTest {
    static {
        // The static initializer runs once at class load, so every test shares one install folder;
        // the checked IOException is wrapped in an unchecked exception because a static block
        // cannot throw it.
        try {
            System.setProperty("shape.install.dir", Files.createTempDirectory("gamepanel-build-screens").toString());
        } catch (java.io.IOException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * The seed fixes the run. Saves are turned off, the state is forced to PLAYING, and all
     * spawned enemies are removed, so each test adds exactly the enemies it measures.
     */
    private static GamePanel runningPanel(long seed) {
        GamePanel panel = new GamePanel(true, seed);
        panel.savesEnabled = false;
        panel.beginNewRun();
        panel.ui.state = GameState.PLAYING;
        panel.gameWorld.enemies.clear();
        // markEnemiesDirty follows every change to the enemy list in these tests, as in dummy
        // below.
        panel.markEnemiesDirty();
        return panel;
    }

    /**
     * Places a square enemy 300 px to the player's right. A spawn timer of 0 lets it take hits at
     * once.
     */
    private static Enemy dummy(GamePanel panel) {
        Enemy enemy = new Enemy(panel.playerX + 300, panel.playerY, 30, 1, 100, 1, 1, 1, ShapeChoice.SQUARE,
                Affinity.values()[0], false, 0.0);
        enemy.spawnTimer = 0;
        // A shape of 1e6 keeps the dummy alive through every hit, so a loss is never clipped by
        // its death.
        enemy.maxShape = enemy.shapeValue = 1e6;
        panel.gameWorld.enemies.add(enemy);
        panel.markEnemiesDirty();
        return enemy;
    }

    /**
     * Only kind, position and shield vary; a shielded entity also gets 0.2 in the slot after the
     * shield flag, and every other constructor argument is fixed.
     */
    private static SemanticActionEntity entity(SemanticActionEntity.Kind kind, double x, double y, boolean shield) {
        return new SemanticActionEntity(kind, "SHOT", "s.shot", "CIRCLE", "prismatic", "body", "prismaticShards", false,
                0, 0, 0, x, y, 0.0, 1.0, 40, 60, 100.0, 1.0, 0, 0, 0.0, Color.CYAN, Color.WHITE, false, shield,
                shield ? 0.2 : 0.0, 0.0, 0, false, 0, 0, 0.0, 0.0, 0.0, false, 0.0, 0.0, "", "", false, 0.0);
    }

    /**
     * Returns how much shape one hit took. A fresh list is passed on each call, so nothing
     * collected by an earlier hit carries over.
     */
    private static double loss(GamePanel panel, Enemy enemy, SemanticActionEntity shot) {
        double before = enemy.shapeValue;
        panel.hitEnemyWithSemantic(shot, enemy, new java.util.ArrayList<>());
        return before - enemy.shapeValue;
    }

    /** Branch Capacitor: a projectile stopping on an enemy with unused ricochets charges it for the next projectile. */
    @Test
    void projectileStoppingWithUnusedBranchesChargesTheNextProjectile() {
        GamePanel panel = runningPanel(61L);
        try {
            Enemy enemy = dummy(panel);
            SemanticActionEntity stopping = entity(SemanticActionEntity.Kind.PROJECTILE, enemy.x, enemy.y, false);
            stopping.branchCapacitor = true;
            stopping.ricochetBudget = 2;
            // With only one enemy present, both ricochets in the budget stay unused when the
            // projectile stops on it.
            panel.damageEnemies(stopping, new java.util.ArrayList<>());
            assertEquals(0, stopping.life, "the projectile stopped on the enemy");
            SemanticActionEntity next = entity(SemanticActionEntity.Kind.PROJECTILE, enemy.x, enemy.y, false);
            next.branchCapacitor = true;
            // The order matters: the first hit spends the stored charge, so the second hit with
            // the same entity gives the uncharged baseline.
            double charged = loss(panel, enemy, next);
            double plain = loss(panel, enemy, next);
            // Two stored branches at the 18% each that the message states give plain × 1.36,
            // allowed to be off by 2% of plain.
            assertEquals(plain * (1.0 + 2 * GearEtchInteractionRuntime.BRANCH_DAMAGE_PER_CHARGE), charged, plain * 0.02,
                    "two stored branches add 18% each, once");
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    /** Counterweight: a shield gained while a Counterweight etch is worn makes the next triggered hit 25% stronger. */
    @Test
    void shieldGainedWithCounterweightStrengthensTheNextTriggeredHit() {
        GamePanel panel = runningPanel(62L);
        try {
            GearItem etched = new GearItem("Weighted Vector", GearType.PERIPHERAL, Rarity.RARE, Rarity.RARE.color, "", "",
                    "", "", 4, 2, 1, 1, 0, 0, 0.0);
            // The Counterweight effect comes only from the runtime metadata attached here, not
            // from the item's constructor arguments.
            etched.initializeRuntimeMetadata(null, null, null,
                    GearRuntimeMetadata.EMPTY.withEffect(GearEffectId.COUNTERWEIGHT));
            panel.inventory.inventory.add(etched);
            // Tries slots 0 to 11 in turn, stepping one frame after each attempt, and stops once
            // the item has left the inventory, meaning some slot took it. The index is looked up
            // again on every pass.
            for (int slot = 0; slot < 12 && panel.inventory.inventory.contains(etched); slot++) {
                panel.equipInventoryItemToSlot(panel.inventory.inventory.indexOf(etched), slot);
                panel.stepFrame();
            }
            assertTrue(panel.gearSemanticEtches().counterweight(), "the etch is worn");
            Enemy enemy = dummy(panel);
            SemanticActionEntity triggered = entity(SemanticActionEntity.Kind.PROJECTILE, enemy.x, enemy.y, false);
            triggered.counterweight = true;
            triggered.triggeredDelivery = true;
            // The baseline is taken before the player has any shield, with both counterweight and
            // triggeredDelivery set, as on the weighted shot below.
            double plain = loss(panel, enemy, triggered);
            // A shielded field placed on the player grants a temporary shield, which is the gain
            // that stores the counterweight.
            panel.applyFieldInteractions(entity(SemanticActionEntity.Kind.FIELD, panel.playerX, panel.playerY, true));
            assertTrue(panel.condition.temporaryShield > 0.0, "the field shielded the player");
            SemanticActionEntity weighted = entity(SemanticActionEntity.Kind.PROJECTILE, enemy.x, enemy.y, false);
            weighted.counterweight = true;
            weighted.triggeredDelivery = true;
            // With the 25% the message states, the expected loss is plain × 1.25, within 2% of
            // plain.
            assertEquals(plain * GearEtchInteractionRuntime.COUNTERWEIGHT_MULTIPLIER, loss(panel, enemy, weighted),
                    plain * 0.02, "the stored counterweight adds 25%");
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    /**
     * Sends a KEY_PRESSED with the given modifier mask straight to handleKeyPressed, with the
     * panel as source, time 0 and no character.
     */
    private static void key(GamePanel panel, int code, int modifiers) {
        panel.handleKeyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0L, modifiers, code, KeyEvent.CHAR_UNDEFINED));
    }

    /**
     * Each character is sent both as a press with its extended key code and as a KEY_TYPED event
     * carrying the character, so a handler that reads bindings from presses would see W, S, A or D
     * as moves.
     */
    private static void type(GamePanel panel, String text) {
        for (char c : text.toCharArray()) {
            key(panel, KeyEvent.getExtendedKeyCodeForChar(c), 0);
            panel.handleKeyTyped(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0L, 0, KeyEvent.VK_UNDEFINED, c));
        }
    }

    /**
     * Uses GamePanelBuildTest's click, so both test classes hit their targets in the same way.
     */
    private static void click(GamePanel panel, java.awt.Rectangle target) {
        GamePanelBuildTest.click(panel, target);
    }

    /**
     * Paints the current state's overlay onto an offscreen ARGB image the size of the view. The
     * image is never inspected; an exception thrown while painting fails the test.
     */
    private static void draw(GamePanel panel) {
        java.awt.image.BufferedImage canvas = new java.awt.image.BufferedImage(GamePanel.VIEW_WIDTH, GamePanel.VIEW_HEIGHT,
                java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = canvas.createGraphics();
        panel.overlayPanels.draw(panel.ui.state, g);
        g.dispose();
    }

    /** CHARACTER's Build sections: Inspect opens and closes a section's details; the keys move over the grid and scroll. */
    @Test
    void characterSectionsInspectByPressAndKeysAndScroll() {
        GamePanel panel = runningPanel(63L);
        try {
            panel.ui.state = GameState.CHARACTER;
            draw(panel);
            // Section 0 is Offense; clicking its Inspect bounds a second time sets its details
            // back to null.
            java.awt.Rectangle offense = panel.characterLayout().section(0);
            click(panel, CharacterBuildSupport.sectionInspectBounds(offense));
            String details = panel.characterWorkspace.sectionDetails[0];
            assertTrue(details != null && details.startsWith(Text.t("character.section.offense")), "Inspect opened Offense");
            // Only the first line of the critical chance tooltip has to appear in the details.
            assertTrue(details.contains(panel.critChanceTooltip().split("\n")[0]), "with the critical chance explained");
            click(panel, CharacterBuildSupport.sectionInspectBounds(offense));
            assertEquals(null, panel.characterWorkspace.sectionDetails[0], "Close folds it again");

            key(panel, KeyEvent.VK_DOWN, 0);
            // Down moves the focus from 0 to 2 and Right moves it from 2 to 3, which fits a grid
            // two sections wide.
            assertEquals(2, panel.characterWorkspace.focusedSection(), "Down moves the focus to Flow");
            key(panel, KeyEvent.VK_ENTER, 0);
            assertTrue(panel.characterWorkspace.sectionDetails[2].startsWith(Text.t("character.section.flow")),
                    "Enter inspects the focused section");
            // Page Down scrolls the details of the focused section only.
            key(panel, KeyEvent.VK_PAGE_DOWN, 0);
            assertTrue(panel.characterWorkspace.sectionScroll[2] > 0, "its details scroll in its viewport");
            java.awt.Rectangle flow = panel.characterLayout().section(2);
            // The pointer rests 30 px in from Flow's left edge and 10 px above its bottom, so the
            // two wheel notches scroll that section past 48.
            panel.handleMouseMoved(flow.x + 30, flow.y + flow.height - 10);
            panel.handleMouseWheel(1);
            panel.handleMouseWheel(1);
            assertTrue(panel.characterWorkspace.sectionScroll[2] > 48, "and under the wheel");
            key(panel, KeyEvent.VK_RIGHT, 0);
            assertEquals(3, panel.characterWorkspace.focusedSection());
            key(panel, KeyEvent.VK_ENTER, 0);
            assertTrue(panel.characterWorkspace.sectionDetails[3].contains(Text.t("character.resonance.persistenceTitle")),
                    "Color Interactions explains its resonances");
            assertEquals(GameState.CHARACTER, panel.ui.state);
            draw(panel);
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    /** The effect and glyph searches take their keys through panelSearch: letters are typed, not read as bindings. */
    @Test
    void effectAndGlyphSearchesKeepTheirTypedKeys() {
        GamePanel panel = runningPanel(64L);
        try {
            panel.ui.state = GameState.CHARACTER;
            // Ctrl+F switches CHARACTER to tab 1 and focuses its search in a single press.
            key(panel, KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK);
            assertEquals(1, panel.characterWorkspace.tab, "Ctrl+F opens the Effects tab");
            assertTrue(panel.textEntryFocused(), "with its search taking the keys");
            int all = panel.characterEffects().size();
            type(panel, "slow");
            assertEquals("slow", panel.characterWorkspace.effectSearchText);
            assertTrue(panel.characterEffects().size() < all, "the search narrows the effects");
            // Enter only unfocuses the field; the query and the narrowed list stay.
            key(panel, KeyEvent.VK_ENTER, 0);
            assertFalse(panel.characterWorkspace.effectSearchFocused, "Enter leaves the field, keeping the query");
            assertEquals("slow", panel.characterWorkspace.effectSearchText);

            panel.ui.state = GameState.ACTIVE_SKILLS;
            panel.actionsWorkspace.selectedSkill = 0;
            ActiveSkill skill = panel.activeSkills[0];
            click(panel, panel.glyphSearchBounds());
            assertTrue(panel.textEntryFocused());
            // Lower-casing with Locale.ROOT keeps the typed text the same whatever the default
            // locale is.
            String name = skill.modifiers[1].toLowerCase(java.util.Locale.ROOT);
            type(panel, name);
            // The glyph name may contain W, S, A or D; the selected skill staying at 0 shows that
            // the typed keys went to the search field.
            assertEquals(0, panel.actionsWorkspace.selectedSkill, "W/S/A/D typed into the search move nothing");
            assertEquals(name, panel.actionsWorkspace.glyphSearchText);
            assertTrue(panel.visibleGlyphs(skill).contains(1));
            // Two Escapes: the message expects the first to clear the query and the second to
            // leave the field, with the screen still open.
            key(panel, KeyEvent.VK_ESCAPE, 0);
            key(panel, KeyEvent.VK_ESCAPE, 0);
            assertFalse(panel.actionsWorkspace.glyphSearchFocused);
            assertEquals(GameState.ACTIVE_SKILLS, panel.ui.state, "Escape cleared, then left the field");
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    /** ACTIONS at the window's size: the dash row below the second action row, its name pills apart; the tag list in the panel. */
    @Test
    void dashRowAndGlyphTagListSitClearOfTheirNeighbours() {
        GamePanel panel = runningPanel(65L);
        try {
            // K opens ACTIVE_SKILLS from PLAYING.
            key(panel, KeyEvent.VK_K, 0);
            assertEquals(GameState.ACTIVE_SKILLS, panel.ui.state);
            java.awt.Rectangle previous = panel.dashSkillNodeBounds();
            // Each of the four dash upgrade nodes is checked, left to right, against the node
            // before it (the Dash node itself at first) and against action nodes 3 to 5. It also
            // needs 18 px of pill room on each side, so the boxes sit at least 36 px apart.
            for (int upgrade = 0; upgrade < 4; upgrade++) {
                java.awt.Rectangle node = panel.dashUpgradeNodeBounds(upgrade);
                for (int action = 3; action < 6; action++) {
                    assertFalse(node.intersects(panel.activeSkillTreeNodeBounds(action))
                            || previous.intersects(panel.activeSkillTreeNodeBounds(action)), "dash row under action " + action);
                }
                assertTrue(node.x - 18 >= previous.x + previous.width + 18, "name pill of upgrade " + upgrade + " apart");
                previous = node;
            }
            // Upgrade 1 is selected first, so its upgrade button exists for the dropdown rows to
            // stay clear of.
            click(panel, panel.dashUpgradeNodeBounds(1));
            click(panel, panel.glyphTagBounds());
            assertTrue(panel.actionsWorkspace.glyphTagDropdownOpen);
            // The loop runs up to and including glyphTags().size(), so one more row than there are
            // tags is checked.
            for (int option = 0; option <= panel.glyphTags().size(); option++) {
                java.awt.Rectangle row = panel.glyphTagOptionBounds(option);
                assertTrue(panel.runPanelBounds().contains(row) && !row.intersects(panel.dashUpgradeButtonBounds()),
                        "tag row " + option);
            }
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    /** ACTIONS: resting the pointer on each level-10 dash upgrade shows that upgrade's own name and description. */
    @Test
    void hoveringADashUpgradeShowsItsOwnTooltip() {
        GamePanel panel = runningPanel(66L);
        try {
            key(panel, KeyEvent.VK_K, 0);
            for (int upgrade = 0; upgrade < 4; upgrade++) {
                java.awt.Rectangle node = panel.dashUpgradeNodeBounds(upgrade);
                panel.handleMouseMoved(node.x + node.width / 2, node.y + node.height / 2);
                // The first read registers the pointer at rest; the tooltip can only appear after
                // hoverDelayFrames shared-frame updates, a count read from the balance config.
                panel.currentDelayedTooltip(); // the pointer comes to rest: the delay starts
                for (int frame = 0; frame < RuntimeBalanceConfig.intValue("UI", "Tooltip", "hoverDelayFrames"); frame++) {
                    panel.updateSharedFrameSystems();
                }
                // Node k shows values()[k + 1]: the first DashUpgradeChoice has no node on this
                // row.
                DashUpgradeChoice choice = DashUpgradeChoice.values()[upgrade + 1];
                // String.valueOf turns a missing tooltip into the text "null", so the failure
                // message shows it instead of throwing.
                String tooltip = String.valueOf(panel.currentDelayedTooltip());
                assertTrue(tooltip.startsWith(choice.label()) && tooltip.contains(choice.description()), tooltip);
            }
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    /** ACTIONS: the gap between Dash and its first upgrade draws nothing, so resting there shows no tooltip. */
    @Test
    void hoveringTheGapOnTheDashRowShowsNoTooltip() {
        GamePanel panel = runningPanel(67L);
        try {
            key(panel, KeyEvent.VK_K, 0);
            java.awt.Rectangle dash = panel.dashSkillNodeBounds();
            // The point is 20 px past Dash's right edge, inside the gap that the layout test keeps
            // at least 36 px wide.
            panel.handleMouseMoved(dash.x + dash.width + 20, dash.y + dash.height / 2);
            panel.currentDelayedTooltip();
            for (int frame = 0; frame < RuntimeBalanceConfig.intValue("UI", "Tooltip", "hoverDelayFrames"); frame++) {
                panel.updateSharedFrameSystems();
            }
            assertEquals(null, panel.currentDelayedTooltip());
        } finally {
            panel.closeHeadlessAttempt();
        }
    }
}
