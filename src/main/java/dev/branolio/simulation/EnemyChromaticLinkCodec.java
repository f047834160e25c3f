/*
 * Encodes a chromatic link as a presence flag that is true when the node id is non-negative,
 * followed by the node id and channel ordinal; an absent link reads back as NONE.
 */
package dev.branolio.simulation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Presence-encoded enemy chromatic-link payload. */
final class EnemyChromaticLinkCodec {
    private EnemyChromaticLinkCodec() {
    }

    static void write(DataOutputStream out, DynamicWorldSnapshot.EnemyChromaticLink link) throws IOException {
        out.writeBoolean(link.nodeId() >= 0);
        if (link.nodeId() >= 0) {
            out.writeInt(link.nodeId());
            out.writeByte(link.channel().ordinal());
        }
    }

    static DynamicWorldSnapshot.EnemyChromaticLink read(DataInputStream in) throws IOException {
        if (!in.readBoolean()) return DynamicWorldSnapshot.EnemyChromaticLink.NONE;
        int nodeId = in.readInt();
        int ordinal = in.readUnsignedByte();
        DynamicWorldSnapshot.EnemyChromaticLink.Channel[] channels =
                DynamicWorldSnapshot.EnemyChromaticLink.Channel.values();
        // Ordinal 0 is refused along with out-of-range ordinals and negative node ids, so a
        // decoded link always uses a channel after the first one.
        if (nodeId < 0 || ordinal <= 0 || ordinal >= channels.length)
            throw new IllegalArgumentException("invalid chromatic link packet");
        return new DynamicWorldSnapshot.EnemyChromaticLink(nodeId, channels[ordinal]);
    }
}
