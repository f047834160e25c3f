package dev.branolio.multiplayer;

import dev.branolio.simulation.AuthoritativeClientWorldState;
import dev.branolio.simulation.AuthoritativeSnapshotEnvelope;
import dev.branolio.simulation.AuthoritativeSnapshotPacketCodec;
import dev.branolio.simulation.DynamicSnapshotBuffer;
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.DynamicWorldSnapshotAcceptance;
import dev.branolio.simulation.DynamicWorldSnapshotCodec;
import dev.branolio.simulation.InitialWorldSnapshot;
import dev.branolio.simulation.InitialWorldSnapshotCodec;
import dev.branolio.simulation.LobbyPasswordProof;
import dev.branolio.simulation.MultiplayerLobby;
import dev.branolio.simulation.MultiplayerSessionPacketCodec;
import dev.branolio.simulation.MultiplayerSessionPolicy;
import dev.branolio.simulation.PacketTransport;
import dev.branolio.simulation.PartyCampaignSession;
import dev.branolio.simulation.PlayerBuildSnapshot;
import dev.branolio.simulation.PlayerBuildSnapshotPacketCodec;
import dev.branolio.simulation.PlayerCommandFrame;
import dev.branolio.simulation.PlayerId;
import dev.branolio.simulation.PlayerIdentityProof;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class MultiplayerMenuFrontend implements AutoCloseable {
    private final PlayerProfileCatalog catalog = new PlayerProfileCatalog();
    private final MultiplayerMenuRenderer renderer = new MultiplayerMenuRenderer();
    private Function<String, String> text = MultiplayerUiText::text;
    private static final int MAX_NETWORK_DIAGNOSTICS = 64;

    private final MultiplayerSessionPacketCodec codec = new MultiplayerSessionPacketCodec();
    private final AuthoritativeSnapshotPacketCodec snapshotPackets = new AuthoritativeSnapshotPacketCodec();
    private final InitialWorldSnapshotCodec worldSnapshots = new InitialWorldSnapshotCodec();
    private final DynamicWorldSnapshotCodec dynamicSnapshots = new DynamicWorldSnapshotCodec();
    private final AuthoritativeClientWorldState authoritativeClientState = new AuthoritativeClientWorldState();
    private final PlayerBuildSnapshotPacketCodec buildSnapshotPackets = new PlayerBuildSnapshotPacketCodec();
    private final MultiplayerHostConnections hostConnections = new MultiplayerHostConnections();
    private final ArrayDeque<UiCue> uiCues = new ArrayDeque<>();
    private final ArrayDeque<String> networkDiagnostics = new ArrayDeque<>();
    private final Map<PlayerId, PlayerBuildSnapshot> publishedBuildSnapshots = new HashMap<>();
    private final MultiplayerSessionPolicy sessionPolicy = new MultiplayerSessionPolicy();
    private final SnapshotRecoveryScheduler snapshotRecovery = new SnapshotRecoveryScheduler();
    private PlayerProfileCatalog.State profiles = new PlayerProfileCatalog.State(List.of(), null);

    private String draft = "";
    private String address = "";
    private String joinCodeInput = "";
    private String password = "";
    private String hostPort = "";
    private String status = "";
    private String build = "";
    private String content = "";
    private JoinInputMode joinInputMode = JoinInputMode.CODE;
    private int inputAnchor;
    private int inputCaret;
    private boolean selectingInput;
    private boolean passwordFocused;
    private boolean hostPortFocused;
    private MultiplayerLobby lobby;
    private PartyCampaignSession partyCampaign;
    private MultiplayerSessionPacketCodec.LobbySnapshot remoteLobby;
    private MultiplayerSessionPacketCodec.RunBootstrap runBootstrap;
    private InitialWorldSnapshot initialWorld;
    private MultiplayerSessionPacketCodec.WorldTransitionState hostWorldTransition;
    private PlayerCommandFrame replicaMovementIntent;
    private DynamicSnapshotBuffer dynamicBuffer = new DynamicSnapshotBuffer();
    private long replicaSnapshotCount;
    private long replicaDeltaCount;
    private long replicaPayloadBytes;
    private long replicaLastReceiveNanos;
    private long replicaPreviousReceiveNanos;
    private long replicaInterpolationNanos = 100_000_000L;
    private long replicaLastTick;
    private boolean awaitingReplicaCheckpoint;
    private boolean awaitingResumeSnapshot;
    private boolean replicaInputSuspendedForAuthorityStall;
    private long resumeSnapshotBaseTick = -1L;
    private PacketTransport client;
    private PlayerId clientPlayerId;
    private ConnectionState connectionState = ConnectionState.IDLE;
    private boolean hostMode;
    private boolean lobbyDirty;
    private boolean joinCodeRevealed;
    private int startCountdown;
    private long nextCountdownNanos;
    private long replicaCommandSequence;
    private long replicaResyncSequence;
    private long pendingReplicaPressedActions;
    private long unacknowledgedReplicaPressedActions;
    private long replicaPressedAcknowledgementSequence;
    private long lastReplicaDashRequestSequence;
    private long pendingReplicaPredictionActions;
    private long replicaLastCommandSendNanos;
    private long replicaLastCommandTargetTick = -1L;
    private long replicaLastPressedTargetTick = -1L;
    private boolean dedicatedMode;
    private int dedicatedMinimumPlayers = 1;
    private long dedicatedRunSeed;

    private void acceptClientDynamic(DynamicWorldSnapshot dynamic) {
        dynamicBuffer.push(dynamic);
        if (replicaInputSuspendedForAuthorityStall) {
            replicaInputSuspendedForAuthorityStall = false;
            diagnose("Authoritative snapshots resumed at tick " + dynamic.tick());
        }
        // Despite the name, this is the newest tick a command may target: eight ticks past the
        // snapshot's tick, so a snapshot at tick 200 caps targets at 208.
        long oldest = dynamic.tick() + 8L;
        if (replicaLastCommandTargetTick > oldest) {
            // Pull the command horizon back inside the authority window.
            diagnose("Replica command horizon rebased from tick "
                    + replicaLastCommandTargetTick + " to authority window ending at " + oldest);
            replicaLastCommandTargetTick = oldest;
            // Clearing the pressed target forces the next pressed action to pick a fresh tick
            // inside the rebased window.
            replicaLastPressedTargetTick = -1L;
        }
        // Raising the sequence to the host's acknowledged value keeps new commands numbered after
        // ones the host has already consumed; it never lowers the local count.
        if (clientPlayerId != null) dynamic.players().stream()
                .filter(player -> player.playerId().equals(clientPlayerId)).findFirst()
                .ifPresent(player -> replicaCommandSequence = Math.max(
                        replicaCommandSequence, player.acknowledgedCommandSequence()));
        // Resume handling waits for a snapshot whose tick moved past the one held at resume time,
        // so a stale repeat of the paused state does not release it.
        if (awaitingResumeSnapshot && resumeSnapshotAdvanced(resumeSnapshotBaseTick, dynamic.tick())) {
            awaitingResumeSnapshot = false;
            resumeSnapshotBaseTick = -1L;
            // Retarget input held while paused to the first resumed tick.
            replicaLastCommandTargetTick = Math.min(replicaLastCommandTargetTick, dynamic.tick());
            replicaLastPressedTargetTick = -1L;
            // Restarting the send clock at the snapshot's receive time keeps the send pacing from
            // treating the whole pause as elapsed time.
            replicaLastCommandSendNanos = replicaLastReceiveNanos;
        }
        status = text.apply("network.ready");
        connectionState = ConnectionState.CONNECTED;
    }

    private void applyReplicaPauseState(MultiplayerSessionPacketCodec.PauseState state) {
        // The flag read from the packet is the state being entered, so true means the host just
        // paused and false means it just resumed.
        boolean wasPaused = state.paused();
        sessionPolicy.applyPauseState(state);
        diagnose(wasPaused
                ? "Host paused the authoritative session"
                : "Host resumed the authoritative session; awaiting fresh snapshot");
        // Drop unticked local input on every pause edge.
        pendingReplicaPressedActions = 0L;
        unacknowledgedReplicaPressedActions = 0L;
        replicaPressedAcknowledgementSequence = 0L;
        lastReplicaDashRequestSequence = 0L;
        pendingReplicaPredictionActions = 0L;
        replicaMovementIntent = null;
        if (wasPaused) {
            awaitingResumeSnapshot = false;
            resumeSnapshotBaseTick = -1L;
        } else {
            // After a resume, the current tick becomes the baseline a later snapshot must pass;
            // with no snapshot yet there is nothing to wait for.
            DynamicWorldSnapshot current = dynamicBuffer.current();
            awaitingResumeSnapshot = current != null;
            resumeSnapshotBaseTick = current == null ? -1L : current.tick();
        }
    }

    /**
     * Clears all queued and in-flight input plus the pause and stall gates, so input state from
     * the old topology cannot be replayed against the new one.
     */
    private void resetReplicaInputForTopology() {
        replicaMovementIntent = null;
        pendingReplicaPressedActions = 0L;
        unacknowledgedReplicaPressedActions = 0L;
        replicaPressedAcknowledgementSequence = 0L;
        pendingReplicaPredictionActions = 0L;
        replicaLastCommandSendNanos = 0L;
        replicaLastCommandTargetTick = -1L;
        replicaLastPressedTargetTick = -1L;
        replicaInputSuspendedForAuthorityStall = false;
        awaitingResumeSnapshot = false;
        resumeSnapshotBaseTick = -1L;
    }

    private void recordReplicaPayload(boolean delta, int wireSize, long tick) {
        if (delta) replicaDeltaCount++;
        else replicaSnapshotCount++;
        // Negative sizes count as zero so the byte total never shrinks.
        replicaPayloadBytes += Math.max(0, wireSize);
        replicaLastTick = tick;
        // Track the host's send interval, ignoring samples outside 16-500 ms.
        long now = System.nanoTime();
        replicaPreviousReceiveNanos = replicaLastReceiveNanos;
        // The first packet only sets the baseline; an interval needs two receive times.
        if (replicaPreviousReceiveNanos > 0L) {
            long observed = now - replicaPreviousReceiveNanos;
            // Out-of-range samples keep the previous value, which starts at 100 ms. For example, a
            // 40 ms gap becomes the new interval, while a 2 s stall is ignored.
            if (observed >= 16_000_000L && observed <= 500_000_000L) replicaInterpolationNanos = observed;
        }
        replicaLastReceiveNanos = now;
    }

    private void diagnose(String message) {
        if (message == null || message.isBlank()) return;
        networkDiagnostics.addLast(message);
        while (networkDiagnostics.size() > MAX_NETWORK_DIAGNOSTICS) networkDiagnostics.removeFirst();
    }

    private static String peerLabel(MultiplayerHostConnections.Peer peer) {
        return peer.playerId == null ? "Pending peer" : "P" + peer.playerId.value();
    }

    private double replicaInterpolationAlpha() {
        // Before a second snapshot arrives there is no pair to blend, so the newest state is shown
        // at full weight.
        if (replicaPreviousReceiveNanos == 0L) return 1.0;
        double elapsed = System.nanoTime() - replicaLastReceiveNanos;
        // Clamped to 0..1, and the divisor is at least 1 ns. For example, 50 ms after a packet
        // with a 100 ms interval gives 0.5.
        return Math.max(0.0, Math.min(1.0, elapsed / Math.max(1L, replicaInterpolationNanos)));
    }

    /**
     * The signed transcript and the sent hello carry the same build, content, reconnect, profile
     * id, proof and public key, so a mismatch in any of them fails the signature.
     */
    private MultiplayerSessionPacketCodec.ClientHello hello(String reconnect, String challenge) {
        PlayerProfileCatalog.Profile profile = selectedProfile();
        String proof = LobbyPasswordProof.admissionProof(challenge, password);
        String transcript = MultiplayerSessionPacketCodec.identityTranscript(
                build, content, reconnect, profile.id().toString(), proof, profile.publicKey());
        return new MultiplayerSessionPacketCodec.ClientHello(
                build, content, reconnect, profile.id().toString(), proof,
                profile.publicKey(), PlayerIdentityProof.sign(profile.privateKey(), transcript));
    }

    private MultiplayerSessionPacketCodec.ServerWelcome welcome(MultiplayerLobby.Admission admission) {
        return new MultiplayerSessionPacketCodec.ServerWelcome(
                admission.sessionId(), admission.playerId(), admission.maxPlayers(),
                admission.reconnectToken(), admission.resumed());
    }

    /**
     * Pause packets name the local player when one is known, otherwise the party leader, and null
     * when neither exists.
     */
    private PlayerId hostPolicyActor() {
        return clientPlayerId != null ? clientPlayerId
                : partyCampaign == null ? null : partyCampaign.leaderId();
    }

    /**
     * Replays session state to one peer in order: bootstrap, the initial world at tick 0, the
     * latest dynamic snapshot, its build, then the pause, save point and any unfinished world
     * transition. Assumes runBootstrap is set.
     */
    private void sendCatchup(MultiplayerHostConnections.Peer peer) {
        sendHostPacket(peer, HostPacketTelemetry.Family.RECOVERY, codec.encode(new MultiplayerSessionPacketCodec.RunBootstrap(
                runBootstrap.sessionId(), runBootstrap.runSeed(), activeLobbyMembers())));
        if (initialWorld != null) {
            byte[] worldBytes = worldSnapshots.encode(initialWorld);
            sendHostPacket(peer, HostPacketTelemetry.Family.RECOVERY, snapshotPackets.encode(new AuthoritativeSnapshotEnvelope(
                    initialWorld.sessionId(), 0L,
                    topologyHash(initialWorld), worldBytes)));
        }
        DynamicWorldSnapshot dynamic = dynamicBuffer.current();
        if (dynamic != null) {
            byte[] dynamicBytes = dynamicSnapshots.encode(dynamic);
            sendHostPacket(peer, HostPacketTelemetry.Family.RECOVERY, snapshotPackets.encode(new AuthoritativeSnapshotEnvelope(
                    dynamic.sessionId(), dynamic.tick(),
                    DynamicWorldSnapshotAcceptance.stateHash(dynamic), dynamicBytes)));
        }
        PlayerBuildSnapshot build = publishedBuildSnapshots.get(peer.playerId);
        if (build != null) sendHostPacket(peer, HostPacketTelemetry.Family.RECOVERY, buildSnapshotPackets.encode(build));
        if (sessionPolicy.paused()) {
            sendHostPacket(peer, HostPacketTelemetry.Family.RECOVERY, codec.encode(
                    new MultiplayerSessionPacketCodec.PauseState(true, hostPolicyActor())));
        }
        if (sessionPolicy.progressionSaveRequired(peer.playerId)) {
            sendHostPacket(peer, HostPacketTelemetry.Family.RECOVERY, codec.encode(
                    new MultiplayerSessionPacketCodec.ProgressionSavePoint(
                            sessionPolicy.progressionSaveCheckpoint())));
        }
        if (hostWorldTransition != null && hostWorldTransition.stage()
                != MultiplayerSessionPacketCodec.WorldTransitionState.Stage.COMPLETE) {
            sendHostPacket(peer, HostPacketTelemetry.Family.RECOVERY,
                    codec.encode(hostWorldTransition));
        }
    }

    public SnapshotRecoveryScheduler.Metrics recoveryMetrics() {
        return snapshotRecovery.metrics();
    }

    /** Queues a snapshot recovery for a connected dedicated-session player; returns false when none can be queued. */
    public boolean recoverDedicatedPlayer(long playerId) {
        // Recovery needs a started dedicated run and at least one dynamic snapshot to send.
        if (!dedicatedMode || runBootstrap == null || dynamicBuffer.current() == null) return false;
        for (MultiplayerHostConnections.Peer peer : hostConnections.peers()) {
            if (peer.playerId != null && peer.playerId.value() == playerId) {
                snapshotRecovery.request(peer.connectionId);
                return true;
            }
        }
        return false;
    }

    private void serviceSnapshotRecovery() {
        if (!hostMode) return;
        List<MultiplayerHostConnections.Peer> peers = hostConnections.peers();
        // Drops queued recoveries for connections that have since gone away.
        snapshotRecovery.retainPeers(peers.stream().map(peer -> peer.connectionId).collect(Collectors.toSet()));
        SnapshotRecoveryScheduler.Dispatch dispatch = snapshotRecovery.poll(System.nanoTime(), dynamicBuffer.current());
        if (dispatch == null) return;
        for (MultiplayerHostConnections.Peer peer : peers) {
            // Only the matching peer is served and at most one dispatch goes out per call; if the
            // send throws, that peer is disconnected.
            if (!peer.connectionId.equals(dispatch.connectionId())) continue;
            try {
                sendHostPacket(peer, HostPacketTelemetry.Family.RECOVERY, dispatch.packet());
            } catch (RuntimeException senderFailure) {
                disconnectPeer(peer);
            }
            return;
        }
    }

    private void requestReplicaCheckpoint() {
        DynamicWorldSnapshot base = dynamicBuffer.current();
        // A resync request names a base tick, so it needs a connection, an assigned player and a
        // received snapshot.
        if (client == null || clientPlayerId == null || base == null) {
            throw new IllegalStateException("cannot recover dynamic client state before a checkpoint");
        }
        // Seeding from the last good snapshot lets the client keep a base while the checkpoint
        // request is in flight.
        authoritativeClientState.seed(base);
        awaitingReplicaCheckpoint = true;
        client.send(0L, codec.encode(new MultiplayerSessionPacketCodec.SnapshotResyncRequest(
                clientPlayerId, base.tick(), ++replicaResyncSequence)));
        status = text.apply("network.recovering");
    }

    private MultiplayerMenuRenderer.PartyRow row(PlayerId id, String name, String shape,
            boolean ready, boolean connected) {
        return new MultiplayerMenuRenderer.PartyRow(id.value(), name, shape, ready, connected, id.equals(clientPlayerId));
    }

    private int localPartyRow() {
        List<MultiplayerMenuRenderer.PartyRow> rows = partyRows();
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).local()) return i;
        return -1;
    }

    private void cycleLocalShape() {
        String[] shapes = {"SQUARE", "CIRCLE", "TRIANGLE"};
        String current = localShape();
        // An unknown or empty shape has index -1, which wraps to SQUARE; otherwise the order
        // cycles SQUARE, CIRCLE, TRIANGLE.
        selectLocalShape(shapes[(Arrays.asList(shapes).indexOf(current) + 1) % shapes.length]);
    }

    private void cue(UiCue cue) {
        // Cues past 16 pending are dropped rather than queued.
        if (uiCues.size() < 16) uiCues.addLast(cue);
    }

    private void cancelCountdownIfInvalid() {
        // Does nothing when no countdown is running or the lobby can still start.
        if (startCountdown <= 0 || lobby != null && lobby.canStart()) return;
        startCountdown = 0;
        nextCountdownNanos = 0L;
        status = text.apply("network.feedback.countdownCanceled");
    }

    private void advanceStartCountdown() {
        if (!hostMode || startCountdown <= 0) return;
        if (lobby == null || !lobby.canStart()) {
            cancelCountdownIfInvalid();
            return;
        }
        long now = System.nanoTime();
        // The loop catches up on missed seconds, and adding one second to the deadline keeps a
        // steady cadence. For example, a 2.5 s stall from 5 steps down to 3 in one call.
        while (startCountdown > 0 && now >= nextCountdownNanos) {
            startCountdown--;
            nextCountdownNanos += 1_000_000_000L;
            if (startCountdown > 0) {
                status = ui("network.feedback.starting", startCountdown);
                lobbyDirty = true;
                cue(UiCue.COUNTDOWN);
            } else {
                // Reaching zero starts the run exactly once, since the loop exits with
                // startCountdown at 0.
                beginHostedRun(dedicatedRunSeed);
            }
        }
    }

    private boolean hostLobbyCanStart() {
        return lobby != null && lobby.canStart()
                && (!dedicatedMode || lobby.participants().size() >= dedicatedMinimumPlayers)
                && startCountdown == 0;
    }

    private boolean remoteLobbyCanStart() {
        // A client-side estimate from the last lobby snapshot: not started, no countdown, enough
        // members, and every member connected and ready.
        return remoteLobby != null && !remoteLobby.started()
                && remoteLobby.countdown() <= 0
                && remoteLobby.members().size() >= remoteLobby.minimumPlayers()
                && !remoteLobby.members().isEmpty()
                && remoteLobby.members().stream().allMatch(
                        member -> member.connected() && member.ready());
    }

    private void requestHostedRunStart(PlayerId actor) {
        if (!hostLobbyCanStart() || actor == null) return;
        // Counts down five seconds, with the first step due one second from now.
        startCountdown = 5;
        nextCountdownNanos = System.nanoTime() + 1_000_000_000L;
        status = dedicatedMode
                ? ui("network.feedback.startByPlayer", actor.value())
                : ui("network.feedback.starting", 5);
        lobbyDirty = true;
        cue(UiCue.COUNTDOWN);
    }

    private void beginHostedRun(long seed) {
        lobby.start();
        lobbyDirty = true;
        // The campaign only moves from LOBBY to its run phase; other phases are left as they are.
        if (partyCampaign != null && partyCampaign.phase() == PartyCampaignSession.Phase.LOBBY)
            partyCampaign.startRun();
        // Hides the join code once the run begins.
        joinCodeRevealed = false;
        runBootstrap = new MultiplayerSessionPacketCodec.RunBootstrap(
                lobby.sessionId(), seed, activeLobbyMembers());
        // The lobby goes out before the bootstrap so peers see the started lobby before loading
        // the world.
        broadcastLobby();
        broadcast(codec.encode(runBootstrap));
        cue(UiCue.START);
        status = text.apply("network.loadingWorld");
    }

    private void selectLocalShape(String shapeId) {
        if (clientPlayerId == null) return;
        if (hostMode) {
            // The host applies its own choice straight to the lobby and marks it for rebroadcast;
            // clients send a request instead.
            lobby.selectShape("host-local", clientPlayerId, shapeId);
            lobbyDirty = true;
        } else client.send(0L, codec.encode(
                    new MultiplayerSessionPacketCodec.SelectShape(clientPlayerId, shapeId)));
    }

    private void setLocalReady(boolean ready) {
        if (clientPlayerId == null) return;
        if (hostMode) {
            lobby.setReady("host-local", clientPlayerId, ready);
            lobbyDirty = true;
        } else client.send(0L, codec.encode(
                    new MultiplayerSessionPacketCodec.Ready(clientPlayerId, ready)));
    }

    private String localShape() {
        if (clientPlayerId == null) return "";
        if (hostMode && lobby != null) return lobby.participants().stream()
                .filter(member -> member.playerId().equals(clientPlayerId))
                .map(MultiplayerLobby.Participant::shapeId).findFirst().orElse("");
        return remoteLobby == null ? "" : remoteLobby.members().stream()
                .filter(member -> member.playerId().equals(clientPlayerId))
                .map(MultiplayerSessionPacketCodec.LobbyMember::shapeId)
                .findFirst().orElse("");
    }

    private boolean localReady() {
        if (clientPlayerId == null) return false;
        if (hostMode && lobby != null) return lobby.participants().stream()
                .anyMatch(member -> member.playerId().equals(clientPlayerId) && member.ready());
        return remoteLobby != null && remoteLobby.members().stream()
                .anyMatch(member -> member.playerId().equals(clientPlayerId) && member.ready());
    }

    private void createProfile(Path profileFile) {
        try {
            profiles = catalog.create(profiles, draft);
            // The new profile is the last one in the list, so that is the one revealed.
            renderer.revealProfile(profiles.profiles().size() - 1, profiles.profiles().size());
            draft = "";
            status = "";
            save(profileFile);
        } catch (IllegalArgumentException | IllegalStateException error) {
            diagnose("Could not create profile: " + safeMessage(error));
            status = text.apply("network.feedback.profileFailure");
        }
    }

    private String activeJoinInput() { return joinInputMode == JoinInputMode.CODE ? joinCodeInput : address; }

    private String activeTextInput() {
        // Focus precedence is password, then host port, then the join field for the current mode.
        return passwordFocused ? password : hostPortFocused ? hostPort : activeJoinInput();
    }

    private void setActiveJoinInput(String value) {
        if (joinInputMode == JoinInputMode.CODE) joinCodeInput = value;
        else address = value;
    }

    private void setActiveTextInput(String value) {
        if (passwordFocused) password = value;
        else if (hostPortFocused) hostPort = value;
        else setActiveJoinInput(value);
    }

    private void setJoinInputMode(JoinInputMode mode) {
        joinInputMode = mode;
        passwordFocused = false;
        hostPortFocused = false;
        inputAnchor = 0;
        // Puts the caret at the end of the switched-to field with no selection.
        inputCaret = activeJoinInput().length();
        selectingInput = false;
        status = mode == JoinInputMode.CODE
                ? text.apply("network.feedback.inputCode")
                : text.apply("network.feedback.inputAddress");
    }

    private enum JoinInputMode { ADDRESS, CODE }

    public enum ConnectionState { IDLE, CONNECTING, HANDSHAKING, SYNCHRONIZING, CONNECTED, RECONNECTING, FAILED }

    public enum UiCue { BUTTON, COUNTDOWN, START }
}
