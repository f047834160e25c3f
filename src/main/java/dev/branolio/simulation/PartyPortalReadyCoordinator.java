/*
 * Collects ready signals from party members for one portal, named by a token, and reports when
 * every current member is ready. A new token wipes earlier readiness, and each call trims the
 * ready set to the party passed in, so members who left stop counting.
 */
package dev.branolio.simulation;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Unanimous readiness accumulator for a party portal transfer. */
public final class PartyPortalReadyCoordinator {
    public record Status(int readyCount, int requiredCount, boolean newlyReady,
                  boolean allReady, List<PlayerId> waitingPlayers) {}

    private long portalToken = Long.MIN_VALUE;
    private final Set<PlayerId> ready = new LinkedHashSet<>();

    public Status ready(long portalToken, PlayerId actorId, List<PlayerId> party) {
        // The actor must be in the given party. A repeat call for the same player and token is
        // harmless and reports newlyReady false; waitingPlayers keeps party order.
        if (actorId == null || party == null || party.isEmpty()) {
            throw new IllegalArgumentException("portal readiness requires a player and party");
        }
        if (!party.contains(actorId)) {
            throw new IllegalArgumentException("ready player is not in the party");
        }
        if (this.portalToken != portalToken) {
            this.portalToken = portalToken;
            ready.clear();
        }
        ready.retainAll(party);
        boolean newlyReady = ready.add(actorId);
        List<PlayerId> waiting = party.stream().filter(candidate -> !ready.contains(candidate)).toList();
        return new Status(ready.size(), party.size(), newlyReady, waiting.isEmpty(), waiting);
    }

    public boolean isReady(long portalToken, PlayerId actorId) {
        // False for any token other than the one last passed to ready.
        return this.portalToken == portalToken && ready.contains(actorId);
    }

    public void clear() {
        // Returns to the initial state, so the next ready call starts a fresh round.
        portalToken = Long.MIN_VALUE;
        ready.clear();
    }
}
