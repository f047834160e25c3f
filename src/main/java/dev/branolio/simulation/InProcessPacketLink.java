/*
 * Connects two PacketTransport endpoints through two in-memory queues, where each endpoint's
 * outbound queue is the other's inbox. send copies the bytes into the peer's inbox, and pump
 * drains the endpoint's own inbox in FIFO order into a receiver. The tick arguments add no delay:
 * a sent packet can be pumped at once.
 */
package dev.branolio.simulation;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;
import java.util.function.Consumer;

/** A deterministic paired link which copies every packet between two endpoints without using a socket. */
public final class InProcessPacketLink {
    public record Pair(
            PacketTransport first,
            PacketTransport second
    ) {}

    private InProcessPacketLink() {}

    /**
     * Cross-wires the queues: what the first endpoint sends lands in the second's inbox, and the
     * reverse.
     */
    public static Pair create() {
        Queue<byte[]> firstInbox = new ArrayDeque<>();
        Queue<byte[]> secondInbox = new ArrayDeque<>();
        return new Pair(
                new Endpoint(firstInbox, secondInbox),
                new Endpoint(secondInbox, firstInbox)
        );
    }

    private static final class Endpoint implements PacketTransport {
        private final Queue<byte[]> inbox;
        private final Queue<byte[]> outbound;
        /**
         * Lifetime counters for this endpoint: packets it sent and packets it handed to receivers.
         */
        private long sent;
        private long delivered;
        private boolean closed;

        private Endpoint(Queue<byte[]> inbox, Queue<byte[]> outbound) {
            this.inbox = inbox;
            this.outbound = outbound;
        }

        @Override
        public synchronized void send(long currentTick, byte[] encodedPacket) {
            if (closed) {
                throw new IllegalStateException("packet endpoint is closed");
            }
            if (currentTick < 0L) {
                throw new IllegalArgumentException("current tick cannot be negative");
            }
            if (encodedPacket == null) {
                throw new IllegalArgumentException("packet bytes are required");
            }
            synchronized (outbound) {
                outbound.add(Arrays.copyOf(encodedPacket, encodedPacket.length));
            }
            sent++;
        }

        @Override
        public int pump(long currentTick, Consumer<byte[]> receiver) {
            if (receiver == null) {
                throw new IllegalArgumentException("packet receiver is required");
            }
            // This local shadows the field: the local counts this call, the field counts the
            // endpoint's lifetime.
            int delivered = 0;
            while (true) {
                byte[] packet;
                synchronized (inbox) {
                    packet = inbox.poll();
                }
                if (packet == null) {
                    return delivered;
                }
                receiver.accept(packet);
                this.delivered++;
                delivered++;
            }
        }

        @Override
        public int pendingCount() {
            synchronized (inbox) {
                return inbox.size();
            }
        }

        @Override
        public long sentCount() {
            return sent;
        }

        @Override
        public long deliveredCount() {
            return delivered;
        }

        @Override
        public void close() {
            // Only blocks further sends; pump still drains whatever is in the inbox.
            closed = true;
        }
    }
}
