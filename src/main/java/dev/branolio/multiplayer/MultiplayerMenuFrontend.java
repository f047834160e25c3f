/*
 * Drives the multiplayer menus and the live network session for one game instance, acting as a
 * listen host, a dedicated host or a replica client. Menu methods (draw, click, keyPressed, type)
 * edit text fields and lobby choices and return an Action that tells the caller which screen to
 * show next. tickNetwork is called each frame. It completes background connection attempts, pumps
 * every host peer and the client transport, runs heartbeats and the start countdown, and hands
 * back at most one pending Action. On the host, the game feeds publishInitialWorld,
 * publishDynamicWorld and the queue methods, and these become checkpoints, deltas and event
 * batches for each in-run peer. On a replica, received packets are validated into the dynamic
 * snapshot buffer and drain queues, and captureReplicaMovement turns local input into command
 * frames aimed a few ticks past the newest authority tick.
 */
package dev.branolio.multiplayer;

import dev.branolio.simulation.AuthoritativeClientWorldState;
import dev.branolio.simulation.AuthoritativeSnapshotEnvelope;
import dev.branolio.simulation.AuthoritativeSnapshotPacketCodec;
import dev.branolio.simulation.ConnectionAdmissionGate;
import dev.branolio.simulation.DynamicSnapshotBuffer;
import dev.branolio.simulation.DynamicWorldDelta;
import dev.branolio.simulation.DynamicWorldDeltaCodec;
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.DynamicWorldSnapshotAcceptance;
import dev.branolio.simulation.DynamicWorldSnapshotCodec;
import dev.branolio.simulation.EncryptedPacketTransport;
import dev.branolio.simulation.EntityId;
import dev.branolio.simulation.InitialWorldSnapshot;
import dev.branolio.simulation.InitialWorldSnapshotAcceptance;
import dev.branolio.simulation.InitialWorldSnapshotCodec;
import dev.branolio.simulation.LobbyPasswordProof;
import dev.branolio.simulation.LocalPlayerCommandAdapter;
import dev.branolio.simulation.MultiplayerLobby;
import dev.branolio.simulation.MultiplayerSessionPacketCodec;
import dev.branolio.simulation.MultiplayerSessionPolicy;
import dev.branolio.simulation.NativeAudioCue;
import dev.branolio.simulation.NativeAudioCueBatch;
import dev.branolio.simulation.NativeAudioCuePacketCodec;
import dev.branolio.simulation.NativePresentationEvent;
import dev.branolio.simulation.NativePresentationEventBatch;
import dev.branolio.simulation.NativePresentationEventPacketCodec;
import dev.branolio.simulation.PacketTransport;
import dev.branolio.simulation.PartyCampaignSession;
import dev.branolio.simulation.PlayerBuildCommand;
import dev.branolio.simulation.PlayerBuildCommandPacketCodec;
import dev.branolio.simulation.PlayerBuildSnapshot;
import dev.branolio.simulation.PlayerBuildSnapshotPacketCodec;
import dev.branolio.simulation.PlayerCommandBuffer;
import dev.branolio.simulation.PlayerCommandFrame;
import dev.branolio.simulation.PlayerCommandPacketCodec;
import dev.branolio.simulation.PlayerId;
import dev.branolio.simulation.PlayerIdentityProof;
import dev.branolio.simulation.PresentationInterestPolicy;
import dev.branolio.simulation.RemoteCommandAdmission;
import dev.branolio.simulation.TcpPacketTransport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

/**
 * Client and host front end for the multiplayer menus and session. In host mode it owns the
 * listening connections and queues presentation, audio and world transition data for the replicas.
 * In replica mode it turns local input into command frames aimed at future authority ticks.
 * Bridges the multiplayer menu browser to the exact native network and simulation services.
 */
public final class MultiplayerMenuFrontend implements AutoCloseable {
    /**
     * Minimum gap between replica command sends when no pressed action is staged: 33 ms. Held
     * movement is therefore resent about thirty times a second. captureReplicaMovement measures it
     * against replicaLastCommandSendNanos.
     */
    private static final long REPLICA_COMMAND_INTERVAL_NANOS = 33L * 1_000_000L;
    /**
     * Caps how many packets one transport delivers per tickNetwork call, for each host peer and
     * for the client alike. When the client uses all 16 and still has packets waiting,
     * replicaReceiveBudgetHits counts it.
     */
    private static final int NETWORK_PACKETS_PER_PULSE = 16;
    /**
     * One simulation tick, about 1/60 s. Replica code divides the time since the last snapshot by
     * it to estimate how far authority has moved since then; 50 ms gives 2 ticks by integer
     * division.
     */
    private static final long SIMULATION_TICK_NANOS = 16666667L;
    /**
     * publishDynamicWorld forces a full checkpoint once this many ticks have passed since the last
     * one, even when deltas stay small; at 60 ticks a second that is about every 5 s.
     */
    private static final long DYNAMIC_CHECKPOINT_INTERVAL_TICKS = 300L;
    /**
     * If no authoritative snapshot arrives for 500 ms, captureReplicaMovement stops producing
     * input until snapshots arrive again.
     */
    private static final long REPLICA_AUTHORITY_STALL_NANOS = Duration.ofMillis(500).toNanos();
    /**
     * Host and client each send a heartbeat request on every live link at this interval; the echo
     * gives the round-trip time.
     */
    private static final long HEARTBEAT_INTERVAL_NANOS = Duration.ofSeconds(2).toNanos();
    /**
     * A host peer or the client that receives nothing for this long is treated as lost. Heartbeat
     * echoes count as traffic, so a link that still answers stays under the limit.
     */
    private static final long CONNECTION_IDLE_TIMEOUT_NANOS = Duration.ofSeconds(15).toNanos();

    /**
     * Which of the two join inputs the connect screen edits and joins with: the address field or
     * the join code field.
     */
    private enum JoinInputMode {
        ADDRESS,
        CODE
    }

    /**
     * Everything needed to reclaim a seat after a dropped link: the endpoint and admission token,
     * the build and content identities used to join, and the session, player id and token from the
     * host's welcome. It is persisted as a reconnect lease and rebuilt from one in join.
     */
    private record ReconnectContext(
            String host, int port, String admissionToken, String build, String content,
            String profileId, long sessionId, PlayerId playerId, String token) {
    }

    /** Explicit connection lifecycle. */
    public enum ConnectionState {
        /**
         * No attempt in progress; closeNetwork and cancelConnectionAttempt return here.
         */
        IDLE,
        /**
         * A fresh join's TCP connect is running on the background thread.
         */
        CONNECTING,
        /**
         * The transport is open and the hello was sent; the host's welcome has not arrived yet.
         */
        HANDSHAKING,
        /**
         * Set after a resumed welcome or a run bootstrap, and kept until a dynamic snapshot is
         * accepted.
         */
        SYNCHRONIZING,
        /**
         * Set on a fresh welcome and again by every accepted dynamic snapshot.
         */
        CONNECTED,
        /**
         * A reconnect's TCP connect is running; the handshake afterwards uses HANDSHAKING like a
         * fresh join.
         */
        RECONNECTING,
        /**
         * Set when a connect fails, when join input cannot be parsed, or when the host rejects the
         * hello.
         */
        FAILED
    }

    /**
     * Sound cues for menu feedback, queued by cue() and drained by the caller: button presses,
     * each countdown step and the run start.
     */
    public enum UiCue { BUTTON, COUNTDOWN, START }

    /**
     * Screens the caller shows. It passes the current one into draw, click and keyPressed, which
     * map it onto the renderer's own screen type.
     */
    public enum Screen {
        PROFILES,
        CONNECT,
        LOBBY
    }

    /** Menu transitions requested by the network front end. */
    public enum Action {
        /**
         * Nothing for the caller to change.
         */
        NONE,
        /**
         * Go to the connect screen, e.g. after leaving a lobby or after the host ended the
         * session.
         */
        SHOW_CONNECT,
        SHOW_LOBBY,
        /**
         * Returned once by tickNetwork when a hosted run has its bootstrap; startDelivered keeps
         * it from repeating.
         */
        START_HOST,
        /**
         * A replica lost its link mid-run, or a reconnect attempt failed to connect.
         */
        CLIENT_DISCONNECTED,
        /**
         * The host answered a reconnect with a resumed seat.
         */
        CLIENT_RECONNECTED,
        /**
         * Leave the multiplayer menus.
         */
        CLOSE
    }

    /** Removal vote tally for one target player. */
    public record RemovalVoteRow(
            PlayerId targetId, String displayName, int approvals, int required, boolean localApproved) {
    }

    /**
     * One row of the host's roster view. roundTripMillis comes from the last heartbeat echo of the
     * connection carrying that player, or is -1 when no connection does, as for the listen host's
     * own player.
     */
    public record HostedPlayerStatus(
            PlayerId playerId, String displayName, String shapeId, boolean ready, boolean connected,
            long roundTripMillis) {
    }

    /**
     * A dedicated-server join waiting for administrator approval, keyed by the peer's connection
     * id; waitingSeconds is whole seconds since the hello arrived.
     */
    public record PendingJoinStatus(String requestId, String displayName, String profileId, long waitingSeconds) {
    }

    /**
     * Host byte counters plus a per-family packet snapshot; a replica gets zeros and the empty
     * snapshot.
     */
    public record HostNetworkTelemetry(
            long receivedBytes, long sentBytes, HostPacketTelemetry.Snapshot packets) {
        public HostNetworkTelemetry {
            // A null snapshot is swapped for the empty one, so callers can read packets() without
            // a null check.
            packets = packets == null ? HostPacketTelemetry.Snapshot.empty() : packets;
        }
    }

    /**
     * Profiles are read from the catalog file in load and written back after each selection or
     * creation.
     */
    private final PlayerProfileCatalog catalog = new PlayerProfileCatalog();
    private final ReconnectLeaseStore reconnectLeases = new ReconnectLeaseStore();
    private final MultiplayerHostPreferences hostPreferences = new MultiplayerHostPreferences();
    private final MultiplayerMenuRenderer renderer = new MultiplayerMenuRenderer();
    /**
     * Resolves UI text keys; ui() also fills "{n}" placeholders in the resolved text.
     */
    private Function<String, String> text = MultiplayerUiText::text;

    public void setTextLookup(Function<String, String> lookup) {
        // Set here, in the renderer and in the admin overlay, so all three show the same language;
        // a null lookup throws before anything changes.
        text = Objects.requireNonNull(lookup);
        renderer.setTextLookup(lookup);
        adminOverlay.setTextLookup(lookup);
    }

    private final MultiplayerSessionPacketCodec codec = new MultiplayerSessionPacketCodec();
    private final AuthoritativeSnapshotPacketCodec snapshotPackets = new AuthoritativeSnapshotPacketCodec();
    private final InitialWorldSnapshotCodec worldSnapshots = new InitialWorldSnapshotCodec();
    private final DynamicWorldSnapshotCodec dynamicSnapshots = new DynamicWorldSnapshotCodec();
    private final DynamicWorldDeltaCodec dynamicDeltas = new DynamicWorldDeltaCodec();
    /**
     * Delta base on a replica: each checkpoint seeds it and each delta is applied to it to rebuild
     * a full snapshot; a new initial world clears it.
     */
    private final AuthoritativeClientWorldState authoritativeClientState = new AuthoritativeClientWorldState();
    private final PlayerCommandPacketCodec commandPackets = new PlayerCommandPacketCodec();
    private final PlayerBuildCommandPacketCodec buildCommandPackets = new PlayerBuildCommandPacketCodec();
    private final PlayerBuildSnapshotPacketCodec buildSnapshotPackets = new PlayerBuildSnapshotPacketCodec();
    private final NativePresentationEventPacketCodec presentationEventPackets = new NativePresentationEventPacketCodec();
    private final NativeAudioCuePacketCodec audioCuePackets = new NativeAudioCuePacketCodec();
    private final PresentationInterestPolicy presentationInterest = new PresentationInterestPolicy();
    /**
     * Tile size and biome set that every published or received initial world must match; both are
     * fixed by the constructor.
     */
    private final int expectedTileSize;
    private final Set<String> allowedBiomes;
    private final MultiplayerHostConnections hostConnections = new MultiplayerHostConnections();
    private final HostPacketTelemetry hostPacketTelemetry = new HostPacketTelemetry();
    /**
     * Command frames admitted by handleHostPacket wait here until the game drains them; reaching
     * 256 queued makes the sending peer fail.
     */
    private final Queue<PlayerCommandFrame> remoteCommands = new ArrayDeque<>();
    /**
     * Build commands wait here in arrival order; at 64 queued a further command fails its sender.
     */
    private final Queue<PlayerBuildCommand> remoteBuildCommands = new ArrayDeque<>();
    /**
     * Host presentation events waiting for the next publish; queuePresentationEvent keeps at most
     * 256 and drops the oldest first.
     */
    private final ArrayDeque<NativePresentationEvent> pendingHostPresentationEvents = new ArrayDeque<>();
    /**
     * Replica presentation events received but not yet drained, also capped at 256 with the oldest
     * dropped.
     */
    private final ArrayDeque<NativePresentationEvent> receivedPresentationEvents = new ArrayDeque<>();
    /**
     * Host audio cues waiting for the next publish, at most 64 with the oldest dropped.
     */
    private final ArrayDeque<NativeAudioCue> pendingHostAudioCues = new ArrayDeque<>();
    /**
     * Replica audio cues received but not yet drained, at most 64 with the oldest dropped.
     */
    private final ArrayDeque<NativeAudioCue> receivedAudioCues = new ArrayDeque<>();
    /**
     * Replica world transition states waiting to be drained; at most 8 are held.
     */
    private final ArrayDeque<MultiplayerSessionPacketCodec.WorldTransitionState> receivedWorldTransitions =
            new ArrayDeque<>();
    /**
     * Menu cues for the caller; once 16 are waiting, cue() drops new ones rather than old ones.
     */
    private final ArrayDeque<UiCue> uiCues = new ArrayDeque<>();
    /**
     * Diagnostic lines for the caller, at most 64, oldest dropped first.
     */
    private final ArrayDeque<String> networkDiagnostics = new ArrayDeque<>();
    /**
     * Newest build snapshot the host sent for each player. publishBuildSnapshot ignores revisions
     * that are not newer, and sendCatchup resends the stored one to a resumed player.
     */
    private final Map<PlayerId, PlayerBuildSnapshot> publishedBuildSnapshots = new HashMap<>();
    /**
     * Highest accepted command sequence per remote player, raised only by
     * acknowledgeRemoteCommand; it seeds a new RemoteCommandAdmission.
     */
    private final Map<PlayerId, Long> acknowledgedCommands = new HashMap<>();
    /**
     * Dedicated joins awaiting approval keyed by connection id; insertion order keeps
     * pendingJoinStatuses in arrival order.
     */
    private final Map<String, PendingJoinRequest> pendingJoinRequests = new LinkedHashMap<>();
    /**
     * Pause, removal-vote and progression-save state, used by both the host and replica paths.
     */
    private final MultiplayerSessionPolicy sessionPolicy = new MultiplayerSessionPolicy();
    private PlayerProfileCatalog.State profiles = new PlayerProfileCatalog.State(List.of(), null);
    /**
     * The hello is kept so an approval can admit it later without the client sending it again.
     */
    private record PendingJoinRequest(MultiplayerSessionPacketCodec.ClientHello hello, long requestedAtNanos) {
    }

    /**
     * A no-op by default, so handleClientPacket can call it before any listener is set.
     */
    private Consumer<String> adminAnnouncement = message -> {};

    public void setAdminAnnouncementListener(Consumer<String> adminAnnouncement) {
        this.adminAnnouncement = adminAnnouncement;
    }

    /** Sends a dedicated-host operator notice to every accepted player. */
    public void announce(String message) {
        // Only a dedicated host may announce.
        if (!dedicatedMode) throw new IllegalStateException("Dedicated host required");
        var payload = AdminProtocol.encode(new AdminProtocol.Announcement(message));
        // Only peers with a player id get the notice; a failed send disconnects that peer and the
        // loop moves on.
        for (var peer : hostConnections.peers()) {
            if (peer.playerId == null) continue;
            try {
                sendHostPacket(peer, HostPacketTelemetry.Family.CONTROL, payload);
            } catch (RuntimeException exception) {
                disconnectPeer(peer);
            }
        }
    }

    /**
     * The overlay calls back into requestAdministration and administrationConnected, so it can
     * only send while this client is an admitted player.
     */
    private final MultiplayerAdminOverlay adminOverlay = new MultiplayerAdminOverlay(
            this::requestAdministration, this::administrationConnected);
    private DedicatedRemoteAdministration remoteAdmin;
    /**
     * Raised by each admin request; responses above it, or older than the stored response, are
     * dropped on arrival.
     */
    private long adminSequence;
    /**
     * volatile, so a read from any thread sees the latest response stored by the packet handler.
     */
    private volatile AdminProtocol.Response adminResponse;

    public void openAdministration(Component component) {
        // Opening the overlay also suspends gameplay input, sending neutral frames so the host
        // stops applying held movement while the overlay has focus.
        adminOverlay.toggle();
        if (adminOverlay.open()) suspendReplicaGameplayInput();
    }

    public String selectedProfileIdentity() {
        var profile = selectedProfile();
        return profile == null ? "" : profile.id().toString();
    }

    public boolean administrationOpen() { return adminOverlay.open(); }

    public void drawAdministration(Graphics2D graphics, int x, int y, Color color, int width, int height) {
        adminOverlay.draw(graphics, x, y, color, width, height);
    }

    public boolean administrationKey(KeyEvent event) { return adminOverlay.keyPressed(event); }
    public boolean administrationType(char typed) { return adminOverlay.type(typed); }
    public boolean administrationPress(int x, int y, int button) { return adminOverlay.press(x, y, button); }
    public boolean administrationRelease() { return adminOverlay.release(); }
    public boolean administrationWheel(double amount) { return adminOverlay.wheel(amount); }

    public void configureRemoteAdministration(DedicatedRemoteAdministration remoteAdmin) {
        this.remoteAdmin = remoteAdmin;
    }

    public AdminProtocol.Response adminResponse() {
        return adminResponse;
    }

    public boolean administrationConnected() {
        // True only while a client transport exists, the host assigned a player id and the replica
        // is not marked disconnected.
        return client != null && clientPlayerId != null && !clientDisconnected;
    }

    public long requestAdministration(AdminProtocol.Operation operation, String profile, String alias) {
        // Without an admitted link nothing is sent, the stale response is cleared and 0 is
        // returned, a value no real request uses.
        if (client == null || clientPlayerId == null || clientDisconnected) {
            adminResponse = null;
            return 0;
        }
        // Pre-increment makes the first request sequence 1, keeping 0 free for "not sent"; the
        // returned sequence lets the caller match the response.
        client.send(0, AdminProtocol.encode(new AdminProtocol.Request(
                ++adminSequence, operation, profile, alias)));
        return adminSequence;
    }

    /**
     * Text held by the menus: draft is the profile name being typed; address, join code, password
     * and host port belong to the connect screen.
     */
    private String draft = "";
    private String address = "";
    private String joinCodeInput = "";
    private String password = "";
    private String hostPort = "";
    private String joinCode = "";
    /**
     * 32 lowercase hex characters while hosting or connected. It keys the encrypted transport and
     * the password proof; closeNetwork clears it.
     */
    private String admissionToken = "";
    private String status = "";
    private String build = "";
    private String content = "";
    private Path hostPreferencesPath;
    private Path multiplayerProfilesPath;
    private JoinInputMode joinInputMode = JoinInputMode.CODE;
    /**
     * Anchor and caret bound the selection in whichever field activeTextInput() names; they are
     * equal when nothing is selected.
     */
    private int inputAnchor;
    private int inputCaret;
    private boolean selectingInput;
    private boolean passwordFocused;
    private boolean hostPortFocused;
    /**
     * lobby exists only on a host; remoteLobby is a replica's copy from the latest LobbySnapshot.
     */
    private MultiplayerLobby lobby;
    private PartyCampaignSession partyCampaign;
    private MultiplayerSessionPacketCodec.LobbySnapshot remoteLobby;
    /**
     * Set on a host when the countdown finishes and on a replica when the bootstrap arrives; many
     * host paths treat it as "a run has started".
     */
    private MultiplayerSessionPacketCodec.RunBootstrap runBootstrap;
    private InitialWorldSnapshot initialWorld;
    /**
     * The dynamic snapshot last published by the host, base for the next delta; null forces a
     * checkpoint.
     */
    private DynamicWorldSnapshot lastPublishedDynamic;
    private PlayerBuildSnapshot replicaBuildSnapshot;
    /**
     * The world transition the host last published; sendCatchup resends it unless its stage is
     * COMPLETE.
     */
    private MultiplayerSessionPacketCodec.WorldTransitionState hostWorldTransition;
    /**
     * Latest captured local intent for client-side prediction; null whenever input is suspended.
     */
    private PlayerCommandFrame replicaMovementIntent;
    private DynamicWorldSnapshotAcceptance dynamicAcceptance;
    /**
     * Replaced with a new buffer, not cleared, whenever a new world or roster begins, so ready()
     * stays false until fresh snapshots arrive.
     */
    private DynamicSnapshotBuffer dynamicBuffer = new DynamicSnapshotBuffer();
    private long replicaSnapshotCount;
    private long replicaDeltaCount;
    private long replicaPayloadBytes;
    /**
     * Time of the last accepted dynamic snapshot, 0 before the first; the previous one is kept in
     * the next field for interpolation.
     */
    private long replicaLastReceiveNanos;
    private long replicaPreviousReceiveNanos;
    /**
     * Measured host send interval, starting at 100 ms; it drives the interpolation alpha and the
     * profiler's netHz.
     */
    private long replicaInterpolationNanos = 100_000_000L;
    private long replicaLastTick;
    private long replicaReceiveBudgetHits;
    private int replicaReceiveBacklogPeak;
    private long hostSnapshotCount;
    private long hostDeltaCount;
    private long hostLastPayloadBytes;
    /**
     * Tick of the last full checkpoint published; 0 means none yet in this world.
     */
    private long lastDynamicCheckpointTick;
    private long hostPresentationBatchCount;
    private long hostPresentationEventCount;
    private long replicaPresentationBatchCount;
    private long replicaPresentationEventCount;
    private long hostAudioBatchCount;
    private long hostAudioCueCount;
    private long replicaAudioBatchCount;
    private long replicaAudioCueCount;
    private long clientLastPacketNanos;
    private long clientLastHeartbeatNanos;
    private long clientHeartbeatNonce;
    private long clientHeartbeatStartedNanos;
    private long clientRoundTripNanos;
    private double replicaLocalFacingAngle;
    private boolean replicaLocalFacingKnown;
    /**
     * After a resync request, deltas are ignored until a checkpoint arrives.
     */
    private boolean awaitingReplicaCheckpoint;
    /**
     * After a resume, input is withheld until a snapshot newer than resumeSnapshotBaseTick
     * arrives.
     */
    private boolean awaitingResumeSnapshot;
    /**
     * Set by a resumed welcome so the host's catch-up copy of the same world topology is accepted
     * once instead of refused as a replay.
     */
    private boolean reconnectCatchupTopologyExpected;
    private boolean replicaInputSuspendedForAuthorityStall;
    private long resumeSnapshotBaseTick = -1;
    private PacketTransport client;
    private PlayerId clientPlayerId;
    /**
     * A running background connect; while it is set, another attempt is refused and the Join
     * button cancels instead.
     */
    private CompletableFuture<TcpPacketTransport> connectionAttempt;
    private HostPort activeClientTarget;
    /**
     * Hello bytes to send as soon as the transport opens; cleared on both outcomes.
     */
    private byte[] pendingClientHello;
    private boolean pendingReconnect;
    /**
     * True from the start of a reconnect until a welcome or a rejection; a rejection while it is
     * set deletes the saved lease.
     */
    private boolean reconnectHandshakePending;
    private ConnectionState connectionState = ConnectionState.IDLE;
    private ReconnectContext reconnectContext;
    private boolean hostMode;
    /**
     * Set by every roster change on the host; tickNetwork then sends one LobbySnapshot and clears
     * it.
     */
    private boolean lobbyDirty;
    private boolean multiplayerRun;
    /**
     * Lets tickNetwork return START_HOST only once per hosted run.
     */
    private boolean startDelivered;
    private boolean clientDisconnected;
    private boolean reconnecting;
    private boolean joinCodeRevealed;
    /**
     * Seconds left before a hosted run starts, 0 when no countdown runs; nextCountdownNanos is
     * when it next drops by one.
     */
    private int startCountdown;
    private long nextCountdownNanos;
    /**
     * Newest tick the host game reported; setAuthoritativeHostTick refuses to move it backwards.
     */
    private long authoritativeHostTick;
    private long replicaCommandSequence;
    private long replicaBuildSequence;
    private long replicaResyncSequence;
    /**
     * One-shot actions staged since the last send; they ride only on the next send's first frame.
     */
    private long pendingReplicaPressedActions;
    /**
     * The dash bit, kept after sending and repeated on every send until the host's acknowledged
     * sequence reaches replicaPressedAcknowledgementSequence.
     */
    private long unacknowledgedReplicaPressedActions;
    private long replicaPressedAcknowledgementSequence;
    private long lastReplicaDashRequestSequence;
    /**
     * Actions staged for local prediction until consumeReplicaPredictionActions clears them.
     */
    private long pendingReplicaPredictionActions;
    private long replicaLastCommandSendNanos;
    /**
     * -1 means no frame has been targeted yet, so nextReplicaCommandTargetTick falls back to the
     * authority floor.
     */
    private long replicaLastCommandTargetTick = -1;
    private long replicaLastPressedTargetTick = -1;
    /**
     * Stream sequences: a replica refuses any batch whose sequence is not above the last accepted
     * one, and closeNetwork zeros host and replica sides together.
     */
    private long hostPresentationSequence;
    private long replicaPresentationSequence;
    private long hostAudioSequence;
    private long replicaAudioSequence;
    private long hostWorldTransitionSequence;
    private long replicaWorldTransitionSequence;
    private boolean dedicatedMode;
    private boolean dedicatedApprovalRequired;
    /**
     * Remote seats a host accepts: 3 on a listen host next to the local player, or the configured
     * limit on a dedicated server.
     */
    private int remotePlayerLimit = 3;
    private int dedicatedMinimumPlayers = 1;
    private long dedicatedRunSeed;
    private String disconnectReason = "";
    private Action pendingAction = Action.NONE;
    /**
     * Clock for the admin rate limits; the package-private constructor can inject another.
     */
    private final LongSupplier adminClock;
    private boolean dedicatedPasswordProtected;

    public MultiplayerMenuFrontend(int expectedTileSize, Set<String> biomes) {
        // The public constructor uses System.nanoTime for the admin rate limits.
        this(expectedTileSize, biomes, System::nanoTime);
    }

    MultiplayerMenuFrontend(int expectedTileSize, Set<String> biomes, LongSupplier clock) {
        adminClock = Objects.requireNonNull(clock);
        // Tile size must be 8 to 256 and at least one biome allowed; the biome set is copied, so
        // the caller's later edits do not change acceptance.
        if (expectedTileSize < 8 || expectedTileSize > 256 || biomes == null || biomes.isEmpty()) {
            throw new IllegalArgumentException("world acceptance policy is required");
        }
        this.expectedTileSize = expectedTileSize;
        allowedBiomes = Set.copyOf(biomes);
    }

    public void load(Path path) {
        // Same as load(path, "") with no profile preselected.
        load(path, "");
    }

    public void load(Path path, String singleplayerProfileId) {
        // Stored absolute and normalized because reconnect lease paths are derived from it; a null
        // path turns lease storage off.
        multiplayerProfilesPath = path == null ? null : path.toAbsolutePath().normalize();
        try {
            profiles = catalog.load(path);
            if (singleplayerProfileId != null && !singleplayerProfileId.isBlank()) {
                // Preselect the given profile when the catalog holds it.
                profiles = catalog.selectIfPresent(profiles, singleplayerProfileId);
            }
            // Host preferences sit beside the profile file; a saved port of 0 means none and shows
            // as an empty field.
            hostPreferencesPath = MultiplayerHostPreferences.pathBesideProfiles(path);
            int preferredPort = hostPreferences.load(hostPreferencesPath).preferredPort();
            hostPort = preferredPort == 0 ? "" : Integer.toString(preferredPort);
        } catch (IOException exception) {
            diagnose("Could not load multiplayer settings: " + safeMessage(exception));
            status = text.apply("network.feedback.settingsLoad");
        }
    }

    public void draw(Graphics2D graphics, int x, int y, Screen screen,
                     MultiplayerMenuRenderer.ShapePortraitPainter portraitPainter,
                     int contentWidth, int contentHeight) {
        PlayerProfileCatalog.Profile selected = profiles.selectedProfile();
        // The frontend's screens map one to one onto the renderer's.
        MultiplayerMenuRenderer.Screen rendererScreen = switch (screen) {
            case PROFILES -> MultiplayerMenuRenderer.Screen.PROFILES;
            case CONNECT -> MultiplayerMenuRenderer.Screen.CONNECT;
            case LOBBY -> MultiplayerMenuRenderer.Screen.LOBBY;
        };
        // The start-button state and countdown come from the local lobby on a host and from the
        // last LobbySnapshot on a replica; a replica without one shows 0.
        renderer.draw(graphics, x, y, new MultiplayerMenuRenderer.View(
                rendererScreen, profiles.profiles(),
                selected == null ? -1 : profiles.profiles().indexOf(selected), draft,
                activeJoinInput(), password, hostPort, joinCode,
                joinCodeRevealed, status, partyRows(), hostMode ? hostLobbyCanStart() : remoteLobbyCanStart(),
                hostMode, canReconnect(), hostMode ? startCountdown : remoteLobby == null ? 0 : remoteLobby.countdown(),
                joinInputMode == JoinInputMode.CODE, passwordFocused, hostPortFocused, connectionAttempt != null,
                inputAnchor, inputCaret),
                portraitPainter, contentWidth, contentHeight, connectionState);
    }

    /** Draws the main menu's Multiplayer button and selected profile summary. */
    public void drawMainMenuControls(Graphics2D graphics, Rectangle multiplayer, Rectangle profile,
                                     int mouseX, int mouseY) {
        renderer.drawMainMenuControls(graphics, multiplayer, profile, mainMenuLabel(), profileLabel(),
                hasProfile(), mouseX, mouseY);
    }

    public Action click(Path save, int width, int height, Screen screen,
                        int x, int y, String build, String content) {
        // Hit tests run in a fixed order and return at the first match, so overlapping bounds
        // resolve to the earlier check.
        Rectangle panel = renderer.panelBounds(width, height);
        if (screen == Screen.PROFILES) return clickProfiles(save, panel, x, y);
        if (screen == Screen.CONNECT) {
            if (renderer.hostBounds(panel).contains(x, y)) { cue(UiCue.BUTTON); return host(build, content); }
            if (renderer.joinBounds(panel).contains(x, y)) {
                // While a connect runs the Join button cancels it instead of starting a second
                // one.
                cue(UiCue.BUTTON); if (connectionAttempt != null) { cancelConnectionAttempt(); return Action.NONE; } return join(build, content); }
            if (renderer.ipModeBounds(panel).contains(x, y)) {
                setJoinInputMode(JoinInputMode.ADDRESS); cue(UiCue.BUTTON); return Action.NONE; }
            if (renderer.codeModeBounds(panel).contains(x, y)) {
                setJoinInputMode(JoinInputMode.CODE); cue(UiCue.BUTTON); return Action.NONE; }
            if (renderer.pasteBounds(panel).contains(x, y)) {
                passwordFocused = false; hostPortFocused = false; selectAllJoinInput();
                // Paste replaces the whole join input: it is selected first, then the clipboard
                // text replaces the selection.
                replaceInputSelection(readClipboard()); cue(UiCue.BUTTON); return Action.NONE;
            }
            if (renderer.addressBounds(panel).contains(x, y)) {
                passwordFocused = false;
                hostPortFocused = false;
                // Clicking a field focuses it and puts the caret at the clicked character;
                // selectingInput lets a drag extend the selection.
                inputAnchor = inputCaret = inputIndexAt(renderer.addressBounds(panel), x);
                selectingInput = true;
                return Action.NONE;
            }
            if (renderer.passwordBounds(panel).contains(x, y)) {
                passwordFocused = true;
                hostPortFocused = false;
                inputAnchor = inputCaret = inputIndexAt(renderer.passwordBounds(panel), x);
                selectingInput = true;
                return Action.NONE;
            }
            if (renderer.hostPortBounds(panel).contains(x, y)) {
                passwordFocused = false;
                hostPortFocused = true;
                inputAnchor = inputCaret = inputIndexAt(renderer.hostPortBounds(panel), x);
                selectingInput = true;
                return Action.NONE;
            }
        } else {

            // Copy and reveal act only on a host that has a join code.
            if (hostMode && !joinCode.isBlank() && renderer.copyJoinCodeBounds(panel).contains(x, y)) {
                copyToClipboard(joinCode);
                status = text.apply("network.feedback.codeCopied");
                cue(UiCue.BUTTON); return Action.NONE;
            }
            if (hostMode && !joinCode.isBlank() && renderer.revealJoinCodeBounds(panel).contains(x, y)) {
                joinCodeRevealed = !joinCodeRevealed;
                status = joinCodeRevealed ? text.apply("network.feedback.codeRevealed")
                        : text.apply("network.feedback.codeHidden");
                cue(UiCue.BUTTON); return Action.NONE;
            }
            // While a reconnect is possible the start button acts as Reconnect, checked before any
            // lobby action.
            if (canReconnect() && renderer.startBounds(panel).contains(x, y)) { cue(UiCue.BUTTON); return reconnect(); }
            int row = localPartyRow();
            // The shape can change only while not ready, and ready toggles only once a shape is
            // chosen; un-readying may cancel a running countdown.
            if (row >= 0 && renderer.shapeCycleBounds(panel, row).contains(x, y) && !localReady()) {
                cycleLocalShape(); cue(UiCue.BUTTON); return Action.NONE; }
            if (row >= 0 && renderer.rowReadyBounds(panel, row).contains(x, y) && !localShape().isBlank()) {
                setLocalReady(!localReady()); cancelCountdownIfInvalid();
                cue(UiCue.BUTTON); return Action.NONE; }
            // A host starts the countdown itself; a replica only asks, and the host decides.
            if (renderer.startBounds(panel).contains(x, y) && hostMode && hostLobbyCanStart()) {
                requestHostedRunStart(clientPlayerId); return Action.NONE; }
            if (renderer.startBounds(panel).contains(x, y) && !hostMode && remoteLobbyCanStart() &&
                    client != null && clientPlayerId != null) {
                client.send(0L, codec.encode(new MultiplayerSessionPacketCodec.StartRunRequest(clientPlayerId)));
                status = text.apply("network.feedback.startRequested"); return Action.NONE;
            }
        }
        // Back leaves an unstarted lobby, which drops its lease, and closes the network; from the
        // lobby it returns to connect, elsewhere it closes the menus.
        if (renderer.backBounds(panel).contains(x, y)) {
            cue(UiCue.BUTTON); leaveUnstartedLobby(screen); closeNetwork();
            return screen == Screen.LOBBY ? Action.SHOW_CONNECT : Action.CLOSE;
        }
        return Action.NONE;
    }

    public Action keyPressed(Path save, Screen screen, int keyCode,
                             boolean shortcutDown, boolean shiftDown) {
        // Escape acts like Back on every screen.
        if (keyCode == KeyEvent.VK_ESCAPE) {
            leaveUnstartedLobby(screen);
            closeNetwork();
            return screen == Screen.LOBBY ? Action.SHOW_CONNECT : Action.CLOSE;
        }
        if (screen == Screen.PROFILES && (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN)
                && !profiles.profiles().isEmpty()) {
            int index = profiles.profiles().indexOf(profiles.selectedProfile());
            // floorMod wraps around: with three profiles, Up from index 0 gives floorMod(-1, 3) =
            // 2, the last one. With none selected indexOf gives -1, so Down lands on 0.
            int next = Math.floorMod(index + (keyCode == KeyEvent.VK_UP ? -1 : 1),
                    profiles.profiles().size());
            profiles = catalog.select(profiles, profiles.profiles().get(next).id());
            renderer.revealProfile(next, profiles.profiles().size());
            save(save); cue(UiCue.BUTTON); return Action.NONE;
        }
        // Shortcut keys: select all, copy, cut (copy then delete the selection) and paste, each in
        // the focused field.
        if (screen == Screen.CONNECT && shortcutDown) {
            if (keyCode == KeyEvent.VK_A) { inputAnchor = 0; inputCaret = activeTextInput().length(); return Action.NONE; }
            if (keyCode == KeyEvent.VK_C) { copySelection(); return Action.NONE; }
            if (keyCode == KeyEvent.VK_X) { copySelection(); replaceInputSelection(""); return Action.NONE; }
            if (keyCode == KeyEvent.VK_V) { replaceInputSelection(readClipboard()); return Action.NONE; }
        }
        if (screen == Screen.CONNECT && (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_RIGHT
                || keyCode == KeyEvent.VK_HOME || keyCode == KeyEvent.VK_END)) {
            moveInputCaret(keyCode, shiftDown);
            return Action.NONE;
        }
        if (keyCode == KeyEvent.VK_BACK_SPACE) {
            if (screen == Screen.PROFILES && !draft.isEmpty())
                draft = draft.substring(0, draft.length() - 1);
            else if (screen == Screen.CONNECT) deleteInput(false);
        } else if (keyCode == KeyEvent.VK_DELETE && screen == Screen.CONNECT) {
            deleteInput(true);
        } else if (keyCode == KeyEvent.VK_ENTER) {
            // Enter joins with the build and content stored by openConnect, since this method
            // receives none.
            if (screen == Screen.PROFILES) createProfile(save);
            else if (screen == Screen.CONNECT) return join(build, content);
        }
        return Action.NONE;
    }

    /** Leaving a lobby whose run has not started frees the seat, so its reconnect lease goes too. */
    private void leaveUnstartedLobby(Screen screen) {
        // A lobby is unstarted when no bootstrap arrived and the remote lobby is missing or not
        // started. The lease is cleared before reconnectContext is dropped because
        // clearReconnectLease finds the file through that context.
        if (screen == Screen.LOBBY && runBootstrap == null && (remoteLobby == null || !remoteLobby.started())) {
            clearReconnectLease();
            reconnectContext = null;
        }
    }

    public void type(Screen screen, char ch) {
        // Control characters are ignored; profile names stop at 24 characters, connect fields at
        // the limits in replaceInputSelection.
        if (Character.isISOControl(ch)) return;
        if (screen == Screen.PROFILES && draft.length() < 24) draft += ch;
        else if (screen == Screen.CONNECT) replaceInputSelection(Character.toString(ch));
    }

    public void dragInputSelection(int width, int height, int x, int y) {
        // Only extends a selection begun by a click in a field; the focused field decides which
        // bounds are measured.
        if (!selectingInput) return;
        Rectangle panel = renderer.panelBounds(width, height);
        Rectangle field = passwordFocused ? renderer.passwordBounds(panel)
                : hostPortFocused ? renderer.hostPortBounds(panel) : renderer.addressBounds(panel);
        inputCaret = inputIndexAt(field, x);
    }

    public void endInputSelection() { selectingInput = false; }

    public Action tickNetwork() {
        // Step order matters: a finished connect becomes the client before packets are pumped,
        // closed-intake requests are purged before new connections are accepted, and lobby changes
        // from this tick's packets go out in one broadcast.
        try {

            adminOverlay.tick();
            completeConnectionAttempt();
            discardClosedIntakeRequests();
            acceptPending();
            expirePendingHandshakes();
            for (var peer : hostConnections.peers()) pumpHostPeer(peer);
            if (lobbyDirty) broadcastLobby();
            if (client != null) {
                int delivered = client.pump(0L, NETWORK_PACKETS_PER_PULSE, this::handleClientPacket);
                // the packet handler may have closed the client
                int pending = client == null ? 0 : client.pendingCount();
                replicaReceiveBacklogPeak = Math.max(replicaReceiveBacklogPeak, pending);
                // A budget hit means the client delivered the full 16 packets and still had more
                // waiting.
                if (delivered == NETWORK_PACKETS_PER_PULSE && pending > 0) replicaReceiveBudgetHits++;
            }
            tickConnectionLiveness();
            advanceStartCountdown();
            // Events queued between publishDynamicWorld calls go out here at the current authority
            // tick, but only once the buffer holds snapshots; after a roster change the buffer is
            // new and they wait.
            if (hostMode && runBootstrap != null && dynamicBuffer.ready()) {
                publishPendingPresentationEvents(runBootstrap.sessionId(),
                        authoritativeHostTick);
                publishPendingAudioCues(runBootstrap.sessionId(),
                        authoritativeHostTick);
            }
            if (pendingAction != Action.NONE) {
                // Only one action is returned per call; START_HOST waits for the next call if
                // another action was pending.
                Action action = pendingAction; pendingAction = Action.NONE; return action;
            }
            if (hostMode && !startDelivered && runBootstrap != null) {
                multiplayerRun = true; startDelivered = true; return Action.START_HOST;
            }
        } catch (RuntimeException exception) {
            // A replica in a run with a saved reconnect context keeps its world and becomes
            // disconnected so it can reconnect; any other failure closes the network. A heartbeat
            // timeout mid-run yields CLIENT_DISCONNECTED, the same timeout in a lobby resets
            // everything with a failure status.
            if (client != null && reconnectContext != null && multiplayerRun && !hostMode) {
                Action action = markReplicaDisconnected(safeMessage(exception));
                status = connectionFailureText(exception, "network.feedback.disconnected");
                return action;
            }
            diagnose("Connection failed: " + safeMessage(exception));
            closeNetwork(); status = connectionFailureText(exception,
                    "network.feedback.connectionFailure");
        }
        return Action.NONE;
    }

    public int drainUiCues(java.util.function.Consumer<UiCue> consumer) {
        // Hands queued cues to the consumer in order and returns how many there were.
        int drained = 0;
        for (UiCue cue; (cue = uiCues.pollFirst()) != null; ) { consumer.accept(cue); drained++; }
        return drained;
    }

    public int drainNetworkDiagnostics(java.util.function.Consumer<String> consumer) {
        // Hands queued diagnostic lines to the consumer oldest first and returns how many there
        // were.
        int drained = 0;
        for (String message; (message = networkDiagnostics.pollFirst()) != null; ) {
            consumer.accept(message); drained++;
        }
        return drained;
    }

    public void recordLocalNetworkDiagnostic(String message) {
        diagnose(message);
    }

    public String mainMenuLabel() { return text.apply("network.feedback.mainLabel"); }

    public String profileLabel() {
        return hasProfile() ? profiles.selectedProfile().displayName() : text.apply("network.feedback.profileLabel");
    }

    public boolean hasProfile() { return profiles.selectedProfile() != null; }

    public boolean multiplayerRun() { return multiplayerRun; }

    public void setMultiplayerRun(boolean multiplayerRun) { this.multiplayerRun = multiplayerRun; }

    public PlayerProfileCatalog.Profile selectedProfile() { return profiles.selectedProfile(); }

    public MultiplayerSessionPacketCodec.RunBootstrap runBootstrap() { return runBootstrap; }

    public InitialWorldSnapshot initialWorld() { return initialWorld; }

    public boolean initialWorldReady() {
        return initialWorld != null;
    }

    public DynamicSnapshotBuffer dynamicBuffer() { return dynamicBuffer; }

    public String replicaProfilerText() {
        // ageMs is -1 before any snapshot; netHz is one second over the measured interval, so 100
        // ms gives 10.0; interp is the current alpha as a percent.
        long age = replicaLastReceiveNanos == 0L ? -1L
                : Math.max(0L, (System.nanoTime() - replicaLastReceiveNanos) / 1_000_000L);
        double tickHz = 1_000_000_000D / Math.max(1L, replicaInterpolationNanos);
        return "tick=" + replicaLastTick + " snapshots=" + replicaSnapshotCount + " deltas="
                + replicaDeltaCount + " visual=" + replicaPresentationBatchCount + "/"
                + replicaPresentationEventCount + " audio=" + replicaAudioBatchCount + "/"
                + replicaAudioCueCount + " bytes=" + replicaPayloadBytes
                + " ageMs=" + age + " rttMs=" + clientRoundTripNanos / 1_000_000L
                + " netHz=" + String.format(java.util.Locale.ROOT, "%.1f", tickHz)
                + " interp=" + (int) Math.round(replicaInterpolationAlpha() * 100.0D)
                + "% buffered=" + (dynamicBuffer.ready() ? "yes" : "no")
                + " rxBacklog=" + (client == null ? 0 : client.pendingCount())
                + "/" + replicaReceiveBacklogPeak + " budget=" + replicaReceiveBudgetHits;
    }

    public HostNetworkTelemetry hostNetworkTelemetry() {
        // Only a host reports byte counts.
        return hostMode ? new HostNetworkTelemetry(hostConnections.receivedBytes(),
                hostConnections.sentBytes(), hostPacketTelemetry.snapshot())
                : new HostNetworkTelemetry(0L, 0L, HostPacketTelemetry.Snapshot.empty());
    }

    public String networkProfilerText() {
        // A replica gets its own profiler line instead.
        if (!hostMode) return replicaProfilerText();
        HostNetworkTelemetry telemetry = hostNetworkTelemetry();
        HostPacketTelemetry.Snapshot packets = telemetry.packets();
        return "tick=" + authoritativeHostTick + " peers=" + hostConnections.admittedCount()
                + " snapshots=" + hostSnapshotCount + " deltas=" + hostDeltaCount
                + " visual=" + hostPresentationBatchCount + "/" + hostPresentationEventCount
                + " audio=" + hostAudioBatchCount + "/" + hostAudioCueCount
                + " txBytes=" + telemetry.sentBytes()
                + " rxBytes=" + telemetry.receivedBytes()
                + " classifiedTx=" + packets.classifiedWireBytes()
                + " peakTick=" + packets.peakTick().tick() + " peakTx="
                + packets.peakTick().estimatedWireBytes()
                + " duplicateDynamic=" + packets.suspectedDuplicateDynamicPackets()
                + " lastSnapshotPayloadBytes=" + hostLastPayloadBytes
                + " netHz=10.0"
                + " buffered=" + (dynamicBuffer.ready() ? "yes" : "no");
    }

    public PlayerCommandFrame replicaMovementIntent() { return replicaMovementIntent; }

    /**
     * True once a hosted run has a bootstrap; the queue and publish methods act only then.
     */
    public boolean hostAuthority() { return hostMode && runBootstrap != null; }

    public PlayerId localPlayerId() { return clientPlayerId; }

    /** The party campaign of the hosted or dedicated session (its players, leader and portal votes); null otherwise. */
    public PartyCampaignSession partyCampaign() { return partyCampaign; }

    /**
     * A reconnect is offered while a context is saved but no transport is open, e.g. after
     * markReplicaDisconnected or closeNetwork, which keeps the context.
     */
    public boolean canReconnect() { return reconnectContext != null && client == null; }

    public boolean dedicatedPasswordProtected() { return dedicatedPasswordProtected; }

    public void setDedicatedPassword(String password) {
        // Dedicated only. The new proof is derived from the current admission token and the
        // password, and a blank password marks the server unprotected.
        if (!dedicatedMode || lobby == null) throw new IllegalStateException("Dedicated server required");
        String value = password == null ? "" : password;
        if (value.length() > 64 || value.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("Use at most 64 characters without control characters");

        lobby.setAdmissionProof(LobbyPasswordProof.admissionProof(admissionToken, value));
        dedicatedPasswordProtected = !value.isBlank();

        // Pending joins are cleared and unadmitted connections dropped, so they have to connect
        // again against the new proof.
        pendingJoinRequests.clear();
        for (var peer : hostConnections.peers())
            if (peer.playerId == null) hostConnections.remove(peer);
        diagnose("Join password " + (dedicatedPasswordProtected ? "enabled" : "disabled")
                + "; pending joins cleared");
    }

    public ConnectionAdmissionGate.State connectionAdmissionState() {
        return hostConnections.admissionState();
    }

    public void setConnectionIntake(boolean open) throws IOException {
        // Dedicated only; closed-intake cleanup runs before and after the switch so no pending
        // request from before the change survives.
        if (!dedicatedMode) throw new IOException("dedicated server required");
        discardClosedIntakeRequests();
        hostConnections.setAccepting(open);
        discardClosedIntakeRequests();
    }

    private void discardClosedIntakeRequests() {
        // While intake is anything but OPEN on a host, pending approvals are dropped and
        // connections without a player id removed; admitted players stay.
        if (!hostMode || hostConnections.admissionState()
                == ConnectionAdmissionGate.State.OPEN) return;
        pendingJoinRequests.clear();
        for (var peer : hostConnections.peers()) {
            if (peer.playerId == null) hostConnections.remove(peer);
        }
    }

    public boolean reconnecting() { return reconnecting; }

    public ConnectionState connectionState() { return connectionState; }

    public boolean clientDisconnected() { return clientDisconnected; }

    public String disconnectReason() { return disconnectReason; }

    /**
     * A replica that lost its link mid-run keeps its session while a reconnect context exists.
     */
    public boolean replicaSessionRetained() { return multiplayerRun && !hostMode && reconnectContext != null; }

    /**
     * Ready means a replica with a transport, an initial world and a buffer holding snapshots.
     */
    public boolean replicaReady() { return !hostMode && client != null && initialWorld != null && dynamicBuffer.ready(); }

    public DynamicWorldSnapshot replicaWorld() { return replicaReady() ? dynamicBuffer.current() : null; }

    public DynamicSnapshotBuffer.Position replicaEntityPresentation(EntityId id) {
        // Position interpolated at the current alpha; null until ready.
        return replicaReady() ? dynamicBuffer.entityPosition(id, replicaInterpolationAlpha()) : null;
    }

    public DynamicSnapshotBuffer.Position replicaPlayerPresentation(PlayerId id) {
        if (!replicaReady()) return null;
        DynamicSnapshotBuffer.Position presented = dynamicBuffer.playerPosition(id, replicaInterpolationAlpha());
        // For the local player the facing is replaced by the cursor angle from
        // captureReplicaMovement, so aiming shows before authority confirms it; other players, and
        // the local one before any cursor offset, keep the interpolated facing.
        if (presented == null || id == null || !id.equals(clientPlayerId) || !replicaLocalFacingKnown) return presented;
        return new DynamicSnapshotBuffer.Position(presented.x(), presented.y(), replicaLocalFacingAngle);
    }

    public DynamicWorldSnapshot.PlayerState replicaPlayer() {
        DynamicWorldSnapshot snapshot = replicaWorld();
        if (snapshot == null || clientPlayerId == null) return null;
        // Finds the local player in the newest buffered snapshot; null when not ready or absent.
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
        // Returns the code only while the host has chosen to reveal it.
        return hostMode && joinCodeRevealed ? joinCode : "";
    }

    public void copyHostedJoinCode() {
        if (!hostMode || joinCode.isBlank()) return;
        copyToClipboard(joinCode);
    }

    public void requestPause() {
        // Ignored before a run, without a local player or while already paused.
        if (runBootstrap == null || clientPlayerId == null || sessionPolicy.paused()) return;
        // A host records its own request in the policy without sending anything; a replica sends a
        // PauseRequest only when none is pending, and the host echoes accepted ones to everyone.
        if (hostMode) {
            sessionPolicy.requestPause(clientPlayerId);
            return;
        }
        if (client != null && sessionPolicy.pauseRequestedBy() == null) {
            client.send(0L, codec.encode(new MultiplayerSessionPacketCodec.PauseRequest(clientPlayerId)));
        }
    }

    public void setHostPaused(boolean paused) {
        // hostPolicyActor stands in for a dedicated server, which has no local player.
        PlayerId requester = hostPolicyActor();
        if (!hostMode || runBootstrap == null || requester == null) return;
        MultiplayerSessionPacketCodec.PauseState state = sessionPolicy.setHostPaused(paused, requester);
        diagnose(paused
                ? "Authoritative session paused"
                : "Authoritative session resumed");
        // The resulting PauseState goes to every admitted peer as control traffic.
        broadcast(codec.encode(state));
    }

    public String administrativeJoinCode() {
        return dedicatedMode ? joinCode : "";
    }

    public List<HostedPlayerStatus> hostedPlayerStatuses() {
        if (!hostMode || lobby == null) return List.of();
        return lobby.participants().stream()
                .map(participant -> {
                    // RTT in milliseconds from the connection carrying this participant, or -1
                    // when there is none.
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
        // Dedicated only; waiting time is whole seconds, so 2.9 s shows as 2.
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

    /**
     * Profiles an administrator approved, consulted when approval is required; approve adds to it,
     * kick and revoke remove, restore replaces it.
     */
    private final java.util.Set<String> dedicatedApprovedProfiles = new java.util.HashSet<>();

    /**
     * Ban and approval rules checked for every hello and reconnect on a dedicated server.
     */
    public final DedicatedAccessRegistry dedicatedAccess = new DedicatedAccessRegistry();

    // Shape each profile is held to on a dedicated server, keyed by profile id.
    private Map<String, String> dedicatedSavedShapes = Map.of();

    public void setDedicatedSavedShapes(Map<String, String> shapeNamesByProfile) {
        // Copied, so the caller's later edits do not change the held shapes.
        dedicatedSavedShapes = Map.copyOf(shapeNamesByProfile);
    }

    public void revokeDedicatedProfile(String profileId) {
        // Approval is removed first, then each participant with the profile is kicked; one with no
        // connection to kick is retired instead when the run has started.
        dedicatedApprovedProfiles.remove(profileId);
        if (lobby != null) {
            for (MultiplayerLobby.Participant participant : lobby.participants()) {
                if (!profileId.equals(lobby.profileId(participant.playerId()))) continue;
                // A player who cannot be kicked mid-run is retired from the roster instead.
                if (!kickHostedPlayer(participant.playerId())
                        && lobby.phase() == MultiplayerLobby.Phase.STARTED) {
                    lobby.retireDisconnected(participant.playerId());
                }
            }
        }
        // Walks a copy because denyPendingJoin removes entries from the live map.
        for (Map.Entry<String, PendingJoinRequest> entry : List.copyOf(pendingJoinRequests.entrySet())) {
            if (profileId.equals(entry.getValue().hello().profileId())) {
                denyPendingJoin(entry.getKey());
            }
        }
        // Marks the roster for broadcast on the next tick.
        lobbyDirty = true;
    }

    public void enforceDedicatedAddressBans() {
        // Admitted players on a banned address are kicked; unadmitted connections are dropped
        // along with any pending approval.
        for (MultiplayerHostConnections.Peer peer : hostConnections.peers()) {
            if (!dedicatedAccess.addressBanned(peer.remoteIpAddress)) continue;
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
        // Replaces approvals and held shapes together, e.g. from saved server state; the shapes
        // are copied.
        dedicatedApprovedProfiles.clear();
        dedicatedApprovedProfiles.addAll(approvedProfileIds);
        dedicatedSavedShapes = Map.copyOf(shapeNames);
    }

    public java.util.Set<String> dedicatedApprovedProfiles() {
        return java.util.Set.copyOf(dedicatedApprovedProfiles);
    }

    public Map<PlayerId, String> dedicatedPlayerProfiles() {
        // Maps each active participant to its profile id; empty without a lobby.
        if (lobby == null) return Map.of();
        LinkedHashMap<PlayerId, String> profiles = new LinkedHashMap<>();
        for (MultiplayerLobby.Participant participant : lobby.activeParticipants()) {
            profiles.put(participant.playerId(), lobby.profileId(participant.playerId()));
        }
        return Map.copyOf(profiles);
    }

    public boolean approvePendingJoin(String connectionId) {
        // With intake closed, every pending request is discarded and nothing is admitted.
        if (hostConnections.admissionState() != ConnectionAdmissionGate.State.OPEN) {
            discardClosedIntakeRequests();
            return false;
        }
        PendingJoinRequest request = pendingJoinRequests.remove(connectionId);
        MultiplayerHostConnections.Peer peer = hostConnections.peers().stream()
                .filter(candidate -> candidate.connectionId.equals(connectionId))
                .findFirst()
                .orElse(null);
        // A request whose connection already left or was admitted returns false; the request entry
        // is gone either way.
        if (request == null || peer == null || peer.playerId != null) return false;
        peer.awaitingApproval = false;
        try {
            // An admission failure rejects the peer with a reason and returns false; on success
            // the profile counts as approved for later joins.
            admitClientHello(peer, request.hello());
            dedicatedApprovedProfiles.add(request.hello().profileId());
            dedicatedAccess.revoke(request.hello().profileId(), false);
        } catch (RuntimeException exception) {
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
        // Only unadmitted connections still waiting can be denied.
        if (request == null || peer == null || peer.playerId != null) return false;
        try {
            // The LOBBY_CLOSED rejection is allowed to flush before removal; if sending fails the
            // connection is removed at once.
            sendHostPacket(peer, HostPacketTelemetry.Family.CONTROL, codec.encode(
                    new MultiplayerSessionPacketCodec.ConnectionRejected(
                            MultiplayerSessionPacketCodec.RejectReason.LOBBY_CLOSED,
                            "Join request declined by the server administrator."
                    )));
            hostConnections.removeAfterFlush(peer);
        } catch (RuntimeException exception) {
            hostConnections.remove(peer);
        }
        diagnose(request.hello().displayName() + " was denied by the dedicated server administrator");
        return true;
    }

    public boolean kickHostedPlayer(PlayerId playerId) {
        // Dedicated only, and only for a player with a live connection.
        if (!dedicatedMode || lobby == null || playerId == null) return false;
        MultiplayerHostConnections.Peer peer = hostConnections.peers().stream()
                .filter(candidate -> playerId.equals(candidate.playerId))
                .findFirst()
                .orElse(null);
        if (peer == null) return false;
        try {
            // The notice is best effort; the player is removed even when sending fails.
            sendHostPacket(peer, HostPacketTelemetry.Family.CONTROL, codec.encode(
                    new MultiplayerSessionPacketCodec.SessionEnded(
                            MultiplayerSessionPacketCodec.EndReason.KICKED)));
        } catch (RuntimeException ignored) {
            // The player is removed even if the notice cannot be sent.
        }
        // Approval goes before the connection closes after flushing, and the lobby marks the seat
        // disconnected; in a started run the player is also retired from the roster.
        dedicatedApprovedProfiles.remove(lobby.profileId(playerId));
        hostConnections.removeAfterFlush(peer);
        lobby.disconnect(peer.connectionId);
        if (partyCampaign != null) partyCampaign.playerDisconnected(playerId);
        if (lobby.phase() == MultiplayerLobby.Phase.STARTED) lobby.retireDisconnected(playerId);
        sessionPolicy.clearRemovalVote(playerId);
        lobbyDirty = true;
        diagnose("P" + playerId.value() + " was kicked by the dedicated server administrator");
        return true;
    }

    public boolean replaceHostedPlayer(PlayerId playerId) {
        // Dedicated and mid-run only, for a known participant.
        if (!dedicatedMode || lobby == null || playerId == null
                || lobby.phase() != MultiplayerLobby.Phase.STARTED) return false;
        if (lobby.participants().stream().noneMatch(participant -> playerId.equals(participant.playerId()))) {
            return false;
        }
        try {
            // The lobby reserves the seat for a replacement; a refusal from it returns false with
            // nothing changed.
            lobby.authorizeReplacement(playerId);
        } catch (IllegalArgumentException | IllegalStateException ignored) {
            return false;
        }
        MultiplayerHostConnections.Peer peer = hostConnections.peers().stream()
                .filter(candidate -> playerId.equals(candidate.playerId))
                .findFirst()
                .orElse(null);
        // A live connection for that player is told KICKED and closed after flushing; a seat with
        // no connection is just reserved.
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
        // Host only, once a run has a bootstrap; staged players who are ready join the run now.
        if (!hostMode || lobby == null || runBootstrap == null) return List.of();
        List<MultiplayerLobby.Participant> activated = lobby.activateReadyStagedPlayers();
        // A portal also renegotiates a roster that lost players (kicked, removed by vote).
        List<MultiplayerSessionPacketCodec.LobbyMember> active = activeLobbyMembers();
        // Nothing changes when no player is active, or when no one was activated and the roster
        // size still matches the bootstrap. With a bootstrap of 3 and one player kicked, 2 are
        // active, the sizes differ, and the bootstrap is rebuilt even with no newcomer.
        if (active.isEmpty() || activated.isEmpty() && active.size() == runBootstrap.members().size()) return List.of();
        activated.forEach(player -> partyCampaign.playerConnected(player.playerId()));
        // Same session and seed, new roster.
        runBootstrap = new MultiplayerSessionPacketCodec.RunBootstrap(
                runBootstrap.sessionId(),
                runBootstrap.runSeed(),
                active
        );
        // Every active connected player gets the new bootstrap as recovery traffic.
        for (MultiplayerHostConnections.Peer peer : hostConnections.peers()) {
            if (peer.playerId != null && lobby.isActive(peer.playerId)) {
                sendHostPacket(peer, HostPacketTelemetry.Family.RECOVERY, codec.encode(runBootstrap));
                // A player entering after the party's save point opened (the dedicated server's
                // world opens it in the tick before) saves at it too; a listen host opens its point
                // after this, and the broadcast reaches the entering player then.
                if (dedicatedMode && activated.stream().anyMatch(player -> player.playerId().equals(peer.playerId))) {
                    sendOpenSavePoint(peer);
                }
            }
        }
        // Until the new roster's world is out, the world's events wait (the entering players have none).
        dynamicBuffer = new DynamicSnapshotBuffer();
        lobbyDirty = true;
        if (!activated.isEmpty()) diagnose(activated.size() + " prepared player(s) will enter at this portal");
        return activated;
    }

    public void endHostedSession(MultiplayerSessionPacketCodec.EndReason reason) {
        // Only a host with a running run; all admitted peers get SessionEnded, connections close
        // after flushing, then local state resets and the reconnect context is dropped.
        if (!hostMode || runBootstrap == null) return;
        broadcast(codec.encode(new MultiplayerSessionPacketCodec.SessionEnded(reason)));
        hostConnections.closeAfterFlush();
        closeNetwork();
        reconnectContext = null;
    }

    public String displayName(PlayerId playerId) {
        if (playerId == null) return text.apply("network.feedback.player");
        // The name comes from the host lobby, else the replica's lobby copy, else the bootstrap
        // roster; an unknown id shows as "P" plus its value.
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
        // Throws for a non-host or a lower tick; an equal tick is allowed.
        if (!hostMode || hostTick < authoritativeHostTick) {
            throw new IllegalArgumentException("host tick must advance monotonically");
        }
        authoritativeHostTick = hostTick;
    }

    public boolean playerConnected(PlayerId playerId) {
        if (playerId == null) return false;
        // On a host a player counts only if active in the run and connected, so a staged player
        // does not; a replica uses its lobby copy, then the bootstrap.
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
            // Rows only for disconnected players other than the local one.
            if (member.connected() || member.playerId().equals(clientPlayerId)) continue;
            MultiplayerSessionPacketCodec.RosterVoteState state =
                    sessionPolicy.removalVoteState(member.playerId());
            // Without a vote yet, the required count is the number of connected members, at least
            // 1: with 3 connected and one dropped, a new row shows 0 of 3.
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
        // Only while in a run and connected.
        if (!multiplayerRun || targetId == null || clientPlayerId == null
                || !playerConnected(clientPlayerId)) return;
        MultiplayerSessionPacketCodec.RosterVoteState state =
                sessionPolicy.removalVoteState(targetId);
        // Flips the local vote: approve when there is no vote yet or the local player has not
        // approved, otherwise withdraw.
        boolean approve = state == null || !state.approvals().contains(clientPlayerId);
        MultiplayerSessionPacketCodec.RosterRemovalVote vote =
                new MultiplayerSessionPacketCodec.RosterRemovalVote(clientPlayerId, targetId, approve);
        if (hostMode) castRosterRemovalVote(vote);
        else if (client != null) client.send(0L, codec.encode(vote));
    }

    public void startProgressionSavePoint(long eventId) {
        // Host only, with a policy actor; the policy returns null when no save point opens.
        if (!hostAuthority()) return;
        PlayerId authority = hostPolicyActor();
        if (authority == null) return;
        MultiplayerSessionPolicy.ProgressionTransition transition =
                sessionPolicy.openProgressionSave(eventId, authority);
        if (transition == null) return;
        // A pause state, if the transition carries one, is broadcast before the save point so
        // clients pause first. The point goes to the players in the run: one waiting in the lobby
        // has no run to save (a point before its run bootstrap would end its connection).
        if (transition.pauseState() != null) broadcast(codec.encode(transition.pauseState()));
        // Sent as recovery traffic, so players staged in the lobby do not get it.
        broadcast(HostPacketTelemetry.Family.RECOVERY, codec.encode(transition.savePoint()));
        diagnose("Progression save point " + eventId + " opened for the party");
    }

    public long consumeProgressionSavePoint() {
        return sessionPolicy.consumeProgressionSavePoint();
    }

    public void completeProgressionSave(long eventId) {
        // Ignores ids below 1 or other than the open checkpoint; a host records its own completion
        // directly, a replica sends it to the host.
        if (eventId < 1 || eventId != sessionPolicy.progressionSaveCheckpoint()
                || clientPlayerId == null) return;
        MultiplayerSessionPacketCodec.ProgressionSaveComplete complete =
                new MultiplayerSessionPacketCodec.ProgressionSaveComplete(clientPlayerId, eventId);
        if (hostMode) recordProgressionSaveComplete(complete);
        else if (client != null) client.send(0L, codec.encode(complete));
    }

    public long acknowledgedSequence(PlayerId playerId) {
        // 0 for a player without any acknowledged command.
        return acknowledgedCommands.getOrDefault(playerId, 0L);
    }

    public long lastReplicaDashRequestSequence() {
        return lastReplicaDashRequestSequence;
    }

    public void acknowledgeRemoteCommand(
            PlayerCommandFrame frame,
            PlayerCommandBuffer.Submission submission
    ) {
        if (!hostMode || frame == null || submission == null) {
            throw new IllegalArgumentException("host command acknowledgement is required");
        }
        // Only ACCEPTED or REPLACED_OLDER_SEQUENCE raise the acknowledged sequence, and merging
        // with max keeps it from going down when frames are handled out of order.
        if (submission == PlayerCommandBuffer.Submission.ACCEPTED
                || submission == PlayerCommandBuffer.Submission.REPLACED_OLDER_SEQUENCE) {
            acknowledgedCommands.merge(frame.playerId(), frame.sequence(), Math::max);
        }
    }

    public boolean stageReplicaPressedActions(long pressedActions) {
        // Returns false while the admin overlay is open; no actions at all count as success.
        if (adminOverlay.open()) return false;
        if (pressedActions == 0L) return true;
        // Bit 17 (0x20000) is the bit the diagnostics here call dash.
        boolean dash = (pressedActions & (1L << 17)) != 0L;
        // Staging fails before the replica is ready, while paused, or when any bit is outside
        // replicaActionAllowed.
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
        // Staged presses are ORed in, so two calls before a send combine into one frame.
        pendingReplicaPressedActions |= pressedActions;
        if (dash) {
            // The dash bit is kept unacknowledged so later sends repeat it until the host
            // acknowledges; zeroing both sequences lets the next send record fresh ones.
            unacknowledgedReplicaPressedActions =
                    PlayerCommandFrame.setAction(unacknowledgedReplicaPressedActions, 17);
            replicaPressedAcknowledgementSequence = 0L;
            lastReplicaDashRequestSequence = 0L;
            diagnose("Dash input queued for authority");
        }
        // The same presses are also staged for local prediction.
        pendingReplicaPredictionActions |= pressedActions;
        return true;
    }

    public void sendLocalCommand(PlayerCommandFrame frame) {
        // Needs a ready replica and a frame owned by the local player; the newest snapshot tick
        // goes with the packet.
        if (!replicaReady() || frame == null || !frame.playerId().equals(clientPlayerId)) {
            throw new IllegalStateException("connected replica command is required");
        }
        client.send(dynamicBuffer.current().tick(), commandPackets.encode(frame));
    }

    public void captureReplicaMovement(LocalPlayerCommandAdapter adapter, LocalPlayerCommandAdapter.Source source,
                                       int viewportWidth, int viewportHeight, int mouseX, int mouseY,
                                       double presentationX, double presentationY) {
        // Any of these clears the intent so local prediction stops as well.
        if (adminOverlay.open() || !replicaReady() || sessionPolicy.paused() || awaitingResumeSnapshot
                || adapter == null || source == null) {
            replicaMovementIntent = null;
            return;
        }
        long now = System.nanoTime();
        // With no snapshot for 500 ms input stops; the next accepted snapshot clears the flag in
        // acceptClientDynamic.
        if (replicaAuthorityStalled(replicaLastReceiveNanos, now)) {
            if (!replicaInputSuspendedForAuthorityStall) {
                replicaInputSuspendedForAuthorityStall = true;
                diagnose("Authoritative snapshots stalled; gameplay input suspended until synchronization resumes");
            }
            replicaMovementIntent = null;
            return;
        }
        double aimDx = mouseX - viewportWidth * 0.5;
        double aimDy = mouseY - viewportHeight * 0.5;
        if (Math.hypot(aimDx, aimDy) > 0.001) {
            // Local facing follows the cursor offset from the viewport centre.
            replicaLocalFacingAngle = Math.atan2(aimDy, aimDx);
            replicaLocalFacingKnown = true;
        }
        DynamicWorldSnapshot current = dynamicBuffer.current();
        // A ready snapshot without the local player throws here.
        DynamicWorldSnapshot.PlayerState local = current.players().stream()
                .filter(player -> player.playerId().equals(clientPlayerId)).findFirst().orElseThrow();
        // Once the host's acknowledged sequence reaches the first frame that carried the presses,
        // they need no more repeats.
        if (replicaPressedAcknowledgementSequence > 0L
                && local.acknowledgedCommandSequence() >= replicaPressedAcknowledgementSequence) {
            unacknowledgedReplicaPressedActions = 0L;
            replicaPressedAcknowledgementSequence = 0L;
        }
        // Wraps the input source: 25 action slots, held actions filtered by
        // replicaHeldActionAllowed, and the player position taken from the rendered position.
        LocalPlayerCommandAdapter.Source replicaSource = new LocalPlayerCommandAdapter.Source() {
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
        // The intent targets the tick after the newest snapshot with sequence 0; it feeds local
        // prediction and is not sent itself.
        long pressedActions = pendingReplicaPredictionActions;
        replicaMovementIntent = adapter.capture(
                replicaSource, clientPlayerId, current.tick() + 1L, 0L, pressedActions);
        boolean pressedActionPending = pendingReplicaPressedActions != 0L;
        boolean heartbeatDue = now - replicaLastCommandSendNanos >= REPLICA_COMMAND_INTERVAL_NANOS;
        // Sends happen only for staged presses or after 33 ms; other calls just refresh the
        // intent.
        if (!pressedActionPending && !heartbeatDue) return;

        // Keeps new sequences above anything the host already acknowledged.
        replicaCommandSequence = Math.max(replicaCommandSequence, local.acknowledgedCommandSequence());
        long actionsToSend = pendingReplicaPressedActions | unacknowledgedReplicaPressedActions;
        // Estimates authority's progress since the last snapshot, capped at 8 ticks: 40 ms gives
        // 2, a 1 s gap gives 8.
        long elapsedTicks = replicaLastReceiveNanos <= 0L ? 0L :
                Math.max(0L, Math.min(8L,
                        (now - replicaLastReceiveNanos) / SIMULATION_TICK_NANOS));
        long inputFloor = current.tick() + elapsedTicks;
        boolean pressedOnly = pressedActionPending && !heartbeatDue;
        // Trace: newest tick 100, 2 ticks elapsed, floor 102; previous target 103 and no pressed
        // target (-1) give max(103, 105, 0) = 105.
        long firstTick = nextReplicaCommandTargetTick(
                replicaLastCommandTargetTick, replicaLastPressedTargetTick, inputFloor);
        // 0x20000 is the dash action bit.
        int length = replicaCommandHorizonLength(
                firstTick,
                current.tick(),
                pressedOnly && (actionsToSend & 0x20000L) == 0L ? 1 : 3);
        // Presses without dash use one frame, heartbeats and dash three. The run is cut at newest
        // tick + 8: with the trace above, 100 + 8 - 105 + 1 = 4, so all 3 frames go; a first tick
        // of 109 gives 0 and nothing is sent.
        if (length == 0) return;
        for (int offset = 0; offset < length; offset++) {
            long targetTick = firstTick + offset;
            // Offset 0 carries every staged and unacknowledged action; later frames repeat only
            // the dash bit.
            long pressedForFrame = pressedActionsForHorizon(actionsToSend, offset);
            sendLocalCommand(PlayerCommandFrame.create(clientPlayerId, targetTick,
                    ++replicaCommandSequence, replicaMovementIntent.moveX(),
                    replicaMovementIntent.moveY(), replicaMovementIntent.aimWorldX(),
                    replicaMovementIntent.aimWorldY(), replicaMovementIntent.heldActions(),
                    pressedForFrame));
            // Remembers the last tick that carried a press, so the next first tick falls after it.
            if (pressedForFrame != 0L) replicaLastPressedTargetTick = targetTick;
            // The first sequence carrying presses since they were staged is the one whose
            // acknowledgement clears them.
            if (pressedForFrame != 0L && replicaPressedAcknowledgementSequence == 0L) {
                replicaPressedAcknowledgementSequence = replicaCommandSequence;
            }
            // The dash sequence is recorded once per staged dash, for diagnostics and
            // lastReplicaDashRequestSequence.
            if ((pressedForFrame & 0x20000L) != 0L
                    && lastReplicaDashRequestSequence == 0L) {
                lastReplicaDashRequestSequence = replicaCommandSequence;
                diagnose("Dash command sent (sequence " + replicaCommandSequence
                        + ", tick " + targetTick + ")");
            }
            replicaLastCommandTargetTick = targetTick;
        }
        // Staged presses are cleared after sending; the unacknowledged dash bit stays.
        pendingReplicaPressedActions = 0L;
        replicaLastCommandSendNanos = now;
    }

    /** Clears the one-shot prediction actions, also from the current movement intent. */
    public void consumeReplicaPredictionActions() {
        pendingReplicaPredictionActions = 0L;
        // Rebuilds the intent with no pressed actions, so prediction does not apply the same
        // presses again.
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
        // Local input state is cleared first, so it takes effect even when no frame can be sent.
        replicaMovementIntent = null;
        pendingReplicaPressedActions = 0L;
        pendingReplicaPredictionActions = 0L;
        unacknowledgedReplicaPressedActions = 0L;
        replicaPressedAcknowledgementSequence = 0L;
        replicaLastPressedTargetTick = -1L;
        // Neutral frames go out only while ready, unpaused and not waiting for a resume snapshot.
        if (!replicaReady() || sessionPolicy.paused() || awaitingResumeSnapshot) return;
        DynamicWorldSnapshot current = dynamicBuffer.current();
        DynamicWorldSnapshot.PlayerState local = current.players().stream()
                .filter(player -> player.playerId().equals(clientPlayerId)).findFirst().orElseThrow();
        // New sequences must exceed what the host already acknowledged.
        replicaCommandSequence = Math.max(replicaCommandSequence, local.acknowledgedCommandSequence());
        long now = System.nanoTime();
        long elapsedTicks = replicaLastReceiveNanos <= 0L ? 0L :
                Math.max(0L, Math.min(8L,
                        (now - replicaLastReceiveNanos) / SIMULATION_TICK_NANOS));
        // Passing -1 as the pressed-target tick drops that floor, so the frames start right after
        // the last target or the authority floor.
        long firstTick = nextReplicaCommandTargetTick(replicaLastCommandTargetTick, -1L,
                current.tick() + elapsedTicks);
        // Three neutral frames on consecutive target ticks.
        for (int offset = 0; offset < 3; offset++) {
            long targetTick = firstTick + offset;
            // Zero movement and actions, with aim at the local player's authoritative position.
            sendLocalCommand(PlayerCommandFrame.create(clientPlayerId, targetTick, ++replicaCommandSequence,
                    0.0, 0.0, local.x(), local.y(), 0L, 0L));
            replicaLastCommandTargetTick = targetTick;
        }
        replicaLastCommandSendNanos = now;
        diagnose("Local gameplay overlay suspended replica input at authority tick " + current.tick());
    }

    /** Hands all queued remote commands to the receiver. */
    public int drainRemoteCommands(Consumer<PlayerCommandFrame> receiver) {
        // Checked before polling, so a null receiver loses no commands.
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
        // Checked before polling, so a null receiver loses nothing.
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
        // Checked before polling, so no event is lost to a null receiver.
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
        // Non-host calls and null events are ignored.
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
        // Checked before polling, so no cue is lost to a null receiver.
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
        // Non-host calls and null cues are ignored.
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
        // Checked before polling, so no state is lost to a null receiver.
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
        // Host only; each call takes the next sequence and negative combat levels clamp to 0.
        if (!hostAuthority() || stage == null) {
            return;
        }
        hostWorldTransition = new MultiplayerSessionPacketCodec.WorldTransitionState(
                ++hostWorldTransitionSequence, stage, Math.max(0, combatLevel));
        // Sent as presentation traffic, so staged players do not get it.
        broadcast(HostPacketTelemetry.Family.PRESENTATION, codec.encode(hostWorldTransition));
    }

    /**
     * Translate a replica's dynamic-world edit request into a build-command packet
     * sent to the authority.
     */
    public boolean sendBuildMutation(
            PlayerBuildCommand.Kind kind, String primaryId, String secondaryId,
            int gridX, int gridY, int quarterTurns, boolean delta) {
        // Returns false when not ready, paused or without a player.
        if (!replicaReady() || sessionPolicy.paused() || kind == null || clientPlayerId == null) {
            return false;
        }
        DynamicWorldSnapshot current = dynamicBuffer.current();
        // Elapsed ticks are capped at 8; the command targets the newest tick plus those ticks plus
        // one, e.g. tick 100 with 3 elapsed targets 104.
        long elapsedTicks = replicaLastReceiveNanos <= 0L ? 0L :
                Math.max(0L, Math.min(8L,
                        (System.nanoTime() - replicaLastReceiveNanos) / SIMULATION_TICK_NANOS));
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
        // The newest snapshot tick goes with the packet, as for commands.
        client.send(current.tick(), buildCommandPackets.encode(command));
        return true;
    }

    /** Re-establish the replica session from the saved reconnect context. */
    public Action reconnect() {
        // Ignored without a saved context, during a reconnect or while a connect runs.
        if (reconnectContext == null || reconnecting || connectionAttempt != null) return Action.NONE;
        // An open transport is closed first; the hello carries the saved session, player id and
        // token.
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
        hostMode = false;
        reconnecting = true;
        status = text.apply("network.reconnecting");
        diagnose(status);
        return Action.NONE;
    }

    public void openProfiles() { status = ""; }

    public void openConnect(String buildIdentity, String contentIdentity) {
        // Stores the identities Enter uses to join and clears the status.
        build = buildIdentity; content = contentIdentity; status = "";
    }

    public String startDedicatedHost(long sessionId, long runSeed, String buildIdentity,
                                     String contentIdentity, InetAddress bindAddress, String publicAddressOverride,
                                     int port, int minimumPlayers, int remoteLimit,
                                     String requestedToken, String password, boolean approvalRequired,
                                     PartyCampaignSession campaign) throws IOException {
        // Requires 1 <= minimum <= limit <= 4.
        if (minimumPlayers < 1 || remoteLimit < minimumPlayers || remoteLimit > 4) {
            throw new IllegalArgumentException("dedicated player limits must be between 1 and 4");
        }
        // Any earlier host or client state is torn down first.
        closeNetwork();
        build = buildIdentity;
        content = contentIdentity;
        // A blank token gets a random one; a given one is stripped and lowercased, then must be
        // exactly 32 hex digits.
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
        // The campaign must share the session id and run seed; this runs after the lobby is built
        // but before listening starts.
        if (campaign == null || campaign.sessionId() != sessionId || campaign.runSeed() != runSeed) {
            throw new IllegalArgumentException("dedicated campaign identity does not match the host session");
        }
        partyCampaign = campaign;
        int listenPort = hostConnections.listen(bindAddress, port, 8 + remoteLimit);
        // Advertised host: the override when given, else a LAN IPv4 address for a wildcard bind,
        // else the bind address itself.
        String joinHost = publicAddressOverride == null || publicAddressOverride.isBlank()
                ? (bindAddress.isAnyLocalAddress()
                ? localLanIpv4()
                : bindAddress.getHostAddress())
                : publicAddressOverride.strip();
        address = joinHost + ":" + listenPort;
        // The join code packs the advertised host, the actual listen port and the token.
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

    @Override public void close() {
        // A host with a running run ends it with HOST_SHUTDOWN so peers are told; anything else
        // just closes.
        if (hostMode && runBootstrap != null) endHostedSession(MultiplayerSessionPacketCodec.EndReason.HOST_SHUTDOWN);
        else closeNetwork();
    }

    public void scrollProfiles(int rows) {
        renderer.scrollProfiles(rows, profiles.profiles().size());
    }

    private Action clickProfiles(Path profileFile, Rectangle panel, int x, int y) {
        // Up and down scroll four rows at a time.
        if (renderer.profileUpBounds(panel).contains(x, y)) {
            scrollProfiles(-4);
            return Action.NONE;
        }
        if (renderer.profileDownBounds(panel).contains(x, y)) {
            scrollProfiles(4);
            return Action.NONE;
        }
        for (int i = 0; i < profiles.profiles().size(); i++) {
            // A row click selects that profile and saves the choice at once.
            if (renderer.profileRowBounds(panel, i).contains(x, y)) {
                profiles = catalog.select(profiles, profiles.profiles().get(i).id());
                save(profileFile);
                cue(UiCue.BUTTON);
                return Action.NONE;
            }
        }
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

    /**
     * Holds per-connection recovery requests; serviceSnapshotRecovery hands out at most one per
     * published tick.
     */
    private final SnapshotRecoveryScheduler snapshotRecovery = new SnapshotRecoveryScheduler();

    private Action host(String build, String content) {
        // Hosting needs a selected profile.
        if (!hasProfile()) {
            status = text.apply("network.feedback.profileFirst");
            return Action.NONE;
        }
        closeNetwork();
        this.build = build;
        this.content = content;
        try {
            // When both a port and a public address are given their ports must match: port 7777
            // with an address ending in :7778 fails.
            int advertisedPort = MultiplayerHostPreferences.parsePort(hostPort);
            HostPort publicEndpoint = joinInputMode == JoinInputMode.ADDRESS && !address.isBlank() ? HostPort.parse(address) : null;
            if (advertisedPort > 0 && publicEndpoint != null && publicEndpoint.port() != advertisedPort)
                throw new IllegalArgumentException("Host listen port must match the public endpoint port");
            // A failed save throws, which aborts hosting.
            saveHostPreferences(advertisedPort);
            // A fresh token for each hosted lobby; the password proof is derived from it.
            admissionToken = randomAdmissionToken();
            String admissionProof = LobbyPasswordProof.admissionProof(admissionToken, password);
            // The session id is the current time in milliseconds, at least 1; 4 seats.
            lobby = new MultiplayerLobby(Math.max(1L, System.currentTimeMillis()), this.build, this.content, 4, admissionProof);
            // The host's own player is admitted through the lobby under the connection id
            // "host-local", the same id used for its shape and ready changes.
            clientPlayerId = lobby.admit("host-local", hello(selectedProfile().displayName(), admissionToken)).playerId();
            dedicatedRunSeed = new SecureRandom().nextLong();
            partyCampaign = new PartyCampaignSession(lobby.sessionId(), dedicatedRunSeed);
            partyCampaign.playerConnected(clientPlayerId);
            // Listens on all IPv4 interfaces at the saved port, else the public endpoint's port,
            // else 0; the returned port is the one advertised.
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
            // Any failure tears down what was started and shows a generic message; the details go
            // to diagnostics.
            String failure = "Could not host: " + safeMessage(e);
            closeNetwork();
            diagnose(failure);
            status = text.apply("network.feedback.hostFailure");
            return Action.NONE;
        }
    }

    private Action join(String build, String content) {
        if (!hasProfile()) { status = text.apply("network.feedback.profileFirst"); return Action.NONE; }
        closeNetwork();
        this.build = build;
        this.content = content;
        try {
            // The input parses as a join code or host:port#token; the token it holds keys the
            // transport.
            HostPort target = HostPort.parseJoinInput(activeJoinInput());
            admissionToken = target.admissionToken();
            // A stored lease for this endpoint, build, content and profile turns the join into a
            // reconnect.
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

    private void beginConnectionAttempt(HostPort target, byte[] helloPacket, boolean reconnecting) {
        // Only one attempt may run at a time; the hello is copied so the caller's array can
        // change.
        if (connectionAttempt != null) throw new IllegalStateException("connection attempt is already active");
        activeClientTarget = target;
        pendingClientHello = helloPacket.clone();
        pendingReconnect = reconnecting;
        reconnectHandshakePending = reconnecting;
        connectionState = reconnecting ? ConnectionState.RECONNECTING : ConnectionState.CONNECTING;
        CompletableFuture<TcpPacketTransport> attempt = new CompletableFuture<>();
        connectionAttempt = attempt;
        // The connect runs on a virtual thread with a 4 s timeout; tickNetwork picks up the
        // result. If the future was cancelled meanwhile, complete() returns false and the new
        // connection is closed.
        Thread.ofVirtual().name("eoc-multiplayer-connect").start(() -> {
            try {
                TcpPacketTransport connected =
                    TcpPacketTransport.connect(target.host(), target.port(), Duration.ofSeconds(4));
                if (!attempt.complete(connected)) connected.close();
            } catch (Throwable t) { attempt.completeExceptionally(t); }
        });
    }

    private void completeConnectionAttempt() {
        // Acts only once the attempt is done, so the UI thread never blocks on the connect.
        if (connectionAttempt == null || !connectionAttempt.isDone()) return;
        CompletableFuture<TcpPacketTransport> attempt = connectionAttempt;
        connectionAttempt = null;
        try {
            PacketTransport raw = attempt.join();
            // The TCP link is wrapped in an encrypted transport keyed by the admission token
            // before the hello goes out.
            client = new EncryptedPacketTransport(
                raw, admissionToken, EncryptedPacketTransport.Role.CLIENT);
            client.send(0L, pendingClientHello);
            clientLastPacketNanos = System.nanoTime();
            // 0 makes the first client heartbeat due on the next liveness check.
            clientLastHeartbeatNanos = 0L;
            pendingClientHello = null;
            connectionState = ConnectionState.HANDSHAKING;
            status = text.apply(pendingReconnect ? "network.reclaiming" : "network.verifying");
            // A fresh join shows the lobby at once, before the welcome arrives.
            if (!pendingReconnect) pendingAction = Action.SHOW_LOBBY;
        } catch (RuntimeException e) {
            // join() wraps failures in CompletionException; its cause gives the readable message.
            Throwable cause = e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
            if (client != null) client.close();
            client = null;
            connectionState = ConnectionState.FAILED;
            reconnecting = false;
            String reason = safeMessage(cause);
            status = text.apply(pendingReconnect ? "network.feedback.reconnectFailure" : "network.feedback.joinFailure");
            disconnectReason = reason;
            diagnose((pendingReconnect ? "Reconnect failed: " : "Could not join: ") + reason);
            // A failed reconnect reports CLIENT_DISCONNECTED; a failed fresh join only sets the
            // status.
            if (pendingReconnect) pendingAction = Action.CLIENT_DISCONNECTED;
        } finally { pendingClientHello = null; pendingReconnect = false; }
    }

    private void cancelConnectionAttempt() {
        // Cancelling completes the future, so the connect thread's complete() fails and it closes
        // any socket it opened.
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
        // Host only; hands the token and seat limit to the connection manager.
        hostConnections.acceptPending(admissionToken, remotePlayerLimit);
    }

    private void expirePendingHandshakes() {
        // Connections whose handshake window ran out are disconnected.
        for (MultiplayerHostConnections.Peer expired : hostConnections.expiredPending(System.nanoTime())) disconnectPeer(expired);
    }

    private void pumpHostPeer(MultiplayerHostConnections.Peer peer) {
        try {
            // Any exception from a peer's packets ends that peer: an unadmitted one gets a
            // rejection with a reason, an admitted one is disconnected from the lobby.
            peer.transport.pump(0L, NETWORK_PACKETS_PER_PULSE, bytes -> handleHostPacket(peer, bytes));
        } catch (RuntimeException e) {
            diagnose(peerLabel(peer) + " disconnected: " + safeMessage(e));
            if (peer.playerId == null) rejectPeer(peer, e);
            else disconnectPeer(peer);
        }
    }

    private void handleHostPacket(MultiplayerHostConnections.Peer peer, byte[] bytes) {
        // Remote administration is only served to admitted players.
        if (AdminProtocol.recognizes(bytes)) {
            // Dispatch order: admin requests first, then the intake check, then command and build
            // packets by their own recognizers, then session messages. Admin needs an admitted
            // player.
            if (peer.playerId == null || lobby == null)
                throw new SecurityException("Admitted player required");
            AdminProtocol.Request request = AdminProtocol.request(bytes);
            long now = adminClock.getAsLong();
            // Replayed or out-of-order admin sequences are ignored.
            if (request.sequence() <= peer.lastAdminSequence)
                return;
            peer.lastAdminSequence = request.sequence();
            peer.lastPacketNanos = System.nanoTime();
            if (request.operation() == AdminProtocol.Operation.STATUS) {
                // Status polls are answered at most once per second.
                if (now < peer.nextAdminStatusNanos)
                    return;
                // A STATUS at time t and another at t + 0.5 s: the second is ignored, though its
                // sequence was already consumed.
                peer.nextAdminStatusNanos = now + 1000000000L;
            } else {
                // Other administration requests are answered at most once per 200 ms.
                if (now < peer.nextAdminRequestNanos)
                    return;
                peer.nextAdminRequestNanos = now + 200000000L;
            }
            String profile = lobby.profileId(peer.playerId);
            // Without remote administration configured, players get a PLAYER-role response saying
            // so.
            AdminProtocol.Response response = remoteAdmin == null
                ? new AdminProtocol.Response(request.sequence(), AdminProtocol.Role.PLAYER,
                    "Remote administration unavailable on this host", "")
                : remoteAdmin.handle(profile, request);
            sendHostPacket(peer, HostPacketTelemetry.Family.CONTROL, AdminProtocol.encode(response));
            return;
        }
        // Unadmitted connections may not talk while intake is closed; admin packets were handled
        // above because they need a player id anyway.
        if (peer.playerId == null
            && hostConnections.admissionState() != ConnectionAdmissionGate.State.OPEN) {
            throw new SecurityException("Connection intake is closed");
        }
        peer.lastPacketNanos = System.nanoTime();
        if (commandPackets.recognizes(bytes)) {
            DynamicWorldSnapshot currentDynamic = dynamicBuffer.current();
            // Commands need an admitted player and a published world.
            if (peer.playerId == null || initialWorld == null)
                throw new SecurityException("remote commands require an admitted authoritative world");
            // After publishInitialWorld the buffer is empty until the next dynamic publish;
            // commands in that gap are dropped, not failed.
            if (currentDynamic == null) {
                diagnose(peerLabel(peer) + " transition command dropped while awaiting the new world checkpoint");
                return;
            }
            // Commands sent while paused are dropped.
            if (sessionPolicy.paused()) return;
            // Admission is built lazily from the current world size and acknowledged sequence;
            // publishInitialWorld and sendCatchup replace it.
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
            if (remoteCommands.size() >= 256)
                throw new SecurityException("remote command queue limit exceeded");
            remoteCommands.add(frame);
            return;
        }
        if (buildCommandPackets.recognizes(bytes)) {
            PlayerBuildCommand command = buildCommandPackets.decode(bytes);
            // The build command must belong to the sending player and arrive during a run.
            if (peer.playerId == null || runBootstrap == null
                || !peer.playerId.equals(command.playerId()))
                throw new SecurityException("build command owner mismatch");
            // A repeated or older sequence is dropped.
            if (command.sequence() <= peer.lastBuildSequence) {
                diagnose(peerLabel(peer) + " duplicate build command dropped");
                return;
            }
            // Accepted ticks lie within 120 of the host tick: at host tick 1000, 880 to 1120.
            // Stale ones are dropped but still consume the sequence; future ones end the peer.
            if (command.tick() < authoritativeHostTick - 120L) {
                peer.lastBuildSequence = command.sequence();
                diagnose(peerLabel(peer) + " stale build command dropped");
                return;
            }
            if (command.tick() > authoritativeHostTick + 120L)
                throw new SecurityException("implausible future build command");
            // Indices must be -1 to 4096, ids at most 96 characters, and fewer than 64 commands
            // may be queued.
            if (!boundedBuildIndex(command.primaryIndex())
                || !boundedBuildIndex(command.secondaryIndex())
                || !boundedBuildIndex(command.tertiaryIndex())
                || command.targetId().length() > 96
                || command.secondaryId().length() > 96
                || remoteBuildCommands.size() >= 64) {
                throw new SecurityException("invalid build command bounds");
            }
            peer.lastBuildSequence = command.sequence();
            remoteBuildCommands.add(command);
            return;
        }
        MultiplayerSessionPacketCodec.Message message = codec.decode(bytes);
        if (message instanceof MultiplayerSessionPacketCodec.Heartbeat) handleHostHeartbeat(peer, (MultiplayerSessionPacketCodec.Heartbeat) message);
        else if (message instanceof MultiplayerSessionPacketCodec.ClientHello hello) {
            // Dedicated bans by profile or address refuse the hello.
            if (dedicatedMode
                && (dedicatedAccess.banned(hello.profileId())
                    || dedicatedAccess.addressBanned(peer.remoteIpAddress)))
                throw new SecurityException("Access banned by the server administrator");
            // Approval is needed when the access registry demands it, or when the server requires
            // approval and the profile is not yet approved.
            if (dedicatedMode && (dedicatedAccess.requiresApproval(hello.profileId())
                || (dedicatedApprovalRequired && !dedicatedApprovedProfiles.contains(hello.profileId())))) {
                // A second hello on a connection already waiting ends that connection.
                if (peer.awaitingApproval || pendingJoinRequests.containsKey(peer.connectionId))
                    throw new SecurityException("join request is already awaiting approval");
                // The hello is checked against the lobby before it is queued, then remembered with
                // the peer's address.
                lobby.validateAdmission(hello);
                dedicatedAccess.remember(hello.profileId(), hello.displayName(), peer.remoteIpAddress);
                peer.awaitingApproval = true;
                pendingJoinRequests.put(peer.connectionId,
                    new PendingJoinRequest(hello, System.nanoTime()));
                diagnose(hello.displayName() + " is awaiting administrator approval as " + peer.connectionId);
            } else admitClientHello(peer, hello);
        }
        else if (message instanceof MultiplayerSessionPacketCodec.ReconnectHello reconnect) {
            if (dedicatedMode
                && (dedicatedAccess.banned(reconnect.profileId())
                    || dedicatedAccess.requiresApproval(reconnect.profileId())
                    || dedicatedAccess.addressBanned(peer.remoteIpAddress)))
                throw new SecurityException("Access revoked or banned by the server administrator");
            // The lobby matches the reconnect to a seat; a resumed seat gets a full catch-up.
            MultiplayerLobby.Admission admission = lobby.reconnect(peer.connectionId, reconnect);
            peer.playerId = admission.playerId();
            if (dedicatedMode) {
                for (MultiplayerLobby.Participant participant : lobby.participants())
                    if (participant.playerId().equals(peer.playerId))
                        dedicatedAccess.remember(reconnect.profileId(),
                            participant.displayName(), peer.remoteIpAddress);
            }
            // Only active players count as connected for the campaign; staged ones wait for a
            // portal.
            if (lobby.isActive(peer.playerId)) partyCampaign.playerConnected(peer.playerId);
            diagnose(peerLabel(peer) + " reconnected");
            sendHostPacket(peer, HostPacketTelemetry.Family.CONTROL, codec.encode(welcome(admission)));
            if (admission.resumed()) sendCatchup(peer);
            lobbyDirty = true;
        }
        else if (message instanceof MultiplayerSessionPacketCodec.SelectShape shape) {
            // On a dedicated server a saved shape for the profile overrides the requested one.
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
            // Only on a dedicated server, before a run, for the connection's own player.
            if (!dedicatedMode || runBootstrap != null || peer.playerId == null
                || !peer.playerId.equals(request.playerId()))
                throw new SecurityException("invalid dedicated run start request");
            requestHostedRunStart(peer.playerId);
        }
        else if (message instanceof MultiplayerSessionPacketCodec.PauseRequest pause) {
            if (runBootstrap == null || peer.playerId == null
                || !peer.playerId.equals(pause.playerId()))
                throw new SecurityException("pause requester does not own this connection");
            // The request is echoed to everyone only if the policy accepted it.
            if (sessionPolicy.requestPause(peer.playerId)) broadcast(codec.encode(pause));
        }
        else if (message instanceof MultiplayerSessionPacketCodec.SnapshotResyncRequest resync) {
            // The resync sequence must rise and the claimed tick may not be ahead of the host.
            if (runBootstrap == null || peer.playerId == null
                || !peer.playerId.equals(resync.playerId())
                || resync.sequence() <= peer.lastResyncSequence
                || resync.lastAcceptedTick() > authoritativeHostTick)
                throw new SecurityException("invalid snapshot resynchronization request");
            peer.lastResyncSequence = resync.sequence();
            // The recovery is served with a later publishDynamicWorld.
            snapshotRecovery.request(peer.connectionId);
        }
        else if (message instanceof MultiplayerSessionPacketCodec.RosterRemovalVote vote) {
            if (runBootstrap == null || peer.playerId == null
                || !peer.playerId.equals(vote.voterId()))
                throw new SecurityException("roster voter does not own this connection");
            // The voter must own this connection; the host tallies and publishes the result.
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

    private void admitClientHello(MultiplayerHostConnections.Peer peer,
                                  MultiplayerSessionPacketCodec.ClientHello hello) {
        // Bans are checked again because approvePendingJoin may call this long after the hello
        // arrived.
        if (dedicatedMode
            && (dedicatedAccess.banned(hello.profileId())
                || dedicatedAccess.addressBanned(peer.remoteIpAddress)))
            throw new SecurityException("Access banned by the server administrator");
        MultiplayerLobby.Admission admission = lobby.admit(peer.connectionId, hello);
        if (dedicatedMode)
            dedicatedAccess.remember(hello.profileId(), hello.displayName(), peer.remoteIpAddress);
        peer.playerId = admission.playerId();
        // A player admitted while the run is under way may be staged; the diagnostic says whether
        // it joined or waits for the next portal.
        if (lobby.isActive(peer.playerId)) partyCampaign.playerConnected(peer.playerId);
        diagnose(peerLabel(peer) + (lobby.isActive(peer.playerId)
            ? " connected" : " is preparing to join at the next portal"));
        sendHostPacket(peer, HostPacketTelemetry.Family.CONTROL, codec.encode(welcome(admission)));
        if (admission.resumed()) sendCatchup(peer);
        lobbyDirty = true;
    }

    /**
     * A SecurityException that carries the UI key to show; connectionFailureText prefers its key
     * over the default.
     */
    private static final class UiConnectionFailure extends SecurityException {
        final String messageKey;

        UiConnectionFailure(String messageKey, String detail) {
            super(detail);
            this.messageKey = messageKey;
        }
    }

    private void handleClientPacket(byte[] packet) {
        // Recognizers run in order: announcements before other admin packets, then audio,
        // presentation, build snapshots, snapshot envelopes and finally session messages. Any
        // throw ends in tickNetwork's handler.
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
            // Ignores responses to requests not yet sent and ones older than the stored response.
            if (response.sequence() > adminSequence
                    || (adminResponse != null && response.sequence() < adminResponse.sequence())) return;
            adminResponse = response;
            adminOverlay.accept(response);
            return;
        }
        clientLastPacketNanos = System.nanoTime();
        if (audioCuePackets.recognizes(packet)) {
            NativeAudioCueBatch cueBatch = audioCuePackets.decode(packet);
            // An audio batch needs a run and a world, this session, a rising sequence and a tick
            // at most 120 past the last snapshot tick; gaps in the sequence are accepted.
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
            // The queue keeps the newest 64 cues.
            for (NativeAudioCue cue : cueBatch.cues()) {
                while (receivedAudioCues.size() >= 64) receivedAudioCues.pollFirst();
                receivedAudioCues.addLast(cue);
            }
            replicaPayloadBytes += packet.length;
            return;
        }
        if (presentationEventPackets.recognizes(packet)) {
            NativePresentationEventBatch batch = presentationEventPackets.decode(packet);
            // Presentation batches follow the same rules as audio; the host skips a peer when none
            // of a batch's events are relevant to it, so gaps are normal.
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
            // The queue keeps the newest 256 events.
            for (NativePresentationEvent event : batch.events()) {
                while (receivedPresentationEvents.size() >= 256) receivedPresentationEvents.pollFirst();
                receivedPresentationEvents.addLast(event);
            }
            replicaPayloadBytes += packet.length;
            return;
        }
        if (buildSnapshotPackets.recognizes(packet)) {
            PlayerBuildSnapshot snapshot = buildSnapshotPackets.decode(packet);
            // The snapshot must be this player's, in this session; a revision may repeat but not
            // go backwards.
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
                // The world must pass acceptance, then the envelope must match its session, tick 0
                // and the topology hash.
                InitialWorldSnapshotAcceptance.requireAccepted(snapshot, runBootstrap, expectedTileSize, allowedBiomes);
                if (envelope.sessionId() != snapshot.sessionId()
                        || envelope.tick() != 0 || envelope.stateHash() != topologyHash(snapshot)) {
                    throw new IllegalArgumentException("initial world envelope integrity check failed");
                }
                // A world with the same seed, depth and biome as the held one is a replay, allowed
                // only once after a resumed welcome.
                boolean topologyReplay = initialWorld != null
                        && initialWorld.mapSeed() == snapshot.mapSeed()
                        && initialWorld.depth() == snapshot.depth()
                        && initialWorld.biomeId().equals(snapshot.biomeId());
                if (topologyReplay && !reconnectCatchupTopologyExpected)
                    throw new IllegalArgumentException("world topology replayed");
                reconnectCatchupTopologyExpected = false;
                // A new world resets acceptance, the delta base, the buffer and the input targets;
                // a delta arriving before the next checkpoint then fails.
                initialWorld = snapshot;
                dynamicAcceptance = new DynamicWorldSnapshotAcceptance(runBootstrap, snapshot);
                authoritativeClientState.clear();
                dynamicBuffer = new DynamicSnapshotBuffer();
                resetReplicaInputForTopology();
                awaitingReplicaCheckpoint = false;
                status = text.apply("network.loadingPlayers");
                return;
            }
            if (dynamicSnapshots.recognizes(payload)) {
                if (dynamicAcceptance == null) {
                    throw new IllegalArgumentException("dynamic state arrived before initial world");
                }
                DynamicWorldSnapshot snapshot = dynamicSnapshots.decode(payload);
                // Checkpoints reseed the delta base and end any pending resync.
                dynamicAcceptance.acceptCheckpoint(envelope, snapshot);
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
                // After a resync request, deltas are skipped until the checkpoint.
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
            // Rejection always ends the attempt through an exception.
            connectionState = ConnectionState.FAILED;
            String key = rejectionKey(rejected.reason());
            String detail = rejected.detail().isBlank() ? rejectionLabel(rejected.reason())
                    : rejected.detail();
            // A rejected reconnect deletes the saved lease and context, so the next Join asks for
            // a new seat.
            if (reconnectHandshakePending) {
                clearReconnectLease();
                reconnectContext = null;
                reconnectHandshakePending = false;
                key = "network.feedback.leaseExpired";
                detail += ". The saved reconnect lease expired; retry Join to request a new slot";
            }
            // tickNetwork closes the network and shows this key; with the context gone it cannot
            // take the disconnected-replica path.
            throw new UiConnectionFailure(key, detail);
        } else if (message instanceof MultiplayerSessionPacketCodec.ServerWelcome welcome) {
            // A reconnect attempt that the host answered with a fresh slot goes back to the lobby.
            boolean freshSlotAfterReconnect = reconnectHandshakePending && !welcome.resumed();
            // A fresh join or reconnect with a fresh seat both reach here.
            if (activeClientTarget == null) {
                throw new IllegalStateException("accepted connection has no endpoint identity");
            }
            clientPlayerId = welcome.playerId();
            // Builds a new context from the endpoint and welcome, then persists it as a lease.
            reconnectContext = new ReconnectContext(activeClientTarget.host(), activeClientTarget.port(),
                    activeClientTarget.admissionToken(), build,
                    content, selectedProfile().id().toString(), welcome.sessionId(),
                    welcome.playerId(), welcome.reconnectToken());
            status = ui(welcome.resumed() ? "network.feedback.welcomeBack"
                            : "network.feedback.welcome",
                    clientPlayerId.value());
            persistReconnectLease();
            connectionState = welcome.resumed() ? ConnectionState.SYNCHRONIZING : ConnectionState.CONNECTED;
            reconnecting = false;
            reconnectHandshakePending = false;
            clientDisconnected = false;
            disconnectReason = "";
            // On a resume the world replay is expected and input waits for a snapshot beyond the
            // newest held one.
            if (welcome.resumed()) {
                reconnectCatchupTopologyExpected = true;
                DynamicWorldSnapshot current = dynamicBuffer.current();
                awaitingResumeSnapshot = current != null;
                resumeSnapshotBaseTick = current == null ? -1L : current.tick();
                pendingAction = Action.CLIENT_RECONNECTED;
            } else if (freshSlotAfterReconnect) {
                // A reconnect that got a fresh seat returns to the lobby.
                pendingAction = Action.SHOW_LOBBY;
            }
        } else if (message instanceof MultiplayerSessionPacketCodec.LobbySnapshot snapshot) {
            int previousCountdown = remoteLobby == null ? 0 : remoteLobby.countdown();
            remoteLobby = snapshot;
            // The countdown cue plays only when the number changes; a countdown dropping to 0
            // without a start shows as cancelled.
            if (snapshot.countdown() > 0) {
                status = ui("network.feedback.starting", snapshot.countdown());
                if (snapshot.countdown() != previousCountdown) cue(UiCue.COUNTDOWN);
            } else if (previousCountdown > 0 && !snapshot.started()) {
                status = text.apply("network.feedback.countdownCanceled");
            }
        } else if (message instanceof MultiplayerSessionPacketCodec.RunBootstrap bootstrap) {
            // The run starts on the replica; the world snapshot follows.
            runBootstrap = bootstrap;
            multiplayerRun = true;
            connectionState = ConnectionState.SYNCHRONIZING;
            cue(UiCue.START);
            status = text.apply("network.loadingWorld");
        } else if (message instanceof MultiplayerSessionPacketCodec.PauseRequest request) {
            // Records who asked, so requestPause on this replica sends nothing more.
            sessionPolicy.requestPause(request.playerId());
        } else if (message instanceof MultiplayerSessionPacketCodec.PauseState state) {
            applyReplicaPauseState(state);
        } else if (message instanceof MultiplayerSessionPacketCodec.RosterVoteState vote) {
            if (vote.removed()) {
                // Both branches apply the state; a removal is also logged.
                sessionPolicy.applyRemovalVoteState(vote);
                diagnose(displayName(vote.targetId()) + " was removed from the session by unanimous vote");
            } else {
                sessionPolicy.applyRemovalVoteState(vote);
            }
        } else if (message instanceof MultiplayerSessionPacketCodec.ProgressionSavePoint save) {
            // A save point needs a run.
            if (runBootstrap == null) {
                throw new SecurityException("progression save point arrived before run bootstrap");
            }
            sessionPolicy.applyProgressionSavePoint(save);
            diagnose("Host opened progression save point " + save.checkpointId());
        } else if (message instanceof MultiplayerSessionPacketCodec.ProgressionSaveComplete) {
            throw new SecurityException("only clients publish save completion");
        } else if (message instanceof MultiplayerSessionPacketCodec.WorldTransitionState transition) {
            // Transition states need a run and a rising sequence.
            if (runBootstrap == null || transition.sequence() <= replicaWorldTransitionSequence) {
                throw new SecurityException("invalid world transition state");
            }
            // At most 8 transitions are held, oldest dropped first.
            replicaWorldTransitionSequence = transition.sequence();
            while (receivedWorldTransitions.size() >= 8) receivedWorldTransitions.pollFirst();
            receivedWorldTransitions.addLast(transition);
        } else if (message instanceof MultiplayerSessionPacketCodec.SessionEnded ended) {
            // The lease is cleared before closeNetwork; the context goes afterwards, since
            // clearing finds the file through it.
            clearReconnectLease();
            closeNetwork();
            reconnectContext = null;
            status = text.apply(switch (ended.reason()) {
                case HOST_RETURNED_TO_MENU -> "network.feedback.endedRun";
                case HOST_SHUTDOWN -> "network.feedback.endedSession";
                case KICKED -> "network.feedback.kicked";
            });
            pendingAction = Action.SHOW_CONNECT;
        }
    }

    private void broadcastLobby() {
        // The roster snapshot carries each participant, the started flag, the countdown and the
        // minimum player count (the dedicated minimum or 1).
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
        lobbyDirty = false;
    }

    private void broadcast(byte[] packet) {
        broadcast(HostPacketTelemetry.Family.CONTROL, packet);
    }

    private void broadcast(HostPacketTelemetry.Family family, byte[] packet) {
        broadcast(family, packet, "");
    }

    private void broadcast(HostPacketTelemetry.Family family, byte[] packet, String skippedConnectionId) {
        // Each broadcast records telemetry once with how many peers got it; a failed send
        // disconnects that peer.
        int delivered = 0;
        for (MultiplayerHostConnections.Peer peer : hostConnections.peers()) {
            // Peers that have not been given a player id yet, because they are still joining,
            // never receive broadcasts; a player staged for the next portal gets no world yet.
            if (peer.playerId == null || family != HostPacketTelemetry.Family.CONTROL && !inRun(peer)
                    || peer.connectionId.equals(skippedConnectionId)) continue;
            try {
                peer.transport.send(0L, packet);
                delivered++;
            } catch (RuntimeException exception) {
                disconnectPeer(peer);
            }
        }
        hostPacketTelemetry.record(family, authoritativeHostTick, packet.length, delivered);
    }

    /** Whether the peer's player is in the run (not staged to enter at the next portal). */
    private boolean inRun(MultiplayerHostConnections.Peer peer) {
        // Without a lobby every peer counts as in the run.
        return lobby == null || lobby.isActive(peer.playerId);
    }

    private void sendHostPacket(
            MultiplayerHostConnections.Peer peer,
            HostPacketTelemetry.Family family,
            byte[] packet
    ) {
        // Unlike broadcast, a failed send propagates to the caller.
        peer.transport.send(0L, packet);
        hostPacketTelemetry.record(family, authoritativeHostTick, packet.length, 1);
    }

    private void disconnectPeer(MultiplayerHostConnections.Peer peer) {
        // The pending request and connection go first, then the lobby seat and campaign presence.
        pendingJoinRequests.remove(peer.connectionId);
        hostConnections.remove(peer);
        if (peer.playerId != null && lobby != null) lobby.disconnect(peer.connectionId);
        if (peer.playerId != null && partyCampaign != null) partyCampaign.playerDisconnected(peer.playerId);
        // A pause request leaves with the player who made it.
        if (peer.playerId != null && peer.playerId.equals(sessionPolicy.pauseRequestedBy())) setHostPaused(false);
        lobbyDirty = true;
        // A departure may settle open removal votes and the save barrier, so both are rechecked.
        refreshRosterRemovalVotes();
        finishProgressionSaveBarrierIfReady();
    }

    private void castRosterRemovalVote(MultiplayerSessionPacketCodec.RosterRemovalVote vote) {
        // The host tallies against all participants and publishes the result.
        MultiplayerSessionPacketCodec.RosterVoteState state =
                sessionPolicy.castRemovalVote(vote, lobby.participants());
        publishRosterVote(state);
    }

    private void refreshRosterRemovalVotes() {
        // Only during a started run.
        if (!hostMode || lobby == null || lobby.phase() != MultiplayerLobby.Phase.STARTED) return;
        for (MultiplayerSessionPacketCodec.RosterVoteState state :
                sessionPolicy.refreshRemovalVotes(lobby.participants())) publishRosterVote(state);
    }

    private void publishRosterVote(MultiplayerSessionPacketCodec.RosterVoteState state) {
        // A passing vote retires the target and clears its vote before the state is broadcast.
        if (state.removed()) {
            String removedName = lobby.retireDisconnected(state.targetId()).displayName();
            sessionPolicy.clearRemovalVote(state.targetId());
            lobbyDirty = true;
            diagnose(removedName + " was removed from the session by unanimous vote");
        }
        broadcast(codec.encode(state));
    }

    private void recordProgressionSaveComplete(MultiplayerSessionPacketCodec.ProgressionSaveComplete complete) {
        // Completion is counted against active participants; unlock is null until all have saved.
        MultiplayerSessionPacketCodec.PauseState unlock = sessionPolicy.completeProgressionSave(
                complete, lobby.activeParticipants(), hostPolicyActor());
        diagnose(displayName(complete.playerId()) + " completed progression save "
                + complete.checkpointId());
        if (unlock != null) {
            broadcast(codec.encode(unlock));
            diagnose("Every connected player completed the progression save");
        }
    }

    private void finishProgressionSaveBarrierIfReady() {
        PlayerId hostId = hostPolicyActor();
        if (lobby == null || hostId == null) return;
        // After a departure the remaining players may already have all saved.
        MultiplayerSessionPacketCodec.PauseState unlock =
                sessionPolicy.refreshProgressionSave(lobby.activeParticipants(), hostId);
        if (unlock != null) {
            broadcast(codec.encode(unlock));
            diagnose("Every connected player completed the progression save");
        }
    }

    private void rejectPeer(MultiplayerHostConnections.Peer peer, RuntimeException error) {
        // The rejection may flush before the connection closes; if sending fails it closes at
        // once.
        pendingJoinRequests.remove(peer.connectionId);
        MultiplayerSessionPacketCodec.RejectReason reason = rejectionReason(error);
        String reasonText = rejectionLabel(reason);
        try {
            sendHostPacket(
                    peer,
                    HostPacketTelemetry.Family.CONTROL,
                    codec.encode(new MultiplayerSessionPacketCodec.ConnectionRejected(reason, reasonText)));
            hostConnections.removeAfterFlush(peer);
        } catch (RuntimeException sendFailure) {
            hostConnections.remove(peer);
        }
        lobbyDirty = true;
    }

    private static MultiplayerSessionPacketCodec.RejectReason rejectionReason(RuntimeException error) {
        // Reason by substring of the lowercased message, first match wins: "build" comes before
        // "content", so a message naming both gives INCOMPATIBLE_BUILD; no match gives
        // PROTOCOL_ERROR.
        String text = safeMessage(error).toLowerCase(Locale.ROOT);
        if (text.contains("build")) {
            return MultiplayerSessionPacketCodec.RejectReason.INCOMPATIBLE_BUILD;
        }
        if (text.contains("content")) {
            return MultiplayerSessionPacketCodec.RejectReason.INCOMPATIBLE_CONTENT;
        }
        if (text.contains("full") || text.contains("capacity")) {
            return MultiplayerSessionPacketCodec.RejectReason.LOBBY_FULL;
        }
        if (text.contains("password") || text.contains("admission proof")) {
            return MultiplayerSessionPacketCodec.RejectReason.WRONG_PASSWORD;
        }
        if (text.contains("reconnect")) {
            return MultiplayerSessionPacketCodec.RejectReason.RECONNECT_REJECTED;
        }
        if (text.contains("not accepting") || text.contains("closed")) {
            return MultiplayerSessionPacketCodec.RejectReason.LOBBY_CLOSED;
        }
        return MultiplayerSessionPacketCodec.RejectReason.PROTOCOL_ERROR;
    }

    private String ui(String key, Object... values) {
        // Replaces "{0}", "{1}" and so on with the argument strings: ui(key, 5) turns "{0}" into
        // "5"; placeholders without an argument stay as written.
        String value = text.apply(key);
        for (int i = 0; i < values.length; i++) {
            value = value.replace("{" + i + "}", String.valueOf(values[i]));
        }
        return value;
    }

    private String connectionFailureText(Throwable error, String operationKey) {
        // A UiConnectionFailure supplies its own key; any other error uses the operation's key.
        String key = error instanceof UiConnectionFailure failure
                ? failure.messageKey
                : operationKey;
        return text.apply(key);
    }

    private static String rejectionKey(MultiplayerSessionPacketCodec.RejectReason reason) {
        return switch (reason) {
            case INCOMPATIBLE_BUILD -> "network.feedback.buildMismatch";
            case INCOMPATIBLE_CONTENT -> "network.feedback.contentMismatch";
            case WRONG_PASSWORD -> "network.feedback.wrongPassword";
            case LOBBY_FULL -> "network.feedback.lobbyFull";
            case LOBBY_CLOSED -> "network.feedback.lobbyClosed";
            case RECONNECT_REJECTED -> "network.feedback.reconnectRejected";
            case PROTOCOL_ERROR -> "network.feedback.protocolRejected";
        };
    }

    private static String rejectionLabel(MultiplayerSessionPacketCodec.RejectReason reason) {
        return switch (reason) {
            case INCOMPATIBLE_BUILD -> "Host and client builds do not match.";
            case INCOMPATIBLE_CONTENT -> "Host and client gameplay content do not match.";
            case WRONG_PASSWORD -> "The lobby password or join code is incorrect.";
            case LOBBY_FULL -> "The lobby is full.";
            case LOBBY_CLOSED -> "The lobby is no longer accepting new players.";
            case RECONNECT_REJECTED -> "The saved player identity could not be reconnected.";
            case PROTOCOL_ERROR -> "The host rejected the connection protocol.";
        };
    }

    private void tickConnectionLiveness() {
        // Host side first: admitted peers idle past 15 s are disconnected, the others get a
        // heartbeat with a new nonce every 2 s.
        long now = System.nanoTime();
        for (MultiplayerHostConnections.Peer peer : hostConnections.peers()) {
            if (peer.playerId == null) {
                continue;
            }
            if (now - peer.lastPacketNanos > CONNECTION_IDLE_TIMEOUT_NANOS) {
                diagnose(peerLabel(peer) + " disconnected: heartbeat timed out");
                disconnectPeer(peer);
                continue;
            }
            if (now - peer.lastHeartbeatNanos >= HEARTBEAT_INTERVAL_NANOS) {
                peer.heartbeatNonce++;
                peer.heartbeatStartedNanos = now;
                peer.lastHeartbeatNanos = now;
                try {
                    sendHostPacket(
                            peer,
                            HostPacketTelemetry.Family.CONTROL,
                            codec.encode(new MultiplayerSessionPacketCodec.Heartbeat(
                                    peer.heartbeatNonce, false)));
                } catch (RuntimeException exception) {
                    diagnose(peerLabel(peer) + " disconnected: " + safeMessage(exception));
                    disconnectPeer(peer);
                }
            }
        }
        // Client side: idle past 15 s throws for tickNetwork, otherwise a heartbeat every 2 s.
        if (client == null) {
            return;
        }
        // 0 means no packet time was ever set, so it cannot time out.
        if (clientLastPacketNanos > 0L
                && now - clientLastPacketNanos > CONNECTION_IDLE_TIMEOUT_NANOS) {
            throw new IllegalStateException("connection heartbeat timed out");
        }
        if (now - clientLastHeartbeatNanos >= HEARTBEAT_INTERVAL_NANOS) {
            clientHeartbeatNonce++;
            clientHeartbeatStartedNanos = now;
            clientLastHeartbeatNanos = now;
            client.send(0, codec.encode(new MultiplayerSessionPacketCodec.Heartbeat(
                    clientHeartbeatNonce, false)));
        }
    }

    private void handleHostHeartbeat(
            MultiplayerHostConnections.Peer peer,
            MultiplayerSessionPacketCodec.Heartbeat heartbeat) {
        // Requests are echoed; an echo counts only if it matches the newest nonce, so a late echo
        // of an older one gives no RTT.
        if (!heartbeat.reply()) {
            sendHostPacket(
                    peer,
                    HostPacketTelemetry.Family.CONTROL,
                    codec.encode(new MultiplayerSessionPacketCodec.Heartbeat(
                            heartbeat.nonce(), true)));
        } else if (heartbeat.nonce() == peer.heartbeatNonce
                && peer.heartbeatStartedNanos > 0L) {
            peer.roundTripNanos = Math.max(0L, System.nanoTime() - peer.heartbeatStartedNanos);
        }
    }

    private void handleClientHeartbeat(MultiplayerSessionPacketCodec.Heartbeat heartbeat) {
        // Same echo and RTT rule as the host side, for the client link.
        if (!heartbeat.reply()) {
            client.send(0, codec.encode(new MultiplayerSessionPacketCodec.Heartbeat(
                    heartbeat.nonce(), true)));
        } else if (heartbeat.nonce() == clientHeartbeatNonce
                && clientHeartbeatStartedNanos > 0L) {
            clientRoundTripNanos = Math.max(0L, System.nanoTime() - clientHeartbeatStartedNanos);
        }
    }

    private Action markReplicaDisconnected(String reason) {
        // Only the transport and local input go; the world, bootstrap, buffer and reconnect
        // context stay so a reconnect can resume from them.
        if (client != null) {
            client.close();
        }
        client = null;
        reconnecting = false;
        clientDisconnected = true;
        reconnectCatchupTopologyExpected = false;
        disconnectReason = reason == null || reason.isBlank()
                ? "Connection to host was lost"
                : reason;
        status = text.apply("network.feedback.disconnected");
        replicaMovementIntent = null;
        pendingReplicaPressedActions = 0L;
        pendingReplicaPredictionActions = 0L;
        unacknowledgedReplicaPressedActions = 0L;
        replicaPressedAcknowledgementSequence = 0L;
        diagnose("Disconnected from host: " + disconnectReason);
        return Action.CLIENT_DISCONNECTED;
    }

    public void publishInitialWorld(InitialWorldSnapshot snapshot) {
        // Host only, after the run bootstrap exists.
        if (!hostMode || runBootstrap == null) {
            throw new IllegalStateException("host run bootstrap is required before world publication");
        }
        InitialWorldSnapshotAcceptance.requireAccepted(
                snapshot, runBootstrap, expectedTileSize, allowedBiomes);
        // Pending recoveries belong to the old world.
        snapshotRecovery.invalidateWorld();
        initialWorld = snapshot;
        dynamicAcceptance = new DynamicWorldSnapshotAcceptance(runBootstrap, snapshot);
        lastPublishedDynamic = null;
        lastDynamicCheckpointTick = 0L;
        dynamicBuffer = new DynamicSnapshotBuffer();
        // Commands and admissions of the old world are dropped.
        remoteCommands.clear();
        for (MultiplayerHostConnections.Peer peer : hostConnections.peers()) {
            peer.commandAdmission = null;
        }
        byte[] payload = worldSnapshots.encode(snapshot);
        // The world goes out as a tick-0 envelope whose hash is the topology hash, which replicas
        // check.
        broadcast(HostPacketTelemetry.Family.TOPOLOGY, snapshotPackets.encode(new AuthoritativeSnapshotEnvelope(
                snapshot.sessionId(), 0L, topologyHash(snapshot), payload)));
        status = text.apply("network.loadingPlayers");
    }

    public void publishDynamicWorld(DynamicWorldSnapshot snapshot) {
        if (!hostMode || initialWorld == null || dynamicAcceptance == null) {
            throw new IllegalStateException("host initial world is required before dynamic publication");
        }
        // A repeat of the last published tick is ignored; a lower tick throws in
        // setAuthoritativeHostTick.
        if (snapshot.tick() == dynamicAcceptance.lastTick()) {
            return;
        }
        setAuthoritativeHostTick(snapshot.tick());
        long hash = DynamicWorldSnapshotAcceptance.stateHash(snapshot);
        // A checkpoint goes out when nothing was published yet, the gap exceeds 600 ticks, no
        // checkpoint exists in this world, or 300 ticks passed since the last one.
        boolean checkpoint = lastPublishedDynamic == null
                || snapshot.tick() - lastPublishedDynamic.tick() > 600L
                || lastDynamicCheckpointTick == 0L
                || snapshot.tick() - lastDynamicCheckpointTick >= DYNAMIC_CHECKPOINT_INTERVAL_TICKS;
        DynamicWorldDelta delta = checkpoint
                ? null
                : DynamicWorldDelta.between(lastPublishedDynamic, snapshot);
        // A delta with more changes than 64 or 3/5 of the entities, whichever is larger, becomes a
        // checkpoint: with 200 entities the limit is 120.
        if (delta != null && delta.upserts().size() + delta.despawns().size()
                > Math.max(64, snapshot.entities().size() * 3 / 5)) {
            checkpoint = true;
        }
        byte[] payload = checkpoint
                ? dynamicSnapshots.encode(snapshot)
                : dynamicDeltas.encode(delta);
        AuthoritativeSnapshotEnvelope envelope = new AuthoritativeSnapshotEnvelope(
                snapshot.sessionId(),
                snapshot.tick(),
                hash,
                payload);
        // The host checks its own envelope the way replicas will, keeping its acceptance state in
        // step.
        if (checkpoint) {
            dynamicAcceptance.acceptCheckpoint(envelope, snapshot);
        } else {
            dynamicAcceptance.accept(envelope, snapshot);
        }
        dynamicBuffer.push(snapshot);
        boolean deltaPayload = dynamicDeltas.recognizes(payload);
        if (deltaPayload) {
            hostDeltaCount++;
        } else {
            hostSnapshotCount++;
            lastDynamicCheckpointTick = snapshot.tick();
        }
        hostLastPayloadBytes = payload.length;
        lastPublishedDynamic = snapshot;
        // A peer waiting for recovery gets this new tick as a full checkpoint in place of the
        // broadcast: a tick it already accepted would be refused as a replay.
        String recovered = serviceSnapshotRecovery(snapshot);
        // The peer just served a recovery checkpoint is skipped.
        broadcast(
                deltaPayload
                        ? HostPacketTelemetry.Family.DYNAMIC_DELTA
                        : HostPacketTelemetry.Family.DYNAMIC_CHECKPOINT,
                snapshotPackets.encode(new AuthoritativeSnapshotEnvelope(
                snapshot.sessionId(), snapshot.tick(), hash, payload)), recovered);
        // Queued events go out at this tick.
        publishPendingPresentationEvents(snapshot.sessionId(), snapshot.tick());
        publishPendingAudioCues(snapshot.sessionId(), snapshot.tick());
    }

    private void publishPendingPresentationEvents(long sessionId, long tick) {
        // Drains the queue in batches of 64; each batch gets one sequence, and each peer gets only
        // the events its interest policy finds relevant.
        while (!pendingHostPresentationEvents.isEmpty()) {
            List<NativePresentationEvent> events = new ArrayList<>(64);
            while (events.size() < 64
                    && !pendingHostPresentationEvents.isEmpty()) {
                events.add(pendingHostPresentationEvents.pollFirst());
            }
            long sequence = ++hostPresentationSequence;
            DynamicWorldSnapshot observed = dynamicBuffer.current();
            for (MultiplayerHostConnections.Peer peer : hostConnections.peers()) {
                if (peer.playerId == null || !inRun(peer)) {
                    continue;
                }
                List<NativePresentationEvent> filtered = presentationInterest.relevant(
                        peer.playerId, observed, events);
                // A peer with nothing relevant skips this batch, so its sequence gaps are normal.
                if (filtered.isEmpty()) {
                    continue;
                }
                byte[] payload = presentationEventPackets.encode(new NativePresentationEventBatch(
                        sessionId, sequence, tick, filtered));
                try {
                    sendHostPacket(peer, HostPacketTelemetry.Family.PRESENTATION, payload);
                    hostPresentationBatchCount++;
                    hostPresentationEventCount += filtered.size();
                } catch (RuntimeException ignored) {
                    disconnectPeer(peer);
                }
            }
        }
    }

    private void publishPendingAudioCues(long sessionId, long tick) {
        // Batches of 8 cues, unfiltered; telemetry is recorded once per batch with the recipient
        // count.
        while (!pendingHostAudioCues.isEmpty()) {
            List<NativeAudioCue> cues = new ArrayList<>(8);
            while (cues.size() < 8 && !pendingHostAudioCues.isEmpty()) {
                cues.add(pendingHostAudioCues.pollFirst());
            }
            byte[] payload = audioCuePackets.encode(new NativeAudioCueBatch(
                    sessionId, ++hostAudioSequence, tick, cues));
            int recipients = 0;
            for (MultiplayerHostConnections.Peer peer : hostConnections.peers()) {
                if (peer.playerId == null || !inRun(peer)) {
                    continue;
                }
                try {
                    peer.transport.send(0, payload);
                    recipients++;
                    hostAudioBatchCount++;
                    hostAudioCueCount += cues.size();
                } catch (RuntimeException ignored) {
                    disconnectPeer(peer);
                }
            }
            hostPacketTelemetry.record(
                    HostPacketTelemetry.Family.AUDIO, authoritativeHostTick, payload.length,
                    recipients);
        }
    }

    /** Publishes a newer build snapshot to the peers of the player it belongs to. */
    public void publishBuildSnapshot(PlayerBuildSnapshot snapshot) {
        // Throws unless a hosted run matches the snapshot's session.
        if (!hostMode || runBootstrap == null || snapshot == null
                || snapshot.sessionId() != runBootstrap.sessionId()) {
            throw new IllegalStateException("active host build snapshot is required");
        }
        PlayerBuildSnapshot current = publishedBuildSnapshots.get(snapshot.playerId());
        // Only strictly newer revisions are stored and sent.
        if (current != null && snapshot.revision() <= current.revision()) {
            return;
        }
        publishedBuildSnapshots.put(snapshot.playerId(), snapshot);
        byte[] payload = buildSnapshotPackets.encode(snapshot);
        for (MultiplayerHostConnections.Peer peer : hostConnections.peers()) {
            if (snapshot.playerId().equals(peer.playerId) && inRun(peer)) {
                sendHostPacket(peer, HostPacketTelemetry.Family.BUILD, payload);
            }
        }
    }

    /** Returns whether the host has no published build snapshot for the player or one older than the given revision. */
    public boolean buildSnapshotRequired(
            PlayerId playerId,
            long acknowledgedRevision) {
        // Non-hosts, null players and negative revisions return false.
        if (!hostMode || playerId == null || acknowledgedRevision < 0L) {
            return false;
        }
        PlayerBuildSnapshot current = publishedBuildSnapshots.get(playerId);
        return current == null || acknowledgedRevision > current.revision();
    }

    private List<MultiplayerMenuRenderer.PartyRow> partyRows() {
        // The host shows its lobby, a replica its lobby copy, and neither shows nothing.
        if (hostMode && lobby != null) {
            return lobby.participants().stream()
                    .map(participant -> row(
                            participant.playerId(),
                            participant.displayName(),
                            participant.shapeId(),
                            participant.ready(),
                            participant.connected()))
                    .toList();
        }
        if (remoteLobby != null) {
            return remoteLobby.members().stream()
                    .map(member -> row(
                            member.playerId(),
                            member.displayName(),
                            member.shapeId(),
                            member.ready(),
                            member.connected()))
                    .toList();
        }
        return List.of();
    }

    private static final int MAX_NETWORK_DIAGNOSTICS = 64;

    private void acceptClientDynamic(DynamicWorldSnapshot dynamic) {
        // Pushing the snapshot makes it the one interpolated toward.
        dynamicBuffer.push(dynamic);
        if (replicaInputSuspendedForAuthorityStall) {
            replicaInputSuspendedForAuthorityStall = false;
            diagnose("Authoritative snapshots resumed at tick " + dynamic.tick());
        }
        // Named oldest but set to newest tick + 8: targets beyond it are pulled back. Snapshot 100
        // with last target 120 rebases it to 108.
        long oldest = dynamic.tick() + 8L;
        if (replicaLastCommandTargetTick > oldest) {
            // Pull the command horizon back inside the authority window.
            diagnose("Replica command horizon rebased from tick "
                    + replicaLastCommandTargetTick + " to authority window ending at " + oldest);
            replicaLastCommandTargetTick = oldest;
            replicaLastPressedTargetTick = -1L;
        }
        // Sequences stay above what the host acknowledged.
        if (clientPlayerId != null) dynamic.players().stream()
                .filter(player -> player.playerId().equals(clientPlayerId)).findFirst()
                .ifPresent(player -> replicaCommandSequence = Math.max(
                        replicaCommandSequence, player.acknowledgedCommandSequence()));
        // The first snapshot past the base after a resume ends the wait and retargets held input.
        if (awaitingResumeSnapshot && resumeSnapshotAdvanced(resumeSnapshotBaseTick, dynamic.tick())) {
            awaitingResumeSnapshot = false;
            resumeSnapshotBaseTick = -1L;
            // Retarget input held while paused to the first resumed tick.
            replicaLastCommandTargetTick = Math.min(replicaLastCommandTargetTick, dynamic.tick());
            replicaLastPressedTargetTick = -1L;
            replicaLastCommandSendNanos = replicaLastReceiveNanos;
        }
        status = text.apply("network.ready");
        // Every accepted snapshot marks the link connected.
        connectionState = ConnectionState.CONNECTED;
    }

    private void applyReplicaPauseState(MultiplayerSessionPacketCodec.PauseState state) {
        // Holds whether the new state is paused.
        boolean wasPaused = state.paused();
        sessionPolicy.applyPauseState(state);
        diagnose(wasPaused
                ? "Host paused the authoritative session"
                : "Host resumed the authoritative session; awaiting fresh snapshot");
        // Drop unticked local input on every pause edge.
        pendingReplicaPressedActions = 0L;
        // Every pause edge drops staged and unacknowledged input.
        unacknowledgedReplicaPressedActions = 0L;
        replicaPressedAcknowledgementSequence = 0L;
        lastReplicaDashRequestSequence = 0L;
        pendingReplicaPredictionActions = 0L;
        replicaMovementIntent = null;
        // On resume input waits for a snapshot newer than the current one; on pause that wait is
        // cleared.
        if (wasPaused) {
            awaitingResumeSnapshot = false;
            resumeSnapshotBaseTick = -1L;
        } else {
            DynamicWorldSnapshot current = dynamicBuffer.current();
            awaitingResumeSnapshot = current != null;
            resumeSnapshotBaseTick = current == null ? -1L : current.tick();
        }
    }

    private void resetReplicaInputForTopology() {
        // A new world clears input and all command targeting, so frames start over from the new
        // authority floor.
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
        // Counts the payload and records the snapshot tick used for event checks.
        if (delta) replicaDeltaCount++;
        else replicaSnapshotCount++;
        replicaPayloadBytes += Math.max(0, wireSize);
        replicaLastTick = tick;
        // Track the host's send interval, ignoring samples outside 16-500 ms.
        long now = System.nanoTime();
        // Snapshots 100 ms apart set the interval to 100 ms; a 2 s gap after a stall leaves it
        // unchanged.
        replicaPreviousReceiveNanos = replicaLastReceiveNanos;
        if (replicaPreviousReceiveNanos > 0L) {
            long observed = now - replicaPreviousReceiveNanos;
            if (observed >= 16_000_000L && observed <= 500_000_000L) replicaInterpolationNanos = observed;
        }
        replicaLastReceiveNanos = now;
    }

    private void diagnose(String message) {
        // Blank messages are dropped; the queue keeps the newest 64.
        if (message == null || message.isBlank()) return;
        networkDiagnostics.addLast(message);
        while (networkDiagnostics.size() > MAX_NETWORK_DIAGNOSTICS) networkDiagnostics.removeFirst();
    }

    private static String peerLabel(MultiplayerHostConnections.Peer peer) {
        // Unadmitted peers show as "Pending peer".
        return peer.playerId == null ? "Pending peer" : "P" + peer.playerId.value();
    }

    private double replicaInterpolationAlpha() {
        // alpha is time since the last snapshot over the measured interval, clamped to 0..1, and 1
        // before two snapshots: 40 ms into a 100 ms interval gives 0.4.
        if (replicaPreviousReceiveNanos == 0L) return 1.0;
        double elapsed = System.nanoTime() - replicaLastReceiveNanos;
        return Math.max(0.0, Math.min(1.0, elapsed / Math.max(1L, replicaInterpolationNanos)));
    }

    private MultiplayerSessionPacketCodec.ClientHello hello(String reconnect, String challenge) {
        PlayerProfileCatalog.Profile profile = selectedProfile();
        // The proof comes from the challenge and the password; the transcript binds build,
        // content, the first argument, profile id, proof and public key, and is signed with the
        // profile's private key.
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

    private PlayerId hostPolicyActor() {
        // The local player on a listen host; the campaign leader on a dedicated server, which has
        // none.
        return clientPlayerId != null ? clientPlayerId
                : partyCampaign == null ? null : partyCampaign.leaderId();
    }

    private void sendCatchup(MultiplayerHostConnections.Peer peer) {
        // Catch-up order: bootstrap, world topology, newest dynamic checkpoint, build snapshot,
        // pause state, open save point, unfinished transition.
        sendHostPacket(peer, HostPacketTelemetry.Family.RECOVERY, codec.encode(runBootstrap));
        if (initialWorld != null) {
            byte[] worldBytes = worldSnapshots.encode(initialWorld);
            sendHostPacket(peer, HostPacketTelemetry.Family.RECOVERY, snapshotPackets.encode(new AuthoritativeSnapshotEnvelope(
                    initialWorld.sessionId(), 0L,
                    topologyHash(initialWorld), worldBytes)));
        }
        // A new admission starts from the acknowledged sequence in the snapshot just sent.
        DynamicWorldSnapshot dynamic = dynamicBuffer.current();
        if (dynamic != null) {
            byte[] dynamicBytes = dynamicSnapshots.encode(dynamic);
            sendHostPacket(peer, HostPacketTelemetry.Family.RECOVERY, snapshotPackets.encode(new AuthoritativeSnapshotEnvelope(
                    dynamic.sessionId(), dynamic.tick(),
                    DynamicWorldSnapshotAcceptance.stateHash(dynamic), dynamicBytes)));
            // The client goes on after the acknowledgement this snapshot carries; any later one
            // reaches it only with the next snapshot.
            dynamic.players().stream().filter(player -> player.playerId().equals(peer.playerId)).findFirst()
                    .ifPresent(self -> peer.commandAdmission = new RemoteCommandAdmission(peer.playerId,
                            dynamic.worldWidth(), dynamic.worldHeight(), self.acknowledgedCommandSequence()));
        }
        PlayerBuildSnapshot build = publishedBuildSnapshots.get(peer.playerId);
        if (build != null) sendHostPacket(peer, HostPacketTelemetry.Family.RECOVERY, buildSnapshotPackets.encode(build));
        if (sessionPolicy.paused()) {
            sendHostPacket(peer, HostPacketTelemetry.Family.RECOVERY, codec.encode(
                    new MultiplayerSessionPacketCodec.PauseState(true, hostPolicyActor())));
        }
        sendOpenSavePoint(peer);
        // A finished transition is not resent.
        if (hostWorldTransition != null && hostWorldTransition.stage()
                != MultiplayerSessionPacketCodec.WorldTransitionState.Stage.COMPLETE) {
            sendHostPacket(peer, HostPacketTelemetry.Family.RECOVERY,
                    codec.encode(hostWorldTransition));
        }
    }

    /** The party's open save point, to a player who has not saved at it yet. */
    private void sendOpenSavePoint(MultiplayerHostConnections.Peer peer) {
        // Only a player that has not saved at the open point gets it.
        if (sessionPolicy.progressionSaveRequired(peer.playerId)) {
            sendHostPacket(peer, HostPacketTelemetry.Family.RECOVERY, codec.encode(
                    new MultiplayerSessionPacketCodec.ProgressionSavePoint(
                            sessionPolicy.progressionSaveCheckpoint())));
        }
    }

    public SnapshotRecoveryScheduler.Metrics recoveryMetrics() {
        return snapshotRecovery.metrics();
    }

    /** Queues a snapshot recovery for a connected dedicated-session player; returns false when none can be queued. */
    public boolean recoverDedicatedPlayer(long playerId) {
        // Dedicated only, during a run with a published snapshot; false if no connection carries
        // that player.
        if (!dedicatedMode || runBootstrap == null || dynamicBuffer.current() == null) return false;
        for (MultiplayerHostConnections.Peer peer : hostConnections.peers()) {
            if (peer.playerId != null && peer.playerId.value() == playerId) {
                snapshotRecovery.request(peer.connectionId);
                return true;
            }
        }
        return false;
    }

    /** Serves at most one waiting recovery with the tick being published; returns its connection id, or "". */
    private String serviceSnapshotRecovery(DynamicWorldSnapshot published) {
        List<MultiplayerHostConnections.Peer> peers = hostConnections.peers();
        // Requests of connections that are gone are dropped before polling.
        snapshotRecovery.retainPeers(peers.stream().map(peer -> peer.connectionId).collect(Collectors.toSet()));
        SnapshotRecoveryScheduler.Dispatch dispatch = snapshotRecovery.poll(System.nanoTime(), published);
        // "" means no peer is skipped in the broadcast.
        if (dispatch == null) return "";
        for (MultiplayerHostConnections.Peer peer : peers) {
            if (!peer.connectionId.equals(dispatch.connectionId())) continue;
            try {
                sendHostPacket(peer, HostPacketTelemetry.Family.RECOVERY, dispatch.packet());
            } catch (RuntimeException senderFailure) {
                disconnectPeer(peer);
            }
        }
        return dispatch.connectionId();
    }

    private void requestReplicaCheckpoint() {
        // The delta base is reseeded from the newest buffered snapshot, deltas are skipped, and a
        // resync request with a rising sequence goes to the host.
        DynamicWorldSnapshot base = dynamicBuffer.current();
        if (client == null || clientPlayerId == null || base == null) {
            throw new IllegalStateException("cannot recover dynamic client state before a checkpoint");
        }
        authoritativeClientState.seed(base);
        awaitingReplicaCheckpoint = true;
        client.send(0L, codec.encode(new MultiplayerSessionPacketCodec.SnapshotResyncRequest(
                clientPlayerId, base.tick(), ++replicaResyncSequence)));
        status = text.apply("network.recovering");
    }

    private MultiplayerMenuRenderer.PartyRow row(PlayerId id, String name, String shape,
            boolean ready, boolean connected) {
        // The local flag marks the row this client controls.
        return new MultiplayerMenuRenderer.PartyRow(id.value(), name, shape, ready, connected, id.equals(clientPlayerId));
    }

    private int localPartyRow() {
        List<MultiplayerMenuRenderer.PartyRow> rows = partyRows();
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).local()) return i;
        return -1;
    }

    private void cycleLocalShape() {
        // Cycles square, circle, triangle, then square again; an empty or unknown shape gives
        // indexOf -1, so it becomes square.
        String[] shapes = {"SQUARE", "CIRCLE", "TRIANGLE"};
        String current = localShape();
        selectLocalShape(shapes[(Arrays.asList(shapes).indexOf(current) + 1) % shapes.length]);
    }

    private void cue(UiCue cue) {
        // Once 16 cues are waiting, new ones are dropped.
        if (uiCues.size() < 16) uiCues.addLast(cue);
    }

    private void cancelCountdownIfInvalid() {
        // The countdown stays while the lobby can still start; otherwise it is cancelled.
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
        // The loop catches up: if 2.5 s passed since the last step, two steps happen in one call.
        while (startCountdown > 0 && now >= nextCountdownNanos) {
            startCountdown--;
            nextCountdownNanos += 1_000_000_000L;
            if (startCountdown > 0) {
                status = ui("network.feedback.starting", startCountdown);
                lobbyDirty = true;
                cue(UiCue.COUNTDOWN);
            } else {
                beginHostedRun(dedicatedRunSeed);
            }
        }
    }

    private boolean hostLobbyCanStart() {
        // A dedicated server also needs its minimum player count, and no countdown may be running.
        return lobby != null && lobby.canStart()
                && (!dedicatedMode || lobby.participants().size() >= dedicatedMinimumPlayers)
                && startCountdown == 0;
    }

    private boolean remoteLobbyCanStart() {
        // A replica may ask to start when the lobby has not started, no countdown runs, the
        // minimum is met and every member is connected and ready.
        return remoteLobby != null && !remoteLobby.started()
                && remoteLobby.countdown() <= 0
                && remoteLobby.members().size() >= remoteLobby.minimumPlayers()
                && !remoteLobby.members().isEmpty()
                && remoteLobby.members().stream().allMatch(
                        member -> member.connected() && member.ready());
    }

    private void requestHostedRunStart(PlayerId actor) {
        if (!hostLobbyCanStart() || actor == null) return;
        // A 5-second countdown; the first step comes one second later.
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
        if (partyCampaign != null && partyCampaign.phase() == PartyCampaignSession.Phase.LOBBY)
            partyCampaign.startRun();
        joinCodeRevealed = false;
        runBootstrap = new MultiplayerSessionPacketCodec.RunBootstrap(
                lobby.sessionId(), seed, activeLobbyMembers());
        // The started roster goes out before the bootstrap.
        broadcastLobby();
        broadcast(codec.encode(runBootstrap));
        cue(UiCue.START);
        status = text.apply("network.loadingWorld");
    }

    private void selectLocalShape(String shapeId) {
        if (clientPlayerId == null) return;
        if (hostMode) {
            // The host changes its own lobby entry; a replica asks the host.
            lobby.selectShape("host-local", clientPlayerId, shapeId);
            lobbyDirty = true;
        } else client.send(0L, codec.encode(
                    new MultiplayerSessionPacketCodec.SelectShape(clientPlayerId, shapeId)));
    }

    private void setLocalReady(boolean ready) {
        // The host changes its own ready flag; a replica asks the host.
        if (clientPlayerId == null) return;
        if (hostMode) {
            lobby.setReady("host-local", clientPlayerId, ready);
            lobbyDirty = true;
        } else client.send(0L, codec.encode(
                    new MultiplayerSessionPacketCodec.Ready(clientPlayerId, ready)));
    }

    private String localShape() {
        // The local shape comes from the host lobby or the replica's lobby copy; empty when
        // unknown.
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
            // The new profile is revealed at the end of the list and saved; a refusal from the
            // catalog leaves the draft as typed.
            profiles = catalog.create(profiles, draft);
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
        // Focus decides which field keystrokes edit: password, host port, else the active join
        // input.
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
        inputCaret = activeJoinInput().length();
        selectingInput = false;
        status = mode == JoinInputMode.CODE
                ? text.apply("network.feedback.inputCode")
                : text.apply("network.feedback.inputAddress");
    }

    private int inputIndexAt(Rectangle rectangle, int x) {
        // The text is drawn about 10.25 px per character after a 14 px margin: a click 55 px into
        // the field gives round(41 / 10.25) = 4, clamped to the text length.
        return Math.max(0, Math.min(activeTextInput().length(), (int) Math.round((x - rectangle.x - 14) / 10.25)));
    }

    private void selectAllJoinInput() {
        passwordFocused = false;
        inputAnchor = 0;
        inputCaret = activeJoinInput().length();
    }

    private void replaceInputSelection(String replacement) {
        String current = activeTextInput();
        // The selection is replaced with the filtered text, and the caret lands after the insert.
        int min = Math.min(inputAnchor, inputCaret), max = Math.max(inputAnchor, inputCaret);
        String filtered = replacement == null ? "" : replacement.replaceAll("[\\p{Cntrl}]", "");
        if (hostPortFocused) filtered = filtered.replaceAll("[^0-9]", "");
        // Room left = field limit minus the text outside the selection: with "123" in the port
        // field and nothing selected, 2 more digits fit, so pasting "80a90" inserts "80".
        int allowed = Math.max(0, (hostPortFocused ? 5 : passwordFocused ? 64 : 96) - (current.length() - (max - min)));
        if (filtered.length() > allowed) filtered = filtered.substring(0, allowed);
        setActiveTextInput(current.substring(0, min) + filtered + current.substring(max));
        inputAnchor = inputCaret = min + filtered.length();
    }

    private void deleteInput(boolean forward) {
        // With a selection both keys delete it; otherwise one character before or after the caret
        // goes.
        if (inputAnchor != inputCaret) {
            replaceInputSelection("");
            return;
        }
        String current = activeTextInput();
        if (!forward && inputCaret > 0) {
            inputAnchor = inputCaret - 1;
            replaceInputSelection("");
        } else if (forward && inputCaret < current.length()) {
            inputAnchor = inputCaret + 1;
            replaceInputSelection("");
        }
    }

    private void moveInputCaret(int key, boolean extendSelection) {
        // Home and End jump to the ends; Left and Right move one character within the text.
        int newCaret = switch (key) {
            case KeyEvent.VK_HOME -> 0;
            case KeyEvent.VK_END -> activeTextInput().length();
            case KeyEvent.VK_LEFT -> Math.max(0, inputCaret - 1);
            default -> Math.min(activeTextInput().length(), inputCaret + 1);
        };
        inputCaret = newCaret;
        if (!extendSelection) inputAnchor = newCaret;
    }

    private void copySelection() {
        // Password text is never copied.
        if (passwordFocused) return;
        int min = Math.min(inputAnchor, inputCaret), max = Math.max(inputAnchor, inputCaret);
        if (min != max) copyToClipboard(activeTextInput().substring(min, max));
    }

    private static void copyToClipboard(String value) {
        try {
            // Clipboard failures are ignored.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(value == null ? "" : value), null);
        } catch (RuntimeException ignored) {
        }
    }

    private static String readClipboard() {
        try {
            // Anything but a string, or a failure, reads as empty text.
            return Toolkit.getDefaultToolkit().getSystemClipboard().getData(
                    java.awt.datatransfer.DataFlavor.stringFlavor) instanceof String value ? value : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    private void save(Path path) {
        try {
            // A failed save keeps the profiles in memory and shows a status.
            catalog.save(path, profiles);
        } catch (IOException exception) {
            diagnose("Could not save profiles: " + safeMessage(exception));
            status = text.apply("network.feedback.profilesSave");
        }
    }

    private ReconnectContext storedReconnectContext(HostPort target, String build, String content) {
        PlayerProfileCatalog.Profile profile = selectedProfile();
        // Leases need a selected profile and a known profile file.
        if (profile == null || multiplayerProfilesPath == null) return null;
        try {
            // Leases are stored per profile and endpoint; an older per-profile lease is migrated
            // to the endpoint path and removed.
            Path leasePath = ReconnectLeaseStore.pathBesideProfiles(multiplayerProfilesPath, profile.id(),
                    target.host(), target.port(), target.admissionToken());
            Path legacy = ReconnectLeaseStore.pathBesideProfiles(multiplayerProfilesPath, profile.id());
            ReconnectLeaseStore.Lease lease = reconnectLeases.load(leasePath).orElse(null);
            boolean legacyLease = lease == null;
            if (legacyLease) lease = reconnectLeases.load(legacy).orElse(null);
            // The lease must match host, port, token, build, content and profile exactly.
            if (lease == null || !lease.matches(target.host(), target.port(), target.admissionToken(),
                    build, content, profile.id().toString())) return null;
            if (legacyLease) {
                reconnectLeases.save(leasePath, lease);
                reconnectLeases.clear(legacy);
            }
            return new ReconnectContext(lease.host(), lease.port(), lease.admissionToken(), lease.buildIdentity(),
                    lease.contentIdentity(), lease.profileId(), lease.sessionId(), lease.playerId(),
                    lease.reconnectToken());
        } catch (IOException | IllegalArgumentException exception) {
            diagnose("Saved reconnect lease ignored: " + safeMessage(exception));
            return null;
        }
    }

    private void persistReconnectLease() {
        // The lease is written beside the profile file, keyed by profile and endpoint; failures
        // are only logged.
        if (reconnectContext == null || multiplayerProfilesPath == null) return;
        try {
            reconnectLeases.save(ReconnectLeaseStore.pathBesideProfiles(multiplayerProfilesPath,
                    java.util.UUID.fromString(reconnectContext.profileId()), reconnectContext.host(), reconnectContext.port(),
                    reconnectContext.admissionToken()), new ReconnectLeaseStore.Lease(
                    reconnectContext.host(), reconnectContext.port(), reconnectContext.admissionToken(),
                    reconnectContext.build(), reconnectContext.content(), reconnectContext.profileId(),
                    reconnectContext.sessionId(), reconnectContext.playerId(), reconnectContext.token()));
        } catch (IOException | IllegalArgumentException exception) {
            diagnose("Could not persist reconnect lease: " + safeMessage(exception));
        }
    }

    private void clearReconnectLease() {
        // Removes the lease file for the current context; failures are only logged.
        if (reconnectContext == null || multiplayerProfilesPath == null) return;
        try {
            reconnectLeases.clear(ReconnectLeaseStore.pathBesideProfiles(multiplayerProfilesPath,
                    java.util.UUID.fromString(reconnectContext.profileId()), reconnectContext.host(),
                    reconnectContext.port(), reconnectContext.admissionToken()));
        } catch (IOException | IllegalArgumentException exception) {
            diagnose("Could not clear reconnect lease: " + safeMessage(exception));
        }
    }

    private void saveHostPreferences(int visiblePort) {
        if (hostPreferencesPath == null) return;
        try {
            hostPreferences.save(hostPreferencesPath, new MultiplayerHostPreferences.State(visiblePort));
        } catch (IOException exception) {
            // Wrapped so host() aborts and reports the failure.
            throw new IllegalStateException("Could not save host port preference", exception);
        }
    }

    private void closeNetwork() {
        // Resets all session state; the reconnect context, profiles, text fields and dedicated
        // approvals and access rules are kept.
        adminResponse = null;
        adminOverlay.reset();
        snapshotRecovery.clear();
        if (connectionAttempt != null) connectionAttempt.cancel(true);
        connectionAttempt = null;
        pendingClientHello = null;
        pendingReconnect = false;
        reconnectHandshakePending = false;
        activeClientTarget = null;
        connectionState = ConnectionState.IDLE;
        unacknowledgedReplicaPressedActions = 0L;
        replicaPressedAcknowledgementSequence = 0L;
        if (client != null) client.close();
        hostConnections.close();
        hostPacketTelemetry.reset();
        client = null;
        lobby = null;
        partyCampaign = null;
        remoteLobby = null;
        runBootstrap = null;
        initialWorld = null;
        lastPublishedDynamic = null;
        replicaBuildSnapshot = null;
        replicaMovementIntent = null;
        hostWorldTransition = null;
        dynamicAcceptance = null;
        dynamicBuffer = new DynamicSnapshotBuffer();
        authoritativeClientState.clear();
        clientPlayerId = null;
        sessionPolicy.clear();
        remoteCommands.clear();
        remoteBuildCommands.clear();
        pendingHostPresentationEvents.clear();
        receivedPresentationEvents.clear();
        pendingHostAudioCues.clear();
        receivedAudioCues.clear();
        receivedWorldTransitions.clear();
        pendingJoinRequests.clear();
        publishedBuildSnapshots.clear();
        acknowledgedCommands.clear();
        hostMode = false;
        dedicatedMode = false;
        dedicatedApprovalRequired = false;
        remotePlayerLimit = 3;
        dedicatedMinimumPlayers = 1;
        dedicatedRunSeed = 0L;
        lobbyDirty = false;
        multiplayerRun = false;
        startDelivered = false;
        clientDisconnected = false;
        reconnecting = false;
        joinCodeRevealed = false;
        disconnectReason = "";
        replicaLocalFacingKnown = false;
        replicaInputSuspendedForAuthorityStall = false;
        awaitingReplicaCheckpoint = false;
        awaitingResumeSnapshot = false;
        reconnectCatchupTopologyExpected = false;
        replicaLocalFacingAngle = 0.0D;
        startCountdown = 0;
        replicaReceiveBacklogPeak = 0;
        nextCountdownNanos = 0L;
        joinCode = "";
        admissionToken = "";
        replicaWorldTransitionSequence = 0L;
        hostWorldTransitionSequence = 0L;
        replicaAudioSequence = 0L;
        hostAudioSequence = 0L;
        replicaPresentationSequence = 0L;
        hostPresentationSequence = 0L;
        replicaLastCommandSendNanos = 0L;
        pendingReplicaPredictionActions = 0L;
        pendingReplicaPressedActions = 0L;
        replicaResyncSequence = 0L;
        replicaBuildSequence = 0L;
        replicaCommandSequence = 0L;
        authoritativeHostTick = 0L;
        resumeSnapshotBaseTick = -1L;
        replicaLastPressedTargetTick = -1L;
        replicaLastCommandTargetTick = -1L;
        replicaReceiveBudgetHits = 0L;
        replicaLastTick = 0L;
        replicaPreviousReceiveNanos = 0L;
        replicaLastReceiveNanos = 0L;
        replicaPayloadBytes = 0L;
        replicaDeltaCount = 0L;
        replicaSnapshotCount = 0L;
        lastDynamicCheckpointTick = 0L;
        replicaAudioCueCount = 0L;
        replicaAudioBatchCount = 0L;
        hostAudioCueCount = 0L;
        hostAudioBatchCount = 0L;
        replicaPresentationEventCount = 0L;
        replicaPresentationBatchCount = 0L;
        hostPresentationEventCount = 0L;
        hostPresentationBatchCount = 0L;
        hostLastPayloadBytes = 0L;
        hostDeltaCount = 0L;
        hostSnapshotCount = 0L;
        replicaInterpolationNanos = 100000000L;
    }

    private String pauseOverlayText() {
        // Paused wins; otherwise a pending request shows who asked.
        if (sessionPolicy.paused()) {
            return text.apply("network.feedback.paused");
        }
        PlayerId requester = sessionPolicy.pauseRequestedBy();
        if (requester == null) {
            return "";
        }
        return requester.equals(clientPlayerId)
                ? text.apply("network.feedback.pauseRequested")
                : ui("network.feedback.pauseOther", displayName(requester));
    }

    public List<MultiplayerSessionPacketCodec.LobbyMember> currentLobbyMembers() {
        // The host lists its lobby; a replica its lobby copy.
        if (hostMode && lobby != null) {
            return lobby.participants().stream()
                    .map(player -> new MultiplayerSessionPacketCodec.LobbyMember(player.playerId(),
                            player.displayName(), player.shapeId(), player.ready(), player.connected()))
                    .toList();
        }
        return remoteLobby == null ? List.of() : remoteLobby.members();
    }

    private List<MultiplayerSessionPacketCodec.LobbyMember> activeLobbyMembers() {
        // Active players on a host; a replica uses the bootstrap roster.
        if (hostMode && lobby != null) {
            return lobby.activeParticipants().stream()
                    .map(player -> new MultiplayerSessionPacketCodec.LobbyMember(player.playerId(),
                            player.displayName(), player.shapeId(), player.ready(), player.connected()))
                    .toList();
        }
        return runBootstrap == null ? List.of() : runBootstrap.members();
    }

    private static String safeMessage(Throwable exception) {
        String message = exception.getMessage();
        // Falls back to the exception's class name when the message is blank.
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

    /** Actions a replica may send to the host. */
    private static boolean replicaActionAllowed(int action) {
        // Allowed action indices: 0-7, 13, 14, 17-22 and 24.
        return action >= 0 && action <= 7 || action == 13 || action == 14 || action == 17 || action == 18
                || action == 19 || action == 20 || action == 21 || action == 22 || action == 24;
    }

    private static boolean replicaActionsAllowed(long actions) {
        for (int action = 0; action < Long.SIZE; action++) {
            // Every set bit must be allowed: 0x1 (action 0) passes, 0x100 (action 8) fails.
            if ((actions & (1L << action)) != 0L && !replicaActionAllowed(action)) return false;
        }
        return true;
    }

    private static boolean boundedBuildIndex(int value) {
        // -1 to 4096 inclusive.
        return value >= -1 && value <= 4096;
    }

    private static boolean replicaHeldActionAllowed(int action) {
        // Held actions are a narrower set: 0-7 and 18-21.
        return action >= 0 && action <= 7 || action == 18 || action == 19 || action == 20 || action == 21;
    }

    /** At least three ticks ahead of authority, never behind the previous target and after the previous send. */
    static long nextReplicaCommandTargetTick(long previousTarget, long previousSendTick, long authoritativeTick) {
        // previousTarget 103, authoritativeTick 102, previousSendTick 105 gives max(103, 105, 106)
        // = 106.
        return Math.max(Math.max(previousTarget, authoritativeTick + 3L), previousSendTick + 1L);
    }

    /** Limits the requested duration to the horizon ending eight ticks past the authoritative tick. */
    static int replicaCommandHorizonLength(long targetTick, long authoritativeTick, int requestedDuration) {
        // Target 106 at authority 100 allows 100 + 8 - 106 + 1 = 3 frames; target 109 gives 0.
        if (requestedDuration <= 0) return 0;
        long horizon = Math.max(0L, Math.min(requestedDuration,
                authoritativeTick + 8L - targetTick + 1L));
        return (int) horizon;
    }

    static boolean replicaAuthorityStalled(long lastReceiveNanos, long nowNanos) {
        // 0 means nothing received yet, which is not a stall.
        return lastReceiveNanos > 0L && nowNanos - lastReceiveNanos >= REPLICA_AUTHORITY_STALL_NANOS;
    }

    static boolean resumeSnapshotAdvanced(long baseTick, long committedTick) {
        // A base of -1 means no wait, so nothing counts as advanced.
        return baseTick >= 0L && committedTick > baseTick;
    }

    static long pressedActionsForHorizon(long pressedActions, int horizonLength) {
        // Callers pass the frame offset: offset 0 returns every action, later offsets keep only
        // 0x20000, so 0x20001 becomes 0x20000.
        return horizonLength <= 0 ? pressedActions : pressedActions & 0x20000L;
    }

    private static long topologyHash(InitialWorldSnapshot initial) {
        // Combines the blocked-tile and tile-variant hashes; replicas recompute it to check the
        // world envelope.
        return 31L * Arrays.hashCode(initial.blockedTiles()) + Arrays.hashCode(initial.tileVariants());
    }

    private static String randomAdmissionToken() {
        // 16 random bytes give 32 lowercase hex characters, the form the token checks require.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static String localLanIpv4() throws SocketException {
        // Returns the first site-local IPv4 address on an up, non-loopback, non-virtual interface;
        // throws if there is none.
        for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!iface.isUp() || iface.isLoopback() || iface.isVirtual()) continue;
            for (InetAddress address : Collections.list(iface.getInetAddresses())) {
                if (address instanceof Inet4Address && address.isSiteLocalAddress()) return address.getHostAddress();
            }
        }
        throw new SocketException("No active LAN IPv4 address is available");
    }

    /** Accepts a compact join code, or a direct address followed by its admission token or join code. */
    record HostPort(String host, int port, String admissionToken) {
        static HostPort parseJoinInput(String value) {
            // Input without ':' is a join code; otherwise the form is host:port#credential, e.g.
            // "host:7777#" plus 32 hex digits.
            if (value != null && value.indexOf(':') < 0) {
                DirectJoinCode.Endpoint endpoint = DirectJoinCode.decode(value);
                return new HostPort(endpoint.host(), endpoint.port(), endpoint.admissionToken());
            }
            int separator = value == null ? -1 : value.lastIndexOf('#');
            if (separator < 0) throw new IllegalArgumentException("Direct address requires host:port#token");
            HostPort directAddress = parse(value.substring(0, separator));
            String credential = value.substring(separator + 1).strip();
            String admissionToken = credential.toLowerCase(java.util.Locale.ROOT);
            // A credential that is not a 32-hex token is tried as a join code and only its token
            // is used.
            if (!admissionToken.matches("[0-9a-f]{32}")) {
                try {
                    admissionToken = DirectJoinCode.decode(credential).admissionToken();
                } catch (IllegalArgumentException exception) {
                    throw new IllegalArgumentException("Direct address requires a valid join code or admission token");
                }
            }
            return new HostPort(directAddress.host(), directAddress.port(), admissionToken);
        }

        static HostPort parse(String value) {
            int separator = value == null ? -1 : value.lastIndexOf(':');
            // "host:" and ":80" both fail; the port must be 1 to 65535, and the host is stripped.
            if (separator < 1 || separator == value.length() - 1) throw new IllegalArgumentException("Use host:port");
            int port;
            try {
                port = Integer.parseInt(value.substring(separator + 1));
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("Invalid port");
            }
            if (port < 1 || port > 65_535) throw new IllegalArgumentException("Invalid port");
            return new HostPort(value.substring(0, separator).strip(), port, "");
        }
    }

}
