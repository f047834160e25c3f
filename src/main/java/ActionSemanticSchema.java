/*
 * Describes a vocabulary of semantic action components and sorts their parameters into roles.
 * componentSchema maps a component type to a summary and a list of core parameter names.
 * parameterRole checks that list first, then falls through fixed name tables for trigger, visual,
 * modifier and payload keys, and ends in ADVANCED. choices and choiceArray expose the allowed
 * values for enumerated keys, and both are backed by the same shared static arrays. Everything is
 * static and holds no mutable state, so calls can come in any order.
 */
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

final class ActionSemanticSchema {
    /**
     * Roles a parameter can take; parameterRole returns exactly one of them for a name, with
     * ADVANCED as the catch-all for names that no table lists.
     */
    enum ParameterRole {
        CORE("Core"),
        PAYLOAD("Payload"),
        MODIFIER("Modifier"),
        VISUAL("Visual"),
        TRIGGER("Trigger"),
        ADVANCED("Advanced");

        /**
         * Display text for the role, fixed for each constant when it is constructed.
         */
        final String label;

        ParameterRole(String label) {
            this.label = label;
        }
    }

    /**
     * Summary text plus the names that count as core for one component type; componentSchema
     * builds a fresh instance, with a fresh array, on every call.
     */
    record ComponentSchema(String summary, String[] coreParameters) {
    }

    /**
     * Every entry here also appears in VISUAL_PRIMITIVES; choices and choiceArray serve this one
     * list for both the shape and the visualShape keys.
     */
    static final String[] SHAPES = {"CIRCLE", "SQUARE", "TRIANGLE", "LINE"};
    /**
     * Allowed values for the visualPrimitive and primitive keys; the order here is the order that
     * choices and choiceArray return.
     */
    static final String[] VISUAL_PRIMITIVES = {
        "LINE", "RING", "CIRCLE", "TRIANGLE", "SQUARE", "DIAMOND", "HEXAGON", "HEPTAGON", "STAR", "RAY", "LIGHTNING"
    };
    /**
     * Allowed material names, kept in alphabetical order; the same array backs both the set view
     * and the array view of the material key.
     */
    static final String[] MATERIALS = {
        "armorShell",
        "beam",
        "blockLayerShell",
        "blueField",
        "blueGuard",
        "corruptedGarden",
        "cyanWave",
        "earthenShell",
        "electric",
        "goldHaste",
        "greenHalo",
        "greenPool",
        "judgementSky",
        "pillarVolley",
        "prismaticSlag",
        "purpleVortex",
        "redFracture",
        "redImpact",
        "shapeKit",
        "squareMasonry",
        "viralPuddle",
        "violetBurst",
        "violetRift",
        "voidShard",
        "warmShard",
        "yellowFracture"
    };
    /**
     * Allowed values for the visual key, in alphabetical order; the value none is a listed choice
     * in its own right, not an absence of one.
     */
    static final String[] VISUAL_ROLES = {
        "afterimage",
        "artilleryApex",
        "blocker",
        "blockerFormation",
        "burst",
        "collisionOnly",
        "constellationGraph",
        "directionalSpokes",
        "fallingImpact",
        "forgedTerrain",
        "fractureField",
        "fractureLine",
        "glyph",
        "guardShell",
        "halo",
        "hidden",
        "impactBody",
        "impactPulse",
        "kineticBody",
        "linkedGate",
        "microbialField",
        "needle",
        "needleLattice",
        "network",
        "none",
        "orb",
        "payloadHost",
        "pool",
        "projectileBody",
        "rayHit",
        "riftApex",
        "shard",
        "slowField",
        "spark",
        "spore",
        "statusGarden",
        "transversal",
        "trap",
        "vortex",
        "wave"
    };
    static final String[] MOTIONS = {
        "arrows", "beam", "blink", "fracture", "impact", "orbit", "pulse", "radial", "rotate", "sequence", "spin", "swirl", "thrust", "travel"
    };
    /**
     * Particle choices are not sorted, so the listed order is exactly what a caller sees from
     * choices("particles").
     */
    static final String[] PARTICLES = {
        "bubbles", "corruptedGarden", "plateFragments", "motes", "none", "prismaticShards", "sparks", "fortificationSparks", "viralBubbles", "riftNeedles"
    };
    static final String[] AIMS = {"awayFromPlayer", "inward", "radial", "smartForward", "spread", "target", "toImpactCenter"};
    static final String[] PRESENTATIONS = {"blockerFormation", "orientedBlocker"};
    static final String[] FORMATIONS = {"fan", "fanScatter", "forward", "parallel", "radial", "inward", "sourceTarget", "front_left_right_back"};
    /**
     * Source names mix camel case and underscore-joined styles; both are kept as written and
     * returned unchanged by the choice lookups.
     */
    static final String[] SOURCES = {
        "anchorRelease", "area", "aura_hit", "bloom_pool", "caster", "center_burst", "chain_hit",
        "custom", "destination", "field", "forwardAnchor", "fromSiteVectorStart",
        "hit", "oldPosition", "periodicPulse", "player", "projectile_hit", "projectileImpact",
        "rift_burst", "self", "shards", "target", "trap", "vortex"
    };
    static final String[] TARGETS = {"aim", "area", "enemy", "player", "self", "target"};
    /**
     * Single-value lists still go through the same choice lookups, which return a one-element set
     * or array for them.
     */
    static final String[] TARGET_MODES = {"triggerEnemy"};
    static final String[] SITE_SETS = {"randomScatter"};
    static final String[] OFFSETS = {"same", "linear", "perpendicular", "radial", "randomScatter"};

    /**
     * Private constructor: the class offers only static members and is never instantiated.
     */
    private ActionSemanticSchema() {
    }

    /**
     * Returns a new ComponentSchema on each call, so each caller gets its own array; parameterRole
     * calls this once per lookup.
     */
    static ComponentSchema componentSchema(String componentType) {
        // A null type is turned into the empty string, which matches no case and falls to the
        // custom default instead of making the switch throw.
        return switch (componentType == null ? "" : componentType) {
            case "TELEGRAPH" -> new ComponentSchema(
                "A telegraph is a visible warning shape. It owns timing, anchor, and geometry only; damage belongs to a payload component.",
                new String[] {"shape", "source", "target", "windup", "radius", "width", "length"}
            );
            case "PROJECTILE_EMITTER" -> new ComponentSchema(
                "A projectile is one thing that flies at or along a target. Repeat components create volleys; payload components describe what happens on hit.",
                new String[] {"shape", "source", "aim", "speed", "radius", "duration", "spawnOffset", "consumeOnHit", "ricochet", "visualPrimitive", "material", "visual", "particles"}
            );
            case "FIELD" -> new ComponentSchema(
                "A field is an area that affects things inside it. It owns placement, shape, size, duration, and tick cadence; payload keys describe the effect.",
                new String[] {"shape", "source", "target", "radius", "castRangeScale", "castRange", "width", "depth", "length", "duration", "tick", "visualPrimitive", "material", "visual", "particles"}
            );
            case "MELEE_STRIKE" -> new ComponentSchema(
                "A strike is an immediate contact hitbox. It owns contact geometry and placement; payload keys describe damage, guard, push, or status.",
                new String[] {"shape", "source", "radius", "width", "depth", "duration", "spawnOffset", "consumeOnHit", "filledCollision", "visualPrimitive", "material", "visual", "particles"}
            );
            case "SUMMON" -> new ComponentSchema(
                "A summon is a temporary spawned body. It owns placement, body geometry, attachment, and lifetime.",
                new String[] {"shape", "source", "target", "radius", "width", "depth", "duration"}
            );
            case "TRAP" -> new ComponentSchema(
                "A trap is an armed area trigger. It owns placement, trigger geometry, lifetime, rearm timing, and visual body; payload components describe what fires.",
                new String[] {
                    "shape", "source", "target", "radius", "triggerRadius", "onTrigger",
                    "triggerCount", "triggerDamage", "triggerDuration",
                    "armedDelay", "consumeOnHit", "rearmCooldown", "cooldown",
                    "maxActive", "duration", "visualPrimitive", "material", "visual", "particles"
                }
            );
            case "MOVEMENT" -> new ComponentSchema(
                "Movement changes an actor position. It owns source, target, distance, and movement timing.",
                new String[] {"source", "target", "distance", "length", "speed", "duration"}
            );
            case "STATE" -> new ComponentSchema(
                "A state is a timed rule attached to an actor. It owns target, duration, and the state/effect identity.",
                new String[] {"source", "target", "duration", "effect", "trigger", "shieldPercent"}
            );
            case "STATUS_EFFECT" -> new ComponentSchema(
                "A status effect applies a timed condition. It owns target, status identity, duration, and stack rules.",
                new String[] {"source", "target", "damage", "knockback", "duration", "stacks", "initialStacks", "maxStacks", "mitigation", "percent"}
            );
            case "PLACEMENT_PATTERN" -> new ComponentSchema(
                "A placement pattern creates named sites. It owns count, site distribution, and cast/clamp rules; later components consume the sites.",
                new String[] {"count", "source", "target", "siteSet", "radius", "spacing", "formation", "targetClamp", "minDistance"}
            );
            case "REPEAT_PATTERN" -> new ComponentSchema(
                "A repeat pattern multiplies the next compatible component spatially. It owns count and spatial formation only.",
                new String[] {"count", "countFrom", "formation", "spread", "spacing", "applies"}
            );
            case "REPEAT_DELAY" -> new ComponentSchema(
                "A repeat delay staggers the next compatible component over time. It owns timing and delay offset only.",
                new String[] {"count", "firstDelay", "delay", "stagger", "jitter", "offset", "applies"}
            );
            case "PRESENTATION" -> new ComponentSchema(
                "Presentation is a renderer hint. It should not carry gameplay behavior.",
                new String[] {
                    "trigger", "triggerFrom", "primitive", "count", "duration",
                    "color", "secondaryColor", "spread", "speed", "gesture",
                    "anticipationFrames", "recoveryFrames", "intensity"
                }
            );
            // Unknown types, including null, get an empty core list, so parameterRole never
            // returns CORE for them and goes straight to the name tables.
            default -> new ComponentSchema(
                "Custom semantic component. Prefer core nouns plus modifiers, payloads, and visual descriptors.",
                new String[0]
            );
        };
    }

    /**
     * Checks run in a fixed order and the first match wins, which matters because some names sit
     * in several tables. For example, triggerCount is CORE for TRAP but MODIFIER for FIELD, chain
     * is in both the modifier and payload tables and comes out MODIFIER, and siteSet is CORE for
     * PLACEMENT_PATTERN but TRIGGER for FIELD. parameterName must be non-null, because the string
     * switches below throw NullPointerException on null.
     */
    static ParameterRole parameterRole(String componentType, String parameterName) {
        // Core membership depends on the component type; every later check depends on the name
        // alone.
        if (contains(componentSchema(componentType).coreParameters(), parameterName)) {
            return ParameterRole.CORE;
        }
        // source and target are in the trigger table, so they land here for any component type
        // that does not list them as core.
        if (isTriggerParameter(parameterName)) {
            return ParameterRole.TRIGGER;
        }
        if (isVisualParameter(parameterName)) {
            return ParameterRole.VISUAL;
        }
        // Modifier is checked before payload, so names found in both tables, such as chain, fork,
        // pierce and ricochet, resolve to MODIFIER.
        if (isModifierParameter(parameterName)) {
            return ParameterRole.MODIFIER;
        }
        if (isPayloadParameter(parameterName)) {
            return ParameterRole.PAYLOAD;
        }
        // Reached by any name that no table lists.
        return ParameterRole.ADVANCED;
    }

    /**
     * True only when the type's schema lists the name as core; the name follows the same non-null
     * rule as in parameterRole.
     */
    static boolean isCoreParameter(String componentType, String parameterName) {
        return parameterRole(componentType, parameterName) == ParameterRole.CORE;
    }

    /**
     * Known keys get a new insertion-ordered LinkedHashSet, which the caller may change without
     * touching the shared arrays. Unknown keys get the immutable empty Set.of(), which rejects
     * changes. A null key throws NullPointerException from the switch.
     */
    static Set<String> choices(String key) {
        return switch (key) {
            case "shape", "visualShape" -> setOf(SHAPES);
            case "visualPrimitive", "primitive" -> setOf(VISUAL_PRIMITIVES);
            case "material" -> setOf(MATERIALS);
            case "visual" -> setOf(VISUAL_ROLES);
            case "motion" -> setOf(MOTIONS);
            case "particles" -> setOf(PARTICLES);
            case "aim" -> setOf(AIMS);
            case "presentation" -> setOf(PRESENTATIONS);
            case "formation" -> setOf(FORMATIONS);
            case "source" -> setOf(SOURCES);
            case "target" -> setOf(TARGETS);
            case "targetMode" -> setOf(TARGET_MODES);
            case "siteSet" -> setOf(SITE_SETS);
            case "offset" -> setOf(OFFSETS);
            default -> Set.of();
        };
    }

    /**
     * Array form of choices with the same key mapping; each known key returns a clone, so writing
     * to the result leaves the shared static array as it was.
     */
    static String[] choiceArray(String key) {
        return switch (key) {
            case "shape", "visualShape" -> SHAPES.clone();
            case "visualPrimitive", "primitive" -> VISUAL_PRIMITIVES.clone();
            case "material" -> MATERIALS.clone();
            case "visual" -> VISUAL_ROLES.clone();
            case "motion" -> MOTIONS.clone();
            case "particles" -> PARTICLES.clone();
            case "aim" -> AIMS.clone();
            case "presentation" -> PRESENTATIONS.clone();
            case "formation" -> FORMATIONS.clone();
            case "source" -> SOURCES.clone();
            case "target" -> TARGETS.clone();
            case "targetMode" -> TARGET_MODES.clone();
            case "siteSet" -> SITE_SETS.clone();
            case "offset" -> OFFSETS.clone();
            // Unknown keys get a new empty array rather than null.
            default -> new String[0];
        };
    }

    /**
     * Copies the array into an insertion-ordered set, keeping the declared order of the choices.
     */
    private static Set<String> setOf(String[] values) {
        return new LinkedHashSet<>(Arrays.asList(values));
    }

    /**
     * Linear scan with exact, case-sensitive comparison. A null value never matches, and every
     * entry in values must be non-null because equals is called on each one.
     */
    private static boolean contains(String[] values, String value) {
        for (String item : values) {
            if (item.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names that wire a component to sources, targets, sites or trigger inputs; this table is
     * checked before the visual, modifier and payload tables.
     */
    private static boolean isTriggerParameter(String parameterName) {
        return switch (parameterName) {
            case "trigger", "triggerFrom", "onTrigger", "siteSet", "siteRef", "countFrom", "source", "target" -> true;
            default -> false;
        };
    }

    /**
     * Rendering-only names: primitives, materials, colors, particle and bubble counts, and fill or
     * stroke alpha.
     */
    private static boolean isVisualParameter(String parameterName) {
        return switch (parameterName) {
            case "visualPrimitive", "primitive", "visualShape", "material", "visual", "motion", "particles", "color", "secondaryColor",
                 "decorate", "presentation",
                 "bubbleCount", "bubbles", "particleCount", "vacuumParticles",
                 "fillAlpha", "strokeAlpha", "materialFillAlpha", "materialStrokeAlpha" -> true;
            default -> false;
        };
    }

    /**
     * Names that control how a component repeats, spreads, chains, delays or is constrained.
     * Several of them also appear in the payload table, and they win here because this check runs
     * first.
     */
    private static boolean isModifierParameter(String parameterName) {
        return switch (parameterName) {
            case "chain", "chainFocused", "chainRange", "chainRangeFocused",
                 "fork", "ricochet", "pierce", "pierceFocused", "condition",
                 "fanCount", "fanCondition", "fanDamage", "fanSpread",
                 "spread", "spacing", "offset", "applies", "formation",
                 "count", "countElite", "countFocused", "countEmpowered", "countPhaseTwo", "repeat", "repeatPhaseTwo",
                 "firstDelay", "delay", "stagger", "jitter", "angleJitter", "startDistance", "startDistanceScale", "spawnOffset", "centerDistance", "areaScalesBody", "angleOffset", "distanceOffset",
                 "triggerCount", "triggerDuration", "triggerRadiusEffect", "projectileRadius", "projectileDuration", "fieldRadius",
                 "fieldDuration", "triggerSpeed", "triggerRicochet", "triggerTick", "triggerDistanceMin", "triggerDistanceMax",
                 "releaseDistance", "targetClamp", "blockedFallback", "lineOfSight", "collisionRadius", "minDistance", "setupRadius",
                 "setupCap", "max", "countBonusCap", "countBonusMod", "countPerTwoMods", "countBonusPerMod", "countSource",
                 "patternCount", "patternTotal", "patternDistributed",
                 "stopAtTarget", "consumeOnHit", "cooldown", "rearmCooldown", "castRangeScale", "castRange",
                 "projectileBlockCapacity", "projectileBlockPulseDamage", "projectileBlockPulseRadius", "targetMode" -> true;
            default -> false;
        };
    }

    /**
     * Effect names such as damage, healing, shields, status and stack rules, plus minion and
     * world-object scaling; reached only by names that no earlier table claims.
     */
    private static boolean isPayloadParameter(String parameterName) {
        return switch (parameterName) {
            case "damage", "damageFocused", "damageSecondary", "damageCaustic", "damageCapstone", "damageEmpowered", "effect", "kind", "status", "sunderDuration", "knockback", "floorSurface", "floorSurfaceIntensity", "floorSurfaceDepositFactor", "floorSurfaceDuration", "floorSurfaceSpread", "triggerDamage", "triggerSlow", "sunderDamageBonus", "markedDamageBonus",
                 "requiredStatus", "consumeStatusFrames", "bossProxy", "guardDamagePerStack", "consumeGuardStacks", "markDuration", "damagePerStack", "healPerStack",
                 "pull", "strength", "moveSpeed", "heal", "healPercent", "shield", "shieldPercent", "grantsDamageShield",
                 "leech", "leechPercent", "guardStacks", "absorb", "counter", "stacks", "maxStacks", "maxInputs", "visualLimit", "soundCooldown",
                 "sparkCount", "sparkSpread", "outputSpawnOffset", "outputRadius", "outputDuration", "outputDamageBaseMultiplier", "outputDamagePerInput", "outputSpeed", "outputTarget", "outputCount", "outputSpread",
                 "accumulate", "capture", "captureDuration", "captureWindow", "capturedDamageMultiplier", "distinctAngle", "maxEntries", "pulseEvery", "replayEvery", "replayDuringCapture", "replayMode", "replaySpacing", "sequentialReplay", "memberStatus", "maxVertices", "route", "chain", "fork", "pierce", "ricochet", "routeRange", "routeDamageMultiplier", "queryRadiusBonus", "feedbackCadence", "feedbackFrames", "movementLock", "appliesSlow", "suppressHealing", "suppressProcRefresh", "suppressPassiveTriggers", "hitCooldown", "tick",
                 "behavior", "storedProjectiles", "maxStoredProjectiles", "awakensWorldObjects", "autonomyConvertible", "autonomousPresentation", "companionHud", "companionLabel", "articulatedTurret", "networkField", "minionMoveSpeedScale", "minionDurationScale", "minionIntegrityScale", "worldObjectAwakenDurationScale", "worldObjectAwakenMoveSpeedScale", "worldObjectAwakenIntegrityScale", "worldObjectDormancyScale", "worldObjectAwakenCap", "minionRelayRange", "minionRelayEvery", "minionProjectileWardRange", "minionProjectileWardDamageScale", "minionKineticDriveScale", "persistentDuration", "permanentByGlyph", "permanentEntityCap" -> true;
            default -> false;
        };
    }
}
