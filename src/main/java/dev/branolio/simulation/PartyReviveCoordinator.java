/*
 * Tracks revive attempts inside a party. On each tick, a player who holds the revive action
 * without moving builds up progress on the nearest revivable defeated participant in range. After
 * HOLD_TICKS qualifying ticks in a row, that participant is revived. Attempts are stored by
 * reviver id in a sorted map, so iteration order is fixed, and authoritativeStateHash folds them
 * in that order. progressFor reports how far the best attempt on a target has got, and pollDefeat
 * hands out pending defeat events one per call. tick should run once per command frame for each
 * reviver, so that progress counts simulation ticks.
 */
package dev.branolio.simulation;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class PartyReviveCoordinator<T extends PartyReviveParticipant> {
    public static final int HOLD_TICKS = 150;
    public static final double RANGE = 82.0;
    public static final double REVIVED_SHAPE_RATIO = 0.42;
    public static final double REVIVED_COLOR_RATIO = 0.35;
    public static final int REVIVE_PROTECTION_TICKS = 120;
    private static final double MOVE_CANCEL_THRESHOLD = 0.08;

    /**
     * Keyed by reviver id, one attempt per reviver. The sorted order keeps the hash the same for
     * the same set of attempts.
     */
    private final Map<PlayerId, Attempt> attempts = new TreeMap<>();

    public void reset() { attempts.clear(); }

    public T tick(PlayerCommandFrame frame, List<T> participants) {
        var reviver = find(participants, frame.playerId());
        // Any of these cancels and discards the reviver's progress: an unknown reviver, a defeated
        // reviver, the revive action not held, or stick movement above 0.08. For example, moveX
        // 0.06 and moveY 0.06 give a hypot of about 0.085, which cancels.
        if (reviver == null || reviver.defeated() || !frame.actionHeld(PlayerActionIndex.REVIVE)
                || Math.hypot(frame.moveX(), frame.moveY()) > MOVE_CANCEL_THRESHOLD) {
            attempts.remove(frame.playerId());
            return null;
        }
        var fallen = nearestDefeated(participants, reviver);
        // With no revivable target in range, the attempt is dropped, so walking away and back
        // starts again from zero.
        if (fallen == null) {
            attempts.remove(frame.playerId());
            return null;
        }
        var attempt = attempts.get(frame.playerId());
        // A change of target, for example because another defeated player became nearer, restarts
        // progress at zero for the new target.
        if (attempt == null || !attempt.target.equals(fallen.playerId())) {
            attempt = new Attempt(fallen.playerId());
            attempts.put(frame.playerId(), attempt);
        }
        attempt.progress++;
        // The count is incremented before this check, so the revive fires on the 150th consecutive
        // qualifying tick.
        if (attempt.progress < HOLD_TICKS) {
            return null;
        }
        fallen.reviveFromPartyDefeat(REVIVED_SHAPE_RATIO, REVIVED_COLOR_RATIO, REVIVE_PROTECTION_TICKS);
        // Removes the revived player's own attempt and every other reviver's attempt on the same
        // target, so no stale progress is left on someone who is no longer defeated.
        attempts.entrySet().removeIf(entry -> entry.getKey().equals(fallen.playerId())
                || entry.getValue().target.equals(fallen.playerId()));
        return fallen;
    }

    /**
     * Uses the largest progress among all revivers on the target. For example, attempts at 30 and
     * 75 give 75 / 150 = 0.5. With no attempt the result is 0.
     */
    public double progressFor(PlayerId target) {
        int best = 0;
        for (var attempt : attempts.values()) {
            if (attempt.target.equals(target)) {
                best = Math.max(best, attempt.progress);
            }
        }
        return Math.min(1.0, best / (double) HOLD_TICKS);
    }

    /**
     * Returns the first participant, in list order, whose consumeDefeatEvent is true. Participants
     * after it are not queried on this call.
     */
    public T pollDefeat(List<T> participants) {
        for (var participant : participants) {
            if (participant.consumeDefeatEvent()) {
                return participant;
            }
        }
        return null;
    }

    /**
     * Folds the reviver id, target id and progress of each attempt into the given hash, in the
     * map's key order.
     */
    public long authoritativeStateHash(long hash) {
        for (var entry : attempts.entrySet()) {
            hash = DeterministicStateHash.mix(hash, entry.getKey().value());
            hash = DeterministicStateHash.mix(hash, entry.getValue().target.value());
            hash = DeterministicStateHash.mix(hash, entry.getValue().progress);
        }
        return hash;
    }

    /**
     * Applies the same eligibility tests as nearestDefeated and also requires a living reviver.
     * Distance is inclusive, so exactly 82.0 counts as in range.
     */
    public static boolean inRange(PartyReviveParticipant reviver, PartyReviveParticipant fallen) {
        return reviver != null && fallen != null && !reviver.defeated() && fallen.defeated()
                && fallen.availableForRevive()
                && Math.hypot(reviver.worldX() - fallen.worldX(), reviver.worldY() - fallen.worldY()) <= RANGE;
    }

    /**
     * Starting bestRange at RANGE excludes anyone farther away. Because the test uses <=, a tie in
     * distance goes to the later player in the list. The reviver is skipped by identity.
     */
    private static <T extends PartyReviveParticipant> T nearestDefeated(List<T> players, T reviver) {
        PartyReviveParticipant best = null;
        double bestRange = RANGE;
        for (var player : players) {
            if (player == reviver || !player.defeated() || !player.availableForRevive()) {
                continue;
            }
            double range = Math.hypot(player.worldX() - reviver.worldX(), player.worldY() - reviver.worldY());
            if (range <= bestRange) {
                best = player;
                bestRange = range;
            }
        }
        return (T) best;
    }

    private static <T extends PartyReviveParticipant> T find(List<T> participants, PlayerId id) {
        for (var participant : participants) {
            if (participant.playerId().equals(id)) {
                return participant;
            }
        }
        return null;
    }

    /**
     * Holds the target id and the number of consecutive qualifying ticks spent on it.
     */
    private static final class Attempt {
        final PlayerId target;
        int progress;

        Attempt(PlayerId target) { this.target = target; }
    }
}
