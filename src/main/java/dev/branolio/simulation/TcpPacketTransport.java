/*
 * Frames packets over one socket as a 4-byte big-endian length followed by the payload. A virtual
 * reader thread fills a bounded receive queue, and a virtual writer thread drains a bounded send
 * queue. send copies and enqueues on the caller's thread, pump drains received packets on the
 * caller's thread, and each queue is guarded by its own monitor. End of stream, an I/O error or
 * close sets closed, closes the socket and runs the close callback once. The first unexpected
 * error is kept in failure, and later sends and pumps turn it into IllegalStateException.
 */
package dev.branolio.simulation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Length-prefixed TCP packet transport: callers provide the bytes, and this class
 * provides ordered delivery, bounded send and receive queues, and byte counters.
 */
public final class TcpPacketTransport implements PacketTransport {
    /**
     * Upper bound on any payload in either direction; a constructor limit can only lower the
     * inbound bound.
     */
    public static final int MAX_PACKET_BYTES = 2097344;
    public static final int MAX_PENDING_PACKETS = 256;
    /**
     * Undelivered payload bytes beyond this bound fail the connection.
     */
    public static final int MAX_PENDING_RECEIVE_BYTES = 4 * 1024 * 1024;
    /**
     * Tighter inbound limit that the server applies to client connections.
     */
    public static final int MAX_CLIENT_TO_HOST_PACKET_BYTES = 16 * 1024;
    public static final int MAX_PENDING_SEND_PACKETS = 64;
    public static final int MAX_PENDING_SEND_BYTES = 8 * 1024 * 1024;

    private final Socket socket;
    private final DataInputStream input;
    private final DataOutputStream output;
    private final Queue<byte[]> received = new ArrayDeque<>();
    private final Queue<byte[]> outbound = new ArrayDeque<>();
    private final AtomicLong sent = new AtomicLong();
    private final AtomicLong delivered = new AtomicLong();
    private final AtomicLong sentBytes = new AtomicLong();
    private final AtomicLong receivedBytes = new AtomicLong();
    private final Thread reader;
    private final Thread writer;
    private final int maxInboundPacketBytes;
    private final Runnable closeListener;
    private final AtomicBoolean closeNotified = new AtomicBoolean();
    /**
     * Guarded by the outbound monitor, as pendingReceiveBytes is by the received monitor.
     */
    private int pendingSendBytes;
    private int pendingReceiveBytes;
    private volatile boolean closed;
    private volatile boolean closingAfterFlush;
    /**
     * Set when the peer closed cleanly between frames, which lets pump drain packets already
     * queued.
     */
    private volatile boolean cleanEof;
    private volatile IOException failure;

    public static TcpPacketTransport connect(String host, int port, Duration timeout)
            throws IOException {
        if (host == null || host.isBlank()) throw new IllegalArgumentException("host is required");
        if (port < 1 || port > 65535) throw new IllegalArgumentException("invalid TCP port");
        // A null timeout means 5 seconds.
        Duration effectiveTimeout = timeout == null ? Duration.ofSeconds(5) : timeout;
        Socket socket = new Socket();
        socket.connect(
                new InetSocketAddress(host.strip(), port),
                Math.toIntExact(Math.max(1L, effectiveTimeout.toMillis())));
        return new TcpPacketTransport(socket);
    }

    TcpPacketTransport(Socket socket) throws IOException {
        this(socket, MAX_PACKET_BYTES, () -> {});
    }

    TcpPacketTransport(Socket socket, int maxInboundPacketBytes,
            Runnable closeCallback) throws IOException {
        if (socket == null || !socket.isConnected()) {
            throw new IllegalArgumentException("connected socket is required");
        }
        // Inbound limits must lie between 64 bytes and MAX_PACKET_BYTES.
        if (maxInboundPacketBytes < 64 || maxInboundPacketBytes > MAX_PACKET_BYTES) {
            throw new IllegalArgumentException("invalid inbound TCP packet limit");
        }
        this.socket = socket;
        this.maxInboundPacketBytes = maxInboundPacketBytes;
        // A null callback becomes a no-op.
        this.closeListener = closeCallback == null ? () -> {} : closeCallback;
        // Disabling Nagle's algorithm lets each flushed small frame leave at once.
        socket.setTcpNoDelay(true);
        input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        // Both threads start inside the constructor, so the reader can fail and run the close
        // callback before the constructor returns.
        reader = Thread.ofVirtual()
                .name("eoc-multiplayer-tcp-reader")
                .start(this::readPackets);
        writer = Thread.ofVirtual()
                .name("eoc-multiplayer-tcp-writer")
                .start(this::writePackets);
    }

    @Override
    public void send(long tick, byte[] packet) {
        if (packet == null || packet.length == 0 || packet.length > MAX_PACKET_BYTES) {
            throw new IllegalArgumentException("invalid TCP packet size");
        }
        requireHealthy();
        // The queued copy is unaffected by later changes the caller makes to its array.
        byte[] copy = packet.clone();
        synchronized (outbound) {
            // The byte check is written as a subtraction to avoid int overflow; with 100 bytes of
            // room left, a 200-byte packet is refused.
            if (outbound.size() >= MAX_PENDING_SEND_PACKETS
                    || pendingSendBytes > MAX_PENDING_SEND_BYTES - copy.length) {
                throw new IllegalStateException("TCP send queue limit exceeded");
            }
            outbound.add(copy);
            pendingSendBytes += copy.length;
            // Wakes the writer thread waiting for work.
            outbound.notifyAll();
        }
    }

    @Override
    public int pump(long tick, Consumer<byte[]> receiver) {
        return pump(tick, Integer.MAX_VALUE, receiver);
    }

    @Override
    public int pump(long tick, int maximumPackets, Consumer<byte[]> receiver) {
        if (receiver == null) throw new IllegalArgumentException("packet receiver is required");
        if (maximumPackets <= 0) throw new IllegalArgumentException("maximumPackets must be positive");
        // After a clean end of stream, packets already queued may still be drained.
        if (!cleanEof || failure != null || pendingCount() <= 0) requireHealthy();
        // Once the queue is empty after a clean end of stream, the next call fails the health
        // check; closingAfterFlush fails it even with packets queued.
        int pumped = 0;
        while (pumped < maximumPackets) {
            byte[] packet;
            synchronized (received) {
                // Each packet is taken under the lock, but the receiver runs outside it, so a slow
                // receiver never blocks the reader thread.
                packet = received.poll();
                if (packet != null) pendingReceiveBytes -= packet.length;
            }
            if (packet == null) break;
            receiver.accept(packet);
            delivered.incrementAndGet();
            pumped++;
        }
        return pumped;
    }

    public boolean connected() {
        // Socket.isConnected stays true after a close, so the closed flag and failure decide the
        // result.
        return !closed && failure == null && socket.isConnected();
    }

    public IOException failure() {
        return failure;
    }

    public String remoteAddress() {
        return socket.getRemoteSocketAddress().toString();
    }

    /** Remote IP address without a port or IPv6 scope identifier. */
    public String remoteIpAddress() {
        // Drops an IPv6 scope suffix, so "fe80::1%eth0" becomes "fe80::1".
        return socket.getInetAddress().getHostAddress().split("%", 2)[0];
    }

    @Override
    public int pendingCount() {
        synchronized (received) {
            return received.size();
        }
    }

    @Override
    public long sentCount() {
        return sent.get();
    }

    @Override
    public long deliveredCount() {
        return delivered.get();
    }

    @Override
    public long sentBytes() {
        return sentBytes.get();
    }

    @Override
    public long receivedBytes() {
        return receivedBytes.get();
    }

    @Override
    public void close() {
        // Closing the socket makes a blocked read or write throw; because closed is already set,
        // those errors are not recorded as failure.
        closed = true;
        synchronized (outbound) {
            outbound.notifyAll();
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        notifyClosed();
    }

    @Override
    public void closeAfterFlush() {
        // Does not close the socket: the writer sends what is queued, returns, and its finally
        // block closes the connection. New sends are refused from now on.
        closingAfterFlush = true;
        synchronized (outbound) {
            outbound.notifyAll();
        }
    }

    private void readPackets() {
        try {
            while (!closed) {
                // The first byte is read alone so that end of stream before a frame counts as
                // clean; end of stream mid-header throws EOFException and is recorded as failure.
                int first = input.read();
                if (first < 0) { cleanEof = true; break; }
                // Assembles the big-endian length written by writeInt, e.g. bytes 00 00 01 00 give
                // 256; a first byte of 128 or more gives a negative length, which is rejected.
                int length = first << 24
                        | input.readUnsignedByte() << 16
                        | input.readUnsignedByte() << 8
                        | input.readUnsignedByte();
                if (length < 1 || length > maxInboundPacketBytes) {
                    throw new IOException("invalid TCP frame length " + length);
                }
                // readNBytes returns fewer bytes when the stream ends early, hence the length
                // check.
                byte[] packet = input.readNBytes(length);
                if (packet.length != length) throw new EOFException("truncated TCP frame");
                // Counts the 4-byte header together with the payload.
                receivedBytes.addAndGet(4L + length);
                synchronized (received) {
                    // Overflow-safe bound check; a full queue fails the whole connection rather
                    // than dropping the packet.
                    if (received.size() >= MAX_PENDING_PACKETS
                            || pendingReceiveBytes > MAX_PENDING_RECEIVE_BYTES - packet.length) {
                        throw new IOException("TCP receive queue limit exceeded");
                    }
                    received.add(packet);
                    pendingReceiveBytes += packet.length;
                }
            }
        } catch (IOException exception) {
            // Errors after a deliberate close are not recorded.
            if (!closed) failure = exception;
        } finally {
            closed = true;
            // Wakes the writer so it sees closed and stops waiting.
            synchronized (outbound) {
                outbound.notifyAll();
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            notifyClosed();
        }
    }

    private void writePackets() {
        try {
            while (true) {
                byte[] packet;
                synchronized (outbound) {
                    // Waits until a packet arrives, the transport closes, or a flush is requested.
                    while (outbound.isEmpty() && !closed && !closingAfterFlush) {
                        outbound.wait();
                    }
                    // An empty queue here means closed or flushing with nothing left, so the
                    // writer ends; a closed transport with packets still queued keeps trying to
                    // write them.
                    if (outbound.isEmpty()) return;
                    packet = outbound.remove();
                    pendingSendBytes -= packet.length;
                }
                // writeInt emits the 4-byte big-endian length the reader expects.
                output.writeInt(packet.length);
                output.write(packet);
                // Flushing after each packet keeps it from sitting in the output buffer.
                output.flush();
                sentBytes.addAndGet(4L + packet.length);
                sent.incrementAndGet();
                synchronized (outbound) {
                    // After a flush request, the writer ends once the queue is empty, and its
                    // finally block closes the socket.
                    if (closingAfterFlush && outbound.isEmpty()) return;
                }
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            if (!closed) failure = new IOException("TCP packet writer interrupted", exception);
        } catch (IOException exception) {
            if (!closed) failure = exception;
        } finally {
            // Writer exit closes the socket, which also ends the reader's blocked read.
            closed = true;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            notifyClosed();
        }
    }

    private void requireHealthy() {
        if (failure != null) throw new IllegalStateException("TCP packet connection failed", failure);
        // A pending flush-close already counts as closed for callers.
        if (closed || closingAfterFlush) throw new IllegalStateException("TCP packet connection is closed");
    }

    private void notifyClosed() {
        // close, the reader and the writer each call this, but compareAndSet lets the callback run
        // once.
        if (closeNotified.compareAndSet(false, true)) closeListener.run();
    }
}
