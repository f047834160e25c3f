/*
 * Turns one player's stick input into a displacement, carrying sliding momentum while the player
 * is on solvent. step is a pure function of input, speed, surface intensities and previous
 * momentum. update reads those values from a Context, stores the new momentum, applies the move,
 * and turns the player only when there is real input.
 */
package dev.branolio.simulation;

/** Translates one player's command frame using that player's surface state. */
public final class PlayerMovementCommandSystem {
    public interface Context {
        double playerX();
        double playerY();
        double moveSpeed();
        int solventIntensity();
        boolean onResin();
        /**
         * Resin is all-or-nothing by default: 100 when on resin, otherwise 0.
         */
        default int resinIntensity() { return onResin() ? 100 : 0; }
        double momentumX();
        double momentumY();
        void setMomentum(double x, double y);
        void move(double dx, double dy);
        void face(double x, double y);
        void markMoving();
    }

    public record Step(double dx, double dy, double momentumX, double momentumY) {}

    public static Step step(double moveX, double moveY, double speed, int solvent, int resin,
                            double momentumX, double momentumY) {
        // A non-positive speed stops the player and also wipes any carried momentum.
        if (speed <= 0.0) return new Step(0, 0, 0, 0);
        double length = Math.hypot(moveX, moveY);
        double resinRetention = SurfaceMotionPolicy.retention(0.45, resin, solvent);
        // Input of length 0.001 or less counts as no input, so momentum decays instead of being
        // driven.
        if (length > 0.001) {
            // Analog input shorter than 1 scales the speed down; longer input is clamped to full
            // speed.
            double velocity = Math.max(0.0, speed) * Math.min(1.0, length);
            double x = moveX / length;
            double y = moveY / length;
            // Solvent without resin splits motion: 62% follows the input directly, and momentum
            // blends toward the other 38%. With a hypothetical retention of 0.5, speed 10 and zero
            // momentum moving along +x, momentumX becomes 1.9 and dx becomes 6.2 + 1.9 = 8.1.
            if (solvent > 0 && resin <= 0) {
                momentumX = momentumX * resinRetention + x * velocity * 0.38 * (1.0 - resinRetention);
                momentumY = momentumY * resinRetention + y * velocity * 0.38 * (1.0 - resinRetention);
                double carried = Math.hypot(momentumX, momentumY);
                double maximum = velocity * 0.38;
                // Carried momentum is capped at 38% of the current velocity, so repeated steps
                // cannot build it up past that share.
                if (carried > maximum) {
                    momentumX *= maximum / carried;
                    momentumY *= maximum / carried;
                }
                return new Step(x * velocity * 0.62 + momentumX,
                        y * velocity * 0.62 + momentumY,
                        momentumX, momentumY);
            }
            // On any other surface, movement follows the input exactly and momentum is dropped.
            return new Step(x * velocity, y * velocity, 0, 0);
        }
        momentumX *= resinRetention;
        momentumY *= resinRetention;
        // Momentum at or below a magnitude of 0.08 snaps to zero, so coasting ends instead of
        // shrinking forever.
        if (Math.hypot(momentumX, momentumY) <= 0.08) momentumX = momentumY = 0;
        return new Step(momentumX, momentumY, momentumX, momentumY);
    }

    public void update(PlayerCommandFrame frame, Context context) {
        Step result = step(frame.moveX(), frame.moveY(), context.moveSpeed(),
                context.solventIntensity(), context.resinIntensity(),
                context.momentumX(), context.momentumY());
        // Momentum is stored before the move, so the next step sees this step's result.
        context.setMomentum(result.momentumX(), result.momentumY());
        context.move(result.dx(), result.dy());
        double length = Math.hypot(frame.moveX(), frame.moveY());
        // Uses the same dead zone as step, so a coasting player keeps the last facing and is not
        // marked as moving.
        if (length > 0.001) {
            context.face(frame.moveX() / length, frame.moveY() / length);
            context.markMoving();
        }
    }
}
