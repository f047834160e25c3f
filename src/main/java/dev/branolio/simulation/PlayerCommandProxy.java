/*
 * Sends command frames through a packet transport as encoded bytes and decodes what the transport
 * hands back, passing each frame to a callback.
 */
package dev.branolio.simulation;

import java.util.function.Consumer;

public final class PlayerCommandProxy {
    private final PlayerCommandPacketCodec codec = new PlayerCommandPacketCodec();
    private final PacketTransport transport;

    public PlayerCommandProxy(SimulatedPacketTransport.Configuration configuration) {
        this(new SimulatedPacketTransport(configuration));
    }

    public PlayerCommandProxy(PacketTransport transport) {
        if (transport == null) throw new IllegalArgumentException("packet transport is required");
        this.transport = transport;
    }

    /**
     * The frame is encoded before sending, so an encoding failure sends nothing; the transport is
     * then pumped at sendTick.
     */
    public void submit(PlayerCommandFrame frame, long sendTick, Consumer<PlayerCommandFrame> deliver) {
        transport.send(sendTick, codec.encode(frame));
        pump(sendTick, deliver);
    }

    /**
     * Returns the transport's count; decode throws IllegalArgumentException for a bad packet
     * inside the transport's callback.
     */
    public int pump(long tick, Consumer<PlayerCommandFrame> deliver) {
        return transport.pump(tick, packet -> deliver.accept(codec.decode(packet)));
    }

    public PacketTransport transport() { return transport; }
}
