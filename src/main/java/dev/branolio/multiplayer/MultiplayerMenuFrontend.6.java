package dev.branolio.multiplayer;

import dev.branolio.simulation.AuthoritativeClientWorldState;
import dev.branolio.simulation.AuthoritativeSnapshotEnvelope;
import dev.branolio.simulation.AuthoritativeSnapshotPacketCodec;
import dev.branolio.simulation.DynamicSnapshotBuffer;
import dev.branolio.simulation.DynamicWorldDeltaCodec;
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.DynamicWorldSnapshotAcceptance;
import dev.branolio.simulation.DynamicWorldSnapshotCodec;
import dev.branolio.simulation.InitialWorldSnapshot;
import dev.branolio.simulation.InitialWorldSnapshotAcceptance;
import dev.branolio.simulation.InitialWorldSnapshotCodec;
import dev.branolio.simulation.MultiplayerLobby;
import dev.branolio.simulation.MultiplayerSessionPacketCodec;
import dev.branolio.simulation.MultiplayerSessionPolicy;
import dev.branolio.simulation.NativeAudioCue;
import dev.branolio.simulation.NativeAudioCueBatch;
import dev.branolio.simulation.NativeAudioCuePacketCodec;
import dev.branolio.simulation.NativePresentationEvent;
import dev.branolio.simulation.NativePresentationEventBatch;
import dev.branolio.simulation.NativePresentationEventPacketCodec;
import dev.branolio.simulation.PartyCampaignSession;
import dev.branolio.simulation.PlayerBuildSnapshot;
import dev.branolio.simulation.PlayerBuildSnapshotPacketCodec;
import dev.branolio.simulation.PlayerId;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

public final class MultiplayerMenuFrontend implements AutoCloseable {
    public enum ConnectionState {
        IDLE, CONNECTING, HANDSHAKING, SYNCHRONIZING, CONNECTED, RECONNECTING, FAILED
    }

    private static final class UiConnectionFailure extends SecurityException {
        final String messageKey;

        UiConnectionFailure(String messageKey, String detail) {
            super(detail);
            this.messageKey = messageKey;
        }
    }

    private record ReconnectContext(
            String host, int port, String admissionToken, String build, String content,
            String profileId, long sessionId, PlayerId playerId, String token
    ) {}

    public enum UiCue {BUTTON, COUNTDOWN, START}

    public enum Action {NONE, SHOW_CONNECT, SHOW_LOBBY, START_HOST, CLIENT_DISCONNECTED, CLIENT_RECONNECTED, CLOSE}

    private Function<String, String> text = MultiplayerUiText::text;

    private final MultiplayerSessionPacketCodec codec = new MultiplayerSessionPacketCodec();
    private final AuthoritativeSnapshotPacketCodec snapshotPackets = new AuthoritativeSnapshotPacketCodec();
    private final InitialWorldSnapshotCodec worldSnapshots = new InitialWorldSnapshotCodec();
    private final DynamicWorldSnapshotCodec dynamicSnapshots = new DynamicWorldSnapshotCodec();
    private final DynamicWorldDeltaCodec dynamicDeltas = new DynamicWorldDeltaCodec();
    private final AuthoritativeClientWorldState authoritativeClientState = new AuthoritativeClientWorldState();
    private final PlayerBuildSnapshotPacketCodec buildSnapshotPackets = new PlayerBuildSnapshotPacketCodec();
    private final NativePresentationEventPacketCodec presentationEventPackets =
            new NativePresentationEventPacketCodec();
    private final NativeAudioCuePacketCodec audioCuePackets = new NativeAudioCuePacketCodec();
    private final int expectedTileSize;
    private final Set<String> allowedBiomes;
    private final MultiplayerHostConnections hostConnections = new MultiplayerHostConnections();
    private final HostPacketTelemetry hostPacketTelemetry = new HostPacketTelemetry();
    private final ArrayDeque<NativePresentationEvent> receivedPresentationEvents = new ArrayDeque<>();
    private final ArrayDeque<NativeAudioCue> receivedAudioCues = new ArrayDeque<>();
    private final ArrayDeque<MultiplayerSessionPacketCodec.WorldTransitionState> receivedWorldTransitions = new ArrayDeque<>();
    private final Map<String, PendingJoinRequest> pendingJoinRequests = new LinkedHashMap<>();
    private final MultiplayerSessionPolicy sessionPolicy = new MultiplayerSessionPolicy();
    private Consumer<String> adminAnnouncement = message -> {};

    private final MultiplayerAdminOverlay adminOverlay = new MultiplayerAdminOverlay(this::requestAdministration,
            this::administrationConnected);
    private long adminSequence;
    private volatile AdminProtocol.Response adminResponse;
    private String status = "";
    private String build = "";
    private String content = "";
    private MultiplayerLobby lobby;
    private PartyCampaignSession partyCampaign;
    private MultiplayerSessionPacketCodec.LobbySnapshot remoteLobby;
    private MultiplayerSessionPacketCodec.RunBootstrap runBootstrap;
    private InitialWorldSnapshot initialWorld;
    private PlayerBuildSnapshot replicaBuildSnapshot;
    private DynamicWorldSnapshotAcceptance dynamicAcceptance;
    private DynamicSnapshotBuffer dynamicBuffer = new DynamicSnapshotBuffer();
    private long replicaPayloadBytes;
    private long replicaLastTick;
    private long replicaPresentationBatchCount;
    private long replicaPresentationEventCount;
    private long replicaAudioBatchCount;
    private long replicaAudioCueCount;
    private long clientLastPacketNanos;
    private boolean awaitingReplicaCheckpoint;
    private boolean awaitingResumeSnapshot;
    private boolean reconnectCatchupTopologyExpected;
    private long resumeSnapshotBaseTick = -1;
    private PlayerId clientPlayerId;
    private HostPort activeClientTarget;
    private boolean reconnectHandshakePending;
    private ConnectionState connectionState = ConnectionState.IDLE;
    private ReconnectContext reconnectContext;
    private boolean hostMode;
    private boolean lobbyDirty;
    private boolean multiplayerRun;
    private boolean clientDisconnected;
    private boolean reconnecting;
    private int startCountdown;
    private long authoritativeHostTick;
    private long replicaPresentationSequence;
    private long replicaAudioSequence;
    private long replicaWorldTransitionSequence;
    private boolean dedicatedMode;
    private int dedicatedMinimumPlayers = 1;
    private String disconnectReason = "";
    private Action pendingAction = Action.NONE;

    private void handleClientPacket(byte[] packet) {
        // Announcements and admin replies are handled before the run checks below, so they are
        // taken in any connection state, even before a run bootstrap arrives.
        if (AdminProtocol.isAnnouncement(packet)) {
            clientLastPacketNanos = System.nanoTime();
            String message = AdminProtocol.announcement(packet).message();
            adminOverlay.announcement(message);
            adminAnnouncement.accept(message);
            return;
        }
        if (AdminProtocol.recognizes(packet)) {
            clientLastPacketNanos = System.nanoTime();
            AdminProtocol.Response response = AdminProtocol.response(packet);
            // Responses numbered above the last issued request are dropped, and so are responses
            // older than the one already held, so an out-of-order reply never replaces a newer
            // one.
            if (response.sequence() > adminSequence
                    || (adminResponse != null && response.sequence() < adminResponse.sequence())) return;
            adminResponse = response;
            adminOverlay.accept(response);
            return;
        }
        // Every other packet also counts as liveness, including ones rejected further down,
        // because the stamp is written before any check.
        clientLastPacketNanos = System.nanoTime();
        if (audioCuePackets.recognizes(packet)) {
            NativeAudioCueBatch cueBatch = audioCuePackets.decode(packet);
            // A cue batch must belong to the current run, must carry a strictly higher sequence
            // than the last one, and must not be more than 120 ticks past the newest replica tick.
            // A repeat or a stale batch fails the connection rather than being skipped.
            if (runBootstrap == null
                    || initialWorld == null
                    || cueBatch.sessionId() != runBootstrap.sessionId()
                    || cueBatch.sequence() <= replicaAudioSequence
                    || cueBatch.tick() > replicaLastTick + 120) {
                throw new SecurityException("invalid native audio cue batch");
            }
            replicaAudioSequence = cueBatch.sequence();
            replicaAudioBatchCount++;
            replicaAudioCueCount += cueBatch.cues().size();
            for (NativeAudioCue cue : cueBatch.cues()) {
                while (receivedAudioCues.size() >= 64) receivedAudioCues.pollFirst();
                receivedAudioCues.addLast(cue);
            }
            replicaPayloadBytes += packet.length;
            return;
        }
        if (presentationEventPackets.recognizes(packet)) {
            NativePresentationEventBatch batch = presentationEventPackets.decode(packet);
            // This uses the same rules as audio batches, with a separate sequence, so the two
            // streams are ordered independently of each other.
            if (runBootstrap == null
                    || initialWorld == null
                    || batch.sessionId() != runBootstrap.sessionId()
                    || batch.sequence() <= replicaPresentationSequence
                    || batch.tick() > replicaLastTick + 120) {
                throw new SecurityException("invalid native presentation event batch");
            }
            replicaPresentationSequence = batch.sequence();
            replicaPresentationBatchCount++;
            replicaPresentationEventCount += batch.events().size();
            for (NativePresentationEvent event : batch.events()) {
                while (receivedPresentationEvents.size() >= 256) receivedPresentationEvents.pollFirst();
                receivedPresentationEvents.addLast(event);
            }
            replicaPayloadBytes += packet.length;
            return;
        }
        if (buildSnapshotPackets.recognizes(packet)) {
            PlayerBuildSnapshot snapshot = buildSnapshotPackets.decode(packet);
            // A build snapshot is accepted only for this client's own player in the current
            // session. A revision equal to the held one is accepted, so a resend of the same
            // revision passes, and only a lower revision is refused.
            if (runBootstrap == null || clientPlayerId == null
                    || snapshot.sessionId() != runBootstrap.sessionId()
                    || !snapshot.playerId().equals(clientPlayerId)
                    || replicaBuildSnapshot != null && snapshot.revision() < replicaBuildSnapshot.revision()) {
                throw new SecurityException("owner build snapshot identity mismatch");
            }
            replicaBuildSnapshot = snapshot;
            return;
        }
        if (snapshotPackets.recognizes(packet)) {
            AuthoritativeSnapshotEnvelope envelope = snapshotPackets.decode(packet);
            byte[] payload = envelope.payload();
            if (worldSnapshots.recognizes(payload)) {
                InitialWorldSnapshot snapshot = worldSnapshots.decode(payload);
                // The snapshot is validated against the bootstrap, tile size and biome set before
                // the envelope is compared. The envelope must then carry tick 0 and a state hash
                // that matches the snapshot's topology.
                InitialWorldSnapshotAcceptance.requireAccepted(snapshot, runBootstrap, expectedTileSize, allowedBiomes);
                if (envelope.sessionId() != snapshot.sessionId()
                        || envelope.tick() != 0 || envelope.stateHash() != topologyHash(snapshot)) {
                    throw new IllegalArgumentException("initial world envelope integrity check failed");
                }
                // The same seed, depth and biome as the world already held means the host re-sent
                // the topology. That is allowed once after a resumed welcome, and the flag is
                // cleared on any topology accept, so a second replay fails.
                boolean topologyReplay = initialWorld != null
                        && initialWorld.mapSeed() == snapshot.mapSeed()
                        && initialWorld.depth() == snapshot.depth()
                        && initialWorld.biomeId().equals(snapshot.biomeId());
                if (topologyReplay && !reconnectCatchupTopologyExpected)
                    throw new IllegalArgumentException("world topology replayed");
                reconnectCatchupTopologyExpected = false;
                initialWorld = snapshot;
                // A new topology discards all dynamic state, meaning the acceptance rules, the
                // seeded client state and the buffered snapshots. Deltas built on the old world
                // therefore cannot apply.
                dynamicAcceptance = new DynamicWorldSnapshotAcceptance(runBootstrap, snapshot);
                authoritativeClientState.clear();
                dynamicBuffer = new DynamicSnapshotBuffer();
                resetReplicaInputForTopology();
                awaitingReplicaCheckpoint = false;
                status = text.apply("network.loadingPlayers");
                return;
            }
            if (dynamicSnapshots.recognizes(payload)) {
                // Dynamic payloads need an acceptance object, and only a topology snapshot creates
                // one, so a dynamic packet that arrives first breaks the connection.
                if (dynamicAcceptance == null) {
                    throw new IllegalArgumentException("dynamic state arrived before initial world");
                }
                DynamicWorldSnapshot snapshot = dynamicSnapshots.decode(payload);
                dynamicAcceptance.acceptCheckpoint(envelope, snapshot);
                // A full checkpoint reseeds the delta base and clears the wait set by
                // requestReplicaCheckpoint, which lets deltas flow again.
                authoritativeClientState.seed(snapshot);
                awaitingReplicaCheckpoint = false;
                recordReplicaPayload(false, payload.length, snapshot.tick());
                acceptClientDynamic(snapshot);
                return;
            }
            if (dynamicDeltas.recognizes(payload)) {
                if (dynamicAcceptance == null) {
                    throw new IllegalArgumentException("dynamic delta arrived before initial world");
                }
                // While a checkpoint is outstanding, deltas are dropped without error, because
                // their base state is not trusted.
                if (awaitingReplicaCheckpoint) return;
                try {
                    DynamicWorldSnapshot snapshot = authoritativeClientState.apply(dynamicDeltas.decode(payload));
                    dynamicAcceptance.accept(envelope, snapshot);
                    recordReplicaPayload(true, payload.length, snapshot.tick());
                    acceptClientDynamic(snapshot);
                } catch (IllegalArgumentException checkpointRequired) {
                    requestReplicaCheckpoint();
                }
                return;
            }
            throw new IllegalArgumentException("unknown authoritative snapshot payload");
        }
        MultiplayerSessionPacketCodec.Message message = codec.decode(packet);
        if (message instanceof MultiplayerSessionPacketCodec.Heartbeat heartbeat) {
            handleClientHeartbeat(heartbeat);
        } else if (message instanceof MultiplayerSessionPacketCodec.ConnectionRejected rejected) {
            connectionState = ConnectionState.FAILED;
            String key = rejectionKey(rejected.reason());
            String detail = rejected.detail().isBlank() ? rejectionLabel(rejected.reason())
                    : rejected.detail();
            // A rejection during a reconnect handshake means the stored lease is no longer
            // honoured. The lease and context are both cleared so the next Join starts a fresh
            // admission instead of retrying the dead token.
            if (reconnectHandshakePending) {
                clearReconnectLease();
                reconnectContext = null;
                reconnectHandshakePending = false;
                key = "network.feedback.leaseExpired";
                detail += ". The saved reconnect lease expired; retry Join to request a new slot";
            }
            throw new UiConnectionFailure(key, detail);
        } else if (message instanceof MultiplayerSessionPacketCodec.ServerWelcome welcome) {
            // A reconnect attempt that the host answered with a fresh slot goes back to the lobby.
            boolean freshSlotAfterReconnect = reconnectHandshakePending && !welcome.resumed();
            // The reconnect context is built from the endpoint that was dialled. Without one there
            // is nothing to persist for a later reconnect, so the welcome is refused.
            if (activeClientTarget == null) {
                throw new IllegalStateException("accepted connection has no endpoint identity");
            }
            clientPlayerId = welcome.playerId();
            reconnectContext = new ReconnectContext(activeClientTarget.host(), activeClientTarget.port(),
                    activeClientTarget.admissionToken(), build,
                    content, selectedProfile().id().toString(), welcome.sessionId(),
                    welcome.playerId(), welcome.reconnectToken());
            status = ui(welcome.resumed() ? "network.feedback.welcomeBack"
                            : "network.feedback.welcome",
                    clientPlayerId.value());
            persistReconnectLease();
            // A resumed session must still receive its catch-up world before it counts as
            // connected, while a fresh slot is connected at once.
            connectionState = welcome.resumed() ? ConnectionState.SYNCHRONIZING : ConnectionState.CONNECTED;
            reconnecting = false;
            reconnectHandshakePending = false;
            clientDisconnected = false;
            disconnectReason = "";
            if (welcome.resumed()) {
                reconnectCatchupTopologyExpected = true;
                // On resume, the tick of the last buffered snapshot, if any, becomes the base for
                // the catch-up. With nothing buffered, no resume snapshot is awaited and the base
                // stays at -1.
                DynamicWorldSnapshot current = dynamicBuffer.current();
                awaitingResumeSnapshot = current != null;
                resumeSnapshotBaseTick = current == null ? -1L : current.tick();
                pendingAction = Action.CLIENT_RECONNECTED;
            } else if (freshSlotAfterReconnect) {
                pendingAction = Action.SHOW_LOBBY;
            }
        } else if (message instanceof MultiplayerSessionPacketCodec.LobbySnapshot snapshot) {
            // The countdown cue plays only when the value changes, so repeated lobby snapshots at
            // the same count stay silent. A drop to zero before the start is reported as a cancel.
            int previousCountdown = remoteLobby == null ? 0 : remoteLobby.countdown();
            remoteLobby = snapshot;
            if (snapshot.countdown() > 0) {
                status = ui("network.feedback.starting", snapshot.countdown());
                if (snapshot.countdown() != previousCountdown) cue(UiCue.COUNTDOWN);
            } else if (previousCountdown > 0 && !snapshot.started()) {
                status = text.apply("network.feedback.countdownCanceled");
            }
        } else if (message instanceof MultiplayerSessionPacketCodec.RunBootstrap bootstrap) {
            runBootstrap = bootstrap;
            multiplayerRun = true;
            connectionState = ConnectionState.SYNCHRONIZING;
            cue(UiCue.START);
            status = text.apply("network.loadingWorld");
        } else if (message instanceof MultiplayerSessionPacketCodec.PauseRequest request) {
            sessionPolicy.requestPause(request.playerId());
        } else if (message instanceof MultiplayerSessionPacketCodec.PauseState state) {
            applyReplicaPauseState(state);
        } else if (message instanceof MultiplayerSessionPacketCodec.RosterVoteState vote) {
            if (vote.removed()) {
                sessionPolicy.applyRemovalVoteState(vote);
                diagnose(displayName(vote.targetId()) + " was removed from the session by unanimous vote");
            } else {
                sessionPolicy.applyRemovalVoteState(vote);
            }
        } else if (message instanceof MultiplayerSessionPacketCodec.ProgressionSavePoint save) {
            if (runBootstrap == null) {
                throw new SecurityException("progression save point arrived before run bootstrap");
            }
            sessionPolicy.applyProgressionSavePoint(save);
            diagnose("Host opened progression save point " + save.checkpointId());
        } else if (message instanceof MultiplayerSessionPacketCodec.ProgressionSaveComplete) {
            // The host never sends this message, so receiving it here is treated as a protocol
            // violation.
            throw new SecurityException("only clients publish save completion");
        } else if (message instanceof MultiplayerSessionPacketCodec.WorldTransitionState transition) {
            if (runBootstrap == null || transition.sequence() <= replicaWorldTransitionSequence) {
                throw new SecurityException("invalid world transition state");
            }
            replicaWorldTransitionSequence = transition.sequence();
            while (receivedWorldTransitions.size() >= 8) receivedWorldTransitions.pollFirst();
            receivedWorldTransitions.addLast(transition);
        } else if (message instanceof MultiplayerSessionPacketCodec.SessionEnded ended) {
            // The lease is cleared before the network is closed so that a session the host ended
            // cannot be resumed with the old token.
            clearReconnectLease();
            closeNetwork();
            reconnectContext = null;
            // The switch has no default branch, so adding a SessionEnded reason without a case
            // here stops it compiling.
            status = text.apply(switch (ended.reason()) {
                case HOST_RETURNED_TO_MENU -> "network.feedback.endedRun";
                case HOST_SHUTDOWN -> "network.feedback.endedSession";
                case KICKED -> "network.feedback.kicked";
            });
            pendingAction = Action.SHOW_CONNECT;
        }
    }

    /**
     * The minimum player count is sent as 1 unless in dedicated mode.
     */
    private void broadcastLobby() {
        MultiplayerSessionPacketCodec.LobbySnapshot snapshot = new MultiplayerSessionPacketCodec.LobbySnapshot(
                lobby.sessionId(),
                lobby.participants().stream()
                        .map(participant -> new MultiplayerSessionPacketCodec.LobbyMember(
                                participant.playerId(), participant.displayName(), participant.shapeId(),
                                participant.ready(), participant.connected()))
                        .toList(),
                lobby.phase() == MultiplayerLobby.Phase.STARTED,
                startCountdown,
                dedicatedMode ? dedicatedMinimumPlayers : 1);
        broadcast(codec.encode(snapshot));
        // The dirty flag is cleared only after the send loop, which may itself set it again
        // through disconnectPeer. Such a change made during the broadcast is then lost until the
        // next mutation.
        lobbyDirty = false;
    }

    private void broadcast(byte[] packet) {
        broadcast(HostPacketTelemetry.Family.CONTROL, packet);
    }

    private void broadcast(HostPacketTelemetry.Family family, byte[] packet) {
        int delivered = 0;
        for (MultiplayerHostConnections.Peer peer : hostConnections.peers()) {
            // Peers that have not been given a player id yet, because they are still joining,
            // never receive broadcasts.
            if (peer.playerId == null) continue;
            try {
                peer.transport.send(0L, packet);
                delivered++;
            } catch (RuntimeException exception) {
                disconnectPeer(peer);
            }
        }
        hostPacketTelemetry.record(family, authoritativeHostTick, packet.length, delivered);
    }

    private void sendHostPacket(
            MultiplayerHostConnections.Peer peer,
            HostPacketTelemetry.Family family,
            byte[] packet
    ) {
        // Unlike broadcast, a send failure here propagates to the caller, and the peer is not
        // disconnected.
        peer.transport.send(0L, packet);
        hostPacketTelemetry.record(family, authoritativeHostTick, packet.length, 1);
    }

    private void disconnectPeer(MultiplayerHostConnections.Peer peer) {
        // Teardown order: forget the join request, drop the transport, then mark the player
        // disconnected in the lobby and the campaign. Votes are refreshed afterwards, and the save
        // barrier is rechecked because the leaving player may have been the last one it was
        // waiting for.
        pendingJoinRequests.remove(peer.connectionId);
        hostConnections.remove(peer);
        if (peer.playerId != null && lobby != null) lobby.disconnect(peer.connectionId);
        if (peer.playerId != null && partyCampaign != null) partyCampaign.playerDisconnected(peer.playerId);
        lobbyDirty = true;
        refreshRosterRemovalVotes();
        finishProgressionSaveBarrierIfReady();
    }

    private void castRosterRemovalVote(MultiplayerSessionPacketCodec.RosterRemovalVote vote) {
        MultiplayerSessionPacketCodec.RosterVoteState state =
                sessionPolicy.castRemovalVote(vote, lobby.participants());
        publishRosterVote(state);
    }

    private void refreshRosterRemovalVotes() {
        // Removal votes are only re-evaluated on the host once the run has started. Lobby-phase
        // disconnects do not trigger removals.
        if (!hostMode || lobby == null || lobby.phase() != MultiplayerLobby.Phase.STARTED) return;
        for (MultiplayerSessionPacketCodec.RosterVoteState state :
                sessionPolicy.refreshRemovalVotes(lobby.participants())) publishRosterVote(state);
    }

    private void publishRosterVote(MultiplayerSessionPacketCodec.RosterVoteState state) {
        if (state.removed()) {
            // The removed player is retired from the lobby and their vote cleared before the state
            // is broadcast. Clients then see the removal only after the host roster reflects it.
            String removedName = lobby.retireDisconnected(state.targetId()).displayName();
            sessionPolicy.clearRemovalVote(state.targetId());
            lobbyDirty = true;
            diagnose(removedName + " was removed from the session by unanimous vote");
        }
        broadcast(codec.encode(state));
    }

    private void recordProgressionSaveComplete(MultiplayerSessionPacketCodec.ProgressionSaveComplete complete) {
        // A non-null result means every required player has saved. The returned pause state is
        // broadcast to unlock play.
        MultiplayerSessionPacketCodec.PauseState unlock = sessionPolicy.completeProgressionSave(
                complete, lobby.participants(), hostPolicyActor());
        diagnose(displayName(complete.playerId()) + " completed progression save "
                + complete.checkpointId());
        if (unlock != null) {
            broadcast(codec.encode(unlock));
            diagnose("Every connected player completed the progression save");
        }
    }

    private void finishProgressionSaveBarrierIfReady() {
        PlayerId hostId = hostPolicyActor();
        // Without a lobby or a host actor there is no barrier to finish.
        if (lobby == null || hostId == null) return;
        MultiplayerSessionPacketCodec.PauseState unlock =
                sessionPolicy.refreshProgressionSave(lobby.participants(), hostId);
        if (unlock != null) {
            broadcast(codec.encode(unlock));
            diagnose("Every connected player completed the progression save");
        }
    }

}
