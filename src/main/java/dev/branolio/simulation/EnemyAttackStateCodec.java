/*
 * Writes an enemy attack state as a presence flag, followed, only when the state differs from
 * NONE, by sequence, phase ordinal, windup ticks and recovery ticks. Reading the same layout back
 * gives NONE when the flag is false.
 */
package dev.branolio.simulation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Presence-encoded enemy-attack snapshot. */
final class EnemyAttackStateCodec {
    private EnemyAttackStateCodec() {
    }

    static void write(DataOutputStream out, DynamicWorldSnapshot.EnemyAttackState attack) throws IOException {
        boolean present = !attack.equals(DynamicWorldSnapshot.EnemyAttackState.NONE);
        out.writeBoolean(present);
        if (present) {
            out.writeLong(attack.sequence());
            out.writeByte(attack.phase().ordinal());
            // Windup and recovery are read back as an unsigned short and an unsigned byte, so they
            // round-trip only within 0–65535 and 0–255.
            out.writeShort(attack.windupTicks());
            out.writeByte(attack.recoveryTicks());
        }
    }

    static DynamicWorldSnapshot.EnemyAttackState read(DataInputStream in) throws IOException {
        if (!in.readBoolean()) return DynamicWorldSnapshot.EnemyAttackState.NONE;
        long sequence = in.readLong();
        int ordinal = in.readUnsignedByte();
        DynamicWorldSnapshot.EnemyAttackState.Phase[] phases =
                DynamicWorldSnapshot.EnemyAttackState.Phase.values();
        // Rejects ordinals beyond the phase enum instead of indexing past the array.
        if (ordinal >= phases.length) throw new IllegalArgumentException("invalid enemy attack phase");
        return new DynamicWorldSnapshot.EnemyAttackState(sequence, phases[ordinal],
                in.readUnsignedShort(), in.readUnsignedByte());
    }
}
