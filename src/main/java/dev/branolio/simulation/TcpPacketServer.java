/*
 * Binds a server socket and runs a virtual-thread accept loop. Each admitted socket is wrapped in
 * a TcpPacketTransport with the client-to-host packet limit, kept in a live set until its close
 * callback removes it, and passed to the callback. The admission gate decides whether to keep
 * accepting, and the live-set size caps concurrent connections. setAccepting can close the
 * listener and later bind a fresh socket on the recorded address with a new loop; older loops see
 * they are stale by comparing their socket with the current one. close and closeAfterFlush end the
 * server for good.
 */
package dev.branolio.simulation;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * TCP listener that hands each admitted connection to a callback as a packet transport,
 * up to a bounded number of live connections.
 */
public final class TcpPacketServer implements AutoCloseable {
    /**
     * Limit used by listenLoopback and by the listen overload that takes no limit.
     */
    public static final int DEFAULT_MAX_CONNECTIONS = 12;
    /**
     * volatile because setAccepting replaces it while accept threads read it.
     */
    private volatile ServerSocket serverSocket;
    private final InetSocketAddress address;
    private final Consumer<TcpPacketTransport> accepted;
    private final ConnectionAdmissionGate admission = new ConnectionAdmissionGate();
    private final Set<TcpPacketTransport> liveConnections = ConcurrentHashMap.newKeySet();
    private final int maxConnections;
    private volatile boolean closed;
    /**
     * Last unexpected accept error on a socket still in use; setAccepting clears it on rebind.
     */
    private volatile IOException failure;

    public static TcpPacketServer listenLoopback(int port, Consumer<TcpPacketTransport> consumer)
            throws IOException {
        return new TcpPacketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), port),
                DEFAULT_MAX_CONNECTIONS, consumer);
    }

    public static TcpPacketServer listen(InetAddress address, int port,
            Consumer<TcpPacketTransport> consumer) throws IOException {
        return listen(address, port, DEFAULT_MAX_CONNECTIONS, consumer);
    }

    public static TcpPacketServer listen(InetAddress address, int port, int maxConnections,
            Consumer<TcpPacketTransport> consumer) throws IOException {
        if (address == null) throw new IllegalArgumentException("bind address is required");
        return new TcpPacketServer(new InetSocketAddress(address, port),
                maxConnections, consumer);
    }

    private TcpPacketServer(InetSocketAddress address, int maxConnections,
            Consumer<TcpPacketTransport> accepted) throws IOException {
        if (accepted == null) throw new IllegalArgumentException("connection callback is required");
        // Accepted limits run from 1 to 1024 connections.
        if (maxConnections < 1 || maxConnections > 1024) {
            throw new IllegalArgumentException("invalid connection limit");
        }
        this.maxConnections = maxConnections;
        this.accepted = accepted;
        serverSocket = new ServerSocket();
        // Address reuse is set before bind, so a later rebind on the same port can succeed while
        // earlier connections linger in TIME_WAIT.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(address);
        // Stores the port actually bound, so port 0 resolves to the chosen ephemeral port and
        // later rebinds reuse it.
        this.address = new InetSocketAddress(address.getAddress(), serverSocket.getLocalPort());
        startListener(serverSocket);
    }

    private void startListener(ServerSocket socket) {
        // Each listener runs on its own virtual thread, which exits once its socket is closed or
        // replaced.
        Thread.ofVirtual()
                .name("eoc-multiplayer-tcp-listener")
                .start(() -> acceptConnections(socket));
    }

    public ConnectionAdmissionGate.State admissionState() {
        return admission.state();
    }

    /** Closes the listener, or rebinds it on the same address when accepting again. */
    public synchronized void setAccepting(boolean accepting) throws IOException {
        // A server ended by close or closeAfterFlush cannot be reopened.
        if (closed) throw new IOException("server is closed");
        if (!accepting) {
            // Closing the socket makes the blocked accept throw; the loop then returns without
            // recording a failure because the socket is closed.
            admission.close();
            serverSocket.close();
            return;
        }
        // Already open and listening, so there is nothing to rebind.
        if (admission.state() == ConnectionAdmissionGate.State.OPEN
                && !serverSocket.isClosed()) {
            return;
        }
        // The replacement is bound before it is installed, so a bind error closes only the
        // replacement and leaves the current socket and gate state as they were.
        ServerSocket replacement = new ServerSocket();
        try {
            replacement.setReuseAddress(true);
            replacement.bind(address);
        } catch (IOException exception) {
            replacement.close();
            throw exception;
        }
        // Installing the new socket marks any older accept loop as stale, so it drops its next
        // connection and exits.
        serverSocket = replacement;
        failure = null;
        admission.open();
        startListener(replacement);
    }

    public int port() {
        return address.getPort();
    }

    public String bindAddress() {
        return address.getAddress().getHostAddress();
    }

    public IOException failure() {
        return failure;
    }

    @Override
    public synchronized void close() {
        // closed is set first so running accept loops stop instead of recording the socket closure
        // as a failure.
        closed = true;
        admission.close();
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        // Iterates over a copy because each transport's close callback removes it from the live
        // set.
        for (TcpPacketTransport connection : Set.copyOf(liveConnections)) {
            connection.close();
        }
    }

    /**
     * Stops listening, lets every live connection flush its queued packets for up to
     * 250 ms, then closes the server.
     */
    public void closeAfterFlush() {
        closed = true;
        try { serverSocket.close(); } catch (IOException expected) {}
        Set<TcpPacketTransport> connections = Set.copyOf(liveConnections);
        for (TcpPacketTransport connection : connections) connection.closeAfterFlush();
        // Polls every 2 ms until no copied connection is still connected or 250 ms have passed.
        long deadline = System.nanoTime() + 250_000_000L;
        try {
            while (connections.stream().anyMatch(TcpPacketTransport::connected)
                    && System.nanoTime() < deadline) {
                Thread.sleep(2L);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } finally {
            // Runs even on interrupt, so any connection still open is closed without waiting.
            close();
        }
    }

    private void acceptConnections(ServerSocket boundSocket) {
        while (!closed) {
            try {
                Socket socket = boundSocket.accept();
                // Holding the server lock makes the stale-socket and admission checks atomic with
                // setAccepting and close.
                synchronized (this) {
                    // Drops the connection and ends this loop if the server is closed, this socket
                    // was replaced, or the gate refuses at the current time.
                    if (closed || boundSocket != serverSocket
                            || !admission.admit(System.nanoTime())) {
                        socket.close();
                        // When this loop still owns the current socket and the gate has left OPEN,
                        // the listener is closed as well.
                        if (boundSocket == serverSocket
                                && admission.state() != ConnectionAdmissionGate.State.OPEN) {
                            boundSocket.close();
                        }
                        return;
                    }
                    // Over the cap, only this connection is dropped and accepting continues.
                    if (liveConnections.size() >= maxConnections) {
                        socket.close();
                        continue;
                    }
                    try {
                        // A one-element array lets the close callback refer to the transport that
                        // the same statement creates.
                        TcpPacketTransport[] transport = new TcpPacketTransport[1];
                        TcpPacketTransport connection = new TcpPacketTransport(
                                socket, TcpPacketTransport.MAX_CLIENT_TO_HOST_PACKET_BYTES,
                                () -> {
                                    // The reader thread can end and fire this callback before the
                                    // constructor returns, while the array is still empty, so the
                                    // null check skips removal in that case.
                                    if (transport[0] != null) liveConnections.remove(transport[0]);
                                });
                        transport[0] = connection;
                        liveConnections.add(connection);
                        // A transport that closed during construction is removed here instead,
                        // because its callback may have fired before it was added.
                        if (connection.connected()) accepted.accept(connection);
                        else liveConnections.remove(connection);
                    } catch (RuntimeException | IOException configurationFailure) {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            } catch (IOException exception) {
                // Errors are kept only when neither the server nor this socket was closed
                // deliberately.
                if (!closed && !boundSocket.isClosed()) failure = exception;
                return;
            }
        }
    }
}
