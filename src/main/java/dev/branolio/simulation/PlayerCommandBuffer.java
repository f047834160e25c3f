/*
 * Holds command frames per tick and player until the simulation drains them, keeping at most a
 * fixed number of distinct ticks. submit files each frame under its tick and player, keeps only
 * the highest sequence, and refuses ticks at or below the drained watermark. drain and drainInto
 * remove a tick and raise the watermark, copyInto reads without removing, and all three return
 * frames sorted by player id so consumers see one order regardless of hash order.
 */
package dev.branolio.simulation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class PlayerCommandBuffer {
    public enum Submission {
        ACCEPTED, REPLACED_OLDER_SEQUENCE, IGNORED_STALE_SEQUENCE, IGNORED_ALREADY_ADVANCED_TICK,
        IGNORED_BEYOND_BUFFER_WINDOW
    }

    private final int maxBufferedTicks;
    private final TreeMap<Long, Map<PlayerId, PlayerCommandFrame>> framesByTick = new TreeMap<>();
    /**
     * Highest tick passed to drain or drainInto; starts below any valid tick, so nothing is
     * refused until the first drain.
     */
    private long lastDrainedTick = Long.MIN_VALUE;

    /**
     * Non-positive sizes become 1.
     */
    public PlayerCommandBuffer(int maxBufferedTicks) {
        this.maxBufferedTicks = Math.max(1, maxBufferedTicks);
    }

    public Submission submit(PlayerCommandFrame frame) {
        if (frame == null) throw new IllegalArgumentException("command frame is required");
        if (frame.tick() <= lastDrainedTick) {
            return Submission.IGNORED_ALREADY_ADVANCED_TICK;
        }
        // A full buffer refuses a new tick later than every buffered one but accepts an earlier
        // one, and trimToEarliestWindow then evicts the latest tick. With a window of 2 holding
        // ticks 10 and 11, tick 12 is ignored, while tick 9 is accepted and tick 11 is dropped.
        if (!framesByTick.containsKey(frame.tick())
                && framesByTick.size() >= maxBufferedTicks
                && frame.tick() > framesByTick.lastKey()) {
            return Submission.IGNORED_BEYOND_BUFFER_WINDOW;
        }
        var tickFrames = framesByTick.computeIfAbsent(frame.tick(), ignored -> new HashMap<>());
        var existing = tickFrames.get(frame.playerId());
        // Equal sequences count as stale, so a resent frame never replaces the stored one.
        if (existing != null && existing.sequence() >= frame.sequence()) {
            return Submission.IGNORED_STALE_SEQUENCE;
        }
        tickFrames.put(frame.playerId(), frame);
        trimToEarliestWindow();
        return existing == null ? Submission.ACCEPTED : Submission.REPLACED_OLDER_SEQUENCE;
    }

    /**
     * Raises the watermark even when the tick had no frames, so later frames for that tick are
     * refused.
     */
    public List<PlayerCommandFrame> drain(long tick) {
        var tickFrames = framesByTick.remove(tick);
        markDrained(tick);
        if (tickFrames == null || tickFrames.isEmpty()) return List.of();
        var ordered = new ArrayList<>(tickFrames.values());
        ordered.sort(Comparator.comparing(PlayerCommandFrame::playerId));
        return List.copyOf(ordered);
    }

    /**
     * False for a null or empty player list or an unbuffered tick; otherwise true only when each
     * listed player has a frame for the tick.
     */
    public boolean hasAll(long tick, List<PlayerId> requiredPlayers) {
        if (requiredPlayers == null || requiredPlayers.isEmpty()) return false;
        var tickFrames = framesByTick.get(tick);
        if (tickFrames == null || tickFrames.size() < requiredPlayers.size()) return false;
        for (var playerId : requiredPlayers) {
            if (!tickFrames.containsKey(playerId)) return false;
        }
        return true;
    }

    /**
     * Like drain, but fills the caller's list, which is cleared first even when nothing is found.
     */
    public int drainInto(long tick, List<PlayerCommandFrame> target) {
        if (target == null) throw new IllegalArgumentException("target list is required");
        target.clear();
        var tickFrames = framesByTick.remove(tick);
        markDrained(tick);
        if (tickFrames == null || tickFrames.isEmpty()) return 0;
        target.addAll(tickFrames.values());
        target.sort(Comparator.comparing(PlayerCommandFrame::playerId));
        return target.size();
    }

    /**
     * Leaves the frames buffered and the watermark unchanged, so the tick still accepts
     * submissions.
     */
    public int copyInto(long tick, List<PlayerCommandFrame> target) {
        if (target == null) throw new IllegalArgumentException("target list is required");
        target.clear();
        var tickFrames = framesByTick.get(tick);
        if (tickFrames == null || tickFrames.isEmpty()) return 0;
        target.addAll(tickFrames.values());
        target.sort(Comparator.comparing(PlayerCommandFrame::playerId));
        return target.size();
    }

    public void remove(long tick) {
        framesByTick.remove(tick);
    }

    /**
     * Drops ticks strictly below firstTickToKeep without raising the watermark, as remove also
     * does.
     */
    public void discardBefore(long firstTickToKeep) {
        framesByTick.headMap(firstTickToKeep, false).clear();
    }

    public int bufferedTickCount() {
        return framesByTick.size();
    }

    private void markDrained(long tick) {
        lastDrainedTick = Math.max(lastDrainedTick, tick);
    }

    private void trimToEarliestWindow() {
        while (framesByTick.size() > maxBufferedTicks) {
            framesByTick.pollLastEntry();
        }
    }
}
