/*
 * Single-method target for player command frames that reports the buffer's Submission outcome.
 */
package dev.branolio.simulation;

@FunctionalInterface
public interface AuthoritativeCommandSink {
    PlayerCommandBuffer.Submission submit(PlayerCommandFrame command);
}
