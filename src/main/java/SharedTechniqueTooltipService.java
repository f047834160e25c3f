/*
 * Builds a tooltip string for one technique from its catalog profile and a snapshot of runtime
 * counters. The text is a header, a numbers section of "@metric|" lines chosen by the profile's
 * effect, and a status section, with "@divider|" lines marking the sections. Metrics read profile
 * values directly, so only the RuntimeState fields reflect live play.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Builds current, player-facing Technique Action tooltips. */
final class SharedTechniqueTooltipService {
    /**
     * Snapshot of the counters the runtime exposes through its accessors; the caller fills it in
     * before each tooltip.
     */
    record RuntimeState(int cooldownFrames, int reserveCharges, int reserveMaximum,
                        int reserveGenerationCooldownFrames, int remnantCount, int fallbackProgress) {}

    private SharedTechniqueTooltipService() {}

    /**
     * The status line follows a fixed order: locked beats not equipped, which beats passive; only
     * an equipped, unlocked active technique shows its key and the cooldown or ready line.
     */
    static String tooltip(SharedTechniqueCatalog.Profile profile, int playerLevel,
                          boolean equipped, String activeKeyLabel, RuntimeState state) {
        String modeName = Text.t(profile.slotMode() == SharedTechniqueCatalog.SlotMode.PASSIVE
                ? "technique.passive" : "technique.action");
        StringBuilder text = new StringBuilder();
        text.append(Text.t(profile.nameKey())).append("\n")
                .append(modeName).append("\n")
                .append(Text.t(profile.descriptionKey())).append("\n@divider|")
                .append(Text.t("technique.tooltip.numbers"));
        for (String metric : metrics(profile, state)) {
            text.append("\n@metric|").append(metric);
        }
        text.append("\n@divider|").append(Text.t("technique.tooltip.status")).append("\n");
        if (playerLevel < profile.unlockLevel()) {
            text.append(Text.f("technique.locked", profile.unlockLevel()));
        } else if (!equipped) {
            text.append(Text.t("technique.loadout.drag"));
        } else if (profile.slotMode() == SharedTechniqueCatalog.SlotMode.PASSIVE) {
            text.append(Text.t("technique.slotted"));
        } else {
            text.append(Text.f("technique.key", activeKeyLabel));
            if (state.cooldownFrames() > 0) {
                // Frames become seconds at 60 per second, so 90 frames reads as 1.5.
                text.append("\n").append(Text.f("technique.cooldown",
                        state.cooldownFrames() / 60.0));
            } else {
                text.append("\n").append(Text.t("technique.ready"));
            }
        }
        return text.toString();
    }

    private static List<String> metrics(SharedTechniqueCatalog.Profile profile, RuntimeState state) {
        List<String> metrics = new ArrayList<>();
        // Each known effect adds its own metric lines; an unknown effect gets a single unavailable
        // line.
        switch (profile.effect()) {
            case "resonance" -> {
                metrics.add(Text.f("technique.metric.pulses",
                        profile.intValue("maxTargets", 6)));
                metrics.add(Text.f("technique.metric.range", profile.intValue("range", 560)));
                // Reads "radius", the same key the runtime pulse size reads.
                metrics.add(Text.f("technique.metric.pulseRadius",
                        profile.intValue("radius", 150)));
                metrics.add(Text.f("technique.metric.cooldown",
                        seconds(profile.intValue("cooldownFrames", 840))));
            }
            case "reserveDefense" -> {
                metrics.add(Text.f("technique.metric.reserve", state.reserveCharges(),
                        state.reserveMaximum()));
                metrics.add(Text.f("technique.metric.severe",
                        percent(profile.doubleValue("triggerShapeFraction", 0.06))));
                metrics.add(Text.f("technique.metric.damageTaken",
                        percent(profile.doubleValue("damageReduction", 0.30))));
                // Reads "regenInterval", the same key the runtime charge wait reads.
                metrics.add(Text.f("technique.metric.chargeCooldown",
                        seconds(profile.intValue("regenInterval", 360))));
                // The next-charge wait appears only while the regen countdown is running.
                if (state.reserveGenerationCooldownFrames() > 0) {
                    metrics.add(Text.f("technique.metric.nextReserve",
                            seconds(state.reserveGenerationCooldownFrames())));
                }
            }
            case "remnant" -> {
                int actionTarget = profile.intValue("fallbackActionCount", 3);
                int maxRemnants = profile.intValue("maxRemnants", 4);
                metrics.add(Text.f("technique.metric.remnants", state.remnantCount(), maxRemnants));
                // Reads "remnantDuration", "remnantRange" and "damage", the keys the runtime remnant
                // and aftershock read, with its defaults; a value the recipe sets comes first there.
                metrics.add(Text.f("technique.metric.duration",
                        seconds(profile.intValue("remnantDuration", 720))));
                metrics.add(Text.f("technique.metric.triggerRange",
                        profile.intValue("remnantRange", 180)));
                metrics.add(Text.f("technique.metric.aftershock",
                        percent(profile.doubleValue("damage", 0.62))));
                metrics.add(Text.f("technique.metric.directActions", state.fallbackProgress(),
                        actionTarget));
            }
            default -> metrics.add(Text.t("technique.metric.unavailable"));
        }
        return metrics;
    }

    /**
     * Shows whole frames as seconds to one decimal, so 840 frames gives "14.0 sec"; negative
     * values show as 0.0.
     */
    private static String seconds(int frames) {
        return String.format(Locale.ROOT, "%.1f sec", Math.max(0, frames) / 60.0);
    }

    private static String percent(double value) {
        // Rounds to a whole percent after clamping negatives to zero, so 0.06 gives "6%".
        return Math.round(Math.max(0.0, value) * 100.0) + "%";
    }
}
