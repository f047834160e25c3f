/*
 * Builds a normalized description of the sound for a player action or an enemy attack: a material,
 * sets of gestures and accents, clamped intensity, scale and count, an identity string, and a
 * charge sound. fromAction reads keywords and numbers from runtime command parameters, while enemy
 * reads keywords in the attack id. Both end in the nine-argument constructor, which applies every
 * default and limit. The EnumSet fields hold copies, not the caller's sets.
 */
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SemanticSfxRecipe {
    final Material material;
    final EnumSet<Gesture> gestures;
    final EnumSet<Accent> accents;
    final double intensity;
    final double scale;
    final int count;
    final String identity;
    final String chargeSound;
    final ShapeChoice shape;

    enum Material { NEUTRAL, STONE, CRYSTAL, ORGANIC, VOID, ENERGY }
    enum Gesture { IMPACT, PROJECTILE, SWEEP, PULSE, FIELD, CONSTRUCT, BEAM, MOVEMENT }
    enum Accent { SUNDER, VIRAL, SLOW, MARK, PULL }

    /**
     * The shorter constructor forms pass empty strings for identity and charge sound.
     */
    SemanticSfxRecipe(ShapeChoice shape, Material material, EnumSet<Gesture> gestures, EnumSet<Accent> accents,
                      double intensity, double scale, int count) {
        this(shape, material, gestures, accents, intensity, scale, count, "", "");
    }

    SemanticSfxRecipe(ShapeChoice shape, Material material, EnumSet<Gesture> gestures, EnumSet<Accent> accents,
                      double intensity, double scale, int count, String identity) {
        this(shape, material, gestures, accents, intensity, scale, count, identity, "");
    }

    SemanticSfxRecipe(ShapeChoice shape, Material material, EnumSet<Gesture> gestures, EnumSet<Accent> accents,
                      double intensity, double scale, int count, String identity, String chargeSound) {
        // Defaults: a null shape becomes CIRCLE, a null material becomes NEUTRAL, and a null or
        // empty gesture set becomes {IMPACT}. Intensity is kept within 0.35–2.0, scale within
        // 0.45–2.0, and count within 1–16, so a count of 0 becomes 1 and a count of 40 becomes 16.
        this.shape = shape == null ? ShapeChoice.CIRCLE : shape;
        this.material = material == null ? Material.NEUTRAL : material;
        this.gestures = copyOrDefault(gestures, Gesture.IMPACT);
        this.accents = accents == null || accents.isEmpty() ? EnumSet.noneOf(Accent.class) : EnumSet.copyOf(accents);
        this.intensity = clamp(intensity, 0.35, 2.0);
        this.scale = clamp(scale, 0.45, 2.0);
        this.count = Math.max(1, Math.min(16, count));
        this.identity = normalize(identity);
        this.chargeSound = normalize(chargeSound);
    }

    /**
     * Walks the commands once, collecting gestures, accents, the latest recognizable material, the
     * largest radius, width or depth, and the first non-blank audio identity and charge sound.
     * Null commands and telegraph commands are ignored, and presentation commands contribute only
     * their charge sound; none of these count toward intensity or count.
     */
    static SemanticSfxRecipe fromAction(ShapeChoice shape, List<ActionRuntimeCommand> commands) {
        EnumSet<Gesture> gestures = EnumSet.noneOf(Gesture.class);
        EnumSet<Accent> accents = EnumSet.noneOf(Accent.class);
        Material material = fallbackMaterial(shape);
        int semanticCommands = 0;
        int effectCount = 0;
        double dimension = 0.0;
        String identity = "";
        String chargeSound = "";
        StringBuilder identityBuilder = new StringBuilder();
        if (commands != null) {
            for (ActionRuntimeCommand command : commands) {
                if (command == null) {
                    continue;
                }
                if (command.type == ActionRuntimeCommand.Type.PRESENTATION) {
                    if (chargeSound.isBlank()) {
                        chargeSound = command.parameters().getOrDefault("chargeSound", "");
                    }
                    continue;
                }
                if (command.type == ActionRuntimeCommand.Type.SHOW_TELEGRAPH) {
                    continue;
                }
                // Only commands that reach this point are counted. If none do, effectCount stays
                // 0, the constructor raises count to 1, and the gestures default to IMPACT.
                semanticCommands++;
                effectCount += command.count;
                gestures.add(gestureFor(command.type));
                Map<String, String> parameters = command.parameters();
                if (identity.isBlank()) {
                    identity = parameters.getOrDefault("audioIdentity", "");
                }
                // The fingerprint appends type, component, material and visual for each counted
                // command, so reordering the commands changes the identity.
                identityBuilder.append(command.type).append(':')
                        .append(command.componentId).append(':')
                        .append(parameters.getOrDefault("material", "")).append(':')
                        .append(parameters.getOrDefault("visual", "")).append(';');
                String visualPrimitive = normalize(parameters.get("visualPrimitive"));
                String primitiveShape = normalize(parameters.get("shape"));
                String visual = normalize(parameters.get("visual"));
                // A ray visual or a line shape adds BEAM alongside the gesture taken from the
                // command type.
                if (visualPrimitive.contains("ray") || primitiveShape.equals("line") || visual.contains("ray")) {
                    gestures.add(Gesture.BEAM);
                }
                // A later command with a recognizable material replaces the earlier value. An
                // unrecognized material keeps the current value, including the fallback taken from
                // the shape.
                material = mergeMaterial(material, classifyMaterial(parameters.get("material")));
                dimension = Math.max(dimension, numeric(parameters.get("radius")));
                dimension = Math.max(dimension, numeric(parameters.get("width")));
                dimension = Math.max(dimension, numeric(parameters.get("depth")));
                // The whole parameter map is scanned as text, so keys as well as values can
                // trigger an accent.
                collectAccents(accents, parameters.toString());
                collectAccents(accents, command.componentId);
                for (ActionGlyphAttachment glyph : command.glyphAttachments()) {
                    collectAccents(accents, glyph.name + " " + glyph.tags() + " " + glyph.semantics());
                }
            }
        }
        // Each counted command adds 0.08 and each effect beyond the first adds 0.025, capped at
        // +0.62. Three commands with five effects give 0.78 + 0.24 + 0.10 = 1.12, while eight
        // commands already reach the 1.40 ceiling.
        double intensity = 0.78 + Math.min(0.62, semanticCommands * 0.08 + Math.max(0, effectCount - 1) * 0.025);
        // Without any size parameter, scale stays at 1.0. Otherwise a dimension of 90 gives 0.72 +
        // 0.5 = 1.22, and a dimension of 162 or more reaches 1.62.
        double scale = dimension <= 0.0 ? 1.0 : 0.72 + Math.min(0.9, dimension / 180.0);
        // Without an explicit audio identity, the command fingerprint identifies the recipe.
        if (identity.isBlank()) {
            identity = identityBuilder.toString();
        }
        return new SemanticSfxRecipe(shape, material, gestures, accents, intensity, scale, effectCount, identity, chargeSound);
    }

    /**
     * The first keyword found in the lowercased attack id decides the gestures and material,
     * checked in the order lunge, slam, ray, nova, slow, so "slam_ray" is treated as a slam with
     * STONE. Without a keyword, the attack is a projectile with CRYSTAL material, or ENERGY when
     * it siphons. The int intensity argument becomes count, and the recipe is built without an
     * identity string.
     */
    static SemanticSfxRecipe enemy(String attackId, boolean heavy, boolean area, boolean siphons, int intensity) {
        String identity = normalize(attackId);
        EnumSet<Gesture> gestures = EnumSet.noneOf(Gesture.class);
        EnumSet<Accent> accents = EnumSet.noneOf(Accent.class);
        Material material = siphons ? Material.ENERGY : Material.CRYSTAL;
        if (identity.contains("lunge")) {
            gestures.add(Gesture.SWEEP);
            gestures.add(Gesture.IMPACT);
        } else if (identity.contains("slam")) {
            gestures.add(Gesture.IMPACT);
            gestures.add(Gesture.PULSE);
            material = Material.STONE;
        } else if (identity.contains("ray")) {
            gestures.add(Gesture.BEAM);
            material = Material.ENERGY;
        } else if (identity.contains("nova")) {
            gestures.add(Gesture.PULSE);
            material = Material.ENERGY;
        } else if (identity.contains("slow")) {
            gestures.add(Gesture.FIELD);
            accents.add(Accent.SLOW);
            material = Material.VOID;
        } else {
            gestures.add(Gesture.PROJECTILE);
        }
        if (area) {
            gestures.add(Gesture.PULSE);
        }
        // Intensity ranges from 0.92 for a light single-target attack up to 1.30 + 0.12 + 0.10 =
        // 1.52 for a heavy area siphon.
        return new SemanticSfxRecipe(ShapeChoice.TRIANGLE, material, gestures, accents,
                (heavy ? 1.30 : 0.92) + (area ? 0.12 : 0.0) + (siphons ? 0.10 : 0.0),
                heavy ? 1.25 : 0.92, intensity);
    }

    private static Gesture gestureFor(ActionRuntimeCommand.Type type) {
        return switch (type) {
            case SPAWN_PROJECTILE -> Gesture.PROJECTILE;
            case CREATE_FIELD, CREATE_TRAP -> Gesture.FIELD;
            case CREATE_SUMMON -> Gesture.CONSTRUCT;
            case MOVE_ACTOR -> Gesture.MOVEMENT;
            case APPLY_STATUS, APPLY_STATE, ATTACH_PAYLOAD -> Gesture.PULSE;
            default -> Gesture.IMPACT;
        };
    }

    /**
     * A null or unlisted shape gives NEUTRAL. The constructor later turns a null shape into CIRCLE
     * but keeps this material.
     */
    private static Material fallbackMaterial(ShapeChoice shape) {
        if (shape == ShapeChoice.SQUARE) {
            return Material.STONE;
        }
        if (shape == ShapeChoice.TRIANGLE) {
            return Material.CRYSTAL;
        }
        if (shape == ShapeChoice.CIRCLE) {
            return Material.ORGANIC;
        }
        return Material.NEUTRAL;
    }

    /**
     * Checks the keyword groups in a fixed order and returns on the first hit, so "void_shard" is
     * VOID, not CRYSTAL. Null or unmatched text gives NEUTRAL.
     */
    private static Material classifyMaterial(String material) {
        String value = normalize(material);
        if (value.contains("earthen") || value.contains("masonry") || value.contains("pillar")
                || value.contains("block") || value.contains("shell")) {
            return Material.STONE;
        }
        if (value.contains("viral") || value.contains("green") || value.contains("spore")
                || value.contains("puddle") || value.contains("halo")) {
            return Material.ORGANIC;
        }
        if (value.contains("void") || value.contains("violet") || value.contains("purple")
                || value.contains("vortex") || value.contains("rift")) {
            return Material.VOID;
        }
        if (value.contains("beam") || value.contains("sky") || value.contains("blue")
                || value.contains("cyan")) {
            return Material.ENERGY;
        }
        if (value.contains("shard") || value.contains("prism") || value.contains("facet")) {
            return Material.CRYSTAL;
        }
        return Material.NEUTRAL;
    }

    private static Material mergeMaterial(Material current, Material candidate) {
        return candidate == Material.NEUTRAL ? current : candidate;
    }

    /**
     * Each test is independent and matches substrings, so one text can add several accents, "stun"
     * and "root" both count as SLOW, and "marker" adds MARK.
     */
    private static void collectAccents(EnumSet<Accent> accents, String text) {
        String value = normalize(text);
        if (value.contains("sunder") || value.contains("shatter")) {
            accents.add(Accent.SUNDER);
        }
        if (value.contains("viral") || value.contains("fungal") || value.contains("spore")) {
            accents.add(Accent.VIRAL);
        }
        if (value.contains("slow") || value.contains("stun") || value.contains("root")) {
            accents.add(Accent.SLOW);
        }
        if (value.contains("mark")) {
            accents.add(Accent.MARK);
        }
        if (value.contains("pull")) {
            accents.add(Accent.PULL);
        }
    }

    /**
     * Missing or non-numeric values count as 0, which leaves the running maximum dimension
     * unchanged.
     */
    private static double numeric(String value) {
        if (value == null) {
            return 0.0;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException ignored) {
            return 0.0;
        }
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the default locale, and turning null into an
     * empty string means the keyword checks need no null tests.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    private static <E extends Enum<E>> EnumSet<E> copyOrDefault(EnumSet<E> values, E fallback) {
        if (values == null || values.isEmpty()) {
            return EnumSet.of(fallback);
        }
        return EnumSet.copyOf(values);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
