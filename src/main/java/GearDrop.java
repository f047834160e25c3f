/*
 * Represents a gear item lying in the world at a position, with an owning player and a network
 * entity id. Locally created drops draw ids from a process-wide counter above a fixed base. Drops
 * received from an authority keep the id they were given. multiplayerSnapshot turns the drop and
 * its item into the presentation record that is sent over the network.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;
import dev.branolio.simulation.PlayerId;

import java.util.concurrent.atomic.AtomicLong;

class GearDrop {
    private static final long NETWORK_ID_BASE = 9_800_000_000_000_000L;
    /**
     * Shared across threads. incrementAndGet makes each locally created drop's id unique within
     * the process, starting at the base plus one.
     */
    private static final AtomicLong NEXT_NETWORK_ID = new AtomicLong();
    final EntityId networkEntityId;
    final double x;
    final double y;
    final GearItem item;
    /**
     * Not final, so ownership can be reassigned after the drop is made. The constructor guarantees
     * it is never null.
     */
    PlayerId ownerId;

    GearDrop(double x, double y, GearItem item, PlayerId ownerId) {
        this(new EntityId(NETWORK_ID_BASE + NEXT_NETWORK_ID.incrementAndGet()), x, y, item, ownerId);
    }

    /**
     * Both paths end here. An id that is null or not assigned is rejected, and a null owner falls
     * back to the local player.
     */
    private GearDrop(EntityId networkEntityId, double x, double y, GearItem item, PlayerId ownerId) {
        if (networkEntityId == null || !networkEntityId.assigned()) {
            throw new IllegalArgumentException("gear drop network identity is required");
        }
        this.networkEntityId = networkEntityId;
        this.x = x;
        this.y = y;
        this.item = item;
        this.ownerId = ownerId == null ? PlayerId.LOCAL : ownerId;
    }

    /**
     * Used when the id comes from elsewhere. It bypasses the local counter, so the caller is
     * responsible for the id being unique.
     */
    static GearDrop authoritativeView(EntityId networkEntityId, double x, double y, GearItem item, PlayerId ownerId) {
        return new GearDrop(networkEntityId, x, y, item, ownerId);
    }

    boolean belongsTo(PlayerId playerId) {
        return ownerId.equals(playerId);
    }

    DynamicWorldSnapshot.EntityState multiplayerSnapshot() {
        // The flag is set only when the item carries an etched affix that is not blank.
        int encodedFlags = item.etchedAffix != null && !item.etchedAffix.isBlank() ? 1 : 0;
        String iconCacheKey = SemanticDescriptorService.forGear(item).cacheKey();
        // The name and the icon cache key are each cut to at most 96 characters, and the item
        // level sent is at least 1.
        DynamicWorldSnapshot.EntityPresentation presentation =
                new DynamicWorldSnapshot.EntityPresentation(
                        item.name.substring(0, Math.min(96, item.name.length())),
                        item.rarity.name(),
                        GearIconShapeCatalog.recipe(item).id(),
                        item.dyeLattice().encode(),
                        iconCacheKey.length() <= 96
                                ? iconCacheKey
                                : iconCacheKey.substring(0, 96),
                        "default",
                        GearColorIdentityService.resolvedColor(item).getRGB(),
                        item.rarity.color.getRGB(),
                        Math.max(1, item.itemLevel),
                        0,
                        1,
                        1,
                        0,
                        -1,
                        -1,
                        encodedFlags != 0 ? 1 : 0
                );
        return new DynamicWorldSnapshot.EntityState(
                networkEntityId,
                DynamicWorldSnapshot.Kind.GEAR_DROP,
                item.type.name(),
                ownerId.value(),
                x,
                y,
                0,
                0,
                24,
                0,
                0,
                0,
                encodedFlags,
                presentation
        );
    }
}
