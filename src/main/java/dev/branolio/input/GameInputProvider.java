package dev.branolio.input;

import java.util.List;

/**
 * Pluggable source of controller input. A provider reports stable control codes
 * at or above {@link #FIRST_EXTERNAL_CONTROL_CODE}.
 */
public interface GameInputProvider extends AutoCloseable {
    /** Lowest control code an external controller may report. */
    int FIRST_EXTERNAL_CONTROL_CODE = 10000;

    String name();

    boolean connected();

    List<ControlEvent> poll();

    /** Latest analog state. The service samples it immediately after {@link #poll()}. */
    default AnalogState analogState() {
        // Providers without sticks report no deflection.
        return AnalogState.IDLE;
    }

    @Override
    default void close() {
        // Nothing to release by default.
    }

    /** A press or release of a control; a blank label falls back to "Control <code>". */
    record ControlEvent(int controlCode, String label, boolean pressed, int navigationKeyCode) {
        public ControlEvent {
            // Codes below the threshold would collide with keyboard key codes held in the same
            // binding arrays.
            if (controlCode < FIRST_EXTERNAL_CONTROL_CODE) {
                throw new IllegalArgumentException("External control codes must be at least " + FIRST_EXTERNAL_CONTROL_CODE);
            }
            // A null or blank label becomes, for example, "Control 10004" for code 10004.
            label = label == null || label.isBlank() ? "Control " + controlCode : label;
        }
    }

    /** Analog-stick coordinates clamped to [-1, 1]; non-finite values become 0. */
    record AnalogState(double moveX, double moveY, double aimX, double aimY) {
        public static final AnalogState IDLE = new AnalogState(0, 0, 0, 0);

        public AnalogState {
            moveX = clamp(moveX);
            moveY = clamp(moveY);
            aimX = clamp(aimX);
            aimY = clamp(aimY);
        }

        private static double clamp(double value) {
            // NaN and infinities become 0 rather than being clamped, e.g. 1.7 becomes 1 and NaN
            // becomes 0.
            return Double.isFinite(value) ? Math.max(-1, Math.min(1, value)) : 0;
        }
    }
}
