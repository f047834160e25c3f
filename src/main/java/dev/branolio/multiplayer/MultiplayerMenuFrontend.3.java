package dev.branolio.multiplayer;

import dev.branolio.simulation.ConnectionAdmissionGate;
import dev.branolio.simulation.DynamicSnapshotBuffer;
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.MultiplayerLobby;
import dev.branolio.simulation.MultiplayerSessionPacketCodec;
import dev.branolio.simulation.MultiplayerSessionPolicy;
import dev.branolio.simulation.PacketTransport;
import dev.branolio.simulation.PartyCampaignSession;
import dev.branolio.simulation.PlayerBuildSnapshot;
import dev.branolio.simulation.PlayerCommandBuffer;
import dev.branolio.simulation.PlayerCommandFrame;
import dev.branolio.simulation.PlayerCommandPacketCodec;
import dev.branolio.simulation.PlayerId;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class MultiplayerMenuFrontend implements AutoCloseable {

    public record RemovalVoteRow(
            PlayerId targetId,
            String displayName,
            int approvals,
            int required,
            boolean localApproved
    ) {}

    public record HostedPlayerStatus(
            PlayerId playerId,
            String displayName,
            String shapeId,
            boolean ready,
            boolean connected,
            long roundTripMillis
    ) {}

    public record PendingJoinStatus(
            String requestId,
            String displayName,
            String profileId,
            long waitingSeconds
    ) {}

    private final MultiplayerMenuRenderer renderer = new MultiplayerMenuRenderer();
    private Function<String, String> text = MultiplayerUiText::text;

    private final MultiplayerSessionPacketCodec codec = new MultiplayerSessionPacketCodec();

    private final PlayerCommandPacketCodec commandPackets = new PlayerCommandPacketCodec();
    private final MultiplayerHostConnections hostConnections = new MultiplayerHostConnections();

    private final Map<PlayerId, Long> acknowledgedCommands = new HashMap<>();

    private final Map<String, PendingJoinRequest> pendingJoinRequests = new LinkedHashMap<>();
    private final MultiplayerSessionPolicy sessionPolicy = new MultiplayerSessionPolicy();

    private final MultiplayerAdminOverlay adminOverlay = new MultiplayerAdminOverlay(this::requestAdministration, this::administrationConnected);
    private String joinCode = "";
    private MultiplayerLobby lobby;
    private PartyCampaignSession partyCampaign;
    private MultiplayerSessionPacketCodec.LobbySnapshot remoteLobby;
    private MultiplayerSessionPacketCodec.RunBootstrap runBootstrap;
    private PlayerBuildSnapshot replicaBuildSnapshot;
    private DynamicSnapshotBuffer dynamicBuffer = new DynamicSnapshotBuffer();
    private PacketTransport client;
    private PlayerId clientPlayerId;
    private ReconnectContext reconnectContext;
    private boolean hostMode;
    private boolean lobbyDirty;
    private boolean multiplayerRun;
    private boolean joinCodeRevealed;
    private long authoritativeHostTick;
    private long pendingReplicaPressedActions;
    private long unacknowledgedReplicaPressedActions;
    private long replicaPressedAcknowledgementSequence;
    private long lastReplicaDashRequestSequence;
    private long pendingReplicaPredictionActions;

    private boolean dedicatedMode;

    private record PendingJoinRequest(
            MultiplayerSessionPacketCodec.ClientHello hello,
            long requestedAtNanos
    ) {}

    public DynamicWorldSnapshot.PlayerState replicaPlayer() {
        DynamicWorldSnapshot snapshot = replicaWorld();
        if (snapshot == null || clientPlayerId == null) return null;
        return snapshot.players().stream()
                .filter(player -> player.playerId().equals(clientPlayerId))
                .findFirst()
                .orElse(null);
    }

    public PlayerBuildSnapshot replicaBuildSnapshot() {
        return replicaBuildSnapshot;
    }

    public boolean sessionPaused() {
        return sessionPolicy.paused();
    }

    public boolean pauseRequested() {
        return sessionPolicy.pauseRequestedBy() != null;
    }

    public void enterNativeGameplay() {
    }

    public void drawSessionOverlay(Graphics2D graphics, int width, int height) {
        renderer.drawSessionOverlay(
                graphics,
                width,
                height,
                pauseOverlayText(),
                sessionPolicy.paused(),
                hostAuthority(),
                joinCode,
                joinCodeRevealed
        );
    }

    public String hostedJoinCode() {
        // The join code is exposed only in host mode and only after it has been revealed;
        // otherwise an empty string is returned.
        return hostMode && joinCodeRevealed ? joinCode : "";
    }

    public void copyHostedJoinCode() {
        if (!hostMode || joinCode.isBlank()) return;
        copyToClipboard(joinCode);
    }

    public void requestPause() {
        if (runBootstrap == null || clientPlayerId == null || sessionPolicy.paused()) return;
        if (hostMode) {
            sessionPolicy.requestPause(clientPlayerId);
            return;
        }
        // A client sends at most one pause request while none is pending; the host applies its own
        // request directly.
        if (client != null && sessionPolicy.pauseRequestedBy() == null) {
            client.send(0L, codec.encode(new MultiplayerSessionPacketCodec.PauseRequest(clientPlayerId)));
        }
    }

    public void setHostPaused(boolean paused) {
        PlayerId requester = hostPolicyActor();
        if (!hostMode || runBootstrap == null || requester == null) return;
        MultiplayerSessionPacketCodec.PauseState state = sessionPolicy.setHostPaused(paused, requester);
        diagnose(paused
                ? "Authoritative session paused"
                : "Authoritative session resumed");
        broadcast(codec.encode(state));
    }

    public String administrativeJoinCode() {
        // The administrative join code is returned regardless of reveal state, but only in
        // dedicated mode.
        return dedicatedMode ? joinCode : "";
    }

    public List<HostedPlayerStatus> hostedPlayerStatuses() {
        if (!hostMode || lobby == null) return List.of();
        return lobby.participants().stream()
                .map(participant -> {
                    // A participant with no live peer reports -1 ms so the UI can tell "no
                    // connection" from a real zero; negative measured times clamp to 0.
                    long rttMilliseconds = hostConnections.peers().stream()
                            .filter(peer -> participant.playerId().equals(peer.playerId))
                            .findFirst()
                            .map(peer -> Math.max(0L, peer.roundTripNanos / 1_000_000L))
                            .orElse(-1L);
                    return new HostedPlayerStatus(
                            participant.playerId(),
                            participant.displayName(),
                            participant.shapeId(),
                            participant.ready(),
                            participant.connected(),
                            rttMilliseconds
                    );
                })
                .toList();
    }

    public List<PendingJoinStatus> pendingJoinStatuses() {
        if (!dedicatedMode) return List.of();
        long now = System.nanoTime();
        return pendingJoinRequests.entrySet().stream()
                .map(entry -> new PendingJoinStatus(
                        entry.getKey(),
                        entry.getValue().hello().displayName(),
                        entry.getValue().hello().profileId(),
                        Math.max(0L, (now - entry.getValue().requestedAtNanos()) / 1_000_000_000L)
                ))
                .toList();
    }

    private final java.util.Set<String> dedicatedApprovedProfiles = new java.util.HashSet<>();

    public final DedicatedAccessRegistry dedicatedAccess = new DedicatedAccessRegistry();
    private Map<String, String> dedicatedSavedShapes = Map.of();

    public void setDedicatedSavedShapes(Map<String, String> shapeNamesByProfile) {
        // The map is copied so later changes by the caller do not affect the stored shapes.
        dedicatedSavedShapes = Map.copyOf(shapeNamesByProfile);
    }

    public void revokeDedicatedProfile(String profileId) {
        dedicatedApprovedProfiles.remove(profileId);
        if (lobby != null) {
            for (MultiplayerLobby.Participant participant : lobby.participants()) {
                // Every participant sharing the revoked profile is handled, not only the first
                // match.
                if (!profileId.equals(lobby.profileId(participant.playerId()))) continue;
                // A player who cannot be kicked mid-run is retired from the roster instead.
                if (!kickHostedPlayer(participant.playerId())
                        && lobby.phase() == MultiplayerLobby.Phase.STARTED) {
                    lobby.retireDisconnected(participant.playerId());
                }
            }
        }
        // The pending map is copied first because denyPendingJoin removes entries while this loop
        // runs.
        for (Map.Entry<String, PendingJoinRequest> entry : List.copyOf(pendingJoinRequests.entrySet())) {
            if (profileId.equals(entry.getValue().hello().profileId())) {
                denyPendingJoin(entry.getKey());
            }
        }
        lobbyDirty = true;
    }

    public void enforceDedicatedAddressBans() {
        for (MultiplayerHostConnections.Peer peer : hostConnections.peers()) {
            if (!dedicatedAccess.addressBanned(peer.remoteIpAddress)) continue;
            // Address bans on admitted players go through the full kick path; peers still waiting
            // for approval are simply dropped with their request.
            if (peer.playerId != null) {
                kickHostedPlayer(peer.playerId);
                continue;
            }
            pendingJoinRequests.remove(peer.connectionId);
            hostConnections.remove(peer);
        }
    }

    public void restoreDedicatedProfiles(
            java.util.Set<String> approvedProfileIds,
            Map<String, String> shapeNames
    ) {
        dedicatedApprovedProfiles.clear();
        dedicatedApprovedProfiles.addAll(approvedProfileIds);
        dedicatedSavedShapes = Map.copyOf(shapeNames);
    }

    public java.util.Set<String> dedicatedApprovedProfiles() {
        // A copy is returned so callers cannot change the approved set.
        return java.util.Set.copyOf(dedicatedApprovedProfiles);
    }

    public Map<PlayerId, String> dedicatedPlayerProfiles() {
        if (lobby == null) return Map.of();
        LinkedHashMap<PlayerId, String> profiles = new LinkedHashMap<>();
        for (MultiplayerLobby.Participant participant : lobby.activeParticipants()) {
            profiles.put(participant.playerId(), lobby.profileId(participant.playerId()));
        }
        // The result is an immutable copy of active participants' profiles.
        return Map.copyOf(profiles);
    }

    public boolean approvePendingJoin(String connectionId) {
        // When intake is not open, the approval is refused and all queued requests are discarded
        // rather than left waiting.
        if (hostConnections.admissionState() != ConnectionAdmissionGate.State.OPEN) {
            discardClosedIntakeRequests();
            return false;
        }
        // The request is removed before the peer lookup, so a failed approval never leaves a stale
        // entry to retry.
        PendingJoinRequest request = pendingJoinRequests.remove(connectionId);
        MultiplayerHostConnections.Peer peer = hostConnections.peers().stream()
                .filter(candidate -> candidate.connectionId.equals(connectionId))
                .findFirst()
                .orElse(null);
        // A peer that already has a player id was admitted by another path; approving it again is
        // refused.
        if (request == null || peer == null || peer.playerId != null) return false;
        peer.awaitingApproval = false;
        try {
            admitClientHello(peer, request.hello());
            // The profile is remembered as approved only after admission succeeds, and any
            // standing revocation for it is lifted.
            dedicatedApprovedProfiles.add(request.hello().profileId());
            dedicatedAccess.revoke(request.hello().profileId(), false);
        } catch (RuntimeException exception) {
            // Any admission failure rejects the peer and reports false, leaving the profile
            // unapproved.
            rejectPeer(peer, exception);
            return false;
        }
        return true;
    }

    public boolean denyPendingJoin(String connectionId) {
        PendingJoinRequest request = pendingJoinRequests.remove(connectionId);
        MultiplayerHostConnections.Peer peer = hostConnections.peers().stream()
                .filter(candidate -> candidate.connectionId.equals(connectionId))
                .findFirst()
                .orElse(null);
        // Denial reports false for unknown connections or peers already admitted, so it cannot
        // remove a playing client.
        if (request == null || peer == null || peer.playerId != null) return false;
        try {
            sendHostPacket(peer, HostPacketTelemetry.Family.CONTROL, codec.encode(
                    new MultiplayerSessionPacketCodec.ConnectionRejected(
                            MultiplayerSessionPacketCodec.RejectReason.LOBBY_CLOSED,
                            "Join request declined by the server administrator."
                    )));
            // Removal waits for the rejection packet to flush; if sending fails the peer is
            // dropped at once instead.
            hostConnections.removeAfterFlush(peer);
        } catch (RuntimeException exception) {
            hostConnections.remove(peer);
        }
        diagnose(request.hello().displayName() + " was denied by the dedicated server administrator");
        return true;
    }

    public boolean kickHostedPlayer(PlayerId playerId) {
        if (!dedicatedMode || lobby == null || playerId == null) return false;
        MultiplayerHostConnections.Peer peer = hostConnections.peers().stream()
                .filter(candidate -> playerId.equals(candidate.playerId))
                .findFirst()
                .orElse(null);
        if (peer == null) return false;
        try {
            sendHostPacket(peer, HostPacketTelemetry.Family.CONTROL, codec.encode(
                    new MultiplayerSessionPacketCodec.SessionEnded(
                            MultiplayerSessionPacketCodec.EndReason.KICKED)));
        } catch (RuntimeException ignored) {
            // The player is removed even if the notice cannot be sent.
        }
        // Kicking also drops the profile's saved approval, so the player must be approved again to
        // rejoin.
        dedicatedApprovedProfiles.remove(lobby.profileId(playerId));
        // The peer is removed after the kick notice flushes, then the lobby, campaign, roster and
        // vote state are updated in that order.
        hostConnections.removeAfterFlush(peer);
        lobby.disconnect(peer.connectionId);
        if (partyCampaign != null) partyCampaign.playerDisconnected(playerId);
        // Mid-run a kicked player is retired from the roster rather than left as a disconnected
        // slot.
        if (lobby.phase() == MultiplayerLobby.Phase.STARTED) lobby.retireDisconnected(playerId);
        sessionPolicy.clearRemovalVote(playerId);
        lobbyDirty = true;
        diagnose("P" + playerId.value() + " was kicked by the dedicated server administrator");
        return true;
    }

    public boolean replaceHostedPlayer(PlayerId playerId) {
        if (!dedicatedMode || lobby == null || playerId == null
                || lobby.phase() != MultiplayerLobby.Phase.STARTED) return false;
        if (lobby.participants().stream().noneMatch(participant -> playerId.equals(participant.playerId()))) {
            return false;
        }
        try {
            // The lobby decides whether the slot may be replaced; if it refuses, nothing else is
            // changed.
            lobby.authorizeReplacement(playerId);
        } catch (IllegalArgumentException | IllegalStateException ignored) {
            return false;
        }
        MultiplayerHostConnections.Peer peer = hostConnections.peers().stream()
                .filter(candidate -> playerId.equals(candidate.playerId))
                .findFirst()
                .orElse(null);
        // The slot is reserved even when the player has no live connection; only a connected peer
        // gets the notice and is removed.
        if (peer != null) {
            try {
                sendHostPacket(peer, HostPacketTelemetry.Family.CONTROL, codec.encode(
                        new MultiplayerSessionPacketCodec.SessionEnded(
                                MultiplayerSessionPacketCodec.EndReason.KICKED)));
            } catch (RuntimeException ignored) {
                // The slot is reserved even if the notice cannot be sent.
            }
            hostConnections.removeAfterFlush(peer);
            if (partyCampaign != null) partyCampaign.playerDisconnected(playerId);
        }
        sessionPolicy.clearRemovalVote(playerId);
        lobbyDirty = true;
        diagnose("P" + playerId.value() + " is reserved for an administrator-authorized replacement");
        return true;
    }

    public List<MultiplayerLobby.Participant> activatePreparedPlayersAtTransition() {
        if (!hostMode || lobby == null || runBootstrap == null) return List.of();
        List<MultiplayerLobby.Participant> activated = lobby.activateReadyStagedPlayers();
        if (activated.isEmpty()) return List.of();
        // partyCampaign is assumed non-null here whenever runBootstrap is set in host mode.
        activated.forEach(player -> partyCampaign.playerConnected(player.playerId()));
        // The bootstrap is rebuilt with the new active roster and sent only to active peers, so
        // staged players who have not entered do not receive it.
        runBootstrap = new MultiplayerSessionPacketCodec.RunBootstrap(
                runBootstrap.sessionId(),
                runBootstrap.runSeed(),
                activeLobbyMembers()
        );
        for (MultiplayerHostConnections.Peer peer : hostConnections.peers()) {
            if (peer.playerId != null && lobby.isActive(peer.playerId)) {
                sendHostPacket(peer, HostPacketTelemetry.Family.RECOVERY, codec.encode(runBootstrap));
            }
        }
        lobbyDirty = true;
        diagnose(activated.size() + " prepared player(s) will enter at this portal");
        return activated;
    }

    public void endHostedSession(MultiplayerSessionPacketCodec.EndReason reason) {
        if (!hostMode || runBootstrap == null) return;
        broadcast(codec.encode(new MultiplayerSessionPacketCodec.SessionEnded(reason)));
        hostConnections.closeAfterFlush();
        // The end notice is broadcast and queued for flushing before the network is closed, and
        // the reconnect context is cleared so no rejoin is attempted.
        closeNetwork();
        reconnectContext = null;
    }

    public String displayName(PlayerId playerId) {
        if (playerId == null) return text.apply("network.feedback.player");
        // Roster source order: the host's own lobby, then the last remote lobby snapshot, then the
        // run bootstrap; an unknown id falls back to "P" plus its number.
        List<MultiplayerSessionPacketCodec.LobbyMember> roster = hostMode && lobby != null
                ? currentLobbyMembers()
                : remoteLobby != null
                ? remoteLobby.members()
                : runBootstrap != null
                ? runBootstrap.members()
                : List.of();
        return roster.stream()
                .filter(member -> member.playerId().equals(playerId))
                .map(MultiplayerSessionPacketCodec.LobbyMember::displayName)
                .findFirst()
                .orElse("P" + playerId.value());
    }

    public void setAuthoritativeHostTick(long hostTick) {
        // Equal ticks are allowed but a smaller tick throws, so the authoritative tick is
        // non-decreasing; calling this outside host mode also throws.
        if (!hostMode || hostTick < authoritativeHostTick) {
            throw new IllegalArgumentException("host tick must advance monotonically");
        }
        authoritativeHostTick = hostTick;
    }

    public boolean playerConnected(PlayerId playerId) {
        if (playerId == null) return false;
        // In host mode a player counts as connected only if active in the lobby and marked
        // connected.
        if (hostMode && lobby != null) {
            return lobby.isActive(playerId) && lobby.participants().stream()
                    .anyMatch(player -> player.playerId().equals(playerId) && player.connected());
        }
        if (remoteLobby != null) {
            return remoteLobby.members().stream()
                    .anyMatch(player -> player.playerId().equals(playerId) && player.connected());
        }
        return runBootstrap != null
                && runBootstrap.members().stream()
                .anyMatch(player -> player.playerId().equals(playerId) && player.connected());
    }

    public List<RemovalVoteRow> removalVoteRows() {
        List<MultiplayerSessionPacketCodec.LobbyMember> members = currentLobbyMembers();
        List<RemovalVoteRow> rows = new ArrayList<>();
        for (MultiplayerSessionPacketCodec.LobbyMember member : members) {
            // Only disconnected members other than the local player can be voted on.
            if (member.connected() || member.playerId().equals(clientPlayerId)) continue;
            MultiplayerSessionPacketCodec.RosterVoteState state =
                    sessionPolicy.removalVoteState(member.playerId());
            rows.add(new RemovalVoteRow(
                    member.playerId(),
                    member.displayName(),
                    state == null ? 0 : state.approvals().size(),
                    state == null
                            ? Math.max(1, (int) members.stream()
                            .filter(MultiplayerSessionPacketCodec.LobbyMember::connected)
                            .count())
                            : state.required(),
                    state != null && state.approvals().contains(clientPlayerId)
            ));
        }
        return List.copyOf(rows);
    }

    public void toggleRemovalVote(PlayerId targetId) {
        // Only a connected local player in a multiplayer run may vote.
        if (!multiplayerRun || targetId == null || clientPlayerId == null
                || !playerConnected(clientPlayerId)) return;
        MultiplayerSessionPacketCodec.RosterVoteState state =
                sessionPolicy.removalVoteState(targetId);
        // Toggling approves when no vote exists or the local player has not yet approved,
        // otherwise it withdraws approval.
        boolean approve = state == null || !state.approvals().contains(clientPlayerId);
        MultiplayerSessionPacketCodec.RosterRemovalVote vote =
                new MultiplayerSessionPacketCodec.RosterRemovalVote(clientPlayerId, targetId, approve);
        if (hostMode) castRosterRemovalVote(vote);
        else if (client != null) client.send(0L, codec.encode(vote));
    }

    public void startProgressionSavePoint(long eventId) {
        if (!hostAuthority()) return;
        PlayerId authority = hostPolicyActor();
        if (authority == null) return;
        MultiplayerSessionPolicy.ProgressionTransition transition =
                sessionPolicy.openProgressionSave(eventId, authority);
        if (transition == null) return;
        // A pause state, if the transition carries one, is broadcast before the save point so
        // clients pause first.
        if (transition.pauseState() != null) broadcast(codec.encode(transition.pauseState()));
        broadcast(codec.encode(transition.savePoint()));
        diagnose("Progression save point " + eventId + " opened for the party");
    }

    public long consumeProgressionSavePoint() {
        return sessionPolicy.consumeProgressionSavePoint();
    }

    public void completeProgressionSave(long eventId) {
        // Completion is sent only for the currently open checkpoint; ids below 1 or for any other
        // event are ignored.
        if (eventId < 1 || eventId != sessionPolicy.progressionSaveCheckpoint()
                || clientPlayerId == null) return;
        MultiplayerSessionPacketCodec.ProgressionSaveComplete complete =
                new MultiplayerSessionPacketCodec.ProgressionSaveComplete(clientPlayerId, eventId);
        if (hostMode) recordProgressionSaveComplete(complete);
        else if (client != null) client.send(0L, codec.encode(complete));
    }

    public long acknowledgedSequence(PlayerId playerId) {
        return acknowledgedCommands.getOrDefault(playerId, 0L);
    }

    public long lastReplicaDashRequestSequence() {
        return lastReplicaDashRequestSequence;
    }

    public void acknowledgeRemoteCommand(
            PlayerCommandFrame frame,
            PlayerCommandBuffer.Submission submission
    ) {
        // Acknowledgements are host-only; a null frame or submission is a caller error rather than
        // a silent no-op.
        if (!hostMode || frame == null || submission == null) {
            throw new IllegalArgumentException("host command acknowledgement is required");
        }
        if (submission == PlayerCommandBuffer.Submission.ACCEPTED
                || submission == PlayerCommandBuffer.Submission.REPLACED_OLDER_SEQUENCE) {
            // Only accepted or replacing submissions advance the acknowledgement, and merge with
            // Math::max keeps it from moving backwards when an older frame arrives late.
            acknowledgedCommands.merge(frame.playerId(), frame.sequence(), Math::max);
        }
    }

    public boolean stageReplicaPressedActions(long pressedActions) {
        // While the admin overlay is open no gameplay input is staged, including an empty mask.
        if (adminOverlay.open()) return false;
        // An empty mask is reported as accepted without touching any pending state, so callers can
        // pass every frame's mask unconditionally.
        if (pressedActions == 0L) return true;
        // Bit 17 of the pressed-action mask is the dash action; the same index is passed to
        // PlayerCommandFrame.setAction below, so the two must stay in step.
        boolean dash = (pressedActions & (1L << 17)) != 0L;
        if (!replicaReady() || sessionPolicy.paused()
                || !replicaActionsAllowed(pressedActions)) {
            if (dash) {
                diagnose("Dash input rejected before send: "
                        + (!replicaReady() ? "replica is not ready"
                        : sessionPolicy.paused() ? "session is paused"
                        : "action is not allowed"));
            }
            return false;
        }
        // Pressed actions accumulate with OR until consumed, so two presses of the same action
        // before a send collapse into one bit.
        pendingReplicaPressedActions |= pressedActions;
        if (dash) {
            unacknowledgedReplicaPressedActions =
                    PlayerCommandFrame.setAction(unacknowledgedReplicaPressedActions, 17);
            // A new dash request restarts acknowledgement tracking: both sequences drop to zero so
            // an acknowledgement for an earlier dash is not taken as covering this one.
            replicaPressedAcknowledgementSequence = 0L;
            lastReplicaDashRequestSequence = 0L;
            diagnose("Dash input queued for authority");
        }
        // Prediction keeps its own copy of the pressed bits so local prediction and the outgoing
        // command can be consumed independently.
        pendingReplicaPredictionActions |= pressedActions;
        return true;
    }

    public void sendLocalCommand(PlayerCommandFrame frame) {
        // Frames for any player other than this client are refused, so a replica can only send its
        // own commands.
        if (!replicaReady() || frame == null || !frame.playerId().equals(clientPlayerId)) {
            throw new IllegalStateException("connected replica command is required");
        }
        // The packet is stamped with the tick of the latest buffered world snapshot, not the host
        // tick.
        client.send(dynamicBuffer.current().tick(), commandPackets.encode(frame));
    }

}
