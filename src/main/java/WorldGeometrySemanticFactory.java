/*
 * Turns a ruin obstacle into a SemanticActionEntity that acts as a solid, breakable, pushable
 * world-geometry body, either neutral or hostile to the player. The obstacle's archetype id is
 * looked up first. When it resolves, the archetype supplies the primitive shape, the accent colour
 * and the behaviour; otherwise the shape comes from the obstacle's model number and the accent
 * from its substrate. Physics tuning is handed to WorldGeometryPhysicsProfile, and the
 * "worldGeometry" runtime group set here is what WorldGeometryBreakRewardService checks before
 * rewarding a break.
 */
import java.awt.Color;

final class WorldGeometrySemanticFactory {
    private WorldGeometrySemanticFactory() {
    }

    static SemanticActionEntity create(RuinObstacle obstacle) {
        return create(obstacle, false);
    }

    static SemanticActionEntity createHostile(RuinObstacle obstacle) {
        return create(obstacle, true);
    }

    private static SemanticActionEntity create(
            RuinObstacle obstacle,
            boolean hostileToPlayer
    ) {
        // The radius is half the obstacle size with a floor of 16, so any size up to 33 gets
        // radius 16.
        int radius = Math.max(16, obstacle.size / 2);
        WorldObjectArchetypeCatalog.Archetype archetype =
                WorldObjectArchetypeCatalog.byId(
                        obstacle.worldObjectArchetypeId
                );
        String primitive = archetype == null
                ? primitiveFor(obstacle.model)
                : archetype.primitive();
        Color bodyColor = obstacle.color == null
                ? new Color(150, 170, 190)
                : obstacle.color;
        Color accent = archetype == null
                ? materialColor(obstacle.substrate)
                : archetype.accent();

        // The entity is built from positional arguments. The two descriptor strings switch to
        // "worldObject:" plus the archetype id and to "worldObject" when an archetype exists, and
        // the heading is the unit vector of obstacle.angle.
        SemanticActionEntity geometry = new SemanticActionEntity(
                SemanticActionEntity.Kind.SUMMON,
                "WORLD_GEOMETRY",
                "biomeGeometry",
                primitive,
                archetype == null
                        ? "squareMasonry"
                        : "worldObject:" + archetype.id(),
                archetype == null ? "kineticBody" : "worldObject",
                "none",
                false,
                Math.max(26, obstacle.size),
                Math.max(22, (int) Math.round(obstacle.size * 0.72)),
                0,
                obstacle.x,
                obstacle.y,
                Math.cos(obstacle.angle),
                Math.sin(obstacle.angle),
                radius,
                Math.max(1, obstacle.life),
                0.0,
                0.0,
                0,
                0,
                0.0,
                bodyColor,
                accent,
                false,
                false,
                0.0,
                0.0,
                0,
                false,
                0,
                0,
                0.0,
                0.0,
                0.0,
                false,
                0.0,
                0.0,
                "",
                "",
                false,
                0.0
        );

        geometry.persistentDuration = obstacle.permanent;
        geometry.hostileToPlayer = hostileToPlayer;
        geometry.runtimeGroup = "worldGeometry";
        // The substrate is stored through safe so the entity never holds null, while configure
        // below receives the raw value and applies its own INERT fallback.
        geometry.worldSubstrate = safe(obstacle.substrate);
        if (archetype != null) {
            geometry.worldObjectArchetypeId = archetype.id();
            geometry.worldObjectBehavior = archetype.behavior();
            // Only permanent obstacles that have an archetype are marked awakenable.
            geometry.awakenableWorldObject = obstacle.permanent;
        }
        geometry.fillAlpha = 225;
        geometry.strokeAlpha = 252;

        geometry.kineticBody = true;
        geometry.solidBody = true;
        geometry.kineticCollidesWithBodies = true;
        // configure overwrites the mass, friction, push-transfer, restitution and angular fields,
        // so values set for those fields before this call would be lost.
        WorldGeometryPhysicsProfile.configure(
                geometry,
                primitive,
                obstacle.substrate,
                obstacle.size
        );
        geometry.kineticRotation = obstacle.angle;
        geometry.kineticCollisionCooldown = 12;
        // Collision and crush damage scale with size above floors of 8 and 14: size 40 gives 13.6
        // and 22.4.
        geometry.kineticCollisionDamage = Math.max(
                8.0,
                obstacle.size * 0.34
        );
        geometry.kineticCrushDamage = Math.max(
                14.0,
                obstacle.size * 0.56
        );

        geometry.geometryReactor = true;
        geometry.geometryMovesOnKnockback = true;
        geometry.geometryExplodesOnSunder = true;
        geometry.geometryControlsOnSlow = true;
        geometry.geometryControlsOnStun = true;
        geometry.geometryPulsesOnViral = true;
        // Reactions reach 58 units beyond the body's radius.
        geometry.geometryReactionRadius = radius + 58;
        geometry.geometryReactionCooldown = 24;
        geometry.geometrySlowDuration = 90;
        geometry.geometryStunDuration = 24;
        geometry.geometryViralDuration = 150;

        geometry.destructibleSummon = true;
        // A positive maxIntegrity from the obstacle takes precedence; otherwise integrity is 2.5
        // per unit of size, at least 36. The body starts at full integrity.
        geometry.summonMaxShape = obstacle.maxIntegrity > 0
                ? obstacle.maxIntegrity
                : Math.max(36.0, obstacle.size * 2.5);
        geometry.summonShape = geometry.summonMaxShape;
        geometry.summonShapeScaled = true;
        // The body gets one projectile block per 32 integrity, rounded up, with a minimum of 2, so
        // an integrity of 100 gives 4.
        geometry.projectileBlockCapacity = Math.max(
                2,
                (int) Math.ceil(geometry.summonMaxShape / 32.0)
        );
        geometry.projectileBlocksRemaining =
                geometry.projectileBlockCapacity;
        geometry.shatterTrigger = "shattered";
        geometry.removeOnShatter = true;
        geometry.conservationSeedSuppressed = true;

        return geometry;
    }

    private static String primitiveFor(int model) {
        // floorMod keeps negative model numbers in 0..4. Both 0 and 4 give SQUARE, and this path
        // never yields CIRCLE or RING.
        return switch (Math.floorMod(model, 5)) {
            case 1 -> "DIAMOND";
            case 2 -> "TRIANGLE";
            case 3 -> "HEXAGON";
            default -> "SQUARE";
        };
    }

    private static Color materialColor(
            WorldFloorSubstrate.Property substrate
    ) {
        return switch (safe(substrate)) {
            case HARD -> new Color(116, 190, 226);
            case FACETED -> new Color(184, 142, 245);
            case POROUS -> new Color(218, 154, 112);
            case OVERGROWN -> new Color(105, 198, 132);
            case INERT -> new Color(174, 184, 198);
        };
    }

    private static WorldFloorSubstrate.Property safe(
            WorldFloorSubstrate.Property substrate
    ) {
        return substrate == null
                ? WorldFloorSubstrate.Property.INERT
                : substrate;
    }
}
