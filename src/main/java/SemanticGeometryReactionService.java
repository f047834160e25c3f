/*
 * Decides which reactions an actor's hit triggers on reactor geometry. The entity overload
 * snapshots the relevant actor and geometry fields into two records and delegates to the record
 * overload, which holds every rule and needs no entities. Each reaction is tested independently,
 * so one hit can trigger several.
 */
import java.util.EnumSet;

final class SemanticGeometryReactionService {
    enum Reaction {MOVE, EXPLODE, CONTROL_PULSE, VIRAL_PULSE}

    /**
     * slow comes from slowStrength being above zero; knockback keeps its magnitude.
     */
    record Payload(boolean sunder, boolean slow, boolean stun, boolean viral, double knockback) {
    }

    /**
     * alreadyExploded is filled from the entity's shattered flag. The timers act as cooldowns: a
     * pulse fires only once its timer is at or below zero.
     */
    record Geometry(
            boolean reactor,
            boolean explodeOnSunder,
            boolean controlOnSlow,
            boolean controlOnStun,
            boolean pulseOnViral,
            boolean moveOnKnockback,
            boolean kineticBody,
            boolean alreadyExploded,
            int controlTimer,
            int viralTimer) {
    }

    private SemanticGeometryReactionService() {
    }

    static EnumSet<Reaction> reactions(SemanticActionEntity actor, SemanticActionEntity geometry) {
        if (actor == null || geometry == null) {
            return EnumSet.noneOf(Reaction.class);
        }
        return reactions(
                new Payload(
                        actor.appliesSunder,
                        actor.slowStrength > 0.0,
                        actor.appliesStun,
                        actor.appliesViral,
                        actor.knockbackStrength),
                new Geometry(
                        geometry.geometryReactor,
                        geometry.geometryExplodesOnSunder,
                        geometry.geometryControlsOnSlow,
                        geometry.geometryControlsOnStun,
                        geometry.geometryPulsesOnViral,
                        geometry.geometryMovesOnKnockback,
                        geometry.kineticBody,
                        geometry.shattered,
                        geometry.geometryControlTimer,
                        geometry.geometryViralTimer));
    }

    /**
     * Returns a new mutable set each call, empty when either argument is null or the geometry is
     * not a reactor.
     */
    static EnumSet<Reaction> reactions(Payload payload, Geometry geometry) {
        EnumSet<Reaction> reactions = EnumSet.noneOf(Reaction.class);
        if (payload == null || geometry == null || !geometry.reactor()) {
            return reactions;
        }
        // Movement needs positive knockback, opt-in geometry and a kinetic body.
        if (payload.knockback() > 0.0 && geometry.moveOnKnockback() && geometry.kineticBody()) {
            reactions.add(Reaction.MOVE);
        }
        if (payload.sunder() && geometry.explodeOnSunder() && !geometry.alreadyExploded()) {
            reactions.add(Reaction.EXPLODE);
        }
        // Either route can trigger the pulse: a slowing actor on geometry that reacts only to stun
        // gets none. Both routes share one control timer.
        if (geometry.controlTimer() <= 0
                && (payload.slow() && geometry.controlOnSlow()
                || payload.stun() && geometry.controlOnStun())) {
            reactions.add(Reaction.CONTROL_PULSE);
        }
        if (payload.viral() && geometry.pulseOnViral() && geometry.viralTimer() <= 0) {
            reactions.add(Reaction.VIRAL_PULSE);
        }
        return reactions;
    }
}
