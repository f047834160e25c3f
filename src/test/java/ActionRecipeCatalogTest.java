/*
 * Checks that action recipes compile into runtime commands and that those commands build semantic
 * entities for player skills, enemy actions, boss and miniboss actions and passives. It also
 * checks how telegraph windups add up, and how a data file of recipe rows is loaded or rejected.
 * Most tests share RUNTIME, which is built once from the default rows. The tests that write the
 * data file depend on removeDataFile deleting it and calling
 * ActionRecipeCatalogService.reloadCatalog after each test, so the next test sees only the
 * built-in rows again.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ActionRecipeCatalogTest {
    /**
     * Built only from defaultRows, never from the data file, so the data-file tests below cannot
     * change what the compile tests see.
     */
    private static final ActionRuntimeGameSystem RUNTIME =
            ActionRuntimeGameSystem.fromCatalog(ActionRecipeCatalog.fromRows(ActionComponentBalanceConfig.defaultRows()));

    /** A caster at the origin aiming along +x, with no target. */
    private record Cast(String actionId, ShapeChoice selectedShape) implements SemanticActionEntityFactory.Context {
        /**
         * The caster is fixed at the origin, aims along +x and deals 10 damage; only actionId and
         * selectedShape change from cast to cast.
         */
        public double playerX() { return 0.0; }
        public double playerY() { return 0.0; }
        public double aimX() { return 1.0; }
        public double aimY() { return 0.0; }
        public double damage() { return 10.0; }
        public boolean focusedBasic() { return false; }
        public boolean reinforcedGuard() { return false; }
        /**
         * Returns the duration unchanged, so each entity keeps the duration its recipe gives it.
         */
        public int scaledProjectileDuration(int duration) { return duration; }
    }

    /**
     * Checks in order that there is at least one command, that missingRuntimeParameters finds
     * nothing, and that createAll builds at least one entity; the label names the action in every
     * failure message, and the entities are returned for further checks.
     */
    private static List<SemanticActionEntity> entities(String label, List<ActionRuntimeCommand> commands, String actionId, ShapeChoice shape) {
        assertFalse(commands.isEmpty(), label + " has no commands");
        // Comparing against List.of() instead of asserting isEmpty puts the missing parameter
        // names into the failure message.
        assertEquals(List.of(), SemanticActionEntityFactory.missingRuntimeParameters(commands), label);
        List<SemanticActionEntity> created = SemanticActionEntityFactory.createAll(commands, new Cast(actionId, shape));
        assertFalse(created.isEmpty(), label + " built no entity");
        return created;
    }

    @Test
    void everyPlayerSkillCompilesToEntities() {
        // These two skills are expected to give no entity at cast, so they take the state check
        // below instead of entities().
        List<ActiveSkillBalanceConfig.ActiveSkillId> stateOnly = List.of(
                ActiveSkillBalanceConfig.ActiveSkillId.SQUARE_IRON_REPRISAL, ActiveSkillBalanceConfig.ActiveSkillId.CIRCLE_VIRAL_RESERVOIR);
        for (ActiveSkillBalanceConfig.ActiveSkillId id : ActiveSkillBalanceConfig.ActiveSkillId.values()) {
            // Null is passed where GamePanelBuildTest passes the slot's ActiveSkill.
            ActionRuntimeGameSystem.CompiledAction compiled = RUNTIME.compilePlayerAction(id, null);
            assertTrue(compiled.recipeFound, id + " has no recipe");
            if (stateOnly.contains(id)) {
                // Passive states: an APPLY_STATE and no entity at cast, which is what
                // ActiveActionSemanticIndex and the tooltip's passive layout look for.
                assertTrue(compiled.commands.stream().anyMatch(c -> c.type == ActionRuntimeCommand.Type.APPLY_STATE), id.name());
                assertFalse(SemanticActionEntityFactory.hasImmediateEntityCommand(compiled.commands), id.name());
                continue;
            }
            // Each skill is cast with its own shape, taken from id.shape.
            entities(id.name(), compiled.commands, id.name(), id.shape);
        }
        // A piercing line of projectiles in the text is a piercing projectile in the recipe.
        ActionRuntimeCommand rail = RUNTIME.compilePlayerAction(ActiveSkillBalanceConfig.ActiveSkillId.TRIANGLE_REFRACTION_RAIL, null)
                .commands.stream().filter(c -> c.type == ActionRuntimeCommand.Type.SPAWN_PROJECTILE).findFirst().orElseThrow();
        // intParameter falls back to 0, so a projectile without a pierce parameter fails here.
        assertTrue(rail.intParameter("pierce", 0) > 0);
    }

    @Test
    void everyEnemyBossMinibossAndPassiveActionCompilesToEntities() {
        for (EnemyActionId id : EnemyActionId.values()) {
            // Enemy actions whose selectableSkill is false are not compiled.
            if (!id.selectableSkill) continue;
            ActionRuntimeGameSystem.CompiledAction compiled =
                    RUNTIME.compileAction(ActionComponentBalanceConfig.OwnerType.ENEMY, ActionComponentBalanceConfig.GLOBAL_OWNER_ID, id.name());
            entities(id.name(), compiled.commands, id.name(), ShapeChoice.CIRCLE);
        }
        int bossActions = 0;
        for (BossKind kind : BossKind.values()) {
            for (BossActionBalanceConfig.ActionTuning action : BossActionBalanceConfig.actions(kind)) {
                List<ActionRuntimeCommand> commands =
                        RUNTIME.compileAction(ActionComponentBalanceConfig.OwnerType.BOSS, kind.name(), action.id).commands;
                // The telegraph is built at the origin from the action's width, length, radius and
                // windup, each called with 1; it is then passed to BossSemanticTuning.apply with
                // its length, and entities are built from the tuned commands.
                BossTelegraph telegraph = new BossTelegraph(action.type, 0, 0, 0, action.width(1), action.length(1),
                        action.radius(1), action.windup(1), 10.0, Color.RED, action.id);
                entities(kind + " " + action.id, BossSemanticTuning.apply(kind, 1, telegraph, telegraph.length, commands),
                        action.id, ShapeChoice.TRIANGLE);
                bossActions++;
            }
        }
        // This total over all boss kinds is fixed at 11, so adding or removing a boss action
        // tuning means changing this count.
        assertEquals(11, bossActions);
        int minibossActions = 0;
        for (MinibossKind kind : MinibossKind.values()) {
            // NONE is skipped: it stands for no miniboss and takes no actions here.
            if (kind == MinibossKind.NONE) continue;
            for (String actionId : MinibossActionBalanceConfig.actionIds(kind)) {
                List<ActionRuntimeCommand> commands =
                        RUNTIME.compileAction(ActionComponentBalanceConfig.OwnerType.MINIBOSS, kind.name(), actionId).commands;
                entities(kind + " " + actionId, MinibossSemanticTuning.apply(kind, actionId, commands), actionId, ShapeChoice.SQUARE);
                minibossActions++;
            }
        }
        // The miniboss actions over all kinds other than NONE must come to exactly 7.
        assertEquals(7, minibossActions);
        for (String actionId : List.of("PASSIVE_RETALIATION_SHARD", "PASSIVE_ORBITING_FACET")) {
            List<ActionRuntimeCommand> commands =
                    RUNTIME.compileAction(ActionComponentBalanceConfig.OwnerType.PASSIVE, ActionComponentBalanceConfig.GLOBAL_OWNER_ID, actionId).commands;
            entities(actionId, commands, actionId, ShapeChoice.CIRCLE);
        }
        // The facet service takes its template from the first SUMMON entity.
        assertTrue(entities("facet", RUNTIME.compileAction(ActionComponentBalanceConfig.OwnerType.PASSIVE,
                ActionComponentBalanceConfig.GLOBAL_OWNER_ID, "PASSIVE_ORBITING_FACET").commands, "facet", ShapeChoice.CIRCLE)
                .stream().anyMatch(e -> e.kind == SemanticActionEntity.Kind.SUMMON));
    }

    @Test
    void aPayloadAfterTwoBlockingTelegraphsWaitsForBothWindups() {
        // Each row has pipe-separated fields: owner type, owner id, action id, a number, component
        // type, component name, then key=value parameters separated by semicolons.
        List<String[]> rows = new ArrayList<>();
        for (String row : List.of(
                "PLAYER|SQUARE|SQUARE_BLOCK_RAM|10|TELEGRAPH|warn|shape=CIRCLE;windup=30",
                "PLAYER|SQUARE|SQUARE_BLOCK_RAM|20|TELEGRAPH|warnAgain|shape=CIRCLE;windup=30",
                "PLAYER|SQUARE|SQUARE_BLOCK_RAM|30|PROJECTILE_EMITTER|ram|shape=SQUARE;source=caster;aim=smartForward;speed=9;radius=12;duration=30")) {
            // The -1 limit keeps trailing empty fields, so every row splits into the same number
            // of fields.
            rows.add(row.split("\\|", -1));
        }
        List<ActionRuntimeCommand> commands = ActionRuntimeGameSystem.fromCatalog(ActionRecipeCatalog.fromRows(ActionComponentBalanceConfig.normalizedRows(rows)))
                .compilePlayerAction(ActiveSkillBalanceConfig.ActiveSkillId.SQUARE_BLOCK_RAM, null).commands;
        // Each TELEGRAPH holds a 30-frame windup, so the projectile has to wait 30 + 30 = 60
        // frames; 30 would mean only one windup was counted.
        assertEquals(60, entities("ram", commands, "SQUARE_BLOCK_RAM", ShapeChoice.SQUARE).get(0).delay);
    }

    // The data file is looked up next to the compiled classes, among other places.
    private static Path dataFile() throws Exception {
        // The code source is either a jar file or a classes directory; for a jar the data
        // directory sits beside it, and for a directory it sits inside it.
        Path code = Paths.get(ActionComponentBalanceConfig.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return (Files.isRegularFile(code) ? code.getParent() : code).resolve("data").resolve(ActionComponentBalanceConfig.FILE_NAME);
    }

    /**
     * One PROJECTILE_EMITTER row that, once loaded, replaces the whole built-in SQUARE_BLOCK_RAM
     * recipe.
     */
    private static final String DART_RAM =
            "PLAYER|SQUARE|SQUARE_BLOCK_RAM|10|PROJECTILE_EMITTER|ram|shape=SQUARE;source=caster;aim=smartForward;speed=9;radius=12;duration=30";

    @AfterEach
    void removeDataFile() throws Exception {
        // The test's file is deleted first; the data directory is deleted after it only when
        // nothing else is left in it.
        Files.deleteIfExists(dataFile());
        // Files.list throws NoSuchFileException when the directory does not exist, which happens
        // when the test wrote no file.
        try (var entries = Files.list(dataFile().getParent())) {
            if (entries.findAny().isEmpty()) Files.delete(dataFile().getParent());
        } catch (java.nio.file.NoSuchFileException absent) {
            // Nothing was written.
        }
        // The service is reloaded after the file is gone, so the next test starts from the
        // built-in rows.
        ActionRecipeCatalogService.reloadCatalog();
    }

    @Test
    void dataFileWithBadRowFallsBackToDefaults() throws Exception {
        Files.createDirectories(dataFile().getParent());
        // The last row's parameter field is the bare word radius, with no =value, and this is what
        // makes the file invalid.
        Files.write(dataFile(), List.of("# one good row, one row with a key that is not key=value", DART_RAM,
                "PLAYER|SQUARE|SQUARE_NO_EXIT|10|SUMMON|wall|radius"), StandardCharsets.UTF_8);
        // validateDataFile returns a list of problems; a non-empty list means the file was
        // rejected.
        assertFalse(ActionComponentBalanceConfig.validateDataFile().isEmpty());
        List<String> defaults = new ArrayList<>();
        ActionComponentBalanceConfig.defaultRows().forEach(row -> defaults.add(String.join("|", row)));
        List<String> loaded = new ArrayList<>();
        ActionComponentBalanceConfig.loadRows().forEach(row -> loaded.add(String.join("|", row)));
        // Rows are String arrays, which compare by identity, so they are joined into strings and
        // compared as text; the match shows that the whole file was dropped, its valid DART_RAM
        // row included.
        assertEquals(defaults, loaded);
        // The built-in SQUARE_BLOCK_RAM has no projectile emitter, so null proves that DART_RAM
        // was not applied.
        assertNull(ActionRecipeCatalog.fromDataFile().recipe(ActionComponentBalanceConfig.OwnerType.PLAYER, "SQUARE", "SQUARE_BLOCK_RAM")
                .firstComponent(ActionComponentBalanceConfig.ComponentType.PROJECTILE_EMITTER));
    }

    @Test
    void reloadCatalogReplacesPlayerRecipe() throws Exception {
        ActionRecipe before = ActionRecipeCatalogService.playerRecipe(ShapeChoice.SQUARE, ActiveSkillBalanceConfig.ActiveSkillId.SQUARE_BLOCK_RAM);
        // The built-in recipe has a melee strike, which lets the reload below show a visible
        // change.
        assertNotNull(before.firstComponent(ActionComponentBalanceConfig.ComponentType.MELEE_STRIKE));
        Files.createDirectories(dataFile().getParent());
        Files.write(dataFile(), List.of(DART_RAM), StandardCharsets.UTF_8);
        // playerRecipe reads the catalog held by the service, so the file written above takes
        // effect only after this reload.
        ActionRecipeCatalogService.reloadCatalog();
        ActionRecipe after = ActionRecipeCatalogService.playerRecipe(ShapeChoice.SQUARE, ActiveSkillBalanceConfig.ActiveSkillId.SQUARE_BLOCK_RAM);
        // The recipe now has exactly one component, so the file's rows replace the recipe instead
        // of being merged with the built-in components.
        assertEquals(List.of(ActionComponentBalanceConfig.ComponentType.PROJECTILE_EMITTER),
                after.components().stream().map(c -> c.type).toList());
        // Recipes the file does not name keep their built-in rows.
        assertEquals(ActionRecipeCatalog.fromRows(ActionComponentBalanceConfig.defaultRows())
                        .recipe(ActionComponentBalanceConfig.OwnerType.PLAYER, "SQUARE", "SQUARE_NO_EXIT").components().size(),
                ActionRecipeCatalogService.playerRecipe(ShapeChoice.SQUARE, ActiveSkillBalanceConfig.ActiveSkillId.SQUARE_NO_EXIT).components().size());
    }
}
