/*
 * Builds one skill per shared technique from the catalog, each with the same set of implemented
 * glyphs, and keeps it in a one-element slot array keyed by technique. Callers read the skill to
 * compile runtime commands, total spent points or list etched glyphs. The etched state can be
 * saved to a string with encode and loaded back with restore. restore calls clear first, so any
 * technique missing from the saved string returns to its default sockets.
 */
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

final class SharedTechniqueGlyphLoadout {
    static final String OWNER_ID = "SHARED";

    /**
     * Each value is a one-element array, matching the slot-array shape that controller code and
     * spentPoints take; only index 0 is ever read.
     */
    private final EnumMap<SharedTechniqueCatalog.Id, ActiveSkill[]> skills = new EnumMap<>(SharedTechniqueCatalog.Id.class);

    SharedTechniqueGlyphLoadout() {
        for (SharedTechniqueCatalog.Id id : SharedTechniqueCatalog.Id.values()) {
            SharedTechniqueCatalog.Profile profile = SharedTechniqueCatalog.current().profile(id);
            // A fresh modifier array is made for each technique, so glyph state is not shared
            // between techniques.
            ActiveSkillModifier[] glyphs = modifierDetails();
            ActiveSkill skill = new ActiveSkill(Text.t(profile.nameKey()), Text.t(profile.descriptionKey()), glyphs);
            skills.put(id, new ActiveSkill[] { skill });
        }
    }

    ActiveSkill skill(SharedTechniqueCatalog.Id technique) {
        ActiveSkill[] slots = skills.get(technique);
        // Returns null for a technique with no entry, and callers treat that as having nothing to
        // compile or list.
        return slots == null || slots.length == 0 ? null : slots[0];
    }

    ActiveSkill[] controllerSkills(SharedTechniqueCatalog.Id technique) {
        ActiveSkill[] slots = skills.get(technique);
        return slots == null ? new ActiveSkill[0] : slots;
    }

    List<ActionRuntimeCommand> baseCommands(ActionRuntimeGameSystem runtime, SharedTechniqueCatalog.Id technique) {
        if (runtime == null || technique == null) return List.of();
        // A null skill compiles the recipe without any glyph changes; compiledCommands passes the
        // loadout skill instead.
        ActionRuntimeGameSystem.CompiledAction compiled = runtime.compilePlayerAction(OWNER_ID, technique.name(), null);
        return compiled.recipeFound ? compiled.commands : List.of();
    }

    List<ActionRuntimeCommand> compiledCommands(ActionRuntimeGameSystem runtime,
            SharedTechniqueCatalog.Id technique) {
        ActiveSkill skill = skill(technique);
        if (runtime == null || technique == null || skill == null) return List.of();
        ActionRuntimeGameSystem.CompiledAction compiled =
                runtime.compilePlayerAction(OWNER_ID, technique.name(), skill);
        return compiled.recipeFound ? compiled.commands : List.of();
    }

    int spentPoints() {
        int spent = 0;
        // Sums the controller's count over each technique's slot array.
        for (ActiveSkill[] slots : skills.values()) spent += ActiveGlyphController.spentPoints(slots);
        return spent;
    }

    List<String> etchedGlyphs(SharedTechniqueCatalog.Id technique) {
        ActiveSkill skill = skill(technique);
        if (skill == null) return List.of();
        ArrayList<String> result = new ArrayList<>();
        for (int socket = 0; socket < skill.glyphSocketModifiers.length; socket++) {
            int glyph = skill.modifierAtSocket(socket);
            // Skips sockets that are empty, out of range or holding a glyph that is not unlocked;
            // encode applies the same filter.
            if (glyph < 0 || glyph >= skill.modifiers.length || !skill.unlockedModifiers[glyph]) continue;
            result.add(skill.modifiers[glyph]);
        }
        return List.copyOf(result);
    }

    void clear() {
        for (ActiveSkill[] slots : skills.values()) {
            if (slots == null || slots.length == 0) continue;
            ActiveSkill skill = slots[0];
            for (int i = 0; i < skill.unlockedModifiers.length; i++) skill.unlockedModifiers[i] = false;
            skill.clearGlyphSocketModifiers();
            // Opened sockets go back to the free-socket count, capped by the number of glyphs this
            // skill has.
            skill.setOpenedGlyphSockets(Math.min(ActionGlyphEffectRegistry.freeSocketCount(), skill.modifiers.length));
            skill.bumpMetadataVersion();
        }
    }

    // Format: ID~openedSockets~socket=glyph;socket=glyph, techniques separated by '|'.
    String encode() {
        // For example, a technique with 2 opened sockets and one glyph in socket 0 gives
        // "NAME~2~0=glyphName".
        StringBuilder result = new StringBuilder();
        for (SharedTechniqueCatalog.Id technique : SharedTechniqueCatalog.Id.values()) {
            ActiveSkill skill = skill(technique);
            if (skill == null) continue;
            if (!result.isEmpty()) result.append('|');
            result.append(technique.name()).append('~').append(skill.openedGlyphSockets).append('~');
            boolean first = true;
            for (int socket = 0; socket < skill.glyphSocketModifiers.length; socket++) {
                int glyph = skill.modifierAtSocket(socket);
                if (glyph < 0 || glyph >= skill.modifiers.length || !skill.unlockedModifiers[glyph]) continue;
                if (!first) result.append(';');
                first = false;
                result.append(socket).append('=').append(skill.modifiers[glyph]);
            }
        }
        return result.toString();
    }

    void restore(String encoded) {
        clear();
        if (encoded == null || encoded.isBlank()) return;
        for (String chunk : encoded.split("\\|")) {
            // The -1 limit keeps a trailing empty field, so "NAME~2~" still has three fields when
            // no glyph is etched.
            String[] fields = chunk.split("~", -1);
            if (fields.length != 3) continue;
            SharedTechniqueCatalog.Id technique;
            try {
                technique = SharedTechniqueCatalog.Id.valueOf(fields[0]);
            } catch (RuntimeException ignored) {
                continue;
            }
            ActiveSkill skill = skill(technique);
            if (skill == null) continue;
            try {
                // The saved count is first capped at the glyph count and then raised to at least
                // the free-socket count; if the number does not parse, the count set by clear
                // stays.
                skill.setOpenedGlyphSockets(Math.max(ActionGlyphEffectRegistry.freeSocketCount(),
                        Math.min(skill.modifiers.length, Integer.parseInt(fields[1]))));
            } catch (RuntimeException ignored) {
            }
            for (String glyphField : fields[2].split(";")) {
                String[] pair = glyphField.split("=", 2);
                if (pair.length != 2) continue;
                try {
                    int socket = Integer.parseInt(pair[0]);
                    // Glyphs are matched by name rather than index, so a name that is no longer in
                    // the registry is dropped.
                    int glyph = modifierIndex(skill, pair[1]);
                    if (glyph >= 0) skill.assignModifierToSocket(glyph, socket);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    private static int modifierIndex(ActiveSkill skill, String name) {
        for (int i = 0; i < skill.modifiers.length; i++) if (skill.modifiers[i].equals(name)) return i;
        return -1;
    }

    private static ActiveSkillModifier[] modifierDetails() {
        String[] values = ActionGlyphEffectRegistry.implementedGlyphNames();
        ActiveSkillModifier[] result = new ActiveSkillModifier[values.length];
        // Position i in the registry order becomes the modifier index that sockets store.
        for (int i = 0; i < values.length; i++) result[i] = new ActiveSkillModifier(values[i], 1, i, 0, -1);
        return result;
    }
}
