/*
 * Holds the mutable state of one terrain obstacle (position, life, integrity, hurt timer, cached
 * sprites) and turns it into a network entity state. Locally created obstacles draw an id from a
 * process-wide counter offset by NETWORK_ID_BASE. authoritativeView rebuilds an obstacle around an
 * id supplied by the caller and does not advance that counter. Every constructor funnels into one
 * private constructor, which rejects unassigned ids and clamps the maxima and integrity.
 * multiplayerSnapshot packs the current fields into a DynamicWorldSnapshot.EntityState each time
 * it is called.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicLong;

/** Terrain obstacle with life, integrity and a network identity. */
class RuinObstacle {
    private static final long NETWORK_ID_BASE = 8_800_000_000_000_000L;
    /**
     * AtomicLong gives distinct ids even when obstacles are constructed concurrently; the first id
     * is NETWORK_ID_BASE + 1.
     */
    private static final AtomicLong NEXT_NETWORK_ID = new AtomicLong();

    // Persistent snapshot identity.
    final EntityId networkEntityId;
    double x;
    double y;
    final int size;
    int life;
    final int maxLife;
    final double angle;
    final int model;
    final Color color;
    final boolean permanent;
    final WorldFloorSubstrate.Property substrate;
    /** Stable definition of the placed object; may be null. */
    final String worldObjectArchetypeId;
    int integrity;
    final int maxIntegrity;
    boolean sundered;
    // Hit-feedback timer; positive while the obstacle was recently hurt.
    int hurtTimer;
    // Cached renderings of the obstacle; null/0 until built.
    BufferedImage cachedSprite;
    BufferedImage cachedShadowSprite;
    int spriteAnchor;

    RuinObstacle(double x, double y, int size, int life, double angle) {
        this(x, y, size, life, angle, 7, new Color(184, 142, 255), false);
    }

    RuinObstacle(double x, double y, int size, int life, double angle, int model, Color color, boolean permanent) {
        // Permanent obstacles default to an integrity of at least 20 (size 12 gives 20, size 35
        // gives 35); non-permanent ones get 0.
        this(x, y, size, life, angle, model, color, permanent,
                WorldFloorSubstrate.Property.INERT, permanent ? Math.max(20, size) : 0);
    }

    RuinObstacle(double x, double y, int size, int life, double angle, int model, Color color,
                 boolean permanent, WorldFloorSubstrate.Property substrate, int integrity) {
        this(x, y, size, life, angle, model, color, permanent, substrate, integrity, null);
    }

    RuinObstacle(double x, double y, int size, int life, double angle, int model, Color color,
                 boolean permanent, WorldFloorSubstrate.Property substrate, int integrity,
                 String worldObjectArchetypeId) {
        // life is passed twice so maxLife starts equal to life, and integrity likewise seeds
        // maxIntegrity.
        this(new EntityId(NETWORK_ID_BASE + NEXT_NETWORK_ID.incrementAndGet()), x, y, size, life, life,
                angle, model, color, permanent, substrate, integrity, integrity, worldObjectArchetypeId);
    }

    private RuinObstacle(EntityId networkEntityId, double x, double y, int size, int life,
                 int maxLife, double angle, int model, Color color, boolean permanent,
                 WorldFloorSubstrate.Property substrate, int integrity, int maxIntegrity,
                 String worldObjectArchetypeId) {
        if (networkEntityId == null || !networkEntityId.assigned()) {
            throw new IllegalArgumentException("terrain obstacle network identity is required");
        }
        this.networkEntityId = networkEntityId;
        this.x = x;
        this.y = y;
        this.size = size;
        this.life = life;
        // maxLife is at least 1 and at least life: life 0 with maxLife 0 gives 1, and life 50 with
        // maxLife 30 gives 50.
        this.maxLife = Math.max(Math.max(1, life), maxLife);
        this.angle = angle;
        this.model = model;
        this.color = color;
        this.permanent = permanent;
        // A null substrate falls back to INERT, so substrate.name() in the snapshot has a value to
        // read.
        this.substrate = substrate == null ? WorldFloorSubstrate.Property.INERT : substrate;
        this.worldObjectArchetypeId = worldObjectArchetypeId;
        this.integrity = Math.max(0, integrity);
        // Negative integrity becomes 0, and maxIntegrity never falls below the clamped integrity.
        this.maxIntegrity = Math.max(this.integrity, maxIntegrity);
    }

    /** Copy host state without consuming this client's persistent identity space. */
    static RuinObstacle authoritativeView(EntityId id, double x, double y, int size, int life,
                                          int maxLife, double angle, int model, Color color,
                                          boolean permanent, WorldFloorSubstrate.Property substrate,
                                          int integrity, int maxIntegrity, String worldObjectArchetypeId) {
        return new RuinObstacle(id, x, y, size, life, maxLife, angle, model, color, permanent,
                substrate, integrity, maxIntegrity, worldObjectArchetypeId);
    }

    DynamicWorldSnapshot.EntityState multiplayerSnapshot() {
        // Bit flags are 1 for permanent, 2 for sundered and 4 for recently hurt; a permanent
        // obstacle that is hurt gives 5.
        int flags = (permanent ? 1 : 0) | (sundered ? 2 : 0) | (hurtTimer > 0 ? 4 : 0);
        // A null or blank archetype id is sent as "none", and longer ids are cut to 96 characters.
        String typeKey = worldObjectArchetypeId == null || worldObjectArchetypeId.isBlank()
                ? "none" : worldObjectArchetypeId.substring(0, Math.min(96, worldObjectArchetypeId.length()));
        DynamicWorldSnapshot.EntityPresentation presentation = new DynamicWorldSnapshot.EntityPresentation(
                typeKey, substrate.name(), "OBSTACLE", "terrain", "world-prop", "default",
                color.getRGB(), color.getRGB(), Math.max(0, integrity), Math.max(0, maxIntegrity),
                Math.max(0, life), Math.max(1, maxLife), Math.max(0, hurtTimer), -1, -1, flags);
        // Radius is half the size but at least 1.0, so size 1 still yields 1.0; velocity is sent
        // as zero and the owner id as 0L.
        return new DynamicWorldSnapshot.EntityState(networkEntityId, DynamicWorldSnapshot.Kind.RUIN_OBSTACLE,
                Integer.toString(model), 0L, x, y, 0.0, 0.0, Math.max(1.0, size * 0.5),
                angle, Math.max(0, life), Math.max(1, maxLife), flags, presentation);
    }
}
