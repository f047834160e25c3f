/*
 * Holds the fixed catalog of player debuffs and the rules that turn them into numbers and text.
 * These cover damage and movement multipliers, viral tick damage, how guard softens slow,
 * localized magnitude lines for a details view, and the ordered list of active debuffs that the
 * HUD and the animation renderer read. The catalog is built once, at class initialization, in an
 * EnumMap. It is checked against every Effect constant, against localization and against the HUD
 * icon registry, and any gap makes class initialization fail. Every member is static, and the only
 * constructor is private.
 */
import dev.branolio.ui.StatusHudIconRegistry;

import java.awt.Color;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PlayerStatusEffectService {
    /**
     * Stack cap for viral. viralTickDamage clamps stacks to it, and it is the top of the expected
     * range.
     */
    static final int VIRAL_MAX_STACKS = 12;
    /**
     * Frames between viral ticks. seconds() divides by 60, so 30 shows as 0.5.
     */
    static final int VIRAL_TICK_FRAMES = 30;
    private static final double SUNDER_DAMAGE_MULTIPLIER = 1.14;
    private static final double MARK_DAMAGE_MULTIPLIER = 1.08;
    private static final double SLOW_MOVEMENT_MULTIPLIER = 0.68;
    private static final double GUARD_SLOW_LOSS_REDUCTION_PER_STACK = 0.15;
    private static final double STUN_MOVEMENT_MULTIPLIER = 0.22;
    /**
     * Viral damage per tick is baseDamage times (0.0035 + 0.0015 per stack).
     */
    private static final double VIRAL_BASE_SHAPE_FRACTION = 0.0035;
    private static final double VIRAL_STACK_SHAPE_FRACTION = 0.0015;

    /**
     * A new constant needs a descriptor in createDescriptors, a HUD icon entry and localized text,
     * or class initialization fails. The switch expressions in Descriptor also stop compiling
     * until they map it.
     */
    enum Effect {
        SLOW,
        SUNDER,
        MARK,
        VIRAL,
        STUN,
        HEALING_SUPPRESSION,
        OVERGROWN_DRAG,
        FILAMENT_CONTACT,
        SOLVENT_CONTACT,
        RESIN_CONTACT,
        PIGMENT_CONTACT,
        LATTICE_CONTACT
    }

    enum Family {
        KINETIC("status.family.kinetic"),
        STRUCTURAL("status.family.structural"),
        SIGNAL("status.family.signal"),
        BIOLOGICAL("status.family.biological"),
        CHROMATIC("status.family.chromatic"),
        GEOMETRIC("status.family.geometric");

        private final String key;

        Family(String key) {
            this.key = key;
        }

        String label() {
            return Text.t(key);
        }
    }

    /**
     * Static metadata for one effect. The localization keys are resolved through Text on each
     * call, and defaultMaxFrames is 1 for the tile and surface effects.
     */
    record Descriptor(
            Effect effect,
            String nameKey,
            String descriptionKey,
            String hudLabel,
            Color color,
            int defaultMaxFrames
    ) {
        Family family() {
            // This switch expression has no default, so it must list every Effect constant.
            return switch (effect) {
                case SLOW, STUN, SOLVENT_CONTACT, RESIN_CONTACT -> Family.KINETIC;
                case SUNDER -> Family.STRUCTURAL;
                case MARK -> Family.SIGNAL;
                case VIRAL, OVERGROWN_DRAG, FILAMENT_CONTACT -> Family.BIOLOGICAL;
                case HEALING_SUPPRESSION, PIGMENT_CONTACT -> Family.CHROMATIC;
                case LATTICE_CONTACT -> Family.GEOMETRIC;
            };
        }

        String purpose() {
            return Text.t(switch (effect) {
                case SLOW, OVERGROWN_DRAG, RESIN_CONTACT -> "status.purpose.movement";
                case SUNDER, MARK -> "status.purpose.vulnerability";
                case VIRAL -> "status.purpose.periodic";
                case STUN -> "status.purpose.severeMovement";
                case HEALING_SUPPRESSION -> "status.purpose.recovery";
                case FILAMENT_CONTACT -> "status.purpose.network";
                case SOLVENT_CONTACT -> "status.purpose.momentum";
                case PIGMENT_CONTACT -> "status.purpose.affinity";
                case LATTICE_CONTACT -> "status.purpose.geometry";
            });
        }

        String name() {
            return Text.t(nameKey);
        }

        String description() {
            return Text.t(descriptionKey);
        }

        String searchAliases() {
            // The key is built from the constant name in lower case, so SLOW gives
            // status.alias.slow.
            return Text.t("status.alias." + effect.name().toLowerCase(java.util.Locale.ROOT));
        }
    }

    record ActiveEffect(Descriptor descriptor, int remainingFrames, int maxFrames) {
    }

    record MagnitudeSnapshot(String heading, List<String> lines) {
        MagnitudeSnapshot {
            // Copies into an unmodifiable list, so later changes to the caller's list do not reach
            // the snapshot.
            lines = List.copyOf(lines);
        }
    }

    private PlayerStatusEffectService() {
    }

    /**
     * This field must stay above CATALOG, because static fields initialize in text order and
     * CATALOG reads this map.
     */
    private static final Map<Effect, Descriptor> DESCRIPTORS = createDescriptors();

    /**
     * EnumMap iterates in declaration order, so the catalog lists effects in Effect order.
     */
    private static final List<Descriptor> CATALOG = List.copyOf(DESCRIPTORS.values());

    static Descriptor descriptor(Effect effect) {
        return DESCRIPTORS.get(effect);
    }

    static List<Descriptor> catalog() {
        return CATALOG;
    }

    static String iconId(Effect effect) {
        // Lower-cases the name and turns underscores into hyphens, so HEALING_SUPPRESSION gives
        // status.healing-suppression. A null effect gives an empty id.
        return effect == null ? "" : "status." + effect.name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    static Descriptor descriptorForIconId(String id) {
        // Scans the catalog in order. An unknown or null id returns null.
        for (Descriptor descriptor : CATALOG) {
            if (iconId(descriptor.effect()).equals(id)) {
                return descriptor;
            }
        }
        return null;
    }

    static double incomingDamageMultiplier(Effect effect) {
        return switch (effect) {
            case SUNDER -> SUNDER_DAMAGE_MULTIPLIER;
            case MARK -> MARK_DAMAGE_MULTIPLIER;
            default -> 1.0;
        };
    }

    static double movementMultiplier(Effect effect) {
        return switch (effect) {
            case SLOW -> SLOW_MOVEMENT_MULTIPLIER;
            case STUN -> STUN_MOVEMENT_MULTIPLIER;
            case OVERGROWN_DRAG -> 0.84;
            default -> 1.0;
        };
    }

    static int viralTickDamage(double baseDamage, int stacks) {
        // Stacks are first clamped to 1..12, so zero or negative stacks deal one-stack damage. For
        // example, base 2000 at 3 stacks gives 2000 × 0.008 = 16, and at 12 stacks it gives 43.
        // The result is never below 1: base 50 at one stack rounds 0.25 to 0, which is then raised
        // to 1.
        int coupledStacks = Math.max(1, Math.min(VIRAL_MAX_STACKS, stacks));
        double shapeFraction = VIRAL_BASE_SHAPE_FRACTION + coupledStacks * VIRAL_STACK_SHAPE_FRACTION;
        return Math.max(1, (int) Math.round(baseDamage * shapeFraction));
    }

    static MagnitudeSnapshot magnitudeSnapshot(
            Effect effect,
            boolean currentTarget,
            int coupledModelId,
            double coupledBaseDamage,
            int viralStacks,
            int remainingFrames,
            int nextTickFrames,
            int typicalDurationFrames
    ) {
        // Builds the heading first, then the effect-specific lines, then a duration line.
        // currentTarget chooses live values (stacks, next tick, remaining frames) over typical
        // ones.
        List<String> lines = new ArrayList<>(5);
        String heading = currentTarget
                ? Text.t("character.effects.magnitude.current")
                : Text.t("character.effects.magnitude.expected");
        switch (effect) {
            // Percent values come from the constants. Slow 0.68 shows as 32% less movement, sunder
            // as 14% and mark as 8% more incoming damage, and stun as 78%.
            case SLOW -> lines.add(Text.f(
                    "character.effects.magnitude.movement",
                    percentReduction(SLOW_MOVEMENT_MULTIPLIER)
            ));
            case SUNDER -> lines.add(Text.f(
                    "character.effects.magnitude.incoming",
                    percentIncrease(SUNDER_DAMAGE_MULTIPLIER)
            ));
            case MARK -> lines.add(Text.f(
                    "character.effects.magnitude.incoming",
                    percentIncrease(MARK_DAMAGE_MULTIPLIER)
            ));
            case VIRAL -> {
                if (currentTarget) {
                    // Zero or negative stacks are shown as one stack.
                    int stacks = Math.max(1, viralStacks);
                    lines.add(Text.f(
                            "character.effects.magnitude.viralCurrent",
                            viralTickDamage(coupledBaseDamage, stacks),
                            stacks
                    ));
                    lines.add(Text.f(
                            "character.effects.magnitude.cadence",
                            seconds(VIRAL_TICK_FRAMES)
                    ));
                    lines.add(Text.f(
                            "character.effects.magnitude.nextTick",
                            seconds(Math.max(0, nextTickFrames))
                    ));
                } else {
                    // Without a live target, tick damage is shown as a range from one stack to
                    // VIRAL_MAX_STACKS.
                    lines.add(Text.f(
                            "character.effects.magnitude.viralRange",
                            viralTickDamage(coupledBaseDamage, 1),
                            viralTickDamage(coupledBaseDamage, VIRAL_MAX_STACKS)
                    ));
                    lines.add(Text.f(
                            "character.effects.magnitude.cadence",
                            seconds(VIRAL_TICK_FRAMES)
                    ));
                }
            }
            case STUN -> {
                lines.add(Text.f(
                        "character.effects.magnitude.movement",
                        percentReduction(STUN_MOVEMENT_MULTIPLIER)
                ));
            }
            case HEALING_SUPPRESSION -> lines.add(Text.t("character.effects.magnitude.recoveryBlocked"));
            // Reads movementMultiplier, so the 0.84 there shows as 16%.
            case OVERGROWN_DRAG -> lines.add(Text.f(
                    "character.effects.magnitude.movement",
                    percentReduction(movementMultiplier(effect))
            ));
            case FILAMENT_CONTACT, SOLVENT_CONTACT, RESIN_CONTACT, PIGMENT_CONTACT, LATTICE_CONTACT ->
                    lines.add(Text.t("character.effects.magnitude.whileOnSurface"));
            default -> {
            }
        }
        // Drag lasts while on a tile and contact effects last while on a surface, so neither gets
        // a timed line. Every other effect gets remaining time or typical duration.
        if (effect == Effect.OVERGROWN_DRAG) {
            lines.add(Text.t("character.effects.magnitude.whileOnTile"));
        } else if (!effect.name().endsWith("_CONTACT")) {
            if (currentTarget) {
                lines.add(Text.f("character.effects.duration", seconds(remainingFrames)));
            } else {
                lines.add(Text.f("character.effects.magnitude.typicalDuration", seconds(typicalDurationFrames)));
            }
        }
        return new MagnitudeSnapshot(heading, lines);
    }

    private static int percentIncrease(double multiplier) {
        // For example, 1.14 gives 14.
        return (int) Math.round((multiplier - 1.0) * 100.0);
    }

    private static int percentReduction(double multiplier) {
        return (int) Math.round((1.0 - multiplier) * 100.0);
    }

    private static String seconds(int frames) {
        // Negative frames show as 0.0, and 90 frames give 1.5. String.format uses the default
        // locale, so the decimal separator follows that locale.
        return String.format("%.1f", Math.max(0, frames) / 60.0);
    }

    private static Map<Effect, Descriptor> createDescriptors() {
        // Entries are keyed by Effect and iterate in its declaration order.
        EnumMap<Effect, Descriptor> descriptors = new EnumMap<>(Effect.class);
        descriptors.put(Effect.SLOW, new Descriptor(
                Effect.SLOW,
                "status.slow.name",
                "status.slow.description",
                "S",
                new Color(78, 144, 218),
                90
        ));
        descriptors.put(Effect.SUNDER, new Descriptor(
                Effect.SUNDER,
                "status.sunder.name",
                "status.sunder.description",
                "U",
                new Color(255, 132, 92),
                120
        ));
        descriptors.put(Effect.MARK, new Descriptor(
                Effect.MARK,
                "status.mark.name",
                "status.mark.description",
                "M",
                new Color(247, 205, 92),
                120
        ));
        descriptors.put(Effect.VIRAL, new Descriptor(
                Effect.VIRAL,
                "status.viral.name",
                "status.viral.description",
                "V",
                new Color(126, 232, 118),
                180
        ));
        descriptors.put(Effect.STUN, new Descriptor(
                Effect.STUN,
                "status.stun.name",
                "status.stun.description",
                "!",
                new Color(255, 214, 96),
                42
        ));
        // The name and description keys here do not follow the constant's name. iconId and
        // searchAliases still derive from HEALING_SUPPRESSION.
        descriptors.put(Effect.HEALING_SUPPRESSION, new Descriptor(
                Effect.HEALING_SUPPRESSION,
                "status.prismScour.name",
                "status.prismScour.description",
                "X",
                new Color(184, 82, 142),
                180
        ));
        // Tile and surface effects default to a maximum of 1 frame, which matches the 1-of-1
        // entries that activeDebuffs builds for them.
        descriptors.put(Effect.OVERGROWN_DRAG, new Descriptor(
                Effect.OVERGROWN_DRAG,
                "status.overgrownDrag.name",
                "status.overgrownDrag.description",
                "G",
                new Color(105, 190, 121),
                1
        ));
        descriptors.put(Effect.FILAMENT_CONTACT, new Descriptor(
                Effect.FILAMENT_CONTACT,
                "status.filamentContact.name",
                "status.filamentContact.description",
                "Fi",
                new Color(117, 230, 166),
                1
        ));
        descriptors.put(Effect.SOLVENT_CONTACT, new Descriptor(
                Effect.SOLVENT_CONTACT,
                "status.solventContact.name",
                "status.solventContact.description",
                "So",
                new Color(111, 224, 255),
                1
        ));
        descriptors.put(Effect.RESIN_CONTACT, new Descriptor(
                Effect.RESIN_CONTACT,
                "status.resinContact.name",
                "status.resinContact.description",
                "Re",
                new Color(247, 205, 92),
                1
        ));
        descriptors.put(Effect.PIGMENT_CONTACT, new Descriptor(
                Effect.PIGMENT_CONTACT,
                "status.pigmentContact.name",
                "status.pigmentContact.description",
                "Pi",
                new Color(174, 116, 255),
                1
        ));
        descriptors.put(Effect.LATTICE_CONTACT, new Descriptor(
                Effect.LATTICE_CONTACT,
                "status.latticeContact.name",
                "status.latticeContact.description",
                "La",
                new Color(190, 150, 255),
                1
        ));
        // Throwing here aborts class initialization, so any later use of the class fails too.
        if (descriptors.size() != Effect.values().length) {
            throw new IllegalStateException("Every player status effect requires a browser descriptor");
        }
        for (Descriptor descriptor : descriptors.values()) {
            // A resolved text that is blank, or equal to its own key, counts as missing.
            if (descriptor.name().isBlank() || descriptor.name().equals(descriptor.nameKey())) {
                throw new IllegalStateException("Player status effect needs a localized name: " + descriptor.effect());
            }
            if (descriptor.description().isBlank() || descriptor.description().equals(descriptor.descriptionKey())) {
                throw new IllegalStateException("Player status effect needs a localized description: " + descriptor.effect());
            }
            // Each effect also needs a HUD label and an explicit icon registry entry under its
            // iconId.
            if (descriptor.hudLabel().isBlank() || !StatusHudIconRegistry.hasExplicitEntry(iconId(descriptor.effect()))) {
                throw new IllegalStateException("Player status effect needs an explicit HUD icon: " + descriptor.effect());
            }
        }
        return descriptors;
    }

    /**
     * Guard stacks only soften slow. Each stack removes 15% of the lost speed, capped at 60% from
     * four stacks on. With two stacks, 1 - 0.32 × 0.70 = 0.776; with four or more, the result is
     * 0.872. Other effects, and zero or negative stacks, return the plain multiplier.
     */
    static double movementMultiplier(Effect effect, int guardStacks) {
        double base = movementMultiplier(effect);
        if (effect != Effect.SLOW || guardStacks <= 0) {
            return base;
        }
        double slowStrength = 1.0 - base;
        double lossReduction = Math.min(0.60, guardStacks * GUARD_SLOW_LOSS_REDUCTION_PER_STACK);
        return 1.0 - slowStrength * (1.0 - lossReduction);
    }

    static int guardSlowLossReductionPercent(int stacks) {
        // Uses the same cap as the multiplier, returned as a whole percent. Negative stacks count
        // as zero, 3 gives 45 and 5 gives 60.
        double ratio = Math.min(0.60, Math.max(0, stacks) * GUARD_SLOW_LOSS_REDUCTION_PER_STACK);
        return (int) Math.round(ratio * 100.0);
    }

    static boolean blockedByBarrier(Effect effect, boolean hasBarrier, boolean deepStaminaUnbroken) {
        // The effect only has to be non-null; which effect it is does not change the result.
        return effect != null && hasBarrier && deepStaminaUnbroken;
    }

    static List<ActiveEffect> activeDebuffs(
            int slowFrames,
            int sunderFrames,
            int markFrames,
            int viralFrames,
            int stunFrames,
            int healingSuppressionFrames,
            int slowMaxFrames,
            int sunderMaxFrames,
            int markMaxFrames,
            int viralMaxFrames,
            int stunMaxFrames,
            int healingSuppressionMaxFrames,
            boolean overgrownDrag,
            boolean filamentContact,
            boolean solventContact,
            boolean resinContact,
            boolean pigmentContact,
            boolean latticeContact
    ) {
        // The order here sets each effect's HUD icon index and renderer row. Timed effects come
        // first in this fixed order, followed by the tile and surface flags.
        List<ActiveEffect> active = new ArrayList<>(6);
        addIfActive(active, Effect.SLOW, slowFrames, slowMaxFrames);
        addIfActive(active, Effect.SUNDER, sunderFrames, sunderMaxFrames);
        addIfActive(active, Effect.MARK, markFrames, markMaxFrames);
        addIfActive(active, Effect.VIRAL, viralFrames, viralMaxFrames);
        addIfActive(active, Effect.STUN, stunFrames, stunMaxFrames);
        addIfActive(active, Effect.HEALING_SUPPRESSION, healingSuppressionFrames, healingSuppressionMaxFrames);
        if (overgrownDrag) {
            // Flag-driven effects get a nominal 1 of 1 frames.
            active.add(new ActiveEffect(descriptor(Effect.OVERGROWN_DRAG), 1, 1));
        }
        if (filamentContact) {
            active.add(new ActiveEffect(descriptor(Effect.FILAMENT_CONTACT), 1, 1));
        }
        if (solventContact) {
            active.add(new ActiveEffect(descriptor(Effect.SOLVENT_CONTACT), 1, 1));
        }
        if (resinContact) {
            active.add(new ActiveEffect(descriptor(Effect.RESIN_CONTACT), 1, 1));
        }
        if (pigmentContact) {
            active.add(new ActiveEffect(descriptor(Effect.PIGMENT_CONTACT), 1, 1));
        }
        if (latticeContact) {
            active.add(new ActiveEffect(descriptor(Effect.LATTICE_CONTACT), 1, 1));
        }
        return active;
    }

    static List<ActiveEffect> activeDebuffs(
            int slowFrames,
            int healingSuppressionFrames,
            int slowMaxFrames,
            int healingSuppressionMaxFrames
    ) {
        // The other timed effects get 0 frames and are skipped, so the default maxima passed for
        // them are never read.
        return activeDebuffs(
                slowFrames,
                0,
                0,
                0,
                0,
                healingSuppressionFrames,
                slowMaxFrames,
                descriptor(Effect.SUNDER).defaultMaxFrames(),
                descriptor(Effect.MARK).defaultMaxFrames(),
                descriptor(Effect.VIRAL).defaultMaxFrames(),
                descriptor(Effect.STUN).defaultMaxFrames(),
                healingSuppressionMaxFrames,
                false,
                false,
                false,
                false,
                false,
                false
        );
    }

    private static void addIfActive(List<ActiveEffect> active, Effect effect, int frames, int maxFrames) {
        // Zero or negative frames mean the effect is not active. The maximum is raised to at least
        // 1, so consumers never receive a zero maximum.
        if (frames <= 0) {
            return;
        }
        Descriptor descriptor = descriptor(effect);
        active.add(new ActiveEffect(descriptor, frames, Math.max(1, maxFrames)));
    }
}
