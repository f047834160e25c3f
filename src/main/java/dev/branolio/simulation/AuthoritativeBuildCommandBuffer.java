/*
 * Holds player build commands until their tick is drained, then hands them to a consumer ordered
 * by tick, then PlayerId, then sequence. Nested TreeMaps keyed in that order give that ordering
 * and expose duplicates, while pendingCount caps the total held at MAX_PENDING. drain needs
 * strictly increasing ticks, and once a tick is drained, any later submission for it or an earlier
 * tick is refused as stale. Bookkeeping runs under the instance lock, but the consumer runs
 * outside it, and the draining flag rejects a second drain meanwhile.
 */
package dev.branolio.simulation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.function.Consumer;

public final class AuthoritativeBuildCommandBuffer {
    private static final int MAX_PENDING = 64;

    public enum Submission {
        ACCEPTED,
        DUPLICATE,
        STALE,
        BUFFER_FULL
    }

    private final TreeMap<Long, TreeMap<PlayerId, TreeMap<Long, PlayerBuildCommand>>> pending = new TreeMap<>();
    /**
     * The total across all nested maps, kept separately because it cannot be read from the outer
     * map.
     */
    private int pendingCount;
    /**
     * Starts at -1 so commands for tick 0 are accepted before the first drain.
     */
    private long lastDrainedTick = -1L;
    private boolean draining;

    public synchronized Submission submit(PlayerBuildCommand command) {
        if (command == null) {
            throw new IllegalArgumentException("build command is required");
        }
        if (command.tick() <= this.lastDrainedTick) {
            return Submission.STALE;
        }
        TreeMap<PlayerId, TreeMap<Long, PlayerBuildCommand>> tick = this.pending.computeIfAbsent(command.tick(), ignored -> new TreeMap<>());
        TreeMap<Long, PlayerBuildCommand> player = tick.computeIfAbsent(command.playerId(), ignored -> new TreeMap<>());
        // Duplicates are checked before capacity, so a resent command reports DUPLICATE even when
        // the buffer is full.
        if (player.containsKey(command.sequence())) {
            return Submission.DUPLICATE;
        }
        if (this.pendingCount >= MAX_PENDING) {
            return Submission.BUFFER_FULL;
        }
        player.put(command.sequence(), command);
        ++this.pendingCount;
        return Submission.ACCEPTED;
    }

    public void drain(long completedTick, Consumer<PlayerBuildCommand> consumer) {
        if (completedTick < 0L) {
            throw new IllegalArgumentException("drain tick must not be negative");
        }
        if (consumer == null) {
            throw new IllegalArgumentException("build command consumer is required");
        }
        ArrayList<PlayerBuildCommand> ready = new ArrayList<>();
        TreeMap<PlayerId, TreeMap<Long, PlayerBuildCommand>> readyTick;
        synchronized (this) {
            if (draining) {
                throw new IllegalStateException("build command buffer is already draining");
            }
            if (completedTick <= this.lastDrainedTick) {
                throw new IllegalArgumentException("build drain ticks must advance monotonically");
            }
            draining = true;
            this.lastDrainedTick = completedTick;
            // Removes every tick at or below completedTick, so ticks skipped by earlier drain
            // calls are delivered here too, in ascending order.
            while (!pending.isEmpty() && pending.firstKey() <= completedTick) {
                readyTick = this.pending.pollFirstEntry().getValue();
                for (TreeMap<Long, PlayerBuildCommand> player : readyTick.values()) {
                    ready.addAll(player.values());
                }
            }
            this.pendingCount -= ready.size();
        }
        // The consumer may call submit here, but commands for ticks up to completedTick are
        // already stale. If the consumer throws, finally still clears draining, and the commands
        // after that one are not delivered and are no longer pending.
        try {
            Iterator<PlayerBuildCommand> iterator = ready.iterator();
            while (iterator.hasNext()) {
                PlayerBuildCommand readyCommand = iterator.next();
                consumer.accept(readyCommand);
            }
        } finally {
            synchronized (this) {
                this.draining = false;
            }
        }
    }

    public synchronized boolean draining() {
        return this.draining;
    }

    public synchronized int pendingCount() {
        return this.pendingCount;
    }

    public synchronized long lastDrainedTick() {
        return this.lastDrainedTick;
    }
}
