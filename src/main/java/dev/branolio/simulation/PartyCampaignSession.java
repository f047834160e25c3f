/*
 * Holds the shared state of one party campaign and guards it with the object's monitor: who is
 * connected, which connected player leads, the current depth, and a board of up to eight portal
 * options that connected players vote on. The phase moves from LOBBY to RUNNING to CLOSED. A lobby
 * may first be seeded from a checkpoint. After startRun, the board is filled by
 * prepareNexusPortalBoard or offerPortals, votes are collected, and advanceThroughResolvedPortal
 * moves the party to the winning option's depth and clears the board. State changes bump revision,
 * and changes to players, leader or votes re-run resolvePortalVote, so the resolved option follows
 * the current roster.
 */
package dev.branolio.simulation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Leader authority, shared depth, and majority Portal vote for a party campaign. */
public final class PartyCampaignSession {
    /**
     * Upper bound on board size enforced by offerPortals; the Nexus board built from
     * PartyNexusProgression has six entries and fits.
     */
    public static final int MAX_PORTAL_OPTIONS = 8;

    /**
     * Phases only move forward: startRun leaves LOBBY, close sets CLOSED from any phase, and
     * nothing returns to LOBBY.
     */
    public enum Phase { LOBBY, RUNNING, CLOSED }

    public record PortalOption(String optionId, int targetDepth, int dangerRating, int rewardRating,
                               String objectiveId) {
        /**
         * The id must be non-blank and at most 96 characters, the depth 1 to 10,000 and the
         * ratings 0 to 100. A null or blank objective becomes the ascent objective, and the result
         * must be one PartyNexusProgression knows.
         */
        public PortalOption {
            optionId = requireId(optionId, "portal option");
            if (targetDepth < 1 || targetDepth > 10_000 || dangerRating < 0 || dangerRating > 100
                    || rewardRating < 0 || rewardRating > 100) {
                throw new IllegalArgumentException("invalid portal option");
            }
            objectiveId = objectiveId == null || objectiveId.isBlank()
                    ? PartyNexusProgression.ASCENT_OBJECTIVE
                    : requireId(objectiveId, "portal objective");
            if (!PartyNexusProgression.isKnownObjective(objectiveId)) {
                throw new IllegalArgumentException("unknown portal objective");
            }
        }

        /**
         * Builds an ascent-only portal, for boards that do not tie a route to a Nexus objective.
         */
        public PortalOption(String optionId, int targetDepth, int dangerRating, int rewardRating) {
            this(optionId, targetDepth, dangerRating, rewardRating, PartyNexusProgression.ASCENT_OBJECTIVE);
        }
    }

    /**
     * Read-only view of the vote. An empty resolvedOptionId means unresolved, and requiredVotes is
     * the current majority threshold, which is at least one because majorityThreshold adds one.
     */
    public record PortalVoteState(Map<PlayerId, String> votes, String resolvedOptionId, int requiredVotes,
                                  boolean allConnectedPlayersVoted) {
        public PortalVoteState {
            votes = votes == null ? Map.of() : Map.copyOf(votes);
            resolvedOptionId = resolvedOptionId == null ? "" : resolvedOptionId;
            if (requiredVotes < 1) {
                throw new IllegalArgumentException("portal vote threshold must be positive");
            }
        }

        public boolean resolved() {
            return !resolvedOptionId.isBlank();
        }
    }

    public record Snapshot(long sessionId, long runSeed, Phase phase, int currentDepth, long revision,
                           List<PlayerId> connectedPlayers, PlayerId leaderId, List<PortalOption> portalOptions,
                           Map<PlayerId, String> portalVotes, String resolvedPortalOptionId,
                           boolean nexusUnlocked, int completedPortals, Map<String, Integer> objectiveProgress) {
        /**
         * Collections are copied so later session changes do not show through. Progress passes
         * through sanitizeProgress, so it holds only known Nexus pathways with positive counts.
         */
        public Snapshot {
            if (sessionId <= 0L || phase == null || currentDepth < 0 || revision < 0L) {
                throw new IllegalArgumentException("invalid party campaign snapshot");
            }
            connectedPlayers = connectedPlayers == null ? List.of() : List.copyOf(connectedPlayers);
            portalOptions = portalOptions == null ? List.of() : List.copyOf(portalOptions);
            portalVotes = portalVotes == null ? Map.of() : Map.copyOf(portalVotes);
            resolvedPortalOptionId = resolvedPortalOptionId == null ? "" : resolvedPortalOptionId;
            if (completedPortals < 0) {
                throw new IllegalArgumentException("completed portal count cannot be negative");
            }
            objectiveProgress = PartyNexusProgression.sanitizeProgress(objectiveProgress);
        }
    }

    private final long sessionId;
    private final long runSeed;
    /**
     * A TreeSet, so iteration follows PlayerId's natural ordering; the first element takes the
     * leader seat when it is empty or vacated.
     */
    private final Set<PlayerId> connectedPlayers = new TreeSet<>();
    /**
     * Keyed by option id in board order; empty means no board is active.
     */
    private final Map<String, PortalOption> portalOptions = new LinkedHashMap<>();
    /**
     * Holds each player's last choice; an entry is removed on disconnect, and all entries are
     * wiped when the board is replaced or used.
     */
    private final Map<PlayerId, String> portalVotes = new LinkedHashMap<>();
    private Phase phase = Phase.LOBBY;
    private PlayerId leaderId;
    /**
     * An empty string means no option has won; resolvePortalVote recomputes it.
     */
    private String resolvedPortalOptionId = "";
    /**
     * Counts completed non-ascent portals per objective id.
     */
    private final Map<String, Integer> objectiveProgress = new LinkedHashMap<>();
    private boolean nexusUnlocked;
    private int completedPortals;
    private int currentDepth;
    /**
     * Change counter callers can compare to detect updates; restore takes the max, so it is not
     * lowered.
     */
    private long revision;

    public PartyCampaignSession(long sessionId, long runSeed) {
        if (sessionId <= 0L) throw new IllegalArgumentException("session id must be positive");
        this.sessionId = sessionId;
        this.runSeed = runSeed;
    }

    /**
     * Adding a new player bumps revision, and claiming an empty leader seat bumps it again, so the
     * first connection raises revision by two. Reconnecting an already connected player changes
     * nothing, and re-resolving gives the same result. The vote is re-resolved because a larger
     * roster can raise the threshold: two or three players need 2 votes, four need 3.
     */
    public synchronized void playerConnected(PlayerId playerId) {
        requirePlayer(playerId);
        if (phase == Phase.CLOSED) throw new IllegalStateException("campaign session is closed");
        if (connectedPlayers.add(playerId)) revision++;
        if (leaderId == null || !connectedPlayers.contains(leaderId)) {
            leaderId = connectedPlayers.iterator().next();
            revision++;
        }
        resolvePortalVote();
    }

    /**
     * Players who are not connected return early without a revision bump. A departing player's
     * vote is dropped so it stops counting. If they led, the seat passes to the lowest remaining
     * PlayerId, or to null when nobody is left. Re-resolving can un-resolve a board whose majority
     * depended on that player.
     */
    public synchronized void playerDisconnected(PlayerId playerId) {
        requirePlayer(playerId);
        if (!connectedPlayers.remove(playerId)) return;
        portalVotes.remove(playerId);
        if (playerId.equals(leaderId)) {
            leaderId = connectedPlayers.isEmpty() ? null : connectedPlayers.iterator().next();
        }
        revision++;
        resolvePortalVote();
    }

    /**
     * Only the current leader may hand over the seat, and only to a connected player; handing it
     * to oneself changes nothing. The vote is re-resolved because the leader's vote breaks ties
     * once everyone has voted.
     */
    public synchronized void transferLeadership(PlayerId actorId, PlayerId nextLeaderId) {
        requirePlayer(actorId);
        requirePlayer(nextLeaderId);
        if (!actorId.equals(leaderId)) {
            throw new SecurityException("only the current party leader may transfer leadership");
        }
        if (!connectedPlayers.contains(nextLeaderId)) {
            throw new IllegalArgumentException("party leader must be connected");
        }
        if (!nextLeaderId.equals(leaderId)) {
            leaderId = nextLeaderId;
            revision++;
            resolvePortalVote();
        }
    }

    /**
     * Works once, from the lobby, with at least one player. Depth becomes at least 1, so a fresh
     * session starts at depth 1 while a depth restored from a checkpoint is kept.
     */
    public synchronized void startRun() {
        if (phase != Phase.LOBBY || connectedPlayers.isEmpty()) {
            throw new IllegalStateException("connected players are required to start a run");
        }
        phase = Phase.RUNNING;
        currentDepth = Math.max(1, currentDepth);
        revision++;
    }

    /**
     * Derives the other checkpoint fields from depth alone. The Nexus counts as unlocked past the
     * Prism Warden depth, and each level beyond depth 1 counts as one completed portal. So depth
     * 12 restores as unlocked with 11 portals, and depth 0 as locked with 0. Objective progress
     * starts empty.
     */
    public synchronized void restoreLobbyCheckpoint(int depth, long checkpointRevision) {
        restoreLobbyCheckpoint(depth, checkpointRevision, depth > PartyNexusProgression.PRISM_WARDEN_DEPTH,
                Math.max(0, depth - 1), Map.of());
    }

    public synchronized void restoreLobbyCheckpoint(int depth, long checkpointRevision,
                                                    boolean nexusUnlocked, int completedPortals,
                                                    Map<String, Integer> objectiveProgress) {
        // Allowed only before anyone connects and before any board exists, so restored state
        // cannot clash with live votes. A depth above the Prism Warden depth forces the Nexus
        // unlocked, negative portal counts become zero, and progress is filtered through
        // sanitizeProgress. Revision rises to the checkpoint's value but is not lowered.
        if (phase != Phase.LOBBY || !connectedPlayers.isEmpty() || !portalOptions.isEmpty()) {
            throw new IllegalStateException("campaign restore requires an empty lobby");
        }
        if (depth < 0 || checkpointRevision < 0L) {
            throw new IllegalArgumentException("invalid campaign checkpoint");
        }
        this.currentDepth = depth;
        this.nexusUnlocked = nexusUnlocked || depth > PartyNexusProgression.PRISM_WARDEN_DEPTH;
        this.completedPortals = Math.max(0, completedPortals);
        this.objectiveProgress.clear();
        this.objectiveProgress.putAll(PartyNexusProgression.sanitizeProgress(objectiveProgress));
        this.revision = Math.max(this.revision, checkpointRevision);
    }

    /**
     * Overrides the depth with a value supplied from outside, leaving the board and votes as they
     * are; revision moves only when the depth actually changes.
     */
    public synchronized void synchronizeAuthoritativeDepth(int depth) {
        if (depth < 1) throw new IllegalArgumentException("authoritative campaign depth must be positive");
        if (currentDepth != depth) {
            currentDepth = depth;
            revision++;
        }
    }

    /**
     * Idempotent: revision moves only on the first unlock.
     */
    public synchronized void unlockNexus() {
        if (!nexusUnlocked) {
            nexusUnlocked = true;
            revision++;
        }
    }

    public synchronized List<PartyNexusProgression.RouteOption> prepareNexusPortalBoard() {
        // Builds the board from the session's seed, depth, unlock flag and progress, then installs
        // it through offerPortals, which clears earlier votes. The caller gets the fuller
        // RouteOption list with labels and milestone data; the session keeps only the PortalOption
        // fields.
        if (phase != Phase.RUNNING) {
            throw new IllegalStateException("Nexus routes require a running campaign");
        }
        List<PartyNexusProgression.RouteOption> routes = PartyNexusProgression.routes(runSeed, currentDepth,
                nexusUnlocked, objectiveProgress);
        offerPortals(routes.stream()
                .map(route -> new PortalOption(route.optionId(), route.targetDepth(),
                        route.dangerRating(), route.rewardRating(), route.objectiveId()))
                .toList());
        return routes;
    }

    public synchronized void offerPortals(List<PortalOption> options) {
        // Replaces the whole board at once; votes and any resolution are wiped because they
        // referred to the old options.
        if (phase != Phase.RUNNING) {
            throw new IllegalStateException("portal options require a running campaign");
        }
        if (options == null || options.isEmpty() || options.size() > MAX_PORTAL_OPTIONS) {
            throw new IllegalArgumentException("a portal board requires 1-8 options");
        }
        // Validation fills a separate map first, so a null entry or a repeated id throws before
        // the live board is touched, and the old board survives the failure.
        Map<String, PortalOption> replacement = new LinkedHashMap<>();
        for (PortalOption option : options) {
            if (option == null || replacement.putIfAbsent(option.optionId(), option) != null) {
                throw new IllegalArgumentException("portal option ids must be unique");
            }
        }
        portalOptions.clear();
        portalOptions.putAll(replacement);
        portalVotes.clear();
        resolvedPortalOptionId = "";
        revision++;
    }

    public synchronized PortalVoteState voteForPortal(PlayerId actorId, String optionId) {
        // Players may change their vote. Recasting the same option leaves revision alone but still
        // re-resolves. The returned state already includes this vote and any winner it produced.
        requirePlayer(actorId);
        optionId = requireId(optionId, "portal option");
        if (phase != Phase.RUNNING || portalOptions.isEmpty()) {
            throw new IllegalStateException("no shared portal board is active");
        }
        if (!connectedPlayers.contains(actorId)) {
            throw new SecurityException("portal voter is not connected");
        }
        if (!portalOptions.containsKey(optionId)) {
            throw new IllegalArgumentException("unknown portal option");
        }
        String previous = portalVotes.put(actorId, optionId);
        if (!optionId.equals(previous)) revision++;
        resolvePortalVote();
        return portalVoteState();
    }

    public synchronized PortalOption advanceThroughResolvedPortal() {
        // Applies the resolved option. The party moves to its target depth, which may be above or
        // below the current one. The portal count rises by one, and a non-ascent objective gains
        // one progress point. The board, votes and resolution are then cleared, so a new board
        // must be offered before the next vote.
        if (resolvedPortalOptionId.isBlank()) {
            throw new IllegalStateException("party portal vote is unresolved");
        }
        PortalOption option = portalOptions.get(resolvedPortalOptionId);
        if (option == null) {
            throw new IllegalStateException("resolved portal is not on the current board");
        }
        currentDepth = option.targetDepth();
        completedPortals++;
        // Ascent portals only advance depth; ascent progress is read from depth rather than kept
        // in the objective map.
        if (!PartyNexusProgression.ASCENT_OBJECTIVE.equals(option.objectiveId())) {
            objectiveProgress.merge(option.objectiveId(), 1, Integer::sum);
        }
        portalOptions.clear();
        portalVotes.clear();
        resolvedPortalOptionId = "";
        revision++;
        return option;
    }

    /** Resolves the board to the given option, bypassing the vote, and advances through it. */
    public synchronized PortalOption advanceThroughConsensusPortal(String optionId) {
        // The option must be on the current board. Its id is written as the resolution, then the
        // shared advance path applies it just as it applies a voted result.
        optionId = requireId(optionId, "portal option");
        if (portalOptions.get(optionId) == null) {
            throw new IllegalArgumentException("unknown portal option");
        }
        resolvedPortalOptionId = optionId;
        return advanceThroughResolvedPortal();
    }

    public synchronized void close() {
        // Idempotent. Once closed, playerConnected refuses players, and startRun and board offers
        // fail because the phase is neither LOBBY nor RUNNING.
        if (phase != Phase.CLOSED) {
            phase = Phase.CLOSED;
            revision++;
        }
    }

    public synchronized PortalVoteState portalVoteState() {
        // Built fresh on each call. allConnectedPlayersVoted is false for an empty party, even
        // though containsAll on an empty set would be true.
        return new PortalVoteState(portalVotes, resolvedPortalOptionId, majorityThreshold(),
                !connectedPlayers.isEmpty() && portalVotes.keySet().containsAll(connectedPlayers));
    }

    public synchronized Snapshot snapshot() {
        // The lists are copied here and again by the Snapshot constructor, which also copies the
        // vote map and sanitizes progress.
        return new Snapshot(sessionId, runSeed, phase, currentDepth, revision,
                new ArrayList<>(connectedPlayers), leaderId, new ArrayList<>(portalOptions.values()),
                portalVotes, resolvedPortalOptionId, nexusUnlocked, completedPortals, objectiveProgress);
    }

    public synchronized long sessionId() {
        return sessionId;
    }

    public synchronized long runSeed() {
        return runSeed;
    }

    public synchronized Phase phase() {
        return phase;
    }

    public synchronized int currentDepth() {
        return currentDepth;
    }

    public synchronized long revision() {
        return revision;
    }

    public synchronized PlayerId leaderId() {
        return leaderId;
    }

    public synchronized List<PlayerId> connectedPlayers() {
        // Order follows the TreeSet, the same order used to pick a new leader.
        return List.copyOf(connectedPlayers);
    }

    public synchronized List<PortalOption> portalOptions() {
        return List.copyOf(portalOptions.values());
    }

    public synchronized boolean nexusUnlocked() {
        return nexusUnlocked;
    }

    public synchronized int completedPortals() {
        return completedPortals;
    }

    public synchronized Map<String, Integer> objectiveProgress() {
        return Map.copyOf(objectiveProgress);
    }

    private void resolvePortalVote() {
        // Recomputes the winner from scratch on every call, so no stale result survives a roster
        // or board change. Only votes by connected players for options still on the board are
        // counted.
        resolvedPortalOptionId = "";
        if (connectedPlayers.isEmpty() || portalOptions.isEmpty()) return;
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (PlayerId playerId : connectedPlayers) {
            String vote = portalVotes.get(playerId);
            if (vote != null && portalOptions.containsKey(vote)) {
                counts.merge(vote, 1, Integer::sum);
            }
        }
        // A majority of connected players wins. At most one option can reach it, because two
        // options with n/2+1 votes each would need more than n voters, so scanning in board order
        // does not bias the result. Example: five players need 3; votes A, A, A, B, C resolve to
        // A.
        int majority = majorityThreshold();
        for (PortalOption option : portalOptions.values()) {
            if (counts.getOrDefault(option.optionId(), 0) >= majority) {
                resolvedPortalOptionId = option.optionId();
                return;
            }
        }
        // No majority: once everyone has voted, the leader's choice breaks the tie.
        if (portalVotes.keySet().containsAll(connectedPlayers) && leaderId != null) {
            String leaderVote = portalVotes.get(leaderId);
            if (leaderVote != null && portalOptions.containsKey(leaderVote)) {
                resolvedPortalOptionId = leaderVote;
            }
        }
    }

    private int majorityThreshold() {
        // Integer division gives n/2+1: one player needs 1, two need 2, three need 2, six need 4.
        return connectedPlayers.size() / 2 + 1;
    }

    private static void requirePlayer(PlayerId playerId) {
        if (playerId == null) throw new IllegalArgumentException("player id is required");
    }

    private static String requireId(String id, String kind) {
        // Shared by portal option ids and votes: non-null, non-blank and at most 96 characters;
        // returns the id unchanged.
        if (id == null || id.isBlank() || id.length() > 96) {
            throw new IllegalArgumentException(kind + " id is required");
        }
        return id;
    }
}
