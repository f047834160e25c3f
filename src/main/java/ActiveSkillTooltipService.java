/*
 * Builds tooltip strings for locked and unlocked active skills, their modifier glyphs, the Dash
 * action and its level 10 upgrades. Callers fill one of the nested model objects and pass it to
 * the matching tooltip method. The result is newline-separated text in which some lines start with
 * markers such as @divider|, @metric| and @modchips|, and tag lines come from ChipService.tagLine.
 * The private state-line helpers test their conditions in a fixed order and return the first
 * match, so that order decides which message wins when several conditions hold.
 */
import java.util.List;

final class ActiveSkillTooltipService {
    /**
     * Plain holder for one skill tooltip; the lists are kept by reference exactly as passed in.
     */
    static final class SkillTooltipModel {
        final SkillSlot slot;
        final String input;
        final boolean unlocked;
        final int unlockLevel;
        final boolean showDetails;
        final List<String> tags;
        final List<String> modifierChips;
        final List<String> metricLines;
        final String dataLine;
        final String description;
        final String scalingLine;

        SkillTooltipModel(SkillSlot slot, String input, boolean unlocked, int unlockLevel, boolean showDetails,
                          List<String> tags, List<String> modifierChips, List<String> metricLines,
                          String dataLine, String description, String scalingLine) {
            this.slot = slot;
            this.input = input;
            this.unlocked = unlocked;
            this.unlockLevel = unlockLevel;
            this.showDetails = showDetails;
            this.tags = tags;
            this.modifierChips = modifierChips;
            this.metricLines = metricLines;
            this.dataLine = dataLine;
            this.description = description;
            this.scalingLine = scalingLine;
        }
    }

    /**
     * Inputs for modifierStateLine and modifierTooltip; the investment and socket counts decide
     * which status message appears.
     */
    static final class ModifierTooltipModel {
        final SkillSlot slot;
        final String modifier;
        final String description;
        final boolean skillUnlocked;
        final boolean modifierUnlocked;
        final int unlockLevel;
        final int requiredInvestment;
        final int currentInvestment;
        final int availablePoints;
        final int openSockets;
        final boolean prerequisiteMet;
        final boolean implemented;
        final List<String> tags;

        ModifierTooltipModel(SkillSlot slot, String modifier, String description, boolean skillUnlocked, boolean modifierUnlocked,
                             int unlockLevel, int requiredInvestment, int currentInvestment, int availablePoints, int openSockets,
                             boolean prerequisiteMet, boolean implemented, List<String> tags) {
            this.slot = slot;
            this.modifier = modifier;
            this.description = description;
            this.skillUnlocked = skillUnlocked;
            this.modifierUnlocked = modifierUnlocked;
            this.unlockLevel = unlockLevel;
            this.requiredInvestment = requiredInvestment;
            this.currentInvestment = currentInvestment;
            this.availablePoints = availablePoints;
            this.openSockets = openSockets;
            this.prerequisiteMet = prerequisiteMet;
            this.implemented = implemented;
            this.tags = tags;
        }
    }

    /**
     * A cooldownSeconds above zero means Dash is still recharging; zero or below reads as ready.
     */
    static final class DashSkillTooltipModel {
        final String keyText;
        final double cooldownSeconds;
        final DashUpgradeChoice choice;

        DashSkillTooltipModel(String keyText, double cooldownSeconds, DashUpgradeChoice choice) {
            this.keyText = keyText;
            this.cooldownSeconds = cooldownSeconds;
            this.choice = choice;
        }
    }

    /**
     * selectedChoice is NONE when no upgrade is etched yet; level is compared against unlockLevel
     * before anything else.
     */
    static final class DashUpgradeTooltipModel {
        final DashUpgradeChoice choice;
        final DashUpgradeChoice selectedChoice;
        final int level;
        final int unlockLevel;

        DashUpgradeTooltipModel(DashUpgradeChoice choice, DashUpgradeChoice selectedChoice, int level, int unlockLevel) {
            this.choice = choice;
            this.selectedChoice = selectedChoice;
            this.level = level;
            this.unlockLevel = unlockLevel;
        }
    }

    private ActiveSkillTooltipService() {
    }

    static String skillTooltip(SkillTooltipModel model) {
        // A locked skill shows only its header, unlock level and description; numbers, glyphs and
        // tags are left out.
        if (!model.unlocked) {
            return model.input + " " + model.slot.name + "\n" + "Locked" + "\n" + "Unlocks at level " + model.unlockLevel + "." + "\n\n" + "Description" + "\n" + model.description;
        }
        String tags = skillTagLine(model.tags);
        // Each metric line begins with its own newline, so nothing is needed between the Numbers
        // divider and the first metric.
        String tooltip = model.input + " " + model.slot.name + "\n"
                + model.description + "\n"
                + "@divider|" + "Numbers"
                + metricLines(model.metricLines)
                + scalingMetricLine(model.scalingLine) + "\n"
                + "@divider|Action Glyphs" + "\n"
                + modChipLine(model.modifierChips) + "\n"
                + "@divider|" + (model.showDetails ? "Tags" : "Hold Ctrl for tags");
        // Tags are appended only when details are shown; otherwise the divider label asks the
        // player to hold Ctrl instead.
        return tooltip + (model.showDetails ? "\n" + tags : "");
    }

    static String modifierTooltip(ModifierTooltipModel model) {
        // While the whole skill is locked, the modifier's description and status are hidden.
        if (!model.skillUnlocked) {
            return model.modifier + "\n" + "Locked until " + model.slot.name + " unlocks at level " + model.unlockLevel + ".";
        }
        String state = modifierStateLine(model);
        // An empty tag list drops the Tags section entirely; tags must not be null, because
        // isEmpty is called on it.
        String tags = model.tags.isEmpty() ? "" : "\n@divider|Tags\n" + skillTagLine(model.tags);
        return model.modifier + "\n" + model.description + "\n@divider|Status\n" + state + tags;
    }

    static String futureSkillTooltip() {
        return "Locked Action Branch" + "\n"
                + "Connected socket" + "\n"
                + "Invest in the linked action to reveal this branch.";
    }

    static String dashSkillTooltip(DashSkillTooltipModel model) {
        // Formats to one decimal place, so 2.46 seconds reads "2.5 sec remaining".
        String cooldown = model.cooldownSeconds > 0
                ? String.format("Cooldown: %.1f sec remaining.", model.cooldownSeconds)
                : "Ready.";
        String upgrade = model.choice == DashUpgradeChoice.NONE
                ? "Choose a level 10 path to tune Dash."
                : "Level 10: " + model.choice.label() + ".";
        return "Dash" + "\n"
                + "Key: " + model.keyText + "\n"
                + "A short collision-aware movement burst with brief invulnerability.\n"
                + cooldown + "\n"
                + upgrade;
    }

    static String dashUpgradeTooltip(DashUpgradeTooltipModel model) {
        String state = dashUpgradeState(model);
        return model.choice.label() + "\n"
                + "Level 10 Dash Upgrade" + "\n"
                + model.choice.description() + "\n"
                + state;
    }

    static String modifierRowPrefix(boolean unlocked, boolean skillUnlocked, boolean prerequisiteMet, boolean waitingOnPreviousModifier) {
        if (unlocked) {
            return Text.t("active.modifier.on");
        }
        // The buy prefix appears only when the skill is unlocked and the row is not waiting; every other
        // locked case shows the locked prefix.
        if (skillUnlocked && !waitingOnPreviousModifier) {
            // An unmet prerequisite gives the literal "Unavailable: " rather than a Text.t lookup.
            return prerequisiteMet ? Text.t("active.modifier.buy") : "Unavailable: ";
        }
        return Text.t("active.modifier.locked");
    }

    static String modifierRowDetail(boolean unlocked, boolean skillUnlocked, boolean prerequisiteMet, boolean waitingOnPreviousModifier, int remaining) {
        // The checks run in priority order: an etched row wins, then a locked skill, a missing
        // prerequisite, and waiting on a prior glyph. Only then is the remaining count shown, so
        // remaining 1 gives "glyph" and 3 gives "glyphs".
        if (unlocked) {
            return "Etched";
        }
        if (!skillUnlocked) {
            return "Branch unavailable";
        }
        if (!prerequisiteMet) {
            return "Requires Tier I glyph";
        }
        if (waitingOnPreviousModifier) {
            return "Available after prior etching";
        }
        return "Etch " + remaining + " more glyph" + (remaining == 1 ? "" : "s") + " into this action";
    }

    private static String modifierStateLine(ModifierTooltipModel model) {
        // The order matters: an etched glyph reports Etched even if the branch is unimplemented.
        // For example, required 3 and current 1 gives "Requires 3 glyphs etched into <name>.
        // Current: 1." Only once investment is met are sockets checked.
        if (model.modifierUnlocked) {
            return "Etched.";
        }
        if (!model.implemented) {
            return "This branch is not available yet.";
        }
        if (!model.prerequisiteMet) {
            return "Requires the matching Tier I glyph first.";
        }
        if (model.currentInvestment < model.requiredInvestment) {
            return "Requires " + model.requiredInvestment + " glyph" + (model.requiredInvestment == 1 ? "" : "s")
                    + " etched into " + model.slot.name + ". Current: " + model.currentInvestment + ".";
        }
        if (model.openSockets <= 0) {
            return "Open a socket on this action first.";
        }
        return "Ready.";
    }

    private static String dashUpgradeState(DashUpgradeTooltipModel model) {
        // The level gate comes first, so a choice below the unlock level reads as locked even if
        // it is the selected one.
        if (model.level < model.unlockLevel) {
            return "Locked until level " + model.unlockLevel + ".";
        }
        if (model.selectedChoice == model.choice) {
            return "Etched into Dash. Drag another dash glyph onto Dash to swap.";
        }
        if (model.selectedChoice != DashUpgradeChoice.NONE) {
            return model.selectedChoice.label() + " is currently etched. Drag this glyph onto Dash to swap.";
        }
        return "Drag this glyph onto Dash to etch it.";
    }

    static String skillTagLine(List<String> tags) {
        return ChipService.tagLine("@skilltags", tags);
    }

    private static String metricLines(List<String> lines) {
        // A null or empty list produces a single "No data" metric instead of an empty section.
        if (lines == null || lines.isEmpty()) {
            return "\n@metric|No data";
        }
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            // Null entries become blank and are skipped, and others are trimmed. If every entry is
            // blank, the builder stays empty and the "No data" line is used.
            String clean = line == null ? "" : line.trim();
            if (!clean.isBlank()) {
                builder.append("\n").append(clean);
            }
        }
        return builder.length() == 0 ? "\n@metric|No data" : builder.toString();
    }

    private static String modChipLine(List<String> modifiers) {
        if (modifiers == null || modifiers.isEmpty()) {
            return "@modchips|No glyphs";
        }
        // Chips are joined with pipes, so ["A", "B"] becomes "@modchips|A|B".
        return "@modchips|" + String.join("|", modifiers);
    }

    private static String scalingMetricLine(String scalingLine) {
        // A null or blank scaling line adds nothing; otherwise it becomes one more trimmed metric
        // line.
        return scalingLine == null || scalingLine.isBlank() ? "" : "\n@metric|" + scalingLine.trim();
    }
}
