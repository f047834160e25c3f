/*
 * Restores skill-tree purchases and active-action state from comma-separated save strings, reading
 * and writing through Source. Each restore method parses its own string and skips blank,
 * malformed, non-numeric or out-of-range entries instead of failing. Modifier, socket and
 * placement entries address actions by array index, so their meaning depends on whether
 * restoreActiveActionOrder has already reordered the arrays. Placements apply only to modifiers
 * already unlocked, which restoreActiveModifiers sets.
 */
import java.util.HashSet;
import java.util.Set;

/** Validates and restores saved progression data through a {@link Source}. */
final class ProgressionLoadService {
    interface Source {
        ShapeChoice selectedShape();
        SkillNode[] skillTree();
        void refreshPassiveModuleActivations();
        SkillSlot[] skillSlots();
        void setSkillSlots(SkillSlot[] skillSlots);
        ActiveSkill[] activeSkills();
        void setActiveSkills(ActiveSkill[] activeSkills);
        int selectedActiveSkill();
        void setSelectedActiveSkill(int selectedActiveSkill);
        int activeGlyphSocketCount(int actionIndex);
    }

    /**
     * serialized must be non-null. The selected shape's root node, such as SQUARE.root for a shape
     * named SQUARE, counts as purchased even when absent from the string.
     */
    void restorePurchasedPassives(String serialized, Source source) {
        Set<String> restored = new HashSet<>();
        for (String id : serialized.split(",")) {
            if (!id.isBlank()) restored.add(id.trim());
        }
        restored.add(source.selectedShape().name() + ".root");

        // Every tree node is overwritten, so an unlisted node loses an earlier purchase;
        // activations are refreshed only after all flags are set.
        for (SkillNode node : source.skillTree()) {
            node.purchased = restored.contains(node.id);
        }
        source.refreshPassiveModuleActivations();
    }

    /**
     * Entries are action:modifier index pairs, and serialized must be non-null; this method only
     * sets unlock flags and never clears them.
     */
    void restoreActiveModifiers(String serialized, Source source) {
        ActiveSkill[] actions = source.activeSkills();
        for (String raw : serialized.split(",")) {
            if (raw.isBlank()) continue;
            String[] parts = raw.split(":");
            if (parts.length != 2) continue;
            try {
                int actionIndex = Integer.parseInt(parts[0]);
                int modifierIndex = Integer.parseInt(parts[1]);
                if (actionIndex < 0 || actionIndex >= actions.length) continue;
                if (modifierIndex < 0 || modifierIndex >= actions[actionIndex].unlockedModifiers.length) continue;
                // The metadata version is bumped only on an actual change, so a repeated entry
                // does not bump it twice.
                if (!actions[actionIndex].unlockedModifiers[modifierIndex]) {
                    actions[actionIndex].unlockedModifiers[modifierIndex] = true;
                    actions[actionIndex].bumpMetadataVersion();
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    void restoreActiveActionOrder(String serialized, Source source) {
        SkillSlot[] slots = source.skillSlots();
        ActiveSkill[] actions = source.activeSkills();
        // Nothing changes when the saved order is empty or the slot and action arrays differ in
        // length, because the two arrays must stay paired index by index.
        if (serialized == null || serialized.isBlank() || slots.length != actions.length) return;

        SkillSlot[] orderedSlots = new SkillSlot[slots.length];
        ActiveSkill[] orderedActions = new ActiveSkill[actions.length];
        boolean[] used = new boolean[slots.length];
        int copied = 0;
        for (String raw : serialized.split(",")) {
            // Slots already placed are marked in used, so a duplicate id in the save matches
            // nothing and is skipped.
            int source_index = activeActionIndexById(raw.trim(), used, slots);
            if (source_index < 0) continue;
            orderedSlots[copied] = slots[source_index];
            orderedActions[copied] = actions[source_index];
            used[source_index] = true;
            if (++copied >= orderedSlots.length) break;
        }
        // Append the actions not named in the saved order, in their current order.
        for (int index = 0; index < slots.length && copied < orderedSlots.length; index++) {
            if (used[index]) continue;
            orderedSlots[copied] = slots[index];
            orderedActions[copied++] = actions[index];
        }
        // With slots A, B, C and the saved order 'C,A', the first loop yields C, A and the append
        // loop adds B, giving C, A, B. Slots and actions are replaced together. The selected index
        // keeps its number, clamped into range, rather than following a moved action; empty arrays
        // leave it at 0.
        if (copied == orderedSlots.length) {
            source.setSkillSlots(orderedSlots);
            source.setActiveSkills(orderedActions);
            source.setSelectedActiveSkill(Math.max(0,
                    Math.min(source.selectedActiveSkill(), orderedActions.length - 1)));
        }
    }

    void restoreActiveGlyphSockets(String serialized, Source source) {
        if (serialized == null || serialized.isBlank()) return;
        ActiveSkill[] actions = source.activeSkills();
        for (String raw : serialized.split(",")) {
            if (raw.isBlank()) continue;
            String[] parts = raw.split(":");
            if (parts.length != 2) continue;
            try {
                int actionIndex = Integer.parseInt(parts[0]);
                // With modifiers.length 5, a stored 9 becomes 5 and a value below the free count
                // becomes the free count; if the free count exceeds modifiers.length, the free
                // count wins.
                int stored = Integer.parseInt(parts[1]);
                if (actionIndex < 0 || actionIndex >= actions.length) continue;
                ActiveSkill action = actions[actionIndex];
                // Never below the free socket count, never above the modifier count.
                action.setOpenedGlyphSockets(Math.max(ActionGlyphEffectRegistry.freeSocketCount(),
                        Math.min(action.modifiers.length, stored)));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    void restoreActiveGlyphPlacements(String serialized, Source source) {
        if (serialized == null || serialized.isBlank()) return;
        ActiveSkill[] actions = source.activeSkills();
        // Existing placements are cleared only for a non-blank save, so a blank string leaves them
        // unchanged.
        for (ActiveSkill action : actions) action.clearGlyphSocketModifiers();
        for (String raw : serialized.split(",")) {
            if (raw.isBlank()) continue;
            String[] parts = raw.split(":");
            if (parts.length != 3) continue;
            try {
                int actionIndex = Integer.parseInt(parts[0]);
                int socketIndex = Integer.parseInt(parts[1]);
                int modifierIndex = Integer.parseInt(parts[2]);
                if (actionIndex < 0 || actionIndex >= actions.length) continue;
                ActiveSkill action = actions[actionIndex];
                // A socket must fit both the action's array and the count the source reports for
                // that action, and the modifier must already be unlocked.
                if (socketIndex < 0 || socketIndex >= action.glyphSocketModifiers.length
                        || socketIndex >= source.activeGlyphSocketCount(actionIndex)) continue;
                if (modifierIndex < 0 || modifierIndex >= action.unlockedModifiers.length
                        || !action.unlockedModifiers[modifierIndex]) continue;
                action.assignModifierToSocket(modifierIndex, socketIndex);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Returns the first unused slot whose action id name equals the canonical form of the saved
     * id, or -1 for a blank or unmatched id.
     */
    private int activeActionIndexById(String id, boolean[] used, SkillSlot[] slots) {
        if (id == null || id.isBlank()) return -1;
        // Match against the canonical enum name of the stored id.
        String canonicalId = ActiveSkillBalanceConfig.ActiveSkillId.canonicalId(id);
        for (int index = 0; index < slots.length; index++) {
            if (used[index] || slots[index] == null || slots[index].actionId == null) continue;
            if (slots[index].actionId.name().equals(canonicalId)) return index;
        }
        return -1;
    }
}
