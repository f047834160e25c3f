package dev.branolio.simulation;

import java.util.function.Consumer;

public interface PacketTransport extends AutoCloseable {
  /** Delivery policy for a packet stream. */
  enum Delivery {
    /** Reliable, ordered delivery. */
    RELIABLE_ORDERED,
    /** Latest-value sequenced delivery. */
    LATEST_SEQUENCED
  }

  void send(long channel, byte[] payload);

  /** Sends a packet; by default the delivery policy is ignored. */
  default void send(long channel, byte[] payload, Delivery delivery) {
    send(channel, payload);
  }

  int pump(long channel, Consumer<byte[]> consumer);

  /** Forwards at most maximumPackets packets to the consumer; further pumped packets are dropped. */
  default int pump(long channel, int maximumPackets, Consumer<byte[]> consumer) {
    if (maximumPackets <= 0) {
      throw new IllegalArgumentException("maximumPackets must be positive");
    }
    // A one-element array lets the lambda update the count, since captured locals must be
    // effectively final.
    var delivered = new int[] {0};
    return pump(channel, packet -> {
      if (delivered[0]++ < maximumPackets) {
        consumer.accept(packet);
      }
    });
  }

  /**
   * Statistics default to zero for transports that do not track them.
   */
  default int pendingCount() {
    return 0;
  }

  default long sentCount() {
    return 0L;
  }

  default long droppedCount() {
    return 0L;
  }

  default long deliveredCount() {
    return 0L;
  }

  default long sentBytes() {
    return 0L;
  }

  default long receivedBytes() {
    return 0L;
  }

  /** By default simply closes the transport. */
  default void closeAfterFlush() {
    close();
  }

  @Override
  default void close() { }
}
