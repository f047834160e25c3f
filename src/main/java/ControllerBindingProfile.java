/*
 * Builds default gamepad bindings for a list of control slots and fills empty slots of a profile
 * with them. defaults assigns fixed buttons to slots 0–13, 17–19, 21 and 22, leaving the others
 * below 25 at 0. From slot 25 on it takes each interface action's controller binding. applyMissing
 * treats 0 as unassigned and writes a default only where that binding is not already in use.
 */
import dev.branolio.input.InterfaceBindings;
import dev.branolio.input.StandardGamepad;

import java.util.HashSet;
import java.util.Set;

final class ControllerBindingProfile {
    static final int VERSION = 1;

    private ControllerBindingProfile() {
    }

    static int[] defaults(int controllerSlotCount) {
        // A negative count yields an empty array.
        int[] defaults = new int[Math.max(0, controllerSlotCount)];
        if (defaults.length > 0) defaults[0] = StandardGamepad.LEFT_STICK_UP;
        if (defaults.length > 1) defaults[1] = StandardGamepad.LEFT_STICK_DOWN;
        if (defaults.length > 2) defaults[2] = StandardGamepad.LEFT_STICK_LEFT;
        if (defaults.length > 3) defaults[3] = StandardGamepad.LEFT_STICK_RIGHT;
        if (defaults.length > 4) defaults[4] = StandardGamepad.WEST;
        if (defaults.length > 5) defaults[5] = StandardGamepad.NORTH;
        if (defaults.length > 6) defaults[6] = StandardGamepad.RIGHT_BUMPER;
        if (defaults.length > 7) defaults[7] = StandardGamepad.LEFT_BUMPER;
        if (defaults.length > 8) defaults[8] = StandardGamepad.DPAD_UP;
        if (defaults.length > 9) defaults[9] = StandardGamepad.DPAD_RIGHT;
        if (defaults.length > 10) defaults[10] = StandardGamepad.DPAD_LEFT;
        if (defaults.length > 11) defaults[11] = StandardGamepad.LEFT_STICK_PRESS;
        if (defaults.length > 12) defaults[12] = StandardGamepad.DPAD_DOWN;
        if (defaults.length > 13) defaults[13] = StandardGamepad.SOUTH;
        if (defaults.length > 17) defaults[17] = StandardGamepad.EAST;
        if (defaults.length > 18) defaults[18] = StandardGamepad.RIGHT_TRIGGER;
        if (defaults.length > 19) defaults[19] = StandardGamepad.LEFT_TRIGGER;
        if (defaults.length > 21) defaults[21] = StandardGamepad.RIGHT_STICK_PRESS;
        if (defaults.length > 22) defaults[22] = StandardGamepad.VIEW;
        for (int index = 25; index < defaults.length; index++) {
            // Slot 25 takes action 0, slot 26 action 1, and so on.
            defaults[index] = InterfaceBindings.ACTIONS.get(index - 25).controller();
        }
        return defaults;
    }

    // Fills unassigned target slots with their defaults, skipping bindings
    // that are already in use.
    static void applyMissing(int[] loaded, int[] targetDefaults) {
        // Changes targetDefaults in place, and only for slots present in both arrays. Every
        // non-zero value in either array starts out reserved. For example, if the target's slot 4
        // is 0 but WEST is already bound in loaded, slot 4 stays 0.
        if (loaded == null || targetDefaults == null) return;
        int[] actualDefaults = defaults(Math.min(loaded.length, targetDefaults.length));
        Set<Integer> reserved = new HashSet<>();
        for (int binding : loaded) {
            if (binding != 0) reserved.add(binding);
        }
        for (int binding : targetDefaults) {
            if (binding != 0) reserved.add(binding);
        }
        for (int index = 0; index < actualDefaults.length; index++) {
            if (index == 25) {
                // Slots from 25 onward are only checked for duplicates among themselves.
                reserved.clear();
            }
            int value = actualDefaults[index];
            // reserved.add returns false for a binding already taken, which also keeps two filled
            // slots from getting the same default.
            if (targetDefaults[index] == 0 && value != 0 && reserved.add(value)) {
                targetDefaults[index] = value;
            }
        }
    }
}
