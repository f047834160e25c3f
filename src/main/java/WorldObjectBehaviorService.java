/**
 * Turns an awakened world object's behavior into a periodic Pulse carrying an effect, floor
 * surface, radius, damage scale, force and restore amount. tick runs on each update and advances
 * worldObjectPulseTimer, which WorldObjectAwakeningService resets on awaken. It returns null
 * except on the call where the timer reaches the interval. Interval, radius and surface come from
 * the catalog archetype, or from the entity's host-emit fields and floorSurface when there is no
 * archetype.
 */
final class WorldObjectBehaviorService {
    enum Effect {
        DAMAGE,
        FORCE,
        BRACE,
        SUPPORT,
        CLEANSE
    }

    record Pulse(Effect effect,
                 WorldFloorSubstrate.SurfaceKind surface,
                 int radius,
                 double damageScale,
                 double force,
                 int restore) {
    }

    Pulse tick(SemanticActionEntity entity) {
        if (entity == null || !entity.worldObjectAwakened || entity.worldObjectBehavior == null) {
            return null;
        }
        WorldObjectArchetypeCatalog.Archetype archetype = WorldObjectArchetypeCatalog.byId(entity.worldObjectArchetypeId);
        // The fallback interval is max(12, hostEmitEvery): 54 for generated geometry, while a
        // hostEmitEvery of 5 becomes 12; with 54, the pulse fires on the 54th call after a reset.
        int interval = archetype == null ? Math.max(12, entity.hostEmitEvery) : archetype.pulseInterval();
        entity.worldObjectPulseTimer++;
        if (entity.worldObjectPulseTimer < interval) return null;
        entity.worldObjectPulseTimer = 0;
        int radius = archetype == null ? Math.max(24, entity.hostEmitRadius) : archetype.pulseRadius();
        WorldFloorSubstrate.SurfaceKind surface = archetype == null
                ? parseSurface(entity.floorSurface)
                : archetype.emittedSurface();
        // A switch expression over the enum must cover every Behavior, so adding a constant
        // requires a case here. TENDRIL's force is negative, the opposite sign of the other FORCE
        // cases, and CLEANSER carries no damage, force or restore.
        return switch (entity.worldObjectBehavior) {
            case CHROMATIC_PULSE -> pulse(Effect.DAMAGE, surface, radius, 0.26, 0, 0);
            case PAYLOAD_HOST -> pulse(Effect.DAMAGE, surface, radius, 0.18, 0, 0);
            case VECTOR_DRIVE -> pulse(Effect.FORCE, surface, radius, 0.34, 4.8, 0);
            case RECURSIVE_GUARD -> pulse(Effect.BRACE, surface, radius, 0.14, 1.8, 2);
            case ECHO_PULSE -> pulse(Effect.DAMAGE, surface, radius, 0.38, 0, 0);
            case SUPPORT_RELAY -> pulse(Effect.SUPPORT, surface, radius, 0.10, 0, 2);
            case BRACE -> pulse(Effect.BRACE, surface, radius, 0.12, 2.2, 2);
            case RESERVOIR -> pulse(Effect.DAMAGE, surface, radius, 0.16, 0, 0);
            case TENDRIL -> pulse(Effect.FORCE, surface, radius, 0.18, -3.2, 0);
            case DEFLECTOR -> pulse(Effect.FORCE, surface, radius, 0.28, 5.6, 2);
            case CLEANSER -> pulse(Effect.CLEANSE, surface, radius, 0, 0, 0);
        };
    }

    private Pulse pulse(Effect effect,
                        WorldFloorSubstrate.SurfaceKind surface,
                        int radius,
                        double damageScale,
                        double force,
                        int restore) {
        return new Pulse(effect, surface, radius, damageScale, force, restore);
    }

    /**
     * Returns null for null, blank or unmatched names after trimming and uppercasing, so an
     * unknown surface yields a pulse with no surface rather than an exception.
     */
    private WorldFloorSubstrate.SurfaceKind parseSurface(String name) {
        if (name == null || name.isBlank()) return null;
        try {
            return WorldFloorSubstrate.SurfaceKind.valueOf(name.trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
