package dev.branolio.multiplayer;

import dev.branolio.simulation.ConnectionAdmissionGate;
import dev.branolio.simulation.DynamicSnapshotBuffer;
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;
import dev.branolio.simulation.InitialWorldSnapshot;
import dev.branolio.simulation.LobbyPasswordProof;
import dev.branolio.simulation.MultiplayerLobby;
import dev.branolio.simulation.MultiplayerSessionPacketCodec;
import dev.branolio.simulation.PacketTransport;
import dev.branolio.simulation.PlayerCommandFrame;
import dev.branolio.simulation.PlayerId;
import dev.branolio.simulation.TcpPacketTransport;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

public final class MultiplayerMenuFrontend implements AutoCloseable {
    private enum JoinInputMode { ADDRESS, CODE }
    public enum ConnectionState { IDLE, CONNECTING, HANDSHAKING, SYNCHRONIZING, CONNECTED, RECONNECTING, FAILED }
    public enum Screen { PROFILES, CONNECT, LOBBY }
    public enum Action { NONE, SHOW_CONNECT, SHOW_LOBBY, START_HOST,
        CLIENT_DISCONNECTED, CLIENT_RECONNECTED, CLOSE }
    public enum UiCue { BUTTON, COUNTDOWN, START }

    private final PlayerProfileCatalog catalog = new PlayerProfileCatalog();
    private final MultiplayerMenuRenderer renderer = new MultiplayerMenuRenderer();
    private Function<String, String> text = MultiplayerUiText::text;

    private final MultiplayerSessionPacketCodec codec = new MultiplayerSessionPacketCodec();
    private final MultiplayerHostConnections hostConnections = new MultiplayerHostConnections();
    private final HostPacketTelemetry hostPacketTelemetry = new HostPacketTelemetry();
    private final ArrayDeque<UiCue> uiCues = new ArrayDeque<>();
    private final ArrayDeque<String> networkDiagnostics = new ArrayDeque<>();
    private final Map<String, PendingJoinRequest> pendingJoinRequests = new LinkedHashMap<>();
    private PlayerProfileCatalog.State profiles = new PlayerProfileCatalog.State(List.of(), null);

    private final MultiplayerAdminOverlay adminOverlay = new MultiplayerAdminOverlay(
            this::requestAdministration, this::administrationConnected);

    private String draft = "";
    private String joinCode = "";
    private String admissionToken = "";
    private String status = "";
    private String build = "";
    private String content = "";
    private int inputAnchor;
    private int inputCaret;
    private boolean selectingInput;
    private boolean passwordFocused;
    private boolean hostPortFocused;
    private MultiplayerLobby lobby;
    private MultiplayerSessionPacketCodec.RunBootstrap runBootstrap;
    private InitialWorldSnapshot initialWorld;

    private PlayerCommandFrame replicaMovementIntent;
    private DynamicSnapshotBuffer dynamicBuffer = new DynamicSnapshotBuffer();
    private long replicaSnapshotCount;
    private long replicaDeltaCount;
    private long replicaPayloadBytes;
    private long replicaLastReceiveNanos;
    private long replicaInterpolationNanos = 100_000_000L;
    private long replicaLastTick;
    private long replicaReceiveBudgetHits;
    private int replicaReceiveBacklogPeak;
    private long hostSnapshotCount;
    private long hostDeltaCount;
    private long hostLastPayloadBytes;
    private long hostPresentationBatchCount;
    private long hostPresentationEventCount;
    private long replicaPresentationBatchCount;
    private long replicaPresentationEventCount;
    private long hostAudioBatchCount;
    private long hostAudioCueCount;
    private long replicaAudioBatchCount;
    private long replicaAudioCueCount;
    private long clientRoundTripNanos;
    private double replicaLocalFacingAngle;
    private boolean replicaLocalFacingKnown;


    private PacketTransport client;
    private PlayerId clientPlayerId;
    private CompletableFuture<TcpPacketTransport> connectionAttempt;
    private ConnectionState connectionState = ConnectionState.IDLE;
    private ReconnectContext reconnectContext;
    private boolean hostMode;
    private boolean lobbyDirty;
    private boolean multiplayerRun;
    private boolean startDelivered;
    private boolean clientDisconnected;
    private boolean reconnecting;
    private boolean joinCodeRevealed;

    private long authoritativeHostTick;
    private boolean dedicatedMode;
    private String disconnectReason = "";
    private Action pendingAction = Action.NONE;

    private boolean dedicatedPasswordProtected;

    public Action click(Path save, int width, int height, Screen screen,
                        int x, int y, String build, String content) {
        Rectangle panel = renderer.panelBounds(width, height);
        if (screen == Screen.PROFILES) return clickProfiles(save, panel, x, y);
        if (screen == Screen.CONNECT) {
            if (renderer.hostBounds(panel).contains(x, y)) { cue(UiCue.BUTTON); return host(build, content); }
            if (renderer.joinBounds(panel).contains(x, y)) {
                // A second click on Join while a connection attempt is in flight cancels that
                // attempt instead of starting another one.
                cue(UiCue.BUTTON); if (connectionAttempt != null) { cancelConnectionAttempt(); return Action.NONE; } return join(build, content); }
            if (renderer.ipModeBounds(panel).contains(x, y)) {
                setJoinInputMode(JoinInputMode.ADDRESS); cue(UiCue.BUTTON); return Action.NONE; }
            if (renderer.codeModeBounds(panel).contains(x, y)) {
                setJoinInputMode(JoinInputMode.CODE); cue(UiCue.BUTTON); return Action.NONE; }
            if (renderer.pasteBounds(panel).contains(x, y)) {
                // Paste replaces the whole join field, not just the selection: focus goes back to
                // the address field and all of it is selected first.
                passwordFocused = false; hostPortFocused = false; selectAllJoinInput();
                replaceInputSelection(readClipboard()); cue(UiCue.BUTTON); return Action.NONE;
            }
            if (renderer.addressBounds(panel).contains(x, y)) {
                passwordFocused = false;
                hostPortFocused = false;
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
            // While a reconnect is possible, the start button means reconnect, and this check runs
            // before the ready and start checks below.
            if (canReconnect() && renderer.startBounds(panel).contains(x, y)) { cue(UiCue.BUTTON); return reconnect(); }
            int row = localPartyRow();
            // The shape can only change while not ready, and ready can only be toggled once a
            // shape is chosen, so a ready player always has a shape.
            if (row >= 0 && renderer.shapeCycleBounds(panel, row).contains(x, y) && !localReady()) {
                cycleLocalShape(); cue(UiCue.BUTTON); return Action.NONE; }
            if (row >= 0 && renderer.rowReadyBounds(panel, row).contains(x, y) && !localShape().isBlank()) {
                // Unreadying can make the lobby unable to start, so any countdown that is running
                // is checked again at once.
                setLocalReady(!localReady()); cancelCountdownIfInvalid();
                cue(UiCue.BUTTON); return Action.NONE; }
            if (renderer.startBounds(panel).contains(x, y) && hostMode && hostLobbyCanStart()) {
                requestHostedRunStart(clientPlayerId); return Action.NONE; }
            if (renderer.startBounds(panel).contains(x, y) && !hostMode && remoteLobbyCanStart() &&
                    client != null && clientPlayerId != null) {
                client.send(0L, codec.encode(new MultiplayerSessionPacketCodec.StartRunRequest(clientPlayerId)));
                status = text.apply("network.feedback.startRequested"); return Action.NONE;
            }
        }
        if (renderer.backBounds(panel).contains(x, y)) {
            cue(UiCue.BUTTON); closeNetwork();
            // Back leaves the lobby for the connect screen, but from the connect or profile
            // screens it closes the menu; the network is closed in both cases.
            return screen == Screen.LOBBY ? Action.SHOW_CONNECT : Action.CLOSE;
        }
        return Action.NONE;
    }

    public Action keyPressed(Path save, Screen screen, int keyCode,
                             boolean shortcutDown, boolean shiftDown) {
        if (keyCode == KeyEvent.VK_ESCAPE) {
            closeNetwork();
            return screen == Screen.LOBBY ? Action.SHOW_CONNECT : Action.CLOSE;
        }
        if (screen == Screen.PROFILES && (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN)
                && !profiles.profiles().isEmpty()) {
            int index = profiles.profiles().indexOf(profiles.selectedProfile());
            // floorMod wraps the selection: Up on the first profile goes to the last one, and Down
            // on the last goes to the first. If no profile is selected, indexOf returns -1, so
            // Down picks index 0 and Up picks size-2.
            int next = Math.floorMod(index + (keyCode == KeyEvent.VK_UP ? -1 : 1),
                    profiles.profiles().size());
            profiles = catalog.select(profiles, profiles.profiles().get(next).id());
            renderer.revealProfile(next, profiles.profiles().size());
            save(save); cue(UiCue.BUTTON); return Action.NONE;
        }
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
            if (screen == Screen.PROFILES) createProfile(save);
            else if (screen == Screen.CONNECT) return join(build, content);
        }
        return Action.NONE;
    }

    public void type(Screen screen, char ch) {
        // Control chars such as Enter, Backspace and Tab are handled by keyPressed, so they are
        // filtered out here to stop them being inserted as text.
        if (Character.isISOControl(ch)) return;
        // Profile names are capped at 24 chars, and extra typed chars are dropped without notice.
        // Connect-screen input has no cap here.
        if (screen == Screen.PROFILES && draft.length() < 24) draft += ch;
        else if (screen == Screen.CONNECT) replaceInputSelection(Character.toString(ch));
    }

    public void dragInputSelection(int width, int height, int x, int y) {
        if (!selectingInput) return;
        Rectangle panel = renderer.panelBounds(width, height);
        // The drag follows whichever field was focused by the click that started the selection,
        // and only the caret moves; the anchor stays where the click was.
        Rectangle field = passwordFocused ? renderer.passwordBounds(panel)
                : hostPortFocused ? renderer.hostPortBounds(panel) : renderer.addressBounds(panel);
        inputCaret = inputIndexAt(field, x);
    }

    public void endInputSelection() { selectingInput = false; }

    public Action tickNetwork() {
        try {

            adminOverlay.tick();
            completeConnectionAttempt();
            // Closed intake is applied before new connections are accepted, so a pending join from
            // a now-closed gate is never admitted in this tick.
            discardClosedIntakeRequests();
            acceptPending();
            expirePendingHandshakes();
            for (var peer : hostConnections.peers()) pumpHostPeer(peer);
            serviceSnapshotRecovery();
            if (lobbyDirty) broadcastLobby();
            if (client != null) {
                // Pump at most 16 packets per tick so one busy connection cannot stall the menu
                // frame; anything left stays queued for the next tick.
                int delivered = client.pump(0L, 16, this::handleClientPacket);
                // the packet handler may have closed the client
                int pending = client == null ? 0 : client.pendingCount();
                // The peak only ever rises; it keeps the worst backlog seen for the whole session,
                // not just the current tick.
                replicaReceiveBacklogPeak = Math.max(replicaReceiveBacklogPeak, pending);
                // A budget hit means all 16 slots were used and packets were still waiting, so the
                // receive backlog is growing faster than it drains.
                if (delivered == 16 && pending > 0) replicaReceiveBudgetHits++;
            }
            tickConnectionLiveness();
            advanceStartCountdown();
            // Presentation events and audio cues are only published once the host's snapshot
            // buffer is ready, so replicas never receive events for a world they cannot show yet.
            if (hostMode && runBootstrap != null && dynamicBuffer.ready()) {
                publishPendingPresentationEvents(runBootstrap.sessionId(),
                        authoritativeHostTick);
                publishPendingAudioCues(runBootstrap.sessionId(),
                        authoritativeHostTick);
            }
            if (pendingAction != Action.NONE) {
                // A queued action is cleared before it is returned, so it is delivered exactly
                // once and wins over the host start below in the same tick.
                Action action = pendingAction; pendingAction = Action.NONE; return action;
            }
            // startDelivered makes START_HOST fire once per bootstrap; without it the host would
            // restart the run on every tick.
            if (hostMode && !startDelivered && runBootstrap != null) {
                multiplayerRun = true; startDelivered = true; return Action.START_HOST;
            }
        } catch (RuntimeException exception) {
            // A replica in a running session with reconnect context is only marked disconnected,
            // so the run and its context survive for a reconnect; every other failure tears the
            // network down.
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
        int drained = 0;
        for (UiCue cue; (cue = uiCues.pollFirst()) != null; ) { consumer.accept(cue); drained++; }
        return drained;
    }

    public int drainNetworkDiagnostics(java.util.function.Consumer<String> consumer) {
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
        // ageMs is -1 until the first snapshot arrives. It is clamped at 0 so clock jitter never
        // shows a negative age.
        long age = replicaLastReceiveNanos == 0L ? -1L
                : Math.max(0L, (System.nanoTime() - replicaLastReceiveNanos) / 1_000_000L);
        // This rate comes from the interpolation interval, clamped to at least 1ns: the default
        // 100_000_000 ns gives 10.0 Hz.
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

    public record HostNetworkTelemetry(long receivedBytes, long sentBytes,
                                       HostPacketTelemetry.Snapshot packets) {
        public HostNetworkTelemetry(long receivedBytes, long sentBytes,
                                    HostPacketTelemetry.Snapshot packets) {
            this.receivedBytes = receivedBytes;
            this.sentBytes = sentBytes;
            // A null packet snapshot is replaced with an empty one, so callers never need a null
            // check on packets().
            this.packets = packets == null ? HostPacketTelemetry.Snapshot.empty() : packets;
        }
    }

    public HostNetworkTelemetry hostNetworkTelemetry() {
        // Clients report zero host traffic rather than stale host counters.
        return hostMode ? new HostNetworkTelemetry(hostConnections.receivedBytes(),
                hostConnections.sentBytes(), hostPacketTelemetry.snapshot())
                : new HostNetworkTelemetry(0L, 0L, HostPacketTelemetry.Snapshot.empty());
    }

    public String networkProfilerText() {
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
    public boolean hostAuthority() { return hostMode && runBootstrap != null; }
    public PlayerId localPlayerId() { return clientPlayerId; }
    /**
     * Reconnect is only possible once the old client is gone but its reconnect context has been
     * kept.
     */
    public boolean canReconnect() { return reconnectContext != null && client == null; }
    public boolean dedicatedPasswordProtected() { return dedicatedPasswordProtected; }

    public void setDedicatedPassword(String password) {
        if (!dedicatedMode || lobby == null) throw new IllegalStateException("Dedicated server required");
        String value = password == null ? "" : password;
        // The length is counted in UTF-16 chars, so a password of 64 chars passes, and a password
        // of 65 chars or any control character throws before the lobby is touched.
        if (value.length() > 64 || value.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("Use at most 64 characters without control characters");

        lobby.setAdmissionProof(LobbyPasswordProof.admissionProof(admissionToken, value));
        // A blank password still sets a proof, but it counts as unprotected for reporting.
        dedicatedPasswordProtected = !value.isBlank();

        // Changing the password drops every pending request and every peer that has not finished
        // admission (no player id yet), because their proofs were made against the old password.
        // Peers already admitted stay connected.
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
        if (!dedicatedMode) throw new IOException("dedicated server required");
        // Discarding both before and after changing the gate clears stale requests whichever way
        // the state moves, including requests that arrived while it was closed.
        discardClosedIntakeRequests();
        hostConnections.setAccepting(open);
        discardClosedIntakeRequests();
    }

    private void discardClosedIntakeRequests() {
        // This only acts for a host whose gate is not OPEN; clients and open hosts keep their
        // pending joins.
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
    public boolean replicaSessionRetained() { return multiplayerRun && !hostMode && reconnectContext != null; }
    /**
     * A replica is ready only when it has an open client, the initial world and a filled snapshot
     * buffer; until then the presentation getters below return null.
     */
    public boolean replicaReady() { return !hostMode && client != null && initialWorld != null && dynamicBuffer.ready(); }
    public DynamicWorldSnapshot replicaWorld() { return replicaReady() ? dynamicBuffer.current() : null; }
    public DynamicSnapshotBuffer.Position replicaEntityPresentation(EntityId id) {
        return replicaReady() ? dynamicBuffer.entityPosition(id, replicaInterpolationAlpha()) : null;
    }
    public DynamicSnapshotBuffer.Position replicaPlayerPresentation(PlayerId id) {
        if (!replicaReady()) return null;
        DynamicSnapshotBuffer.Position presented = dynamicBuffer.playerPosition(id, replicaInterpolationAlpha());
        // For the local player the facing angle is taken from local input, not from the
        // interpolated snapshot, so turning stays responsive; the interpolated position is still
        // used. Other players, and a local facing that is not yet known, pass through unchanged.
        if (presented == null || id == null || !id.equals(clientPlayerId) || !replicaLocalFacingKnown) return presented;
        return new DynamicSnapshotBuffer.Position(presented.x(), presented.y(), replicaLocalFacingAngle);
    }

}
