/**
 * Builds the multi-line tooltip text for HUD progression elements by joining localized strings
 * from Text.t and numbers formatted by Text.f with '\n'. Each method is stateless and independent;
 * counts are floored first so negatives show as zero and divisors never go below one.
 */
final class HudProgressionTooltipService {
    private HudProgressionTooltipService() {
    }

    static String colorTrial(int points, int neededPoints) {
        // Only the target is floored to 1; points is shown as passed.
        return Text.t("hud.event.colorTrial.title") + "\n"
                + Text.t("hud.event.colorTrial.description") + "\n"
                + Text.f("hud.event.colorTrial.progress", points, Math.max(1, neededPoints)) + "\n"
                + Text.t("hud.event.colorTrial.rewardMod") + "\n"
                + Text.t("hud.event.colorTrial.rewardDust") + "\n"
                + Text.t("hud.event.colorTrial.rewardShards");
    }

    static String gearMod(GearModStack stack) {
        // A null stack yields null rather than a string.
        if (stack == null) return null;
        return stack.type.label() + "\n"
                + Text.f("tooltip.stackCount", stack.count) + "\n"
                + stack.type.description() + "\n"
                + Text.t("tooltip.gearMod.drag");
    }

    static String passivePoints(int available) {
        return Text.t("hud.points.passive.title") + "\n"
                + Text.f("hud.points.available", Math.max(0, available)) + "\n"
                + Text.t("hud.points.passive.open") + "\n"
                + Text.t("hud.points.passive.spend");
    }

    static String glyphPoints(int available) {
        return Text.t("hud.points.glyph.title") + "\n"
                + Text.f("hud.points.available", Math.max(0, available)) + "\n"
                + Text.t("hud.points.glyph.open") + "\n"
                + Text.t("hud.points.glyph.spend");
    }

    static String experience(
            int level,
            int maxLevel,
            int experience,
            int neededExperience,
            int passivePoints,
            int glyphPoints
    ) {
        StringBuilder message = new StringBuilder(Text.t("hud.xp.title"));
        // A level at or above maxLevel shows the cap lines instead of progress.
        if (level >= maxLevel) {
            message.append('\n').append(Text.f("hud.xp.levelCap", level, maxLevel))
                    .append('\n').append(Text.t("hud.xp.capReached"));
        } else {
            int needed = Math.max(1, neededExperience);
            // The percent is the clamped ratio, rounded: 45 of 120 gives 0.375, so 38; 150 of 120
            // clamps to 100; flooring needed to 1 avoids dividing by zero.
            int percent = (int) Math.round(clamp(experience / (double) needed, 0.0, 1.0) * 100.0);
            message.append('\n').append(Text.f("hud.xp.level", level))
                    .append('\n').append(Text.f("hud.xp.progress", experience, needed, percent))
                    .append('\n').append(Text.f("hud.xp.nextPassive", level + 1));
        }
        // The passive and glyph point lines are appended in both branches.
        return message.append('\n').append(Text.f("hud.xp.passiveAvailable", Math.max(0, passivePoints)))
                .append('\n').append(Text.f("hud.xp.glyphAvailable", Math.max(0, glyphPoints)))
                .toString();
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
