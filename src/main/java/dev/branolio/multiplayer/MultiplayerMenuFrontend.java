package dev.branolio.multiplayer;

import dev.branolio.simulation.AuthoritativeClientWorldState;
import dev.branolio.simulation.AuthoritativeSnapshotPacketCodec;
import dev.branolio.simulation.DynamicSnapshotBuffer;
import dev.branolio.simulation.DynamicWorldDeltaCodec;
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.DynamicWorldSnapshotAcceptance;
import dev.branolio.simulation.DynamicWorldSnapshotCodec;
import dev.branolio.simulation.InitialWorldSnapshot;
import dev.branolio.simulation.InitialWorldSnapshotCodec;
import dev.branolio.simulation.MultiplayerLobby;
import dev.branolio.simulation.MultiplayerSessionPacketCodec;
import dev.branolio.simulation.MultiplayerSessionPolicy;
import dev.branolio.simulation.NativeAudioCue;
import dev.branolio.simulation.NativeAudioCuePacketCodec;
import dev.branolio.simulation.NativePresentationEvent;
import dev.branolio.simulation.NativePresentationEventPacketCodec;
import dev.branolio.simulation.PacketTransport;
import dev.branolio.simulation.PartyCampaignSession;
import dev.branolio.simulation.PlayerBuildCommand;
import dev.branolio.simulation.PlayerBuildCommandPacketCodec;
import dev.branolio.simulation.PlayerBuildSnapshot;
import dev.branolio.simulation.PlayerBuildSnapshotPacketCodec;
import dev.branolio.simulation.PlayerCommandFrame;
import dev.branolio.simulation.PlayerCommandPacketCodec;
import dev.branolio.simulation.PlayerId;
import dev.branolio.simulation.PresentationInterestPolicy;
import dev.branolio.simulation.TcpPacketTransport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;

public final class MultiplayerMenuFrontend implements AutoCloseable {
    /**
     * Time budget between replica command sends, 33 ms expressed in nanoseconds (33 × 1,000,000 =
     * 33,000,000 ns). At this rate a replica sends commands about 30 times a second.
     */
    private static final long REPLICA_COMMAND_INTERVAL_NANOS = 33L * 1_000_000L;
    private static final int NETWORK_PACKETS_PER_PULSE = 16;
    /**
     * One simulation tick in nanoseconds, 1/60 s rounded: 1,000,000,000 / 60 ≈ 16,666,667.
     */
    private static final long SIMULATION_TICK_NANOS = 16666667L;
    /**
     * Tick count between full dynamic checkpoints. With 60 ticks a second, 300 ticks is about five
     * seconds of simulation.
     */
    private static final long DYNAMIC_CHECKPOINT_INTERVAL_TICKS = 300L;
    /**
     * Silence from the authority longer than this counts as a stall for the replica.
     */
    private static final long REPLICA_AUTHORITY_STALL_NANOS = Duration.ofMillis(500).toNanos();
    /**
     * A heartbeat is due every two seconds, well inside the idle timeout below. Several heartbeats
     * can therefore go missing before a link counts as idle.
     */
    private static final long HEARTBEAT_INTERVAL_NANOS = Duration.ofSeconds(2).toNanos();
    /**
     * A connection with no traffic for fifteen seconds is treated as dead.
     */
    private static final long CONNECTION_IDLE_TIMEOUT_NANOS = Duration.ofSeconds(15).toNanos();

    private enum JoinInputMode {
        ADDRESS,
        CODE
    }

    /**
     * Holds everything needed to resume a session after the link drops: the endpoint, the
     * admission and identity values, and the session, player and token.
     */
    private record ReconnectContext(
            String host, int port, String admissionToken, String build, String content,
            String profileId, long sessionId, PlayerId playerId, String token) {
    }

    /** Explicit connection lifecycle. */
    public enum ConnectionState {
        IDLE,
        CONNECTING,
        HANDSHAKING,
        SYNCHRONIZING,
        CONNECTED,
        RECONNECTING,
        FAILED
    }

    public enum UiCue { BUTTON, COUNTDOWN, START }

    public enum Screen {
        PROFILES,
        CONNECT,
        LOBBY
    }

    /** Menu transitions requested by the network front end. */
    public enum Action {
        NONE,
        SHOW_CONNECT,
        SHOW_LOBBY,
        START_HOST,
        CLIENT_DISCONNECTED,
        CLIENT_RECONNECTED,
        CLOSE
    }

    /** Removal vote tally for one target player. */
    public record RemovalVoteRow(
            PlayerId targetId, String displayName, int approvals, int required, boolean localApproved) {
    }

    public record HostedPlayerStatus(
            PlayerId playerId, String displayName, String shapeId, boolean ready, boolean connected,
            long roundTripMillis) {
    }

    public record PendingJoinStatus(String requestId, String displayName, String profileId, long waitingSeconds) {
    }

    public record HostNetworkTelemetry(
            long receivedBytes, long sentBytes, HostPacketTelemetry.Snapshot packets) {
        /**
         * A null packet snapshot becomes the empty snapshot. Readers of this record never have to
         * check for null.
         */
        public HostNetworkTelemetry {
            packets = packets == null ? HostPacketTelemetry.Snapshot.empty() : packets;
        }
    }

    private final PlayerProfileCatalog catalog = new PlayerProfileCatalog();
    private final ReconnectLeaseStore reconnectLeases = new ReconnectLeaseStore();
    private final MultiplayerHostPreferences hostPreferences = new MultiplayerHostPreferences();
    private final MultiplayerMenuRenderer renderer = new MultiplayerMenuRenderer();
    private Function<String, String> text = MultiplayerUiText::text;

    /**
     * The new lookup is also passed to the renderer and the admin overlay, so all text shown by
     * this front end comes from one source. A null lookup is rejected here before any of them
     * change.
     */
    public void setTextLookup(Function<String, String> lookup) {
        text = Objects.requireNonNull(lookup);
        renderer.setTextLookup(lookup);
        adminOverlay.setTextLookup(lookup);
    }

    private final MultiplayerSessionPacketCodec codec = new MultiplayerSessionPacketCodec();
    private final AuthoritativeSnapshotPacketCodec snapshotPackets = new AuthoritativeSnapshotPacketCodec();
    private final InitialWorldSnapshotCodec worldSnapshots = new InitialWorldSnapshotCodec();
    private final DynamicWorldSnapshotCodec dynamicSnapshots = new DynamicWorldSnapshotCodec();
    private final DynamicWorldDeltaCodec dynamicDeltas = new DynamicWorldDeltaCodec();
    private final AuthoritativeClientWorldState authoritativeClientState = new AuthoritativeClientWorldState();
    private final PlayerCommandPacketCodec commandPackets = new PlayerCommandPacketCodec();
    private final PlayerBuildCommandPacketCodec buildCommandPackets = new PlayerBuildCommandPacketCodec();
    private final PlayerBuildSnapshotPacketCodec buildSnapshotPackets = new PlayerBuildSnapshotPacketCodec();
    private final NativePresentationEventPacketCodec presentationEventPackets = new NativePresentationEventPacketCodec();
    private final NativeAudioCuePacketCodec audioCuePackets = new NativeAudioCuePacketCodec();
    private final PresentationInterestPolicy presentationInterest = new PresentationInterestPolicy();
    private final int expectedTileSize;
    private final Set<String> allowedBiomes;
    private final MultiplayerHostConnections hostConnections = new MultiplayerHostConnections();
    private final HostPacketTelemetry hostPacketTelemetry = new HostPacketTelemetry();
    private final Queue<PlayerCommandFrame> remoteCommands = new ArrayDeque<>();
    private final Queue<PlayerBuildCommand> remoteBuildCommands = new ArrayDeque<>();
    private final ArrayDeque<NativePresentationEvent> pendingHostPresentationEvents = new ArrayDeque<>();
    private final ArrayDeque<NativePresentationEvent> receivedPresentationEvents = new ArrayDeque<>();
    private final ArrayDeque<NativeAudioCue> pendingHostAudioCues = new ArrayDeque<>();
    private final ArrayDeque<NativeAudioCue> receivedAudioCues = new ArrayDeque<>();
    private final ArrayDeque<MultiplayerSessionPacketCodec.WorldTransitionState> receivedWorldTransitions =
            new ArrayDeque<>();
    private final ArrayDeque<UiCue> uiCues = new ArrayDeque<>();
    private final ArrayDeque<String> networkDiagnostics = new ArrayDeque<>();
    private final Map<PlayerId, PlayerBuildSnapshot> publishedBuildSnapshots = new HashMap<>();
    private final Map<PlayerId, Long> acknowledgedCommands = new HashMap<>();
    private final Map<String, PendingJoinRequest> pendingJoinRequests = new LinkedHashMap<>();
    private final MultiplayerSessionPolicy sessionPolicy = new MultiplayerSessionPolicy();
    private PlayerProfileCatalog.State profiles = new PlayerProfileCatalog.State(List.of(), null);
    private record PendingJoinRequest(MultiplayerSessionPacketCodec.ClientHello hello, long requestedAtNanos) {
    }

    private Consumer<String> adminAnnouncement = message -> {};

    public void setAdminAnnouncementListener(Consumer<String> adminAnnouncement) {
        this.adminAnnouncement = adminAnnouncement;
    }

    /** Sends a dedicated-host operator notice to every accepted player. */
    public void announce(String message) {
        // This check runs first, so a non-dedicated host never encodes or sends anything.
        if (!dedicatedMode) throw new IllegalStateException("Dedicated host required");
        var payload = AdminProtocol.encode(new AdminProtocol.Announcement(message));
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
     * The overlay gets callbacks into this class instead of the transport itself. Its requests
     * always go through the connection checks in requestAdministration.
     */
    private final MultiplayerAdminOverlay adminOverlay = new MultiplayerAdminOverlay(
            this::requestAdministration, this::administrationConnected);
    private DedicatedRemoteAdministration remoteAdmin;
    private long adminSequence;
    /**
     * This field is volatile so the latest response written by one thread can be read by another
     * without locking.
     */
    private volatile AdminProtocol.Response adminResponse;

    public void openAdministration(Component component) {
        adminOverlay.toggle();
        // While the overlay is open, replica gameplay input is suspended. Key presses meant for
        // the overlay then do not also drive the player.
        if (adminOverlay.open()) suspendReplicaGameplayInput();
    }

    public String selectedProfileIdentity() {
        var profile = selectedProfile();
        // With no selected profile, this returns an empty string instead of null.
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
        return client != null && clientPlayerId != null && !clientDisconnected;
    }

    /**
     * Returns the sequence number of the request that was sent. If there is no live, identified
     * client connection, it returns 0 and clears any earlier response. Sequence numbers start at
     * 1, so 0 never names a real request.
     */
    public long requestAdministration(AdminProtocol.Operation operation, String profile, String alias) {
        if (client == null || clientPlayerId == null || clientDisconnected) {
            adminResponse = null;
            return 0;
        }
        // The counter is increased before encoding. Each request therefore carries a new number,
        // and the value returned below matches the one that was sent.
        client.send(0, AdminProtocol.encode(new AdminProtocol.Request(
                ++adminSequence, operation, profile, alias)));
        return adminSequence;
    }

    private String draft = "";
    private String address = "";
    private String joinCodeInput = "";
    private String password = "";
    private String hostPort = "";
    private String joinCode = "";
    private String admissionToken = "";
    private String status = "";
    private String build = "";
    private String content = "";
    private Path hostPreferencesPath;
    private Path multiplayerProfilesPath;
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
    private DynamicWorldSnapshot lastPublishedDynamic;
    private PlayerBuildSnapshot replicaBuildSnapshot;
    private MultiplayerSessionPacketCodec.WorldTransitionState hostWorldTransition;
    private PlayerCommandFrame replicaMovementIntent;
    private DynamicWorldSnapshotAcceptance dynamicAcceptance;
    private DynamicSnapshotBuffer dynamicBuffer = new DynamicSnapshotBuffer();
    private long replicaSnapshotCount;
    private long replicaDeltaCount;
    private long replicaPayloadBytes;
    private long replicaLastReceiveNanos;
    private long replicaPreviousReceiveNanos;
    /**
     * The interpolation delay starts at 100 ms (100,000,000 ns).
     */
    private long replicaInterpolationNanos = 100_000_000L;
    private long replicaLastTick;
    private long replicaReceiveBudgetHits;
    private int replicaReceiveBacklogPeak;
    private long hostSnapshotCount;
    private long hostDeltaCount;
    private long hostLastPayloadBytes;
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
    private boolean awaitingReplicaCheckpoint;
    private boolean awaitingResumeSnapshot;
    private boolean reconnectCatchupTopologyExpected;
    private boolean replicaInputSuspendedForAuthorityStall;
    /**
     * A value of -1 means no resume base tick has been recorded yet.
     */
    private long resumeSnapshotBaseTick = -1;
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
    private boolean multiplayerRun;
    private boolean startDelivered;
    private boolean clientDisconnected;
    private boolean reconnecting;
    private boolean joinCodeRevealed;
    private int startCountdown;
    private long nextCountdownNanos;
    private long authoritativeHostTick;
    private long replicaCommandSequence;
    private long replicaBuildSequence;
    private long replicaResyncSequence;
    private long pendingReplicaPressedActions;
    private long unacknowledgedReplicaPressedActions;
    private long replicaPressedAcknowledgementSequence;
    private long lastReplicaDashRequestSequence;
    private long pendingReplicaPredictionActions;
    private long replicaLastCommandSendNanos;
    /**
     * These start at -1 so that tick 0 still counts as a new target for the first command.
     */
    private long replicaLastCommandTargetTick = -1;
    private long replicaLastPressedTargetTick = -1;
    private long hostPresentationSequence;
    private long replicaPresentationSequence;
    private long hostAudioSequence;
    private long replicaAudioSequence;
    private long hostWorldTransitionSequence;
    private long replicaWorldTransitionSequence;
    private boolean dedicatedMode;
    private boolean dedicatedApprovalRequired;
    /**
     * By default up to three remote players are allowed.
     */
    private int remotePlayerLimit = 3;
    private int dedicatedMinimumPlayers = 1;
    private long dedicatedRunSeed;
    private String disconnectReason = "";
    private Action pendingAction = Action.NONE;
    private final LongSupplier adminClock;
    private boolean dedicatedPasswordProtected;

    public MultiplayerMenuFrontend(int expectedTileSize, Set<String> biomes) {
        this(expectedTileSize, biomes, System::nanoTime);
    }

    /**
     * The clock is injectable so tests can control time. The public constructor uses
     * System::nanoTime. The tile size must fall between 8 and 256 inclusive, and at least one
     * biome is required. The biome set is copied, so later changes by the caller do not affect
     * acceptance.
     */
    MultiplayerMenuFrontend(int expectedTileSize, Set<String> biomes, LongSupplier clock) {
        adminClock = Objects.requireNonNull(clock);
        if (expectedTileSize < 8 || expectedTileSize > 256 || biomes == null || biomes.isEmpty()) {
            throw new IllegalArgumentException("world acceptance policy is required");
        }
        this.expectedTileSize = expectedTileSize;
        allowedBiomes = Set.copyOf(biomes);
    }

    public void load(Path path) {
        load(path, "");
    }

    /**
     * The path is normalized to an absolute form before loading. The host preferences file is
     * found next to the profiles file.
     */
    public void load(Path path, String singleplayerProfileId) {
        multiplayerProfilesPath = path == null ? null : path.toAbsolutePath().normalize();
        try {
            profiles = catalog.load(path);
            // A null or blank profile id leaves the catalog's own selection unchanged.
            if (singleplayerProfileId != null && !singleplayerProfileId.isBlank()) {
                // Preselect the given profile when the catalog holds it.
                profiles = catalog.selectIfPresent(profiles, singleplayerProfileId);
            }
            hostPreferencesPath = MultiplayerHostPreferences.pathBesideProfiles(path);
            int preferredPort = hostPreferences.load(hostPreferencesPath).preferredPort();
            // A stored port of 0 means no preference, which shows as an empty port field.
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
        // Maps this class's screen to the renderer's screen one to one. Because the switch lists
        // every case, adding a new Screen constant will not compile until it is mapped here.
        MultiplayerMenuRenderer.Screen rendererScreen = switch (screen) {
            case PROFILES -> MultiplayerMenuRenderer.Screen.PROFILES;
            case CONNECT -> MultiplayerMenuRenderer.Screen.CONNECT;
            case LOBBY -> MultiplayerMenuRenderer.Screen.LOBBY;
        };
        // The selected index is -1 when no profile is selected. Host and replica read the start
        // flag and countdown from different sources: the host uses local state, and a replica uses
        // the last remote lobby snapshot, with a countdown of 0 before any lobby snapshot arrives.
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

}
