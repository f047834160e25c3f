package dev.branolio.multiplayer;
import dev.branolio.simulation.AuthoritativeSnapshotEnvelope;
import dev.branolio.simulation.AuthoritativeSnapshotPacketCodec;
import dev.branolio.simulation.DynamicSnapshotBuffer;
import dev.branolio.simulation.DynamicWorldDelta;
import dev.branolio.simulation.DynamicWorldDeltaCodec;
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.DynamicWorldSnapshotAcceptance;
import dev.branolio.simulation.DynamicWorldSnapshotCodec;
import dev.branolio.simulation.InitialWorldSnapshot;
import dev.branolio.simulation.InitialWorldSnapshotAcceptance;
import dev.branolio.simulation.InitialWorldSnapshotCodec;
import dev.branolio.simulation.MultiplayerLobby;
import dev.branolio.simulation.MultiplayerSessionPacketCodec;
import dev.branolio.simulation.NativeAudioCue;
import dev.branolio.simulation.NativeAudioCueBatch;
import dev.branolio.simulation.NativeAudioCuePacketCodec;
import dev.branolio.simulation.NativePresentationEvent;
import dev.branolio.simulation.NativePresentationEventBatch;
import dev.branolio.simulation.NativePresentationEventPacketCodec;
import dev.branolio.simulation.PacketTransport;
import dev.branolio.simulation.PlayerBuildSnapshot;
import dev.branolio.simulation.PlayerBuildSnapshotPacketCodec;
import dev.branolio.simulation.PlayerCommandFrame;
import dev.branolio.simulation.PlayerId;
import dev.branolio.simulation.PresentationInterestPolicy;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Function;

/**
 * Bridges the multiplayer menu browser to the exact native network and simulation services.
 */
public final class MultiplayerMenuFrontend implements AutoCloseable {
    private static final long HEARTBEAT_INTERVAL_NANOS = Duration.ofSeconds(2L).toNanos();
    private static final long CONNECTION_IDLE_TIMEOUT_NANOS = Duration.ofSeconds(15L).toNanos();

    public enum Action {
        NONE,
        SHOW_CONNECT,
        SHOW_LOBBY,
        START_HOST,
        CLIENT_DISCONNECTED,
        CLIENT_RECONNECTED,
        CLOSE
    }

    private Function<String, String> text = MultiplayerUiText::text;
    private final MultiplayerSessionPacketCodec codec = new MultiplayerSessionPacketCodec();
    private final AuthoritativeSnapshotPacketCodec snapshotPackets = new AuthoritativeSnapshotPacketCodec();
    private final InitialWorldSnapshotCodec worldSnapshots = new InitialWorldSnapshotCodec();
    private final DynamicWorldSnapshotCodec dynamicSnapshots = new DynamicWorldSnapshotCodec();
    private final DynamicWorldDeltaCodec dynamicDeltas = new DynamicWorldDeltaCodec();
    private final PlayerBuildSnapshotPacketCodec buildSnapshotPackets = new PlayerBuildSnapshotPacketCodec();
    private final NativePresentationEventPacketCodec presentationEventPackets =
            new NativePresentationEventPacketCodec();
    private final NativeAudioCuePacketCodec audioCuePackets = new NativeAudioCuePacketCodec();
    private final PresentationInterestPolicy presentationInterest = new PresentationInterestPolicy();
    private final int expectedTileSize;
    private final Set<String> allowedBiomes;
    private final MultiplayerHostConnections hostConnections = new MultiplayerHostConnections();
    private final HostPacketTelemetry hostPacketTelemetry = new HostPacketTelemetry();
    private final Queue<PlayerCommandFrame> remoteCommands = new ArrayDeque<>();
    private final ArrayDeque<NativePresentationEvent> pendingHostPresentationEvents = new ArrayDeque<>();
    private final ArrayDeque<NativeAudioCue> pendingHostAudioCues = new ArrayDeque<>();
    private final Map<PlayerId, PlayerBuildSnapshot> publishedBuildSnapshots = new HashMap<>();
    private final Map<String, PendingJoinRequest> pendingJoinRequests = new LinkedHashMap<>();
    private String status = "";
    private MultiplayerLobby lobby;
    private MultiplayerSessionPacketCodec.LobbySnapshot remoteLobby;
    private MultiplayerSessionPacketCodec.RunBootstrap runBootstrap;
    private InitialWorldSnapshot initialWorld;
    private DynamicWorldSnapshot lastPublishedDynamic;
    private PlayerCommandFrame replicaMovementIntent;
    private DynamicWorldSnapshotAcceptance dynamicAcceptance;
    private DynamicSnapshotBuffer dynamicBuffer = new DynamicSnapshotBuffer();
    private long hostSnapshotCount;
    private long hostDeltaCount;
    private long hostLastPayloadBytes;
    private long lastDynamicCheckpointTick;
    private long hostPresentationBatchCount;
    private long hostPresentationEventCount;
    private long hostAudioBatchCount;
    private long hostAudioCueCount;
    private long clientLastPacketNanos;
    private long clientLastHeartbeatNanos;
    private long clientHeartbeatNonce;
    private long clientHeartbeatStartedNanos;
    private long clientRoundTripNanos;
    private boolean reconnectCatchupTopologyExpected;
    private PacketTransport client;
    private boolean hostMode;
    private boolean lobbyDirty;
    private boolean clientDisconnected;
    private boolean reconnecting;
    private long authoritativeHostTick;
    private long pendingReplicaPressedActions;
    private long unacknowledgedReplicaPressedActions;
    private long replicaPressedAcknowledgementSequence;
    private long pendingReplicaPredictionActions;
    private long hostPresentationSequence;
    private long hostAudioSequence;
    private String disconnectReason = "";

    private final SnapshotRecoveryScheduler snapshotRecovery = new SnapshotRecoveryScheduler();

    private void rejectPeer(MultiplayerHostConnections.Peer peer, RuntimeException error) {
        pendingJoinRequests.remove(peer.connectionId);
        MultiplayerSessionPacketCodec.RejectReason reason = rejectionReason(error);
        String reasonText = rejectionLabel(reason);
        // The peer is removed only after the rejection is flushed, so the packet can still reach
        // it. If the send itself throws, the peer is dropped at once.
        try {
            sendHostPacket(
                    peer,
                    HostPacketTelemetry.Family.CONTROL,
                    codec.encode(new MultiplayerSessionPacketCodec.ConnectionRejected(reason, reasonText)));
            hostConnections.removeAfterFlush(peer);
        } catch (RuntimeException sendFailure) {
            hostConnections.remove(peer);
        }
        // The lobby is marked dirty whichever way the peer was removed.
        lobbyDirty = true;
    }

    /**
     * The first keyword that matches wins, so the order of checks decides the result. A message
     * containing both "build" and "full" maps to INCOMPATIBLE_BUILD. Any message with no known
     * keyword maps to PROTOCOL_ERROR.
     */
    private static MultiplayerSessionPacketCodec.RejectReason rejectionReason(RuntimeException error) {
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

    /**
     * Placeholders "{0}", "{1}" and so on are replaced in index order by literal text. For
     * example, a template "{0} of {1}" with the values 2 and 4 gives "2 of 4".
     */
    private String ui(String key, Object... values) {
        String value = text.apply(key);
        for (int i = 0; i < values.length; i++) {
            value = value.replace("{" + i + "}", String.valueOf(values[i]));
        }
        return value;
    }

    /**
     * A UiConnectionFailure supplies its own message key. Any other error falls back to the key of
     * the operation that failed.
     */
    private String connectionFailureText(Throwable error, String operationKey) {
        String key = error instanceof UiConnectionFailure failure
                ? failure.messageKey
                : operationKey;
        return text.apply(key);
    }

    private static final class UiConnectionFailure extends SecurityException {
        final String messageKey;

        UiConnectionFailure(String messageKey, String message) {
            super(message);
            this.messageKey = messageKey;
        }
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

    /**
     * Heartbeats are sent every 2 seconds, and a connection is timed out after 15 seconds with no
     * packets.
     */
    private void tickConnectionLiveness() {
        long now = System.nanoTime();
        for (MultiplayerHostConnections.Peer peer : hostConnections.peers()) {
            // Connections that are not yet bound to a player are neither pinged nor timed out
            // here.
            if (peer.playerId == null) {
                continue;
            }
            if (now - peer.lastPacketNanos > CONNECTION_IDLE_TIMEOUT_NANOS) {
                diagnose(peerLabel(peer) + " disconnected: heartbeat timed out");
                disconnectPeer(peer);
                continue;
            }
            if (now - peer.lastHeartbeatNanos >= HEARTBEAT_INTERVAL_NANOS) {
                // Each ping takes a new nonce, and only a reply to the latest nonce is timed, so a
                // late reply to an older ping is ignored.
                peer.heartbeatNonce++;
                peer.heartbeatStartedNanos = now;
                peer.lastHeartbeatNanos = now;
                sendHostPacket(
                        peer,
                        HostPacketTelemetry.Family.CONTROL,
                        codec.encode(new MultiplayerSessionPacketCodec.Heartbeat(
                                peer.heartbeatNonce, false)));
            }
        }
        if (client == null) {
            return;
        }
        // A zero last-packet time means nothing has been received yet, so the client timeout does
        // not apply until the first packet arrives.
        if (clientLastPacketNanos > 0L
                && now - clientLastPacketNanos > CONNECTION_IDLE_TIMEOUT_NANOS) {
            // The timeout reaches the caller as an exception rather than as an Action.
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
        // A ping is answered by echoing its nonce with the reply flag set.
        if (!heartbeat.reply()) {
            sendHostPacket(
                    peer,
                    HostPacketTelemetry.Family.CONTROL,
                    codec.encode(new MultiplayerSessionPacketCodec.Heartbeat(
                            heartbeat.nonce(), true)));
        } else if (heartbeat.nonce() == peer.heartbeatNonce
                && peer.heartbeatStartedNanos > 0L) {
            // The round trip is clamped so it can never be negative.
            peer.roundTripNanos = Math.max(0L, System.nanoTime() - peer.heartbeatStartedNanos);
        }
    }

    private void handleClientHeartbeat(MultiplayerSessionPacketCodec.Heartbeat heartbeat) {
        if (!heartbeat.reply()) {
            client.send(0, codec.encode(new MultiplayerSessionPacketCodec.Heartbeat(
                    heartbeat.nonce(), true)));
        } else if (heartbeat.nonce() == clientHeartbeatNonce
                && clientHeartbeatStartedNanos > 0L) {
            clientRoundTripNanos = Math.max(0L, System.nanoTime() - clientHeartbeatStartedNanos);
        }
    }

    /**
     * Disconnecting clears all replica input state, meaning the movement intent and the pressed,
     * prediction and acknowledgement counters, so that nothing carries over into a later
     * reconnect.
     */
    private Action markReplicaDisconnected(String reason) {
        if (client != null) {
            client.close();
        }
        client = null;
        reconnecting = false;
        clientDisconnected = true;
        reconnectCatchupTopologyExpected = false;
        // A null or blank reason falls back to a generic message.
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
        if (!hostMode || runBootstrap == null) {
            throw new IllegalStateException("host run bootstrap is required before world publication");
        }
        InitialWorldSnapshotAcceptance.requireAccepted(
                snapshot, runBootstrap, expectedTileSize, allowedBiomes);
        // A new initial world starts a fresh epoch: recovery state, the dynamic baseline, the
        // checkpoint tick, the snapshot buffer and queued commands from the old world are all
        // discarded.
        snapshotRecovery.invalidateWorld();
        initialWorld = snapshot;
        dynamicAcceptance = new DynamicWorldSnapshotAcceptance(runBootstrap, snapshot);
        lastPublishedDynamic = null;
        lastDynamicCheckpointTick = 0L;
        dynamicBuffer = new DynamicSnapshotBuffer();
        remoteCommands.clear();
        // Every peer loses its command admission and must be admitted again against the new world.
        for (MultiplayerHostConnections.Peer peer : hostConnections.peers()) {
            peer.commandAdmission = null;
        }
        byte[] payload = worldSnapshots.encode(snapshot);
        // The topology envelope always carries tick 0, ahead of any dynamic tick.
        broadcast(HostPacketTelemetry.Family.TOPOLOGY, snapshotPackets.encode(new AuthoritativeSnapshotEnvelope(
                snapshot.sessionId(), 0L, topologyHash(snapshot), payload)));
        status = text.apply("network.loadingPlayers");
    }

    public void publishDynamicWorld(DynamicWorldSnapshot snapshot) {
        if (!hostMode || initialWorld == null || dynamicAcceptance == null) {
            throw new IllegalStateException("host initial world is required before dynamic publication");
        }
        // A snapshot for the tick already accepted is dropped, so publishing the same tick twice
        // sends nothing and does not flush pending events or cues.
        if (snapshot.tick() == dynamicAcceptance.lastTick()) {
            return;
        }
        setAuthoritativeHostTick(snapshot.tick());
        long hash = DynamicWorldSnapshotAcceptance.stateHash(snapshot);
        // A full checkpoint is sent on the first publish after a world, when more than 600 ticks
        // passed since the last publish, before any checkpoint exists, or 300 or more ticks after
        // the last one. For example, with the last checkpoint at 1200, tick 1499 may be a delta
        // but tick 1500 is a checkpoint.
        boolean checkpoint = lastPublishedDynamic == null
                || snapshot.tick() - lastPublishedDynamic.tick() > 600L
                || lastDynamicCheckpointTick == 0L
                || snapshot.tick() - lastDynamicCheckpointTick >= 300L;
        DynamicWorldDelta delta = checkpoint
                ? null
                : DynamicWorldDelta.between(lastPublishedDynamic, snapshot);
        // A delta that touches too many entities is replaced by a checkpoint. The limit is the
        // larger of 64 and three fifths of the entity count: 200 entities give 120, while 50
        // entities still allow 64.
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
        // Acceptance runs before the buffer, counters and broadcast are updated, so if it throws,
        // no peer receives the envelope and the local state stays at the previous tick.
        if (checkpoint) {
            dynamicAcceptance.acceptCheckpoint(envelope, snapshot);
        } else {
            dynamicAcceptance.accept(envelope, snapshot);
        }
        dynamicBuffer.push(snapshot);
        // The counters and the checkpoint tick follow what the encoded payload is recognized as,
        // not the checkpoint flag itself.
        boolean deltaPayload = dynamicDeltas.recognizes(payload);
        if (deltaPayload) {
            hostDeltaCount++;
        } else {
            hostSnapshotCount++;
            lastDynamicCheckpointTick = snapshot.tick();
        }
        hostLastPayloadBytes = payload.length;
        lastPublishedDynamic = snapshot;
        broadcast(
                deltaPayload
                        ? HostPacketTelemetry.Family.DYNAMIC_DELTA
                        : HostPacketTelemetry.Family.DYNAMIC_CHECKPOINT,
                snapshotPackets.encode(new AuthoritativeSnapshotEnvelope(
                snapshot.sessionId(), snapshot.tick(), hash, payload)));
        // Presentation events and audio cues queued since the last publish go out stamped with
        // this snapshot's tick, after the world state for that tick.
        publishPendingPresentationEvents(snapshot.sessionId(), snapshot.tick());
        publishPendingAudioCues(snapshot.sessionId(), snapshot.tick());
    }

    private void publishPendingPresentationEvents(long sessionId, long tick) {
        while (!pendingHostPresentationEvents.isEmpty()) {
            // Events are drained in batches of up to 64. Each batch takes a new sequence number
            // even when no peer receives it, so a peer can see gaps in the sequence.
            List<NativePresentationEvent> events = new ArrayList<>(64);
            while (events.size() < 64
                    && !pendingHostPresentationEvents.isEmpty()) {
                events.add(pendingHostPresentationEvents.pollFirst());
            }
            long sequence = ++hostPresentationSequence;
            DynamicWorldSnapshot observed = dynamicBuffer.current();
            for (MultiplayerHostConnections.Peer peer : hostConnections.peers()) {
                if (peer.playerId == null) {
                    continue;
                }
                // Each admitted peer gets only the events relevant to its player in the latest
                // buffered snapshot. An empty result sends nothing to that peer.
                List<NativePresentationEvent> filtered = presentationInterest.relevant(
                        peer.playerId, observed, events);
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
        while (!pendingHostAudioCues.isEmpty()) {
            // Audio cues go out in batches of up to 8. Each batch is encoded once and sent
            // unfiltered to every admitted peer.
            List<NativeAudioCue> cues = new ArrayList<>(8);
            while (cues.size() < 8 && !pendingHostAudioCues.isEmpty()) {
                cues.add(pendingHostAudioCues.pollFirst());
            }
            byte[] payload = audioCuePackets.encode(new NativeAudioCueBatch(
                    sessionId, ++hostAudioSequence, tick, cues));
            int recipients = 0;
            for (MultiplayerHostConnections.Peer peer : hostConnections.peers()) {
                if (peer.playerId == null) {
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
            // Telemetry is recorded once per batch, together with how many peers actually received
            // it.
            hostPacketTelemetry.record(
                    HostPacketTelemetry.Family.AUDIO, authoritativeHostTick, payload.length,
                    recipients);
        }
    }

    /** Publishes a newer build snapshot to the peers of the player it belongs to. */
    public void publishBuildSnapshot(PlayerBuildSnapshot snapshot) {
        // The snapshot must belong to the running session, and a null snapshot is rejected here
        // and never reaches the map.
        if (!hostMode || runBootstrap == null || snapshot == null
                || snapshot.sessionId() != runBootstrap.sessionId()) {
            throw new IllegalStateException("active host build snapshot is required");
        }
        PlayerBuildSnapshot current = publishedBuildSnapshots.get(snapshot.playerId());
        // Revisions must strictly increase per player. An equal or older revision is ignored and
        // sends nothing.
        if (current != null && snapshot.revision() <= current.revision()) {
            return;
        }
        publishedBuildSnapshots.put(snapshot.playerId(), snapshot);
        byte[] payload = buildSnapshotPackets.encode(snapshot);
        for (MultiplayerHostConnections.Peer peer : hostConnections.peers()) {
            // The snapshot is sent only to connections bound to the player it belongs to.
            if (snapshot.playerId().equals(peer.playerId)) {
                sendHostPacket(peer, HostPacketTelemetry.Family.BUILD, payload);
            }
        }
    }

    /** Returns whether the host has no published build snapshot for the player or one older than the given revision. */
    public boolean buildSnapshotRequired(
            PlayerId playerId,
            long acknowledgedRevision) {
        // Outside host mode, with a null player, or with a negative revision, no snapshot is
        // reported as required.
        if (!hostMode || playerId == null || acknowledgedRevision < 0L) {
            return false;
        }
        PlayerBuildSnapshot current = publishedBuildSnapshots.get(playerId);
        return current == null || acknowledgedRevision > current.revision();
    }

    /**
     * Host mode lists the participants of the local lobby. A client lists the last lobby received
     * from the host. With neither, the list is empty.
     */
    private List<MultiplayerMenuRenderer.PartyRow> partyRows() {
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
}
