package dev.branolio.multiplayer;

import dev.branolio.simulation.ConnectionAdmissionGate;
import dev.branolio.simulation.EncryptedPacketTransport;
import dev.branolio.simulation.PacketTransport;
import dev.branolio.simulation.PlayerId;
import dev.branolio.simulation.RemoteCommandAdmission;
import dev.branolio.simulation.TcpPacketServer;
import dev.branolio.simulation.TcpPacketTransport;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The host's side of its TCP connections: a listener, the accepted sockets waiting for the game
 * thread, and the encrypted peers the front end pumps.
 * Byte counters include every connection ever served, so they never go down while the host lives.
 */
public final class MultiplayerHostConnections {
    /**
     * Connections that have not been admitted as players yet. The listener caps are sized as the
     * remote player limit plus this many, and the same budget applies here.
     */
    static final int PENDING_HANDSHAKE_LIMIT = 8;
    /** A connection must send its hello within this time of being accepted. */
    static final long HANDSHAKE_TIMEOUT_NANOS = Duration.ofSeconds(10).toNanos();
    /** A connection waiting for an administrator must keep its heartbeats coming. */
    static final long APPROVAL_IDLE_TIMEOUT_NANOS = Duration.ofSeconds(15).toNanos();

    /** One accepted connection; the front end owns the mutable fields. */
    public static final class Peer {
        public final PacketTransport transport;
        public final String connectionId;
        public final String remoteIpAddress;
        final long acceptedNanos;
        /**
         * Null until the peer is admitted as a player. The pending budget, the handshake expiry
         * and admittedCount all split peers on this field.
         */
        public PlayerId playerId;
        public boolean awaitingApproval;
        public RemoteCommandAdmission commandAdmission;
        public long lastPacketNanos;
        public long lastHeartbeatNanos;
        public long heartbeatNonce;
        public long heartbeatStartedNanos;
        public long roundTripNanos;
        public long lastAdminSequence;
        public long nextAdminStatusNanos;
        public long nextAdminRequestNanos;
        public long lastBuildSequence;
        public long lastResyncSequence;

        Peer(PacketTransport transport, String connectionId, String remoteIpAddress, long acceptedNanos) {
            this.transport = transport;
            this.connectionId = connectionId;
            this.remoteIpAddress = remoteIpAddress;
            this.acceptedNanos = acceptedNanos;
            // A fresh peer counts as just heard from, so idle checks start from its arrival.
            this.lastPacketNanos = acceptedNanos;
            this.lastHeartbeatNanos = acceptedNanos;
        }
    }

    private final List<Peer> peers = new ArrayList<>();
    /** Sockets handed over by the listener thread, waiting for acceptPending on the game thread. */
    private Queue<TcpPacketTransport> accepted = new ConcurrentLinkedQueue<>();
    private TcpPacketServer server;
    /**
     * Ids run tcp-1, tcp-2 and so on for the life of this object. A new listener does not reset
     * them, so an id is never reused.
     */
    private long nextConnectionNumber = 1L;
    /** Bytes of connections no longer in the peer list. */
    private long retiredReceivedBytes;
    private long retiredSentBytes;

    /** Starts listening and returns the bound port, which is the chosen one when port is 0. */
    public synchronized int listen(InetAddress bindAddress, int port, int maxConnections) throws IOException {
        // Only one listener runs at a time. close and closeAfterFlush clear the server, after
        // which listen may be called again.
        if (server != null) {
            throw new IllegalStateException("host connections are already listening");
        }
        // Port 0 asks the system for a free port, which listen then returns.
        if (port < 0 || port > 65_535) {
            throw new IllegalArgumentException("invalid listen port");
        }
        // Each listener gets its own hand-over queue, so a socket from an earlier listener can
        // never surface in this one.
        Queue<TcpPacketTransport> queue = new ConcurrentLinkedQueue<>();
        accepted = queue;
        server = TcpPacketServer.listen(bindAddress, port, maxConnections, queue::add);
        return server.port();
    }

    /**
     * Wraps each socket the listener accepted in the host side of the encrypted transport and adds
     * it as a peer. Sockets past the connection budget are closed.
     */
    public synchronized void acceptPending(String admissionToken, int remotePlayerLimit) {
        if (remotePlayerLimit < 0) {
            throw new IllegalArgumentException("remote player limit must not be negative");
        }
        TcpPacketTransport socket;
        while ((socket = accepted.poll()) != null) {
            // A socket that dropped while queued is closed and skipped, so it takes no place in
            // the budget.
            if (!socket.connected()) {
                socket.close();
                continue;
            }
            // This is counted again for every socket, since the previous pass of the loop may have
            // added a peer. With a remote limit of 4 the total cap is 12, and at most 8 of those
            // may be unadmitted.
            int pending = (int) peers.stream().filter(peer -> peer.playerId == null).count();
            if (peers.size() >= remotePlayerLimit + PENDING_HANDSHAKE_LIMIT
                    || pending >= PENDING_HANDSHAKE_LIMIT) {
                socket.close();
                continue;
            }
            EncryptedPacketTransport transport;
            // The narrower catch must come first. A socket closed in the meantime is only skipped.
            // Any other failure, such as a bad token, closes this socket and propagates, and later
            // sockets stay queued for the next call.
            try {
                // The constructor sends the handshake at once, which fails if the socket just died.
                transport = new EncryptedPacketTransport(socket, admissionToken,
                        EncryptedPacketTransport.Role.HOST);
            } catch (IllegalStateException closedMeanwhile) {
                socket.close();
                continue;
            } catch (RuntimeException invalidToken) {
                socket.close();
                throw invalidToken;
            }
            // A number is taken only by sockets that became peers, so closed or refused sockets
            // leave no gap in the ids.
            peers.add(new Peer(transport, "tcp-" + nextConnectionNumber++,
                    socket.remoteIpAddress(), System.nanoTime()));
        }
    }

    /**
     * Unadmitted peers whose handshake ran out of time: those without a hello after the handshake
     * timeout, and those awaiting approval that have gone quiet. The caller removes them.
     */
    public synchronized List<Peer> expiredPending(long nowNanos) {
        List<Peer> expired = new ArrayList<>();
        for (Peer peer : peers) {
            if (peer.playerId != null) {
                continue;
            }
            // Peers awaiting approval are timed from their last packet, so heartbeats keep them
            // alive; the others are timed from acceptance. Differences of nanoTime values stay
            // correct across wraparound. A peer accepted at t that sends no hello expires once
            // more than 10 s have passed.
            boolean timedOut = peer.awaitingApproval
                    ? nowNanos - peer.lastPacketNanos > APPROVAL_IDLE_TIMEOUT_NANOS
                    : nowNanos - peer.acceptedNanos > HANDSHAKE_TIMEOUT_NANOS;
            if (timedOut) {
                expired.add(peer);
            }
        }
        return expired;
    }

    /** A copy of the peer list, so callers may remove peers while iterating. */
    public synchronized List<Peer> peers() {
        // Only the list is copied. The Peer objects are shared, and their fields stay live.
        return List.copyOf(peers);
    }

    /** Drops a peer and closes its connection at once. */
    public synchronized void remove(Peer peer) {
        // A peer that was already removed, or never added, is not closed here.
        if (retire(peer)) {
            peer.transport.close();
        }
    }

    /** Drops a peer but lets its queued packets, such as a rejection, reach it first. */
    public synchronized void removeAfterFlush(Peer peer) {
        if (retire(peer)) {
            peer.transport.closeAfterFlush();
        }
    }

    /** Stops listening and lets every peer flush before the connections close. */
    public synchronized void closeAfterFlush() {
        // This iterates a copy because retire removes from the list being walked.
        for (Peer peer : List.copyOf(peers)) {
            retire(peer);
            peer.transport.closeAfterFlush();
        }
        if (server != null) {
            // The server waits a bounded time for its sockets to drain, then closes them.
            server.closeAfterFlush();
            server = null;
        }
        // Sockets that were never wrapped have nothing queued, so they are closed outright.
        closeAccepted();
    }

    /** Closes the listener and every connection; the counters keep their totals. */
    public synchronized void close() {
        for (Peer peer : List.copyOf(peers)) {
            retire(peer);
            peer.transport.close();
        }
        if (server != null) {
            server.close();
            server = null;
        }
        closeAccepted();
    }

    public synchronized ConnectionAdmissionGate.State admissionState() {
        // The state is CLOSED whenever no listener is running.
        return server == null ? ConnectionAdmissionGate.State.CLOSED : server.admissionState();
    }

    public synchronized void setAccepting(boolean accepting) throws IOException {
        if (server == null) {
            throw new IOException("host is not listening");
        }
        server.setAccepting(accepting);
    }

    public synchronized long receivedBytes() {
        // The total is the retired bytes plus the live peers' current counts. retire moves a
        // peer's bytes across as it leaves, so nothing is counted twice.
        long total = retiredReceivedBytes;
        for (Peer peer : peers) {
            total += peer.transport.receivedBytes();
        }
        return total;
    }

    public synchronized long sentBytes() {
        long total = retiredSentBytes;
        for (Peer peer : peers) {
            total += peer.transport.sentBytes();
        }
        return total;
    }

    /** Peers that have been admitted as players. */
    public synchronized int admittedCount() {
        return (int) peers.stream().filter(peer -> peer.playerId != null).count();
    }

    /**
     * Moves a peer's bytes into the retired totals as it leaves the list, so the sums never drop.
     * Returns false for a peer that was already gone.
     */
    private boolean retire(Peer peer) {
        // Peer does not override equals, so removal is by identity.
        if (peer == null || !peers.remove(peer)) {
            return false;
        }
        retiredReceivedBytes += peer.transport.receivedBytes();
        retiredSentBytes += peer.transport.sentBytes();
        return true;
    }

    private void closeAccepted() {
        TcpPacketTransport socket;
        while ((socket = accepted.poll()) != null) {
            socket.close();
        }
    }
}
