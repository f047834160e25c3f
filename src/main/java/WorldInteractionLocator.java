/*
 * Finds, for a given position, the closest interactable object of one kind within that kind's
 * pickup radius, or null when none qualifies. Each finder scans its list once and skips objects
 * already used up, where the kind has such a flag. Each compares squared distances from distanceSq
 * against a squared range, so no square roots are taken.
 */
import java.util.List;

final class WorldInteractionLocator {
    WorldRewardCache nearestRewardCache(List<WorldRewardCache> caches, double x, double y) {
        WorldRewardCache closest = null;
        double closest_sq = Double.MAX_VALUE;
        // The range is kept squared to match dist_sq: 88 units becomes 7744, so a cache at an
        // offset of (60, 60) (distance squared 7200) qualifies.
        double range = 88.0 * 88.0;
        for (WorldRewardCache cache : caches) {
            if (cache.opened) {
                continue;
            }
            double dist_sq = distanceSq(cache.x, cache.y, x, y);
            // Because the comparison with closest_sq is strict, the earlier cache in the list is
            // kept when two are tied in distance.
            if (dist_sq <= range && dist_sq < closest_sq) {
                closest = cache;
                closest_sq = dist_sq;
            }
        }
        return closest;
    }

    MapClutter nearestClutter(List<MapClutter> clutter, double x, double y) {
        MapClutter closest = null;
        double closest_sq = Double.MAX_VALUE;
        double range = 74.0 * 74.0;
        // Clutter has no used-up check here, and its range test is strict: an item exactly 74
        // units away is not returned, unlike the inclusive <= of the other finders.
        for (MapClutter item : clutter) {
            double dist_sq = distanceSq(item.x, item.y, x, y);
            if (dist_sq < range && dist_sq < closest_sq) {
                closest = item;
                closest_sq = dist_sq;
            }
        }
        return closest;
    }

    MapTessera nearestTessera(List<MapTessera> tesserae, double x, double y) {
        MapTessera closest = null;
        double closest_sq = Double.MAX_VALUE;
        // Tesserae and shape fragments share the widest radius, 96 units.
        double range = 96.0 * 96.0;
        for (MapTessera tessera : tesserae) {
            if (tessera.activated) {
                continue;
            }
            double dist_sq = distanceSq(tessera.x, tessera.y, x, y);
            if (dist_sq <= range && dist_sq < closest_sq) {
                closest = tessera;
                closest_sq = dist_sq;
            }
        }
        return closest;
    }

    ShapeFragmentEvent nearestShapeFragment(List<ShapeFragmentEvent> fragments, double x, double y) {
        ShapeFragmentEvent closest = null;
        double closest_sq = Double.MAX_VALUE;
        double range = 96.0 * 96.0;
        for (ShapeFragmentEvent fragment : fragments) {
            if (fragment.collected) {
                continue;
            }
            double dist_sq = distanceSq(fragment.x, fragment.y, x, y);
            if (dist_sq <= range && dist_sq < closest_sq) {
                closest = fragment;
                closest_sq = dist_sq;
            }
        }
        return closest;
    }

    RecipePrism nearestRecipePrism(List<RecipePrism> prisms, double x, double y) {
        RecipePrism closest = null;
        double closest_sq = Double.MAX_VALUE;
        double range = 86.0 * 86.0;
        for (RecipePrism prism : prisms) {
            if (prism.collected) {
                continue;
            }
            double dist_sq = distanceSq(prism.x, prism.y, x, y);
            if (dist_sq <= range && dist_sq < closest_sq) {
                closest = prism;
                closest_sq = dist_sq;
            }
        }
        return closest;
    }

    WorldPortal nearestWorldPortal(List<WorldPortal> portals, double x, double y) {
        WorldPortal closest = null;
        double closest_sq = Double.MAX_VALUE;
        double range = 92.0 * 92.0;
        // Portals are never skipped by state, so any portal within 92 units can be returned.
        for (WorldPortal portal : portals) {
            double dist_sq = distanceSq(portal.x, portal.y, x, y);
            if (dist_sq <= range && dist_sq < closest_sq) {
                closest = portal;
                closest_sq = dist_sq;
            }
        }
        return closest;
    }

    private double distanceSq(double x1, double y1, double x2, double y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        // Squared Euclidean distance, which orders points the same way as true distance; that
        // ordering is all the comparisons need.
        return dx * dx + dy * dy;
    }
}
