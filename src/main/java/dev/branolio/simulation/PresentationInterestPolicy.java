/*
 * Filters presentation events down to those near one viewer. The viewer's position comes from the
 * matching player entry in the world snapshot. Missing arguments, an empty event list or a viewer
 * absent from the snapshot all give an empty list.
 */
package dev.branolio.simulation;

import java.util.ArrayList;
import java.util.List;

/** Selects only the events inside one viewer's interest radius. */
public final class PresentationInterestPolicy {
    public static final double DEFAULT_RADIUS = 2800.0;

    /** Returns the events within DEFAULT_RADIUS of playerId's position in the snapshot. */
    public List<NativePresentationEvent> relevant(PlayerId playerId, DynamicWorldSnapshot snapshot,
                                                  List<NativePresentationEvent> events) {
        if (playerId == null || snapshot == null || events == null || events.isEmpty()) return List.of();
        DynamicWorldSnapshot.PlayerState viewer = snapshot.players().stream()
                .filter(player -> playerId.equals(player.playerId()))
                .findFirst()
                .orElse(null);
        if (viewer == null) return List.of();
        // Comparing squared distances avoids a square root. The boundary is inclusive: an event at
        // offset (2000, 1960) gives 7,841,600, just over 7,840,000, and is dropped.
        double limitSquared = DEFAULT_RADIUS * DEFAULT_RADIUS;
        List<NativePresentationEvent> relevant = new ArrayList<>(events.size());
        for (NativePresentationEvent event : events) {
            if (event == null) continue;
            double dx = event.x() - viewer.x();
            double dy = event.y() - viewer.y();
            if (dx * dx + dy * dy <= limitSquared) relevant.add(event);
        }
        // Input order is kept and the returned list is immutable.
        return List.copyOf(relevant);
    }
}
