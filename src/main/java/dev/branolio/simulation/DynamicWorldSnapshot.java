/*
 * Holds one session's tick of player and entity state as immutable records, each of which rejects
 * bad input in its compact constructor with IllegalArgumentException. Construction works
 * bottom-up: nested records such as gear, skills, activity and presentation validate themselves
 * first, then PlayerState and EntityState check their own fields, and the outer constructor last
 * checks the world identity, the list sizes and the uniqueness of ids. The shorter constructors
 * only fill in default values and delegate to the canonical constructor, so every path meets the
 * same rules. The shared finite helper is the single NaN and infinity guard for all the double
 * fields.
 */
package dev.branolio.simulation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Validated state of the players and entities of one session at a single tick.
 */
public record DynamicWorldSnapshot(
        long sessionId,
        long tick,
        int worldWidth,
        int worldHeight,
        List<PlayerState> players,
        List<EntityState> entities) {
    /**
     * Upper bound on the players list; the outer constructor also requires at least one player.
     */
    public static final int MAX_PLAYERS = 4;
    public static final int MAX_ENTITIES = 16_384;
    /**
     * Inclusive cap on both worldWidth and worldHeight, each of which must also be at least 1.
     */
    public static final int MAX_WORLD_EXTENT = 131_072;

    /**
     * Entity category; the only check is that it is non-null, and it is never compared with typeId
     * or presentation.
     */
    public enum Kind {
        ENEMY,
        SEMANTIC_ACTION,
        GEOMETRY,
        LOOT,
        PROJECTILE,
        CLUTTER,
        PORTAL,
        MAP_DROP,
        GEAR_DROP,
        TELEGRAPH,
        HAZARD,
        HUD_STATE,
        BOSS,
        CHROMATIC_NODE,
        MAP_TESSERA,
        REWARD_CACHE,
        RECIPE_PRISM,
        SHAPE_FRAGMENT,
        COLOR_TRIAL,
        COLOR_TRIAL_MOTE,
        RUIN_OBSTACLE,
        ENEMY_RAY,
        WORLD_SURFACE,
        MINIBOSS_CHAMBER,
        ENVIRONMENT,
        FLOATING_TEXT,
        COMBAT_PULSE,
        VENOM_CHAIN,
        SIGNAL_HUNT,
        MAP_HISTORY,
        ORBITING_FACET,
        TECHNIQUE_REMNANT,
        BOSS_PARTICLE
    }

    public record PlayerState(
            PlayerId playerId,
            int form,
            double x,
            double y,
            double facingX,
            double facingY,
            double shapeResource,
            double maxShape,
            double colorResource,
            double maxColor,
            int level,
            List<SkillState> skills,
            List<GearState> gear,
            PlayerActivityState activity,
            int flags,
            long acknowledgedCommandSequence) {
        public PlayerState {
            // Null lists become empty, and List.copyOf makes unmodifiable copies, so later edits
            // to the caller's list do not reach the record; a null element throws
            // NullPointerException here, before any other check runs.
            skills = skills == null ? List.of() : List.copyOf(skills);
            gear = gear == null ? List.of() : List.copyOf(gear);
            activity = activity == null ? PlayerActivityState.NONE : activity;
            // Collects the gear slot numbers; Set.add returns false on a repeat, so two items in
            // slot 2 (or two in slot -1) fail. GearState allows slots -1 to 3, so five items, the
            // maximum, must use every slot once.
            var slots = new HashSet<Integer>();
            // The finite check must stay: a NaN resource makes every comparison below false and
            // would pass without it. Example: maxShape 100 with shapeResource 100 passes, and
            // 100.5 fails. The form range is 0 to 2, the level range 1 to 100, and flags is not
            // checked.
            if (playerId == null || form < 0 || form > 2
                    || level < 1 || level > 100 || skills.size() > 6
                    || gear.size() > 5
                    || gear.stream().anyMatch(item -> !slots.add(item.slot()))
                    || !finite(x, y, facingX, facingY, shapeResource,
                    maxShape, colorResource, maxColor)
                    || maxShape <= 0.0
                    || maxColor <= 0.0
                    || shapeResource < 0.0
                    || shapeResource > maxShape
                    || colorResource < 0.0
                    || colorResource > maxColor
                    || acknowledgedCommandSequence < 0L) {
                throw new IllegalArgumentException("invalid dynamic player state");
            }
        }

        /**
         * Same as the canonical constructor, with activity set to PlayerActivityState.NONE.
         */
        public PlayerState(
                PlayerId playerId,
                int form,
                double x,
                double y,
                double facingX,
                double facingY,
                double shapeResource,
                double maxShape,
                double colorResource,
                double maxColor,
                int level,
                List<SkillState> skills,
                List<GearState> gear,
                int flags,
                long acknowledgedCommandSequence) {
            this(playerId, form, x, y, facingX, facingY, shapeResource,
                    maxShape, colorResource, maxColor, level, skills, gear,
                    PlayerActivityState.NONE, flags, acknowledgedCommandSequence);
        }

        /**
         * Adds an empty gear list and NONE activity to the given values.
         */
        public PlayerState(
                PlayerId playerId,
                int form,
                double x,
                double y,
                double facingX,
                double facingY,
                double shapeResource,
                double maxShape,
                double colorResource,
                double maxColor,
                int level,
                List<SkillState> skills,
                int flags,
                long acknowledgedCommandSequence) {
            this(playerId, form, x, y, facingX, facingY, shapeResource,
                    maxShape, colorResource, maxColor, level, skills, List.of(),
                    PlayerActivityState.NONE, flags, acknowledgedCommandSequence);
        }

        /**
         * Defaults to level 1 with no skills, no gear and NONE activity.
         */
        public PlayerState(
                PlayerId playerId,
                int form,
                double x,
                double y,
                double facingX,
                double facingY,
                double shapeResource,
                double maxShape,
                double colorResource,
                double maxColor,
                int flags,
                long acknowledgedCommandSequence) {
            this(playerId, form, x, y, facingX, facingY, shapeResource,
                    maxShape, colorResource, maxColor, 1, List.of(), List.of(),
                    PlayerActivityState.NONE, flags, acknowledgedCommandSequence);
        }
    }

    public record PlayerActivityState(
            int chargingSkillSlot,
            int chargeTicks,
            int chargeMaxTicks,
            int dashTicks,
            int dashMaxTicks,
            double dashVelocityX,
            double dashVelocityY,
            int dashTrailTicks,
            int dashInvulnerabilityTicks,
            double movementSpeed,
            long dashSequence,
            long actionSequence,
            int actionSlot,
            int actionMovementLockTicks) {
        /**
         * Idle value: slot -1 paired with chargeMaxTicks 0 meets the charge pairing rule below,
         * and actionSlot -1 is the lowest allowed.
         */
        public static final PlayerActivityState NONE =
                new PlayerActivityState(-1, 0, 0, 0, 0, 0.0, 0.0, 0, 0, 0.0,
                        0L, 0L, -1, 0);

        public PlayerActivityState {
            // A charging slot (0 to 5) must be set exactly when chargeMaxTicks is above zero: slot
            // 2 with max 0 fails, slot -1 with max 10 fails, and slot 2 with max 10 and
            // chargeTicks 4 passes. Dash velocity is not tied to dashTicks; only finiteness is
            // checked.
            if (chargingSkillSlot < -1 || chargingSkillSlot > 5
                    || chargeTicks < 0 || chargeMaxTicks < 0
                    || chargeTicks > chargeMaxTicks
                    || (chargingSkillSlot < 0) != (chargeMaxTicks == 0)
                    || dashTicks < 0 || dashMaxTicks < 0
                    || dashTicks > dashMaxTicks
                    || dashTrailTicks < 0 || dashTrailTicks > 600
                    || dashInvulnerabilityTicks < 0
                    || dashInvulnerabilityTicks > 600
                    || dashSequence < 0L || actionSequence < 0L
                    || actionSlot < -1 || actionSlot > 5
                    || actionMovementLockTicks < 0
                    || actionMovementLockTicks > 600
                    || movementSpeed < 0.0
                    || movementSpeed > 256.0
                    || !finite(dashVelocityX, dashVelocityY, movementSpeed)) {
                throw new IllegalArgumentException(
                        "invalid dynamic player activity state");
            }
        }
    }

    public record GearState(
            int slot,
            String itemName,
            String typeId,
            String rarityId,
            int colorArgb,
            int itemLevel,
            boolean etched,
            String visualId,
            String dyeLattice,
            String patternKey) {
        public GearState {
            // Slots run from -1 to 3 and itemLevel from 1 to 10,000. The name is capped at 64
            // characters and typeId and rarityId at 32. colorArgb and etched take any value.
            if (slot < -1 || slot > 3
                    || itemName == null || itemName.isBlank()
                    || itemName.length() > 64
                    || typeId == null || typeId.isBlank()
                    || typeId.length() > 32
                    || rarityId == null || rarityId.isBlank()
                    || rarityId.length() > 32
                    || itemLevel < 1 || itemLevel > 10_000
                    || invalidVisualText(visualId)
                    || invalidVisualText(dyeLattice)
                    || invalidVisualText(patternKey)) {
                throw new IllegalArgumentException("invalid dynamic gear state");
            }
        }

        /**
         * Derives visualId from typeId and slot, so typeId "sword" in slot 1 gives "sword.1". The
         * other two visual fields get fixed default texts, all of which pass invalidVisualText.
         */
        public GearState(
                int slot,
                String itemName,
                String typeId,
                String rarityId,
                int colorArgb,
                int itemLevel,
                boolean etched) {
            this(slot, itemName, typeId, rarityId, colorArgb, itemLevel,
                    etched, typeId + "." + slot, "0,0,0,0", "none");
        }

        /**
         * Whitespace-only text counts as blank and is rejected, as is null or anything longer than
         * 96 characters.
         */
        private static boolean invalidVisualText(String value) {
            return value == null || value.isBlank() || value.length() > 96;
        }
    }

    public record SkillState(
            String actionId,
            int cooldownTicks,
            int cooldownMaxTicks,
            boolean unlocked) {
        /**
         * A cooldownMaxTicks of 0 forces cooldownTicks to 0; otherwise the remaining ticks must
         * lie between 0 and the maximum.
         */
        public SkillState {
            if (actionId == null || actionId.isBlank() || actionId.length() > 64
                    || cooldownTicks < 0 || cooldownMaxTicks < 0
                    || cooldownTicks > cooldownMaxTicks) {
                throw new IllegalArgumentException("invalid dynamic skill state");
            }
        }
    }

    public record EnemyAttackState(
            long sequence,
            Phase phase,
            int windupTicks,
            int recoveryTicks) {
        public enum Phase {
            NONE,
            WINDUP,
            RELEASED,
            CANCELED
        }

        /**
         * Shared default that EntityPresentation uses when no attack state is given.
         */
        public static final EnemyAttackState NONE =
                new EnemyAttackState(0L, Phase.NONE, 0, 0);

        public EnemyAttackState {
            // WINDUP needs at least one windup tick. Recovery ticks (0 to 12) may be nonzero only
            // in RELEASED, so RELEASED with 5 passes and CANCELED with 5 fails. Windup ticks up to
            // 8,192 are allowed in any phase.
            if (sequence < 0L
                    || phase == null
                    || windupTicks < 0
                    || windupTicks > 8_192
                    || recoveryTicks < 0
                    || recoveryTicks > 12
                    || (phase == Phase.WINDUP && windupTicks == 0)
                    || (phase != Phase.RELEASED && recoveryTicks != 0)) {
                throw new IllegalArgumentException(
                        "invalid enemy attack presentation");
            }
        }
    }

    public record EnemyChromaticLink(int nodeId, Channel channel) {
        public enum Channel {
            NONE,
            RED,
            GREEN,
            BLUE,
            YELLOW
        }

        /**
         * Default link used when a presentation carries none; it satisfies the pairing rule below.
         */
        public static final EnemyChromaticLink NONE =
                new EnemyChromaticLink(-1, Channel.NONE);

        public EnemyChromaticLink {
            // nodeId -1 must go with Channel.NONE and any other nodeId with a real channel: (3,
            // RED) passes, while (3, NONE) and (-1, RED) fail.
            if (nodeId < -1
                    || channel == null
                    || (nodeId == -1) != (channel == Channel.NONE)) {
                throw new IllegalArgumentException(
                        "invalid enemy chromatic link");
            }
        }
    }

    public record EntityPresentation(
            String actionId,
            String componentId,
            String primitive,
            String material,
            String visualRole,
            String particleFactory,
            int primaryArgb,
            int secondaryArgb,
            int width,
            int depth,
            int visualLife,
            int visualMaxLife,
            int delay,
            int fillAlpha,
            int strokeAlpha,
            int flags,
            EnemyAttackState enemyAttack,
            EnemyChromaticLink chromaticLink) {
        /**
         * Delegates with EnemyChromaticLink.NONE.
         */
        public EntityPresentation(
                String actionId,
                String componentId,
                String primitive,
                String material,
                String visualRole,
                String particleFactory,
                int primaryArgb,
                int secondaryArgb,
                int width,
                int depth,
                int visualLife,
                int visualMaxLife,
                int delay,
                int fillAlpha,
                int strokeAlpha,
                int flags,
                EnemyAttackState enemyAttack) {
            this(actionId, componentId, primitive, material, visualRole,
                    particleFactory, primaryArgb, secondaryArgb, width, depth,
                    visualLife, visualMaxLife, delay, fillAlpha, strokeAlpha,
                    flags, enemyAttack, EnemyChromaticLink.NONE);
        }

        /**
         * Delegates with EnemyAttackState.NONE, and in turn with the NONE chromatic link.
         */
        public EntityPresentation(
                String actionId,
                String componentId,
                String primitive,
                String material,
                String visualRole,
                String particleFactory,
                int primaryArgb,
                int secondaryArgb,
                int width,
                int depth,
                int visualLife,
                int visualMaxLife,
                int delay,
                int fillAlpha,
                int strokeAlpha,
                int flags) {
            this(actionId, componentId, primitive, material, visualRole,
                    particleFactory, primaryArgb, secondaryArgb, width, depth,
                    visualLife, visualMaxLife, delay, fillAlpha, strokeAlpha,
                    flags, EnemyAttackState.NONE);
        }

        /**
         * Default used by the shorter EntityState constructor. visualLife and visualMaxLife are
         * both 1 to meet the minimum maximum of 1, and both alphas are -1, the lowest value the
         * range allows.
         */
        public static final EntityPresentation NONE =
                new EntityPresentation("none", "none", "CIRCLE", "default",
                        "default", "default", 0xFFFF_FFFF, 0xFFFF_FFFF,
                        0, 0, 1, 1, 0, -1, -1, 0);

        public EntityPresentation {
            // The two nested states must be non-null, and every string must pass invalid. Sizes
            // run from 0 to 8,192, delay from 0 to 1,000,000 and alphas from -1 to 255, with
            // visualLife between 0 and visualMaxLife. The colours and flags are not checked.
            if (chromaticLink == null
                    || enemyAttack == null
                    || invalid(actionId)
                    || invalid(componentId)
                    || invalid(primitive)
                    || invalid(material)
                    || invalid(visualRole)
                    || invalid(particleFactory)
                    || width < 0
                    || width > 8_192
                    || depth < 0
                    || depth > 8_192
                    || visualLife < 0
                    || visualMaxLife < 1
                    || visualLife > visualMaxLife
                    || delay < 0
                    || delay > 1_000_000
                    || fillAlpha < -1
                    || fillAlpha > 255
                    || strokeAlpha < -1
                    || strokeAlpha > 255) {
                throw new IllegalArgumentException(
                        "invalid entity presentation");
            }
        }

        /**
         * Same rule as GearState's helper: null, blank or over 96 characters is invalid.
         */
        private static boolean invalid(String value) {
            return value == null || value.isBlank() || value.length() > 96;
        }
    }

    public record EntityState(
            EntityId entityId,
            Kind kind,
            String typeId,
            long ownerPlayerId,
            double x,
            double y,
            double velocityX,
            double velocityY,
            double radius,
            double rotation,
            double health,
            double maxHealth,
            int flags,
            EntityPresentation presentation) {
        /**
         * Uses EntityPresentation.NONE as the presentation.
         */
        public EntityState(
                EntityId entityId,
                Kind kind,
                String typeId,
                long ownerPlayerId,
                double x,
                double y,
                double velocityX,
                double velocityY,
                double radius,
                double rotation,
                double health,
                double maxHealth,
                int flags) {
            this(entityId, kind, typeId, ownerPlayerId, x, y, velocityX,
                    velocityY, radius, rotation, health, maxHealth, flags,
                    EntityPresentation.NONE);
        }

        public EntityState {
            // The id's assigned() must return true. maxHealth may be 0, which then forces health
            // to 0. Radius runs from 0 to 4,096, and rotation and velocity need only be finite.
            if (entityId == null || !entityId.assigned() || kind == null
                    || typeId == null || typeId.isBlank() || typeId.length() > 64
                    || ownerPlayerId < 0L
                    || !finite(x, y, velocityX, velocityY, radius, rotation,
                    health, maxHealth)
                    || radius < 0.0 || radius > 4_096.0 || maxHealth < 0.0
                    || health < 0.0 || health > maxHealth
                    || presentation == null) {
                throw new IllegalArgumentException("invalid dynamic entity state");
            }
        }
    }

    public DynamicWorldSnapshot {
        // Identity is checked before the lists are copied, so a bad session, tick or extent fails
        // first. A tick of 0 or a sessionId of 0 is rejected.
        if (sessionId <= 0L || tick < 1L || worldWidth < 1 || worldHeight < 1
                || worldWidth > MAX_WORLD_EXTENT
                || worldHeight > MAX_WORLD_EXTENT) {
            throw new IllegalArgumentException("invalid dynamic world identity");
        }
        // Copying here means callers cannot change the snapshot through their own list references
        // afterwards.
        players = players == null ? List.of() : List.copyOf(players);
        entities = entities == null ? List.of() : List.copyOf(entities);
        // A null or empty players list is rejected because at least one player is required; an
        // empty entity list is fine.
        if (players.isEmpty() || players.size() > MAX_PLAYERS
                || entities.size() > MAX_ENTITIES) {
            throw new IllegalArgumentException("invalid dynamic state count");
        }
        // Uniqueness depends on PlayerId's equals and hashCode; the first repeat throws.
        Set<PlayerId> playerIds = new HashSet<>();
        for (PlayerState player : players) {
            if (!playerIds.add(player.playerId())) {
                throw new IllegalArgumentException("duplicate dynamic player id");
            }
        }
        // Entity ids must be unique within the snapshot and are matched by EntityId's equals and
        // hashCode.
        Set<EntityId> entityIds = new HashSet<>();
        for (EntityState entity : entities) {
            if (!entityIds.add(entity.entityId())) {
                throw new IllegalArgumentException("duplicate dynamic entity id");
            }
        }
    }

    /**
     * Returns false at the first NaN or infinite value. With no arguments it returns true. The
     * nested records call it as the outer record's private static method.
     */
    private static boolean finite(double... values) {
        for (double value : values) {
            if (!Double.isFinite(value)) {
                return false;
            }
        }
        return true;
    }
}
