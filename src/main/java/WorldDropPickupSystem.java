/*
 * Moves drops that lie within a circle around the player from caller-owned lists into the Context,
 * which supplies the position, the radius and every decision and side effect. Gear drops pass a
 * capacity check and may trigger a message when rejected. Map drops are accepted whenever they are
 * in range.
 */
import java.util.Iterator;
import java.util.List;

final class WorldDropPickupSystem {
    void update(List<GearDrop> gearDrops, List<MapDrop> mapDrops, Context context) {
        // The radius is squared once and shared by both passes, so no square root is ever taken.
        double radiusSquared = context.pickupRadius() * context.pickupRadius();
        collectGear(gearDrops, context, radiusSquared);
        for (Iterator<MapDrop> iterator = mapDrops.iterator(); iterator.hasNext();) {
            MapDrop drop = iterator.next();
            if (!inPickupRange(drop.x, drop.y, context.playerX(), context.playerY(), radiusSquared)) {
                continue;
            }
            context.acceptMapDrop(drop);
            // The drop leaves the list through the iterator, and only after the context has
            // accepted it.
            iterator.remove();
        }
    }

    void collectNearbyGear(List<GearDrop> gearDrops, Context context, double radius) {
        // A negative radius is clamped to 0, giving a squared radius of 0; no squared distance is
        // below 0, so nothing is collected.
        collectGear(gearDrops, context, Math.max(0.0, radius) * Math.max(0.0, radius));
    }

    int nearbyCollectibleGearCount(List<GearDrop> gearDrops, Context context, double radius) {
        int count = 0;
        double radiusSquared = Math.max(0.0, radius) * Math.max(0.0, radius);
        for (GearDrop drop : gearDrops) {
            // Uses the same range and capacity test as collectGear, but removes nothing and shows
            // no message.
            if (inPickupRange(drop.x, drop.y, context.playerX(), context.playerY(), radiusSquared)
                && context.canCollectGearDrop(drop)) {
                count++;
            }
        }
        return count;
    }

    private void collectGear(List<GearDrop> gearDrops, Context context, double radiusSquared) {
        for (Iterator<GearDrop> iterator = gearDrops.iterator(); iterator.hasNext();) {
            GearDrop drop = iterator.next();
            if (!inPickupRange(drop.x, drop.y, context.playerX(), context.playerY(), radiusSquared)) {
                continue;
            }
            // A rejected drop stays in the list and is tested again on each later call.
            if (!context.canCollectGearDrop(drop)) {
                if (context.shouldReportRejectedGearDrop(drop)) {
                    context.showInventoryFullPickupMessage();
                }
                continue;
            }
            context.acceptGearDrop(drop);
            iterator.remove();
        }
    }

    private boolean inPickupRange(double dropX, double dropY, double playerX, double playerY, double radiusSquared) {
        double dx = playerX - dropX;
        double dy = playerY - dropY;
        // The comparison is strict. With the player at (0,0), a drop at (3,4) and radius 5,
        // 9+16=25 is not below 25, so the drop is out of range.
        return dx * dx + dy * dy < radiusSquared;
    }

    interface Context {
        double playerX();

        double playerY();

        double pickupRadius();

        boolean canCollectGearDrop(GearDrop drop);

        boolean shouldReportRejectedGearDrop(GearDrop drop);

        void showInventoryFullPickupMessage();

        void acceptGearDrop(GearDrop drop);

        void acceptMapDrop(MapDrop drop);
    }
}
