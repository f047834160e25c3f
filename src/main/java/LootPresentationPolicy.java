/*
 * Decides how a dropped item is shown: its pickup action, color, emphasis and pip and audio flags.
 * These come from the last pickup rule in a profile that matches the item. Legendary items are
 * always kept. unavailable swaps any style for a muted gray one.
 */
import java.awt.Color;

final class LootPresentationPolicy {
    private LootPresentationPolicy() {
    }

    static Style style(GearFilterProfile profile, GearItem item) {
        // The last matching rule wins.
        GearFilterProfile.PickupRule matched = null;
        // A null profile leaves matched null, so the item falls back to KEEP and its rarity color.
        if (profile != null) for (GearFilterProfile.PickupRule rule : profile.pickupRules) {
            if (rule.rule.matches(item)) matched = rule;
        }
        // Legendary items get KEEP even when a rule says IGNORE or SCRAP. The matched rule still
        // supplies its pip, audio cue, affinity color and specificity.
        GearFilterProfile.PickupAction action = item != null && item.rarity == Rarity.LEGENDARY
                ? GearFilterProfile.PickupAction.KEEP
                : matched == null ? GearFilterProfile.PickupAction.KEEP : matched.action;
        Color color = presentationColor(matched, item, action);
        int specificity = matched == null ? 0 : matched.rule.specificity();
        // A matched rule with any other action adds 0.045 per point of specificity to 1.08.
        // Specificity 6 gives 1.35, and 7 or more hits the 1.38 cap.
        double emphasis = action == GearFilterProfile.PickupAction.IGNORE
                ? 0.72
                : action == GearFilterProfile.PickupAction.SCRAP
                ? 0.88
                : matched == null ? 1.0 : Math.min(1.38, 1.08 + specificity * 0.045);
        return new Style(action, matched != null, matched != null && matched.minimapPip,
                matched != null && matched.audioCue, color, emphasis, false);
    }

    static Style unavailable(Style style) {
        // Emphasis is capped at 0.82 and every flag is cleared, so visible() stays true and
        // highlighted() is false.
        return new Style(GearFilterProfile.PickupAction.KEEP, false, false, false,
                new Color(105, 112, 120), Math.min(0.82, style.emphasis), true);
    }

    private static Color presentationColor(GearFilterProfile.PickupRule rule, GearItem item, GearFilterProfile.PickupAction action) {
        if (action == GearFilterProfile.PickupAction.IGNORE) return new Color(104, 112, 124);
        if (action == GearFilterProfile.PickupAction.SCRAP) return new Color(247, 205, 92);
        if (rule != null) {
            // An affinity outside the four primaries falls through to the rarity color.
            Color gearColor = switch (rule.rule.affinity) {
                case RED -> AccessibilitySettings.primaryColor(PrimaryStat.RED);
                case GREEN -> AccessibilitySettings.primaryColor(PrimaryStat.GREEN);
                case BLUE -> AccessibilitySettings.primaryColor(PrimaryStat.BLUE);
                case YELLOW -> AccessibilitySettings.primaryColor(PrimaryStat.YELLOW);
                default -> null;
            };
            if (gearColor != null) return gearColor;
        }
        return item == null || item.rarity == null ? new Color(132, 231, 188) : item.rarity.color;
    }

    record Style(GearFilterProfile.PickupAction action,
                 boolean matched,
                 boolean minimapPip,
                 boolean audioCue,
                 Color color,
                 double emphasis,
                 boolean desaturated) {
        boolean visible() {
            return action != GearFilterProfile.PickupAction.IGNORE;
        }

        boolean highlighted() {
            return matched && action == GearFilterProfile.PickupAction.KEEP;
        }
    }
}
