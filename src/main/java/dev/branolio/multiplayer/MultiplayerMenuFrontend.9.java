package dev.branolio.multiplayer;

import dev.branolio.simulation.AuthoritativeClientWorldState;
import dev.branolio.simulation.DynamicSnapshotBuffer;
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.DynamicWorldSnapshotAcceptance;
import dev.branolio.simulation.InitialWorldSnapshot;
import dev.branolio.simulation.MultiplayerLobby;
import dev.branolio.simulation.MultiplayerSessionPacketCodec;
import dev.branolio.simulation.MultiplayerSessionPolicy;
import dev.branolio.simulation.NativeAudioCue;
import dev.branolio.simulation.NativePresentationEvent;
import dev.branolio.simulation.PacketTransport;
import dev.branolio.simulation.PartyCampaignSession;
import dev.branolio.simulation.PlayerBuildCommand;
import dev.branolio.simulation.PlayerBuildSnapshot;
import dev.branolio.simulation.PlayerCommandFrame;
import dev.branolio.simulation.PlayerId;
import dev.branolio.simulation.TcpPacketTransport;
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
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

public final class MultiplayerMenuFrontend implements AutoCloseable {

    private final PlayerProfileCatalog catalog = new PlayerProfileCatalog();
    private final ReconnectLeaseStore reconnectLeases = new ReconnectLeaseStore();
    private final MultiplayerHostPreferences hostPreferences = new MultiplayerHostPreferences();
    private Function<String, String> text = MultiplayerUiText::text;
    private final AuthoritativeClientWorldState authoritativeClientState = new AuthoritativeClientWorldState();
    private final MultiplayerHostConnections hostConnections = new MultiplayerHostConnections();
    private final HostPacketTelemetry hostPacketTelemetry = new HostPacketTelemetry();
    private final Queue<PlayerCommandFrame> remoteCommands = new ArrayDeque<>();
    private final Queue<PlayerBuildCommand> remoteBuildCommands = new ArrayDeque<>();
    private final ArrayDeque<NativePresentationEvent> pendingHostPresentationEvents = new ArrayDeque<>();
    private final ArrayDeque<NativePresentationEvent> receivedPresentationEvents = new ArrayDeque<>();
    private final ArrayDeque<NativeAudioCue> pendingHostAudioCues = new ArrayDeque<>();
    private final ArrayDeque<NativeAudioCue> receivedAudioCues = new ArrayDeque<>();
    private final ArrayDeque<MultiplayerSessionPacketCodec.WorldTransitionState> receivedWorldTransitions = new ArrayDeque<>();
    private final Map<PlayerId, PlayerBuildSnapshot> publishedBuildSnapshots = new HashMap<>();
    private final Map<PlayerId, Long> acknowledgedCommands = new HashMap<>();
    private final Map<String, PendingJoinRequest> pendingJoinRequests = new LinkedHashMap<>();
    private final MultiplayerSessionPolicy sessionPolicy = new MultiplayerSessionPolicy();
    private PlayerProfileCatalog.State profiles = new PlayerProfileCatalog.State(List.of(), null);
    private final MultiplayerAdminOverlay adminOverlay = new MultiplayerAdminOverlay(
            this::requestAdministration, this::administrationConnected);
    private volatile AdminProtocol.Response adminResponse;
    private String joinCode = "";
    private String admissionToken = "";
    private String status = "";
    private Path hostPreferencesPath;
    private Path multiplayerProfilesPath;
    private int inputAnchor;
    private int inputCaret;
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
    private long replicaInterpolationNanos = 100000000L;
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
    private double replicaLocalFacingAngle;
    private boolean replicaLocalFacingKnown;
    private boolean awaitingReplicaCheckpoint;
    private boolean awaitingResumeSnapshot;
    private boolean reconnectCatchupTopologyExpected;
    private boolean replicaInputSuspendedForAuthorityStall;
    private long resumeSnapshotBaseTick = -1L;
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

    private int inputIndexAt(Rectangle rectangle, int x) {
        // Maps a click to a character index, assuming a 14-pixel left inset and about 10.25 pixels
        // per character, clamped to the text length.
        return Math.max(0, Math.min(activeTextInput().length(), (int) Math.round((x - rectangle.x - 14) / 10.25)));
    }
    private void selectAllJoinInput() {
        passwordFocused = false;
        inputAnchor = 0;
        inputCaret = activeJoinInput().length();
    }

    private void replaceInputSelection(String replacement) {
        String current = activeTextInput();
        int min = Math.min(inputAnchor, inputCaret), max = Math.max(inputAnchor, inputCaret);
        // Control characters are stripped, so pasted newlines or tabs never enter a field; the
        // port field further keeps only digits.
        String filtered = replacement == null ? "" : replacement.replaceAll("[\\p{Cntrl}]", "");
        if (hostPortFocused) filtered = filtered.replaceAll("[^0-9]", "");
        // Per-field caps: 5 characters for the port, 64 for the password, 96 otherwise. The
        // selected span is freed before measuring. Example: 90 characters with 10 selected leaves
        // room for 16.
        int allowed = Math.max(0, (hostPortFocused ? 5 : passwordFocused ? 64 : 96) - (current.length() - (max - min)));
        if (filtered.length() > allowed) filtered = filtered.substring(0, allowed);
        setActiveTextInput(current.substring(0, min) + filtered + current.substring(max));
        // After replacing, the selection collapses to a caret just after the inserted text.
        inputAnchor = inputCaret = min + filtered.length();
    }

    private void deleteInput(boolean forward) {
        // With a selection, either delete key removes just the selection.
        if (inputAnchor != inputCaret) {
            replaceInputSelection("");
            return;
        }
        String current = activeTextInput();
        // Backspace at 0 and forward delete at the end do nothing.
        if (!forward && inputCaret > 0) {
            inputAnchor = inputCaret - 1;
            replaceInputSelection("");
        } else if (forward && inputCaret < current.length()) {
            inputAnchor = inputCaret + 1;
            replaceInputSelection("");
        }
    }

    private void moveInputCaret(int key, boolean extendSelection) {
        int newCaret = switch (key) {
            case KeyEvent.VK_HOME -> 0;
            case KeyEvent.VK_END -> activeTextInput().length();
            case KeyEvent.VK_LEFT -> Math.max(0, inputCaret - 1);
            // Any key other than Home, End or Left moves right; the caret stays within 0 to the
            // text length.
            default -> Math.min(activeTextInput().length(), inputCaret + 1);
        };
        inputCaret = newCaret;
        if (!extendSelection) inputAnchor = newCaret;
    }
    private void copySelection() {
        // Password text is never copied to the clipboard.
        if (passwordFocused) return;
        int min = Math.min(inputAnchor, inputCaret), max = Math.max(inputAnchor, inputCaret);
        if (min != max) copyToClipboard(activeJoinInput().substring(min, max));
    }

    private static void copyToClipboard(String value) {
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(value == null ? "" : value), null);
        } catch (RuntimeException ignored) {
        }
    }

    private static String readClipboard() {
        try {
            return Toolkit.getDefaultToolkit().getSystemClipboard().getData(
                    java.awt.datatransfer.DataFlavor.stringFlavor) instanceof String value ? value : "";
        } catch (Exception ignored) {
            return "";
        }
    }
    private void save(Path path) {
        try {
            catalog.save(path, profiles);
        } catch (IOException exception) {
            diagnose("Could not save profiles: " + safeMessage(exception));
            status = text.apply("network.feedback.profilesSave");
        }
    }

    private ReconnectContext storedReconnectContext(HostPort target, String build, String content) {
        PlayerProfileCatalog.Profile profile = selectedProfile();
        if (profile == null || multiplayerProfilesPath == null) return null;
        try {
            Path leasePath = ReconnectLeaseStore.pathBesideProfiles(multiplayerProfilesPath, profile.id(),
                    target.host(), target.port(), target.admissionToken());
            Path legacy = ReconnectLeaseStore.pathBesideProfiles(multiplayerProfilesPath, profile.id());
            ReconnectLeaseStore.Lease lease = reconnectLeases.load(leasePath).orElse(null);
            // The host-specific lease file is tried first; a lease from the older per-profile file
            // is used only if the specific one is absent.
            boolean legacyLease = lease == null;
            if (legacyLease) lease = reconnectLeases.load(legacy).orElse(null);
            if (lease == null || !lease.matches(target.host(), target.port(), target.admissionToken(),
                    build, content, profile.id().toString())) return null;
            // A matching older lease is moved to the host-specific path and the old file cleared,
            // so the next lookup finds it directly.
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
            // Unlike profile and lease saves, a failed host port save is rethrown rather than only
            // reported.
            throw new IllegalStateException("Could not save host port preference", exception);
        }
    }
    private void closeNetwork() {
        adminResponse = null;
        adminOverlay.reset();
        snapshotRecovery.clear();
        // The pending connect is cancelled before state is cleared so a late completion cannot
        // attach to the reset session.
        if (connectionAttempt != null) connectionAttempt.cancel(true);
        connectionAttempt = null;
        pendingClientHello = null;
        pendingReconnect = false;
        reconnectHandshakePending = false;
        activeClientTarget = null;
        connectionState = ConnectionState.IDLE;
        unacknowledgedReplicaPressedActions = 0L;
        replicaPressedAcknowledgementSequence = 0L;
        // The client is closed before the reference is nulled, so the transport is never left open
        // and unreferenced.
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
        // A fresh buffer is created rather than cleared, discarding any buffered snapshots from
        // the previous session.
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
        // Restores the defaults of three remote players and a minimum of one player for dedicated
        // mode.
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
        // Minus one marks no resume base, matching resumeSnapshotAdvanced, which ignores negative
        // bases.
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
        // The interpolation delay returns to its initial 100 ms.
        replicaInterpolationNanos = 100000000L;
    }
    private String pauseOverlayText() {
        // A confirmed pause takes precedence over any pending pause request.
        if (sessionPolicy.paused()) {
            return text.apply("network.feedback.paused");
        }
        PlayerId requester = sessionPolicy.pauseRequestedBy();
        if (requester == null) {
            return "";
        }
        // The local player sees a request message; others see the requester's display name.
        return requester.equals(clientPlayerId)
                ? text.apply("network.feedback.pauseRequested")
                : ui("network.feedback.pauseOther", displayName(requester));
    }

    public List<MultiplayerSessionPacketCodec.LobbyMember> currentLobbyMembers() {
        // The host builds the member list from its own lobby; a replica shows the last received
        // lobby snapshot, or an empty list before one arrives.
        if (hostMode && lobby != null) {
            return lobby.participants().stream()
                    .map(player -> new MultiplayerSessionPacketCodec.LobbyMember(player.playerId(),
                            player.displayName(), player.shapeId(), player.ready(), player.connected()))
                    .toList();
        }
        return remoteLobby == null ? List.of() : remoteLobby.members();
    }

    private List<MultiplayerSessionPacketCodec.LobbyMember> activeLobbyMembers() {
        // Only active participants count here; on a replica the list comes from the run bootstrap,
        // not the lobby snapshot.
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
        // Falls back to the exception class name when there is no usable message, so diagnostics
        // are never blank.
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

    /** Actions a replica may send to the host. */
    private static boolean replicaActionAllowed(int action) {
        return action >= 0 && action <= 7 || action == 13 || action == 14 || action == 17 || action == 18
                || action == 19 || action == 20 || action == 21 || action == 22 || action == 24;
    }

    private static boolean replicaActionsAllowed(long actions) {
        // Every set bit of the 64-bit mask is checked, so one disallowed bit rejects the whole
        // mask, including bits above the highest allowed action.
        for (int action = 0; action < Long.SIZE; action++) {
            if ((actions & (1L << action)) != 0L && !replicaActionAllowed(action)) return false;
        }
        return true;
    }

    private static boolean boundedBuildIndex(int value) {
        // Minus one is accepted alongside 0 to 4096.
        return value >= -1 && value <= 4096;
    }

    private static boolean replicaHeldActionAllowed(int action) {
        return action >= 0 && action <= 7 || action == 18 || action == 19 || action == 20 || action == 21;
    }

    /** At least three ticks ahead of authority, never behind the previous target and after the previous send. */
    static long nextReplicaCommandTargetTick(long previousTarget, long previousSendTick, long authoritativeTick) {
        // Example: previous target 50, previous send tick 52, authoritative tick 40 gives max(50,
        // 43, 53) = 53, so targets never repeat or move backwards even when authority lags.
        return Math.max(Math.max(previousTarget, authoritativeTick + 3L), previousSendTick + 1L);
    }

    /** Limits the requested duration to the horizon ending eight ticks past the authoritative tick. */
    static int replicaCommandHorizonLength(long targetTick, long authoritativeTick, int requestedDuration) {
        // A zero or negative request yields no horizon. Example: authoritative tick 100, target
        // 105, request 10 gives min(10, 100 + 8 - 105 + 1) = 4; a target past tick 109 clamps to
        // 0.
        if (requestedDuration <= 0) return 0;
        long horizon = Math.max(0L, Math.min(requestedDuration,
                authoritativeTick + 8L - targetTick + 1L));
        return (int) horizon;
    }

    static boolean replicaAuthorityStalled(long lastReceiveNanos, long nowNanos) {
        // A zero receive time means nothing has arrived yet, so a replica that has not heard from
        // the host is never treated as stalled.
        return lastReceiveNanos > 0L && nowNanos - lastReceiveNanos >= REPLICA_AUTHORITY_STALL_NANOS;
    }

    static boolean resumeSnapshotAdvanced(long baseTick, long committedTick) {
        // A negative base tick means no resume is pending; only a committed tick strictly beyond
        // the base counts as progress.
        return baseTick >= 0L && committedTick > baseTick;
    }

    /**
     * With no horizon the pressed bits pass through unchanged; with a positive horizon only bit 17
     * survives, so other one-shot presses are not repeated across the held duration.
     */
    static long pressedActionsForHorizon(long pressedActions, int horizonLength) {
        return horizonLength <= 0 ? pressedActions : pressedActions & 0x20000L;
    }

    private static long topologyHash(InitialWorldSnapshot initial) {
        // Combines the blocked-tile and tile-variant arrays so that a change in either changes the
        // hash; equal hashes do not prove equal layouts.
        return 31L * Arrays.hashCode(initial.blockedTiles()) + Arrays.hashCode(initial.tileVariants());
    }

    private static String randomAdmissionToken() {
        // Sixteen random bytes give the 32 hex characters that parseJoinInput accepts as a direct
        // token.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static String localLanIpv4() throws SocketException {
        for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Interfaces that are down, loopback or virtual are skipped; only site-local IPv4
            // addresses are returned, and the first one found wins.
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
            // Input without a colon is taken as a compact join code; decode failures propagate to
            // the caller.
            if (value != null && value.indexOf(':') < 0) {
                DirectJoinCode.Endpoint endpoint = DirectJoinCode.decode(value);
                return new HostPort(endpoint.host(), endpoint.port(), endpoint.admissionToken());
            }
            // The last '#' splits address from credential, so the host part may not contain it but
            // the credential must not either.
            int separator = value == null ? -1 : value.lastIndexOf('#');
            if (separator < 0) throw new IllegalArgumentException("Direct address requires host:port#token");
            HostPort directAddress = parse(value.substring(0, separator));
            String credential = value.substring(separator + 1).strip();
            String admissionToken = credential.toLowerCase(java.util.Locale.ROOT);
            // A 32-digit lowercase hex string, after lowercasing, is used directly as the token;
            // anything else must decode as a join code to supply one.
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
            // The last colon splits host from port, so a bare IPv6 literal is split at its final
            // colon.
            int separator = value == null ? -1 : value.lastIndexOf(':');
            // Rejects an empty host (colon at index 0) and an empty port (trailing colon).
            if (separator < 1 || separator == value.length() - 1) throw new IllegalArgumentException("Use host:port");
            int port;
            try {
                port = Integer.parseInt(value.substring(separator + 1));
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("Invalid port");
            }
            if (port < 1 || port > 65_535) throw new IllegalArgumentException("Invalid port");
            // Parsed addresses carry an empty admission token; parseJoinInput fills it in.
            return new HostPort(value.substring(0, separator).strip(), port, "");
        }
    }

    private record ReconnectContext(String host, int port, String admissionToken, String build,
            String content, String profileId, long sessionId, PlayerId playerId, String token) {
    }
}
