/**
 * Decides on each call whether an awakened, friendly world-object minion attacks, and with what.
 * tick filters out ineligible hosts, then advances the host's own attack timer until it reaches a
 * cooldown of twice the pulse interval, at least 48. When the timer fires, tick resets it,
 * increments the host's cycle counter and maps the host's behavior to a fixed attack profile.
 * Pulse data comes from the archetype catalog and falls back to the host's emit fields when the id
 * is unregistered. The service keeps no state; all counting lives on the host, so the attack
 * cadence is measured in calls.
 */
final class WorldObjectAttackService {

    enum Kind {
        PROJECTILE_VOLLEY,
        KINETIC_CHARGE,
        TETHER_LASH,
        WARD_BURST
    }

    /**
     * Fields a kind does not use stay zero. Volleys carry no force, charges carry no damage scale
     * or count, and wards carry only range, capacity and restore.
     */
    record Attack(
            Kind kind,
            int range,
            double damageScale,
            double force,
            int count,
            int wardCapacity,
            int restore) {
    }

    Attack tick(SemanticActionEntity host) {
        // These early exits leave the timer untouched, so ineligible ticks never count toward the
        // cooldown.
        if (host == null || !host.worldObjectAwakened
                || !host.semanticMinion
                || host.hostileToPlayer
                || host.worldObjectBehavior == null
                || host.life <= 0) {
            return null;
        }
        WorldObjectArchetypeCatalog.Archetype definition =
                WorldObjectArchetypeCatalog.byId(host.worldObjectArchetypeId);
        // ECHO_BELL's interval of 72 gives a cooldown of 144. An unregistered host with
        // hostEmitEvery 10 gets an interval of 12, and max(48, 24) gives 48.
        int interval = definition == null
                ? Math.max(12, host.hostEmitEvery)
                : definition.pulseInterval();
        int cooldown = Math.max(48, interval * 2);
        // The pre-increment fires on the call that brings the timer to the cooldown, e.g. the 96th
        // eligible call for MEMORY_RELAY.
        if (++host.worldObjectAttackTimer < cooldown) {
            return null;
        }
        host.worldObjectAttackTimer = 0;
        host.worldObjectAttackCycle++;
        // Only ward profiles read the radius: BRACE_MONOLITH's 92 gives range 128, and NULL_HUSK's
        // 90 plus 52 gives 142.
        int pulseRadius = definition == null
                ? Math.max(72, host.hostEmitRadius)
                : definition.pulseRadius();
        Attack base = profile(host.worldObjectBehavior, pulseRadius);
        if (base.kind() != Kind.KINETIC_CHARGE) {
            return base;
        }
        // Charges scale with the minion's kinetic drive, never below a tenth of the base force.
        return new Attack(
                base.kind(),
                base.range(),
                base.damageScale(),
                base.force() * Math.max(0.10, host.minionKineticDriveScale),
                base.count(),
                base.wardCapacity(),
                base.restore());
    }

    private Attack profile(WorldObjectArchetypeCatalog.Behavior behavior, int pulseRadius) {
        // The switch has no default, so it must list every Behavior constant to compile.
        return switch (behavior) {
            case CHROMATIC_PULSE -> volley(390, 0.22, 3);
            case PAYLOAD_HOST -> volley(330, 0.30, 1);
            case VECTOR_DRIVE -> charge(360, 6.8);
            case RECURSIVE_GUARD -> ward(pulseRadius + 42, 4, 3);
            case ECHO_PULSE -> volley(420, 0.16, 5);
            case SUPPORT_RELAY -> volley(350, 0.18, 2);
            case BRACE -> ward(pulseRadius + 36, 3, 3);
            case RESERVOIR -> volley(340, 0.20, 2);
            case TENDRIL -> lash(260, 0.28, -7.2);
            // With VECTOR_DRIVE, a drive scale of 0.05 is floored to 0.10, giving force 0.68; a
            // scale of 1.5 gives 10.2.
            case DEFLECTOR -> charge(380, 7.8);
            case CLEANSER -> ward(pulseRadius + 52, 5, 1);
        };
    }

    private Attack volley(int range, double damageScale, int count) {
        return new Attack(Kind.PROJECTILE_VOLLEY, range, damageScale, 0.0, count, 0, 0);
    }

    private Attack charge(int range, double force) {
        return new Attack(Kind.KINETIC_CHARGE, range, 0.0, force, 0, 0, 0);
    }

    private Attack lash(int range, double damageScale, double force) {
        return new Attack(Kind.TETHER_LASH, range, damageScale, force, 1, 0, 0);
    }

    /**
     * restoration is stored as the record's restore field.
     */
    private Attack ward(int range, int wardCapacity, int restoration) {
        return new Attack(Kind.WARD_BURST, range, 0.0, 0.0, 0, wardCapacity, restoration);
    }
}
