/*
 * Keeps one player's passive keystone state for five mechanics. Movement builds a trail that
 * spawns a polygon field when it loops back on itself. A shift-dash leaves an afterimage that can
 * replay one action. A single colour overdraft is repaid from incoming colour and releases a pulse
 * once cleared. One expired friendly geometry can be conserved and replanted, and the last
 * critical action per target is remembered so that a different action on that target repeats it.
 * Every public method takes an active flag, and most of them discard their state when it is false;
 * every entity built here is stamped with RUNTIME_GROUP.
 */
import java.awt.Color;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Passive keystone gameplay runtime.
 */
final class SharedPassiveKeystoneRuntime {
    /**
     * Minimum spacing between recorded trail points; a move ending closer than this to the last
     * recorded point is not recorded.
     */
    private static final double TRAIL_STEP = 30.0;
    /**
     * A new point within this distance of an older trail point counts as closing a loop.
     */
    private static final double TRAIL_CLOSE_DISTANCE = 58.0;
    /**
     * Minimum shoelace area for a loop to become a field; a 60 by 60 square exactly qualifies.
     */
    private static final double MIN_CLOSED_AREA = 3600.0;
    /**
     * Trail cap; without a closure the oldest point is dropped, so the list holds at most 24
     * points between calls.
     */
    private static final int MAX_TRAIL_POINTS = 24;
    /**
     * Afterimage lifetime in ticks, used both for its expiry tick and for the visible body's
     * duration.
     */
    private static final int AFTERIMAGE_LIFE = 180;
    /**
     * Stamped on every entity made here; resolveFailedProof ignores fallbacks carrying it, so this
     * runtime's own hits never create proofs.
     */
    private static final String RUNTIME_GROUP = "passiveBoard";
    private static final String DISSONANCE_TRAIL = "shared.closedPath";
    /**
     * Component id of trailSegment entities; routeProjectilesAlongBoundary refuses these as hosts.
     */
    private static final String TRAIL_FRAGMENT = "shared.closedPath.trail";
    private static final String RESIDUAL_SELF = "shared.residualSelf";

    /**
     * Ordered oldest first; closureIndex and closedArea both rely on this order.
     */
    private final List<TrailPoint> trail = new ArrayList<>(MAX_TRAIL_POINTS);
    private Afterimage afterimage;
    private ChromaticDebt chromaticDebt;
    private GeometrySeed geometrySeed;
    /**
     * Keyed by object identity rather than equals, so each target instance has its own slot.
     */
    private final Map<Object, FailedProof> failedProofs = new IdentityHashMap<>();

    /**
     * Drops every mechanic's state at once.
     */
    void clear() {
        trail.clear();
        afterimage = null;
        chromaticDebt = null;
        geometrySeed = null;
        failedProofs.clear();
    }

    /**
     * Records the move as a trail point and returns the segment drawn from the previous point,
     * plus a closed field when the path loops. Example: with points (0,0), (60,0), (60,60) and
     * (0,60) stored, a move ending at (10,10) is within 58 of (0,0). The loop's area is 3600, so a
     * field is emitted and the trail restarts at (10,10).
     */
    List<SemanticActionEntity> onPlayerMoved(boolean active, double fromX, double fromY, double toX, double toY,
            double power, Color color, Color secondaryColor) {
        // Going inactive wipes the trail, so a loop can't span an inactive period.
        if (!active) {
            trail.clear();
            return List.of();
        }
        // Near-zero moves leave the trail untouched.
        if (Math.hypot(toX - fromX, toY - fromY) < 0.05) return List.of();
        // The first recorded move starts the trail at its origin.
        if (trail.isEmpty()) trail.add(new TrailPoint(fromX, fromY));
        TrailPoint last = trail.get(trail.size() - 1);
        // Measured from the last recorded point, not from fromX/fromY, so many short moves
        // accumulate until they reach 30.
        if (Math.hypot(toX - last.x(), toY - last.y()) < TRAIL_STEP) return List.of();
        List<SemanticActionEntity> entities = new ArrayList<>(2);
        entities.add(trailSegment(last.x(), last.y(), toX, toY, color, secondaryColor));
        // Checked before the new point is added, so the new point can't match itself.
        int closureIndex = closureIndex(toX, toY);
        // Added before the area is computed, so the new point becomes the loop's closing vertex.
        trail.add(new TrailPoint(toX, toY));
        if (closureIndex >= 0 && closedArea(closureIndex) >= MIN_CLOSED_AREA) {
            entities.add(closedField(closureIndex, power, color, secondaryColor));
            // After a closure the trail restarts from the closing point, so the next loop starts
            // fresh there.
            trail.clear();
            trail.add(new TrailPoint(toX, toY));
        } else if (trail.size() > MAX_TRAIL_POINTS) {
            trail.remove(0);
        }
        return entities;
    }

    /**
     * Dash movement feeds the trail only when active, but the afterimage depends only on
     * shiftHeld. A shift-dash records the dash origin with an expiry tick, and a plain dash
     * discards any existing afterimage.
     */
    List<SemanticActionEntity> onDash(boolean active, boolean shiftHeld,
            long tick, double fromX, double fromY, double toX, double toY,
            double power, Color color, Color secondaryColor) {
        List<SemanticActionEntity> entities = new ArrayList<>(2);
        if (active) entities.addAll(onPlayerMoved(true, fromX, fromY, toX, toY, power, color, secondaryColor));
        if (shiftHeld) {
            afterimage = new Afterimage(fromX, fromY, tick + AFTERIMAGE_LIFE);
            entities.add(afterimageBody(fromX, fromY, color, secondaryColor));
        } else {
            afterimage = null;
        }
        return entities;
    }

    /**
     * Spends the afterimage to recast actionId at 55% power. The afterimage position goes in the
     * asset's target slots and the caller's target in its raw mouse slots. Returns true only when
     * the asset produced entities and they were added.
     */
    boolean repeatFromAfterimage(boolean active, long tick, Source asset,
            String actionId, double playerX, double playerY,
            double targetX, double targetY, double power,
            List<ActionRuntimeCommand> commands) {
        // Expiry uses a strict comparison, so the expiry tick itself is still usable, matching
        // hasAfterimage.
        if (!active || afterimage == null || afterimage.expiresAtTick() < tick) {
            afterimage = null;
            return false;
        }
        Afterimage consumed = afterimage;
        // Cleared before the asset call, so an empty result still spends the afterimage.
        afterimage = null;
        List<SemanticActionEntity> entities = asset.createActionEntities(actionId, playerX, playerY,
                consumed.x(), consumed.y(), targetX, targetY, power * 0.55, commands);
        if (entities.isEmpty()) return false;
        for (SemanticActionEntity entity : entities) {
            entity.runtimeGroup = RUNTIME_GROUP;
            // Repeats are never critical, so resolveFailedProof never records them as failed
            // proofs.
            entity.critical = false;
            // A negative alpha is treated as unset and gets 116; otherwise it is capped at 116,
            // and stroke likewise at 210.
            entity.fillAlpha = entity.fillAlpha < 0 ? 116 : Math.min(entity.fillAlpha, 116);
            entity.strokeAlpha = entity.strokeAlpha < 0 ? 210 : Math.min(entity.strokeAlpha, 210);
        }
        asset.addEntities(entities);
        return true;
    }

    boolean hasAfterimage(long tick) {
        return afterimage != null && afterimage.expiresAtTick() >= tick;
    }

    /** Routes friendly projectiles inside a field along its boundary for a short traversal. */
    int routeProjectilesAlongBoundary(boolean active, long tick, SemanticActionEntity source,
            List<SemanticActionEntity> entities) {
        // Only a live FIELD that isn't hostile to the player can host routing, and trail segments
        // are excluded by component id. Returns how many projectiles were routed.
        if (!active || source == null || entities == null || source.hostileToPlayer || source.life <= 0
                || source.kind != SemanticActionEntity.Kind.FIELD || TRAIL_FRAGMENT.equals(source.componentId)) return 0;
        // At most four projectiles are routed per call; the loop skips the rest.
        int routed = 0;
        // The radius is floored at 16, so very small fields still capture shots.
        double radius = Math.max(16.0, source.radius);
        double radiusSq = radius * radius;
        // Polygon-capable fields are followed along their path; all others are treated as a circle
        // of the floored radius.
        boolean polygon = SemanticBoundaryPathService.supportsPath(source);
        for (SemanticActionEntity entity : entities) {
            // Skips projectiles already on a traversal or still within their 42-tick re-route
            // cooldown.
            if (routed >= 4 || entity == null || entity.hostileToPlayer || entity.life <= 0
                    || entity.kind != SemanticActionEntity.Kind.PROJECTILE || entity.boundaryTraversalRemaining > 0
                    || entity.boundaryRouteReadyTick > tick) continue;
            double dx = entity.x - source.x;
            double dy = entity.y - source.y;
            double distanceSq = dx * dx + dy * dy;
            if (polygon ? !SemanticBoundaryPathService.contains(source, entity.x, entity.y) : distanceSq > radiusSq) continue;
            // The path is pushed out by the projectile's radius plus 2, so it rides just outside
            // the edge.
            double outset = entity.radius + 2.0;
            if (polygon) {
                SemanticBoundaryPathService.Sample hit = SemanticBoundaryPathService.nearest(source,
                        entity.x, entity.y, outset);
                if (hit == null) continue;
                // Travel runs along the path in whichever direction best matches the current
                // heading.
                double direction = hit.tangentX() * entity.dx + hit.tangentY() * entity.dy < 0 ? -1 : 1;
                entity.boundaryTraversalHost = source;
                entity.boundaryTraversalOutset = outset;
                entity.boundaryTraversalStartDistance = hit.distance();
                // Each traversal covers 41% of the outset perimeter over 14 frames.
                entity.boundaryTraversalTravelDistance = SemanticBoundaryPathService.perimeter(source, outset) * 0.41;
                entity.boundaryTraversalDirection = direction;
                entity.boundaryTraversalFrames = 14;
                entity.boundaryTraversalRemaining = entity.boundaryTraversalFrames;
                entity.x = hit.x();
                entity.y = hit.y();
                entity.dx = hit.tangentX() * direction;
                entity.dy = hit.tangentY() * direction;
                // Each routing boosts damage by 15% and starts a 42-tick cooldown, which limits
                // how often the boost can repeat.
                entity.damage *= 1.15;
                entity.boundaryRouteReadyTick = tick + 42L;
                SemanticProjectileDerivationService.mergePayloads(entity, source);
                routed++;
                continue;
            }
            // Circular branch; the distance is floored so the normal division can't divide by
            // zero.
            double distance = Math.max(0.001, Math.sqrt(distanceSq));
            double nx = dx / distance;
            double ny = dy / distance;
            // A shot at the very centre has no outward normal, so one is taken perpendicular to
            // its heading.
            if (distance < 1.0) { nx = -entity.dy; ny = entity.dx; }
            // The tangent is the normal rotated a quarter turn counter-clockwise.
            double tx = -ny;
            double ty = nx;
            // Pick the tangent that keeps the shot's existing heading.
            double direction = tx * entity.dx + ty * entity.dy < 0 ? -1 : 1;
            if (direction < 0) { tx = -tx; ty = -ty; }
            // Orbit radius: the field radius plus the shot's radius plus 2, matching the polygon
            // outset.
            double orbitRadius = radius + entity.radius + 2.0;
            double startAngle = Math.atan2(ny, nx);
            entity.boundaryCenterX = source.x;
            entity.boundaryCenterY = source.y;
            entity.boundaryTraversalRadius = orbitRadius;
            entity.boundaryTraversalStartAngle = startAngle;
            // The sweep is 0.82π radians, about 148 degrees, signed by direction; it runs from
            // startAngle over the 14 frames.
            entity.boundaryTraversalSweep = direction * Math.PI * 0.82;
            entity.boundaryTraversalFrames = 14;
            entity.boundaryTraversalRemaining = entity.boundaryTraversalFrames;
            // Snaps the shot onto the orbit circle at its current bearing from the centre.
            entity.x = source.x + nx * orbitRadius;
            entity.y = source.y + ny * orbitRadius;
            entity.dx = tx;
            entity.dy = ty;
            entity.damage *= 1.15;
            entity.boundaryRouteReadyTick = tick + 42L;
            SemanticProjectileDerivationService.mergePayloads(entity, source);
            routed++;
        }
        return routed;
    }

    /**
     * Advances a routed projectile by one frame; call it once per frame until it returns false.
     * Progress is (frames - remaining + 1) / frames, so with 14 frames the first call is at 1/14
     * and the last at exactly 1. Progress 0 is never sampled.
     */
    boolean updateBoundaryTraversal(SemanticActionEntity entity) {
        if (entity == null || entity.kind != SemanticActionEntity.Kind.PROJECTILE
                || entity.boundaryTraversalRemaining <= 0 || entity.boundaryTraversalFrames <= 0) return false;
        double progress = Math.min(1.0,
                (entity.boundaryTraversalFrames - entity.boundaryTraversalRemaining + 1.0)
                        / entity.boundaryTraversalFrames);
        // A host set by routeProjectilesAlongBoundary selects path following; otherwise the
        // circular orbit is used.
        if (entity.boundaryTraversalHost != null) {
            SemanticBoundaryPathService.Sample sample = SemanticBoundaryPathService.sample(
                    entity.boundaryTraversalHost,
                    entity.boundaryTraversalStartDistance
                            + entity.boundaryTraversalDirection * entity.boundaryTraversalTravelDistance * progress,
                    entity.boundaryTraversalOutset);
            // If the path can't be sampled, the traversal ends and the host is released.
            if (sample == null) {
                entity.boundaryTraversalRemaining = 0;
                entity.boundaryTraversalHost = null;
                return false;
            }
            entity.x = sample.x();
            entity.y = sample.y();
            entity.dx = sample.tangentX() * entity.boundaryTraversalDirection;
            entity.dy = sample.tangentY() * entity.boundaryTraversalDirection;
            entity.boundaryTraversalRemaining--;
            // The host reference is dropped on the final frame, so the projectile stops pointing
            // at the field.
            if (entity.boundaryTraversalRemaining <= 0) entity.boundaryTraversalHost = null;
            return true;
        }
        double angle = entity.boundaryTraversalStartAngle
                + entity.boundaryTraversalSweep * progress;
        entity.x = entity.boundaryCenterX + Math.cos(angle) * entity.boundaryTraversalRadius;
        entity.y = entity.boundaryCenterY + Math.sin(angle) * entity.boundaryTraversalRadius;
        // (-sin, cos) is the counter-clockwise tangent; the sweep sign flips it for clockwise
        // travel.
        double sign = Math.signum(entity.boundaryTraversalSweep);
        entity.dx = -Math.sin(angle) * sign;
        entity.dy = Math.cos(angle) * sign;
        entity.boundaryTraversalRemaining--;
        return true;
    }

    // ---------------- Chromatic debt ----------------

    boolean canAffordColor(boolean active, double color, double cost) {
        // Affordable with enough colour, or when active, the cost is positive and no debt is open.
        // && binds tighter than ||, so only one borrow can be open at a time.
        return cost <= color || active && cost > 0.0 && chromaticDebt == null;
    }

    boolean wouldBorrowColor(boolean active, double color, double cost) {
        // True only when a spend would create a new debt right now.
        return active && cost > color && cost > 0.0 && chromaticDebt == null;
    }

    /**
     * Pays from available colour and borrows the rest. Example: colour 10, cost 25 pays 10,
     * borrows 15, and leaves 0. The borrowed amount is reported even when no debt is recorded, as
     * happens when inactive or already in debt.
     */
    SpendResult spendColor(boolean active, double color, double cost,
            String actionId, double x, double y, double payloadDamage,
            String actionLabel, int sourceSlot,
            String visualPrimitive, Color primary, Color secondary) {
        // Negative colour or cost is treated as zero.
        double paid = Math.min(Math.max(0.0, color), Math.max(0.0, cost));
        double borrowed = Math.max(0.0, cost - paid);
        // The debt records the action, spot and damage now, so the later pulse lands where the
        // borrowing action was aimed.
        if (borrowed > 0.0 && active && chromaticDebt == null) {
            chromaticDebt = new ChromaticDebt(borrowed, borrowed, actionId, x, y, payloadDamage,
                    actionLabel, sourceSlot, visualPrimitive, primary, secondary);
        }
        return new SpendResult(Math.max(0.0, color - paid), borrowed);
    }

    /**
     * Incoming colour repays the debt first and passes on the rest. Example: with 15 owed, 10
     * incoming leaves 5 owed and 0 colour. A later 8 repays 5, passes on 3, clears the debt and
     * returns the overdraft pulse.
     */
    RecoveryResult recoverColor(boolean active, double incoming) {
        if (incoming <= 0.0 || !active || chromaticDebt == null) {
            // Going inactive drops the debt silently, with no pulse.
            if (!active) chromaticDebt = null;
            return new RecoveryResult(Math.max(0.0, incoming), null, 0.0);
        }
        double repayment = Math.min(incoming, chromaticDebt.remaining());
        double remaining = chromaticDebt.remaining() - repayment;
        double color = incoming - repayment;
        // The tolerance absorbs floating-point residue, so near-zero leftovers count as paid.
        if (remaining > 0.0001) {
            chromaticDebt = chromaticDebt.withRemaining(remaining);
            return new RecoveryResult(color, null, repayment);
        }
        ChromaticDebt exhausted = chromaticDebt;
        chromaticDebt = null;
        return new RecoveryResult(color, overdraftPulse(exhausted), repayment);
    }

    double colorDebt() { return chromaticDebt == null ? 0.0 : chromaticDebt.remaining(); }
    double originalColorDebt() { return chromaticDebt == null ? 0.0 : chromaticDebt.original(); }
    /**
     * Falls back to a generic label when there is no debt or its label is blank.
     */
    String colorDebtActionLabel() {
        return chromaticDebt == null || chromaticDebt.actionLabel().isBlank()
                ? "the borrowed action" : chromaticDebt.actionLabel();
    }
    /**
     * True when the open debt was borrowed by the given input slot.
     */
    boolean colorDebtQueuedForSlot(int inputIndex) {
        return chromaticDebt != null && chromaticDebt.sourceSlot() == inputIndex;
    }

    // ---------------- Geometry conservation ----------------

    boolean conserveExpiredGeometry(boolean active, SemanticActionEntity entity) {
        // Stores eligible friendly geometry as the single seed, replacing any earlier one.
        // Entities flagged suppressed, such as trail segments, afterimages and conserved clones,
        // can't reseed.
        if (!active || entity == null || entity.hostileToPlayer
                || entity.conservationSeedSuppressed
                || !conservationEligibleGeometry(entity)) {
            if (!active) geometrySeed = null;
            return false;
        }
        geometrySeed = new GeometrySeed(entity);
        return true;
    }

    /**
     * FIELD, SUMMON or TRAP kinds qualify, as does any body that is both kinetic and solid.
     */
    private boolean conservationEligibleGeometry(SemanticActionEntity entity) {
        return entity.kind == SemanticActionEntity.Kind.FIELD
                || entity.kind == SemanticActionEntity.Kind.SUMMON
                || entity.kind == SemanticActionEntity.Kind.TRAP
                || entity.kineticBody && entity.solidBody;
    }

    SemanticActionEntity plantConservedGeometry(boolean active, double x, double y, double dx, double dy) {
        // Accepts any clone; the overload below does the planting.
        return plantConservedGeometry(active, x, y, dx, dy, candidate -> true);
    }

    SemanticActionEntity plantConservedGeometry(boolean active, double x, double y, double dx, double dy,
            Predicate<SemanticActionEntity> accept) {
        // Going inactive discards the seed.
        if (!active || geometrySeed == null) {
            if (!active) geometrySeed = null;
            return null;
        }
        // Builds a weaker clone: sizes ×0.68, life ×0.48 with a floor of 24, damage ×0.48 with a
        // floor of 1 when positive. Example: radius 50 becomes 34, and life 300 becomes 144.
        SemanticActionEntity seed = geometrySeed.template();
        SemanticActionEntity clone = new SemanticActionEntity(seed.kind, seed.actionId,
                seed.componentId + ".conserved", seed.visualPrimitive, seed.material,
                seed.visualRole, seed.particleFactory, false,
                Math.max(0, (int) Math.round(seed.width * 0.68)), Math.max(0, (int) Math.round(seed.depth * 0.68)), 0,
                x, y, dx, dy, Math.max(12, (int) Math.round(seed.radius * 0.68)),
                Math.max(24, (int) Math.round(seed.maxLife * 0.48)),
                seed.damage > 0.0 ? Math.max(1.0, seed.damage * 0.48) : 0.0, 0.0, 0, 0, 0.0,
                seed.color, seed.secondaryColor, seed.grantsGuard,
                seed.grantsDamageShield, seed.damageShieldPercent, seed.leechPercent,
                Math.max(0, seed.tickInterval), seed.appliesViral, seed.statusDuration,
                seed.maxStatusStacks, seed.healPercent, seed.pullStrength, seed.slowStrength,
                false, 0.0, 0.0, "", "", false, 0.0);
        SemanticProjectileDerivationService.mergePayloads(clone, seed);
        clone.runtimeGroup = RUNTIME_GROUP;
        // Suppressed so the clone's own expiry can't conserve it again.
        clone.conservationSeedSuppressed = true;
        clone.solidBody = seed.solidBody;
        clone.kineticBody = seed.kineticBody;
        clone.kineticMass = seed.kineticMass;
        clone.kineticFriction = seed.kineticFriction;
        clone.kineticPushTransfer = seed.kineticPushTransfer;
        // Kinetic and geometry-reaction damage are scaled by the same 0.48, and the reaction
        // radius by 0.68 with a floor of 12.
        clone.kineticCollisionDamage = seed.kineticCollisionDamage * 0.48;
        clone.kineticCrushDamage = seed.kineticCrushDamage * 0.48;
        clone.kineticPushesBodies = seed.kineticPushesBodies;
        clone.kineticCollidesWithBodies = seed.kineticCollidesWithBodies;
        clone.kineticBodyRestitution = seed.kineticBodyRestitution;
        clone.kineticRotation = seed.kineticRotation;
        clone.kineticAngularVelocity = seed.kineticAngularVelocity;
        clone.kineticAngularResponse = seed.kineticAngularResponse;
        clone.kineticAngularDamping = seed.kineticAngularDamping;
        clone.kineticMaxAngularSpeed = seed.kineticMaxAngularSpeed;
        clone.geometryReactor = seed.geometryReactor;
        clone.geometryExplodesOnSunder = seed.geometryExplodesOnSunder;
        clone.geometryControlsOnSlow = seed.geometryControlsOnSlow;
        clone.geometryControlsOnStun = seed.geometryControlsOnStun;
        clone.geometryPulsesOnViral = seed.geometryPulsesOnViral;
        clone.geometryMovesOnKnockback = seed.geometryMovesOnKnockback;
        clone.geometryReactionRadius = Math.max(12,
                (int) Math.round(seed.geometryReactionRadius * 0.68));
        clone.geometryExplosionDamage = seed.geometryExplosionDamage * 0.48;
        clone.geometryControlDamage = seed.geometryControlDamage * 0.48;
        clone.geometryViralDamage = seed.geometryViralDamage * 0.48;
        // Negative alphas get defaults; otherwise they are capped at 128 fill and 230 stroke.
        clone.fillAlpha = seed.fillAlpha < 0 ? 104 : Math.min(seed.fillAlpha, 128);
        clone.strokeAlpha = seed.strokeAlpha < 0 ? 220 : Math.min(seed.strokeAlpha, 230);
        // A rejected clone, or a null predicate, keeps the seed for a later attempt; only an
        // accepted plant consumes it.
        if (accept == null || !accept.test(clone)) return null;
        geometrySeed = null;
        return clone;
    }

    /**
     * Remembers the last critical action per target. When a different action hits that target,
     * returns a weaker hitbox copied from the remembered one at (x, y) and forgets it. Example:
     * critical A on T is stored; B on T then yields a proof of A, and B is stored in turn if it
     * was critical.
     */
    SemanticActionEntity resolveFailedProof(boolean active, Object target,
            double x, double y, SemanticActionEntity fallback, double color) {
        if (!active) { failedProofs.clear(); return null; }
        // No proofs come from a null target or fallback, a non-positive colour, or this runtime's
        // own entities.
        if (target == null || fallback == null || color <= 0.0 || RUNTIME_GROUP.equals(fallback.runtimeGroup)) return null;
        FailedProof previous = failedProofs.get(target);
        SemanticActionEntity proof = null;
        // A repeat hit by the same action keeps the record and produces nothing.
        if (previous != null && !previous.actionId().equals(fallback.actionId)) {
            proof = repeatedProofGeometry(previous.template(), x, y);
            failedProofs.remove(target);
        }
        if (fallback.critical) {
            // Past 64 remembered targets, a new target clears the whole map; known targets are
            // simply overwritten.
            if (failedProofs.size() >= 64 && !failedProofs.containsKey(target)) failedProofs.clear();
            failedProofs.put(target, new FailedProof(fallback.actionId, fallback));
        }
        return proof;
    }

    /** Whether a conserved geometry seed is waiting to be planted. */
    boolean hasConservedGeometry() { return geometrySeed != null; }

    StoredEffectVisual conservedGeometryVisual() {
        // Null when no seed is waiting.
        return geometrySeed == null ? null : geometrySeed.visual();
    }

    /** Label key for the conserved geometry's category. */
    String conservedGeometryLabelKey() {
        // With no seed, the generic geometry key is used.
        if (geometrySeed == null) return "hud.buff.geometry.geometry";
        return switch (geometrySeed.visual().category()) {
            case FIELD -> "hud.buff.geometry.field";
            case CONSTRUCT -> "hud.buff.geometry.construct";
            case TRAP -> "hud.buff.geometry.trap";
            case OTHER -> "hud.buff.geometry.geometry";
        };
    }

    /** Count of targets remembering a failed proof. */
    int failedProofCount() { return failedProofs.size(); }

    void clearTarget(Object target) {
        // Drops the target's remembered proof so later hits on it start fresh.
        if (target != null) failedProofs.remove(target);
    }

    int trailPointCount() { return trail.size(); }

    // ---------------- Internals ----------------

    private int closureIndex(double x, double y) {
        // Needs at least four stored points. Scanning from the oldest, it returns the first within
        // TRAIL_CLOSE_DISTANCE and skips the newest three, so any loop has at least five vertices
        // once the new point is added. Example: six stored points means offsets 0 to 2 are
        // checked.
        if (trail.size() < 4) return -1;
        double distanceSq = TRAIL_CLOSE_DISTANCE * TRAIL_CLOSE_DISTANCE;
        for (int offset = 0; offset <= trail.size() - 4; offset++) {
            TrailPoint point = trail.get(offset);
            double dx = point.x() - x;
            double dy = point.y() - y;
            if (dx * dx + dy * dy <= distanceSq) return offset;
        }
        return -1;
    }

    private double closedArea(int firstIndex) {
        double twiceArea = 0.0;
        // Shoelace sum over the loop from firstIndex to the newest point, with the last edge
        // wrapping back to firstIndex.
        for (int offset = firstIndex; offset < trail.size(); offset++) {
            TrailPoint a = trail.get(offset);
            TrailPoint b = trail.get(offset + 1 < trail.size() ? offset + 1 : firstIndex);
            twiceArea += a.x() * b.y() - b.x() * a.y();
        }
        return Math.abs(twiceArea) * 0.5;
    }

    /**
     * The centre is the plain average of the loop's vertices, and the radius is the farthest
     * vertex's distance, floored at 64. The field lasts 300 ticks, ticks every 18 and deals power
     * × 0.22 with a floor of 1.
     */
    private SemanticActionEntity closedField(int firstIndex, double power, Color color, Color secondaryColor) {
        double sumX = 0.0;
        double sumY = 0.0;
        int count = trail.size() - firstIndex;
        for (int index = firstIndex; index < trail.size(); index++) {
            sumX += trail.get(index).x();
            sumY += trail.get(index).y();
        }
        double x = sumX / Math.max(1, count);
        double y = sumY / Math.max(1, count);
        double radius = 0.0;
        for (int index = firstIndex; index < trail.size(); index++) {
            radius = Math.max(radius, Math.hypot(trail.get(index).x() - x, trail.get(index).y() - y));
        }
        SemanticActionEntity entity = entity(SemanticActionEntity.Kind.FIELD, DISSONANCE_TRAIL,
                DISSONANCE_TRAIL + ".closedField", "POLYGON", "prismatic", "polygonSparkField",
                x, y, 1.0, 0.0, (int) Math.ceil(Math.max(64.0, radius)), 300, Math.max(1.0, power * 0.22), 18, color, secondaryColor);
        // The loop's vertices are copied in trail order for the polygon service.
        double[] xs = new double[count];
        double[] ys = new double[count];
        for (int index = 0; index < count; index++) {
            TrailPoint point = trail.get(firstIndex + index);
            xs[index] = point.x();
            ys[index] = point.y();
        }
        SemanticAreaPolygonService.configure(entity, xs, ys, count, 16);
        SemanticPolygonParticleLayout.configure(entity);
        entity.runtimeGroup = RUNTIME_GROUP;
        entity.fillAlpha = 0; entity.strokeAlpha = 0;
        entity.damagePresentation = true;
        entity.damagePresentationPrimitive = "POLYGON";
        entity.damagePresentationCount = 7;
        entity.damagePresentationDuration = 14;
        return entity;
    }

    /**
     * A thin bar centred between the points and oriented along the move. Its depth is the move's
     * length with a floor of 10, and it deals no damage. The distance is floored at 1 so the
     * direction division is safe.
     */
    private SemanticActionEntity trailSegment(double fromX, double fromY, double toX, double toY,
            Color color, Color secondaryColor) {
        double dx = toX - fromX;
        double dy = toY - fromY;
        double distance = Math.max(1.0, Math.hypot(dx, dy));
        SemanticActionEntity entity = entity(SemanticActionEntity.Kind.FIELD, DISSONANCE_TRAIL,
                DISSONANCE_TRAIL + ".trail", "SQUARE", "prismatic", "keystoneTrail",
                (fromX + toX) * 0.5, (fromY + toY) * 0.5, dx / distance, dy / distance,
                8, 150, 0.0, 0, color, secondaryColor);
        entity.width = 10;
        entity.depth = Math.max(10, (int) Math.round(distance));
        entity.runtimeGroup = RUNTIME_GROUP;
        // Trail fragments never seed Conservation.
        entity.conservationSeedSuppressed = true;
        entity.fillAlpha = 54; entity.strokeAlpha = 160;
        return entity;
    }

    /**
     * A 26-radius summon that lives as long as the replay window, so it stays visible while
     * repeatFromAfterimage can use it.
     */
    private SemanticActionEntity afterimageBody(double x, double y, Color color, Color secondaryColor) {
        SemanticActionEntity entity = entity(SemanticActionEntity.Kind.SUMMON, RESIDUAL_SELF,
                RESIDUAL_SELF + ".afterimage", "DIAMOND", "prismatic", "afterimage",
                x, y, 1.0, 0.0, 26, AFTERIMAGE_LIFE, 0.0, 0, color, secondaryColor);
        entity.runtimeGroup = RUNTIME_GROUP;
        // The afterimage never seeds Conservation.
        entity.conservationSeedSuppressed = true;
        entity.fillAlpha = 58; entity.strokeAlpha = 190;
        return entity;
    }

    /**
     * A 14-tick hitbox copied from the remembered template at 45% damage, with a floor of 1. Its
     * radius is floored at 14 and its tick interval is 0.
     */
    private SemanticActionEntity repeatedProofGeometry(SemanticActionEntity source, double x, double y) {
        SemanticActionEntity clone = new SemanticActionEntity(SemanticActionEntity.Kind.HITBOX,
                source.actionId, source.componentId + ".failedProof", source.visualPrimitive,
                source.material, "impactBody", source.particleFactory, false,
                Math.max(0, source.width), Math.max(0, source.depth), 0, x, y, source.dx, source.dy,
                Math.max(14, source.radius), 14, Math.max(1.0, source.damage * 0.45), 0.0, 0, 0, 0.0,
                source.color, source.secondaryColor, source.grantsGuard, source.grantsDamageShield,
                source.damageShieldPercent, source.leechPercent, 0, source.appliesViral,
                source.statusDuration, source.maxStatusStacks, source.healPercent,
                source.pullStrength, source.slowStrength, false, 0.0, 0.0, "", "", false, 0.0);
        SemanticProjectileDerivationService.mergePayloads(clone, source);
        clone.gearSemanticEtchesApplied = source.gearSemanticEtchesApplied;
        clone.runtimeGroup = RUNTIME_GROUP;
        clone.damagePresentation = true;
        clone.damagePresentationPrimitive = source.visualPrimitive;
        clone.damagePresentationCount = 9;
        clone.damagePresentationDuration = 16;
        clone.fillAlpha = 92; clone.strokeAlpha = 235;
        return clone;
    }

    private SemanticActionEntity overdraftPulse(ChromaticDebt debt) {
        // Scales with the original debt, not the remainder. Example: 15 borrowed gives radius 108
        // and factor 0.22 + 0.214 ≈ 0.434. The radius cap of 180 is reached at 45 borrowed and the
        // factor cap at 33.6.
        int radius = (int) Math.round(Math.min(180.0, 72.0 + debt.original() * 2.4));
        double factor = 0.22 + Math.min(0.48, debt.original() / 70.0);
        SemanticActionEntity entity = entity(SemanticActionEntity.Kind.HITBOX, debt.semanticActionId(),
                "shared.chromaticOverdraft.release", debt.visualPrimitive(), "prismaticSlag",
                "chromaticOverdraft", debt.targetX(), debt.targetY(), 1.0, 0.0,
                radius, 16,
                Math.max(1.0, debt.damage() * factor), 0, new Color(212, 126, 255), debt.color());
        entity.runtimeGroup = RUNTIME_GROUP;
        entity.damagePresentation = true;
        entity.damagePresentationPrimitive = debt.visualPrimitive();
        entity.damagePresentationCount = 16;
        entity.damagePresentationDuration = 18;
        entity.fillAlpha = 82; entity.strokeAlpha = 235;
        return entity;
    }

    /**
     * Shared constructor with defaults: the prismaticShards particle factory, zero width and
     * depth, and no guard, shield or status effects.
     */
    private SemanticActionEntity entity(SemanticActionEntity.Kind kind, String actionId, String componentId,
            String primitive, String material, String role, double x, double y, double dx, double dy,
            int radius, int duration, double damage, int tickInterval, Color color, Color secondaryColor) {
        return new SemanticActionEntity(kind, actionId, componentId, primitive, material, role,
                "prismaticShards", false, 0, 0, 0, x, y, dx, dy, radius, duration,
                damage, 0.0, 0, 0, 0.0, color, secondaryColor, false, false, 0.0, 0.0, tickInterval,
                false, 0, 0, 0.0, 0.0, 0.0, false, 0.0, 0.0, "", "", false, 0.0);
    }

    /** Results contracts used by runtime. */
    record SpendResult(double remainingColor, double borrowedColor) {}
    /**
     * What's left of the incoming colour, the pulse when the debt clears (else null), and the
     * amount repaid.
     */
    record RecoveryResult(double remainingRecovery, SemanticActionEntity release, double debtPaid) {}

    private record TrailPoint(double x, double y) {}
    private record Afterimage(double x, double y, long expiresAtTick) {}
    /**
     * A snapshot of the borrowing action, kept until fully repaid or dropped on inactivity.
     */
    private record ChromaticDebt(double original, double remaining, String semanticActionId,
            double targetX, double targetY, double damage, String actionLabel,
            int sourceSlot, String visualPrimitive, Color color, Color secondaryColor) {
        /**
         * Records are immutable, so repayment replaces the debt with an updated copy.
         */
        ChromaticDebt withRemaining(double updated) {
            return new ChromaticDebt(original, updated, semanticActionId, targetX, targetY, damage,
                    actionLabel, sourceSlot, visualPrimitive, color, secondaryColor);
        }
    }
    /**
     * Pairs the expired entity with the HUD visual derived from it when it was stored.
     */
    private record GeometrySeed(SemanticActionEntity template, StoredEffectVisual visual) {
        GeometrySeed(SemanticActionEntity template) {
            this(template, new StoredEffectVisual(category(template), template.visualPrimitive,
                    aspectBucket(template), template.color, template.secondaryColor,
                    new Color(0x84E7BC)));
        }

        /**
         * Checks FIELD first, then TRAP, then SUMMON or a solid kinetic body as CONSTRUCT.
         */
        private static StoredEffectVisual.Category category(SemanticActionEntity template) {
            if (template.kind == SemanticActionEntity.Kind.FIELD) {
                return StoredEffectVisual.Category.FIELD;
            }
            if (template.kind == SemanticActionEntity.Kind.TRAP) {
                return StoredEffectVisual.Category.TRAP;
            }
            if (template.kind == SemanticActionEntity.Kind.SUMMON
                    || template.kineticBody && template.solidBody) {
                return StoredEffectVisual.Category.CONSTRUCT;
            }
            return StoredEffectVisual.Category.OTHER;
        }

        private static int aspectBucket(SemanticActionEntity template) {
            // Zero or negative sizes count as square. Example: width 20 and depth 40 give a ratio
            // of 2, bucket 1; above 1.45 is 1, below 0.69 is -1, and anything else is 0.
            if (template.width <= 0 || template.depth <= 0) return 0;
            double ratio = (double) template.depth / template.width;
            return ratio > 1.45 ? 1 : ratio < 0.69 ? -1 : 0;
        }
    }
    private record FailedProof(String actionId, SemanticActionEntity template) {}

    /** Assets operation needed for ability behavior. */
    interface Source {
        /**
         * repeatFromAfterimage passes the afterimage position in the target slots and the caller's
         * aim in the raw mouse slots.
         */
        List<SemanticActionEntity> createActionEntities(String id, double playerX, double playerY,
                double targetX, double targetY, double rawMouseX, double rawMouseY, double power,
                List<ActionRuntimeCommand> commands);
        /**
         * Receives the repeat's entities after their group, critical flag and alpha have been
         * adjusted.
         */
        void addEntities(List<SemanticActionEntity> entities);
    }
}
