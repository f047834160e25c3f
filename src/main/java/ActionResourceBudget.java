/*
 * Models an active skill's mana cost against its pool, regeneration and cooldown, and flags three
 * warning conditions plus a planning penalty. prospective removes whatever attachment sits in one
 * socket and adds the candidate glyph there. It then asks the glyph effect registry for the scaled
 * cost and cooldown multiplier and normalizes the result through of. appendGlyphPreview runs
 * prospective for each socket it previews and adds localized cost, cooldown and warning lines
 * through appendWarnings.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

record ActionResourceBudget(double cost, double maximum, double regeneration, double cooldownSeconds) {
    /**
     * Negative inputs are clamped to zero, and cooldown ticks become seconds at 60 per second, so
     * 90 ticks give 1.5 s.
     */
    static ActionResourceBudget of(double baseCost, double maxMana, double manaPerSecond, double cooldownTicks) {
        return new ActionResourceBudget(Math.max(0.0, baseCost), Math.max(0.0, maxMana),
                Math.max(0.0, manaPerSecond), Math.max(0.0, cooldownTicks) / 60.0);
    }

    /**
     * The small tolerance keeps a cost exactly equal to the limit from being flagged.
     */
    boolean overCapacity() { return cost > maximum + 1.0E-9; }
    boolean highShare() { return cost > maximum * 0.6 + 1.0E-9; }
    /**
     * Positive cost is unsustainable when there is no cooldown or when it exceeds the mana
     * regenerated during one cooldown.
     */
    boolean unsustainable() { return cost > 0.0 && (cooldownSeconds <= 0.0 || cost > regeneration * cooldownSeconds + 1.0E-9); }

    /**
     * Example: cost 30, max 40, regen 10, cooldown 2 s. That gives high share (30 > 24) for 6, and
     * unsustainable ceil(2*(30/20-1)) = 1, for a total of 7. The second term is capped at 8, and
     * the divisor is floored at 0.1.
     */
    int planningPenalty() {
        double sustainableMana = regeneration * cooldownSeconds;
        return (highShare() ? 6 : 0)
                + (unsustainable() ? (int) Math.ceil(Math.min(
                        8.0,
                        2.0
                                * (cost / Math.max(0.1,
                                        sustainableMana) - 1.0))) : 0);
    }

    /**
     * The cooldown is rounded from the multiplied base and never drops below minimumCooldownTicks.
     */
    static ActionResourceBudget prospective(ActiveSkill skill, String glyphId, int socketIndex,
            double baseCost, int baseCooldownTicks, int minimumCooldownTicks,
            double maxMana, double manaPerSecond) {
        List<ActionGlyphAttachment> attachments = new ArrayList<>();
        for (ActionGlyphAttachment attachment : ActionGlyphAttachment.fromActiveSkill(skill)) {
            if (attachment.socketIndex != socketIndex) attachments.add(attachment);
        }
        attachments.add(new ActionGlyphAttachment(socketIndex, -1, glyphId, List.of()));
        double cost = ActionGlyphEffectRegistry.scaledColorCost(baseCost, attachments);
        int cooldownTicks = Math.max(minimumCooldownTicks, (int) Math.round(baseCooldownTicks
                * ActionGlyphEffectRegistry.cooldownMultiplier(baseCost, attachments)));
        return of(cost, maxMana, manaPerSecond, cooldownTicks);
    }

    static String appendWarnings(String base, ActionResourceBudget budget) {
        StringBuilder text = new StringBuilder(base);
        // Capacity and share warnings are exclusive, since over capacity already implies a high
        // share; the sustain warning is checked separately.
        if (budget.overCapacity()) {
            text.append('\n').append(Text.f("active.resource.capacity",
                    one(budget.cost), one(budget.maximum)));
        } else if (budget.highShare()) {
            text.append('\n').append(Text.f("active.resource.share",
                    one(budget.cost), one(budget.maximum)));
        }
        if (budget.unsustainable()) {
            text.append('\n').append(Text.f("active.resource.sustain",
                    one(budget.regeneration * budget.cooldownSeconds), one(budget.cost)));
        }
        return text.toString();
    }

    /**
     * Appends per-socket cost and cooldown estimates for installing the glyph, with resource warnings.
     */
    static String appendGlyphPreview(String base, ActiveSkill skill, String glyphId,
            double baseCost, int baseCooldownTicks, int minimumCooldownTicks,
            double maxMana, double manaPerSecond) {
        int sockets = ActiveGlyphController.socketCount(skill);
        int openSocket = -1;
        for (int i = 0; i < sockets; i++) if (skill.modifierAtSocket(i) < 0) { openSocket = i; break; }
        // A skill without sockets gets the base text unchanged.
        if (sockets == 0) return base;
        String text = base + "\n@divider|" + Text.t("active.resource.preview");
        for (int i = 0; i < sockets; i++) {
            // With an open socket only that one is previewed; otherwise every socket is.
            if (openSocket >= 0 && i != openSocket) continue;
            ActionResourceBudget budget = prospective(skill, glyphId, i, baseCost,
                    baseCooldownTicks, minimumCooldownTicks, maxMana, manaPerSecond);
            text += "\n" + Text.f("active.resource.socket", i + 1, one(budget.cost),
                    one(budget.cooldownSeconds));
            text = appendWarnings(text, budget);
        }
        return text;
    }

    private static String one(double value) { return String.format(Locale.ROOT, "%.1f", value); }
}
