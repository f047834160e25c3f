/*
 * Serves compiled actions for owners and action ids, backed by a recipe catalog and by a glyph
 * interaction catalog built from it once at construction. Every compile overload funnels into
 * compileAction. That method checks a bounded LRU cache keyed by owner type, owner id, action id
 * and an active-skill version number. On a miss it fetches the recipe, compiles it through
 * ActionRuntimeExecutor and stores the result, using glyphs only for player actions that supply a
 * skill. Missing recipes are cached too, as CompiledAction objects flagged as not found.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ActionRuntimeGameSystem {
    private static final int MAX_COMPILED_ACTION_CACHE_SIZE = 256;
    private final ActionRecipeCatalog catalog;
    private final ActionGlyphInteractionCatalog glyphInteractionCatalog;
    // Access-ordered map acting as an LRU cache of compiled actions.
    private final Map<CompileKey, CompiledAction> compiledActionCache = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<CompileKey, CompiledAction> eldest) {
            // Checked after each put: the 257th distinct key evicts the entry used longest ago, so
            // at most 256 remain.
            return size() > MAX_COMPILED_ACTION_CACHE_SIZE;
        }
    };

    private ActionRuntimeGameSystem(ActionRecipeCatalog catalog) {
        this.catalog = catalog;
        // Built once here from the catalog's recipes; glyphInteractions returns this same
        // instance.
        this.glyphInteractionCatalog = ActionGlyphInteractionCatalog.fromRecipes(catalog.recipes());
    }

    static ActionRuntimeGameSystem fromDataFile() {
        return new ActionRuntimeGameSystem(ActionRecipeCatalog.fromDataFile());
    }

    static ActionRuntimeGameSystem fromCatalog(ActionRecipeCatalog catalog) {
        return new ActionRuntimeGameSystem(catalog);
    }

    ActionGlyphInteractionCatalog glyphInteractions() {
        return glyphInteractionCatalog;
    }

    CompiledAction compilePlayerAction(ShapeChoice shape, int actionIndex, ActiveSkill activeSkill) {
        // The balance config turns the slot index into a skill id, which is then compiled under
        // the player owner type.
        return compilePlayerAction(ActiveSkillBalanceConfig.actionIdForSlot(shape, actionIndex), activeSkill);
    }

    CompiledAction compilePlayerAction(ActiveSkillBalanceConfig.ActiveSkillId skillId, ActiveSkill activeSkill) {
        // The skill's shape name becomes the owner id, and the enum constant's name becomes the
        // action id.
        return compileAction(ActionComponentBalanceConfig.OwnerType.PLAYER, skillId.shape.name(), skillId.name(), activeSkill);
    }

    CompiledAction compilePlayerAction(String ownerId, String actionId, ActiveSkill activeSkill) {
        return compileAction(ActionComponentBalanceConfig.OwnerType.PLAYER, ownerId, actionId, activeSkill);
    }

    CompiledAction compileAction(ActionComponentBalanceConfig.OwnerType ownerType, String ownerId, String actionId) {
        // A null skill means the executor is called without glyphs.
        return compileAction(ownerType, ownerId, actionId, null);
    }

    /**
     * Lists each recipe of the given owner type that has a projectile emitter component, in
     * catalog order, as an unmodifiable list.
     */
    List<ActionRef> projectileEmitterActions(ActionComponentBalanceConfig.OwnerType ownerType) {
        List<ActionRef> actions = new ArrayList<>();
        for (ActionRecipe recipe : catalog.recipes()) {
            if (recipe.ownerType != ownerType
                || recipe.firstComponent(ActionComponentBalanceConfig.ComponentType.PROJECTILE_EMITTER) == null) {
                continue;
            }
            actions.add(new ActionRef(recipe.ownerType, recipe.ownerId, recipe.actionId));
        }
        return List.copyOf(actions);
    }

    private CompiledAction compileAction(
        ActionComponentBalanceConfig.OwnerType ownerType,
        String ownerId,
        String actionId,
        ActiveSkill activeSkill
    ) {
        CompileKey compileKey = CompileKey.from(ownerType, ownerId, actionId, activeSkill);
        CompiledAction cached = compiledActionCache.get(compileKey);
        // A hit returns the same CompiledAction instance each time.
        if (cached != null) {
            return cached;
        }
        ActionRecipe recipe = catalog.recipe(ownerType, ownerId, actionId);
        if (recipe == null) {
            // Caching the miss avoids repeated catalog lookups for an action that does not exist
            // under this key.
            CompiledAction missing = CompiledAction.missing(actionId);
            compiledActionCache.put(compileKey, missing);
            return missing;
        }
        // Glyphs apply only when the owner is a player and a skill is given; other owners compile
        // from the recipe alone, even if a skill was passed.
        CompiledAction compiled = CompiledAction.ready(
            actionId,
            ownerType == ActionComponentBalanceConfig.OwnerType.PLAYER && activeSkill != null
                ? ActionRuntimeExecutor.compileWithGlyphs(recipe, activeSkill)
                : ActionRuntimeExecutor.compile(recipe)
        );
        compiledActionCache.put(compileKey, compiled);
        return compiled;
    }

    /**
     * recipeFound tells a missing recipe apart from a found one; a found recipe may still compile
     * to no commands, and hasCommands is false in both cases.
     */
    static final class CompiledAction {
        final String actionId;
        final List<ActionRuntimeCommand> commands;
        final boolean recipeFound;

        private CompiledAction(String actionId, List<ActionRuntimeCommand> commands, boolean recipeFound) {
            this.actionId = actionId;
            // The copy keeps the command list independent of the executor's list.
            this.commands = Collections.unmodifiableList(new ArrayList<>(commands));
            this.recipeFound = recipeFound;
        }

        static CompiledAction ready(String actionId, List<ActionRuntimeCommand> commands) {
            return new CompiledAction(actionId, commands, true);
        }

        static CompiledAction missing(String actionId) {
            return new CompiledAction(actionId, List.of(), false);
        }

        boolean hasCommands() {
            return recipeFound && !commands.isEmpty();
        }

        String summary() {
            if (!recipeFound) {
                return actionId + " missing recipe";
            }
            return actionId + " " + commandTypeCounts();
        }

        /**
         * For example, one telegraph, two projectiles and two attachments give "c5 t1 p2 a2", and
         * zero counts are left out. MOVE_ACTOR and PRESENTATION commands count only toward the c
         * total.
         */
        private String commandTypeCounts() {
            int telegraphs = 0;
            int projectiles = 0;
            int fields = 0;
            int hitboxes = 0;
            int summons = 0;
            int traps = 0;
            int states = 0;
            int statuses = 0;
            int payloads = 0;
            for (ActionRuntimeCommand command : commands) {
                switch (command.type) {
                    case SHOW_TELEGRAPH -> telegraphs++;
                    case SPAWN_PROJECTILE -> projectiles++;
                    case CREATE_FIELD -> fields++;
                    case CREATE_HITBOX -> hitboxes++;
                    case CREATE_SUMMON -> summons++;
                    case CREATE_TRAP -> traps++;
                    case APPLY_STATE -> states++;
                    case APPLY_STATUS -> statuses++;
                    case ATTACH_PAYLOAD -> payloads++;
                    default -> {
                    }
                }
            }
            StringBuilder builder = new StringBuilder("c").append(commands.size());
            appendCount(builder, "t", telegraphs);
            appendCount(builder, "p", projectiles);
            appendCount(builder, "f", fields);
            appendCount(builder, "h", hitboxes);
            appendCount(builder, "m", summons);
            appendCount(builder, "r", traps);
            appendCount(builder, "s", states);
            appendCount(builder, "x", statuses);
            appendCount(builder, "a", payloads);
            return builder.toString();
        }

        private void appendCount(StringBuilder builder, String prefix, int count) {
            if (count <= 0) {
                return;
            }
            builder.append(' ').append(prefix).append(count);
        }
    }

    /**
     * The version number is part of the key, so a skill whose version value differs maps to a
     * different key and is compiled again rather than served from an older entry.
     */
    private record CompileKey(
        ActionComponentBalanceConfig.OwnerType ownerType,
        String ownerId,
        String actionId,
        int activeSkillVersion
    ) {
        static CompileKey from(ActionComponentBalanceConfig.OwnerType ownerType, String ownerId, String actionId, ActiveSkill activeSkill) {
            return new CompileKey(ownerType, ownerId, actionId, MetadataVersionService.activeSkillVersion(activeSkill));
        }
    }

    record ActionRef(ActionComponentBalanceConfig.OwnerType ownerType, String ownerId, String actionId) {
    }
}
