/*
 * Static helpers shared by the semantic entity code: classification predicates, hit-shape tests,
 * query radii, parameter parsing from action commands, damage labels and small vector math. The
 * class has no fields, but several helpers mutate the entity passed in: restoreSemanticGeometry,
 * semanticEntityReadyToApply, setSemanticProjectileDirection and applySemanticKnockbackAmplifier.
 */
import java.util.List;

final class SemanticEntitySupport {
    private SemanticEntitySupport() {}

    /**
     * Accepts null and returns false for it. A friendly field must also have life left and must
     * not be visual only.
     */
    static boolean isFriendlySemanticField(SemanticActionEntity entity) {
        return entity != null
                && entity.kind == SemanticActionEntity.Kind.FIELD
                && !entity.hostileToPlayer
                && entity.life > 0
                && !entity.visualOnly();
    }

    /**
     * Keystones are recognised only by their runtime group string; a null entity or group gives
     * false.
     */
    static boolean isStarterKeystoneSemanticEntity(SemanticActionEntity entity) {
        return entity != null && "passiveBoard".equals(entity.runtimeGroup);
    }

    /**
     * Gives back teamCount projectile blocks, capped at capacity. A destructible summon regains
     * teamCount * 2 shape, but at least 1.0, so teamCount 0 still adds 1.0, capped at
     * summonMaxShape.
     */
    static void restoreSemanticGeometry(SemanticActionEntity sourceEntity, int teamCount) {
        sourceEntity.projectileBlocksRemaining = Math.min(
                sourceEntity.projectileBlockCapacity,
                sourceEntity.projectileBlocksRemaining + teamCount
        );
        if (sourceEntity.destructibleSummon && sourceEntity.summonMaxShape > 0.0) {
            sourceEntity.summonShape = Math.min(
                    sourceEntity.summonMaxShape,
                    sourceEntity.summonShape + Math.max(1.0, teamCount * 2.0)
            );
        }
    }

    /**
     * The candidate must be a different, live kinetic body on the same side. When the projectile
     * is scoped to other actions, bodies that share its action id are excluded.
     */
    static boolean isEligibleKineticBody(SemanticActionEntity projectile, SemanticActionEntity candidate) {
        return candidate != projectile
                && candidate.life > 0
                && candidate.kineticBody
                && candidate.hostileToPlayer == projectile.hostileToPlayer
                && (!projectile.kineticBodyScopeOtherActions
                || !candidate.actionId.equals(projectile.actionId));
    }

    /**
     * Strips everything from the first '#': "beam#2" gives "beam". A null id yields the text
     * "null" through String.valueOf.
     */
    static String semanticRepeatedComponentBase(String componentId) {
        int marker = componentId == null ? -1 : componentId.indexOf('#');
        return marker < 0 ? String.valueOf(componentId) : componentId.substring(0, marker);
    }

    /**
     * Prefers the enemy's damage-source name, then the entity's own source name, each followed by
     * a space and the action id. With neither, it returns the action id alone, or the fixed
     * fallback label when the id is blank.
     */
    static String semanticDamageSource(SemanticActionEntity entity) {
        if (entity.sourceEnemy != null) {
            return EnemyIdentityService.damageSource(entity.sourceEnemy) + " " + entity.actionId;
        }
        if (entity.sourceName != null && !entity.sourceName.isBlank()) {
            return entity.sourceName + " " + entity.actionId;
        }
        return entity.actionId == null || entity.actionId.isBlank() ? "Unidentified Effect" : entity.actionId;
    }

    /**
     * The switch covers every Kind with no default, so adding a Kind stops compilation until a
     * case is added here and in the switch below.
     */
    static String semanticPlayerDamageType(SemanticActionEntity entity) {
        return switch (entity.kind) {
            case HITBOX -> "Area";
            case PROJECTILE -> "Projectile";
            case FIELD, SUMMON, TRAP -> "Ground";
        };
    }

    static int semanticVisualLingerFrames(SemanticActionEntity entity) {
        return switch (entity.kind) {
            case HITBOX -> 10;
            case PROJECTILE -> 12;
            case FIELD, TRAP, SUMMON -> 14;
        };
    }

    /**
     * With a positive interval the entity applies once the timer reaches 0, then reloads the
     * timer. Interval 3 gives one applying frame followed by three skipped frames. Hit memory is
     * reset on each applying frame, so the same targets can be hit again.
     */
    static boolean semanticEntityReadyToApply(SemanticActionEntity entity) {
        if (entity.tickInterval <= 0) return true;
        if (entity.tickTimer > 0) {
            entity.tickTimer--;
            return false;
        }
        entity.tickTimer = entity.tickInterval;
        entity.resetHitMemoryForTick();
        return true;
    }

    /**
     * Returns 0 without reading the clock when profiling is off.
     */
    static long profiledElapsed(boolean deepProfiling, long start) {
        return deepProfiling ? System.nanoTime() - start : 0L;
    }

    static boolean isSemanticReactiveGeometry(SemanticActionEntity entity) {
        return entity != null && entity.geometryReactor;
    }

    static boolean isSemanticDirectDamageEntity(SemanticActionEntity entity) {
        return entity.kind == SemanticActionEntity.Kind.HITBOX || entity.kind == SemanticActionEntity.Kind.PROJECTILE;
    }

    /**
     * Only appends the fork to added; nothing is registered with the runtime here.
     */
    static void addSemanticForkProjectile(
            SemanticActionEntity source,
            Enemy target,
            double direction,
            List<SemanticActionEntity> added
    ) {
        added.add(SemanticProjectileDerivationService.fork(source, target, direction, 0.72));
    }

    /**
     * Every redirect also cuts damage by 15%, so two redirects leave 0.85 * 0.85 = 72.25% of the
     * original damage.
     */
    static void setSemanticProjectileDirection(SemanticActionEntity entity, double dx, double dy) {
        entity.dx = dx;
        entity.dy = dy;
        entity.damage *= 0.85;
    }

    static SemanticSfxEvent.Identity surfaceSoundIdentity(WorldSurfaceRuntime.Kind kind) {
        return switch (kind) {
            case FILAMENT -> SemanticSfxEvent.Identity.FILAMENT;
            case SOLVENT -> SemanticSfxEvent.Identity.SOLVENT;
            case RESIN -> SemanticSfxEvent.Identity.RESIN;
            case PIGMENT -> SemanticSfxEvent.Identity.PIGMENT;
            case LATTICE -> SemanticSfxEvent.Identity.LATTICE;
            case ECHO -> SemanticSfxEvent.Identity.ECHO;
        };
    }

    /**
     * Pushes away from the entity's centre. Within 4 units the entity's own heading is used
     * instead: an enemy at offset (3, 0) gets the heading. With no heading either, the push is
     * along +x.
     */
    static double[] semanticKnockbackDirection(SemanticActionEntity entity, Enemy enemy) {
        double dx = enemy.x - entity.x;
        double dy = enemy.y - entity.y;
        double len = Math.sqrt(dx * dx + dy * dy);
        if (len > 4.0) return new double[] {dx / len, dy / len};
        double fallbackLen = Math.sqrt(entity.dx * entity.dx + entity.dy * entity.dy);
        return fallbackLen > 0.001 ? new double[] {entity.dx / fallbackLen, entity.dy / fallbackLen}
                : new double[] {1.0, 0.0};
    }

    /**
     * Only triangle and square map to a side count; every other primitive gives 0, unlike
     * semanticGeometrySides.
     */
    static int presentationSides(String primitive) {
        if ("TRIANGLE".equals(primitive)) return 3;
        if ("SQUARE".equals(primitive)) return 4;
        return 0;
    }

    /**
     * Pads the entity's extent by a margin chosen per kind. Summons and traps use the larger of
     * radius and half the wider footprint side: radius 20, width 100, depth 60 gives 50 + 96 =
     * 146. The forwardStrike check is reached only by kinds not matched above it.
     */
    static double semanticEntityQueryRadius(SemanticActionEntity entity) {
        if (entity.kind == SemanticActionEntity.Kind.PROJECTILE) {
            return entity.collisionBoundsRadius() + 70.0;
        }
        if (entity.kind == SemanticActionEntity.Kind.FIELD) return entity.radius + 64;
        if (entity.kind == SemanticActionEntity.Kind.SUMMON) {
            return Math.max(entity.radius, Math.max(entity.width, entity.depth) / 2.0) + 96;
        }
        if (entity.kind == SemanticActionEntity.Kind.TRAP) {
            return Math.max(entity.radius, Math.max(entity.width, entity.depth) / 2.0) + 96;
        }
        if ("forwardStrike".equals(entity.componentId)) return entity.radius + 90;
        if (entity.kind == SemanticActionEntity.Kind.HITBOX) {
            return entity.collisionBoundsRadius() + 96.0;
        }
        return entity.radius + 64;
    }

    /**
     * Projects the offset onto the facing (dx, dy) and onto its perpendicular, which assumes a
     * unit heading. A circle hits when it is within half depth plus radius along the facing and
     * half width plus radius sideways.
     */
    static boolean semanticOrientedBoxHits(
            SemanticActionEntity entity,
            double relativeX,
            double relativeY,
            double radius,
            double width,
            double depth
    ) {
        double forward = relativeX * entity.dx + relativeY * entity.dy;
        double side = Math.abs(relativeX * -entity.dy + relativeY * entity.dx);
        return Math.abs(forward) <= depth / 2.0 + radius && side <= width / 2.0 + radius;
    }

    /**
     * Treats the shape as a triangle whose apex sits half a depth behind centre, widening to full
     * width at the front. With depth 40 and width 20, a point at centre has front 20 and progress
     * 0.5, so it hits within 5 plus radius sideways.
     */
    static boolean semanticTriangleHits(
            SemanticActionEntity entity,
            double relativeX,
            double relativeY,
            double radius
    ) {
        double front = relativeX * entity.dx + relativeY * entity.dy + entity.depth / 2.0;
        if (front < -radius || front > entity.depth + radius) return false;
        double progress = Math.max(0.0, Math.min(1.0, front / Math.max(1.0, entity.depth)));
        double allowed = entity.width * progress;
        return Math.abs(relativeX * -entity.dy + relativeY * entity.dx) <= allowed / 2.0 + radius;
    }

    /**
     * Projectile spawns always qualify; payload attachments qualify only when their payloadLayer
     * parameter is PROJECTILE.
     */
    static boolean semanticCommandCanSpendPlating(ActionRuntimeCommand command) {
        if (command == null) return false;
        if (command.type == ActionRuntimeCommand.Type.SPAWN_PROJECTILE) return true;
        return command.type == ActionRuntimeCommand.Type.ATTACH_PAYLOAD
                && "PROJECTILE".equals(command.parameters().get("payloadLayer"));
    }

    /**
     * A missing key is parsed as an empty string, and that failure, like any other
     * RuntimeException, returns the fallback.
     */
    static int semanticInt(ActionRuntimeCommand command, String key, int fallback) {
        if (command == null) return fallback;
        try {
            return Integer.parseInt(command.parameters().getOrDefault(key, "").trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    static double semanticDouble(ActionRuntimeCommand command, String key, double fallback) {
        if (command == null) return fallback;
        try {
            return Double.parseDouble(command.parameters().getOrDefault(key, "").trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * A missing or blank value uses the fallback; any other text not equal to "true", ignoring
     * case, gives false.
     */
    static boolean semanticBoolean(ActionRuntimeCommand command, String key, boolean fallback) {
        if (command == null) return fallback;
        String value = command.parameters().get(key);
        return value == null || value.isBlank() ? fallback : Boolean.parseBoolean(value.trim());
    }

    /**
     * Raises strength by the fraction, but never below 2.8 scaled by fraction / 0.18 (at least 1).
     * Fraction 0.36 on strength 2 gives max(2.72, 5.6) = 5.6.
     */
    static void applySemanticKnockbackAmplifier(SemanticActionEntity entity, double addFraction) {
        if (addFraction <= 0.0) return;
        entity.knockbackStrength = Math.max(
                entity.knockbackStrength * (1.0 + addFraction),
                2.8 * Math.max(1.0, addFraction / 0.18)
        );
    }

    /**
     * True only when at least one command is APPLY_STATE and no command creates a hitbox, field,
     * summon, trap or projectile. Any other command type is ignored.
     */
    static boolean semanticStateOnlyAction(List<ActionRuntimeCommand> commands) {
        if (commands == null || commands.isEmpty()) return false;
        boolean state = false;
        for (ActionRuntimeCommand command : commands) {
            if (command.type == ActionRuntimeCommand.Type.APPLY_STATE) {
                state = true;
            } else if (command.type == ActionRuntimeCommand.Type.CREATE_HITBOX
                    || command.type == ActionRuntimeCommand.Type.CREATE_FIELD
                    || command.type == ActionRuntimeCommand.Type.CREATE_SUMMON
                    || command.type == ActionRuntimeCommand.Type.CREATE_TRAP
                    || command.type == ActionRuntimeCommand.Type.SPAWN_PROJECTILE) {
                return false;
            }
        }
        return state;
    }

    /**
     * DIAMOND counts as 4 sides; null and unknown primitives give 0.
     */
    static int semanticGeometrySides(SemanticActionEntity entity) {
        return switch (entity.visualPrimitive == null ? "" : entity.visualPrimitive) {
            case "TRIANGLE" -> 3;
            case "SQUARE", "DIAMOND" -> 4;
            case "PENTAGON" -> 5;
            case "HEXAGON" -> 6;
            case "HEPTAGON" -> 7;
            default -> 0;
        };
    }

    /**
     * Takes up to two uppercase initials from whitespace-separated words, so "ember sigil knight"
     * gives "ES". Blank or null names use the fixed fallback.
     */
    static String semanticInitials(String displayName) {
        String value = displayName == null || displayName.isBlank() ? "PS" : displayName.trim();
        StringBuilder initials = new StringBuilder();
        for (String part : value.split("\\s+")) {
            if (!part.isBlank()) initials.append(Character.toUpperCase(part.charAt(0)));
            if (initials.length() >= 2) break;
        }
        return initials.isEmpty() ? "PS" : initials.toString();
    }

    /**
     * Lengths below 1 are not scaled up: (0.3, 0.4) comes back unchanged rather than as a unit
     * vector, and (0, 0) stays (0, 0).
     */
    static double[] normalizedDirection(double dx, double dy) {
        double length = Math.max(1.0, Math.sqrt(dx * dx + dy * dy));
        return new double[] {dx / length, dy / length};
    }

    /**
     * Falls back from action id to component id, and then to role and material joined by a colon.
     */
    static String hostilePlayerFieldOverlapKey(SemanticActionEntity entity) {
        if (entity.actionId != null && !entity.actionId.isBlank()) return entity.actionId;
        if (entity.componentId != null && !entity.componentId.isBlank()) return entity.componentId;
        return entity.visualRole + ":" + entity.material;
    }

    /**
     * Zero or negative durations add nothing. The effect's max frames is at least the requested
     * frames.
     */
    static void addRemoteDebuff(
            List<PlayerStatusEffectService.ActiveEffect> effects,
            PlayerStatusEffectService.Effect effect,
            int frames
    ) {
        if (frames <= 0) return;
        PlayerStatusEffectService.Descriptor descriptor = PlayerStatusEffectService.descriptor(effect);
        effects.add(new PlayerStatusEffectService.ActiveEffect(descriptor, frames, Math.max(frames, descriptor.defaultMaxFrames())));
    }
}
