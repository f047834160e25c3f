/**
 * Every minionRelayEvery ticks a relay minion looks for the nearest minion on the same side, with
 * the same owner and a non-blank floor surface within its relay range, and emits at their midpoint
 * with an intensity taken from that donor. The tick timer is stored on the relay entity itself.
 */
final class MinionRelayService {
    record Emission(SemanticActionEntity donor, double x, double y, int intensity) {
        static final Emission NONE = new Emission(null, 0, 0, 0);

        boolean active() {
            return donor != null && intensity > 0;
        }
    }

    Emission tick(SemanticActionEntity relay, Iterable<SemanticActionEntity> actors) {
        if (relay == null
                || !relay.semanticMinion
                || relay.life <= 0
                || relay.minionRelayRange <= 0.0
                || relay.minionRelayEvery <= 0) return Emission.NONE;
        // Pre-increment means with every 3, ticks 1 and 2 return nothing and tick 3 resets and
        // searches; the reset happens even when no donor is found.
        if (++relay.minionRelayTimer < relay.minionRelayEvery) return Emission.NONE;
        relay.minionRelayTimer = 0;
        final SemanticActionEntity donor = nearestDonor(relay, actors);
        if (donor == null) return Emission.NONE;
        // Intensity is 62% of the donor's, at least 12; e.g. 40 gives 24.8, rounded to 25, while
        // 10 gives 12.
        return new Emission(donor, (relay.x + donor.x) * 0.5, (relay.y + donor.y) * 0.5,
                Math.max(12, (int) Math.round(donor.floorSurfaceIntensity * 0.62)));
    }

    private SemanticActionEntity nearestDonor(SemanticActionEntity relay,
                                              Iterable<SemanticActionEntity> actors) {
        if (actors == null) return null;
        // Starting at the squared range admits only actors within range, and <= lets a later actor
        // at equal distance replace an earlier one.
        double bestDistance = relay.minionRelayRange * relay.minionRelayRange;
        SemanticActionEntity best = null;
        for (SemanticActionEntity actor : actors) {
            if (actor == relay || actor.life <= 0 || !actor.semanticMinion
                    || actor.hostileToPlayer != relay.hostileToPlayer
                    || !actor.sourcePlayerId.equals(relay.sourcePlayerId)
                    || actor.floorSurface.isBlank()) continue;
            final double dx = actor.x - relay.x;
            final double dy = actor.y - relay.y;
            final double distance = dx * dx + dy * dy;
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = actor;
            }
        }
        return best;
    }
}
