package dev.branolio.multiplayer;

import dev.branolio.simulation.DynamicSnapshotBuffer;
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.LobbyPasswordProof;
import dev.branolio.simulation.LocalPlayerCommandAdapter;
import dev.branolio.simulation.MultiplayerLobby;
import dev.branolio.simulation.MultiplayerSessionPacketCodec;
import dev.branolio.simulation.MultiplayerSessionPolicy;
import dev.branolio.simulation.NativeAudioCue;
import dev.branolio.simulation.NativePresentationEvent;
import dev.branolio.simulation.PacketTransport;
import dev.branolio.simulation.PartyCampaignSession;
import dev.branolio.simulation.PlayerBuildCommand;
import dev.branolio.simulation.PlayerBuildCommandPacketCodec;
import dev.branolio.simulation.PlayerCommandFrame;
import dev.branolio.simulation.PlayerId;
import dev.branolio.simulation.TcpPacketTransport;
import java.awt.Rectangle;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Client and host front end for the multiplayer menus and session. In host mode it owns the
 * listening connections and queues presentation, audio and world transition data for the replicas.
 * In replica mode it turns local input into command frames aimed at future authority ticks.
 */
public final class MultiplayerMenuFrontend implements AutoCloseable {

    public enum UiCue { BUTTON, COUNTDOWN, START }
    public enum Action { NONE, SHOW_CONNECT, SHOW_LOBBY, START_HOST, CLIENT_DISCONNECTED, CLIENT_RECONNECTED, CLOSE }

    private final PlayerProfileCatalog catalog = new PlayerProfileCatalog();
    private final MultiplayerMenuRenderer renderer = new MultiplayerMenuRenderer();
    private Function<String, String> text = MultiplayerUiText::text;

    private final Queue<PlayerCommandFrame> remoteCommands = new ArrayDeque<>();
    private final Queue<PlayerBuildCommand> remoteBuildCommands = new ArrayDeque<>();
    private final MultiplayerSessionPacketCodec codec = new MultiplayerSessionPacketCodec();
    private final PlayerBuildCommandPacketCodec buildCommandPackets = new PlayerBuildCommandPacketCodec();
    private final MultiplayerHostConnections hostConnections = new MultiplayerHostConnections();
    private final ArrayDeque<NativePresentationEvent> pendingHostPresentationEvents = new ArrayDeque<>();
    private final ArrayDeque<NativePresentationEvent> receivedPresentationEvents = new ArrayDeque<>();
    private final ArrayDeque<NativeAudioCue> pendingHostAudioCues = new ArrayDeque<>();
    private final ArrayDeque<NativeAudioCue> receivedAudioCues = new ArrayDeque<>();
    private final ArrayDeque<MultiplayerSessionPacketCodec.WorldTransitionState> receivedWorldTransitions = new ArrayDeque<>();
    private final MultiplayerSessionPolicy sessionPolicy = new MultiplayerSessionPolicy();
    private final MultiplayerAdminOverlay adminOverlay = new MultiplayerAdminOverlay(
            this::requestAdministration, this::administrationConnected);
    private String address = "";
    private String joinCode = "";
    private String admissionToken = "";
    private String status = "";
    private String build = "";
    private String content = "";
    private MultiplayerLobby lobby;
    private PartyCampaignSession partyCampaign;
    private boolean hostMode;
    private boolean lobbyDirty;
    private boolean reconnecting;
    private boolean dedicatedMode;
    private boolean dedicatedApprovalRequired;
    private boolean dedicatedPasswordProtected;
    private int remotePlayerLimit = 3;
    private int dedicatedMinimumPlayers = 1;
    private long dedicatedRunSeed;
    private MultiplayerSessionPacketCodec.RunBootstrap runBootstrap;
    private MultiplayerSessionPacketCodec.WorldTransitionState hostWorldTransition;
    private PlayerCommandFrame replicaMovementIntent;
    private DynamicSnapshotBuffer dynamicBuffer = new DynamicSnapshotBuffer();
    private long replicaLastReceiveNanos;
    private double replicaLocalFacingAngle;
    private boolean replicaLocalFacingKnown;
    private boolean awaitingResumeSnapshot;
    private boolean replicaInputSuspendedForAuthorityStall;
    private PacketTransport client;
    private PlayerId clientPlayerId;
    private CompletableFuture<TcpPacketTransport> connectionAttempt;
    private ReconnectContext reconnectContext;
    private long replicaCommandSequence;
    private long replicaBuildSequence;
    private long pendingReplicaPressedActions;
    private long unacknowledgedReplicaPressedActions;
    private long replicaPressedAcknowledgementSequence;
    private long lastReplicaDashRequestSequence;
    private long pendingReplicaPredictionActions;
    private long replicaLastCommandSendNanos;
    private long replicaLastCommandTargetTick = -1L;
    private long replicaLastPressedTargetTick = -1L;
    private long hostWorldTransitionSequence;

    public void captureReplicaMovement(LocalPlayerCommandAdapter adapter, LocalPlayerCommandAdapter.Source source,
                                       int viewportWidth, int viewportHeight, int mouseX, int mouseY,
                                       double presentationX, double presentationY) {
        // Any blocked state clears the movement intent, so prediction never keeps applying stale
        // input while the overlay is open, the session is paused or a resume snapshot is awaited.
        if (adminOverlay.open() || !replicaReady() || sessionPolicy.paused() || awaitingResumeSnapshot
                || adapter == null || source == null) {
            replicaMovementIntent = null;
            return;
        }
        long now = System.nanoTime();
        // The diagnostic is logged once per stall. The suspended flag is cleared somewhere other
        // than this method.
        if (replicaAuthorityStalled(replicaLastReceiveNanos, now)) {
            if (!replicaInputSuspendedForAuthorityStall) {
                replicaInputSuspendedForAuthorityStall = true;
                diagnose("Authoritative snapshots stalled; gameplay input suspended until synchronization resumes");
            }
            replicaMovementIntent = null;
            return;
        }
        // The aim offset is measured from the viewport centre. Offsets at or below 0.001 keep the
        // previous facing, because atan2 of a near-zero vector gives an arbitrary angle.
        double aimDx = mouseX - viewportWidth * 0.5;
        double aimDy = mouseY - viewportHeight * 0.5;
        if (Math.hypot(aimDx, aimDy) > 0.001) {
            // Local facing follows the cursor offset from the viewport centre.
            replicaLocalFacingAngle = Math.atan2(aimDy, aimDx);
            replicaLocalFacingKnown = true;
        }
        DynamicWorldSnapshot current = dynamicBuffer.current();
        // orElseThrow relies on the replica's own player being present in every authoritative
        // snapshot once replicaReady holds.
        DynamicWorldSnapshot.PlayerState local = current.players().stream()
                .filter(player -> player.playerId().equals(clientPlayerId)).findFirst().orElseThrow();
        // Once the host acknowledges the first sequence that carried pressed actions, they no
        // longer need to be resent. Until then they are ORed into every outgoing batch.
        if (replicaPressedAcknowledgementSequence > 0L
                && local.acknowledgedCommandSequence() >= replicaPressedAcknowledgementSequence) {
            unacknowledgedReplicaPressedActions = 0L;
            replicaPressedAcknowledgementSequence = 0L;
        }
        LocalPlayerCommandAdapter.Source replicaSource = new LocalPlayerCommandAdapter.Source() {
            // The wrapper reports a fixed 25 actions. Held actions pass through only if
            // replicaHeldActionAllowed allows them, and the player position comes from the
            // presentation position rather than the source.
            @Override public int actionCount() { return 25; }
            @Override public boolean actionHeld(int actionIndex) {
                return replicaHeldActionAllowed(actionIndex) && source.actionHeld(actionIndex);
            }
            @Override public double analogMoveX() { return source.analogMoveX(); }
            @Override public double analogMoveY() { return source.analogMoveY(); }
            @Override public double aimWorldX() { return source.aimWorldX(); }
            @Override public double aimWorldY() { return source.aimWorldY(); }
            @Override public double playerX() { return presentationX; }
            @Override public double playerY() { return presentationY; }
            @Override public double playerMoveSpeed() { return source.playerMoveSpeed(); }
        };
        long pressedActions = pendingReplicaPredictionActions;
        // The intent targets the next authority tick. It carries only the prediction actions, not
        // the pressed actions waiting to be sent.
        replicaMovementIntent = adapter.capture(
                replicaSource, clientPlayerId, current.tick() + 1L, 0L, pressedActions);
        boolean pressedActionPending = pendingReplicaPressedActions != 0L;
        // Without pressed input, frames are sent at most every 33 ms (about two 60 Hz ticks) as a
        // heartbeat.
        boolean heartbeatDue = now - replicaLastCommandSendNanos >= 33_000_000L;
        if (!pressedActionPending && !heartbeatDue) return;

        // Sequences never fall below what the host has already acknowledged, so new frames are not
        // mistaken for old ones.
        replicaCommandSequence = Math.max(replicaCommandSequence, local.acknowledgedCommandSequence());
        long actionsToSend = pendingReplicaPressedActions | unacknowledgedReplicaPressedActions;
        // Ticks are estimated from the time since the last snapshot at 16,666,667 ns per tick (60
        // Hz), capped at 8. For example, 50 ms since receipt gives 3 ticks, so the floor is the
        // snapshot tick plus 3.
        long elapsedTicks = replicaLastReceiveNanos <= 0L ? 0L :
                Math.max(0L, Math.min(8L,
                        (now - replicaLastReceiveNanos) / 16_666_667L));
        long inputFloor = current.tick() + elapsedTicks;
        // A press with no heartbeat due sends a single frame. Heartbeats and dash presses send a
        // horizon of 3, so a lost frame does not drop the dash.
        boolean pressedOnly = pressedActionPending && !heartbeatDue;
        long firstTick = nextReplicaCommandTargetTick(
                replicaLastCommandTargetTick, replicaLastPressedTargetTick, inputFloor);
        // 0x20000 is the dash action bit.
        int length = replicaCommandHorizonLength(
                firstTick,
                current.tick(),
                pressedOnly && (actionsToSend & 0x20000L) == 0L ? 1 : 3);
        // A zero length means the horizon is already covered ahead of the authority tick. Nothing
        // is sent, and the pending presses stay queued for the next call.
        if (length == 0) return;
        for (int offset = 0; offset < length; offset++) {
            long targetTick = firstTick + offset;
            // Pressed bits for each offset come from pressedActionsForHorizon. Only frames that
            // actually carry presses update the pressed target tick and the acknowledgement
            // marker.
            long pressedForFrame = pressedActionsForHorizon(actionsToSend, offset);
            sendLocalCommand(PlayerCommandFrame.create(clientPlayerId, targetTick,
                    ++replicaCommandSequence, replicaMovementIntent.moveX(),
                    replicaMovementIntent.moveY(), replicaMovementIntent.aimWorldX(),
                    replicaMovementIntent.aimWorldY(), replicaMovementIntent.heldActions(),
                    pressedForFrame));
            if (pressedForFrame != 0L) replicaLastPressedTargetTick = targetTick;
            // The acknowledgement marker records only the first unacknowledged pressed sequence.
            // It is reset when the host catches up.
            if (pressedForFrame != 0L && replicaPressedAcknowledgementSequence == 0L) {
                replicaPressedAcknowledgementSequence = replicaCommandSequence;
            }
            // Only the first dash request is recorded and logged, because
            // lastReplicaDashRequestSequence is never reset in this method.
            if ((pressedForFrame & 0x20000L) != 0L
                    && lastReplicaDashRequestSequence == 0L) {
                lastReplicaDashRequestSequence = replicaCommandSequence;
                diagnose("Dash command sent (sequence " + replicaCommandSequence
                        + ", tick " + targetTick + ")");
            }
            replicaLastCommandTargetTick = targetTick;
        }
        // Pending presses are cleared only after a batch is actually sent. The early returns above
        // keep them for the next call.
        pendingReplicaPressedActions = 0L;
        replicaLastCommandSendNanos = now;
    }

    /** Clears the one-shot prediction actions, also from the current movement intent. */
    public void consumeReplicaPredictionActions() {
        pendingReplicaPredictionActions = 0L;
        if (replicaMovementIntent != null && replicaMovementIntent.pressedActions() != 0L) {
            replicaMovementIntent = PlayerCommandFrame.create(replicaMovementIntent.playerId(),
                    replicaMovementIntent.tick(), replicaMovementIntent.sequence(),
                    replicaMovementIntent.moveX(), replicaMovementIntent.moveY(),
                    replicaMovementIntent.aimWorldX(), replicaMovementIntent.aimWorldY(),
                    replicaMovementIntent.heldActions(), 0L);
        }
    }

    /**
     * Drops pending replica input and sends neutral frames so the host stops applying
     * the currently held movement and actions.
     */
    public void suspendReplicaGameplayInput() {
        replicaMovementIntent = null;
        pendingReplicaPressedActions = 0L;
        pendingReplicaPredictionActions = 0L;
        unacknowledgedReplicaPressedActions = 0L;
        replicaPressedAcknowledgementSequence = 0L;
        replicaLastPressedTargetTick = -1L;
        // Local prediction state is always cleared. Neutral frames are sent only when the
        // authority stream is live and not paused.
        if (!replicaReady() || sessionPolicy.paused() || awaitingResumeSnapshot) return;
        DynamicWorldSnapshot current = dynamicBuffer.current();
        DynamicWorldSnapshot.PlayerState local = current.players().stream()
                .filter(player -> player.playerId().equals(clientPlayerId)).findFirst().orElseThrow();
        replicaCommandSequence = Math.max(replicaCommandSequence, local.acknowledgedCommandSequence());
        long now = System.nanoTime();
        long elapsedTicks = replicaLastReceiveNanos <= 0L ? 0L :
                Math.max(0L, Math.min(8L,
                        (now - replicaLastReceiveNanos) / 16_666_667L));
        // Passing -1 as the pressed tick means previously pressed ticks do not constrain where the
        // neutral frames start.
        long firstTick = nextReplicaCommandTargetTick(replicaLastCommandTargetTick, -1L,
                current.tick() + elapsedTicks);
        // Three neutral frames on consecutive target ticks.
        for (int offset = 0; offset < 3; offset++) {
            long targetTick = firstTick + offset;
            sendLocalCommand(PlayerCommandFrame.create(clientPlayerId, targetTick, ++replicaCommandSequence,
                    0.0, 0.0, local.x(), local.y(), 0L, 0L));
            replicaLastCommandTargetTick = targetTick;
        }
        replicaLastCommandSendNanos = now;
        diagnose("Local gameplay overlay suspended replica input at authority tick " + current.tick());
    }

    /** Hands all queued remote commands to the receiver. */
    public int drainRemoteCommands(Consumer<PlayerCommandFrame> receiver) {
        if (receiver == null)
            throw new IllegalArgumentException("remote command receiver is required");
        int count = 0;
        PlayerCommandFrame command;
        while ((command = remoteCommands.poll()) != null) {
            receiver.accept(command);
            count++;
        }
        return count;
    }

    /** Drain all decoded remote dynamic-world build commands in arrival order. */
    public int drainRemoteBuildCommands(Consumer<PlayerBuildCommand> receiver) {
        if (receiver == null)
            throw new IllegalArgumentException("remote build receiver is required");
        int count = 0;
        PlayerBuildCommand command;
        while ((command = remoteBuildCommands.poll()) != null) {
            receiver.accept(command);
            count++;
        }
        return count;
    }

    /** Drain received presentation events. */
    public int drainPresentationEvents(Consumer<NativePresentationEvent> receiver) {
        if (receiver == null) {
            throw new IllegalArgumentException("presentation event receiver is required");
        }
        int count = 0;
        NativePresentationEvent event;
        while ((event = receivedPresentationEvents.poll()) != null) {
            receiver.accept(event);
            count++;
        }
        return count;
    }

    /** Host only: queues a presentation event, dropping the oldest ones beyond 256. */
    public void queuePresentationEvent(NativePresentationEvent event) {
        // Replicas and null events are silently ignored. The queue is bounded to 256, so a host
        // that stops flushing drops the oldest events instead of growing without limit.
        if (!hostAuthority() || event == null) {
            return;
        }
        while (pendingHostPresentationEvents.size() >= 256) {
            pendingHostPresentationEvents.pollFirst();
        }
        pendingHostPresentationEvents.addLast(event);
    }

    /** Drain received audio cues. */
    public int drainAudioCues(Consumer<NativeAudioCue> receiver) {
        if (receiver == null) {
            throw new IllegalArgumentException("audio cue receiver is required");
        }
        int count = 0;
        NativeAudioCue cue;
        while ((cue = receivedAudioCues.pollFirst()) != null) {
            receiver.accept(cue);
            count++;
        }
        return count;
    }

    /** Host only: queues one audio cue, dropping the oldest ones beyond 64. */
    public void queueAudioCue(NativeAudioCue cue) {
        // Same bounding as the presentation events, with a cap of 64 cues.
        if (!hostAuthority() || cue == null) {
            return;
        }
        while (pendingHostAudioCues.size() >= 64) {
            pendingHostAudioCues.pollFirst();
        }
        pendingHostAudioCues.addLast(cue);
    }

    /** Drain received world transition states. */
    public int drainWorldTransitionStates(Consumer<MultiplayerSessionPacketCodec.WorldTransitionState> receiver) {
        if (receiver == null) {
            throw new IllegalArgumentException("world transition receiver is required");
        }
        int count = 0;
        MultiplayerSessionPacketCodec.WorldTransitionState state;
        while ((state = receivedWorldTransitions.pollFirst()) != null) {
            receiver.accept(state);
            count++;
        }
        return count;
    }

    /** Broadcast the host's world transition state to the replicas. */
    public void publishWorldTransition(
            MultiplayerSessionPacketCodec.WorldTransitionState.Stage stage, int combatLevel) {
        if (!hostAuthority() || stage == null) {
            return;
        }
        // Each publish takes a new strictly increasing sequence, so replicas can order the
        // transitions. Negative combat levels are clamped to 0.
        hostWorldTransition = new MultiplayerSessionPacketCodec.WorldTransitionState(
                ++hostWorldTransitionSequence, stage, Math.max(0, combatLevel));
        broadcast(codec.encode(hostWorldTransition));
    }

    /**
     * Translate a replica's dynamic-world edit request into a build-command packet
     * sent to the authority.
     */
    public boolean sendBuildMutation(
            PlayerBuildCommand.Kind kind, String primaryId, String secondaryId,
            int gridX, int gridY, int quarterTurns, boolean delta) {
        // Rejected requests return false and consume no build sequence number.
        if (!replicaReady() || sessionPolicy.paused() || kind == null || clientPlayerId == null) {
            return false;
        }
        DynamicWorldSnapshot current = dynamicBuffer.current();
        long elapsedTicks = replicaLastReceiveNanos <= 0L ? 0L :
                Math.max(0L, Math.min(8L,
                        (System.nanoTime() - replicaLastReceiveNanos) / 16_666_667L));
        // Targets the tick after the last received authority tick plus the elapsed ticks.
        PlayerBuildCommand command = new PlayerBuildCommand(
                clientPlayerId,
                current.tick() + elapsedTicks + 1L,
                ++replicaBuildSequence,
                kind,
                primaryId,
                secondaryId,
                gridX,
                gridY,
                quarterTurns,
                delta);
        client.send(current.tick(), buildCommandPackets.encode(command));
        return true;
    }

    /** Re-establish the replica session from the saved reconnect context. */
    public Action reconnect() {
        // Reconnecting needs a saved context and no attempt already in progress. Otherwise the
        // call does nothing.
        if (reconnectContext == null || reconnecting || connectionAttempt != null) return Action.NONE;
        // The old transport is closed before the new attempt starts, so only one client connection
        // exists at a time.
        if (client != null) client.close();
        client = null;
        ReconnectContext context = reconnectContext;
        admissionToken = context.admissionToken();
        beginConnectionAttempt(
                new HostPort(context.host(), context.port(), admissionToken),
                codec.encode(new MultiplayerSessionPacketCodec.ReconnectHello(
                        context.build(), context.content(), context.profileId(), context.sessionId(),
                        context.playerId(), context.token())),
                true);
        // The reconnecting flag is set after the attempt starts. Further reconnect calls are then
        // ignored until the attempt resolves.
        hostMode = false;
        reconnecting = true;
        status = text.apply("network.reconnecting");
        diagnose(status);
        return Action.NONE;
    }

    public void openProfiles() { status = ""; }
    public void openConnect(String buildIdentity, String contentIdentity) {
        build = buildIdentity; content = contentIdentity; status = "";
    }

    public String startDedicatedHost(long sessionId, long runSeed, String buildIdentity,
                                     String contentIdentity, InetAddress bindAddress, String publicAddressOverride,
                                     int port, int minimumPlayers, int remoteLimit,
                                     String requestedToken, String password, boolean approvalRequired,
                                     PartyCampaignSession campaign) throws IOException {
        // The limits must satisfy 1 <= minimumPlayers <= remoteLimit <= 4. Any other combination
        // is rejected before any network state is touched.
        if (minimumPlayers < 1 || remoteLimit < minimumPlayers || remoteLimit > 4) {
            throw new IllegalArgumentException("dedicated player limits must be between 1 and 4");
        }
        // Any previous session is torn down before the new identities and token are applied.
        closeNetwork();
        build = buildIdentity;
        content = contentIdentity;
        // A blank or null token is replaced by a random one. A supplied token is stripped and
        // lowercased, then it must be exactly 32 hex digits.
        admissionToken = requestedToken == null || requestedToken.isBlank()
                ? randomAdmissionToken()
                : requestedToken.strip().toLowerCase(Locale.ROOT);
        if (!admissionToken.matches("[0-9a-f]{32}")) {
            throw new IllegalArgumentException(
                    "server token must be 32 lowercase hexadecimal characters");
        }
        lobby = new MultiplayerLobby(sessionId, build, content, remoteLimit,
                LobbyPasswordProof.admissionProof(
                        admissionToken, password == null ? "" : password));
        dedicatedPasswordProtected = password != null && !password.isBlank();
        // This check runs after the lobby is created but before listening starts. A mismatched
        // campaign leaves the lobby set with no socket open.
        if (campaign == null || campaign.sessionId() != sessionId || campaign.runSeed() != runSeed) {
            throw new IllegalArgumentException("dedicated campaign identity does not match the host session");
        }
        partyCampaign = campaign;
        // The backlog is the remote limit plus 8 extra slots.
        int listenPort = hostConnections.listen(bindAddress, port, 8 + remoteLimit);
        // An override address takes precedence. Otherwise a wildcard bind advertises the LAN IPv4
        // address, and a specific bind advertises itself.
        String joinHost = publicAddressOverride == null || publicAddressOverride.isBlank()
                ? (bindAddress.isAnyLocalAddress()
                ? localLanIpv4()
                : bindAddress.getHostAddress())
                : publicAddressOverride.strip();
        address = joinHost + ":" + listenPort;
        joinCode = DirectJoinCode.encode(joinHost, listenPort, admissionToken);
        dedicatedMode = true;
        dedicatedApprovalRequired = approvalRequired;
        dedicatedMinimumPlayers = minimumPlayers;
        remotePlayerLimit = remoteLimit;
        dedicatedRunSeed = runSeed;
        hostMode = true;
        lobbyDirty = true;
        status = ui("network.feedback.dedicatedListening", listenPort);
        return joinCode;
    }

    private PlayerProfileCatalog.State profiles = new PlayerProfileCatalog.State(List.of(), null);

    @Override public void close() {
        // A host with a running bootstrap ends the session with a shutdown reason so replicas are
        // told. Every other case just closes the network.
        if (hostMode && runBootstrap != null) endHostedSession(MultiplayerSessionPacketCodec.EndReason.HOST_SHUTDOWN);
        else closeNetwork();
    }

    public void scrollProfiles(int rows) {
        renderer.scrollProfiles(rows, profiles.profiles().size());
    }

    private Action clickProfiles(Path profileFile, Rectangle panel, int x, int y) {
        if (renderer.profileUpBounds(panel).contains(x, y)) {
            // The arrow buttons scroll four rows at a time.
            scrollProfiles(-4);
            return Action.NONE;
        }
        if (renderer.profileDownBounds(panel).contains(x, y)) {
            scrollProfiles(4);
            return Action.NONE;
        }
        for (int i = 0; i < profiles.profiles().size(); i++) {
            // A row hit selects that profile and persists the selection straight away.
            if (renderer.profileRowBounds(panel, i).contains(x, y)) {
                profiles = catalog.select(profiles, profiles.profiles().get(i).id());
                save(profileFile);
                cue(UiCue.BUTTON);
                return Action.NONE;
            }
        }
        // The create and back hits are checked independently, so overlapping bounds could trigger
        // both.
        if (renderer.createProfileBounds(panel).contains(x, y)) {
            createProfile(profileFile);
            cue(UiCue.BUTTON);
        }
        if (renderer.backBounds(panel).contains(x, y)) {
            cue(UiCue.BUTTON);
            return Action.CLOSE;
        }
        return Action.NONE;
    }
}
