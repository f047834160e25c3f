package dev.branolio.multiplayer;
import dev.branolio.simulation.ConnectionAdmissionGate;
import dev.branolio.simulation.DynamicSnapshotBuffer;
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EncryptedPacketTransport;
import dev.branolio.simulation.InitialWorldSnapshot;
import dev.branolio.simulation.LobbyPasswordProof;
import dev.branolio.simulation.MultiplayerLobby;
import dev.branolio.simulation.MultiplayerSessionPacketCodec;
import dev.branolio.simulation.MultiplayerSessionPolicy;
import dev.branolio.simulation.PacketTransport;
import dev.branolio.simulation.PartyCampaignSession;
import dev.branolio.simulation.PlayerBuildCommand;
import dev.branolio.simulation.PlayerBuildCommandPacketCodec;
import dev.branolio.simulation.PlayerCommandFrame;
import dev.branolio.simulation.PlayerCommandPacketCodec;
import dev.branolio.simulation.PlayerId;
import dev.branolio.simulation.RemoteCommandAdmission;
import dev.branolio.simulation.TcpPacketTransport;
import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;
import java.util.function.LongSupplier;

public final class MultiplayerMenuFrontend implements AutoCloseable {
    private enum JoinInputMode { ADDRESS, CODE }
    public enum ConnectionState { IDLE, CONNECTING, HANDSHAKING, SYNCHRONIZING, CONNECTED, RECONNECTING, FAILED }
    public enum Action { NONE, SHOW_CONNECT, SHOW_LOBBY, START_HOST, CLIENT_DISCONNECTED, CLIENT_RECONNECTED, CLOSE }

    private Function<String, String> text = MultiplayerUiText::text;
    private final MultiplayerSessionPacketCodec codec = new MultiplayerSessionPacketCodec();
    private final PlayerCommandPacketCodec commandPackets = new PlayerCommandPacketCodec();
    private final PlayerBuildCommandPacketCodec buildCommandPackets = new PlayerBuildCommandPacketCodec();
    private final MultiplayerHostConnections hostConnections = new MultiplayerHostConnections();
    private final Queue<PlayerCommandFrame> remoteCommands = new ArrayDeque<>();
    private final Queue<PlayerBuildCommand> remoteBuildCommands = new ArrayDeque<>();
    private final Map<String, PendingJoinRequest> pendingJoinRequests = new LinkedHashMap<>();
    private final MultiplayerSessionPolicy sessionPolicy = new MultiplayerSessionPolicy();
    private DedicatedRemoteAdministration remoteAdmin;
    private String address = "";
    private String password = "";
    private String hostPort = "";
    private String joinCode = "";
    private String admissionToken = "";
    private String status = "";
    private String build = "";
    private String content = "";
    private JoinInputMode joinInputMode = JoinInputMode.CODE;
    private MultiplayerLobby lobby;
    private PartyCampaignSession partyCampaign;
    private MultiplayerSessionPacketCodec.RunBootstrap runBootstrap;
    private InitialWorldSnapshot initialWorld;
    private DynamicSnapshotBuffer dynamicBuffer = new DynamicSnapshotBuffer();
    private long clientLastPacketNanos;
    private long clientLastHeartbeatNanos;
    private PacketTransport client;
    private PlayerId clientPlayerId;
    private CompletableFuture<TcpPacketTransport> connectionAttempt;
    private HostPort activeClientTarget;
    private byte[] pendingClientHello;
    private boolean pendingReconnect;
    private boolean reconnectHandshakePending;
    private ConnectionState connectionState = ConnectionState.IDLE;
    private ReconnectContext reconnectContext;
    private boolean hostMode;
    private boolean lobbyDirty;
    private boolean reconnecting;
    private boolean joinCodeRevealed;
    private long authoritativeHostTick;
    private boolean dedicatedMode;
    private boolean dedicatedApprovalRequired;
    private int remotePlayerLimit = 3;
    private long dedicatedRunSeed;
    private String disconnectReason = "";
    private Action pendingAction = Action.NONE;
    private final LongSupplier adminClock;

    private record PendingJoinRequest(MultiplayerSessionPacketCodec.ClientHello hello, long requestedAtNanos) {}

    private final Set<String> dedicatedApprovedProfiles = new HashSet<>();
    public final DedicatedAccessRegistry dedicatedAccess = new DedicatedAccessRegistry();

    // Shape each profile is held to on a dedicated server, keyed by profile id.
    private Map<String, String> dedicatedSavedShapes = Map.of();

    private final SnapshotRecoveryScheduler snapshotRecovery = new SnapshotRecoveryScheduler();

    private record ReconnectContext(String host, int port, String admissionToken, String build, String content, String profileId, long sessionId, PlayerId playerId, String token) {}

    /**
     * Starts a listening host. Any earlier network state is closed first; on failure the network
     * is closed again so no half-open listener is left.
     */
    private Action host(String build, String content) {
        if (!hasProfile()) {
            status = text.apply("network.feedback.profileFirst");
            return Action.NONE;
        }
        closeNetwork();
        this.build = build;
        this.content = content;
        try {
            int advertisedPort = MultiplayerHostPreferences.parsePort(hostPort);
            HostPort publicEndpoint = joinInputMode == JoinInputMode.ADDRESS && !address.isBlank() ? HostPort.parse(address) : null;
            // A listen port given explicitly must equal the public endpoint's port; otherwise the
            // join code would advertise a port nothing listens on.
            if (advertisedPort > 0 && publicEndpoint != null && publicEndpoint.port() != advertisedPort)
                throw new IllegalArgumentException("Host listen port must match the public endpoint port");
            saveHostPreferences(advertisedPort);
            admissionToken = randomAdmissionToken();
            String admissionProof = LobbyPasswordProof.admissionProof(admissionToken, password);
            // The session id is the current wall time in milliseconds, kept at least 1.
            lobby = new MultiplayerLobby(Math.max(1L, System.currentTimeMillis()), this.build, this.content, 4, admissionProof);
            clientPlayerId = lobby.admit("host-local", hello(selectedProfile().displayName(), admissionToken)).playerId();
            dedicatedRunSeed = new SecureRandom().nextLong();
            partyCampaign = new PartyCampaignSession(lobby.sessionId(), dedicatedRunSeed);
            partyCampaign.playerConnected(clientPlayerId);
            // Listen port precedence: explicit port, then the public endpoint's port, then 0 for
            // an ephemeral port; the bound port is read back for the address and join code.
            int listenPort = hostConnections.listen(InetAddress.getByName("0.0.0.0"), advertisedPort > 0 ? advertisedPort : publicEndpoint == null ? 0 : publicEndpoint.port(), 11);
            String advertisedHost = publicEndpoint == null ? localLanIpv4() : publicEndpoint.host();
            address = advertisedHost + ":" + listenPort;
            joinCode = DirectJoinCode.encode(advertisedHost, listenPort, admissionToken);
            joinCodeRevealed = false;
            hostMode = true;
            lobbyDirty = true;
            status = ui(publicEndpoint == null ? "network.feedback.lanReady" : "network.feedback.internetReady", listenPort) + (password.isBlank() ? "" : text.apply("network.feedback.protected"));
            return Action.SHOW_LOBBY;
        } catch (IOException | RuntimeException e) {
            String failure = "Could not host: " + safeMessage(e);
            closeNetwork();
            diagnose(failure);
            status = text.apply("network.feedback.hostFailure");
            return Action.NONE;
        }
    }

    /**
     * A stored session for the same target, build and content is reclaimed through reconnect
     * instead of sending a fresh hello.
     */
    private Action join(String build, String content) {
        if (!hasProfile()) { status = text.apply("network.feedback.profileFirst"); return Action.NONE; }
        closeNetwork();
        this.build = build;
        this.content = content;
        try {
            HostPort target = HostPort.parseJoinInput(activeJoinInput());
            admissionToken = target.admissionToken();
            ReconnectContext saved = storedReconnectContext(target, build, content);
            if (saved != null) {
                reconnectContext = saved;
                status = ui("network.feedback.savedSession", saved.playerId().value());
                return reconnect();
            }
            reconnectContext = null;
            beginConnectionAttempt(target, codec.encode(hello(selectedProfile().displayName(), admissionToken)), false);
            hostMode = false;
            status = text.apply("network.connecting");
            return Action.NONE;
        } catch (RuntimeException e) { diagnose("Could not join: " + safeMessage(e)); status = text.apply("network.feedback.joinFailure"); connectionState = ConnectionState.FAILED; return Action.NONE; }
    }

    /**
     * Only one attempt may be in flight. The TCP connect runs on a virtual thread with a 4 s
     * timeout; the result is collected later by completeConnectionAttempt.
     */
    private void beginConnectionAttempt(HostPort target, byte[] helloPacket, boolean reconnecting) {
        if (connectionAttempt != null) throw new IllegalStateException("connection attempt is already active");
        activeClientTarget = target;
        pendingClientHello = helloPacket.clone();
        pendingReconnect = reconnecting;
        reconnectHandshakePending = reconnecting;
        connectionState = reconnecting ? ConnectionState.RECONNECTING : ConnectionState.CONNECTING;
        CompletableFuture<TcpPacketTransport> attempt = new CompletableFuture<>();
        connectionAttempt = attempt;
        Thread.ofVirtual().name("eoc-multiplayer-connect").start(() -> {
            try {
                TcpPacketTransport connected =
                    TcpPacketTransport.connect(target.host(), target.port(), Duration.ofSeconds(4));
                // If the future was already settled, e.g. cancelled, the late socket is closed
                // instead of leaking.
                if (!attempt.complete(connected)) connected.close();
            } catch (Throwable t) { attempt.completeExceptionally(t); }
        });
    }

    /**
     * Polled each frame; does nothing until the background connect has finished.
     */
    private void completeConnectionAttempt() {
        if (connectionAttempt == null || !connectionAttempt.isDone()) return;
        CompletableFuture<TcpPacketTransport> attempt = connectionAttempt;
        connectionAttempt = null;
        try {
            PacketTransport raw = attempt.join();
            client = new EncryptedPacketTransport(
                raw, admissionToken, EncryptedPacketTransport.Role.CLIENT);
            // The hello goes out first on the encrypted channel keyed by the admission token.
            client.send(0L, pendingClientHello);
            clientLastPacketNanos = System.nanoTime();
            clientLastHeartbeatNanos = 0L;
            pendingClientHello = null;
            connectionState = ConnectionState.HANDSHAKING;
            status = text.apply(pendingReconnect ? "network.reclaiming" : "network.verifying");
            if (!pendingReconnect) pendingAction = Action.SHOW_LOBBY;
        } catch (RuntimeException e) {
            // join wraps failures in CompletionException; the underlying cause gives the
            // user-facing reason.
            Throwable cause = e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
            if (client != null) client.close();
            client = null;
            connectionState = ConnectionState.FAILED;
            reconnecting = false;
            String reason = safeMessage(cause);
            status = text.apply(pendingReconnect ? "network.feedback.reconnectFailure" : "network.feedback.joinFailure");
            disconnectReason = reason;
            diagnose((pendingReconnect ? "Reconnect failed: " : "Could not join: ") + reason);
            if (pendingReconnect) pendingAction = Action.CLIENT_DISCONNECTED;
        } finally { pendingClientHello = null; pendingReconnect = false; }
    }

    private void cancelConnectionAttempt() {
        if (connectionAttempt != null) connectionAttempt.cancel(true);
        connectionAttempt = null;
        pendingClientHello = null;
        pendingReconnect = false;
        reconnecting = false;
        connectionState = ConnectionState.IDLE;
        status = text.apply("network.canceled");
    }

    private void acceptPending() {
        if (!hostMode) return;
        hostConnections.acceptPending(admissionToken, remotePlayerLimit);
    }

    private void expirePendingHandshakes() {
        for (MultiplayerHostConnections.Peer expired : hostConnections.expiredPending(System.nanoTime())) disconnectPeer(expired);
    }

    private void pumpHostPeer(MultiplayerHostConnections.Peer peer) {
        try {
            peer.transport.pump(0L, 16, bytes -> handleHostPacket(peer, bytes));
        } catch (RuntimeException e) {
            diagnose(peerLabel(peer) + " disconnected: " + safeMessage(e));
            if (peer.playerId == null) rejectPeer(peer, e);
            else disconnectPeer(peer);
        }
    }

    /**
     * Host-side dispatcher for one inbound packet from a peer. Any exception it throws is caught
     * by pumpHostPeer, which rejects an unadmitted peer or disconnects an admitted one, so
     * throwing is how this method drops a connection.
     */
    private void handleHostPacket(MultiplayerHostConnections.Peer peer, byte[] bytes) {
        // Remote administration is only served to admitted players.
        if (AdminProtocol.recognizes(bytes)) {
            if (peer.playerId == null || lobby == null)
                throw new SecurityException("Admitted player required");
            AdminProtocol.Request request = AdminProtocol.request(bytes);
            // The admin clock is read once so both rate-limit windows below compare against the
            // same instant; it is injected separately from System.nanoTime used for liveness.
            long now = adminClock.getAsLong();
            // Administration requests carry a rising sequence; a repeat or older sequence is
            // ignored silently rather than answered, so replays produce no response.
            if (request.sequence() <= peer.lastAdminSequence)
                return;
            peer.lastAdminSequence = request.sequence();
            peer.lastPacketNanos = System.nanoTime();
            if (request.operation() == AdminProtocol.Operation.STATUS) {
                // Status polls are answered at most once per second.
                if (now < peer.nextAdminStatusNanos)
                    return;
                peer.nextAdminStatusNanos = now + 1000000000L;
            } else {
                // Other administration requests are answered at most once per 200 ms.
                if (now < peer.nextAdminRequestNanos)
                    return;
                peer.nextAdminRequestNanos = now + 200000000L;
            }
            String profile = lobby.profileId(peer.playerId);
            AdminProtocol.Response response = remoteAdmin == null
                ? new AdminProtocol.Response(request.sequence(), AdminProtocol.Role.PLAYER,
                    "Remote administration unavailable on this host", "")
                : remoteAdmin.handle(profile, request);
            sendHostPacket(peer, HostPacketTelemetry.Family.CONTROL, AdminProtocol.encode(response));
            return;
        }
        // Only admitted peers may send anything but administration packets once intake leaves
        // OPEN; admin packets were already handled above and require admission anyway.
        if (peer.playerId == null
            && hostConnections.admissionState() != ConnectionAdmissionGate.State.OPEN) {
            throw new SecurityException("Connection intake is closed");
        }
        peer.lastPacketNanos = System.nanoTime();
        if (commandPackets.recognizes(bytes)) {
            // The snapshot is read before the admission check so one value is used both for the
            // null test and for sizing the command admission below.
            DynamicWorldSnapshot currentDynamic = dynamicBuffer.current();
            if (peer.playerId == null || initialWorld == null)
                throw new SecurityException("remote commands require an admitted authoritative world");
            // During a world transition there is no current dynamic snapshot; commands are dropped
            // quietly instead of disconnecting the peer.
            if (currentDynamic == null) {
                diagnose(peerLabel(peer) + " transition command dropped while awaiting the new world checkpoint");
                return;
            }
            if (sessionPolicy.paused()) return;
            // Command admission is created lazily on the first command and keeps the world size of
            // that moment, resuming from the sequence already acknowledged for this player.
            if (peer.commandAdmission == null)
                peer.commandAdmission = new RemoteCommandAdmission(
                    peer.playerId, currentDynamic.worldWidth(), currentDynamic.worldHeight(),
                    acknowledgedSequence(peer.playerId));
            PlayerCommandFrame frame;
            try {
                frame = peer.commandAdmission.accept(commandPackets.decode(bytes), authoritativeHostTick);
            } catch (RemoteCommandAdmission.TimingException e) {
                diagnose(peerLabel(peer) + " command dropped: " + safeMessage(e));
                return;
            }
            // A full queue disconnects the peer rather than dropping the frame; at most 256 frames
            // wait between host ticks.
            if (remoteCommands.size() >= 256)
                throw new SecurityException("remote command queue limit exceeded");
            remoteCommands.add(frame);
            return;
        }
        if (buildCommandPackets.recognizes(bytes)) {
            PlayerBuildCommand command = buildCommandPackets.decode(bytes);
            if (peer.playerId == null || runBootstrap == null
                || !peer.playerId.equals(command.playerId()))
                throw new SecurityException("build command owner mismatch");
            // Sequences must rise strictly; a duplicate is dropped but the peer stays connected.
            if (command.sequence() <= peer.lastBuildSequence) {
                diagnose(peerLabel(peer) + " duplicate build command dropped");
                return;
            }
            // The window is 120 ticks either side of the host tick. A stale command still advances
            // lastBuildSequence so later retries of it count as duplicates; for example with the
            // host at tick 500, a command at tick 379 is dropped and one at tick 621 disconnects
            // the peer.
            if (command.tick() < authoritativeHostTick - 120L) {
                peer.lastBuildSequence = command.sequence();
                diagnose(peerLabel(peer) + " stale build command dropped");
                return;
            }
            if (command.tick() > authoritativeHostTick + 120L)
                throw new SecurityException("implausible future build command");
            // Indices, both id strings (96 chars max) and the pending queue (64 entries max) are
            // all bounded before the command is queued; any violation disconnects.
            if (!boundedBuildIndex(command.primaryIndex())
                || !boundedBuildIndex(command.secondaryIndex())
                || !boundedBuildIndex(command.tertiaryIndex())
                || command.targetId().length() > 96
                || command.secondaryId().length() > 96
                || remoteBuildCommands.size() >= 64) {
                throw new SecurityException("invalid build command bounds");
            }
            // The sequence is recorded only after every check passes, so a rejected command never
            // consumes a sequence number.
            peer.lastBuildSequence = command.sequence();
            remoteBuildCommands.add(command);
            return;
        }
        MultiplayerSessionPacketCodec.Message message = codec.decode(bytes);
        if (message instanceof MultiplayerSessionPacketCodec.Heartbeat) handleHostHeartbeat(peer, (MultiplayerSessionPacketCodec.Heartbeat) message);
        else if (message instanceof MultiplayerSessionPacketCodec.ClientHello hello) {
            // Bans are checked by profile and by remote address before any lobby state is touched.
            if (dedicatedMode
                && (dedicatedAccess.banned(hello.profileId())
                    || dedicatedAccess.addressBanned(peer.remoteIpAddress)))
                throw new SecurityException("Access banned by the server administrator");
            // A profile needs approval if it is flagged individually, or if the server requires
            // approval and the profile is not on the approved list.
            if (dedicatedMode && (dedicatedAccess.requiresApproval(hello.profileId())
                || (dedicatedApprovalRequired && !dedicatedApprovedProfiles.contains(hello.profileId())))) {
                // A connection may hold only one pending request; a second hello while waiting
                // disconnects it.
                if (peer.awaitingApproval || pendingJoinRequests.containsKey(peer.connectionId))
                    throw new SecurityException("join request is already awaiting approval");
                // Admission is validated up front so an administrator is only ever asked to
                // approve a hello the lobby would accept.
                lobby.validateAdmission(hello);
                dedicatedAccess.remember(hello.profileId(), hello.displayName(), peer.remoteIpAddress);
                peer.awaitingApproval = true;
                pendingJoinRequests.put(peer.connectionId,
                    new PendingJoinRequest(hello, System.nanoTime()));
                diagnose(hello.displayName() + " is awaiting administrator approval as " + peer.connectionId);
            } else admitClientHello(peer, hello);
        }
        else if (message instanceof MultiplayerSessionPacketCodec.ReconnectHello reconnect) {
            // Reconnects cannot bypass approval: a profile that now requires approval is refused
            // outright rather than queued.
            if (dedicatedMode
                && (dedicatedAccess.banned(reconnect.profileId())
                    || dedicatedAccess.requiresApproval(reconnect.profileId())
                    || dedicatedAccess.addressBanned(peer.remoteIpAddress)))
                throw new SecurityException("Access revoked or banned by the server administrator");
            MultiplayerLobby.Admission admission = lobby.reconnect(peer.connectionId, reconnect);
            peer.playerId = admission.playerId();
            if (dedicatedMode) {
                // The display name comes from the lobby's own participant record, not from the
                // reconnect packet.
                for (MultiplayerLobby.Participant participant : lobby.participants())
                    if (participant.playerId().equals(peer.playerId))
                        dedicatedAccess.remember(reconnect.profileId(),
                            participant.displayName(), peer.remoteIpAddress);
            }
            // Only active players are told to the campaign; others wait in the lobby until they
            // become active.
            if (lobby.isActive(peer.playerId)) partyCampaign.playerConnected(peer.playerId);
            diagnose(peerLabel(peer) + " reconnected");
            sendHostPacket(peer, HostPacketTelemetry.Family.CONTROL, codec.encode(welcome(admission)));
            // A resumed admission gets catch-up state right after the welcome, so the welcome must
            // be sent first.
            if (admission.resumed()) sendCatchup(peer);
            lobbyDirty = true;
        }
        else if (message instanceof MultiplayerSessionPacketCodec.SelectShape shape) {
            // On a dedicated server a profile with a saved shape keeps it whatever shape the
            // client asked for; otherwise the requested shape is used.
            lobby.selectShape(peer.connectionId, shape.playerId(),
                dedicatedMode
                    ? dedicatedSavedShapes.getOrDefault(
                        lobby.profileId(shape.playerId()), shape.shapeId())
                    : shape.shapeId());
            lobbyDirty = true;
        }
        else if (message instanceof MultiplayerSessionPacketCodec.Ready ready) {
            lobby.setReady(peer.connectionId, ready.playerId(), ready.ready());
            lobbyDirty = true;
        }
        else if (message instanceof MultiplayerSessionPacketCodec.StartRunRequest request) {
            // Run start requests are accepted only on dedicated servers, only before a run exists,
            // and only for the requesting connection's own player.
            if (!dedicatedMode || runBootstrap != null || peer.playerId == null
                || !peer.playerId.equals(request.playerId()))
                throw new SecurityException("invalid dedicated run start request");
            requestHostedRunStart(peer.playerId);
        }
        else if (message instanceof MultiplayerSessionPacketCodec.PauseRequest pause) {
            if (runBootstrap == null || peer.playerId == null
                || !peer.playerId.equals(pause.playerId()))
                throw new SecurityException("pause requester does not own this connection");
            // The pause is broadcast only when the policy accepts it, so repeated or refused
            // requests send nothing.
            if (sessionPolicy.requestPause(peer.playerId)) broadcast(codec.encode(pause));
        }
        else if (message instanceof MultiplayerSessionPacketCodec.SnapshotResyncRequest resync) {
            // Resync sequences must rise strictly and may not claim a tick ahead of the host.
            if (runBootstrap == null || peer.playerId == null
                || !peer.playerId.equals(resync.playerId())
                || resync.sequence() <= peer.lastResyncSequence
                || resync.lastAcceptedTick() > authoritativeHostTick)
                throw new SecurityException("invalid snapshot resynchronization request");
            peer.lastResyncSequence = resync.sequence();
            snapshotRecovery.request(peer.connectionId);
        }
        else if (message instanceof MultiplayerSessionPacketCodec.RosterRemovalVote vote) {
            if (runBootstrap == null || peer.playerId == null
                || !peer.playerId.equals(vote.voterId()))
                throw new SecurityException("roster voter does not own this connection");
            castRosterRemovalVote(vote);
        }
        else if (message instanceof MultiplayerSessionPacketCodec.ProgressionSaveComplete complete) {
            if (runBootstrap == null || peer.playerId == null
                || !peer.playerId.equals(complete.playerId()))
                throw new SecurityException("save completion owner mismatch");
            recordProgressionSaveComplete(complete);
        }
        else if (message instanceof MultiplayerSessionPacketCodec.PauseState
            || message instanceof MultiplayerSessionPacketCodec.SessionEnded
            || message instanceof MultiplayerSessionPacketCodec.RosterVoteState
            || message instanceof MultiplayerSessionPacketCodec.ProgressionSavePoint
            || message instanceof MultiplayerSessionPacketCodec.WorldTransitionState)
            throw new SecurityException("only the host may publish session state");
    }

    /**
     * Admits a hello that needs no approval. Bans are checked again here since this may run later,
     * after approval, when the ban list may have changed.
     */
    private void admitClientHello(MultiplayerHostConnections.Peer peer,
                                  MultiplayerSessionPacketCodec.ClientHello hello) {
        if (dedicatedMode
            && (dedicatedAccess.banned(hello.profileId())
                || dedicatedAccess.addressBanned(peer.remoteIpAddress)))
            throw new SecurityException("Access banned by the server administrator");
        // Admission happens before remember, so a hello the lobby rejects is never recorded in the
        // access registry.
        MultiplayerLobby.Admission admission = lobby.admit(peer.connectionId, hello);
        if (dedicatedMode)
            dedicatedAccess.remember(hello.profileId(), hello.displayName(), peer.remoteIpAddress);
        peer.playerId = admission.playerId();
        if (lobby.isActive(peer.playerId)) partyCampaign.playerConnected(peer.playerId);
        diagnose(peerLabel(peer) + (lobby.isActive(peer.playerId)
            ? " connected" : " is preparing to join at the next portal"));
        sendHostPacket(peer, HostPacketTelemetry.Family.CONTROL, codec.encode(welcome(admission)));
        if (admission.resumed()) sendCatchup(peer);
        lobbyDirty = true;
    }

}
