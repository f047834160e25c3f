/*
 * Renders a player build as a multi-line plain-text report. Callers capture the build into a
 * Snapshot, whose compact constructor copies the arrays and route set, so later replacing entries
 * in the caller's arrays does not change the report. format then writes fixed sections for shape
 * and level, colors, resources, combat, dash, gear, unlocked actions, purchased passives and
 * passive routes. appendGear, appendAffix and appendGlyphs fill in the per-item and per-skill
 * detail. Numbers are formatted with Locale.ROOT so the decimal separator does not change with the
 * user's locale.
 */
import java.util.Locale;
import java.util.Set;

final class RunBuildReportFormatter {
    private RunBuildReportFormatter() {
    }

    /** Build data for the report; arrays and routes are copied on storage. */
    record Snapshot(ShapeChoice shape, int level, int red, int green, int blue, int yellow,
                    double maximumShape, double shapeRegen, double maximumColor, double colorRegen,
                    double basicDamage, double criticalChance, double movementSpeed,
                    DashUpgradeChoice dashChoice, GearItem core, GearItem[] peripherals,
                    SkillSlot[] skillSlots, ActiveSkill[] activeSkills, boolean[] unlockedSkills,
                    SkillNode[] skillTree, Set<String> passiveRoutes) {
        /**
         * Null inputs become empty arrays or an empty set, so format can loop without null checks;
         * the copies are shallow, so element objects are shared with the caller.
         */
        Snapshot {
            peripherals = peripherals == null ? new GearItem[0] : peripherals.clone();
            skillSlots = skillSlots == null ? new SkillSlot[0] : skillSlots.clone();
            activeSkills = activeSkills == null ? new ActiveSkill[0] : activeSkills.clone();
            unlockedSkills = unlockedSkills == null ? new boolean[0] : unlockedSkills.clone();
            skillTree = skillTree == null ? new SkillNode[0] : skillTree.clone();
            // Set.copyOf rejects null elements and has no defined iteration order, so the joined
            // route list may come out in any order.
            passiveRoutes = passiveRoutes == null ? Set.of() : Set.copyOf(passiveRoutes);
        }
    }

    static String format(Snapshot snapshot) {
        StringBuilder builder = new StringBuilder("Build\n");
        builder.append("Shape: ").append(snapshot.shape).append("  Level: ").append(snapshot.level).append('\n');
        builder.append(String.format(Locale.ROOT,
                "Colors: red=%d green=%d blue=%d yellow=%d%n",
                snapshot.red, snapshot.green, snapshot.blue, snapshot.yellow));
        builder.append(String.format(Locale.ROOT,
                "Resources: shape=%.0f regen=%.2f/s color=%.0f regen=%.2f/s%n",
                snapshot.maximumShape, snapshot.shapeRegen, snapshot.maximumColor, snapshot.colorRegen));
        builder.append(String.format(Locale.ROOT,
                "Combat: basicDamage=%.2f crit=%.2f%% move=%.2f%n",
                snapshot.basicDamage, snapshot.criticalChance * 100.0, snapshot.movementSpeed));
        builder.append("Dash: ").append(snapshot.dashChoice).append('\n');

        builder.append("Gear:\n");
        appendGear(builder, "Core", snapshot.core);
        for (int index = 0; index < snapshot.peripherals.length; index++) {
            // Slots beyond the PeripheralSlot constants get a numbered label; with five constants,
            // index 5 becomes "Peripheral 6".
            String label = index < PeripheralSlot.values().length
                    ? PeripheralSlot.values()[index].label : "Peripheral " + (index + 1);
            appendGear(builder, label, snapshot.peripherals[index]);
        }

        builder.append("Actions:\n");
        for (int index = 0; index < snapshot.skillSlots.length; index++) {
            SkillSlot slot = snapshot.skillSlots[index];
            // A skill slot is listed only when its index is true in unlockedSkills; if
            // unlockedSkills is shorter, the remaining slots are hidden.
            if (slot == null || index >= snapshot.unlockedSkills.length || !snapshot.unlockedSkills[index]) {
                continue;
            }
            builder.append("  ").append(slot.input).append(' ').append(slot.name);
            if (slot.actionId != null) {
                builder.append(" [").append(slot.actionId.name()).append(']');
            }
            builder.append(" glyphs=");
            // Glyphs come from the ActiveSkill at the same index, or print none when that array is
            // shorter.
            appendGlyphs(builder, index < snapshot.activeSkills.length ? snapshot.activeSkills[index] : null);
            builder.append('\n');
        }

        builder.append("Passives:");
        boolean any = false;
        for (SkillNode node : snapshot.skillTree) {
            if (node == null || !node.purchased) {
                continue;
            }
            any = true;
            // Each purchased node shows its id, or its name when the id is blank, followed by its
            // name.
            builder.append("\n  ").append(node.id.isBlank() ? node.name : node.id)
                .append(" | ").append(node.name);
        }
        // Tracks whether any node was printed, so an empty list ends the header with " none".
        if (!any) {
            builder.append(" none");
        }
        builder.append('\n');
        builder.append("Passive routes: ")
            .append(snapshot.passiveRoutes.isEmpty() ? "none" : String.join(",", snapshot.passiveRoutes))
            .append('\n');
        return builder.toString();
    }

    private static void appendGear(StringBuilder builder, String label, GearItem item) {
        builder.append("  ").append(label).append(": ");
        if (item == null) {
            builder.append("empty\n");
            return;
        }
        builder.append(item.rarity.label).append(' ').append(item.name)
                .append(" ilvl=").append(item.itemLevel);
        builder.append(String.format(Locale.ROOT,
                " stats=R%d/G%d/B%d/Y%d Shape%d Color%d Phys%d Magic%d CDR%.3f Move%.3f",
            item.red, item.green, item.blue, item.yellow, item.maxShape, item.maxColor,
            item.physical, item.magic, item.cooldownReduction, item.movementSpeed));
        appendAffix(builder, "prefix", item.prefix, item.prefixEffect);
        appendAffix(builder, "suffix", item.suffix, item.suffixEffect);
        appendAffix(builder, "etched", item.etchedAffix, item.etchedEffect);
        // Runtime metadata is appended only when its encoded form is not blank.
        String metadata = item.runtimeMetadata().encode();
        if (!metadata.isBlank()) {
            builder.append(" runtime=").append(metadata);
        }
        builder.append('\n');
    }

    private static void appendAffix(StringBuilder builder, String label, String name, String effect) {
        if (name == null || name.isBlank()) {
            return;
        }
        builder.append(' ').append(label).append("={").append(name);
        if (effect != null && !effect.isBlank()) {
            // Newlines in effect text become spaces, which keeps each gear item on one report
            // line.
            builder.append(": ").append(effect.replace('\n', ' '));
        }
        builder.append('}');
    }

    private static void appendGlyphs(StringBuilder builder, ActiveSkill skill) {
        boolean any = false;
        if (skill != null) {
            // Only the first openedGlyphSockets sockets are read.
            for (int socket = 0; socket < skill.openedGlyphSockets; socket++) {
                int modifier = skill.modifierAtSocket(socket);
                // Negative or out-of-range modifier indexes are skipped; sockets holding 2, -1 and
                // 0 print modifiers[2],modifiers[0].
                if (modifier < 0 || modifier >= skill.modifiers.length) {
                    continue;
                }
                if (any) {
                    builder.append(',');
                }
                builder.append(skill.modifiers[modifier]);
                any = true;
            }
        }
        if (!any) {
            builder.append("none");
        }
    }
}
