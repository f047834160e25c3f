package dev.branolio.simulation;

/**
 * Turns the local input state into one quantized command frame.
 * Held actions are sampled from the source; pressed actions are supplied by the caller, who sees
 * the input events. Movement comes from the digital direction actions, else the analog stick, else
 * a click-to-move destination that is followed until the player arrives or steers by hand.
 */
public final class LocalPlayerCommandAdapter {
    /** The input a frame is built from; positions and aim are in world units. */
    public interface Source {
        int actionCount();
        boolean actionHeld(int actionIndex);
        double analogMoveX();
        double analogMoveY();
        double aimWorldX();
        double aimWorldY();
        double playerX();
        double playerY();
        double playerMoveSpeed();
    }

    /** Stick input up to this length counts as no input, the same threshold the skill runtime uses. */
    private static final double ANALOG_DEAD_ZONE = 0.08;
    /** A destination closer than this is reached and dropped. */
    private static final double ARRIVAL_DISTANCE = 0.5;

    /**
     * The destination carries over between capture calls, so each adapter instance tracks the
     * click path of one input stream.
     */
    private boolean destinationActive;
    private double destinationX;
    private double destinationY;

    public PlayerCommandFrame capture(
            Source source,
            PlayerId playerId,
            long tick,
            long sequence,
            long pressedActions) {
        if (source == null || playerId == null) {
            throw new IllegalArgumentException("command source and player are required");
        }
        // A command frame carries at most 64 action bits.
        int actionCount = Math.max(0, Math.min(64, source.actionCount()));
        long heldActions = 0L;
        for (int action = 0; action < actionCount; action++) {
            if (source.actionHeld(action)) {
                heldActions = PlayerCommandFrame.setAction(heldActions, action);
            }
        }
        double aimX = source.aimWorldX();
        double aimY = source.aimWorldY();
        // Each digital axis is -1, 0 or 1. Holding both opposite directions cancels to 0, and that
        // frame falls through to the stick.
        double moveX = axis(heldActions, PlayerActionIndex.MOVE_LEFT, PlayerActionIndex.MOVE_RIGHT);
        double moveY = axis(heldActions, PlayerActionIndex.MOVE_UP, PlayerActionIndex.MOVE_DOWN);
        if (moveX == 0.0 && moveY == 0.0) {
            // Non-finite stick readings become zero, so an infinite value cannot pass the
            // dead-zone test and reach the frame.
            double analogX = finiteOrZero(source.analogMoveX());
            double analogY = finiteOrZero(source.analogMoveY());
            if (Math.hypot(analogX, analogY) > ANALOG_DEAD_ZONE) {
                moveX = analogX;
                moveY = analogY;
            }
        }
        if (moveX != 0.0 || moveY != 0.0) {
            // Steering by hand abandons any click destination.
            destinationActive = false;
        } else {
            // While click-move is held, the destination follows the aim every frame. A non-finite
            // aim keeps the previous destination.
            if (actionSet(heldActions, PlayerActionIndex.CLICK_MOVE)
                    && Double.isFinite(aimX) && Double.isFinite(aimY)) {
                destinationActive = true;
                destinationX = aimX;
                destinationY = aimY;
            }
            if (destinationActive) {
                double[] step = towardDestination(source);
                moveX = step[0];
                moveY = step[1];
            }
        }
        return PlayerCommandFrame.create(playerId, tick, sequence, moveX, moveY,
                aimX, aimY, heldActions, pressedActions);
    }

    /** Forgets the click destination, so movement stops until new input arrives. */
    public void reset() {
        destinationActive = false;
        destinationX = 0.0;
        destinationY = 0.0;
    }

    private double[] towardDestination(Source source) {
        double playerX = source.playerX();
        double playerY = source.playerY();
        // Without a usable player position the destination is dropped, not kept for later.
        if (!Double.isFinite(playerX) || !Double.isFinite(playerY)) {
            destinationActive = false;
            return new double[] {0.0, 0.0};
        }
        double dx = destinationX - playerX;
        double dy = destinationY - playerY;
        double distance = Math.hypot(dx, dy);
        if (distance <= ARRIVAL_DISTANCE) {
            destinationActive = false;
            return new double[] {0.0, 0.0};
        }
        // Dividing by the larger of the distance and one tick of movement makes the final step
        // shorter than full speed, so the player stops on the destination instead of overshooting.
        double speed = source.playerMoveSpeed();
        // Speed 4 with the destination 10 away divides by 10, giving a unit step. At 2 away it
        // divides by 4, giving a 0.5 step. A non-finite or smaller speed divides by the distance.
        double divisor = Double.isFinite(speed) && speed > distance ? speed : distance;
        return new double[] {dx / divisor, dy / divisor};
    }

    private static double axis(long heldActions, int negative, int positive) {
        return (actionSet(heldActions, positive) ? 1.0 : 0.0) - (actionSet(heldActions, negative) ? 1.0 : 0.0);
    }

    private static boolean actionSet(long actions, int action) {
        // The action index must be in 0..63; larger indices alias lower bits.
        return (actions & (1L << action)) != 0L;
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }
}
