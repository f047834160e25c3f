/*
 * Describes a playable shape: its selection color, primary-stat values, localization keys, preview
 * lines and the ordered skill templates from which its loadout is built. Each loadout call builds
 * fresh SkillSlot objects from the templates. The slot's position picks its action id and tuning
 * from ActiveSkillBalanceConfig, and each ActiveSkill is then given the same glyph modifier list.
 * Static helpers assemble stat maps and skill templates, and map digits 1–4 to key codes.
 */
import java.awt.Color;
import java.awt.event.KeyEvent;
import java.util.EnumMap;

class ShapeTemplate {
    final ShapeChoice id;
    final Color selectionColor;
    final PrimaryStat rootStat;
    final String passiveRootNameKey;
    final String passiveRootDescriptionKey;
    final String identityTitle;
    final String identityText;
    final boolean barrierBlocksHostileStatuses;
    final String[] combatPreviewKeys;
    final EnumMap<PrimaryStat, Integer> baseStats;
    final SkillTemplate[] skillTemplates;
    final String[][] modifierNames;
    final int[][] miniGearOffsets;

    ShapeTemplate(ShapeChoice id, Color selectionColor, PrimaryStat rootStat, String passiveRootNameKey, String passiveRootDescriptionKey, String identityTitle, String identityText, boolean barrierBlocksHostileStatuses, String[] combatPreviewKeys, EnumMap<PrimaryStat, Integer> baseStats, SkillTemplate[] skillTemplates, String[][] modifierNames, int[][] miniGearOffsets) {
        this.id = id;
        this.selectionColor = selectionColor;
        this.rootStat = rootStat;
        this.passiveRootNameKey = passiveRootNameKey;
        this.passiveRootDescriptionKey = passiveRootDescriptionKey;
        this.identityTitle = identityTitle;
        this.identityText = identityText;
        this.barrierBlocksHostileStatuses = barrierBlocksHostileStatuses;
        this.combatPreviewKeys = combatPreviewKeys;
        this.baseStats = baseStats;
        this.skillTemplates = skillTemplates;
        this.modifierNames = modifierNames;
        this.miniGearOffsets = miniGearOffsets;
    }

    /**
     * A stat missing from the map reads as 0.
     */
    int baseStat(PrimaryStat stat) {
        return this.baseStats.getOrDefault(stat, 0);
    }

    /**
     * Returns a new array on each call. Template order matters, because each index is passed on as
     * the slot index used for the balance lookups.
     */
    SkillSlot[] createSkillLoadout() {
        SkillSlot[] skills = new SkillSlot[this.skillTemplates.length];
        for (int i = 0; i < this.skillTemplates.length; ++i) {
            skills[i] = this.skillTemplates[i].create(this.id, i);
        }
        return skills;
    }

    /**
     * Rebuilds the loadout and keeps only each slot's translated name and description, pairing
     * them with that slot's modifier details.
     */
    ActiveSkill[] createActiveSkills() {
        SkillSlot[] loadout = this.createSkillLoadout();
        ActiveSkill[] skills = new ActiveSkill[loadout.length];
        for (int i = 0; i < loadout.length; ++i) {
            skills[i] = new ActiveSkill(loadout[i].name, loadout[i].description, this.modifierDetailsFor(i));
        }
        return skills;
    }

    /**
     * The index is not consulted, so every slot is offered the same list of implemented glyph
     * names.
     */
    String[] modifiersFor(int index) {
        return ActionGlyphEffectRegistry.implementedGlyphNames();
    }

    ActiveSkillModifier[] modifierDetailsFor(int index) {
        String[] names = this.modifiersFor(index);
        ActiveSkillModifier[] modifiers = new ActiveSkillModifier[names.length];
        for (int glyphIndex = 0; glyphIndex < names.length; ++glyphIndex) {
            // Each glyph's position in the name list is passed as the third constructor argument.
            modifiers[glyphIndex] = new ActiveSkillModifier(names[glyphIndex], 1, glyphIndex, 0, -1);
        }
        return modifiers;
    }

    String[] combatPreviewLines() {
        String[] lines = new String[this.combatPreviewKeys.length];
        for (int i = 0; i < this.combatPreviewKeys.length; ++i) {
            // Keys are translated on every call, so the lines follow the current language.
            lines[i] = Text.t(this.combatPreviewKeys[i]);
        }
        return lines;
    }

    /**
     * Fills all four primary stats, so baseStat never falls back to 0 for a map built here.
     */
    static EnumMap<PrimaryStat, Integer> stats(int red, int green, int blue, int yellow) {
        EnumMap<PrimaryStat, Integer> stats = new EnumMap(PrimaryStat.class);
        stats.put(PrimaryStat.RED, red);
        stats.put(PrimaryStat.GREEN, green);
        stats.put(PrimaryStat.BLUE, blue);
        stats.put(PrimaryStat.YELLOW, yellow);
        return stats;
    }

    static SkillTemplate skill(String input, String nameKey, String descriptionKey, Color color, int key, double cost, int cooldownFrames) {
        return new SkillTemplate(input, nameKey, descriptionKey, color, key, cost, cooldownFrames);
    }

    static SkillTemplate mouseSkill(String input, String nameKey, String descriptionKey, Color color, int slot, double cost, int cooldownFrames) {
        // Mouse and key variants build identical templates; the slot number is stored unchanged as
        // the template's key code.
        return ShapeTemplate.skill(input, nameKey, descriptionKey, color, slot, cost, cooldownFrames);
    }

    static SkillTemplate keySkill(String input, String nameKey, String descriptionKey, Color color, int slot, double cost, int cooldownFrames) {
        return ShapeTemplate.skill(input, nameKey, descriptionKey, color, slot, cost, cooldownFrames);
    }

    /**
     * Returns the digit-row key code for 1–4 and 0 for any other number.
     */
    static int keyForNumber(int number) {
        return switch (number) {
            case 1 -> KeyEvent.VK_1;
            case 2 -> KeyEvent.VK_2;
            case 3 -> KeyEvent.VK_3;
            case 4 -> KeyEvent.VK_4;
            default -> 0;
        };
    }

    /**
     * Holds the input label, localization keys, color and key code of one skill.
     */
    static class SkillTemplate {
        final String input;
        final String nameKey;
        final String descriptionKey;
        final Color color;
        final int keyCode;
        final double colorCost;
        final int cooldownFrames;

        SkillTemplate(String input, String nameKey, String descriptionKey, Color color, int keyCode, double colorCost, int cooldownFrames) {
            this.input = input;
            this.nameKey = nameKey;
            this.descriptionKey = descriptionKey;
            this.color = color;
            this.keyCode = keyCode;
            this.colorCost = colorCost;
            this.cooldownFrames = cooldownFrames;
        }

        /**
         * The slot's action id, color cost and cooldown all come from the balance tuning for this
         * shape and slot index, while the name and description are translated when the slot is
         * created.
         */
        SkillSlot create(ShapeChoice shape, int slotIndex) {
            ActiveSkillBalanceConfig.ActiveSkillId actionId = ActiveSkillBalanceConfig.actionIdForSlot(shape, slotIndex);
            ActiveSkillBalanceConfig.SkillTuning tuning = ActiveSkillBalanceConfig.skill(shape, slotIndex);
            return new SkillSlot(this.input, Text.t(this.nameKey), Text.t(this.descriptionKey), actionId, this.color, this.keyCode, tuning.colorCost, tuning.cooldownFrames);
        }
    }
}
