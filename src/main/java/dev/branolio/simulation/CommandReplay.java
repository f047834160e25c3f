/*
 * Stores commands by tick and then by player, refusing a second command for the same player and
 * tick, and returns one tick's commands in player order as a read-only list.
 */
package dev.branolio.simulation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public final class CommandReplay {

    private final TreeMap<Long, TreeMap<PlayerId, PlayerCommandFrame>> frames = new TreeMap<>();

    public void record(final PlayerCommandFrame command) {
        if (command == null) {
            throw new IllegalArgumentException("command is required");
        }
        TreeMap<PlayerId, PlayerCommandFrame> tick = frames.computeIfAbsent(command.tick(), ignored -> new TreeMap<>());
        if (tick.putIfAbsent(command.playerId(), command) != null) {
            throw new IllegalStateException("replay already contains a command for player and tick");
        }
    }

    public List<PlayerCommandFrame> commandsAt(final long tick) {
        TreeMap<PlayerId, PlayerCommandFrame> tickFrames = frames.get(tick);
        // A tick with no commands gives an empty list; otherwise the list is a copy, so later
        // records do not change a list already returned.
        return tickFrames == null
                ? List.of()
                : Collections.unmodifiableList(new ArrayList<>(tickFrames.values()));
    }
}
