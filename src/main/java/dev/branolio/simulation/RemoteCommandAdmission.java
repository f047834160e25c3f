/*
 * Admits command frames from one connection for the single player bound to it. accept runs these
 * checks in order: the frame's player, sequence and tick ordering, the tick window around the
 * authority tick, allowed action bits, aim bounds, then the per-window rate limit. Sequence and
 * tick state change only after every check passes, so a rejected frame does not move the stream
 * forward.
 */
package dev.branolio.simulation;

/** Binds a connection-authenticated profile to an ordered, rate-limited command stream. */
public final class RemoteCommandAdmission {
    /**
     * A separate type lets callers tell rejections caused only by timing from the other
     * rejections.
     */
    public static final class TimingException extends SecurityException {
        public TimingException(String message) { super(message); }
    }
    public static final long MAX_TICK_LEAD = 8L;
    public static final long MAX_TICK_LAG = 2L;
    public static final int MAX_COMMANDS_PER_60_TICKS = 120;
    /**
     * Each listed number is a bit position that a frame's action masks may use. Any other set bit
     * causes a rejection.
     */
    private static final long ALLOWED_ACTIONS = mask(0, 1, 2, 3, 4, 5, 6, 7, 13, 14, 17, 18, 19, 20, 21, 22, 24);

    private final PlayerId boundPlayer;
    private final int worldWidth;
    private final int worldHeight;
    private long lastSequence;
    private long lastCommandTick = -1L;
    private long windowStartTick = -1L;
    private int windowCount;

    public RemoteCommandAdmission(PlayerId boundPlayer, int worldWidth, int worldHeight) {
        this(boundPlayer, worldWidth, worldHeight, 0L);
    }

    /**
     * committedSequence sets the sequence floor, so frames numbered at or below it are refused as
     * replays.
     */
    public RemoteCommandAdmission(PlayerId boundPlayer, int worldWidth, int worldHeight, long committedSequence) {
        if (boundPlayer == null || worldWidth < 1 || worldHeight < 1 || committedSequence < 0L) {
            throw new IllegalArgumentException("remote command admission policy is required");
        }
        this.boundPlayer = boundPlayer;
        this.worldWidth = worldWidth;
        this.worldHeight = worldHeight;
        this.lastSequence = committedSequence;
    }

    public PlayerCommandFrame accept(PlayerCommandFrame frame, long authorityTick) {
        if (frame == null || !boundPlayer.equals(frame.playerId())) {
            throw new SecurityException("remote command player is not bound to connection");
        }
        // Sequence numbers must strictly increase, while ticks may repeat but never go backwards.
        if (frame.sequence() < 1L || frame.sequence() <= lastSequence || frame.tick() < lastCommandTick) {
            throw new SecurityException("remote command replay or reordering rejected");
        }
        // With authority tick 100 the window is 98..108. With authority tick 1 the lower bound
        // clamps to 0, giving 0..9.
        if (frame.tick() < Math.max(0L, authorityTick - MAX_TICK_LAG) || frame.tick() > authorityTick + MAX_TICK_LEAD) {
            throw new TimingException("remote command tick " + frame.tick()
                    + " lies outside authority window "
                    + Math.max(0L, authorityTick - MAX_TICK_LAG) + ".." + (authorityTick + MAX_TICK_LEAD));
        }
        if (((frame.heldActions() | frame.pressedActions()) & ~ALLOWED_ACTIONS) != 0L) {
            throw new SecurityException("remote command contains unsupported action bits");
        }
        double aimX = frame.aimWorldX();
        double aimY = frame.aimWorldY();
        // Aim may lie up to 4096 units beyond any world edge.
        if (aimX < -4096.0 || aimY < -4096.0
                || aimX > worldWidth + 4096.0 || aimY > worldHeight + 4096.0) {
            throw new SecurityException("remote command aim lies outside world bounds");
        }
        // The window restarts once 60 authority ticks have passed since it opened. The count grows
        // before the check, so the 121st frame in a window is refused and still counted.
        if (windowStartTick < 0L || authorityTick - windowStartTick >= 60L) {
            windowStartTick = authorityTick;
            windowCount = 0;
        }
        windowCount++;
        if (windowCount > MAX_COMMANDS_PER_60_TICKS) {
            throw new SecurityException("remote command rate limit exceeded");
        }
        lastSequence = frame.sequence();
        lastCommandTick = frame.tick();
        return frame;
    }

    public long lastSequence() { return lastSequence; }
    private static long mask(int... bits) { long value = 0L; for (int bit : bits) value |= 1L << bit; return value; }
}
