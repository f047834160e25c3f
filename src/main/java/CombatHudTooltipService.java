/*
 * Builds multi-line tooltip text for the combat HUD from plain values, joining lines with "\n" and
 * taking each label or template from Text by key. The public methods are stateless and can be
 * called in any order; each turns raw numbers into display form through the same private helpers,
 * which clamp negatives to zero, round or ceil to whole numbers, and convert 60-frames-per-second
 * counts into one-decimal seconds. Resource tooltips share recoveryLine, and protection tooltips
 * pick their description through protectionDescription.
 */
import java.util.Locale;

/**
 * Localized tooltip bodies for the combat HUD.
 */
final class CombatHudTooltipService {

    /**
     * Snapshot of the shape resource; shieldFrames is counted in frames at 60 per second, and the
     * shield fields are only shown when shieldActive is true.
     */
    record ShapeResource(double current, double maximum, boolean shieldActive, double shield,
                         double maximumShield, int shieldFrames, double queuedLeech, int leechInstances,
                         double leechPerSecond, double recoveryPerSecond, double recoveryTickSeconds,
                         boolean showRecoveryNumbers) {}

    record ColorResource(double current, double maximum, double recoveryPerSecond,
                         double recoveryTickSeconds, boolean showRecoveryNumbers) {}

    private CombatHudTooltipService() {
    }

    /**
     * Lines appear in a fixed order: title, current/maximum, optional shield, leech, leech expiry,
     * recovery, floating-number toggle. Only the shield line is conditional.
     */
    static String shapeResource(ShapeResource resource) {
        StringBuilder tooltip = new StringBuilder(Text.t("hud.resource.shape"));
        tooltip.append("\n")
                .append(Text.f("hud.resource.current", whole(resource.current()), whole(resource.maximum())));
        if (resource.shieldActive()) {
            tooltip.append("\n")
                    .append(Text.f("hud.resource.shield", wholeCeiling(resource.shield()),
                            whole(resource.maximumShield()), seconds(resource.shieldFrames())));
        }
        tooltip.append("\n")
                .append(Text.f("hud.resource.leech", wholeCeiling(resource.queuedLeech()),
                        resource.leechInstances(), decimal(resource.leechPerSecond())))
                .append("\n").append(Text.t("hud.resource.leechExpiry"))
                .append("\n").append(recoveryLine(resource.recoveryPerSecond(), resource.recoveryTickSeconds()))
                .append("\n").append(Text.f("hud.resource.floatingRecovery",
                        onOff(resource.showRecoveryNumbers())));
        return tooltip.toString();
    }


    /**
     * Same layout as shapeResource without the shield and leech lines.
     */
    static String colorResource(ColorResource resource) {
        return Text.t("hud.resource.color") + "\n"
                + Text.f("hud.resource.current", whole(resource.current()), whole(resource.maximum()))
                + "\n" + recoveryLine(resource.recoveryPerSecond(), resource.recoveryTickSeconds())
                + "\n" + Text.f("hud.resource.floatingRecovery", onOff(resource.showRecoveryNumbers()));
    }

    /**
     * The second line depends on the effect: OVERGROWN_DRAG and any effect whose enum name ends in
     * "_CONTACT" show a "while on" note instead of a countdown. Every other effect converts
     * ticksLeft through seconds, which divides by 60.
     */
    static String statusEffect(PlayerStatusEffectService.Effect effect, int ticksLeft, int stacks) {
        PlayerStatusEffectService.Descriptor descriptor = PlayerStatusEffectService.descriptor(effect);
        StringBuilder tooltip = new StringBuilder(descriptor.name());
        // A stack line is added only for a positive count, so 0 or negative stacks leave it out
        // entirely.
        if (stacks > 0) {
            tooltip.append("\n").append(Text.f("character.effects.stacks", stacks));
        }
        tooltip.append("\n");
        if (effect == PlayerStatusEffectService.Effect.OVERGROWN_DRAG) {
            tooltip.append(Text.t("character.effects.magnitude.whileOnTile"));
        } else if (effect.name().endsWith("_CONTACT")) {
            tooltip.append(Text.t("character.effects.magnitude.whileOnSurface"));
        } else {
            tooltip.append(Text.f("character.effects.duration", seconds(ticksLeft)));
        }
        tooltip.append("\n").append(descriptor.description());
        return tooltip.toString();
    }

    static String protection(CombatHudHierarchyRenderer.Layer layer) {
        // A null layer yields null rather than an empty string, so callers must handle a missing
        // tooltip.
        if (layer == null) return null;
        String key = layer.tooltipKey();
        // Layers without a usable key fall back to their own label and value, bypassing
        // localization.
        if (key == null || key.isBlank()) return layer.label() + "\n" + layer.value();
        // Title and value are separated by two spaces. A key with no case in protectionDescription
        // gets an empty description, so the text ends with the newline.
        return Text.t("hud.condition." + key) + "  " + layer.value() + "\n" + protectionDescription(key);
    }

    static String dashGuard(int framesLeft) {
        return Text.t("hud.buff.dashGuard.title") + "\n"
                + Text.f("character.effects.duration", seconds(framesLeft))
                + "\n" + Text.t("hud.buff.dashGuard.description")
                + "\n" + Text.t("hud.buff.dashGuard.upgrades");
    }

    static String echoReversal(int framesLeft, String loom) {
        return Text.t("hud.buff.echoReversal.title") + "\n"
                + Text.f("character.effects.duration", seconds(framesLeft))
                + "\n" + Text.f("hud.buff.echoReversal.return", loom)
                + "\n" + Text.t("hud.buff.echoReversal.expiry");
    }

    /**
     * Each count is clamped to zero on its own; for example, stacks -1 with maxStacks 3 shows as 0
     * of 3.
     */
    static String guard(int stacks, int maxStacks, int framesLeft, int mitigation, int slowBrace) {
        return Text.t("hud.buff.guard.title")
                + "\n" + Text.f("character.effects.stacksMaximum", Math.max(0, stacks), Math.max(0, maxStacks))
                + "\n" + Text.f("character.effects.duration", seconds(framesLeft))
                + "\n" + Text.f("hud.buff.guard.mitigation", Math.max(0, mitigation))
                + "\n" + Text.f("hud.buff.guard.slowBrace", Math.max(0, slowBrace));
    }

    /**
     * kind and description are inserted verbatim, so the caller supplies already-localized text.
     */
    static String tessera(String kind, int framesLeft, String description) {
        return kind + "\n" + Text.f("character.effects.duration", seconds(framesLeft))
                + "\n" + description + "\n" + Text.t("hud.buff.tessera.source");
    }

    /**
     * Current is rounded up and maximum rounded to nearest, e.g. 4.1 of 9.6 shows as 5 of 10.
     */
    static String temporaryShield(double current, double maximum, int framesLeft) {
        return Text.t("hud.buff.shield.title")
                + "\n" + Text.f("hud.buff.shield.current", wholeCeiling(current), whole(maximum))
                + "\n" + Text.f("character.effects.duration", seconds(framesLeft))
                + "\n" + Text.t("hud.buff.shield.description");
    }

    static String bossPressure() {
        return Text.t("hud.buff.bossPressure.title")
                + "\n" + Text.t("hud.buff.bossPressure.description")
                + "\n" + Text.t("hud.buff.bossPressure.caps");
    }

    static String devNoDeath() {
        return Text.t("hud.buff.devNoDeath.title")
                + "\n" + Text.t("hud.buff.devNoDeath.description")
                + "\n" + Text.t("hud.buff.devNoDeath.recovery");
    }

    private static String protectionDescription(String key) {
        return switch (key) {
            case "guard" -> Text.t("hud.condition.guard.tooltip");
            case "plating" -> Text.t("hud.condition.plating.tooltip");
            case "shield" -> Text.t("hud.condition.shield.tooltip");
            case "glance" -> Text.t("hud.condition.glance.tooltip");
            case "antibody" -> Text.t("hud.condition.antibody.tooltip");
            case "breakaway" -> Text.t("hud.condition.breakaway.tooltip");
            default -> "";
        };
    }

    /**
     * Per-tick amount is floored after clamping both inputs; e.g. 2.5 per second over a 1.5 second
     * tick gives 3.75, shown as 3.
     */
    private static String recoveryLine(double perSecond, double tickSeconds) {
        int perTick = (int) Math.floor(Math.max(0.0, perSecond) * Math.max(0.0, tickSeconds));
        return Text.f("hud.resource.recovery", perTick, decimal(tickSeconds), decimal(perSecond));
    }

    private static String onOff(boolean enabled) {
        return Text.t(enabled ? "common.on" : "common.off");
    }

    /**
     * Rounds half up after clamping, so 12.5 becomes 13 and -3 becomes 0.
     */
    private static int whole(double value) {
        return (int) Math.round(Math.max(0.0, value));
    }

    private static int wholeCeiling(double value) {
        return (int) Math.ceil(Math.max(0.0, value));
    }

    /**
     * Frames are assumed at 60 per second: 90 frames gives "1.5", and a negative count gives
     * "0.0".
     */
    private static String seconds(int frames) {
        return decimal(Math.max(0, frames) / 60.0);
    }

    /**
     * Locale.ROOT keeps a period as the decimal separator whatever the default locale, with
     * exactly one decimal place.
     */
    private static String decimal(double value) {
        return String.format(Locale.ROOT, "%.1f", Math.max(0.0, value));
    }
}
