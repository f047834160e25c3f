/*
 * Runs a headless GamePanel through its keyboard and mouse handlers and stepFrame to check skill
 * firing, glyph etching, the passive board, level gains, the build screens and save and load.
 * startRun builds a shared starting point for most tests: a run in PLAYING with no enemies.
 * Handler calls go two ways: key and click call the panel's handlers directly, while mouse and
 * drag send events through dispatchEvent. Save tests first pick a named save path, then call
 * saveGame and flushPendingWrites before a new panel loads that path. Before any test,
 * isolateSaveData points the shape.install.dir system property at a new temporary directory.
 */
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Player actions, build, glyphs, passive board and levelling through a headless GamePanel. */
class GamePanelBuildTest {
    /** Skills whose recipe only applies a state to the player; they create no entities. */
    private static final Set<String> STATE_ONLY = Set.of("SQUARE_IRON_REPRISAL", "CIRCLE_VIRAL_RESERVOIR");

    /**
     * Runs once, before any panel in this class is built, and sets shape.install.dir to a new
     * temporary directory; the directory is not deleted afterward.
     */
    @BeforeAll
    static void isolateSaveData() throws Exception {
        System.setProperty("shape.install.dir", Files.createTempDirectory("gamepanel-build").toString());
    }

    /** A new run of the shape started as the menu does, past the start transition, with no enemies about. */
    static GamePanel startRun(ShapeChoice shape, long seed) {
        // The seed comes from each caller, and each test passes a different one, so runs differ
        // from test to test.
        GamePanel panel = new GamePanel(true, seed);
        panel.campaign.guidedFirstPortal = false;
        // The menu selection is set to the shape's position in ShapeChoice.values() before
        // newRun.start, the way the menu would leave it.
        panel.ui.menuIndex = Arrays.asList(ShapeChoice.values()).indexOf(shape);
        panel.newRun.start(panel);
        // The start transition is skipped and the state is set to PLAYING, so the single stepFrame
        // below runs as a normal game frame.
        panel.gameStartTransitionFrames = 0;
        panel.ui.state = GameState.PLAYING;
        panel.stepFrame();
        // The enemy list is cleared directly after that frame, and markEnemiesDirty is called
        // because the list was changed without going through the panel.
        panel.gameWorld.enemies.clear();
        panel.markEnemiesDirty();
        return panel;
    }

    /**
     * Builds a key event with zero time and zero modifiers and no character, then calls the press
     * or release handler directly, without going through the AWT event queue.
     */
    private static void key(GamePanel panel, int code, boolean pressed) {
        KeyEvent event = new KeyEvent(panel, pressed ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, 0L, 0, code,
                KeyEvent.CHAR_UNDEFINED);
        if (pressed) {
            panel.handleKeyPressed(event);
        } else {
            panel.handleKeyReleased(event);
        }
    }

    private static int entityCount(GamePanel panel) {
        // Pending entities are counted too, so an entity created with a delay counts before it
        // becomes active.
        return panel.semantics.activeEntities().size() + panel.semantics.pendingEntities().size();
    }

    @Test
    void everySkillSlotOfEveryShapeFiresFromItsKey() {
        for (ShapeChoice shape : ShapeChoice.values()) {
            GamePanel panel = startRun(shape, 90L + shape.ordinal());
            // Level 50 with invalidateBuild gives a recompiled high-level build, so the slots fire
            // with their full set of commands.
            panel.level = 50;
            panel.invalidateBuild();
            for (int slot = 0; slot < panel.skillSlots.length; slot++) {
                String actionId = panel.skillSlots[slot].actionId.name();
                String where = shape + " slot " + slot + " " + actionId;
                // Entities and states are cleared for each slot, so the counts below come only
                // from this slot.
                panel.semantics.clear();
                panel.semanticStates.clear();
                // Both resources are filled to their maximum, so a resource cost cannot stop the
                // cast.
                panel.colorResource = panel.maxColor();
                panel.shapeResource = panel.maxShape();
                // SKILL_ACTIONS maps a slot to its key-binding index; a binding of 0 means the
                // slot has no key.
                int code = panel.ui.keyBindings[GamePanel.SKILL_ACTIONS[slot]];
                assertNotEquals(0, code, where + " has a key");
                // Worked example: with chargeFrames 0 the hold is max(1, 0) + 1 = 2 frames, and
                // with 30 it is 31; the key is released on frame holdFrames, and 4 more frames are
                // stepped so the release can take effect.
                int holdFrames = Math.max(1, panel.chargeFrames(slot)) + 1;
                int maxEntities = 0;
                boolean stateApplied = false;
                java.util.List<String> stateKeys = new java.util.ArrayList<>();
                // State keys come from the slot's compiled commands with its ActiveSkill, glyphs
                // included, and are the keys the player's states are checked against below.
                for (ActionRuntimeCommand command : panel.actionRuntime.compilePlayerAction(
                        panel.skillSlots[slot].actionId, panel.activeSkills[slot]).commands) {
                    if (command.type == ActionRuntimeCommand.Type.APPLY_STATE) {
                        stateKeys.add(PlayerSemanticStateService.stateKey(command));
                    }
                }
                key(panel, code, true);
                for (int frame = 0; frame < holdFrames + 4; frame++) {
                    if (frame == holdFrames) {
                        key(panel, code, false);
                    }
                    panel.stepFrame();
                    maxEntities = Math.max(maxEntities, entityCount(panel));
                    for (String stateKey : stateKeys) {
                        // The |= keeps stateApplied true once any of the state keys has had stacks
                        // on any frame, even if the state ends before the last frame.
                        stateApplied |= panel.semanticStates.maxStacks(stateKey) > 0;
                    }
                }
                // Void Constellation has no cooldown (a capped summon network); every other slot goes on cooldown.
                assertTrue(panel.skillSlots[slot].cooldownRemaining > 0 || panel.skillCooldown(slot) <= 0,
                        where + " fired and went on cooldown");
                if (STATE_ONLY.contains(actionId)) {
                    assertFalse(stateKeys.isEmpty(), where + " compiles to a state command");
                    assertTrue(stateApplied, where + " applied its state " + stateKeys + " to the player");
                    assertEquals(0, maxEntities, where + " is state-only");
                } else {
                    assertTrue(maxEntities > 0, where + " created its entities");
                }
                // The cooldown is zeroed after this slot's checks.
                panel.skillSlots[slot].cooldownRemaining = 0;
            }
            // An empty failure string, checked once per shape after all slots, means the panel
            // recorded no failure while firing them.
            assertEquals("", panel.failure);
        }
    }

    /** The colour points, derived resources and every field of the compiled combat stats, by name. */
    private static Map<String, Object> snapshot(GamePanel panel) throws IllegalAccessException {
        // Keys are stat and field names; two snapshots are compared with Map.equals, so the
        // LinkedHashMap order affects only how a failure message reads.
        Map<String, Object> values = new LinkedHashMap<>();
        for (PrimaryStat stat : PrimaryStat.values()) {
            values.put(stat.name(), panel.primaryStat(stat));
        }
        values.put("maxShape", panel.maxShape());
        values.put("maxColor", panel.maxColor());
        values.put("strikeDamage", panel.strikeDamage());
        values.put("critChance", panel.critChance());
        values.put("moveSpeed", panel.playerMoveSpeed());
        values.put("shapeRegen", panel.shapeRegenPerSecond());
        Object stats = panel.combatStats();
        // Walks from the stats class up to Object and takes every instance field, private ones
        // included through setAccessible; if a superclass declares a field with a name already
        // seen, the superclass value replaces the entry.
        for (Class<?> type = stats.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    Object value = field.get(stats);
                    // Arrays are wrapped in Object[] for deepToString, so primitive arrays and
                    // nested arrays compare by content, for example an int array 1, 2 becomes [[1,
                    // 2]]; other values compare by String.valueOf.
                    values.put(field.getName(), value != null && value.getClass().isArray()
                            ? Arrays.deepToString(new Object[]{value}) : String.valueOf(value));
                }
            }
        }
        return values;
    }

    @Test
    void purchasedPassiveNodeChangesCompiledStats() throws Exception {
        for (ShapeChoice shape : ShapeChoice.values()) {
            GamePanel panel = startRun(shape, 120L + shape.ordinal());
            panel.unspentSkillPoints = 1;
            Map<String, Object> before = snapshot(panel);
            int node = -1;
            // The node < 0 condition stops the loop at the first node that can be bought;
            // canBuyNode gets the available points, which makes the one point given above count.
            for (int i = 0; i < panel.skillTree.length && node < 0; i++) {
                if (!panel.skillTree[i].purchased && panel.passiveBoard.canBuyNode(panel, i, panel.availableSkillPoints())) {
                    node = i;
                }
            }
            assertTrue(node >= 0, shape + " has a buyable node next to the root");
            panel.passiveWorkspace.selectedNode = node;
            panel.buySelectedSkillNode();
            assertTrue(panel.skillTree[node].purchased, shape + " node " + node + " bought");
            assertEquals(0, panel.unspentSkillPoints, "the point was spent");
            assertNotEquals(before, snapshot(panel),
                    shape + " node " + panel.skillTree[node].name + " changed the compiled stats");
        }
    }

    @Test
    void etchedGlyphChangesTheCompiledAction() {
        int changed = 0;
        StringBuilder refused = new StringBuilder();
        for (ShapeChoice shape : ShapeChoice.values()) {
            GamePanel panel = startRun(shape, 150L + shape.ordinal());
            panel.level = 50;
            // Level 50 and 20 glyph points, with the ACTIVE_SKILLS screen open, are set up for
            // buySelectedActiveModifier.
            panel.activeSkillPoints = 20;
            panel.invalidateBuild();
            panel.ui.state = GameState.ACTIVE_SKILLS;
            ActiveSkill skill = panel.activeSkills[0];
            String before = panel.actionRuntime.compilePlayerAction(panel.skillSlots[0].actionId, skill).commands.toString();
            boolean etched = false;
            // The loop ends at the first glyph that buySelectedActiveModifier unlocks, since
            // etched is read back from unlockedModifiers after each try.
            for (int modifier = 0; modifier < skill.unlockedModifiers.length && !etched; modifier++) {
                panel.actionsWorkspace.selectedSkill = 0;
                panel.setSelectedModifier(modifier);
                panel.buySelectedActiveModifier();
                etched = skill.unlockedModifiers[modifier];
            }
            if (!etched) {
                refused.append(shape).append(' ');
                continue;
            }
            String after = panel.actionRuntime.compilePlayerAction(panel.skillSlots[0].actionId, skill).commands.toString();
            assertNotEquals(before, after, shape + " glyph changed " + panel.skillSlots[0].actionId);
            changed++;
        }
        assertEquals(ShapeChoice.values().length, changed, "glyph refused for " + refused);
    }

    @Test
    void levelUpGrantsPointsAndRefills() {
        GamePanel panel = startRun(ShapeChoice.values()[0], 180L);
        assertEquals(1, panel.level);
        int passive = panel.unspentSkillPoints;
        int glyph = panel.activeSkillPoints;
        // Both resources are set below their maximum, so the refill can be seen.
        panel.shapeResource = 1.0;
        panel.colorResource = 0.0;
        panel.gainExperience((int) panel.experienceToNextLevel());
        assertEquals(2, panel.level);
        assertEquals(passive + 1, panel.unspentSkillPoints, "one passive point");
        assertEquals(glyph + 1, panel.activeSkillPoints, "one glyph socket point");
        assertEquals(panel.maxShape(), panel.shapeResource, 1e-9, "shape refilled");
        assertEquals(panel.maxColor(), panel.colorResource, 1e-9, "colour refilled");
        assertFalse(panel.combat.runtime.levelBursts.isEmpty(), "the level burst plays");

        // Enough experience for several levels grants one of each per level.
        panel.gainExperience((int) (panel.experienceToNextLevel() * 8));
        assertTrue(panel.level > 3);
        assertEquals(passive + panel.level - 1, panel.unspentSkillPoints);
        assertEquals(glyph + panel.level - 1, panel.activeSkillPoints);
    }

    /**
     * A glyph etched on a shared technique is saved, loaded back into a new panel, and configures the
     * technique on the next build recompile (Cooldown shortens Concordant Pulse's 840-frame cooldown).
     */
    @Test
    void actionOrderAttunementsTechniquesAndTheirGlyphsSurviveSaveAndLoad() throws Exception {
        SharedTechniqueCatalog.Id pulse = SharedTechniqueCatalog.Id.CONCORDANT_PULSE;
        GamePanel saved = new GamePanel(true, 230L);
        // A run is begun on this panel to set up the state that is then changed and saved.
        saved.beginNewRun();
        // A run is named (and so saved) once its first boss falls; the name screen picks this path.
        saved.campaign.selectSave(SaveManager.savePathForNamedRun(saved.selectedShape, "glyphs"), "glyphs");
        ActiveSkill technique = saved.sharedTechniqueGlyphs.skill(pulse);
        // The Cooldown glyph's index in the technique's modifiers is etched into socket 0.
        technique.assignModifierToSocket(Arrays.asList(technique.modifiers).indexOf("Cooldown"), 0);
        // The technique is equipped in slot 5, which is checked after loading.
        saved.actionsWorkspace.sharedActionLoadout.equip(pulse, 5);
        SkillNode socket = Arrays.stream(saved.skillTree).filter(PassiveNodeAttunementService::selectable)
                .findFirst().orElseThrow();
        socket.purchased = true;
        // The attunement is always a colour different from the node's own stat: BLUE if the stat
        // is RED, otherwise RED.
        PrimaryStat attuned = socket.stat == PrimaryStat.RED ? PrimaryStat.BLUE : PrimaryStat.RED;
        socket.setAttunedStat(attuned);
        SkillSlot first = saved.skillSlots[0];
        // Slots 0 and 1 are swapped together with their ActiveSkills, so each action keeps its own
        // glyphs.
        saved.skillSlots[0] = saved.skillSlots[1];
        saved.skillSlots[1] = first;
        ActiveSkill firstSkill = saved.activeSkills[0];
        saved.activeSkills[0] = saved.activeSkills[1];
        saved.activeSkills[1] = firstSkill;
        saved.saveGame();
        // Pending writes are flushed, so the save is on disk before the other panel loads it.
        saved.flushPendingWrites();

        // A new panel with a different seed loads the file, so every value checked afterward comes
        // from the save.
        GamePanel loaded = new GamePanel(true, 231L);
        assertTrue(loaded.saveLoad.load(saved.campaign.savePath, loaded));
        assertEquals(List.of("Cooldown"), loaded.sharedTechniqueGlyphs.etchedGlyphs(pulse));
        assertEquals(pulse, loaded.actionsWorkspace.sharedActionLoadout.techniqueInSlot(5), "the equipped technique");
        // The node is found by id in the loaded tree, not by its index in the saved one.
        assertEquals(attuned, PassiveNodeAttunementService.effectiveStat(loaded.skillTree[loaded.nodeIndex(socket.id)]),
                "the socket's attunement");
        assertEquals(saved.skillSlots[0].actionId, loaded.skillSlots[0].actionId, "the action order");
        // Level 10, a build invalidation and a stats refresh come before the technique is
        // activated, so its cooldown is computed from the loaded glyph.
        loaded.level = 10;
        loaded.invalidateBuild();
        loaded.refreshCombatStats();
        assertTrue(loaded.activateTechnique(pulse, 5, loaded.playerX, loaded.playerY));
        assertTrue(loaded.sharedTechniques.activeCooldownFrames() < 840, "the loaded Cooldown glyph applies");

        // A new run from menu index 0 must clear the etched glyphs.
        loaded.ui.menuIndex = 0;
        loaded.beginNewRun();
        assertEquals(List.of(), loaded.sharedTechniqueGlyphs.etchedGlyphs(pulse), "a new run starts unetched");
    }

    @Test
    void portClicksChooseASourceThenPreviewAndValidateALink() {
        // Tests a port link on the passive board for 20 points: the first port click picks the
        // source, the second previews the link, and confirming it activates the link for one
        // point.
        GamePanel panel = startRun(ShapeChoice.SQUARE, 210L);
        panel.unspentSkillPoints = 20;
        panel.ui.state = GameState.SKILLS;
        // Three complete starter modules let the root route out.
        for (String module : new String[] {"shield", "mark", "regenSpeed"}) {
            for (int socket = 1; socket <= 4; socket++) {
                panel.buySkillNode(panel.nodeIndex("SQUARE.region." + module + ".socket." + socket));
            }
        }
        int root = panel.nodeIndex("SQUARE.root");
        int mark = panel.nodeIndex("board.square.mark.major");
        // Port 3 of the root, the one the test calls west, is taken in world coordinates and
        // converted with screenX and screenY, so the hit test works on screen points.
        java.awt.Point west = PassiveBoardGeometry.portWorldPoint(panel.skillTree[root], 3);
        int code = panel.passivePortRouteAt(panel.screenX(west.x), panel.screenY(west.y));
        assertEquals(PassiveBoardSupport.passivePortClickCode(root, 3), code, "the click hits the drawn port");
        panel.activatePassivePortRoute(code);
        assertTrue(panel.passiveWorkspace.pendingPortRoute.isSource(root, 3), "first click picks the source");
        panel.activatePassivePortRoute(PassiveBoardSupport.passivePortClickCode(mark, 1));
        PassivePortRouteSpec preview = panel.passiveWorkspace.pendingPortRouteConfirmation;
        assertNotNull(preview, "second click previews the link");
        int points = panel.unspentSkillPoints;
        panel.confirmPassivePortRoute();
        assertTrue(panel.activatedPassivePortRoutes.contains(preview.id()), "Validate routes it");
        assertEquals(points - 1, panel.unspentSkillPoints, "for one point");
        assertFalse(panel.passiveWorkspace.pendingPortRoute.isActive());
    }

    /**
     * Sends a button-1 press and release, with a click count of 1, at the rectangle's centre
     * straight to the panel's handlers; the centre is truncated to int, so a 1x1 rectangle at (x,
     * y) is clicked at exactly (x, y).
     */
    static void click(GamePanel panel, java.awt.Rectangle target) {
        int x = (int) target.getCenterX();
        int y = (int) target.getCenterY();
        panel.handleMousePressed(new java.awt.event.MouseEvent(panel, java.awt.event.MouseEvent.MOUSE_PRESSED, 0L, 0,
                x, y, 1, false, java.awt.event.MouseEvent.BUTTON1));
        panel.handleMouseReleased(new java.awt.event.MouseEvent(panel, java.awt.event.MouseEvent.MOUSE_RELEASED, 0L, 0,
                x, y, 1, false, java.awt.event.MouseEvent.BUTTON1));
    }

    /** The board's card: a chosen socket colour is applied, the refund returns the point, Refund All asks first. */
    @Test
    void passiveCardAppliesAttunesAndRefundsAndRefundAllAsksFirst() {
        // Two points let the socket be bought, refunded and bought again; key binding 11 opens the
        // board, which the next assertion checks.
        GamePanel panel = startRun(ShapeChoice.SQUARE, 240L);
        panel.unspentSkillPoints = 2;
        panel.runInProgress = true;
        key(panel, panel.ui.keyBindings[11], true);
        assertEquals(GameState.SKILLS, panel.ui.state);
        int socket = panel.nodeIndex("SQUARE.region.shield.socket.1");
        panel.passiveWorkspace.selectedNode = socket;
        GamePanel.PassiveCard card = panel.passiveCard();
        // The chosen colour always differs from the socket's own stat: GREEN if the stat is BLUE,
        // otherwise BLUE.
        PrimaryStat chosen = panel.skillTree[socket].stat == PrimaryStat.BLUE ? PrimaryStat.GREEN : PrimaryStat.BLUE;
        // Attunement choices are found by the colour's position in PrimaryStat.colorValues().
        click(panel, PassiveBoardSupport.passiveAttunementChoiceBounds(card.attunement(),
                Arrays.asList(PrimaryStat.colorValues()).indexOf(chosen)));
        click(panel, card.apply());
        assertTrue(panel.skillTree[socket].purchased, "Apply Point bought the socket");
        assertEquals(chosen, PassiveNodeAttunementService.effectiveStat(panel.skillTree[socket]), "in the chosen colour");
        assertEquals(1, panel.unspentSkillPoints);

        // The card is read again after each change, and its refund bounds are taken from the new
        // card.
        click(panel, panel.passiveCard().refund());
        assertFalse(panel.skillTree[socket].purchased, "the refund took it back");
        assertEquals(2, panel.unspentSkillPoints, "and returned its point");

        click(panel, panel.passiveCard().apply());
        assertEquals(1, panel.unspentSkillPoints);
        // Refund All must be clicked twice: after the first click the socket is still bought, and
        // after the second it is refunded while the root stays bought.
        click(panel, panel.passiveRefundAllBounds());
        assertTrue(panel.skillTree[socket].purchased, "the first Refund All press only asks");
        click(panel, panel.passiveRefundAllBounds());
        assertFalse(panel.skillTree[socket].purchased, "Confirm Reset refunds");
        assertEquals(2, panel.unspentSkillPoints);
        assertTrue(panel.skillTree[panel.nodeIndex("SQUARE.root")].purchased, "the root stays");
    }

    /** Ctrl+F focuses the board search, typed text queries it, Enter selects the match and Escape leaves. */
    @Test
    void passiveSearchFindsANodeFromTheKeyboard() {
        // Ctrl+F focuses the board search, the target's name is typed one character at a time and
        // Enter selects a match; after two Escape presses the search is no longer focused but the
        // board stays open, and a third press returns to PLAYING.
        GamePanel panel = startRun(ShapeChoice.SQUARE, 250L);
        panel.runInProgress = true;
        key(panel, panel.ui.keyBindings[11], true);
        SkillNode target = panel.skillTree[panel.nodeIndex("SQUARE.region.mark.socket.2")];
        // The Ctrl modifier is set through CTRL_DOWN_MASK on the event, which the key helper
        // cannot do because it always sends zero modifiers.
        panel.handleKeyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0L, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_F,
                KeyEvent.CHAR_UNDEFINED));
        assertTrue(panel.passiveWorkspace.searchFocused);
        for (char c : target.name.toCharArray()) {
            panel.handleKeyTyped(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0L, 0, KeyEvent.VK_UNDEFINED, c));
        }
        key(panel, KeyEvent.VK_ENTER, true);
        // The match is checked against the lower-cased name in Locale.ROOT, so the test does not
        // depend on the default locale.
        assertTrue(GamePanel.passiveSearchMatches(panel.skillTree[panel.passiveWorkspace.selectedNode],
                target.name.toLowerCase(java.util.Locale.ROOT)), "Enter selected a match");
        key(panel, KeyEvent.VK_ESCAPE, true);
        key(panel, KeyEvent.VK_ESCAPE, true);
        assertFalse(panel.passiveWorkspace.searchFocused);
        assertEquals(GameState.SKILLS, panel.ui.state, "Escape left the search, not the board");
        key(panel, KeyEvent.VK_ESCAPE, true);
        assertEquals(GameState.PLAYING, panel.ui.state);
    }

    /**
     * Goes through dispatchEvent instead of calling the handlers directly; only MOUSE_DRAGGED
     * carries BUTTON1_DOWN_MASK, so a drag reports button 1 as held.
     */
    private static void mouse(GamePanel panel, int id, java.awt.Point at) {
        panel.dispatchEvent(new java.awt.event.MouseEvent(panel, id, 0L,
                id == java.awt.event.MouseEvent.MOUSE_DRAGGED ? java.awt.event.InputEvent.BUTTON1_DOWN_MASK : 0,
                at.x, at.y, 1, false, java.awt.event.MouseEvent.BUTTON1));
    }

    private static java.awt.Point centre(java.awt.Rectangle bounds) {
        // The rectangle's centre, truncated to int.
        return new java.awt.Point((int) bounds.getCenterX(), (int) bounds.getCenterY());
    }

    /** An action dragged onto another trades places with it; the new order is saved and loaded back. */
    @Test
    void actionDraggedOntoAnotherSwapsAndTheOrderSurvivesSaveAndLoad() throws Exception {
        // Dragging action node 0 onto node 2 swaps the two actions, and the hotbar icons follow
        // the actions; a Dash upgrade chosen at level 10 and the new order must both come back
        // after save and load.
        GamePanel panel = startRun(ShapeChoice.CIRCLE, 260L);
        panel.runInProgress = true;
        panel.campaign.selectSave(SaveManager.savePathForNamedRun(panel.selectedShape, "order"), "order");
        key(panel, panel.ui.keyBindings[10], true);
        assertEquals(GameState.ACTIVE_SKILLS, panel.ui.state);
        ActiveSkillBalanceConfig.ActiveSkillId first = panel.skillSlots[0].actionId;
        ActiveSkillBalanceConfig.ActiveSkillId second = panel.skillSlots[2].actionId;
        java.awt.Point from = centre(panel.activeSkillTreeNodeBounds(0));
        java.awt.Point to = centre(panel.activeSkillTreeNodeBounds(2));
        mouse(panel, java.awt.event.MouseEvent.MOUSE_PRESSED, from);
        // The drag goes 30 pixels to the right first and only then to the target, before the
        // release.
        mouse(panel, java.awt.event.MouseEvent.MOUSE_DRAGGED, new java.awt.Point(from.x + 30, from.y));
        mouse(panel, java.awt.event.MouseEvent.MOUSE_DRAGGED, to);
        mouse(panel, java.awt.event.MouseEvent.MOUSE_RELEASED, to);
        assertEquals(second, panel.skillSlots[0].actionId, "the dropped action took the first place");
        assertEquals(first, panel.skillSlots[2].actionId);
        assertEquals(second, ActiveSkillBalanceConfig.actionIdForSlot(panel.selectedShape, panel.actionIconSlot(0)),
                "the hotbar and node icon of the first place follow the action, not the place");
        assertEquals(first, ActiveSkillBalanceConfig.actionIdForSlot(panel.selectedShape, panel.actionIconSlot(2)));
        // At level 10 a dash upgrade node, then its button, etches that upgrade into Dash.
        panel.level = 10;
        // Dash upgrade node 1 is clicked first, and then the upgrade button, which must set the
        // tier 10 choice to RAZOR_WAKE.
        click(panel, panel.dashUpgradeNodeBounds(1));
        click(panel, panel.dashUpgradeButtonBounds());
        assertEquals(DashUpgradeChoice.RAZOR_WAKE, panel.movement.dashTier10Choice);
        panel.saveGame();
        panel.flushPendingWrites();

        GamePanel loaded = new GamePanel(true, 261L);
        assertTrue(loaded.saveLoad.load(panel.campaign.savePath, loaded));
        assertEquals(second, loaded.skillSlots[0].actionId, "the order survived save and load");
        assertEquals(first, loaded.skillSlots[2].actionId);
        assertEquals(DashUpgradeChoice.RAZOR_WAKE, loaded.movement.dashTier10Choice);
    }

    /** A technique dragged onto an action slot is equipped and saved; the action it leaves inactive drags elsewhere. */
    @Test
    void techniqueDraggedOntoASlotIsEquippedAndItsInactiveActionMovesAway() throws Exception {
        // The technique dropped on slot 1 is equipped there; dragging slot 1's action onto slot 3
        // then swaps that action with slot 3's action while the technique stays in slot 1, and
        // both must survive save and load.
        SharedTechniqueCatalog.Id pulse = SharedTechniqueCatalog.Id.CONCORDANT_PULSE;
        GamePanel panel = startRun(ShapeChoice.CIRCLE, 262L);
        panel.runInProgress = true;
        panel.level = 10;
        panel.campaign.selectSave(SaveManager.savePathForNamedRun(panel.selectedShape, "technique"), "technique");
        key(panel, panel.ui.keyBindings[10], true);
        ActiveSkillBalanceConfig.ActiveSkillId inactive = panel.skillSlots[1].actionId;
        ActiveSkillBalanceConfig.ActiveSkillId third = panel.skillSlots[3].actionId;
        drag(panel, centre(panel.sharedTechniqueBounds(pulse)), centre(panel.activeSkillTreeNodeBounds(1)));
        assertEquals(pulse, panel.actionsWorkspace.sharedActionLoadout.techniqueInSlot(1), "the dropped technique took slot 1");

        // The action dragged here is the one that was in slot 1 before the technique was equipped
        // there.
        drag(panel, centre(panel.activeSkillTreeNodeBounds(1)), centre(panel.activeSkillTreeNodeBounds(3)));
        assertEquals(inactive, panel.skillSlots[3].actionId, "the inactive action took the free slot");
        assertEquals(third, panel.skillSlots[1].actionId);
        assertEquals(pulse, panel.actionsWorkspace.sharedActionLoadout.techniqueInSlot(1), "the technique stays");
        panel.saveGame();
        panel.flushPendingWrites();

        GamePanel loaded = new GamePanel(true, 263L);
        assertTrue(loaded.saveLoad.load(panel.campaign.savePath, loaded));
        assertEquals(pulse, loaded.actionsWorkspace.sharedActionLoadout.techniqueInSlot(1), "equipped after save and load");
        assertEquals(inactive, loaded.skillSlots[3].actionId);

        // This drag runs on the panel that saved, not on the loaded one; dropping slot 1 back onto
        // itself must unequip the technique.
        drag(panel, centre(panel.activeSkillTreeNodeBounds(1)), centre(panel.activeSkillTreeNodeBounds(1)));
        assertFalse(panel.actionsWorkspace.sharedActionLoadout.equipped(pulse), "its action dropped back on its slot frees it");
    }

    /**
     * Press, a drag to a point offset by (30, 12), a drag to the target, then release, all through
     * dispatchEvent.
     */
    private static void drag(GamePanel panel, java.awt.Point from, java.awt.Point to) {
        mouse(panel, java.awt.event.MouseEvent.MOUSE_PRESSED, from);
        mouse(panel, java.awt.event.MouseEvent.MOUSE_DRAGGED, new java.awt.Point(from.x + 30, from.y + 12));
        mouse(panel, java.awt.event.MouseEvent.MOUSE_DRAGGED, to);
        mouse(panel, java.awt.event.MouseEvent.MOUSE_RELEASED, to);
    }

    /** A glyph clicked twice is etched into a socket; clicked again it comes out and frees the socket. */
    @Test
    void etchedGlyphClickedAgainIsRemovedAndFreesItsSocket() {
        // At level 50, the first glyph that can change the action and meets its requirement is
        // picked; two clicks etch it and take one open socket, a third click removes it and frees
        // the socket, and a press on its socket in the action's sigil also removes it.
        GamePanel panel = startRun(ShapeChoice.SQUARE, 270L);
        panel.level = 50;
        panel.invalidateBuild();
        panel.ui.state = GameState.ACTIVE_SKILLS;
        ActiveSkill skill = panel.activeSkills[0];
        // Open sockets are counted from all active skills, the slot index, the slot's reachable
        // commands and the level, and counted again the same way after each change.
        int free = ActiveGlyphController.openSocketCount(panel.activeSkills, 0, panel.reachableCommands(0), panel.level);
        assertTrue(free > 0, "an open socket to etch into");
        int modifier = -1;
        // The loop stops at the first glyph that passes both checks; modifier stays -1 if none
        // does.
        for (int m = 0; m < skill.modifiers.length && modifier < 0; m++) {
            if (ActiveGlyphController.modifierImplemented(panel.activeSkills, 0, m, panel.reachableCommands(0), panel.level)
                    && ActiveGlyphController.modifierRequirementMet(panel.activeSkills, 0, m)) {
                modifier = m;
            }
        }
        java.awt.Rectangle tile = panel.activeSkillModifierBounds(modifier);
        click(panel, tile);
        click(panel, tile);
        assertTrue(skill.socketForModifier(modifier) >= 0, "etched");
        assertEquals(free - 1, ActiveGlyphController.openSocketCount(panel.activeSkills, 0, panel.reachableCommands(0),
                panel.level));
        click(panel, tile);
        assertEquals(-1, skill.socketForModifier(modifier), "removed");
        assertFalse(skill.unlockedModifiers[modifier]);
        assertEquals(free, ActiveGlyphController.openSocketCount(panel.activeSkills, 0, panel.reachableCommands(0),
                panel.level), "its socket is free again");

        // Etched again, it also comes out through a press on its socket on the action's sigil.
        click(panel, tile);
        int socket = skill.socketForModifier(modifier);
        assertTrue(socket >= 0);
        java.awt.Rectangle icon = ActionGlyphIconRenderer.actionIconBounds(panel.activeSkillTreeNodeBounds(0));
        java.awt.Point onSocket = null;
        // Each pixel of the icon bounds, widened by 20 pixels on every side, is scanned until
        // socketIndexAt returns this glyph's socket.
        for (int y = icon.y - 20; y < icon.y + icon.height + 20 && onSocket == null; y++) {
            for (int x = icon.x - 20; x < icon.x + icon.width + 20 && onSocket == null; x++) {
                onSocket = ActionGlyphIconRenderer.socketIndexAt(skill, icon, x, y) == socket ? new java.awt.Point(x, y) : null;
            }
        }
        assertNotNull(onSocket, "the sigil shows the socket");
        // A 1x1 rectangle puts the click's truncated centre exactly on the point found.
        click(panel, new java.awt.Rectangle(onSocket.x, onSocket.y, 1, 1));
        assertEquals(-1, skill.socketForModifier(modifier), "a press on the etched socket takes the glyph out");
    }

    /** The character key reopens the build tab last used. */
    @Test
    void characterKeyReopensTheLastBuildTab() {
        // Key binding 10 opens ACTIVE_SKILLS and Escape returns to PLAYING; key binding 8 must
        // then reopen ACTIVE_SKILLS.
        GamePanel panel = startRun(ShapeChoice.SQUARE, 285L);
        panel.runInProgress = true;
        key(panel, panel.ui.keyBindings[10], true);
        key(panel, panel.ui.keyBindings[10], false);
        assertEquals(GameState.ACTIVE_SKILLS, panel.ui.state);
        key(panel, KeyEvent.VK_ESCAPE, true);
        key(panel, KeyEvent.VK_ESCAPE, false);
        assertEquals(GameState.PLAYING, panel.ui.state);
        key(panel, panel.ui.keyBindings[8], true);
        assertEquals(GameState.ACTIVE_SKILLS, panel.ui.state);
    }

    /** A refused socket or etch says why in the table's sentence, not the result's name. */
    @Test
    void refusedSocketAndEtchSayWhy() {
        // With no glyph points, a click on the socket button must set the status to the text for
        // active.socket.noPoints.
        GamePanel panel = startRun(ShapeChoice.SQUARE, 275L);
        panel.ui.state = GameState.ACTIVE_SKILLS;
        panel.activeSkillPoints = 0;
        click(panel, panel.activeGlyphSocketButtonBounds());
        assertEquals(Text.t("active.socket.noPoints"), panel.statusMessage);
        // A shown glyph that cannot change the action is refused with the table's sentence.
        int modifier = 0;
        // Skips each glyph that can change the action or has empty bounds, and stops at the first
        // one that is shown but cannot change the action.
        while (ActiveGlyphController.modifierImplemented(panel.activeSkills, 0, modifier, panel.reachableCommands(0),
                panel.level) || panel.activeSkillModifierBounds(modifier).isEmpty()) {
            modifier++;
        }
        click(panel, panel.activeSkillModifierBounds(modifier));
        click(panel, panel.activeSkillModifierBounds(modifier));
        // The status message must equal the text looked up for skill.glyph.unavailable, not the
        // name of the result.
        assertEquals(Text.t("skill.glyph.unavailable"), panel.statusMessage);
    }

    /** The glyph search and the tag list narrow the glyphs shown, and only shown glyphs take clicks. */
    @Test
    void glyphSearchAndTagFilterNarrowTheGlyphs() {
        // Typing modifiers[1]'s name into the glyph search shows that glyph and hides others;
        // Delete clears the text and Escape leaves only the field; then a tag filter and the list
        // mode are tried.
        GamePanel panel = startRun(ShapeChoice.SQUARE, 280L);
        panel.ui.state = GameState.ACTIVE_SKILLS;
        ActiveSkill skill = panel.activeSkills[0];
        click(panel, panel.glyphSearchBounds());
        for (char c : skill.modifiers[1].toCharArray()) {
            panel.handleKeyTyped(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0L, 0, KeyEvent.VK_UNDEFINED, c));
        }
        assertTrue(panel.activeSkillModifierBounds(1).width > 0, "the searched glyph is shown");
        assertTrue(panel.visibleGlyphs(skill).size() < skill.modifiers.length, "others are hidden");
        key(panel, KeyEvent.VK_DELETE, true);
        assertEquals("", panel.actionsWorkspace.glyphSearchText);
        key(panel, KeyEvent.VK_ESCAPE, true);
        assertEquals(GameState.ACTIVE_SKILLS, panel.ui.state, "Escape left the search field only");

        List<String> tags = panel.glyphTags();
        assertFalse(tags.isEmpty());
        click(panel, panel.glyphTagBounds());
        // Option 1 selects tags.get(0), so options are offset by one from the tag list.
        click(panel, panel.glyphTagOptionBounds(1));
        assertEquals(tags.get(0), panel.actionsWorkspace.glyphTagFilter);
        // Each glyph must be shown exactly when ActionGlyphTagFilterService.matches is true for it
        // and the chosen tag.
        for (int m = 0; m < skill.modifiers.length; m++) {
            assertEquals(ActionGlyphTagFilterService.matches(skill.modifiers[m], tags.get(0)),
                    panel.visibleGlyphs(skill).contains(m), skill.modifiers[m]);
        }
        click(panel, panel.glyphModeBounds());
        assertTrue(panel.actionsWorkspace.glyphListMode, "the view toggles to the list");
    }

    /** CHARACTER's tabs: the effect browser filtered by its search, the floor browser's rows picked and scrolled. */
    @Test
    void characterTabsBrowseEffectsAndFloors() {
        // The CHARACTER screen is drawn once to an offscreen image before characterTagHovers is
        // read, and the last hover entry is taken as the critical chip.
        GamePanel panel = startRun(ShapeChoice.TRIANGLE, 290L);
        panel.ui.state = GameState.CHARACTER;
        java.awt.image.BufferedImage canvas = new java.awt.image.BufferedImage(GamePanel.VIEW_WIDTH, GamePanel.VIEW_HEIGHT,
                java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = canvas.createGraphics();
        panel.overlayPanels.draw(GameState.CHARACTER, g);
        g.dispose();
        java.awt.Rectangle crit = panel.characterTagHovers.get(panel.characterTagHovers.size() - 1).bounds;
        // The pointer moves 4 pixels inside the chip, inside its bounds and not on their edge.
        panel.handleMouseMoved(crit.x + 4, crit.y + 4);
        assertTrue(panel.hoveredCharacterStatTooltip().startsWith("Critical"), "the critical chip explains its value");
        click(panel, panel.characterTabBounds(1));
        assertEquals(1, panel.characterWorkspace.tab);
        int all = panel.characterEffects().size();
        // Searching slow on tab 1 must leave a non-empty list that is shorter than the full one,
        // and its first entry's name must contain slow.
        click(panel, panel.characterEffectSearchBounds());
        for (char c : "slow".toCharArray()) {
            panel.handleKeyTyped(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0L, 0, KeyEvent.VK_UNDEFINED, c));
        }
        List<StatusEffectBrowserRenderer.Entry> found = panel.characterEffects();
        assertTrue(!found.isEmpty() && found.size() < all, "the search narrows the effects");
        assertTrue(found.get(0).descriptor().name().toLowerCase(java.util.Locale.ROOT).contains("slow"));

        click(panel, panel.characterTabBounds(2));
        java.awt.Rectangle browser = panel.characterBrowserBounds();
        // Row 1 of the floor list is its second row; the last argument, 0, is passed as it stands.
        java.awt.Rectangle second = panel.floorBrowser.rowBounds(panel.floorBrowser.listViewport(browser), 1, 0);
        click(panel, second);
        assertEquals(1, panel.characterWorkspace.floorIndex, "a click picks the floor row");
        panel.handleMouseMoved(second.x + 4, second.y + 4);
        // One wheel step over the list must give a floor scroll greater than 0.
        panel.handleMouseWheel(1);
        assertTrue(panel.characterWorkspace.floorScroll > 0, "the wheel scrolls the floor list");
    }

    /** A glyph dragged onto its action is etched; dragged back out of the glyph column it is taken out. */
    @Test
    void glyphDraggedOntoItsActionIsEtchedAndDraggedOutIsRemoved() {
        // At level 50, the first glyph that can change the action and meets its requirement is
        // dragged onto action 0 to be etched, and the same press, drag and release is then
        // repeated after the selection is cleared, which must remove the glyph.
        GamePanel panel = startRun(ShapeChoice.SQUARE, 300L);
        panel.level = 50;
        panel.invalidateBuild();
        panel.ui.state = GameState.ACTIVE_SKILLS;
        ActiveSkill skill = panel.activeSkills[0];
        int modifier = -1;
        for (int m = 0; m < skill.modifiers.length && modifier < 0; m++) {
            if (ActiveGlyphController.modifierImplemented(panel.activeSkills, 0, m, panel.reachableCommands(0), panel.level)
                    && ActiveGlyphController.modifierRequirementMet(panel.activeSkills, 0, m)) {
                modifier = m;
            }
        }
        java.awt.Point glyph = centre(panel.activeSkillModifierBounds(modifier));
        java.awt.Point action = centre(panel.activeSkillTreeNodeBounds(0));
        mouse(panel, java.awt.event.MouseEvent.MOUSE_PRESSED, glyph);
        mouse(panel, java.awt.event.MouseEvent.MOUSE_DRAGGED, action);
        mouse(panel, java.awt.event.MouseEvent.MOUSE_RELEASED, action);
        assertTrue(skill.socketForModifier(modifier) >= 0, "dropped on its action, the glyph is etched");

        // The selected glyph is cleared, so the second drag starts with no glyph selected.
        panel.setSelectedModifier(-1);
        mouse(panel, java.awt.event.MouseEvent.MOUSE_PRESSED, glyph);
        mouse(panel, java.awt.event.MouseEvent.MOUSE_DRAGGED, action);
        mouse(panel, java.awt.event.MouseEvent.MOUSE_RELEASED, action);
        assertEquals(-1, skill.socketForModifier(modifier), "dragged out of the column, it is taken out");
    }

    /** The hotbar slot holding a shared technique explains the technique, with the slot's key. */
    @Test
    void hotbarSlotHoldingATechniqueExplainsTheTechnique() {
        GamePanel panel = startRun(ShapeChoice.SQUARE, 310L);
        SharedTechniqueCatalog.Id pulse = SharedTechniqueCatalog.Id.CONCORDANT_PULSE;
        // The technique is equipped directly in the loadout, without a drag.
        panel.actionsWorkspace.sharedActionLoadout.equip(pulse, 5);
        java.awt.Rectangle slot = panel.skillSlotBounds(5);
        // The pointer is placed at the centre of slot 5 before the tooltip is read.
        panel.handleMouseMoved(slot.x + slot.width / 2, slot.y + slot.height / 2);
        String tooltip = panel.hoveredSkillSlotTooltip();
        // The tooltip must start with the technique's name, looked up through its name key, and
        // must contain slot 5's key label.
        assertTrue(tooltip.startsWith(Text.t(SharedTechniqueCatalog.current().profile(pulse).nameKey())), tooltip);
        assertTrue(tooltip.contains(panel.skillKeyLabel(5)), tooltip);
    }

    /** Lasting Geometry's numbers are read under the keys the technique runtime reads. */
    @Test
    void lastingGeometryTooltipShowsTheValuesSetUnderTheRuntimeKeys() {
        // A copy of Lasting Geometry's profile is made with every field kept except its parameter
        // map.
        SharedTechniqueCatalog.Profile lasting =
                SharedTechniqueCatalog.current().profile(SharedTechniqueCatalog.Id.LASTING_GEOMETRY);
        SharedTechniqueCatalog.Profile profile = new SharedTechniqueCatalog.Profile(lasting.id(), lasting.effect(),
                lasting.slotMode(), lasting.nameKey(), lasting.descriptionKey(), lasting.iconRecipeId(),
                lasting.unlockLevel(), Map.of("remnantDuration", "900", "remnantRange", "240", "damage", "0.5"));
        // The level, flag, label and zero runtime state are passed as they stand; the check is
        // only on the three values set above.
        String tooltip = SharedTechniqueTooltipService.tooltip(profile, 10, true, "6",
                new SharedTechniqueTooltipService.RuntimeState(0, 0, 0, 0, 0, 0));
        // Worked example: remnantDuration 900 is shown as 15.0 sec, so the tooltip divides 900 by
        // 60.
        assertTrue(tooltip.contains(Text.f("technique.metric.duration", "15.0 sec")), tooltip);
        assertTrue(tooltip.contains(Text.f("technique.metric.triggerRange", 240)), tooltip);
        // A damage of 0.5 is shown as 50%.
        assertTrue(tooltip.contains(Text.f("technique.metric.aftershock", "50%")), tooltip);
    }
}
