/*
 * Caches, per player loadout, the APPLY_STATE commands that each action slot compiles to, and
 * answers lookups over them by trigger, by parameter value, by effect id, and for the first
 * state-only slot. Every query calls refresh first. Refresh hashes the current loadout from the
 * Source and, only when that signature changes, recompiles every slot and empties the three lookup
 * caches. Lookup results are built lazily from the per-slot lists and kept until the next
 * signature change, so cached answers are only as current as the loadout fields the signature
 * reads.
 */
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ActiveActionSemanticIndex {
    interface Source {
        int slotCount();

        boolean slotUnlocked(int index);

        ActiveSkillBalanceConfig.ActiveSkillId actionId(int index);

        ActiveSkill activeSkill(int index);

        ShapeChoice selectedShape();

        ActionRuntimeGameSystem runtime();
    }

    /**
     * Compiled view of one slot: its APPLY_STATE commands in compile order, and whether the slot
     * counts as state-only (it has state commands and no immediate entity command).
     */
    private record SlotSemantics(
        List<ActionRuntimeCommand> stateCommands,
        boolean stateOnly
    ) {}

    /**
     * Long.MIN_VALUE marks the index as never built, so the first query normally triggers a full
     * rebuild.
     */
    private long loadoutSignature = Long.MIN_VALUE;
    /**
     * After each rebuild this list and stateOnlyBySlot hold one entry per slot at the same
     * indexes; they are always replaced together.
     */
    private List<List<ActionRuntimeCommand>> stateCommandsBySlot = List.of();
    private List<Boolean> stateOnlyBySlot = List.of();
    /**
     * The lookup caches below are filled on demand and cleared whenever refresh rebuilds the slot
     * lists.
     */
    private final Map<String, List<ActionRuntimeCommand>> commandsByTrigger = new LinkedHashMap<>();
    private final Map<String, Map<String, List<ActionRuntimeCommand>>> commandsByParameter = new LinkedHashMap<>();
    /**
     * A stored null records that no command carries that effect, so repeated misses skip the scan.
     */
    private final Map<String, ActionRuntimeCommand> commandByEffect = new LinkedHashMap<>();

    /**
     * Returns the APPLY_STATE commands whose trigger equals the argument, ordered by slot and then
     * by compile order, taken from every compiled slot whether state-only or not; a null or blank
     * trigger returns empty without refreshing.
     */
    List<ActionRuntimeCommand> commandsForTrigger(Source source, String trigger) {
        if (trigger == null || trigger.isBlank()) {
            return List.of();
        }
        refresh(source);
        List<ActionRuntimeCommand> cached = commandsByTrigger.get(trigger);
        if (cached != null) {
            return cached;
        }
        List<ActionRuntimeCommand> semanticCommands = new ArrayList<>();
        for (List<ActionRuntimeCommand> stateCommands : stateCommandsBySlot) {
            for (ActionRuntimeCommand command : stateCommands) {
                if (trigger.equals(command.trigger)) {
                    semanticCommands.add(command);
                }
            }
        }
        // The immutable copy is what gets cached, so no caller can alter the answer later callers
        // receive.
        List<ActionRuntimeCommand> result = List.copyOf(semanticCommands);
        commandsByTrigger.put(trigger, result);
        return result;
    }

    /**
     * Uses the same scheme as commandsForTrigger, but matches commands whose parameter map holds
     * exactly this value under this key, cached in a two-level map keyed by key and then by value.
     */
    List<ActionRuntimeCommand> commandsForParameter(Source source, String key, String value) {
        if (key == null || key.isBlank() || value == null || value.isBlank()) {
            return List.of();
        }
        refresh(source);
        // The inner map for a key is created on first use even when nothing matches; it is dropped
        // with the other caches on rebuild.
        Map<String, List<ActionRuntimeCommand>> byValue = commandsByParameter.computeIfAbsent(key, ignored -> new LinkedHashMap<>());
        List<ActionRuntimeCommand> cached = byValue.get(value);
        if (cached != null) {
            return cached;
        }
        List<ActionRuntimeCommand> semanticCommands = new ArrayList<>();
        for (List<ActionRuntimeCommand> stateCommands : stateCommandsBySlot) {
            for (ActionRuntimeCommand command : stateCommands) {
                if (value.equals(command.parameters().get(key))) {
                    semanticCommands.add(command);
                }
            }
        }
        List<ActionRuntimeCommand> result = List.copyOf(semanticCommands);
        byValue.put(value, result);
        return result;
    }

    /**
     * Returns the first command, in slot order, whose "effect" parameter equals effectId, or null
     * when there is none.
     */
    ActionRuntimeCommand commandForEffect(Source source, String effectId) {
        if (effectId == null || effectId.isBlank()) {
            return null;
        }
        refresh(source);
        // containsKey rather than a null check on get, so a cached miss is returned without
        // rescanning.
        if (commandByEffect.containsKey(effectId)) {
            return commandByEffect.get(effectId);
        }
        for (List<ActionRuntimeCommand> stateCommands : stateCommandsBySlot) {
            for (ActionRuntimeCommand command : stateCommands) {
                if (effectId.equals(command.parameters().get("effect"))) {
                    commandByEffect.put(effectId, command);
                    return command;
                }
            }
        }
        commandByEffect.put(effectId, null);
        return null;
    }

    /**
     * Returns the first command of the lowest-index state-only slot; a slot with state commands
     * but also an immediate entity command is passed over.
     */
    ActionRuntimeCommand firstStateCommand(Source source) {
        refresh(source);
        for (int index = 0; index < stateCommandsBySlot.size(); index++) {
            List<ActionRuntimeCommand> commands = stateCommandsBySlot.get(index);
            if (stateOnlyBySlot.get(index) && !commands.isEmpty()) {
                return commands.getFirst();
            }
        }
        return null;
    }

    /**
     * Per-slot variant that returns null for an out-of-range index, for a slot that is not
     * state-only, or for a slot with no commands.
     */
    ActionRuntimeCommand firstStateCommand(Source source, int index) {
        refresh(source);
        if (index < 0 || index >= stateCommandsBySlot.size()) {
            return null;
        }
        if (!stateOnlyBySlot.get(index)) {
            return null;
        }
        List<ActionRuntimeCommand> commands = stateCommandsBySlot.get(index);
        return commands.isEmpty() ? null : commands.getFirst();
    }

    /**
     * Returns the action id of the same slot that firstStateCommand(source) picks, read back from
     * the source.
     */
    ActiveSkillBalanceConfig.ActiveSkillId firstStateActionId(Source source) {
        refresh(source);
        for (int index = 0; index < stateCommandsBySlot.size(); index++) {
            if (stateOnlyBySlot.get(index) && !stateCommandsBySlot.get(index).isEmpty()) {
                return source.actionId(index);
            }
        }
        return null;
    }

    /**
     * Returns at once when the signature matches; otherwise it clears every lookup cache before
     * rebuilding, so no list cached for the old loadout survives.
     */
    private void refresh(Source source) {
        long signature = loadoutSignature(source);
        if (loadoutSignature == signature) {
            return;
        }
        loadoutSignature = signature;
        commandsByTrigger.clear();
        commandsByParameter.clear();
        commandByEffect.clear();

        List<List<ActionRuntimeCommand>> slotStateCommands = new ArrayList<>(source.slotCount());
        List<Boolean> slotStateOnly = new ArrayList<>(source.slotCount());
        for (int index = 0; index < source.slotCount(); index++) {
            SlotSemantics semantics = compileSlotSemantics(source, index);
            slotStateCommands.add(semantics.stateCommands());
            slotStateOnly.add(semantics.stateOnly());
        }
        // The new lists replace the old ones only after every slot has compiled.
        stateCommandsBySlot = List.copyOf(slotStateCommands);
        stateOnlyBySlot = List.copyOf(slotStateOnly);
    }

    /**
     * A slot that is locked, empty, or holds an action for a shape other than the selected one
     * yields no commands and is never state-only.
     */
    private SlotSemantics compileSlotSemantics(Source source, int index) {
        ActiveSkillBalanceConfig.ActiveSkillId actionId = source.actionId(index);
        if (!source.slotUnlocked(index) || actionId == null || actionId.shape != source.selectedShape()) {
            return new SlotSemantics(List.of(), false);
        }
        try {
            ActionRuntimeGameSystem.CompiledAction compiled =
                source.runtime().compilePlayerAction(actionId, source.activeSkill(index));
            List<ActionRuntimeCommand> stateCommands = new ArrayList<>();
            for (ActionRuntimeCommand command : compiled.commands) {
                if (command.type == ActionRuntimeCommand.Type.APPLY_STATE) {
                    stateCommands.add(command);
                }
            }
            // For example, a slot compiling to one APPLY_STATE plus a command that
            // SemanticActionEntityFactory treats as an immediate entity keeps its state command
            // for trigger lookups but is skipped by firstStateCommand.
            return new SlotSemantics(
                List.copyOf(stateCommands),
                !stateCommands.isEmpty() && !SemanticActionEntityFactory.hasImmediateEntityCommand(compiled.commands)
            );
        } catch (RuntimeException ignored) {
            // A slot whose action fails to compile contributes no state commands.
            return new SlotSemantics(List.of(), false);
        }
    }

    /**
     * Folds in the runtime identity, the selected shape, the slot count, and for each slot its
     * unlock flag, action ordinal and active-skill metadata version. A null shape or action
     * contributes -1 so it differs from ordinal 0. For example, unlocking a slot changes its mixed
     * flag from 0 to 1, which changes the signature so the next query rebuilds.
     */
    private long loadoutSignature(Source source) {
        long signature = -3750763034362895579L;
        signature = mix(signature, System.identityHashCode(source.runtime()));
        signature = mix(signature, source.selectedShape() == null ? -1L : source.selectedShape().ordinal());
        signature = mix(signature, source.slotCount());
        for (int index = 0; index < source.slotCount(); index++) {
            ActiveSkillBalanceConfig.ActiveSkillId actionId = source.actionId(index);
            signature = mix(signature, source.slotUnlocked(index) ? 1L : 0L);
            signature = mix(signature, actionId == null ? -1L : actionId.ordinal());
            signature = mix(signature, MetadataVersionService.activeSkillVersion(source.activeSkill(index)));
        }
        return signature;
    }

    /**
     * XORs the value in and then multiplies by a fixed odd constant, so the same inputs in a
     * different order give a different result.
     */
    private long mix(long signature, long value) {
        return (signature ^ value) * 1099511628211L;
    }
}
