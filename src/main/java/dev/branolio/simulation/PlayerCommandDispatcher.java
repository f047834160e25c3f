/*
 * Turns the pressed-action bits of one command frame into handler calls, checking them in the same
 * fixed order on every call.
 */
package dev.branolio.simulation;

public final class PlayerCommandDispatcher {
    public interface Handler {
        void dash();
        void placeMovementEffect();
        void activateSkill(int slotIndex, double aimWorldX, double aimWorldY);
        default boolean actionRequiresRelease(int slotIndex) { return false; }
        void interact();
        void collectNearbyGear();
        void activatePortal();
    }

    /**
     * Only pressed bits are read; held bits play no part in dispatch.
     */
    public void dispatchPressed(PlayerCommandFrame frame, Handler handler) {
        if (frame.actionPressed(17)) handler.dash();
        if (frame.actionPressed(21)) handler.placeMovementEffect();
        dispatchSkill(frame, handler, 18);
        dispatchSkill(frame, handler, 19);
        dispatchSkill(frame, handler, 4);
        dispatchSkill(frame, handler, 5);
        dispatchSkill(frame, handler, 6);
        dispatchSkill(frame, handler, 7);
        if (frame.actionPressed(13)) handler.interact();
        if (frame.actionPressed(22)) handler.collectNearbyGear();
        if (frame.actionPressed(14)) handler.activatePortal();
    }

    /**
     * PlayerActionIndex maps the action bit to a skill slot; the handler can refuse a press for a
     * slot that needs a release first, and aim comes from the frame's dequantized world position.
     */
    private static void dispatchSkill(PlayerCommandFrame frame, Handler handler, int actionIndex) {
        var slot = PlayerActionIndex.skillSlot(actionIndex);
        if (frame.actionPressed(actionIndex) && !handler.actionRequiresRelease(slot)) {
            handler.activateSkill(slot, frame.aimWorldX(), frame.aimWorldY());
        }
    }
}
